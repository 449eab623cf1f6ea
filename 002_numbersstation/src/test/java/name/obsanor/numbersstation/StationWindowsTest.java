/*
 * Drives the JavaFX windows with TestFX inside this JVM: the main window, message editing, station
 * selection with its add and remove dialogs, the settings window and the error notification. Each
 * test first replaces the settings on disk with saveSettings, which HostsTest also uses, and then
 * starts Main through FxToolkit, so the application loads exactly what was written. Results are
 * checked on screen and again by reloading MainSettings or reading the station files. startToolkit
 * must run before any window opens. closeWindows closes them all and removes the crontab line the
 * settings test registers.
 */
package name.obsanor.numbersstation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/**
 * The windows in this JVM, under the test home that the build sets as user.home.
 */
class StationWindowsTest extends FxRobot {

    @BeforeAll
    static void startToolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
        // Keeps the FX platform alive when cleanupStages closes every window, so the next test can
        // open new ones.
        Platform.setImplicitExit(false);
        // Saving settings registers a crontab line, and that line embeds the class path.
        LinuxSchedulerTest.useBooterClassPath();
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
        LinuxScheduler.removeSchedule(new StationSettings("ns-test-settings"));
    }

    /**
     * Replaces the settings with the given stations and selection.
     */
    static void saveSettings(String selectedStationName, StationSettings... stations) throws Exception {
        Path configPath = Main.getConfigPath();
        // saveSettings deletes the config folder recursively, so it stops unless the path lies
        // under the test home.
        assertTrue(configPath.toString().contains("test-home"), configPath.toString());
        if (Files.exists(configPath)) {
            try (Stream<Path> paths = Files.walk(configPath)) {
                // Reverse order deletes each folder's contents before the folder itself, since
                // walk lists a folder ahead of its contents.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        MainSettings settings = new MainSettings();
        // Cleared first so the saved list holds exactly the given stations, in the order given.
        settings.getStations().clear();
        settings.getStations().addAll(List.of(stations));
        settings.setSelectedStationName(selectedStationName);
        settings.save();
    }

    private Stage openMainWindow() throws Exception {
        FxToolkit.setupApplication(Main.class);
        // Main shows its window on the primary stage registered in startToolkit.
        return FxToolkit.toolkitContext().getRegisteredStage();
    }

    private String text(String query) {
        return lookup(query).queryTextInputControl().getText();
    }

    @Test
    void mainWindowShowsSelectedStationsNextSendTimeAndMessage() throws Exception {
        StationSettings selected = new StationSettings("ns-test-main");
        saveSettings("ns-test-main", new StationSettings("ns-test-first"), selected);
        openMainWindow();

        assertEquals("ns-test-main", text("#stationNameField"));
        // The label shows the next send time to the second and without a zone; the test formats it
        // the same way from the same settings.
        assertEquals(selected.nextSendTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), lookup("#nextSendTimeLabel").queryLabeled().getText());
        String message = text("#messageTextArea");
        // With no saved message, the window generates 25 groups of four digits and writes them to
        // the next message file.
        assertTrue(message.matches("\\d{4}( \\d{4}){24}"), message);
        assertEquals(message, Files.readString(selected.nextMessagePath()));
    }

    /**
     * Opens the main window on the first station, whose message is "1234 5678\n", and types a 9
     * at the caret position.
     */
    private TextArea typeDigitInMessage(int caretPosition, StationSettings... stations) throws Exception {
        saveSettings(stations[0].getName(), stations);
        Files.createDirectories(stations[0].stationPath());
        // The trailing newline gives the whitespace-at-the-end case something to test.
        Files.writeString(stations[0].nextMessagePath(), "1234 5678\n");
        openMainWindow();
        TextArea messageTextArea = lookup("#messageTextArea").query();
        clickOn(messageTextArea);
        interact(() -> messageTextArea.positionCaret(caretPosition));
        // The typed digit overwrites the next digit and skips the space: at caret 4, "1234 5678\n"
        // becomes "1234 9678\n"; at caret 0 it becomes "9234 5678\n".
        type(KeyCode.DIGIT9);
        return messageTextArea;
    }

    @Test
    void typedDigitOverwritesInPlaceUntilSetAsNextMessageSavesIt() throws Exception {
        StationSettings station = new StationSettings("ns-test-edit");
        TextArea messageTextArea = typeDigitInMessage(4, station);
        Stage stage = (Stage) messageTextArea.getScene().getWindow();
        assertEquals("1234 9678\n", messageTextArea.getText());
        // The asterisk marks an unsaved edit.
        assertEquals("*Numbers Station", stage.getTitle());

        // A last whitespace has nothing after it to overwrite.
        List<Throwable> errors = new ArrayList<>();
        // Errors thrown on the FX thread go to this handler instead of failing the test, so
        // collecting them lets the test assert that none occurred.
        interact(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error)));
        // Caret 9 is before the final newline, with no digit after it, so the typed 1 must be
        // dropped without an error.
        interact(() -> messageTextArea.positionCaret(9));
        type(KeyCode.DIGIT1);
        assertEquals("1234 9678\n", messageTextArea.getText());
        assertEquals(List.of(), errors);

        clickOn("Set as next message");
        // The text is saved with its newline, and the title loses its asterisk.
        assertEquals("1234 9678\n", Files.readString(station.nextMessagePath()));
        assertEquals("Numbers Station", stage.getTitle());
    }

    @Test
    void unsavedMessageSurvivesSettingsWindowAndFailedSaveWhenSwitchingStation() throws Exception {
        StationSettings station = new StationSettings("ns-test-a");
        TextArea messageTextArea = typeDigitInMessage(0, station, new StationSettings("ns-test-b"));
        // Cancelling the settings window must keep the unsaved edit.
        clickOn("Station settings").clickOn("Cancel");
        assertEquals("9234 5678\n", messageTextArea.getText());

        Files.delete(station.nextMessagePath());
        // A folder in place of the message file makes the save fail.
        Files.createDirectories(station.nextMessagePath());
        // Switching with an unsaved edit asks whether to save; Yes tries, the save fails, OK
        // dismisses the error, and the window stays on ns-test-a.
        clickOn("Select station").clickOn("ns-test-b").type(KeyCode.ENTER).clickOn("Yes").clickOn("OK");
        assertEquals("ns-test-a", text("#stationNameField"));
        assertEquals("9234 5678\n", messageTextArea.getText());
        assertEquals("*Numbers Station", ((Stage) messageTextArea.getScene().getWindow()).getTitle());
    }

    /**
     * Adds a station through the Add dialog and returns the warning that refused it, or null.
     */
    private String addStation(String name) {
        clickOn("Add").write(name).clickOn("OK");
        // tryQuery, because an accepted name opens no warning.
        Optional<DialogPane> warning = lookup(".dialog-pane").tryQuery();
        warning.ifPresent(pane -> clickOn("OK"));
        return warning.map(DialogPane::getContentText).orElse(null);
    }

    @Test
    void selectionAddsRemovesAndSelectsStationsAndRefusesEmptyOrDuplicateNames() throws Exception {
        saveSettings("ns-test-a", new StationSettings("ns-test-a"));
        openMainWindow();
        clickOn("Select station");

        assertEquals("Station name must not be empty", addStation(""));
        // Names clash regardless of case: "NS-TEST-A" is refused because ns-test-a exists.
        assertEquals("Station name 'NS-TEST-A' is already used.", addStation("NS-TEST-A"));
        assertNull(addStation("ns-test-b"));
        assertNull(addStation("ns-test-c"));
        ListView<StationSettings> stationListView = lookup("#stationListView").query();
        // The list keeps the order in which stations were added, shown by name.
        assertEquals("[ns-test-a, ns-test-b, ns-test-c]", stationListView.getItems().toString());

        Path removedPath = new StationSettings("ns-test-b").stationPath();
        Files.createDirectories(removedPath);
        clickOn("ns-test-b").clickOn("Remove").clickOn("Yes");
        // Removing a station also deletes its folder.
        assertFalse(Files.exists(removedPath));
        // "." is accepted; after ns-test-b's removal the list is [ns-test-a, ns-test-c, .], so
        // index 2 selects it.
        assertNull(addStation("."));
        interact(() -> stationListView.getSelectionModel().select(2));
        clickOn("Remove").clickOn("Yes");
        // Removing the "." station must leave the other stations' files in place.
        assertTrue(Files.exists(new StationSettings("ns-test-a").nextMessagePath()));

        // Enter on a list item makes it the main window's station.
        clickOn("ns-test-c").type(KeyCode.ENTER);
        assertEquals("ns-test-c", text("#stationNameField"));
        // Reloading from disk shows the selection window saved both the list and the selection.
        MainSettings saved = MainSettings.load().getSuccess().get();
        assertEquals("[ns-test-a, ns-test-c]", saved.getStations().toString());
        assertEquals("ns-test-c", saved.getSelectedStationName());
    }

    @Test
    void settingsSaveStoresPrefixFromAddPrefixViewAndRegistersSchedule() throws Exception {
        saveSettings("ns-test-settings", new StationSettings("ns-test-settings"));
        openMainWindow();
        clickOn("Station settings").clickOn("Add prefix").write("123456");
        // The Add prefix view groups the typed digits in fours: "123456" shows as "1234 56".
        assertEquals("1234 56", text("#prefixField"));
        clickOn("OK").clickOn("Weekly");
        Stage settingsStage = (Stage) window("Numbers Station Settings");
        // The settings stage's user data stays false until Save and is true after it.
        assertEquals(false, settingsStage.getUserData());
        System.gc();
        Spinner<Integer> digitsPerGroupSpinner = lookup("#digitsPerGroupSpinner").query();
        interact(() -> digitsPerGroupSpinner.increment());
        clickOn("Save");
        assertEquals(true, settingsStage.getUserData());

        StationSettings saved = MainSettings.load().getSuccess().get().getStations().get(0);
        // The prefix is stored without the grouping space.
        assertEquals(List.of("123456"), saved.getPrefixes());
        assertEquals(StationSettings.MessagePeriod.WEEKLY, saved.getMessagePeriod());
        // One increment from the default of 4 gives 5.
        assertEquals(5, saved.getDigitsPerGroup());
        // Save also registered the crontab line, which closeWindows removes.
        assertTrue(LinuxScheduler.scheduleExists(saved).getSuccess().get());
    }

    @Test
    void failedRunOfUnknownStationShowsInNotification() throws Exception {
        saveSettings("ns-test-a", new StationSettings("ns-test-a"));
        MainParsedArguments arguments = new MainParsedArguments(new String[] {"--station", "ns-test-missing"});
        // runStation throws for a name absent from the settings; its message becomes the
        // notification's description.
        Main.StationRunException exception = assertThrows(Main.StationRunException.class, () -> Main.runStation(arguments));

        FXMLLoader loader = new FXMLLoader(Main.class.getResource("/NotificationView.fxml"));
        Parent root = loader.load();
        NotificationController controller = loader.getController();
        // With an empty Optional the notification has nothing to open, so its open button stays
        // hidden.
        controller.setNotification(new NotificationController.NotificationParameters("Error running station 'ns-test-missing'",
                exception.getMessage(), NotificationController.NotificationType.ERROR, Optional.empty()));
        interact(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
        });

        assertEquals("Error running station 'ns-test-missing'", lookup("#titleLabel").queryLabeled().getText());
        assertEquals("Unable to find station 'ns-test-missing'", text("#descriptionTextArea"));
        assertFalse(lookup("#openButton").query().isVisible());
    }
}
