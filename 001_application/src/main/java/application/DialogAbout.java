/*
 * Shows a modal, borderless About window with the logo, translated texts and a panel in which
 * three card images bounce around. The constructor builds the layout once. setup must be called
 * before each showing, as it centres the window over the main stage and starts a fresh 25 ms
 * timeline that calls moveCards. Pressing Help or OK stops that timeline and hides the window, and
 * Help then opens the help view through MainPane.
 */
package application;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Random;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class DialogAbout extends Stage {

  MainPane M;
  Texts T;
  Stage stage;

  Pane pane= new Pane();
  /**
   * Fixed window size, used both for the scene and for centring in setup.
   */
  Dimension wSize= new Dimension(280, 425); // size

  Pane cardPanel= new Pane();
  ImageView logo;

  Label label2= new Label();
  Label label3= new Label("Programmer: J. Doe");
  Label label4= new Label("Version 1.8");
  Label label5= new Label("Apr 2026");

  Button helpBtn= new Button();
  Button OKBtn= new Button("OK");

  Font comic12= Font.font("Comic Sans MS", FontWeight.NORMAL, 12);
  Font comic15b= Font.font("Comic Sans MS", FontWeight.BOLD, 15);
  Font comic11= Font.font("Comic Sans MS", FontWeight.NORMAL, 11);

  Cursor hand= Cursor.HAND;
  Color bgDlg= Color.web("#CCCCCC");

  /**
   * Created anew in each setup call and stopped by either button.
   */
  Timeline cardLine;
  Image icon;
  ImageView[] cards= new ImageView[3];

  /**
   * Seeded with the current time, so start positions and directions differ between runs.
   */
  Random generator= new Random(System.currentTimeMillis());
  Point[] p= new Point[3];
  String[] cardnames= {"MC05", "MH01", "MS12"};
  /**
   * Per-card step in pixels per tick on each axis.
   */
  int[] dx= new int[3];
  int[] dy= new int[3];
  int maxx, maxy;


  // *** Constructor ***

  public DialogAbout (MainPane m) {

    super(StageStyle.UNDECORATED);

    M= m;
    T= M.T;
    stage= this;

    try { init(); }
    catch (Exception ex) { ex.printStackTrace(); }

  } // constructor


  private void init () throws Exception {
 
    setTitle("About AcesUpFX");

    // Window border (frame):
    pane.setStyle("-fx-border-color: black");

    Scene scene= new Scene(pane, wSize.width, wSize.height);
    scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());

    setScene(scene);
    setResizable(false);

    initModality(Modality.APPLICATION_MODAL);

    logo= new ImageView(M.logoI);
    logo.setPreserveRatio(true);
    logo.setFitWidth(wSize.width-100);
    logo.relocate(14, 22);
    pane.getChildren().add(logo);

    label2.setText(T.get(41));
    label2.relocate(60, 100);
    label2.setFont(comic12);
    pane.getChildren().add(label2);

    label3.relocate(65, 340);
    label3.setFont(comic12);
    pane.getChildren().add(label3);

    label4.relocate(65, 358);
    label4.setFont(comic12);
    pane.getChildren().add(label4);

    label5.relocate(160, 358);
    label5.setFont(comic12);
    pane.getChildren().add(label5);

    // Card panel:
    cardPanel.setPrefSize(250, 200);
    cardPanel.relocate(13, 125);
    cardPanel.setStyle("-fx-border-color: black; "+"-fx-background-color: #7080A8");
    pane.getChildren().add(cardPanel);
    // Place 3 cards:
    for (int i= 0; i < 3; i++) {
      // Load particular card:
      icon= new Image(M.glib+cardnames[i]+".jpg");
      cards[i]= new ImageView(icon);
      cardPanel.getChildren().add(cards[i]);
      // Start positions are 0 to 149 on each axis, which lies inside maxx and maxy.
      p[i]= new Point(generator.nextInt(150), generator.nextInt(150));
      cards[i].relocate(p[i].x, p[i].y);
      // Direction:
      dx[i]= generator.nextInt(5)-2;
      if (dx[i] == 0)
        dx[i]= 1;
      dy[i]= generator.nextInt(5)-2;
      if (dy[i] == 0)
        dy[i]= -1;
    } // i
    maxx= 214; // 250-36 (card width)
    maxy= 152; // 200-48

    helpBtn.setText(T.get(43));
    helpBtn.setPrefWidth(61);
    helpBtn.relocate(72, 390);
    helpBtn.setCursor(hand);
    helpBtn.setFont(comic11);
    helpBtn.setId("HELP");
    helpBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
    pane.getChildren().add(helpBtn);

    OKBtn.setPrefWidth(50);
    OKBtn.relocate(152, 390);
    OKBtn.setCursor(hand);
    OKBtn.setFont(comic11);
    OKBtn.setId("OK");
    OKBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
    pane.getChildren().add(OKBtn);
    
  } // init


  public void setup () {

    // Center the dialog over the main stage:

    setX((M.sceneW[M.six]-wSize.width)/2.0+M.stage.getX());
    setY((M.sceneH[M.six]-wSize.height)/2.0+M.stage.getY());

    cardLine= new Timeline(new KeyFrame(Duration.millis(25), cardHandler));
    cardLine.setCycleCount(Animation.INDEFINITE);
    cardLine.play();

  } // setup


  /**
   * Each tick moves every card by its step; at 25 ms per tick a step of 2 is 80 pixels a second.
   * On passing the left or top edge the card is set just inside, and its step on that axis becomes
   * 1 or 2 back into the panel, with a one-in-four chance of reversing the other axis. On passing
   * the right or bottom edge the step becomes -2 or -1 and the other axis is left unchanged.
   */
  public void moveCards () {

    for (int i= 0; i < 3; i++) {
      p[i].x+= dx[i];
      if (p[i].x < 0) {
        p[i].x= 1;
        dx[i]= generator.nextInt(2)+1;
        if (generator.nextInt(4) < 1)
          dy[i]*= -1;
      }
      else if (p[i].x > maxx) {
        p[i].x= maxx-1;
        dx[i]= generator.nextInt(2)-2;
      }
      p[i].y+= dy[i];
      if (p[i].y < 0) {
        p[i].y= 1;
        dy[i]= generator.nextInt(2)+1;
        if (generator.nextInt(4) < 1)
          dx[i]*= -1;
      }
      else if (p[i].y > maxy) {
        p[i].y= maxy-1;
        dy[i]= generator.nextInt(2)-2;
      }
      cards[i].relocate(p[i].x, p[i].y);
    } // i

  } // moveCards


  /**
   * Reacts on mouse press rather than on a button action. The ids set in init pick the branch, and
   * any other id is ignored.
   */
  EventHandler<MouseEvent> pressedHandler= new EventHandler<MouseEvent> () {

    public void handle (MouseEvent e) {

      Node source= (Node) e.getSource();
      String id= source.getId();

      switch (id) {
        case "HELP":
          cardLine.stop();
          stage.hide();
          M.showHelp();
          break;
        case "OK":
          cardLine.stop();
          stage.hide();
          break;
      } // switch
      
    } // handle
    
  }; // pressedHandler


  /**
   * Fired by cardLine on every keyframe cycle; it only advances the animation.
   */
  EventHandler<ActionEvent> cardHandler= new EventHandler<ActionEvent> () {

    public void handle (ActionEvent e) {
      moveCards();
    } // handle

  }; // cardHandler


} // DialogAbout
