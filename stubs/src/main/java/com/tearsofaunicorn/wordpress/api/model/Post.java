/*
 * Stand-in for the WordPress client library's post model, which no registry serves; see
 * README.md. A post is a title and its content.
 */
package com.tearsofaunicorn.wordpress.api.model;

public class Post {

    private final String title;
    private final String content;

    public Post(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
