/*
 * Lays out and rescales the playing board: placer frames for the bank, the four columns and the
 * dump, a marker above each column, and the 52 card images, which are created once and stored in
 * G.origdeck. Every coordinate array is indexed by the size index six. Index 3 holds the base
 * values, and calcXY derives indices 0 to 2 from M.sfarr, so calcXY must run before setCoords,
 * which derives the column x positions and the vertical room for stacking. resizeBoard repositions
 * everything for a new size, adjustCardSpace squeezes column spacing to fit, spreadCards lays out
 * or animates the face-down arch, and the change methods refresh images and texts.
 */
package application;

import java.util.ArrayList;

import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

public class BoardPane extends Pane {

  MainPane M;
  Game G;
  Texts T;

  /**
   * six selects the entry of every per-size array below; the arrays have four entries, so valid
   * values are 0 to 3.
   */
  int six = 3;         // current size
  double sf = 1.0;     // current scale factor

  // Card coordinates (due to grid borders):

  double[] cardY= {0, 0, 0, 40}; 
  /**
   * Only index 3 is given here; calcXY fills indices 0 to 2 by scaling it, so a new base value
   * needs only this last entry.
   */
  double[] bankX= {0, 0, 0, 200};
  double[] colX= {0, 0, 0, 400};
  double[] dumpX= {0, 0, 0, 960};
  double[] coldX= {0, 0, 0, 120};
  double[] defdY= {0, 0, 0, 25};
  double[] cardW= {0, 0, 0, 75};

  // Other dimensions:

  double[] mdX= {0, 0, 0, 33}; // marker dx
  /**
   * Unlike the other arrays, spreadX has its own value for each size and is never rescaled by
   * calcXY.
   */
  double[] spreadX= {145, 160, 175, 190};
  double[] spreadY= {0, 0, 0, 300};
  double[] spdX= {0, 0, 0, 15};
  double[] spdY= {0, 0, 0, 1.8};
  double[] compY= {0, 0, 0, 145};

  /**
   * Left x of each column, set by setCoords from colX plus a multiple of coldX.
   */
  double[] mx= new double[4]; // marker, card etc x
  /**
   * Current vertical step between cards in each column. adjustCardSpace compares against it to
   * skip an unchanged relayout, and it stays 0 until a column is first adjusted.
   */
  double[] coldY= new double[4]; // col dY

  /**
   * Natural width of the placer image; placers are always fitted to placeW*sf for the current
   * scale.
   */
  double placeW;
  double cardSpace;    // height available for drawing cards

  double bWidth= 850, bHeight= 750; // board width and height

  // Graphics:

  ImageView bPlacer, dPlacer;
  ImageView[] cPlacers= new ImageView[4];
  ImageView[] markers= new ImageView[4];

  // Misc. help objects:

  ArrayList<Card> dealHeap;
  boolean faceup;
  int dealcol;
  boolean dealing;


  // *** Constructor ***

  public BoardPane (MainPane m) {

    M= m;
    G= M.G;
    // Registers this board with the game before init runs, so game code can reach the board
    // through G.B.
    G.B= this;

    T= M.T;

    // Create objects and graphic objects:  

    try { init(); }
    catch (Exception e) { e.printStackTrace(); }

  } //


  // Initialization method:

  private void init () throws Exception {

    // The size index and scale come from MainPane. calcXY must precede setCoords because setCoords
    // reads the scaled colX, coldX, cardY and compY entries.
    six= M.six;
    sf= M.sf;
    calcXY(); // card positions, etc.
    setCoords(); // other coord's etc.

    // Create card placers:
    
    Image picon= new Image(M.glib+"placer2.png");
    Image mB= new Image(M.glib+"markerB.jpg");

    placeW= picon.getWidth();
    bPlacer= new ImageView(picon);
    bPlacer.setPreserveRatio(true);
    bPlacer.setFitWidth(placeW*sf);
    bPlacer.relocate(bankX[six]-6, cardY[six]-5);
    getChildren().add(bPlacer);

    for (int i= 0; i < 4; i++) {
      ImageView m= new ImageView(picon);
      m.setPreserveRatio(true);
      m.setFitWidth(placeW*sf);
      m.relocate(mx[i]-6, cardY[six]-5);
      getChildren().add(m);
      cPlacers[i]= m;
    } // i

    dPlacer= new ImageView(picon);
    dPlacer.setPreserveRatio(true);
    dPlacer.setFitWidth(placeW*sf);
    dPlacer.relocate(dumpX[six]-6, cardY[six]-5);
    getChildren().add(dPlacer);

    // Create markers (hidden unless mark1Sw is set):

    for (int col= 0; col < 4; col++) {
      // Markers exist for all four columns regardless of mark1Sw; the switch only sets their
      // starting visibility.
      ImageView m= new ImageView(mB);
      m.relocate(mx[col]+31, cardY[six]-16);
      m.setVisible(true);
      markers[col]= m;
      if (!G.mark1Sw)
        m.setVisible(false);
      getChildren().add(m);
    } // col

    // Create 52 card images:

    int nr= 0;
    for (int i= 0; i < 4; i++) {
      for (int j= 0; j < 13; j++) {
        // Suits vary in the outer loop and values in the inner, so nr equals i*13+j: the first
        // suit gets 0 to 12 and the last gets 39 to 51.
        Card card= new Card(this, nr, G.cardsuit[i], G.cardvalue[j]);
        card.setPreserveRatio(true);
        card.setFitWidth(cardW[six]);
        G.origdeck.add(card);
        // Every new card starts face down at the spread origin, and cards added later are drawn on
        // top of earlier ones.
        card.turn(false, true);
        card.cX= spreadX[six];
        card.cY= spreadY[six];
        card.relocate(spreadX[six], spreadY[six]);
        getChildren().add(card);
        nr++;
      } // j
    } // i

  } // init


  /**
   * Runs once from init. Because every size is precomputed, resizeBoard only switches six instead
   * of rescaling. For example, a factor of 0.5 in M.sfarr[0] gives bankX[0] = 100 from the base
   * 200.
   */
  public void calcXY () {
  // Calculates the coordinates of the grid, depending on the current scale
  // factor, etc.

    for (int s= 0; s < 3; s++) {
      double f= M.sfarr[s];
      cardY[s]= f*cardY[3];
      bankX[s]= f*bankX[3];
      colX[s]= f*colX[3];
      dumpX[s]= f*dumpX[3];
      coldX[s]= f*coldX[3];
      defdY[s]= f*defdY[3];
      cardW[s]= f*cardW[3];
      mdX[s]= f*mdX[3];
      spreadY[s]= f*spreadY[3];
      spdX[s]= f*spdX[3];
      spdY[s]= f*spdY[3];
      compY[s]= f*compY[3];
    } // s

  } // calcXY


  /**
   * Must run after calcXY and again on every resize. Columns start at colX and step by coldX, so
   * at size 3 mx becomes 400, 520, 640 and 760. cardSpace is the board height minus the top card
   * row and the compY reserve.
   */
  public void setCoords () {

    double x= colX[six]; // start

    for (int col= 0; col < 4; col++) {
      mx[col]= x;
      x+= coldX[six];
    } // col

    bHeight= M.sceneH[six]-M.boardY[six];
    cardSpace= bHeight-cardY[six]-compY[six];

  } // setCoords


  /**
   * ws becomes the new size index. During play (game_state 1) every card in the bank, the columns
   * and the dump is moved to its pile position for that size. Otherwise the spread is redrawn at
   * once, unless spreadSw is set.
   */
  public void resizeBoard (int ws) {
  // Called when the scene size is changed.

    six= ws;
    sf= M.sfarr[six];
    setCoords();

    // Adjust card placers and markers:

    bPlacer.setFitWidth(placeW*sf);
    bPlacer.relocate(bankX[six]-6, cardY[six]-5);
    for (int i= 0; i < 4; i++) {
      cPlacers[i].setFitWidth(placeW*sf);
      cPlacers[i].relocate(mx[i]-6, cardY[six]-5);
      markers[i].relocate(mx[i]+31, cardY[six]-16);
    } // i
    dPlacer.setFitWidth(placeW*sf);
    dPlacer.relocate(dumpX[six]-6, cardY[six]-5);

    // Adjust all cards:

    for (int i= 0; i < 52; i++) {
      Card c= G.origdeck.get(i);
      c.setFitWidth(cardW[six]);
    } // i

    if (G.game_state == 1) {

      // Adjust all cards in bank:

      for (int i= G.bank.size()-1; i >= 0; i--) {
        Card c= G.bank.get(i);
        c.cX= bankX[six];
        c.cY= cardY[six];
        c.relocate(c.cX, c.cY);
      } // i

      // Adjust the columns: 
      
      for (int col= 0; col < 4; col++) {
        ArrayList<Card> al= G.cols.get(col);
        // y accumulates the step stored for each card's own col. adjustCardSpace then recomputes
        // the step from the new cardSpace.
        double y= 0;
        for (int i= 0; i < al.size(); i++) {
          Card c= al.get(i);
          c.cX= mx[col];
          c.cY= cardY[six]+y;
          c.relocate(c.cX, c.cY);
          y+= coldY[c.col];
        } // i
        // adjustCardSpace returns early when its step equals the stored one, and in that case the
        // positions set by the loop above stand.
        adjustCardSpace(col);
      } // col

      // Adjust all in dump:

      for (int i= 0; i < G.dump.size(); i++) {
        Card c= G.dump.get(i);
        c.cX= dumpX[six];
        c.cY= cardY[six];
        c.relocate(c.cX, c.cY);
      } // i

    } // if
    else {
      if (!G.spreadSw)
        spreadCards(false);
    } // else

  } // resizeBoard


  public void adjustColumns () {
  // Adjusts all columns when the dy so require:

    for (int col= 0; col < 4; col++)
      adjustCardSpace(col);

  } // adjustColumns


  /**
   * The step is cardSpace divided by the number of cards, capped at defdY. At size 3 defdY is 25,
   * so with a cardSpace of 500, 10 cards get 25 while 25 cards get 20. An empty column is left
   * alone, and cards are only moved when the step differs from coldY.
   */
  public void adjustCardSpace (int col) {
  // Adjusts relative card positions in this col when the dy so require:

    ArrayList<Card> al= G.cols.get(col);
    int antal= al.size();
    if (antal == 0)
      return;
    double dY= cardSpace/antal;
    if (dY > defdY[six]) // maximum
      dY= defdY[six];
    if (dY == coldY[col])
      return;
    coldY[col]= dY;
    double y= cardY[six];
    for (int i= 0; i < antal; i++) {
      Card card= al.get(i);
      // Equals mx[col], since setCoords builds mx the same way.
      card.cX= col*coldX[six]+colX[six];
      card.cY= y;
      card.relocate(card.cX, card.cY);
      y+= dY;
    } // i

  } // adjustCardSpace


  public void spreadCards (boolean sw) {
  // Build up the initial card positions in a "spread out"
  // position. If sw is true, restore from all over the place.
  
    double x= spreadX[six], y= spreadY[six];
    int dy= -2;
    
    if (sw) {
      for (int i= 0; i < 52; i++) {
        Card card= G.origdeck.get(i);
        // In the animated case cards are flipped face down at once and only given the targets tX
        // and tY; the move timer relocates them later.
        card.turn(false, false);
        card.tX= x;
        card.tY= y;
        // Bringing each card to the front in deck order keeps higher-numbered cards on top,
        // matching the stacking of the static layout.
        card.toFront();
        G.cardsToMove.add(card);
        if (i == 26)
          dy= 2;
        x+= spdX[six];
        y+= dy;
      } // i
      // The batch is handed to G.moveTimer with G.mCard cleared and spreadSw set, and the method
      // returns without placing any card itself.
      G.mCard= null;
      G.mCount= 20;
      G.spreadSw= true;
      G.moveTimer.setDelay(Duration.millis(70)); // mCount = 20 !
      G.moveTimer.play();
      return;
    } // if sw

    for (int i= 0; i < 52; i++) {
      Card card= G.origdeck.get(i);
      card.cX= x;
      card.cY= y;
      card.relocate(x, y);
      if (i == 26)
        dy= 2;
      x+= spdX[six];
      y+= dy;
    } // i

  } // spreadCards


  public void changeDeck (String newDeck) {
  // Called when the user wants to change the card images (deck).

    G.deckName= newDeck;
    // The new fronts must be loaded before setFront picks each card's icon. Only face-up cards
    // redisplay it, since face-down ones keep showing the back.
    G.loadCardImages();

    for (int i= 0; i < 52; i++) {
      Card card= G.origdeck.get(i);
      card.setFront();
      if (card.turned)
        card.turn(true, true);
    } // i

  } // changeDeck


  public void changeBack (String newBack) {
  // Called when the user wants to change the card backs.

    G.backName= newBack;
    // Only face-down cards are redrawn; turn with always true forces setImage to use the newly
    // loaded back.
    G.loadBackImage();

    for (int i= 0; i < 52; i++) {
      Card card= G.origdeck.get(i);
      if (!card.turned)
        card.turn(false, true);
    } // i

  } // changeBack


  public void clearMarkers () {

    for (int col= 0; col < 4; col++)
      markers[col].setVisible(false);

  } // clearMarkers


  public void changeLang (int l) {

    // T is switched first so that every T.get below returns text in the new language; G.lang
    // records the choice.
    T.setLang(l);
    G.lang= l;

    M.quitBtn.setImage(M.quitImg[l]);

    Tooltip.install(M.newBtn, new Tooltip(T.get(0)));
    Tooltip.install(M.quitBtn, new Tooltip(T.get(1)));
    Tooltip.install(M.statBtn, new Tooltip(T.get(2)));
    Tooltip.install(M.settingsBtn, new Tooltip(T.get(3)));
    Tooltip.install(M.aboutBtn, new Tooltip(T.get(4)));
    Tooltip.install(M.exitBtn, new Tooltip(T.get(5)));

    Tooltip.install(M.navPanel.resetBtn, new Tooltip(T.get(58)));
    Tooltip.install(M.navPanel.backBtn, new Tooltip(T.get(59)));
    Tooltip.install(M.navPanel.markBtn, new Tooltip(T.get(60)));
    Tooltip.install(M.navPanel.gomarkBtn, new Tooltip(T.get(61)));
    Tooltip.install(M.navPanel.forwardBtn, new Tooltip(T.get(62)));
    Tooltip.install(M.navPanel.resumeBtn, new Tooltip(T.get(63)));

    Tooltip.install(M.scorePanel, new Tooltip(T.get(96)));

    M.scorePanel.txt1.setText(M.T.get(64));
    M.scorePanel.txt2.setText(M.T.get(65));
    M.scorePanel.txt3.setText(M.T.get(66));
    M.scorePanel.txt4.setText(M.T.get(67));

    // Dialogs are only updated if they already exist. DialogAbout reads its texts from T when it
    // is built, so one created later picks up the language anyway.
    if (M.statDlg != null) {
      M.statDlg.setTitle(T.get(2));
      M.statDlg.lblA.setText(T.get(44));
      M.statDlg.lblS.setText(T.get(47));
      M.statDlg.lblH.setText(T.get(51));
      M.statDlg.lblT.setText(T.get(55));
      M.statDlg.a1Label.setText(T.get(45));
      M.statDlg.a2Label.setText(T.get(46));
      M.statDlg.s1Label.setText(T.get(48));
      M.statDlg.s2Label.setText(T.get(49));
      M.statDlg.s3Label.setText(T.get(50));
      M.statDlg.h1Label.setText(T.get(52));
      M.statDlg.h2Label.setText(T.get(53));
      M.statDlg.h3Label.setText(T.get(54));
      M.statDlg.resetBtn.setText(T.get(56));
    } // if

    if (M.aboutDlg != null) {
      M.aboutDlg.label2.setText(T.get(41));
      M.aboutDlg.helpBtn.setText(T.get(43));
    } // if

    if (M.help != null) {
      M.help.setTitle("AcesUpFX "+T.get(43));
    } // if

  } // changeLang


} // BoardPane
