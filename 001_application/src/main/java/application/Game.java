/*
 * Holds the rules and the state of a game: the bank, the four columns and the dump, the history of
 * moves with its mark, the score, the statistics and the settings kept in the configuration file.
 * Every move changes the piles at once and is then animated: mTimer moves the queued cards one by
 * one, moveTimer moves them all together (the spread at start, the gathering of a new game). eTimer
 * counts the seconds of play and goTimer ends a finished game. A game in play can be saved on exit
 * and is laid out again at the next start, when the spread ends.
 */
package application;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.image.Image;
import javafx.util.Duration;

public class Game {

  MainPane M;
  BoardPane B;

  // Settings, kept in the configuration file:

  String gameslib= ""; // "": the parent of the program folder
  int lang= 0; // 0 English, 1 Swedish
  int newsix= 3; // window size index
  int bgnr= -1; // background shown
  int newbgnr= 0; // background chosen
  String deckName= "A";
  String backName= "back1";
  boolean mark1Sw= false; // markers above the columns whose top card may go to the dump
  /**
   * Games played, games won, current streak (above 0 won, below 0 lost), most won in a row, most
   * lost in a row, best score, fastest win in seconds and fewest moves in a win (0: none yet).
   */
  int[] stats= new int[8];

  // Cards:

  char[] cardsuit= {'C', 'D', 'H', 'S'};
  String[] cardvalue= {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13"};
  ArrayList<Image> fronts= new ArrayList<Image>();
  Image backside;
  ArrayList<Card> origdeck= new ArrayList<Card>(); // the 52 cards in nr order
  ArrayList<Card> startDeck= new ArrayList<Card>(); // the bank as the game began
  ArrayList<Card> bank= new ArrayList<Card>(); // last card on top
  ArrayList<Card> dump= new ArrayList<Card>();
  ArrayList<ArrayList<Card>> cols= new ArrayList<ArrayList<Card>>();

  // Play:

  int game_state= 0; // 0 no game, 1 playing, 2 lost, 3 won, 9 over
  /**
   * Every move made: "D" deal, "Xc" the top card of column c to the dump, "Mab" the top card of
   * column a to column b. The first mIx of them are done; the rest can be redone.
   */
  ArrayList<String> moves= new ArrayList<String>();
  int mIx= 0;
  int markNr= -1; // moves done at the mark, -1 none
  int eTime= 0; // seconds of play
  Properties saved; // the saved game found by checkSaved
  File cfgFile, savFile;

  // Animation:

  ArrayList<Card> cardsToMove= new ArrayList<Card>();
  Card aCard; // the card last pressed
  Card mCard; // the card mTimer moves; null: the next one (moveTimer: the first step)
  int mCount= 10; // steps of moveTimer
  int mSteps= 6; // steps of mTimer for each card
  int mStep;
  int dragCol;
  boolean spreadSw, showingBank;
  Timeline mTimer, moveTimer, goTimer, eTimer;

  Random rn= new Random();
  SoundPlayer sound;
  /**
   * Sound names by number, each a file name.wav in M.slib.
   */
  String[] sTypes= {"back", "deal", "dump", "drop", "undo", "win", "lose1", "lose2", "shuffle",
    "mark", "nomoves"};


  // *** Constructor ***

  public Game (MainPane m) {

    M= m;
    for (int col= 0; col < 4; col++)
      cols.add(new ArrayList<Card>());

    mTimer= new Timeline(new KeyFrame(Duration.millis(15), e -> moveNext()));
    mTimer.setCycleCount(Animation.INDEFINITE);
    moveTimer= new Timeline(new KeyFrame(Duration.millis(20), e -> moveAll()));
    moveTimer.setCycleCount(Animation.INDEFINITE);
    eTimer= new Timeline(new KeyFrame(Duration.seconds(1), e -> {
      eTime++;
      updateScore();
    }));
    eTimer.setCycleCount(Animation.INDEFINITE);
    goTimer= new Timeline(new KeyFrame(Duration.seconds(1.5), e -> {
      M.gameOver();
      B.clearMarkers();
      M.newBtn.setVisible(true);
    }));

    cfgFile= new File(M.currlib, "config.properties");
    savFile= new File(M.currlib, "savedgame.properties");
    Properties p= load(cfgFile);
    if (p == null)
      return;
    gameslib= p.getProperty("gameslib", gameslib);
    lang= Integer.parseInt(p.getProperty("lang", "0"));
    newsix= Integer.parseInt(p.getProperty("size", "3"));
    newbgnr= Integer.parseInt(p.getProperty("background", "0"));
    deckName= p.getProperty("deck", deckName);
    backName= p.getProperty("back", backName);
    mark1Sw= Boolean.parseBoolean(p.getProperty("markers"));
    for (int i= 0; i < stats.length; i++)
      stats[i]= Integer.parseInt(p.getProperty("stat"+i, "0"));

  } // constructor


  public void writeConfig () {

    Properties p= new Properties();
    p.setProperty("gameslib", gameslib);
    p.setProperty("lang", ""+lang);
    p.setProperty("size", ""+M.six);
    p.setProperty("background", ""+bgnr);
    p.setProperty("deck", deckName);
    p.setProperty("back", backName);
    p.setProperty("markers", ""+mark1Sw);
    for (int i= 0; i < stats.length; i++)
      p.setProperty("stat"+i, ""+stats[i]);
    store(p, cfgFile);

  } // writeConfig


  private Properties load (File f) {

    if (!f.exists())
      return null;
    Properties p= new Properties();
    try (FileReader r= new FileReader(f)) {
      p.load(r);
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return p;

  } // load


  private void store (Properties p, File f) {

    try (FileWriter w= new FileWriter(f)) {
      p.store(w, null);
    }
    catch (IOException e) {
      e.printStackTrace();
    }

  } // store


  public void loadCardImages () {

    fronts.clear();
    for (char s: cardsuit)
      for (String v: cardvalue)
        fronts.add(new Image(M.glib+deckName+s+v+".jpg"));

  } // loadCardImages


  public void loadBackImage () {
    backside= new Image(M.glib+backName+".jpg");
  } // loadBackImage


  public void playSound (int nr, boolean stopOthers) {

    if (stopOthers)
      sound.stopAll();
    sound.play(nr);

  } // playSound


  // *** Games ***

  public void initGame () {

    startDeck= new ArrayList<Card>(origdeck);
    Collections.shuffle(startDeck, rn);
    moves.clear();
    eTime= 0;
    startGame(0);
    playSound(8, true);

    // Gather the cards into the bank:
    for (Card c: bank) {
      setTarget(c);
      c.toFront();
      cardsToMove.add(c);
    } // c
    mCard= null;
    mCount= 10;
    moveTimer.play();

  } // initGame


  /**
   * Lays startDeck into the bank and does the first n moves.
   */
  private void startGame (int n) {

    bank.clear();
    bank.addAll(startDeck);
    dump.clear();
    for (ArrayList<Card> al: cols)
      al.clear();
    mIx= 0;
    while (mIx < n)
      doMove(moves.get(mIx++));
    game_state= 1;
    update();
    M.navPanel.setVisible(true);
    eTimer.play();

  } // startGame


  public void saveGame () {

    Properties p= new Properties();
    String deck= "";
    for (Card c: startDeck)
      deck+= c.nr+",";
    p.setProperty("deck", deck);
    p.setProperty("moves", String.join(",", moves));
    p.setProperty("done", ""+mIx);
    p.setProperty("mark", ""+markNr);
    p.setProperty("time", ""+eTime);
    store(p, savFile);

  } // saveGame


  /**
   * Reads the saved game, if any, and removes its file; moveAll lays it out when the spread ends.
   */
  public void checkSaved () {

    saved= load(savFile);
    if (saved != null)
      savFile.delete();

  } // checkSaved


  private void restoreGame () {

    startDeck.clear();
    for (String s: saved.getProperty("deck").split(","))
      startDeck.add(origdeck.get(Integer.parseInt(s)));
    moves.clear();
    for (String s: saved.getProperty("moves").split(","))
      if (!s.isEmpty())
        moves.add(s);
    markNr= Integer.parseInt(saved.getProperty("mark"));
    eTime= Integer.parseInt(saved.getProperty("time"));
    startGame(Integer.parseInt(saved.getProperty("done")));
    place();
    saved= null;
    M.quitBtn.setVisible(true);

  } // restoreGame


  public void recordState () {

    if (game_state != 2 && game_state != 3)
      return;
    stats[0]++;
    if (game_state == 3) {
      stats[1]++;
      stats[2]= Math.max(stats[2], 0)+1;
      stats[3]= Math.max(stats[3], stats[2]);
      if (stats[6] == 0 || eTime < stats[6])
        stats[6]= eTime;
      if (stats[7] == 0 || mIx < stats[7])
        stats[7]= mIx;
    }
    else {
      stats[2]= Math.min(stats[2], 0)-1;
      stats[4]= Math.max(stats[4], -stats[2]);
    }
    stats[5]= Math.max(stats[5], dump.size());

  } // recordState


  public void updateScore () {

    M.scorePanel.val1.setText(""+dump.size());
    M.scorePanel.val2.setText(""+bank.size());
    M.scorePanel.val3.setText(""+mIx);
    M.scorePanel.val4.setText(time(eTime));

  } // updateScore


  public String time (int s) {
    return String.format("%d:%02d", s/60, s%60);
  } // time


  // *** Moves ***

  public void deal4Cards () {

    // Not while the cards of a new game are gathered:
    if (bank.isEmpty() || moveTimer.getStatus() == Animation.Status.RUNNING)
      return;
    record("D");
    for (ArrayList<Card> al: cols) {
      Card c= al.get(al.size()-1);
      setTarget(c);
      cardsToMove.add(c);
    } // al
    mCard= null;
    mTimer.play();
    playSound(1, false);

  } // deal4Cards


  /**
   * True when the top card of col may go to the dump: another column's top card has the same suit
   * and a higher value, aces high.
   */
  public Boolean checkColumn (int col) {

    Card c= top(col);
    if (c == null)
      return false;
    for (int i= 0; i < 4; i++) {
      Card o= top(i);
      if (o != null && o.suit == c.suit && high(o) > high(c))
        return true;
    } // i
    return false;

  } // checkColumn


  private Card top (int col) {

    ArrayList<Card> al= cols.get(col);
    return al.isEmpty() ? null : al.get(al.size()-1);

  } // top


  private int high (Card c) {
    return c.value == 1 ? 14 : c.value;
  } // high


  /**
   * The card animates itself to the dump (Card's double click).
   */
  public void cardFromColumn (Card card) {

    record("X"+card.col);
    playSound(2, false);

  } // cardFromColumn


  /**
   * A card dragged from column dragCol goes to the empty column its middle is over; else it goes
   * back.
   */
  public void dropCard (Card card) {

    double x= card.cX+B.cardW[B.six]/2;
    int to= -1;
    for (int col= 0; col < 4; col++)
      if (x >= B.mx[col] && x < B.mx[col]+B.coldX[B.six] && cols.get(col).isEmpty())
        to= col;
    if (to >= 0) {
      record("M"+dragCol+to);
      playSound(3, false);
    }
    else
      playSound(0, false);

    setTarget(card);
    cardsToMove.add(card);
    mCard= null;
    mTimer.play();

  } // dropCard


  /**
   * Makes a new move: the moves that could be redone are dropped, and a mark past them too.
   */
  private void record (String mv) {

    while (moves.size() > mIx)
      moves.remove(mIx);
    if (markNr > mIx)
      markNr= -1;
    moves.add(mv);
    doMove(mv);
    mIx++;
    update();

  } // record


  private void doMove (String mv) {

    switch (mv.charAt(0)) {
      case 'D':
        for (ArrayList<Card> al: cols)
          al.add(bank.remove(bank.size()-1));
        break;
      case 'X':
        dump.add(pop(cols.get(mv.charAt(1)-'0')));
        break;
      case 'M':
        cols.get(mv.charAt(2)-'0').add(pop(cols.get(mv.charAt(1)-'0')));
        break;
    } // switch

  } // doMove


  private void undoMove (String mv) {

    switch (mv.charAt(0)) {
      case 'D':
        for (int col= 3; col >= 0; col--)
          bank.add(pop(cols.get(col)));
        break;
      case 'X':
        cols.get(mv.charAt(1)-'0').add(pop(dump));
        break;
      case 'M':
        cols.get(mv.charAt(1)-'0').add(pop(cols.get(mv.charAt(2)-'0')));
        break;
    } // switch

  } // undoMove


  private Card pop (ArrayList<Card> al) {
    return al.remove(al.size()-1);
  } // pop


  /**
   * Undoes or redoes moves until n of them are done (navigator).
   */
  public void goTo (int n) {

    n= Math.max(0, Math.min(n, moves.size()));
    if (n == mIx)
      return;
    mTimer.stop();
    cardsToMove.clear();
    mCard= null;
    while (mIx > n)
      undoMove(moves.get(--mIx));
    while (mIx < n)
      doMove(moves.get(mIx++));
    update();
    place();
    playSound(4, false);

  } // goTo


  public void listMoves () {

    System.out.println("Moves (D deal, Xc column c to dump, Mab column a to b), done "+mIx
      +", mark "+markNr+":");
    System.out.println(String.join(" ", moves));

  } // listMoves


  // *** Cards ***

  /**
   * Sets side, heap, column and moveable of every card from the piles, then the markers and the
   * score, and ends the game when it is won or lost.
   */
  private void update () {

    for (Card c: bank) {
      c.heap= 'B';
      c.moveable= true;
      c.turn(false, false);
    } // c
    for (int col= 0; col < 4; col++) {
      ArrayList<Card> al= cols.get(col);
      for (Card c: al) {
        c.heap= 'C';
        c.col= col;
        c.moveable= c == top(col);
        c.turn(true, false);
      } // c
    } // col
    for (Card c: dump) {
      c.heap= 'D';
      c.moveable= false;
      c.turn(true, false);
    } // c
    showMarkers();
    updateScore();

    if (game_state != 1)
      return;
    if (dump.size() == 48) // only the aces are left
      game_state= 3;
    else if (bank.isEmpty() && !movesLeft()) {
      game_state= 2;
      M.noMoves();
    }
    else
      return;
    eTimer.stop();
    goTimer.play();

  } // update


  private boolean movesLeft () {

    boolean empty= false, spare= false;
    for (int col= 0; col < 4; col++) {
      if (checkColumn(col))
        return true;
      empty|= cols.get(col).isEmpty();
      spare|= cols.get(col).size() > 1;
    } // col
    return empty && spare;

  } // movesLeft


  public void showMarkers () {

    for (int col= 0; col < 4; col++)
      B.markers[col].setVisible(mark1Sw && game_state == 1 && checkColumn(col));

  } // showMarkers


  /**
   * Sets the place of a card in its pile as its target.
   */
  private void setTarget (Card c) {

    int six= B.six;
    c.tX= B.bankX[six];
    c.tY= B.cardY[six];
    if (c.heap == 'D')
      c.tX= B.dumpX[six];
    if (c.heap == 'C') {
      ArrayList<Card> al= cols.get(c.col);
      c.tX= B.mx[c.col];
      c.tY+= al.indexOf(c)*Math.min(B.defdY[six], B.cardSpace/al.size());
    }

  } // setTarget


  /**
   * Puts every card at its place at once.
   */
  private void place () {

    ArrayList<Card> all= new ArrayList<Card>(bank);
    for (ArrayList<Card> al: cols)
      all.addAll(al);
    all.addAll(dump);
    for (Card c: all) {
      setTarget(c);
      c.cX= c.tX;
      c.cY= c.tY;
      c.relocate(c.cX, c.cY);
      c.toFront();
    } // c
    B.adjustColumns();

  } // place


  /**
   * Shows the bank face up and spread down while the right button is held.
   */
  public void showBank (boolean up) {

    showingBank= up;
    double dY= Math.min(B.defdY[B.six], B.cardSpace/bank.size());
    for (int i= 0; i < bank.size(); i++) {
      Card c= bank.get(i);
      c.turn(up, false);
      c.relocate(c.cX, up ? c.cY+i*dY : c.cY);
    } // i

  } // showBank


  private void step (Card c, int left) {

    c.cX+= (c.tX-c.cX)/left;
    c.cY+= (c.tY-c.cY)/left;
    c.relocate(c.cX, c.cY);

  } // step


  /**
   * mTimer: moves the cards to move one by one, each in mSteps steps.
   */
  private void moveNext () {

    if (mCard == null) {
      if (cardsToMove.isEmpty()) {
        mTimer.stop();
        B.adjustColumns();
        return;
      }
      mCard= cardsToMove.get(0);
      mCard.toFront();
      mStep= 0;
    }
    step(mCard, mSteps-mStep);
    if (++mStep == mSteps) {
      cardsToMove.remove(mCard);
      mCard= null;
    }

  } // moveNext


  /**
   * moveTimer: moves all the cards to move together in mCount steps. The end of the spread lays
   * out the saved game or shows the New button.
   */
  private void moveAll () {

    if (mCard == null) {
      mCard= cardsToMove.get(0);
      mStep= 0;
    }
    mStep++;
    for (Card c: cardsToMove)
      step(c, mCount-mStep+1);
    if (mStep < mCount)
      return;

    moveTimer.stop();
    cardsToMove.clear();
    mCard= null;
    if (!spreadSw)
      return;
    spreadSw= false;
    if (saved == null)
      M.newBtn.setVisible(true);
    else
      restoreGame();

  } // moveAll


} // Game
