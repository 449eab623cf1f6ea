package name.obsanor.numbersstation;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;

/**
 * Controller for the window that adds one prefix to the station settings window's list.
 */
public class AddPrefixController {

    private int digitsPerGroup;
    private StationSettingsController stationSettingsController;

    @FXML
    private TextField prefixField;

    /**
     * Keeps only the typed digits and shows them in groups of digitsPerGroup: "123456" with 4
     * shows "1234 56". After an edit the caret goes to the end.
     */
    @FXML
    private void initialize() {
        prefixField.setTextFormatter(new TextFormatter<String>(change -> {
            if (!change.isContentChange()) {
                return change;
            }
            String digits = change.getControlNewText().replaceAll("[^0-9]", "");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digits.length(); ++i) {
                if (i > 0 && i % digitsPerGroup == 0) {
                    sb.append(' ');
                }
                sb.append(digits.charAt(i));
            }
            change.setRange(0, change.getControlText().length());
            change.setText(sb.toString());
            change.setCaretPosition(sb.length());
            change.setAnchor(sb.length());
            return change;
        }));
    }

    public void setStationSettingsController(StationSettingsController controller) {
        stationSettingsController = controller;
    }

    public void setDigitsPerGroup(int newDigitsPerGroup) {
        digitsPerGroup = newDigitsPerGroup;
    }

    /**
     * The prefix is handed over without the display spaces, since messages are matched against
     * prefixes before they are grouped.
     */
    @FXML
    private void handleOkButtonPress(Event e) {
        stationSettingsController.addPrefix(prefixField.getText().replaceAll(" ", ""));
        handleCancelButtonPress(e);
    }

    @FXML
    private void handleCancelButtonPress(Event e) {
        Node node = (Node) e.getSource();
        Stage stage = (Stage) node.getScene().getWindow();
        stage.close();
    }
}
