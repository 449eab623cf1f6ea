/*
 * Drives the main window: it loads the application settings, picks the station to show, and keeps
 * the message text area in step with that station's next-message file. updateStationSettings is
 * the hub. Startup, closing the station settings dialog and choosing another station all pass
 * through it, and it recomputes the send time, saves the settings, and reads or generates the
 * message. The unsavedChanges flag is set by digit keystrokes and cleared by a successful save or
 * reload. It drives the '*' title prefix and makes station switches and closing go through
 * confirmSaveChanges. Child windows are created on demand and raised instead of duplicated while
 * open.
 */
package name.obsanor.numbersstation;

import com.leakyabstractions.result.api.Result;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import name.obsanor.numbersstation.StationSettings.MessageGenerationException;
import name.obsanor.numbersstation.StationSettings.StationSettingsException;

public class MainController implements Initializable
{
    /**
     * Uses Main's class name as the logger name, as the other classes here do, so all messages go
     * to one logger.
     */
    private static final Logger logger = Logger.getLogger(Main.class.getName());

    // Windows
    private Stage aboutStage;
    /**
     * The about and help stages are built once and reused. The settings and selection stages below
     * are rebuilt on every open and are kept only so a second press can raise the open one.
     */
    private Stage helpStage;
    private Stage settingsStage;
    private Stage selectStationStage;

    /**
     * Loaded in initialize; its station list and selected name are what save() writes to disk.
     */
    private MainSettings settings;
    /**
     * The station whose message and send time are shown; after startup only updateStationSettings
     * changes it.
     */
    private StationSettings selectedStation;

    /**
     * The formatted send time, bound one way to nextSendTimeLabel in initialize.
     */
    private StringProperty nextSendTime = new SimpleStringProperty();
    /**
     * Bound both ways to stationNameField in initialize.
     */
    private StringProperty selectedStationName = new SimpleStringProperty();
    /**
     * True while the text area holds digit edits that have not been written to disk.
     */
    private SimpleBooleanProperty unsavedChanges = new SimpleBooleanProperty();

    /**
     * The window title; the listener in initialize adds or strips a leading '*' to mark unsaved
     * edits.
     */
    public StringProperty windowTitle = new SimpleStringProperty("Numbers Station");


    @FXML private Label nextSendTimeLabel;
    @FXML private TextArea messageTextArea;
    @FXML private TextField stationNameField;
    @FXML private SplitPane splitPane;


    @FXML
    private void handleStationSettingsButtonPress()
    {
        // Check if the button was pressed while the window was already showing
        if (settingsStage == null || !settingsStage.isShowing())
        {
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/StationSettingsView.fxml"));
                Parent root = fxmlLoader.load();
                StationSettingsController controller = fxmlLoader.getController();

                // Guard for a missing selection: a warning is shown instead of the window, and
                // nothing else changes.
                if (selectedStation == null) {
                    // Handle invalid station selection
                    Alert alert = new Alert(AlertType.WARNING);
                    alert.setTitle("Invalid Station Selected");
                    alert.setHeaderText(null);
                    alert.setContentText("Invalid station selected. Please choose a station.");
                    alert.showAndWait();

                    return; // Exit without opening the settings window
                }

                // Pass the selected station settings to the controller
                controller.setStationSettings(this.selectedStation);
                // Passes the toString() form of every station, not only the current one.
                controller.setStationNameList(settings.getStations().stream().map(station -> station.toString()).toList());

                settingsStage = new Stage();
                settingsStage.setMinWidth(600.0);
                settingsStage.setMinHeight(300.0);
                // Application-modal, so the main window takes no input until this window closes
                // and the hiding handler runs.
                settingsStage.initModality(Modality.APPLICATION_MODAL);
                settingsStage.setTitle("Numbers Station Settings");
                settingsStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
                settingsStage.setScene(new Scene(root));
                settingsStage.show();
                // On close, the current station is pushed through updateStationSettings again.
                // This recomputes the send time from edited settings, saves the main settings and
                // reloads or generates the message. Unsaved edits to the message are put back.
                settingsStage.setOnHiding(event -> {
                    // The text and flag are captured first because updateStationSettings
                    // overwrites the text area and clears the flag.
                    String editedText = messageTextArea.getText();
                    boolean hadUnsavedChanges = unsavedChanges.get();
                    updateStationSettings(selectedStation);
                    if (hadUnsavedChanges) {
                        messageTextArea.setText(editedText);
                        unsavedChanges.set(true);
                    }
                });
            } catch (Exception e) {
                // Failures are only logged; no dialog is shown to the user.
                logger.log(Level.SEVERE, "Exception while opening settings", e);
            }
        } else {
            settingsStage.toFront();
        }
    }


    @FXML
    private void handleSelectStationButtonPress() throws Exception
    {
        if (selectStationStage == null || !selectStationStage.isShowing())
        {
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/StationSelectionView.fxml"));
                Parent root = fxmlLoader.load();
                StationSelectionController controller = fxmlLoader.getController();

                controller.setSettings(settings);

                selectStationStage = new Stage();
                selectStationStage.setMinWidth(300.0);
                selectStationStage.setMinHeight(200.0);
                selectStationStage.initModality(Modality.APPLICATION_MODAL);
                selectStationStage.setUserData(null); // Set userData to null when showing the new window
                selectStationStage.setTitle("Numbers Station Selection");
                selectStationStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
                Scene scene = new Scene(root);
                // An event filter runs before the scene's nodes handle the key, so the selection
                // controller sees every key press first.
                scene.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent keyEvent) -> {
                    controller.handleKeyPressed(keyEvent);
                });
                selectStationStage.setScene(scene);
                selectStationStage.show();
                selectStationStage.setOnHiding(event -> {
                    // The chosen name is read from the stage's user data. A null value, as set
                    // above, means the window closed without a choice, and nothing changes.
                    String newStationName = (String) selectStationStage.getUserData();
                    if (newStationName == null) return;

                    // With unsaved edits the user must save or discard first. Cancel, closing the
                    // dialog or a failed save keeps the current station and its text.
                    if (unsavedChanges.get() == true) {
                        if (confirmSaveChanges() == false) return;
                    }

                    // Matches by exact name; no match gives null, which updateStationSettings
                    // ignores.
                    StationSettings newSelectedStation = settings.getStations().stream()
                        .filter(station -> station.getName().equals(newStationName))
                        .findFirst()
                        .orElse(null);

                    updateStationSettings(newSelectedStation);
                });
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while selecting station", e);
            }
        } else {
            selectStationStage.toFront();
        }
    }


    @FXML
    private void handleSetAsNextMessageButtonPress()
    {
        saveMessage();
    }


    /**
     * Writes the text area as UTF-8 to the station's next-message path, creating the station
     * directory first if needed. The flag is cleared only after the write succeeds, so
     * confirmSaveChanges can tell a failed save from a good one.
     */
    private void saveMessage()
    {
        try {
            if (Files.exists(selectedStation.stationPath()) == false) {
                Files.createDirectories(selectedStation.stationPath());
            }
            // The default options create the file or truncate an existing one, so the whole stored
            // message is replaced.
            Files.write(selectedStation.nextMessagePath(), messageTextArea.getText().getBytes(StandardCharsets.UTF_8));
            unsavedChanges.set(false);
        } catch (IOException e) {
            String message = "Failed to write next message to " + selectedStation.nextMessagePath().toString();
            logger.log(Level.SEVERE, message, e);
            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle("Exception");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        }
    }


    /**
     * Runs after FXML injection. The bindings come first so that setting selectedStationName below
     * already shows in the field. Then settings are loaded, a station is resolved and its message
     * shown, and only then are the key filter and listeners installed.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        stationNameField.textProperty().bindBidirectional(this.selectedStationName);
        nextSendTimeLabel.textProperty().bind(this.nextSendTime);

        Result<MainSettings, Exception> result = MainSettings.load();
        // Jackson parse errors are IOExceptions, so malformed XML also lands here. NO is made the
        // default button so that pressing Enter does not reset the settings.
        if (result.hasSuccess() == false) {
            String message;
            String logPath = Main.getStatePath().resolve("main.log").toString();
            message = "Unable to load settings file. See log file at " + logPath + " for details. Reinitialize settings? This may overwrite existing settings.";

            Alert alert = new Alert(AlertType.ERROR, message, ButtonType.NO, ButtonType.YES);
            alert.setTitle("Settings load error");
            alert.setHeaderText(null);
            Button yesButton = (Button)alert.getDialogPane().lookupButton(ButtonType.YES);
            yesButton.setDefaultButton(false);
            Button noButton = (Button)alert.getDialogPane().lookupButton(ButtonType.NO);
            noButton.setDefaultButton(true);
            Optional<ButtonType> promptResult = alert.showAndWait();
            // Closing the dialog without pressing a button exits like NO, with status 1.
            if (promptResult.isPresent() == false) {
                System.exit(1);
            }
            if (promptResult.get() == ButtonType.NO) {
                System.exit(1);
            }
            // The fresh defaults hold one station and 5 generation attempts; the save inside
            // updateStationSettings below then replaces the file that failed to load.
            settings = new MainSettings();
        } else {
            settings = result.getSuccess().get();
        }

        this.selectedStationName.set(settings.getSelectedStationName());
        // A null or empty stored name falls back to the first station's name.
        if (this.selectedStationName.get() == null || this.selectedStationName.get().isEmpty()) {
            this.selectedStation = settings.getStations().stream().findFirst().orElse(null);
            this.selectedStationName.set(this.selectedStation.getName());
        }

        // Resolves the name to a station by exact match; a stored name that no station has gives
        // null.
        this.selectedStation = settings.getStations().stream()
            .filter(station -> station.getName().equals(this.selectedStationName.get()))
            .findFirst()
            .orElse(null);

        // An unknown stored name is logged and replaced by the first station.
        if (this.selectedStation == null) {
            logger.log(Level.SEVERE, "Selected station '" + this.selectedStationName.get() + "' not found");
            this.selectedStation = settings.getStations().get(0);
            this.selectedStationName.set(this.selectedStation.getName());
        }

        // Shows the resolved station, and through its save writes the resolved name back to the
        // settings file.
        updateStationSettings(this.selectedStation);

        
        // This filter sees KEY_PRESSED, KEY_TYPED and KEY_RELEASED before the text area does, so
        // typing never edits the text directly; only the replaceText calls below change it.
        messageTextArea.addEventFilter(KeyEvent.ANY, event -> {
            int cursorPosition = messageTextArea.getCaretPosition();
            KeyCode code = event.getCode();
            // The digit of the key itself, so Shift or a layout that types another symbol on
            // that key still writes the digit.
            String str = code.getChar();

            // Only caret-moving keys pass through. Everything else is consumed, including
            // KEY_TYPED events (their code is UNDEFINED), Backspace, Delete and Enter, so
            // characters cannot be inserted or removed from the keyboard.
            if (code != KeyCode.LEFT && code != KeyCode.RIGHT && code != KeyCode.UP && code != KeyCode.DOWN && code != KeyCode.HOME && code != KeyCode.END && code != KeyCode.PAGE_UP && code != KeyCode.PAGE_DOWN) {
                // Consume all non-navigation key pressed
                event.consume();
            }

            // Only the digit row counts, and only on KEY_PRESSED, so each press event overwrites
            // at most one character; keypad digits are consumed with no effect.
            if (event.getEventType() == KeyEvent.KEY_PRESSED &&
                        (code == KeyCode.DIGIT0 ||
                         code == KeyCode.DIGIT1 ||
                         code == KeyCode.DIGIT2 ||
                         code == KeyCode.DIGIT3 ||
                         code == KeyCode.DIGIT4 ||
                         code == KeyCode.DIGIT5 ||
                         code == KeyCode.DIGIT6 ||
                         code == KeyCode.DIGIT7 ||
                         code == KeyCode.DIGIT8 ||
                         code == KeyCode.DIGIT9))
            {
                // The flag is set even when nothing ends up replaced, for example with the caret
                // at the very end.
                unsavedChanges.set(true);

                // Overwrites instead of inserting. With the text '1234 5678' and the caret at 0,
                // pressing 7 gives '7234 5678'; with the caret at 9, the end, nothing changes.
                if (cursorPosition < messageTextArea.getLength()) {
                    char currentChar = messageTextArea.getText().charAt(cursorPosition);
                    // With the caret at 4, in front of the space, pressing 9 skips the space and
                    // gives '1234 9678'.
                    if (Character.isWhitespace(currentChar)) {
                        // If the character in front of the cursor is whitespace, replace the character
                        // after it; a last whitespace has none, so nothing is replaced.
                        if (cursorPosition + 1 < messageTextArea.getLength()) {
                            messageTextArea.replaceText(cursorPosition+1, cursorPosition+2, str);
                        }
                    } else {
                        // Otherwise, replace the character in front of the cursor
                        messageTextArea.replaceText(cursorPosition, cursorPosition+1, str);
                    }
                }
            }

        });

        // Add a listener for width changes in the split pane
        splitPane.widthProperty().addListener((observable, oldValue, newValue) -> {
            // Enforce a maximum size of the message text area
            if (splitPane.getDividerPositions()[0] > 0.95) splitPane.setDividerPositions(1.0);
        });

        // Keeps the '*' prefix in step with the flag; the startsWith checks stop the prefix from
        // stacking and stop a character other than '*' from being removed.
        unsavedChanges.addListener((observable, wasUnsaved, isNowUnsaved) -> {
            if (isNowUnsaved) {
                if (windowTitle.get().startsWith("*") == false) {
                    windowTitle.set("*" + windowTitle.get());
                }
            } else {
                if (windowTitle.get().startsWith("*")) {
                    // Drops only the first character, the '*'.
                    windowTitle.set(windowTitle.get().substring(1, windowTitle.get().length() ));
                }
            }

        });

    }


    /**
     * Switches the view to a station in a fixed order: send time, then the selection and a
     * settings save, then the message. A null argument returns with nothing changed, and so does a
     * send-time failure. A later failure leaves the selection switched and saved, but the text
     * area and flag stay as they were.
     */
    private void updateStationSettings(StationSettings newStationSettings)
    {
        if (newStationSettings == null) return;

        logger.info("Updating station settings: " + newStationSettings.getName());

        // A local date and time to the second with a literal T; no zone or fraction is shown.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        try {
            this.nextSendTime.set(newStationSettings.nextSendTime().format(dateFormatter));
        } catch (StationSettingsException e) {
            String errMessage = "Failed to calculate next message time";
            logger.log(Level.SEVERE, errMessage, e);
            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle("Exception");
            alert.setHeaderText(null);
            alert.setContentText(errMessage + ": " + e.getMessage());
            alert.showAndWait();
            return;
        }

        this.selectedStation = newStationSettings;
        this.selectedStationName.set(newStationSettings.getName());
        // The name is written back so that the next start opens this station.
        this.settings.setSelectedStationName(this.selectedStationName.get());
        settings.save();

        String messageText;
        // If this file is absent, a message is generated and written there first, so later loads
        // show the same text.
        Path nextMessagePath = this.selectedStation.stationPath().resolve("next-message.txt");
        if (Files.exists(nextMessagePath) == false) {
            try {
                // Passes the configured attempt count, 5 in a default settings object.
                messageText = this.selectedStation.generateMessage(this.settings.getMessageGenerationAttempts());
            } catch (MessageGenerationException e) {
                String errMessage = "Failed to generate message";
                logger.log(Level.SEVERE, errMessage, e);
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Exception");
                alert.setHeaderText(null);
                alert.setContentText(errMessage + ": " + e.getMessage());
                alert.showAndWait();
                return;
            }
            try {
                // Creates the station directory on first use, before writing.
                if (Files.exists(this.selectedStation.stationPath()) == false) {
                    Files.createDirectories(this.selectedStation.stationPath());
                }
                Files.write(nextMessagePath, messageText.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                String errMessage = "Failed to save message";
                logger.log(Level.SEVERE, errMessage, e);
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Exception");
                alert.setHeaderText(null);
                alert.setContentText(errMessage + ": " + e.getMessage());
                alert.showAndWait();
                return;
            }
        } else {
            try {
                messageText = new String(Files.readAllBytes(nextMessagePath), StandardCharsets.UTF_8);
            } catch (IOException e) {
                String errMessage = "Failed to read message";
                logger.log(Level.SEVERE, errMessage, e);
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Exception");
                alert.setHeaderText(null);
                alert.setContentText(errMessage + ": " + e.getMessage());
                alert.showAndWait();
                return;
            }
        }

        // The text now matches the file on disk, so the flag and the title marker are cleared.
        // setText fires no key events, so it does not set the flag again.
        unsavedChanges.set(false);
        messageTextArea.setText(messageText);
    }


    /**
     * Returns true when the caller may go on: YES saves and then returns true, unless the save
     * failed; NO discards. Cancel or closing the dialog returns false.
     */
    public boolean confirmSaveChanges()
    {
        Alert alert = new Alert(AlertType.CONFIRMATION, "Do you want to save your changes to the message?", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        alert.setHeaderText(null);
        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() == false) return false;

        if (result.get() == ButtonType.YES) {
            saveMessage();
            // saveMessage clears the flag only after a successful write, so a failed save returns
            // false and stops the caller from going on.
            return unsavedChanges.get() == false;
        } else if (result.get() == ButtonType.NO) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns whether closing may proceed; with no unsaved edits no dialog is shown.
     */
    public boolean handleCloseRequest()
    {
        if (unsavedChanges.get()) {
            return confirmSaveChanges();
        } else {
            return true; // No unsaved changes, close the app immediately
        }
    }


    /**
     * The about window is built on first use and reused afterwards, and it is not modal. A failed
     * FXML load leaves aboutStage null, so the next press tries again.
     */
    public void handleAboutButtonPress()
    {
        try {
            if (aboutStage == null) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/AboutView.fxml"));
                Parent root = fxmlLoader.load();

                aboutStage = new Stage();
                aboutStage.setMinWidth(250.0);
                aboutStage.setMinHeight(230.0);
                aboutStage.setTitle("About Numbers Station");
                aboutStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
                aboutStage.setScene(new Scene(root));
            }
            if (aboutStage.isShowing()) {
                aboutStage.toFront();
            } else {
                aboutStage.show();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception while opening application about screen", e);
        }
    }

    /**
     * Same pattern as the about window, for the help view.
     */
    public void handleHelpButtonPress()
    {
        try {
            if (helpStage == null) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/HelpView.fxml"));
                Parent root = fxmlLoader.load();

                helpStage = new Stage();
                helpStage.setMinWidth(400.0);
                helpStage.setMinHeight(400.0);
                helpStage.setTitle("Numbers Station Help");
                helpStage.getIcons().add(new Image(getClass().getResourceAsStream("/icon.png")));
                helpStage.setScene(new Scene(root));
            }
            if (helpStage.isShowing()) {
                helpStage.toFront();
            } else {
                helpStage.show();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception while opening help", e);
        }
    }
}
