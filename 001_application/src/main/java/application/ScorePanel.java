/*
 * Shows the score of the game in play: the labels txt1 to txt4 and their values, which
 * Game.updateScore fills. Its size follows the window size through setSize.
 */
package application;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;

public class ScorePanel extends Pane {

  MainPane M;

  Label txt1= new Label(), txt2= new Label(), txt3= new Label(), txt4= new Label();
  Label val1= new Label("0"), val2= new Label("0"), val3= new Label("0"), val4= new Label("0:00");
  /**
   * Scales the panel about its top left corner, so it stays where MainPane puts it.
   */
  Scale scale= new Scale(1.0, 1.0, 0, 0);


  // *** Constructor ***

  public ScorePanel (MainPane m) {

    M= m;
    getStyleClass().add("score");
    setPrefSize(264, 116);

    Label[] txts= {txt1, txt2, txt3, txt4};
    Label[] vals= {val1, val2, val3, val4};
    for (int i= 0; i < 4; i++) {
      txts[i].setText(M.T.get(64+i));
      txts[i].relocate(30, 16+i*22);
      vals[i].relocate(190, 16+i*22);
      getChildren().addAll(txts[i], vals[i]);
    } // i

    getTransforms().add(scale);
    setSize(M.six);

  } // constructor


  public void setSize (int six) {

    scale.setX(M.sfarr[six]);
    scale.setY(M.sfarr[six]);

  } // setSize


} // ScorePanel
