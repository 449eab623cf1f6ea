/*
 * Either runs one named station without a window or opens a JavaFX window. `main` parses the
 * arguments and handles help and version requests. It then installs exception handlers and a file
 * logger under the state directory. When a station name is given, `main` calls `runStation`; if
 * that throws `StationRunException`, `main` stores a notification in the static `startParams` and
 * launches the UI in notification mode, otherwise it launches the main view. `runStation` gets the
 * message text, delivers it by external program, by SFTP with an Atom feed, or by WordPress, then
 * stores the next message and exits the JVM. `start` reads `startParams` to pick a view, so
 * `startParams` must be assigned before `launch`.
 */
package name.obsanor.numbersstation;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.leakyabstractions.result.api.Result;
import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndContentImpl;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndEntryImpl;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndFeedImpl;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.SyndFeedOutput;
import com.tearsofaunicorn.wordpress.api.WordpressClient;
import com.tearsofaunicorn.wordpress.api.model.Post;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Pair;

public class Main extends Application {
    /**
     * Carries data into `start`, which JavaFX calls on an instance it builds itself. An empty
     * notification selects the main window.
     */
    public record StartParameters(Optional<NotificationController.NotificationParameters> notification) {
    }

    /**
     * A single static logger shared by `main`, `start` and `runStation`. `setupLogger` adds the
     * file handler to it, so anything logged before that call does not reach `main.log`.
     */
    private static final Logger logger = Logger.getLogger(Main.class.getName());
    /**
     * Null until the first `getConfigPath` call, which fills it and reuses it from then on.
     */
    private static Path configPath = null;

    /**
     * Null until the first `getStatePath` call, which fills it and reuses it from then on.
     */
    private static Path statePath = null;

    /**
     * Uses `XDG_CONFIG_HOME` only when it is set, non-empty and absolute. For example, a relative
     * value such as `cfg` is ignored and the result becomes `user.home/.config/numbers-station`.
     * Because the result is cached, environment changes after the first call have no effect.
     */
    public static Path getConfigPath() {
        if (configPath == null) {
            String configHome = System.getenv("XDG_CONFIG_HOME");
            if (configHome != null && !configHome.isEmpty() && Paths.get(configHome).isAbsolute()) {
                configPath = Paths.get(configHome, "numbers-station");
            } else {
                String userHome = System.getProperty("user.home");
                configPath = Paths.get(userHome, ".config", "numbers-station");
            }
        }

        return configPath;
    }

    /**
     * Follows the same rules as `getConfigPath`, falling back to
     * `user.home/.local/state/numbers-station`. `setupLogger` places `main.log` here.
     */
    public static Path getStatePath() {
        if (statePath == null) {
            String stateHome = System.getenv("XDG_STATE_HOME");
            if (stateHome != null && !stateHome.isEmpty() && Paths.get(stateHome).isAbsolute()) {
                statePath = Paths.get(stateHome, "numbers-station");
            } else {
                String userHome = System.getProperty("user.home");
                statePath = Paths.get(userHome, ".local", "state", "numbers-station");

            }
        }

        return statePath;
    }

    /**
     * Must be static because `launch` gives no way to pass arguments to the instance JavaFX
     * creates. `main` replaces it before `launch` when a station run has failed.
     */
    private static StartParameters startParams = new StartParameters(Optional.empty());

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Graceful shutdown. We exit if the close request is made to the primary stage
        primaryStage.setOnCloseRequest((event) -> Platform.exit());

        try {
            FXMLLoader fxmlLoader;

            // Notification mode shows only the error window. Its close request keeps the handler
            // set above, which just exits the platform.
            if (startParams.notification().isPresent()) {
                fxmlLoader = new FXMLLoader(getClass().getResource("/NotificationView.fxml"));
                // An `IOException` from this or the other `load` goes to the outer catch and is
                // only logged. The stage is then never shown.
                Parent root = fxmlLoader.load();

                NotificationController controller = fxmlLoader.getController();
                controller.setNotification(startParams.notification().get());

                primaryStage.setMinWidth(350.0);
                primaryStage.setMinHeight(200.0);
                primaryStage.setTitle("Numbers Station");
                primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
                primaryStage.setScene(new Scene(root));
                primaryStage.show();
            } else {
                fxmlLoader = new FXMLLoader(getClass().getResource("/MainView.fxml"));
                Parent root = fxmlLoader.load();

                MainController controller = fxmlLoader.getController();

                primaryStage.setMinWidth(480.0);
                primaryStage.setMinHeight(200.0);
                // Replaces the handler set at the top of `start`. When `handleCloseRequest`
                // returns false, consuming the event keeps the window open. Because implicit exit
                // is turned off in `main`, closing the window alone would not end the application,
                // so `Platform.exit` is called explicitly.
                primaryStage.setOnCloseRequest(event -> {
                    if (!controller.handleCloseRequest()) {
                        event.consume();
                    } else {
                        Platform.exit();
                    }
                });
                primaryStage.setTitle("Numbers Station");
                primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
                primaryStage.setScene(new Scene(root));
                // Binding takes the controller's current `windowTitle` over the title set above.
                // After that, changes flow both ways, so the controller can rename the window.
                primaryStage.titleProperty().bindBidirectional(controller.windowTitle);
                primaryStage.show();

                // Output started message to log file
                logger.info("Application started");

                Properties properties = new Properties();
                try {
                    // Only logs the commit id. A failure to load it is logged and the window stays
                    // usable.
                    properties.load(getClass().getClassLoader().getResourceAsStream("git.properties"));
                    logger.info("Application version: " + properties.get("git.commit.id.full"));
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Failed to load git information", e);
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to load main view", e);
        }
    }

    /**
     * Opens `main.log` in append mode, creating the state directory first if needed. On failure it
     * prints to standard output and returns, so the program runs on with only the logger's default
     * handlers.
     */
    private static void setupLogger() {
        try {
            // Write logs to a log file in the state folder
            Path logFile = getStatePath().resolve("main.log");

            if (!Files.exists(logFile.getParent())) {
                Files.createDirectories(logFile.getParent());
            }

            FileHandler fileHandler = new FileHandler(logFile.toString(), true);

            fileHandler.setFormatter(new CustomFormatter());

            logger.addHandler(fileHandler);
        } catch (IOException exception) {
            System.out.println("Failed to set up logger: " + exception.getMessage());
        }
    }

    /**
     * Argument errors, help and version each end the JVM before any handler or file logging is set
     * up. Only the remaining paths reach `runStation` or `launch`.
     */
    public static void main(String[] args) {
        MainParsedArguments parsedArgs = new MainParsedArguments(args);

        // A parse failure prints the help text and exits with status 1.
        if (parsedArgs.getParseException() != null) {
            logger.log(Level.SEVERE, "Failed when parsing arguments", parsedArgs.getParseException());
            parsedArgs.printHelp();
            System.exit(1);
        }

        if (parsedArgs.getHelpFlag()) {
            parsedArgs.printHelp();
            System.exit(0);
        }

        // Prints only the commit id from `git.properties` and exits with status 0, even when
        // loading fails.
        if (parsedArgs.getVersionFlag()) {
            Properties properties = new Properties();
            try {
                properties.load(Main.class.getClassLoader().getResourceAsStream("git.properties"));
                System.out.println(properties.get("git.commit.id.full"));
            } catch (IOException e) {
                System.out.println("Failed to get git information");
            }

            System.exit(0);
        }

        // Sends uncaught exceptions from every thread without its own handler to the logger. The
        // line after it covers the current thread specifically.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> logger.log(Level.SEVERE, "Unhandled exception caught", throwable));

        // Essentially turn off closing behaviour of JavaFX so we don't close it until we want to
        Platform.setImplicitExit(false);

        // Log uncaught exceptions on the current thread
        Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) -> logger.log(Level.SEVERE, "Unhandled exception in JavaFX application thread", throwable));

        // Runs before the station run, so failures during that run are written to `main.log`.
        setupLogger();

        // On success `runStation` exits the JVM with status 0, so `launch` in this branch is
        // reached only after a failure.
        if (parsedArgs.getStationName() != null) {
            try {
                runStation(parsedArgs);
            } catch (StationRunException e) {
                // Format date and time for display in notification that looks nice and is ISO compatible
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
                // The time is local, to the second, with no offset, in the pattern
                // `yyyy-MM-dd'T'HH:mm:ss`. The exception message follows after a blank line.
                String message = "Attempted to run station '" + parsedArgs.getStationName() + "' at " + LocalDateTime.now().format(dateFormatter) + "\n\n" + e.getMessage();

                NotificationController.NotificationParameters notification = new NotificationController.NotificationParameters("Error running station '" + parsedArgs.getStationName() + "'", message, NotificationController.NotificationType.ERROR, Optional.empty());
                // Must be assigned before `launch`, because `start` reads it to choose the
                // notification view. `launch` blocks until the JavaFX platform exits; only then
                // does the process end with status 1.
                startParams = new StartParameters(Optional.of(notification));
                launch(args);
                System.exit(1);
            }
        } else {
            launch(args);
        }
    }

    /**
     * A checked exception for every failure `runStation` reports to `main`. Its message becomes
     * the body of the error notification.
     */
    public static class StationRunException extends Exception {
        public StationRunException(String message) {
            super(message);
        }

        public StationRunException(Throwable cause) {
            super(cause);
        }

        public StationRunException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The order is: validate the name, load settings, find the station, get the message, deliver
     * it, then store a newly generated next message. Every failure ends in `StationRunException`.
     * Success never returns, because it ends with `System.exit(0)`.
     */
    public static void runStation(MainParsedArguments parsedArgs) throws StationRunException {
        if (parsedArgs.getStationName() == null || parsedArgs.getStationName().isEmpty()) {
            String message = "Station name must be provided and not empty";
            logger.log(Level.SEVERE, message);
            throw new StationRunException(message);
        }

        // When loading fails, the error value in the `Result` is not read. Only a generic message
        // is logged and thrown.
        Result<MainSettings, Exception> result = MainSettings.load();

        if (!result.hasSuccess()) {
            String message = "Unable to load settings";
            logger.log(Level.SEVERE, message);
            throw new StationRunException(message);
        }

        MainSettings settings = result.getSuccess().get();

        // Matches the name exactly, case-sensitively. If several stations share a name, the first
        // in settings order wins.
        StationSettings loadedStation = settings.getStations().stream().filter(station -> {
            return station.getName().equals(parsedArgs.getStationName());
        }).findFirst().orElse(null);

        if (loadedStation == null) {
            String message = "Unable to find station '" + parsedArgs.getStationName() + "'";
            logger.log(Level.SEVERE, message);
            throw new StationRunException(message);
        }

        logger.info("Loaded station " + parsedArgs.getStationName());

        Path stationDirPath = loadedStation.stationPath();

        try {
            if (!Files.exists(stationDirPath)) {
                Files.createDirectories(stationDirPath);
            }

            Path nextMessagePath = stationDirPath.resolve("next-message.txt");

            String messageText;
            // A saved next-message.txt takes precedence over generating a message. A freshly
            // generated text is written to the file first, since the external program and the
            // SFTP upload read it from there.
            if (!Files.exists(nextMessagePath)) {
                // The number of generation attempts comes from global settings, not from the
                // station.
                messageText = loadedStation.generateMessage(settings.getMessageGenerationAttempts());
                Files.write(nextMessagePath, messageText.getBytes(StandardCharsets.UTF_8));
            } else {
                messageText = new String(Files.readAllBytes(nextMessagePath), StandardCharsets.UTF_8);
            }

            switch (loadedStation.getMessageMethod()) {
                case EXTERNAL_PROGRAM:
                    // Pass the message path to the external program
                    Process process = new ProcessBuilder(loadedStation.getExternalProgramCommand(), nextMessagePath.toString()).start();

                    // If the process is still running when the timeout ends, it is killed
                    // forcibly. The run then fails with a timeout exception, which the outer catch
                    // wraps as well.
                    if (!process.waitFor(loadedStation.getExternalProgramTimeout().getSeconds(), TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                        throw new StationRunException("Timeout while running external program " + loadedStation.getExternalProgramCommand());
                    }

                    // Called after the process has ended. Standard output is returned as the key
                    // and standard error as the value.
                    Pair<String, String> output = WindowsScheduler.captureProcessOutput(process);

                    if (process.exitValue() != 0) {
                        String message = "External program non-zero exit code. Exit code: " + process.exitValue() + ". stdout: " + output.getKey() + "\n\tstderr: " + output.getValue();
                        logger.log(Level.SEVERE, message);
                        throw new StationRunException(message);
                    }
                    break;
                case SFTP:
                    // `feed.xml` stays in the station directory between runs. Each run reads it,
                    // adds one entry and writes it back, so entries build up over time.
                    Path rssPath = stationDirPath.resolve("feed.xml");

                    SyndFeed feed;

                    if (Files.exists(rssPath)) {
                        SyndFeedInput input = new SyndFeedInput();
                        feed = input.build(new File(rssPath.toString()));
                    } else {
                        // Used only when no feed file exists yet. It creates an Atom 1.0 feed
                        // linked to the station address.
                        feed = new SyndFeedImpl();
                        feed.setFeedType("atom_1.0");

                        feed.setTitle("Blog");
                        feed.setLink(loadedStation.getAddress());
                        feed.setDescription("Sample blog");
                    }

                    SyndEntry entry = new SyndEntryImpl();

                    // The entry title is the current UTC instant in ISO-8601 form ending in `Z`.
                    // This keeps entries in the same feed distinct by time.
                    String timestamp = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT);
                    entry.setTitle(timestamp);

                    entry.setLink(loadedStation.getAddress());

                    SyndContent description = new SyndContentImpl();
                    // The message text is put into the entry as HTML content without changes.
                    description.setType("text/html");
                    description.setValue(messageText);

                    entry.setDescription(description);
                    feed.getEntries().add(entry);

                    feed.setPublishedDate(new Date());

                    // Rewrites the whole feed file, replacing the previous one, before it is
                    // uploaded below.
                    Writer writer = new FileWriter(rssPath.toString());
                    SyndFeedOutput syndFeedOutput = new SyndFeedOutput();
                    syndFeedOutput.output(feed, writer);
                    writer.close();

                    JSch jsch = new JSch();

                    try {
                        // `known_hosts` is loaded only if it exists. With strict host key checking
                        // set to `yes`, a host not listed there makes `connect` throw
                        // `JSchException`.
                        Path knownHostsPath = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts");
                        if (Files.exists(knownHostsPath)) {
                            jsch.setKnownHosts(knownHostsPath.toString());
                        }

                        // Connects on port 22 using the station's username and password.
                        Session session = jsch.getSession(loadedStation.getUsername(), loadedStation.getAddress(), 22);
                        session.setPassword(loadedStation.getPassword());
                        session.setConfig("StrictHostKeyChecking", "yes");
                        // The connect timeout is 30000 milliseconds.
                        session.connect(30000);

                        if (session.isConnected()) {
                            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");

                            channel.connect();

                            // The local message file comes from `loadedStation.nextMessagePath()`.
                            // The remote targets, `www/message.txt` and `www/feed.xml`, are
                            // relative to the login directory.
                            String localFile = loadedStation.nextMessagePath().toString();
                            channel.put(localFile, "www/message.txt");
                            channel.put(rssPath.toString(), "www/feed.xml");
                            channel.exit();
                            session.disconnect();
                        } else {
                            logger.log(Level.SEVERE, "SFTP connection failed");
                        }
                    } catch (JSchException e) {
                        logger.log(Level.SEVERE, "SFTP connection failed", e);
                    }
                    break;
                case WORDPRESS:
                    // The post title is the local date as `yyyy-MM-dd`, and the body is the
                    // message text.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String dateStr = dateFormat.format(new Date());

                    // The credentials and URL are set as JVM-wide system properties before the
                    // client is created. They stay set for the rest of the process.
                    System.setProperty("wordpress.username", loadedStation.getUsername());
                    System.setProperty("wordpress.password", loadedStation.getPassword());
                    System.setProperty("wordpress.url", loadedStation.getAddress());

                    Post post = new Post(dateStr, messageText);

                    WordpressClient client = new WordpressClient();
                    client.newPost(post);
                    break;
                // Reached for any message method without a case above. It fails the run before the
                // next message is generated.
                default:
                    String message = "Message method " + loadedStation.getMessageMethod() + " not supported";
                    logger.log(Level.SEVERE, message);
                    throw new StationRunException(message);
            }

            // Runs only after delivery has completed. If an exception is thrown before this line,
            // `next-message.txt` keeps the undelivered text, and the next run sends it again.
            String newMessageText = loadedStation.generateMessage(settings.getMessageGenerationAttempts());
            Files.write(nextMessagePath, newMessageText.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            String message = "Exception while posting message to station " + parsedArgs.getStationName();
            logger.log(Level.SEVERE, message, e);
            throw new StationRunException(message);
        }

        // This is the success path. The exit that follows keeps `main` from launching the UI.
        logger.info("Completed station run");
        // Exit explicitly once the station run is done
        System.exit(0);
    }
}
