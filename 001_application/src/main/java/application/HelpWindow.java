/*
 * Shows the rules of the game in the language chosen, read from a text file in M.hlib.
 */
package application;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class HelpWindow extends Stage {

  MainPane M;

  TextArea text= new TextArea();
  String[] helpFiles= {"help_en.txt", "help_sv.txt"}; // by language


  // *** Constructor ***

  public HelpWindow (MainPane m) {

    M= m;
    text.setEditable(false);
    text.setWrapText(true);
    Scene scene= new Scene(text, 480, 420);
    scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
    setScene(scene);
    initOwner(M.stage);

  } // constructor


  public void setup (int lang) {

    setTitle("AcesUpFX "+M.T.get(43));
    try {
      text.setText(Files.readString(Path.of(M.hlib+helpFiles[lang])));
    }
    catch (IOException e) {
      text.setText(e.toString());
    }
    setX(M.stage.getX()+M.sceneW[M.six]/2-240);
    setY(M.stage.getY()+100);

  } // setup


} // HelpWindow
