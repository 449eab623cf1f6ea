/*
 * Backs a window that lists stations and lets the user add, remove and pick one. The ListView
 * shows the observable list that setSettings fills from MainSettings. Every change to that list
 * runs onStationListChanged, which deletes the data of removed stations and then writes the whole
 * list back into MainSettings and saves it. Picking a station stores its name as the stage's user
 * data and closes the window, while cancel or Escape closes it without doing so. setSettings must
 * be called before any add or remove, since the listener reads settings.
 */
package name.obsanor.numbersstation;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class StationSelectionController {
	/**
	 * Uses Main's class name, so these messages go to the same logger as Main's.
	 */
	private static final Logger logger = Logger.getLogger(Main.class.getName());
	private MainSettings settings;
	
	@FXML
	private ListView<StationSettings> stationListView;
	
	/**
	 * Working copy of the stations. It becomes the ListView's items, so its indexes match the
	 * view's selection indexes.
	 */
	private ObservableList<StationSettings> stationList = FXCollections.observableArrayList();
	
	public StationSelectionController() {
		// Registered at construction, so the addAll in setSettings already triggers a save.
		stationList.addListener((ListChangeListener.Change<? extends StationSettings> change) -> onStationListChanged(change));
	}
	
	@FXML
	private void initialize() {
		// Cells are reused while scrolling, so each update must set or clear the text. Empty cells
		// and stations without a name show blank.
		stationListView.setCellFactory(param -> new ListCell<StationSettings>() {
			@Override
			protected void updateItem(StationSettings item, boolean empty) {
				super.updateItem(item, empty);
				
				if (empty || item == null || item.getName() == null) {
					setText(null);
				} else {
					setText(item.getName());
				}
			}
		});
	}
	
	public void setSettings(MainSettings newSettings) {
		// Assigned before addAll because addAll fires the listener, and the listener reads
		// settings.
		settings = newSettings;
		
		stationList.addAll(settings.getStations());
		
		stationListView.setItems(stationList);
	}
	
	@FXML
	private void handleAddButtonPress(ActionEvent event) {
		TextInputDialog dialog = new TextInputDialog();
		
		dialog.setTitle("New Station");
		dialog.setHeaderText("Add a New Station");
		dialog.setContentText("Please enter the station name:");
		
		Optional<String> result = dialog.showAndWait();
		
		result.ifPresent(stationName -> {
			// The duplicate check ignores case: with "Alpha" stored, entering "ALPHA" shows a
			// warning and adds nothing.
			if (stationName != null && !stationName.equals("")) {
				for (StationSettings station : stationList) {
					if (stationName.toLowerCase().equals(station.getName().toLowerCase())) {
						Alert alert = new Alert(Alert.AlertType.WARNING);
						
						alert.setTitle("Invalid station name");
						alert.setHeaderText(null);
						alert.setContentText("Station name '" + stationName + "' is already used.");
						
						alert.showAndWait();
						
						return;
					}
				}
				
				StationSettings newStation = new StationSettings(stationName);
				
				// Adding fires the listener, which saves the new list.
				stationList.add(newStation);
			} else {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				
				alert.setTitle("Invalid station name");
				alert.setHeaderText(null);
				alert.setContentText("Station name must not be empty");
				
				alert.showAndWait();
			}
		});
	}
	
	@FXML
	private void handleCancelButtonPress(Event event) {
		// Reaches the window through the control that fired the event.
		Node node = (Node)event.getSource();
		Stage stage = (Stage)node.getScene().getWindow();
		stage.close();
	}
	
	@FXML
	public void handleKeyPressed(KeyEvent event) {
		KeyCode code = event.getCode();
		
		if (code == KeyCode.ENTER) {
			selectHighlightedStation();
		} else if (code == KeyCode.ESCAPE) {
			Stage stage = (Stage)stationListView.getScene().getWindow();
			
			stage.close();
		}
	}
	
	@FXML
	private void handleRemoveButtonPress(ActionEvent event) {
		int selectedIndex = stationListView.getSelectionModel().getSelectedIndex();
		
		if (selectedIndex < 0) {
			return;
		}
		
		// Valid because the ListView shows stationList itself, so the selected index points at the
		// same station.
		StationSettings station = stationList.get(selectedIndex);
		// toString returns the station name.
		String stationName = station.toString();
		String message = "Delete station '" + stationName + "'? All data will be erased.";
		
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
		
		alert.setTitle("Delete station?");
		alert.setHeaderText(null);
		
		alert.showAndWait();
		
		if (selectedIndex >= 0 && alert.getResult() == ButtonType.YES) {
			// Removal fires onStationListChanged, which deletes the station's directory and
			// schedule.
			stationList.remove(selectedIndex);
		}
	}
	
	@FXML
	private void handleSelectButtonPress(Event e) {
		selectHighlightedStation();
	}
	
	private void onStationListChanged(ListChangeListener.Change<? extends StationSettings> change) {
		// One change can carry several sub-changes, and next() must be called before each one is
		// read.
		while (change.next()) {
			if (change.wasAdded()) {
				for (StationSettings settings : change.getAddedSubList()) {
					// TODO: Anything that needs to be done here besides modify MainSettings?
				}
			}
			
			if (change.wasRemoved()) {
				for (StationSettings removedStation : change.getRemoved()) {
					try {
						// deleteStationData removes the directory first, so when it succeeds this
						// deleteDir finds nothing and returns at once.
						StationSettings.deleteStationData(removedStation.getName());
						removedStation.deleteDir();
					} catch (IOException e) {
						logger.log(Level.SEVERE, "Exception when removing station directory", e);
						
						Alert alert = new Alert(Alert.AlertType.ERROR);
						
						alert.setTitle("Error removing station");
						alert.setHeaderText(null);
						alert.setContentText("Exception when removing station directory: " + e.getMessage());
						
						alert.showAndWait();
						
						// The save below still runs, so the stored station list matches the view.
					}
				}
			}
		}
		
		// Replaces the stored list in place with the view's contents and order. This runs after
		// every change, including the first fill.
		settings.getStations().clear();
		settings.getStations().addAll(stationList);
		settings.save();
	}
	
	private void selectHighlightedStation() {
		Stage stage = (Stage)stationListView.getScene().getWindow();
		StationSettings selectedStation = stationListView.getSelectionModel().getSelectedItem();
		
		// With nothing selected no user data is set, but the window still closes.
		if (selectedStation != null) {
			stage.setUserData(selectedStation.getName());
		}
		
		stage.close();
	}
}
