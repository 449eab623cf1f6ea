/*
 * Starts the game: builds the main pane on the primary stage. The first parameter TEST switches
 * the pane to test mode. Closing the window goes through MainPane.gameExit, and the close request
 * is consumed, so Cancel in its dialog keeps the game.
 */
package application;

import java.util.List;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main extends Application {

  MainPane mainPane;


  @Override
  public void start (Stage primaryStage) {

    List<String> params= getParameters().getRaw();
    String arg= "";
    if (params.size() > 0 && params.get(0).equals("TEST"))
      arg= "TEST";

    mainPane= new MainPane(arg, primaryStage);
    primaryStage.setTitle("AcesUpFX");
    primaryStage.setOnCloseRequest(e -> {
      e.consume();
      mainPane.gameExit();
    });
    primaryStage.show();

  } // start


  public static void main (String[] args) {
    launch(args);
  } // main


} // Main
