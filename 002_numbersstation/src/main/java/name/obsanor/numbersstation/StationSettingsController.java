/*
 * Runs a JavaFX settings dialog that copies a StationSettings object into observable properties
 * bound to form controls, lets the user edit them, and writes them back on Save. After FXMLLoader
 * has run initialize, the caller must call setStationSettings, and may call setStationNameList,
 * before the user acts, because Save and Add prefix both read the stored settings object. Save
 * validates the name and schedule start, copies every field into that object, moves the station
 * directory when its path changes, and registers the schedule with the OS scheduler. The window's
 * user data is set to false when the window is attached and to true only by Save, so after the
 * dialog closes the caller can tell a save from a cancel.
 */
package name.obsanor.numbersstation;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.tearsofaunicorn.wordpress.api.WordpressClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class StationSettingsController {

    /**
     * Drives the colour of the status label through the style binding in initialize: SUCCESS is
     * green, FAILURE is red and NEUTRAL falls to the default black.
     */
    public enum ConnectionStatus {SUCCESS, FAILURE, NEUTRAL}
    private static final Logger logger = Logger.getLogger(Main.class.getName());
    /**
     * Starts as NEUTRAL so the label is black before any test; the style binding switches on this
     * value, so it must never be set to null.
     */
    private ObjectProperty<ConnectionStatus> connectionTestStatus = new SimpleObjectProperty<>(ConnectionStatus.NEUTRAL);
    private StringProperty connectionTestDescription = new SimpleStringProperty();
    /**
     * Also read by the prefix cell factory each time a cell updates, to decide where the spaces
     * go.
     */
    private IntegerProperty digitsPerGroup = new SimpleIntegerProperty();
    /**
     * The spinners' bridges to digitsPerGroup and messageLength, held here because bidirectional
     * bindings keep only weak references.
     */
    private ObjectProperty<Integer> digitsPerGroupObject = digitsPerGroup.asObject();
    private StringProperty externalProgramCommand = new SimpleStringProperty();
    private BooleanProperty manageScheduleExternally = new SimpleBooleanProperty();
    private IntegerProperty messageLength = new SimpleIntegerProperty();
    private ObjectProperty<Integer> messageLengthObject = messageLength.asObject();
    private ObjectProperty<StationSettings.MessageMethod> messageMethod = new SimpleObjectProperty<>();
    private ObjectProperty<StationSettings.MessagePeriod> messagePeriod = new SimpleObjectProperty<>();
    private StringProperty password = new SimpleStringProperty();
    /**
     * The object being edited, changed in place by Save; it is null until setStationSettings runs,
     * so Add prefix and Save depend on that call.
     */
    private StationSettings settings;
    private StringProperty stationAddress = new SimpleStringProperty();
    private StringProperty stationName = new SimpleStringProperty();
    private ObjectProperty<LocalDate> scheduleStartDate = new SimpleObjectProperty<>();
    private StringProperty scheduleStartTime = new SimpleStringProperty();
    private StringProperty username = new SimpleStringProperty();
    /**
     * Names of other stations, checked case-insensitively by Save; it is empty until
     * setStationNameList is called, and then no name clashes.
     */
    private ArrayList<String> stationNames = new ArrayList<>();

    @FXML
    private Label connectionTestStatusLabel;

    @FXML
    private TextField stationNameField;

    @FXML
    private TextField stationAddressField;

    @FXML
    private RadioButton dailyRadioButton;

    @FXML
    private Spinner<Integer> digitsPerGroupSpinner;

    @FXML
    private TextField externalProgramCommandField;

    @FXML
    private CheckBox manageScheduleExternallyCheckBox;

    @FXML
    private Spinner<Integer> messageLengthSpinner;

    @FXML
    private ToggleGroup messageMethodGroup;

    @FXML
    private ToggleGroup messagePeriodGroup;

    @FXML
    private RadioButton monthlyRadioButton;
    
    @FXML
    private RadioButton sftpRadioButton;
    
    @FXML
    private TextField scheduleStartTimeField;
    
    @FXML
    private Button testConnectionButton;

    @FXML
    private RadioButton externalProgramRadioButton;

    @FXML
    private TextField usernameField;

    @FXML
    private TextField passwordField;
    
    @FXML
    private ListView<String> prefixListView;

    @FXML
    private DatePicker scheduleStartDatePicker;
    
    @FXML
    private RadioButton weeklyRadioButton;
    
    @FXML
    private RadioButton wordpressRadioButton;

    /**
     * FXMLLoader calls this after injection and before load() returns, so the bindings and
     * listeners set up here are already in place when the caller later applies settings through
     * setStationSettings.
     */
    @FXML
    private void initialize() {
        // The binding recomputes the style whenever connectionTestStatus changes, so test handlers
        // only set the enum and the colour follows.
        connectionTestStatusLabel.styleProperty().bind(Bindings.createStringBinding(() ->  {
            switch (connectionTestStatus.get()) {
                case SUCCESS:
                    return "-fx-text-fill: green;";
                case FAILURE:
                    return "-fx-text-fill: red;";
                default:
                    return "-fx-text-fill: black;";
            }
        }, connectionTestStatus));
        // The label is not editable, so in practice text flows only from connectionTestDescription
        // to the label.
        connectionTestStatusLabel.textProperty().bindBidirectional(connectionTestDescription);
        externalProgramCommandField.textProperty().bindBidirectional(externalProgramCommand);
        manageScheduleExternallyCheckBox.selectedProperty().bindBidirectional(manageScheduleExternally);
        stationNameField.textProperty().bindBidirectional(stationName);
        stationAddressField.textProperty().bindBidirectional(stationAddress);
        passwordField.textProperty().bindBidirectional(password);
        scheduleStartDatePicker.valueProperty().bindBidirectional(scheduleStartDate);
        scheduleStartTimeField.textProperty().bindBidirectional(scheduleStartTime);
        usernameField.textProperty().bindBidirectional(username);
        // Limits the spinners to 1–100 digits per group and 1–1000 for message length, with 1 as
        // the starting value.
        digitsPerGroupSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 1));
        messageLengthSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1));
        // bindBidirectional copies the property's current value into the spinner first, and later
        // values set by setStationSettings flow into the spinners through the same binding.
        digitsPerGroupSpinner.getValueFactory().valueProperty().bindBidirectional(digitsPerGroupObject);
        messageLengthSpinner.getValueFactory().valueProperty().bindBidirectional(messageLengthObject);
        // The filter sees pressed, typed and released events alike, and it consumes every key
        // except Left, Right, Home and End, so the field's own editing never runs and only this
        // code writes the text.
        scheduleStartTimeField.addEventFilter(KeyEvent.ANY, (KeyEvent event) -> {
            // Read before the text changes, because setText moves the caret and the caret picks
            // which part of the time is edited.
            int cursorPosition = scheduleStartTimeField.getCaretPosition();

            // Disable all keypresses except for arrows, home, and end
            KeyCode code = event.getCode();
            // For a digit key on KEY_PRESSED this is the digit character that is written into the
            // text; numeric keypad codes are not among the handled keys.
            String str = event.getText();

            if (code != KeyCode.LEFT && code != KeyCode.RIGHT && code != KeyCode.HOME && code != KeyCode.END) {
                event.consume();
            }
            // Up and down arrows step the time part under the cursor
            if (event.getEventType() == KeyEvent.KEY_PRESSED && (code == KeyCode.UP || code == KeyCode.DOWN)) {
                boolean up = false;
                if (code == KeyCode.UP) {
                    up = true;
                }
                // Expects the HH:mm:ss layout, which both this filter and setStationSettings
                // write.
                String[] timeParts = scheduleStartTimeField.getText().split(":");

                if (timeParts.length == 3) {
                    int hours = Integer.parseInt(timeParts[0]);
                    int minutes = Integer.parseInt(timeParts[1]);
                    int seconds = Integer.parseInt(timeParts[2]);

                    // Caret positions 0–2 pick the hours, 3–5 the minutes and 6 onward the
                    // seconds; for example, with "12:34:56" and the caret at 4, Up gives
                    // "12:35:56". Values stop at 0, 23 or 59 and do not wrap.
                    if (cursorPosition < 3) {
                        // Hour
                        if (up && hours < 23) {
                            ++hours;
                        } else if (!up && hours > 0) {
                            --hours;
                        }
                    } else if (cursorPosition < 6) {
                        // Minute
                        if (up && minutes < 59) {
                            ++minutes;
                        } else if (!up && minutes > 0) {
                            --minutes;
                        }
                    } else {
                        // Second
                        if (up && seconds < 59) {
                            ++seconds;
                        } else if (!up && seconds > 0) {
                            --seconds;
                        }
                    }
                    // Zero-padding restores the two-digit layout, so the caret thresholds stay
                    // valid; the caret is then put back where it was.
                    scheduleStartTimeField.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                    scheduleStartTimeField.positionCaret(cursorPosition);
                }
            }

            // Handle when a digit is entered
            if (event.getEventType() == KeyEvent.KEY_PRESSED && (code == KeyCode.DIGIT0 || code == KeyCode.DIGIT1 || code == KeyCode.DIGIT2 || code == KeyCode.DIGIT3 || code == KeyCode.DIGIT4 || code == KeyCode.DIGIT5 || code == KeyCode.DIGIT6 || code == KeyCode.DIGIT7 || code == KeyCode.DIGIT8 || code == KeyCode.DIGIT9)) {
                // Digits overwrite rather than insert. For example, with "08:30:00" and the caret
                // at 0, typing 1 gives "18:30:00" with the caret at 1.
                String timeText = scheduleStartTimeField.getText();
                // With the caret at the very end, nothing is replaced and the unchanged text is
                // checked and set again.
                if (cursorPosition < scheduleStartTimeField.getLength()) {
                    // Skip over a colon separator at the cursor
                    char cursorChar = scheduleStartTimeField.getText().charAt(cursorPosition);
                    if (cursorChar == ':') {
                        // A caret just before a colon moves past it, so the digit lands in the
                        // next part; for example, with "12:34:56" and the caret at 2, typing 7
                        // writes "12:74:56", which the range check below then rejects.
                        cursorPosition += 1;
                    }
                    // Replace the character at the cursor position
                    timeText = timeText.substring(0, cursorPosition) + str + timeText.substring(cursorPosition + 1);
                }

                String[] timeParts = timeText.split(":");

                if (timeParts.length == 3) {
                    // Enforce allowable values for each part
                    int hours = Integer.parseInt(timeParts[0]);
                    int minutes = Integer.parseInt(timeParts[1]);
                    int seconds = Integer.parseInt(timeParts[2]);
                    // Too-large hours are clamped rather than rejected by rewriting the first two
                    // characters; for example, typing 9 at position 0 of "08:30:00" yields "98",
                    // which becomes "23:30:00".
                    if (hours > 23) {
                        hours = 23;
                        timeText = "23" + timeText.substring(2);
                    }

                    // Minutes or seconds above 59 end the handler without changing the field, so
                    // the keystroke is simply dropped.
                    if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59) {
                        return;
                    }
                    scheduleStartTimeField.setText(timeText);
                    // The caret moves to just after the written digit; when a colon was skipped,
                    // cursorPosition already includes that step.
                    scheduleStartTimeField.positionCaret(cursorPosition + 1);
                } else {
                    // The text is not a valid time; reset to 00:00:00.
                    scheduleStartTimeField.setText("00:00:00");
                }
            }
        });
        // This listener and the one below keep the toggle group and messageMethod in step in both
        // directions. They do not loop, because setting a property to its current value fires no
        // change. A deselected toggle (null) leaves the enum unchanged.
        messageMethodGroup.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) -> {
            if (newValue == externalProgramRadioButton) {
                messageMethod.set(StationSettings.MessageMethod.EXTERNAL_PROGRAM);
            } else if (newValue == sftpRadioButton) {
                messageMethod.set(StationSettings.MessageMethod.SFTP);
            } else if (newValue == wordpressRadioButton) {
                messageMethod.set(StationSettings.MessageMethod.WORDPRESS);
            }
        });
        // Lets setStationSettings select the right radio button just by setting the enum, and that
        // selection in turn drives the disable bindings at the end of initialize.
        messageMethod.addListener((ObservableValue<? extends StationSettings.MessageMethod> observable, StationSettings.MessageMethod oldValue, StationSettings.MessageMethod newValue) -> {
            if (newValue == StationSettings.MessageMethod.EXTERNAL_PROGRAM) {
                messageMethodGroup.selectToggle(externalProgramRadioButton);
            } else if (newValue == StationSettings.MessageMethod.SFTP) {
                messageMethodGroup.selectToggle(sftpRadioButton);
            } else if (newValue == StationSettings.MessageMethod.WORDPRESS) {
                messageMethodGroup.selectToggle(wordpressRadioButton);
            }
        });
        // Period toggles and messagePeriod use the same two-listener pattern as the message
        // method.
        messagePeriodGroup.selectedToggleProperty().addListener((ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) -> {
            if (newValue == dailyRadioButton) {
                messagePeriod.set(StationSettings.MessagePeriod.DAILY);
            } else if (newValue == monthlyRadioButton) {
                messagePeriod.set(StationSettings.MessagePeriod.MONTHLY);
            } else if (newValue == weeklyRadioButton) {
                messagePeriod.set(StationSettings.MessagePeriod.WEEKLY);
            }
        });
        messagePeriod.addListener((ObservableValue<? extends StationSettings.MessagePeriod> observable, StationSettings.MessagePeriod oldValue, StationSettings.MessagePeriod newValue) -> {
            if (newValue == StationSettings.MessagePeriod.DAILY) {
                messagePeriodGroup.selectToggle(dailyRadioButton);
            } else if (newValue == StationSettings.MessagePeriod.MONTHLY) {
                messagePeriodGroup.selectToggle(monthlyRadioButton);
            } else if (newValue == StationSettings.MessagePeriod.WEEKLY) {
                messagePeriodGroup.selectToggle(weeklyRadioButton);
            }
        });
        // Setting the window's user data to false when the window is attached gives Cancel and the
        // window's close button the "not saved" result that Save overwrites with true.
        stationNameField.sceneProperty().addListener((ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) -> {
            if (newScene != null) {

                // The scene is built before it is set on the stage, so wait for its window.
                newScene.windowProperty().addListener((windowObservable, oldWindow, newWindow) -> newWindow.setUserData(false));
            }
        });
        // Only the displayed text is grouped; the list items keep their original strings, and
        // those strings are what Save stores.
        prefixListView.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> listview) {

                return new ListCell<String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (!empty && item != null) {
                            // Strips existing spaces, then adds a space after every digitsPerGroup
                            // characters; for example, with 3, "1234567" shows as "123 456 7" and
                            // "123456" as "123 456 " with a trailing space.
                            String newText = item.replaceAll(" ", "");
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < newText.length(); ++i) {
                                sb.append(newText.charAt(i));
                                if ((i + 1) % digitsPerGroup.get() == 0) {
                                    sb.append(' ');
                                }
                            }
                            setText(sb.toString());
                        } else {
                            // Cells are reused, so empty cells must clear text left over from an
                            // earlier item.
                            setText(null);
                        }
                    }
                };
            }
        });
        // Disable settings not used for the external program method
        externalProgramCommandField.disableProperty().bind(externalProgramRadioButton.selectedProperty().not());
        stationAddressField.disableProperty().bind(externalProgramRadioButton.selectedProperty());
        usernameField.disableProperty().bind(externalProgramRadioButton.selectedProperty());
        passwordField.disableProperty().bind(externalProgramRadioButton.selectedProperty());
        testConnectionButton.disableProperty().bind(externalProgramRadioButton.selectedProperty());
    }

    @FXML
    private void handleAddPrefixButtonPress() {
        try {
            // The child dialog receives this controller so it can call addPrefix. It also receives
            // the digits per group from the stored settings, not the spinner's unsaved value.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/AddPrefixView.fxml"));
            Parent root = loader.load();
            AddPrefixController controller = loader.getController();
            controller.setStationSettingsController(this);
            controller.setDigitsPerGroup(settings.getDigitsPerGroup());
            Stage stage = new Stage();
            stage.setTitle("New prefix");
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            // Blocks until the prefix dialog closes; a load failure is only logged, and no dialog
            // appears.
            stage.showAndWait();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error loading AddPrefixView", e);
        }
    }

    /**
     * Ignores null and empty strings but accepts duplicates; only the list changes, and settings
     * see the prefixes when Save runs.
     */
    public void addPrefix(String prefix) {
        if (prefix != null && prefix.isEmpty() == false) {
            prefixListView.getItems().add(prefix);
        }
    }

    @FXML
    private void handleCancelButtonPress(Event e) {
        // Closes without touching settings, so the window's user data keeps the false set when the
        // window was attached.
        Node node = (Node) e.getSource();
        Stage stage = (Stage) node.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void handleRemovePrefixButtonPress() {
        // The index is -1 when nothing is selected, and the guard makes the button do nothing
        // then.
        int selectedIndex = prefixListView.getSelectionModel().getSelectedIndex();
        if (selectedIndex >= 0) {
            prefixListView.getItems().remove(selectedIndex);
        }
    }

    @FXML
    private void handleSaveButtonPress(Event e) {
// Validate the station name is non-null and non-empty and does not duplicate another station name
        if (stationName.get() == null || stationName.get().equals("")) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Invalid station name");
            alert.setHeaderText(null);
            alert.setContentText("Station name must not be empty");
            alert.showAndWait();
            return;
        }
        // The clash loop runs only when the name differs from the current one ignoring case, so
        // changing only letter case always passes; otherwise "Echo" clashes with a stored "echo".
        if (stationName.get().toLowerCase().equals(settings.getName().toLowerCase()) == false) {
            for (String otherStationName : stationNames) {
                if (stationName.get().toLowerCase().equals(otherStationName.toLowerCase())) {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Invalid station name");
                    alert.setHeaderText(null);
                    alert.setContentText("Station name '" + stationName.get() + "' is already used.");
                    alert.showAndWait();
                    return;
                }
            }
        }
        try {
            // HH is the 24-hour field, matching the key filter's 0–23 range.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
            // A malformed time or a null date is caught below, before anything is stored, and the
            // window stays open.
            LocalTime startTime = LocalTime.parse(scheduleStartTimeField.getText(), formatter);
            // The date and time are read as local time in the system zone and stored as the same
            // instant in UTC; for example, 09:00:00 in a zone at UTC+2 is stored as 07:00 UTC.
            ZonedDateTime scheduleStart = ZonedDateTime.of(scheduleStartDatePicker.getValue(), startTime, ZoneId.systemDefault());
            settings.setScheduleStart(scheduleStart.withZoneSameInstant(ZoneOffset.UTC));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error parsing schedule start time", ex);
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Invalid schedule start");
            alert.setHeaderText(null);
            alert.setContentText("Schedule start needs a date and a time as HH:mm:ss");
            alert.showAndWait();
            return;
        }
        // Captured before any setter runs, so comparing against stationPath() after the setters
        // detects a changed path.
        String oldName = settings.getName();
        Path oldDirectory = settings.stationPath();
        settings.setAddress(stationAddress.get());
        settings.setDigitsPerGroup(digitsPerGroup.get());
        settings.setExternalProgramCommand(externalProgramCommand.get());
        settings.setManageScheduleExternally(manageScheduleExternally.get());
        settings.setMessageLength(messageLength.get());
        settings.setMessageMethod(messageMethod.get());
        settings.setMessagePeriod(messagePeriod.get());
        settings.setName(stationName.get());
        settings.setPassword(password.get());
        // Replaces the prefix list wholesale, in the settings' own list object, so removed
        // prefixes do not survive.
        settings.getPrefixes().clear();
        settings.getPrefixes().addAll(prefixListView.getItems());
        settings.setUsername(username.get());
        try {
            // If the directory has changed, move it
            if (oldDirectory.toString().equals(settings.stationPath().toString()) == false && Files.exists(oldDirectory)) {
                // Without copy options, this fails if the target already exists. The station then
                // keeps its old name, so it still finds its data, and the rest is saved.
                Files.move(oldDirectory, settings.stationPath());
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Failed to move directory", ex);
            settings.setName(oldName);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Failed to rename station");
            alert.setHeaderText(null);
            alert.setContentText("Failed to move the station directory: " + ex.getMessage() + ". The station keeps the name '" + oldName + "'.");
            alert.showAndWait();
        }
        // Chooses the scheduler from a substring of os.name: "win" matches Windows, and "nix",
        // "nux" and "aix" match Unix-like systems; any other name, such as macOS's, only shows an
        // error.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            WindowsScheduler.registerSchedule(settings);
        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            LinuxScheduler.registerSchedule(settings);
        } else {
            String message = "Unsupported OS " + osName;
            logger.log(Level.SEVERE, message);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(message);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        }
        // The window is found through the event source, so this handler must be wired to a node
        // inside this dialog.
        Node node = (Node) e.getSource();
        Stage stage = (Stage) node.getScene().getWindow();
        // Set even when the OS was unsupported; only the name and schedule start checks above
        // prevent it.
        stage.setUserData(true);
        stage.close();
    }

    @FXML
    private void handleTestConnectionButtonPress() {
        // Runs on the JavaFX event thread, so the label cannot repaint until the handler returns,
        // and the "Testing connection" text is usually replaced before it is seen.
        if (messageMethod.get() == StationSettings.MessageMethod.SFTP) {
            String host = stationAddress.get();
            String user = username.get();
            String pass = password.get();

            connectionTestDescription.set("Testing connection");
            connectionTestStatus.set(ConnectionStatus.NEUTRAL);
            JSch jsch = new JSch();
            Session session;
            try {
                // JSch checks the server's host key against the user's known_hosts file; a host
                // missing from it makes connect throw a JSchException, which is reported as a
                // failure.
                jsch.setKnownHosts(Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts").toString());
                // The port is fixed at 22, and the address field must hold a bare host name.
                session = jsch.getSession(user, host, 22);
                session.setPassword(pass);
                // Waits up to 30 seconds and opens only an SSH session, not an SFTP channel, so
                // success shows that the login works.
                session.connect(30000);
                if (session.isConnected()) {
                    logger.log(Level.INFO, "SFTP connection successful");
                    connectionTestDescription.set("Connection succeeded");
                    connectionTestStatus.set(ConnectionStatus.SUCCESS);
                    // Disconnects only in the success branch, where the session is open.
                    session.disconnect();
                } else {
                    connectionTestDescription.set("No error, but not connected");
                    connectionTestStatus.set(ConnectionStatus.FAILURE);
                    logger.log(Level.SEVERE, "SFTP connection failed");
                }
            } catch (JSchException e) {
                connectionTestDescription.set(e.getMessage());
                connectionTestStatus.set(ConnectionStatus.FAILURE);
                logger.log(Level.SEVERE, "SFTP connection failed", e);
            }
        } else if (messageMethod.get() == StationSettings.MessageMethod.WORDPRESS) {
            // The client is built after the username, password and URL are put into JVM system
            // properties, and those properties remain set for the rest of the process.
            connectionTestDescription.set("Testing connection");
            connectionTestStatus.set(ConnectionStatus.NEUTRAL);
            System.setProperty("wordpress.username", username.get());
            System.setProperty("wordpress.password", password.get());
            System.setProperty("wordpress.url", stationAddress.get());
            try {
                    WordpressClient client = new WordpressClient();
                    // Fetching post types serves as the probe; any exception counts as failure and
                    // shows a fixed message, with the details only in the log.
                    client.getPostTypes();
                    logger.log(Level.INFO, "Wordpress connection successful");
                    connectionTestDescription.set("Connection succeeded");
                    connectionTestStatus.set(ConnectionStatus.SUCCESS);
            } catch (Exception e) {
                connectionTestDescription.set("Worpress connection failed");
                connectionTestStatus.set(ConnectionStatus.FAILURE);
                logger.log(Level.SEVERE, "Wordpress connection failed", e);
            }
        }
    }

    /**
     * Returns the live property rather than a copy, so callers can bind to it or change the
     * address field.
     */
    public StringProperty stationAddressProperty() {
        return stationAddress;
    }

    /**
     * Copies the entries into this controller's own list, so later changes to the caller's list do
     * not affect the duplicate check.
     */
    public void setStationNameList(List<String> newStationNames) {
        stationNames.clear();
        stationNames.addAll(newStationNames);
    }

    /**
     * Must run after FXML loading, because it writes to injected controls; setting each property
     * pushes the value into its bound control or through the listeners set up in initialize.
     */
    public void setStationSettings(StationSettings newSettings) {
        settings = newSettings;
        stationAddress.set(settings.getAddress());
        stationName.set(settings.getName());
        digitsPerGroup.set(settings.getDigitsPerGroup());
        externalProgramCommand.set(settings.getExternalProgramCommand());
        manageScheduleExternally.set(settings.getManageScheduleExternally());
        messageLength.set(settings.getMessageLength());
        messageMethod.set(settings.getMessageMethod());
        messagePeriod.set(settings.getMessagePeriod());
        username.set(settings.getUsername());
        password.set(settings.getPassword());
        // Appends the stored prefixes to whatever the list already holds.
        prefixListView.getItems().addAll(settings.getPrefixes());

// Set the schedule start date to the system's time zone
        scheduleStartDate.set(settings.getScheduleStart().withZoneSameInstant(ZoneId.systemDefault()).toLocalDate());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        LocalTime startTime = settings.getScheduleStart().withZoneSameInstant(ZoneId.systemDefault()).toLocalTime();
        if (startTime == null) {
            startTime = LocalTime.now();
        }
        // The HH:mm:ss pattern drops fractional seconds and matches the format the key filter and
        // Save expect.
        scheduleStartTime.set(startTime.format(formatter));
    }
}
