/*
 * Runs stations against the local SFTP, WordPress and cron services and checks what arrives at
 * each. Each test first writes a station into the test home's settings with
 * StationWindowsTest.saveSettings. It then either starts MainRun in a child JVM through
 * MainRunTest.run, or drives the settings and selection windows with TestFX. setUp must run before
 * any test: it registers the JavaFX stage, points java.class.path at surefire's booter jar so
 * crontab commands stay short, and copies known_hosts into the test home. cleanUp closes all
 * stages and deletes the ns-hosts-cron line after every test.
 */
package name.obsanor.numbersstation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/**
 * Against the local hosts that scripts/hosts.sh starts: sshd, WordPress and cron.
 */
class HostsTest extends FxRobot {

    /**
     * The XML-RPC endpoint the station posts to; wordpressRunMakesPostWithTheMessage reads posts
     * back through the REST API on the same host and port.
     */
    private static final String WORDPRESS_URL = "http://localhost:8080/xmlrpc.php";
    /**
     * The folder the SFTP user uploads into, read here directly, so the SFTP host and this JVM
     * share one file system.
     */
    private static final Path WWW = Path.of("/home/station/www");

    /**
     * A new folder for each test, handed to the child JVM as XDG_STATE_HOME so every run starts
     * with empty state.
     */
    @TempDir
    Path stateHome;

    /**
     * The SFTP host's keys, where this JVM's user.home (the test home) looks for them.
     */
    @BeforeAll
    static void setUp() throws Exception {
        // Must come before any window is shown; with implicit exit off, the FX thread keeps
        // running after cleanupStages closes the last window, so later tests can still open
        // windows.
        FxToolkit.registerPrimaryStage();
        Platform.setImplicitExit(false);
        // Station runs and crontab lines embed java.class.path; this swaps in the short booter jar
        // path before any of them is built.
        LinuxSchedulerTest.useBooterClassPath();
        // user.home is the test home the build sets, while the HOME variable is the real user's
        // home, whose known_hosts already lists the local SFTP host; REPLACE_EXISTING lets reruns
        // overwrite the copy.
        Path knownHosts = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
        Files.createDirectories(knownHosts.getParent());
        Files.copy(Path.of(System.getenv("HOME"), ".ssh", "known_hosts"), knownHosts, StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterEach
    void cleanUp() throws Exception {
        FxToolkit.cleanupStages();
        // Only the cron test registers this station, but removing it after every test keeps a
        // failed run from leaving its line in the real crontab; the result is ignored, so an
        // absent line does not fail the cleanup.
        LinuxScheduler.removeSchedule(new StationSettings("ns-hosts-cron"));
    }

    /**
     * Saves the station as the only one, with the given next message.
     */
    private static StationSettings saveStation(String name, StationSettings.MessageMethod method, String address, String username, String password, String message) throws Exception {
        StationSettings station = new StationSettings(name);
        station.setMessageMethod(method);
        station.setAddress(address);
        station.setUsername(username);
        station.setPassword(password);
        // saveSettings deletes the whole config folder first, so this station becomes the only
        // saved one and is the selected one.
        StationWindowsTest.saveSettings(name, station);
        // The station folder must exist before the next message can be written into it.
        Files.createDirectories(station.stationPath());
        Files.writeString(station.nextMessagePath(), message);
        return station;
    }

    /**
     * Runs the station in a child JVM that reads the settings of this JVM's test home.
     */
    private void runStation(StationSettings station) throws Exception {
        // XDG_CONFIG_HOME is the parent of this JVM's config folder, so the child reads the
        // settings saveSettings just wrote; it runs with this JVM's own java binary and class
        // path.
        MainRunTest.Run run = MainRunTest.run(Map.of("XDG_CONFIG_HOME", Main.getConfigPath().getParent().toString(), "XDG_STATE_HOME", stateHome.toString()),
                ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path"), MainRun.class.getName(), "--station", station.getName());
        // The child's combined output is the failure message, so a non-zero exit shows its log.
        assertEquals(0, run.exitCode(), run.output());
    }

    @Test
    void sftpRunUploadsMessageAndAtomFeedThatGainsAnEntryEachRun() throws Exception {
        // These files sit in a folder that persists beyond the test, so whatever exists now is
        // kept in memory and put back in the finally block.
        List<Path> files = List.of(WWW.resolve("message.txt"), WWW.resolve("feed.xml"));
        Map<Path, byte[]> before = new HashMap<>();
        for (Path file : files) {
            if (Files.exists(file)) {
                before.put(file, Files.readAllBytes(file));
            }
        }
        try {
            StationSettings station = saveStation("ns-hosts-sftp", StationSettings.MessageMethod.SFTP, "127.0.0.1", "station", "station-pass", "1234 5678");
            runStation(station);
            assertEquals("1234 5678", Files.readString(WWW.resolve("message.txt")));
            // Each run writes a freshly generated next message; reading it between the runs gives
            // what the second upload must contain.
            String secondMessage = Files.readString(station.nextMessagePath());
            runStation(station);
            assertEquals(secondMessage, Files.readString(WWW.resolve("message.txt")));

            // ROME detects the feed type itself; "atom_1.0" shows the feed is Atom.
            SyndFeed feed = new SyndFeedInput().build(WWW.resolve("feed.xml").toFile());
            assertEquals("atom_1.0", feed.getFeedType());
            // The feed must hold exactly two entries, oldest first, each carrying its message as
            // the description, so the second run appended an entry and kept the first.
            assertEquals(List.of("1234 5678", secondMessage), feed.getEntries().stream().map(entry -> entry.getDescription().getValue()).toList());
        } finally {
            // Runs even after a failed assertion: earlier bytes are written back, and files that
            // did not exist before are deleted.
            for (Path file : files) {
                if (before.containsKey(file)) {
                    Files.write(file, before.get(file));
                } else {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    @Test
    void wordpressRunMakesPostWithTheMessage() throws Exception {
        // nanoTime makes the message unique, so the search below can only match this run's post.
        String message = String.valueOf(System.nanoTime());
        runStation(saveStation("ns-hosts-wordpress", StationSettings.MessageMethod.WORDPRESS, WORDPRESS_URL, "admin", "admin-pass", message));

        // The rest_route query form of the REST API; search filters posts by the message text.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/?rest_route=/wp/v2/posts&search=" + message)).build();
        String posts = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // The JSON response escapes the slash in </p>, so the expected text is the
        // paragraph-wrapped message in that escaped form.
        assertTrue(posts.contains("<p>" + message + "<\\/p>"), posts);
    }

    @Test
    void testConnectionTurnsGreenOnLoginAndRedOnWrongPassword() throws Exception {
        // Only the settings view is loaded, not the whole application, so its controller can be
        // given a fresh station directly.
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("/StationSettingsView.fxml"));
        Parent root = loader.load();
        StationSettingsController controller = loader.getController();
        interact(() -> {
            controller.setStationSettings(new StationSettings("ns-hosts-connection"));
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
        });

        // Each row holds the method's radio button, address, username, password and expected
        // status colour; rows run in order on one window, each replacing the fields and status the
        // row before left.
        for (String[] test : new String[][] {
                {"#sftpRadioButton", "127.0.0.1", "station", "station-pass", "green"},
                {"#sftpRadioButton", "127.0.0.1", "station", "wrong-pass", "red"},
                {"#wordpressRadioButton", WORDPRESS_URL, "admin", "admin-pass", "green"},
                {"#wordpressRadioButton", WORDPRESS_URL, "admin", "wrong-pass", "red"}}) {
            clickOn(test[0]);
            // Text is set on the FX thread rather than typed, which replaces the previous row's
            // values outright.
            interact(() -> {
                lookup("#stationAddressField").queryTextInputControl().setText(test[1]);
                lookup("#usernameField").queryTextInputControl().setText(test[2]);
                lookup("#passwordField").queryTextInputControl().setText(test[3]);
            });
            clickOn("#testConnectionButton");
            // The row is joined into the failure message to show which case failed.
            assertEquals("-fx-text-fill: " + test[4] + ";", lookup("#connectionTestStatusLabel").queryLabeled().getStyle(), String.join(" ", test));
        }
    }

    /**
     * Saving the settings window registers the line (StationWindowsTest); here the check box and
     * the selection window's Remove take it away.
     */
    @Test
    void manageScheduleExternallyAndRemovingTheStationDeleteTheCrontabLine() throws Exception {
        // Registers directly, so a crontab line exists without going through the settings window.
        StationSettings station = saveStation("ns-hosts-cron", StationSettings.MessageMethod.SFTP, "127.0.0.1", "station", "station-pass", "1234");
        assertTrue(LinuxScheduler.registerSchedule(station).hasSuccess());
        // Starts the full application, which opens on the only saved station, ns-hosts-cron.
        FxToolkit.setupApplication(Main.class);

        // Ticking the box and saving must delete the existing line, as registering with that flag
        // does in LinuxSchedulerTest.
        clickOn("Station settings").clickOn("#manageScheduleExternallyCheckBox").clickOn("Save");
        assertFalse(LinuxScheduler.scheduleExists(station).getSuccess().get());

        // Registers again so the selection window's removal has a line to delete.
        assertTrue(LinuxScheduler.registerSchedule(station).hasSuccess());
        clickOn("Select station");
        // The text lookup is confined to the list view, so the station name shown elsewhere in the
        // main window is not matched.
        Node listed = lookup("#stationListView").lookup("ns-hosts-cron").query();
        clickOn(listed).clickOn("Remove").clickOn("Yes");
        assertFalse(LinuxScheduler.scheduleExists(station).getSuccess().get());
    }
}
