/*
 * Stand-in for the WordPress client library, which no registry serves; see README.md. It talks to
 * a real WordPress over XML-RPC (the endpoint in the system property wordpress.url, e.g.
 * http://localhost:8080/xmlrpc.php), logging in with wordpress.username and wordpress.password.
 * The XML-RPC work is done by the served Apache XML-RPC client; a fault surfaces as its exception.
 */
package com.tearsofaunicorn.wordpress.api;

import com.tearsofaunicorn.wordpress.api.model.Post;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class WordpressClient {

    /** WordPress ignores the blog id of a single site, but the methods take one. */
    private static final int BLOG_ID = 1;

    private final XmlRpcClient client = new XmlRpcClient();
    private final String username;
    private final String password;

    public WordpressClient() throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(System.getProperty("wordpress.url")));
        client.setConfig(config);
        username = System.getProperty("wordpress.username");
        password = System.getProperty("wordpress.password");
    }

    /** Publishes the post and returns its id. */
    public String newPost(Post post) throws XmlRpcException {
        Map<String, Object> content = new HashMap<>();
        content.put("post_type", "post");
        content.put("post_status", "publish");
        content.put("post_title", post.getTitle());
        content.put("post_content", post.getContent());
        return String.valueOf(client.execute("wp.newPost", new Object[] {BLOG_ID, username, password, content}));
    }

    /** The post types the user may use, by name; a wrong login is a fault. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPostTypes() throws XmlRpcException {
        return (Map<String, Object>) client.execute("wp.getPostTypes", new Object[] {BLOG_ID, username, password});
    }
}
