/*
 * Shows the statistics that Game.recordState keeps: games played and won, streaks and records,
 * and, when a game has just ended (id "W" or "L"), that game's result. Reset clears them.
 */
package application;

import java.util.Arrays;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class DialogStat extends Stage {

  MainPane M;
  Game G;
  Texts T;

  Pane pane= new Pane();
  Label lblA= new Label(), lblS= new Label(), lblH= new Label(), lblT= new Label();
  Label a1Label= new Label(), a2Label= new Label();
  Label s1Label= new Label(), s2Label= new Label(), s3Label= new Label();
  Label h1Label= new Label(), h2Label= new Label(), h3Label= new Label();
  /**
   * The rows top down, with the texts T.get(44) to T.get(55); vals holds the value of each row
   * that is not a heading.
   */
  Label[] rows= {lblA, a1Label, a2Label, lblS, s1Label, s2Label, s3Label, lblH, h1Label, h2Label,
    h3Label, lblT};
  Label[] vals= new Label[12];
  Button resetBtn= new Button();
  Button OKBtn= new Button("OK");
  boolean gameOver; // a game has just ended: show its result
  String id; // "W" won, "L" lost


  // *** Constructor ***

  public DialogStat (MainPane m) {

    M= m;
    G= M.G;
    T= M.T;

    setTitle(T.get(2));
    Scene scene= new Scene(pane, 330, 360);
    scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
    setScene(scene);
    setResizable(false);
    initOwner(M.stage);

    for (int i= 0; i < 12; i++) {
      rows[i].setText(T.get(44+i));
      vals[i]= new Label();
      vals[i].relocate(215, 15+i*24);
      pane.getChildren().addAll(rows[i], vals[i]);
      if (i == 0 || i == 3 || i == 7 || i == 11) { // headings
        rows[i].getStyleClass().add("header");
        rows[i].relocate(20, 15+i*24);
      }
      else
        rows[i].relocate(35, 15+i*24);
    } // i
    vals[11].relocate(110, 15+11*24);

    resetBtn.setText(T.get(56));
    resetBtn.relocate(150, 320);
    resetBtn.setOnAction(e -> {
      Arrays.fill(G.stats, 0);
      showValues();
    });
    OKBtn.relocate(250, 320);
    OKBtn.setPrefWidth(50);
    OKBtn.setOnAction(e -> hide());
    pane.getChildren().addAll(resetBtn, OKBtn);

  } // constructor


  public void setup (boolean gameOver, String id) {

    this.gameOver= gameOver;
    this.id= id;
    showValues();
    setX(M.stage.getX()+M.sceneW[M.six]/2-165);
    setY(M.stage.getY()+150);

  } // setup


  private void showValues () {

    int[] s= G.stats;
    vals[1].setText(""+s[0]);
    vals[2].setText(s[1]+(s[0] > 0 ? " ("+100*s[1]/s[0]+"%)" : ""));
    vals[4].setText(s[2] >= 0 ? s[2]+" "+T.get(6) : -s[2]+" "+T.get(7));
    vals[5].setText(""+s[3]);
    vals[6].setText(""+s[4]);
    vals[8].setText(""+s[5]);
    vals[9].setText(G.time(s[6]));
    vals[10].setText(""+s[7]);

    // This game:
    lblT.setVisible(gameOver);
    vals[11].setVisible(gameOver);
    vals[11].setText(T.get(id.equals("W") ? 6 : 7)+", "+T.get(64)+" "+G.dump.size()+", "
      +T.get(67)+" "+G.time(G.eTime));

  } // showValues


} // DialogStat
