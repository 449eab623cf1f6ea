/*
 * Controller for a notification window. setNotification fills in the title, the description and a
 * type icon, and shows an Open button when an action is given; it must run after FXML injection
 * because it writes to the injected controls. The Open button runs that action and leaves the
 * window open. Dismiss closes the window and then calls Platform.exit, which ends the whole JavaFX
 * application.
 */
package name.obsanor.numbersstation;

import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class NotificationController {
    public enum NotificationType {
        INFO,
        ERROR
    }

    private static final Logger logger = Logger.getLogger(Main.class.getName());
    private static final String informationString = "\uD83D\uDEC8";
    private static final String errorString = "\u26A0";

    private Runnable openCallback;

    @FXML TextArea descriptionTextArea;
    @FXML Label iconLabel;
    @FXML private ImageView iconImageView;
    @FXML Button openButton;
    @FXML Label titleLabel;

    public void handleOpenButtonPressed() {
        if (openCallback != null) {
            openCallback.run();
        }
    }

    public void handleDismissButtonPressed(Event event) {
        Node node = (Node) event.getSource();
        Stage stage = (Stage) node.getScene().getWindow();
        stage.close();
        Platform.exit();
    }

    public record NotificationParameters(
        String title,
        String description,
        NotificationType type,
        Optional<Runnable> openAction)
    { }

    public void setNotification(NotificationParameters params) throws IllegalArgumentException {
        titleLabel.setText(params.title());
        descriptionTextArea.setText(params.description());

        // INFO also sets a fixed icon colour; ERROR keeps the label's colour from the view.
        switch (params.type()) {
            case INFO:
                iconLabel.setText(informationString);
                iconLabel.setTextFill(Color.color(0.2, 0.47, 0.73));
                break;
            case ERROR:
                iconLabel.setText(errorString);
                break;
            default:
                throw new IllegalArgumentException("Invalid notification type: " + params.type());
        }

        // Without an action, the button's visibility and any callback stored by an earlier call
        // are left as they were.
        if (params.openAction().isPresent()) {
            openButton.setVisible(true);
            openCallback = params.openAction().get();
        }
    }
}
