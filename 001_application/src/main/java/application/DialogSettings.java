/*
 * Lets the player choose the language, the deck, the card back, the background, the window size
 * and the markers. Each choice takes effect at once; Game.writeConfig keeps them on exit.
 */
package application;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Built once with the main stage as owner. setup copies the current settings into the controls and
 * positions the dialog, so it is needed before each showing; the controls then write their changes
 * straight into Game, BoardPane and MainPane.
 */
public class DialogSettings extends Stage {

  MainPane M;
  Game G;
  BoardPane B;
  Texts T;

  Pane pane= new Pane();
  String[] langs= {"English", "Svenska"};
  String[] decks= {"A", "B"};
  String[] backs= {"back1", "back2"};
  String[] sizes= {"75%", "83%", "92%", "100%"};
  /**
   * Header i sits at rowY[i], and that row's toggles sit 22 pixels lower.
   */
  int[] rowY= {15, 75, 160, 245, 320}; // language, deck, back, background, window size

  /**
   * Header i gets the text T.get(20+i) in setTexts, in the same order as rowY.
   */
  Label[] headers= new Label[5];
  ToggleGroup langGroup= new ToggleGroup(), deckGroup= new ToggleGroup(),
    backGroup= new ToggleGroup(), bgGroup= new ToggleGroup(), sizeGroup= new ToggleGroup();
  CheckBox markBox= new CheckBox();
  Button closeBtn= new Button();


  // *** Constructor ***

  public DialogSettings (MainPane m) {

    M= m;
    G= M.G;
    B= M.B;
    T= M.T;

    // The width of 360 is why setup subtracts 180 to centre the dialog.
    Scene scene= new Scene(pane, 360, 450);
    scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
    setScene(scene);
    setResizable(false);
    initOwner(M.stage);

    for (int i= 0; i < 5; i++) {
      headers[i]= new Label();
      headers[i].getStyleClass().add("header");
      headers[i].relocate(20, rowY[i]);
      pane.getChildren().add(headers[i]);
    } // i

    // The user data is the language index as an Integer, or the deck or back name as a String.
    // choiceHandler casts it to those types, and select compares it with G.lang, G.deckName and
    // G.backName.
    for (int i= 0; i < 2; i++) {
      addToggle(langGroup, new RadioButton(langs[i]), i, 0, i);
      addToggle(deckGroup, new ToggleButton("", view(M.glib+decks[i]+"S01.jpg")), decks[i], 1, i);
      addToggle(backGroup, new ToggleButton("", view(M.glib+backs[i]+".jpg")), backs[i], 2, i);
    } // i
    // Each background gets one toggle, whose user data is its index in M.bgList, compared with
    // G.bgnr in setup.
    for (int i= 0; i < M.bgList.size(); i++) {
      ImageView v= new ImageView(M.bgList.get(i));
      v.setFitWidth(50);
      v.setPreserveRatio(true);
      addToggle(bgGroup, new ToggleButton("", v), i, 3, i);
    } // i
    // The user data is the size index, compared with M.six.
    for (int i= 0; i < 4; i++)
      addToggle(sizeGroup, new RadioButton(sizes[i]), i, 4, i);

    markBox.relocate(20, 375);
    // The flag is written at once. Game.showMarkers shows a marker only while a game is in play
    // (game_state 1) and the column passes checkColumn.
    markBox.setOnAction(e -> {
      G.mark1Sw= markBox.isSelected();
      if (G.mark1Sw)
        G.showMarkers();
      else
        B.clearMarkers();
    });
    closeBtn.relocate(270, 410);
    closeBtn.setOnAction(e -> hide());
    pane.getChildren().addAll(markBox, closeBtn);

  } // constructor


  private ImageView view (String url) {

    ImageView v= new ImageView(new Image(url));
    v.setFitWidth(30);
    v.setPreserveRatio(true);
    return v;

  } // view


  /**
   * A RadioButton is a ToggleButton, so both kinds go through this method. Toggle i of a row goes
   * to x 30+i*75: for example, row 2 with i=1 lands at (105, 182).
   */
  private void addToggle (ToggleGroup g, ToggleButton t, Object choice, int row, int i) {

    t.setToggleGroup(g);
    t.setUserData(choice);
    t.relocate(30+i*75, rowY[row]+22);
    t.setOnAction(choiceHandler);
    pane.getChildren().add(t);

  } // addToggle


  /**
   * The texts are set first, so the headers follow the language in use. The x offset centres the
   * dialog on the main window: a scene width of 1000 gives stage x + 500 - 180 = stage x + 320.
   */
  public void setup () {

    setTexts();
    select(langGroup, G.lang);
    select(deckGroup, G.deckName);
    select(backGroup, G.backName);
    select(bgGroup, G.bgnr);
    select(sizeGroup, M.six);
    markBox.setSelected(G.mark1Sw);
    setX(M.stage.getX()+M.sceneW[M.six]/2-180);
    setY(M.stage.getY()+120);

  } // setup


  private void setTexts () {

    setTitle(T.get(3));
    for (int i= 0; i < 5; i++)
      headers[i].setText(T.get(20+i));
    markBox.setText(T.get(25));
    closeBtn.setText(T.get(26));

  } // setTexts


  /**
   * A boxed int equals an Integer user data, and a name equals a String one. A value with no
   * matching toggle, such as bgnr -1, leaves the group as it was.
   */
  private void select (ToggleGroup g, Object choice) {

    for (Toggle t: g.getToggles())
      if (t.getUserData().equals(choice))
        t.setSelected(true);

  } // select


  /**
   * The same handler serves all five groups and picks the action by comparing group identity.
   */
  EventHandler<ActionEvent> choiceHandler= new EventHandler<ActionEvent> () {

    public void handle (ActionEvent e) {

      ToggleButton t= (ToggleButton) e.getSource();
      t.setSelected(true); // a second click keeps the choice
      Object choice= t.getUserData();
      ToggleGroup g= t.getToggleGroup();
      // setTexts runs after the language change, so the dialog's own labels switch language too.
      if (g == langGroup) {
        B.changeLang((Integer) choice);
        setTexts();
      }
      else if (g == deckGroup)
        B.changeDeck((String) choice);
      else if (g == backGroup)
        B.changeBack((String) choice);
      else if (g == bgGroup) {
        // The choice goes into newbgnr, while bgnr holds the background shown. M.setBgImage
        // applies the choice.
        G.newbgnr= (Integer) choice;
        M.setBgImage();
      }
      else
        M.setWinSize((Integer) choice, true);

    } // handle

  }; // choiceHandler


} // DialogSettings
