/*
 * Plays the game as its user does: each test starts the program through Main (parameter TEST) and
 * fires mouse events on its real nodes. The configuration and the saved game beside the program
 * folder are put aside before the tests and put back after them.
 */
package application;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class GameTest {

  /**
   * Registered once in putAside and reused by every startProgram, so each test reads the root of
   * this one stage's scene.
   */
  static Stage stage;
  static File dir; // the program folder, which holds the classes
  /**
   * Index 1, the saved game, is the file the save test expects to appear and then vanish.
   */
  static String[] files= {"config.properties", "savedgame.properties"};
  /**
   * These fields are set again by startProgram for each new start of the program, since each start
   * builds a new pane and game.
   */
  MainPane M;
  Game G;
  BoardPane B;
  /**
   * The game's own player, kept so the first test can check that it loaded a clip for each sound.
   */
  SoundPlayer real;
  Sounds sounds;

  /**
   * Records the sounds played instead of playing them.
   */
  static class Sounds extends SoundPlayer {
    /**
     * Numbers are kept in the order played; the tests only ask whether a number is present.
     */
    List<Integer> played= new ArrayList<Integer>();
    Sounds () { super("", new String[0]); }
    public void play (int nr) { played.add(nr); }
    /**
     * Does nothing here, so stopping sounds leaves the record untouched.
     */
    public void stopAll () {}
  }

  @BeforeAll
  static void putAside () throws Exception {
    dir= new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    // REPLACE_EXISTING lets a .bak left over from an earlier run be overwritten instead of making
    // the move throw.
    for (String f: files)
      if (new File(dir, f).exists())
        Files.move(new File(dir, f).toPath(), new File(dir, f+".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
    // Must come before any setupApplication call, which starts Main on this stage.
    stage= FxToolkit.registerPrimaryStage();
  }

  @AfterAll
  static void putBack () throws Exception {
    for (String f: files) {
      // Removing what the tests wrote comes first because Files.move below, without
      // REPLACE_EXISTING, throws if the target exists; with no .bak the file simply stays removed.
      new File(dir, f).delete();
      if (new File(dir, f+".bak").exists())
        Files.move(new File(dir, f+".bak").toPath(), new File(dir, f).toPath());
    }
  }

  @BeforeEach
  void start () throws Exception {
    startProgram();
    // The visible new game button marks the end of start-up for a fresh start; a start that
    // restores a saved game is waited for differently in its own test.
    waitFor(() -> M.newBtn.isVisible());
  }

  void startProgram () throws Exception {
    FxToolkit.setupApplication(Main.class, "TEST");
    // The pane is read and the sound player swapped on the FX thread, before any click, so every
    // later sound lands in the record.
    fx(() -> {
      M= (MainPane) stage.getScene().getRoot();
      G= M.G;
      B= M.B;
      real= G.sound;
      G.sound= sounds= new Sounds();
    });
  }

  // *** Helpers ***

  static void fx (Runnable r) {
    // asyncFx only queues r; waitForFxEvents then lets the FX queue drain so r and the events it
    // fired have run, but running animations may still go on.
    WaitForAsyncUtils.asyncFx(r);
    WaitForAsyncUtils.waitForFxEvents();
  }

  static void waitFor (Callable<Boolean> c) throws Exception {
    // Throws a TimeoutException if c does not become true within ten seconds.
    WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, c);
    WaitForAsyncUtils.waitForFxEvents();
  }

  static MouseEvent event (Node n, EventType<MouseEvent> type, MouseButton b, int clicks, double x, double y) {
    // The point is converted from the node's own coordinates to scene coordinates and used as both
    // scene and screen position; e.g. (5, 5) lies just inside a node's top-left corner.
    Point2D p= n.localToScene(x, y);
    return new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), b, clicks, false, false, false,
      false, b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, false, null);
  }

  static void mouse (Node n, EventType<MouseEvent> type, MouseButton b, int clicks, double x, double y) {
    // Fired straight at the node, with no hit test, so the node's handlers and those of its
    // parents run.
    fx(() -> Event.fireEvent(n, event(n, type, b, clicks, x, y)));
  }

  /**
   * Clicks without waiting, for a button that opens a dialog and waits for its answer.
   */
  static void clickLater (Node n) {
    WaitForAsyncUtils.asyncFx(() -> Event.fireEvent(n, event(n, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 1, 5, 5)));
  }

  static void press (Node n, MouseButton b, int clicks) {
    // Every press hits local point (5, 5), which any card or button covers.
    mouse(n, MouseEvent.MOUSE_PRESSED, b, clicks, 5, 5);
  }

  static void click (Node n) {
    press(n, MouseButton.PRIMARY, 1);
  }

  void idle () throws Exception {
    // Both timers must have stopped, so card moves and move animations are over before the next
    // step.
    waitFor(() -> G.mTimer.getStatus() != Animation.Status.RUNNING
      && G.moveTimer.getStatus() != Animation.Status.RUNNING);
  }

  Card card (String name) {
    // Maps a name like "H13" to its index: suit position in "CDHS" times 13 plus value minus one,
    // so H13 is 2*13+13-1 = 38 and C01 is 0; origdeck must hold the cards in that order.
    return G.origdeck.get("CDHS".indexOf(name.charAt(0))*13+Integer.parseInt(name.substring(1))-1);
  }

  Card top (int col) {
    // Throws if the column is empty.
    return G.cols.get(col).get(G.cols.get(col).size()-1);
  }

  /**
   * Starts a new game whose deals bring the given cards, in dealing order (column 0 to 3, deal by
   * deal); the other cards lie under them in the bank.
   */
  void newGame (String... deals) throws Exception {
    click(M.newBtn);
    // Waits until the cards have been gathered into the bank before reordering it.
    idle();
    fx(() -> {
      // Going from last name to first and moving each card to the end leaves the first name last
      // in the bank, the second next to last, and so on; removing first keeps each card in the
      // bank once.
      for (int i= deals.length-1; i >= 0; i--) {
        G.bank.remove(card(deals[i]));
        G.bank.add(card(deals[i]));
      }
      // startDeck is copied after the reordering, so a reset brings back this same order.
      G.startDeck= new ArrayList<Card>(G.bank);
    });
  }

  void deal () throws Exception {
    // Clicks the last card of the bank, where the next deal is taken from.
    click(G.bank.get(G.bank.size()-1));
    idle();
  }

  void toDump (int col) throws Exception {
    // A double press on a column's top card asks to dump it.
    press(top(col), MouseButton.PRIMARY, 2);
    idle();
  }

  void drag (int from, int to) throws Exception {
    Card c= top(from);
    press(c, MouseButton.PRIMARY, 1);
    // The drag shifts the card by the distance between the two columns; from column 3 to 0 the x
    // is 5+mx[0]-mx[3], a negative offset.
    mouse(c, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 1, 5+B.mx[to]-B.mx[from], 5);
    mouse(c, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 1, 5, 5);
    idle();
  }

  /**
   * The piles and the side shown of each card, e.g. "B:S05- C0:H13+ ... D:".
   */
  String layout () {
    // Each card shows "+" face up or "-" face down, columns add "m" for a moveable card, and the
    // dump lists values alone.
    String s= "B:";
    for (Card c: G.bank)
      s+= c.sval+(c.turned ? "+" : "-");
    for (int col= 0; col < 4; col++) {
      s+= " C"+col+":";
      for (Card c: G.cols.get(col))
        s+= c.sval+(c.turned ? "+" : "-")+(c.moveable ? "m" : "");
    }
    s+= " D:";
    for (Card c: G.dump)
      s+= c.sval;
    return s;
  }

  DialogPane alert () throws Exception {
    // Any open window whose root is a DialogPane counts; the first one found is returned.
    waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
    return (DialogPane) Window.getWindows().stream().map(w -> w.getScene().getRoot())
      .filter(r -> r instanceof DialogPane).findFirst().get();
  }

  void answer (ButtonBar.ButtonData data) throws Exception {
    DialogPane p= alert();
    // The button is picked by its ButtonData, not its text, so the choice works in every language.
    ButtonType t= p.getButtonTypes().stream().filter(b -> b.getButtonData() == data).findFirst().get();
    // Firing the button answers the dialog that the handler started by clickLater is waiting on.
    fx(() -> ((Button) p.lookupButton(t)).fire());
  }

  /**
   * A deck that is won by dumping every card that may go and by moving a top card that covers
   * an ace into an empty column: each deal of four brings one suit from high to low.
   */
  static String[] winning= ("C01 C13 C12 C11 C10 C09 C08 C07 C06 C05 C04 C03 C02 D01 D13 D12 D11 D10 "
    +"D09 D08 D07 D06 D05 D04 D03 D02 H01 H13 H12 H11 H10 H09 H08 H07 H06 H05 H04 H03 H02 S01 S13 S12 "
    +"S11 S10 S09 S08 S07 S06 S05 S04 S03 S02").split(" ");

  /**
   * Plays on until the game ends: dumps what may go, then moves a top card that covers another
   * card into an empty column, else deals.
   */
  void playOut () throws Exception {
    // Loops while game_state is 1; the game ending changes it.
    while (G.game_state == 1) {
      int col= 0;
      // The search starts again from column 0 after each dump, since one dump can let another card
      // go.
      while (col < 4 && !G.checkColumn(col))
        col++;
      if (col < 4) {
        toDump(col);
        continue;
      }
      // indexOf with a new empty list finds the first empty column, because List.equals compares
      // contents.
      int empty= G.cols.indexOf(new ArrayList<Card>());
      int full= 0;
      // Only a column of at least two cards is moved from; moving a lone card into an empty column
      // would leave the layout as it was and the loop would never end.
      while (full < 4 && G.cols.get(full).size() < 2)
        full++;
      if (empty >= 0 && full < 4)
        drag(full, empty);
      else
        deal();
    }
  }

  // *** Jobs ***

  @Test
  void startSpreadsTheCardsThenNewGameGathersThemInTheBank () throws Exception {
    assertEquals(0, G.game_state);
    assertFalse(M.quitBtn.isVisible());
    double x= B.spreadX[B.six];
    // Before the first game, card 51 lies 51 spread steps right of spreadX.
    assertEquals(x+51*B.spdX[B.six], G.origdeck.get(51).getLayoutX(), 0.5); // spread out

    click(M.newBtn);
    idle();
    assertEquals(1, G.game_state);
    assertTrue(M.quitBtn.isVisible() && M.navPanel.isVisible() && !M.newBtn.isVisible());
    assertEquals(52, G.bank.size());
    for (Card c: G.origdeck) {
      assertEquals('B', c.heap);
      assertFalse(c.turned);
      assertEquals(B.bankX[B.six], c.getLayoutX(), 0.5);
    }
    assertTrue(sounds.played.contains(8));
    // Checked on the game's own player, not on the recorder.
    assertTrue(Arrays.stream(real.clips).allMatch(c -> c != null)); // a clip for each sound
  }

  @Test
  void dealPutsOneCardFaceUpOnEachColumnAndShowsTheScore () throws Exception {
    newGame("S05", "S12", "H13", "D09");
    deal();
    // split(" ", 2)[1] drops the bank part of the layout.
    assertEquals("C0:S05+m C1:S12+m C2:H13+m C3:D09+m D:", layout().split(" ", 2)[1]);
    assertEquals(B.mx[2], card("H13").getLayoutX(), 0.5);
    assertEquals("0", M.scorePanel.val1.getText());
    // 48 is 52 cards less the four dealt.
    assertEquals("48", M.scorePanel.val2.getText());
    assertEquals("1", M.scorePanel.val3.getText());
    deal();
    assertFalse(card("S05").moveable);
    // The second card of a column lies defdY below the first.
    assertEquals(B.cardY[B.six]+B.defdY[B.six], top(0).getLayoutY(), 0.5);
    assertTrue(sounds.played.contains(1));
  }

  @Test
  void onlyATopCardWithAHigherOneOfItsSuitOnAnotherTopGoesToTheDump () throws Exception {
    newGame("S05", "S12", "H13", "D09", "H05", "S01", "H01", "D10");
    deal();
    assertTrue(G.checkColumn(0)); // S12 is higher
    assertFalse(G.checkColumn(1)); // S05 is lower
    assertFalse(G.checkColumn(2) || G.checkColumn(3)); // no other of its suit
    deal();
    assertTrue(G.checkColumn(0)); // H05 under the ace of hearts, aces high
    assertFalse(G.checkColumn(1) || G.checkColumn(2)); // aces never go
    assertFalse(G.checkColumn(3)); // D10: the lower D09 is covered

    toDump(3);
    // A refused dump shows message 94 and leaves D10 in its column.
    assertEquals(M.T.get(94), M.message.getText());
    assertEquals('C', card("D10").heap);
    toDump(0);
    assertEquals(List.of(card("H05")), G.dump);
    assertEquals(B.dumpX[B.six], card("H05").getLayoutX(), 0.5);
    assertEquals("1", M.scorePanel.val1.getText());
    assertTrue(top(0).moveable);
    assertTrue(sounds.played.contains(2));
  }

  @Test
  void aTopCardDraggedOntoAnEmptyColumnStaysElseItGoesBack () throws Exception {
    newGame("S05", "S12", "H13", "D09");
    deal();
    toDump(0);
    // Column 2 holds a card, so the dragged S12 returns and sound 0 is played.
    drag(1, 2); // not empty
    assertEquals(B.mx[1], card("S12").getLayoutX(), 0.5);
    assertEquals(1, G.cols.get(1).size());
    assertTrue(sounds.played.contains(0));

    drag(3, 0);
    assertEquals(List.of(card("D09")), G.cols.get(0));
    assertTrue(G.cols.get(3).isEmpty());
    assertEquals(B.mx[0], card("D09").getLayoutX(), 0.5);
    // A drag is recorded as "M", then the column it came from and the one it went to.
    assertEquals("M30", G.moves.get(G.mIx-1));
    assertTrue(sounds.played.contains(3));
  }

  @Test
  void theBankShowsFaceUpWhileTheRightButtonIsHeld () throws Exception {
    // With no names the bank keeps the order it was gathered in.
    newGame();
    Card c= G.bank.get(0);
    press(c, MouseButton.SECONDARY, 1);
    assertTrue(G.bank.stream().allMatch(k -> k.turned));
    // While held, the bank is spread downward from its first card.
    assertTrue(G.bank.get(51).getLayoutY() > c.getLayoutY());
    mouse(c, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 1, 5, 5);
    assertTrue(G.bank.stream().noneMatch(k -> k.turned || k.getLayoutY() != c.getLayoutY()));
  }

  @Test
  void undoRedoAndTheMarkGoBackToTheSameLayouts () throws Exception {
    newGame("S05", "S12", "H13", "D09", "H05", "S01", "H01", "D10");
    List<String> seen= new ArrayList<String>();
    seen.add(layout());
    deal();
    seen.add(layout());
    click(M.navPanel.markBtn);
    toDump(0);
    seen.add(layout());
    deal();
    seen.add(layout());
    toDump(0);
    seen.add(layout());

    Navigator n= M.navPanel;
    click(n.backBtn);
    assertEquals(seen.get(3), layout());
    click(n.gomarkBtn);
    assertEquals(seen.get(1), layout());
    click(n.forwardBtn);
    assertEquals(seen.get(2), layout());
    click(n.resetBtn);
    assertEquals(seen.get(0), layout());
    assertEquals(B.bankX[B.six], card("S05").getLayoutX(), 0.5);
    click(n.resumeBtn);
    assertEquals(seen.get(4), layout());
    assertEquals(B.dumpX[B.six], card("H05").getLayoutX(), 0.5);
    assertEquals(B.mx[3], card("D10").getLayoutX(), 0.5);
    assertTrue(sounds.played.contains(4));

    // Before these two undos there are four moves, D X0 D X0; going back twice and dealing keeps D
    // X0 and adds D, three in all.
    click(n.backBtn); // a new move drops the moves that could be redone
    click(n.backBtn);
    deal();
    assertEquals(3, G.moves.size());
    click(n.resumeBtn);
    assertEquals(3, G.mIx);

    // A right press on About prints the moves to standard output, captured here for the check.
    ByteArrayOutputStream out= new ByteArrayOutputStream(); // right click on About lists them
    PrintStream old= System.out;
    System.setOut(new PrintStream(out));
    press(M.aboutBtn, MouseButton.SECONDARY, 1);
    System.setOut(old);
    assertTrue(out.toString().contains("D X0 D"));
  }

  @Test
  void quittingAGameAfterOkCountsItAsLost () throws Exception {
    newGame("S05", "S12", "H13", "D09");
    // The switch is set directly, so the marker shows on the next deal without the settings
    // dialog.
    G.mark1Sw= true;
    deal();
    assertTrue(B.markers[0].isVisible());
    clickLater(M.quitBtn);
    answer(ButtonBar.ButtonData.OK_DONE);
    waitFor(() -> G.game_state == 9);
    // After a quit, stats[0] is 1 and stats[1] stays 0.
    assertEquals(1, G.stats[0]);
    assertEquals(0, G.stats[1]);
    assertEquals(M.T.get(12), M.message.getText());
    assertTrue(M.newBtn.isVisible() && !M.quitBtn.isVisible() && !M.navPanel.isVisible());
    assertFalse(B.markers[0].isVisible());
  }

  @Test
  void aWonGameSoundsShowsItsMessageStatisticsAndAClip () throws Exception {
    newGame(winning);
    playOut();
    assertEquals(3, G.game_state);
    assertEquals(48, G.dump.size());
    // All 48 cards that are not aces were dumped, leaving one ace in each column.
    assertTrue(G.cols.stream().allMatch(al -> al.size() == 1 && al.get(0).value == 1));
    waitFor(() -> G.game_state == 9);
    assertTrue(sounds.played.contains(5));
    assertEquals(M.T.get(11), M.message.getText());
    // eTime and mIx are read from the game itself, so the check holds for any playing time or move
    // count.
    assertArrayEquals(new int[] {1, 1, 1, 1, 0, 48, G.eTime, G.mIx}, G.stats);
    assertTrue(M.statDlg.isShowing() && M.statDlg.lblT.isVisible());
    assertEquals("1 (100%)", M.statDlg.vals[2].getText());
    assertTrue(M.mediaView.isVisible());
    assertTrue(M.mediaPlayer.getMedia().getSource().matches(".*win[0-9]{2}.mp4"));
    waitFor(() -> M.mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING);
  }

  @Test
  void aGameWithNoMoveLeftIsLost () throws Exception {
    String[] deals= new String[52];
    // i=0 gives C01, i=3 gives S01, i=4 gives C02, so no column ever has a card of a top's suit to
    // beat it.
    for (int i= 0; i < 52; i++) // each deal brings four suits of one value
      deals[i]= "CDHS".charAt(i%4)+String.format("%02d", i/4+1);
    newGame(deals);
    // Twelve deals leave four cards in the bank and play goes on; the thirteenth empties it and
    // ends the game.
    for (int i= 0; i < 12; i++)
      deal();
    assertEquals(1, G.game_state);
    deal();
    assertEquals(2, G.game_state);
    assertTrue(sounds.played.contains(10));
    waitFor(() -> G.game_state == 9);
    assertTrue(sounds.played.contains(6) || sounds.played.contains(7));
    assertEquals(M.T.get(12), M.message.getText());
    assertEquals(-1, G.stats[2]);
    assertTrue(M.mediaPlayer.getMedia().getSource().matches(".*lose[0-9]{2}.mp4"));
  }

  @Test
  void statisticsShowTheRecordsAndResetClearsThem () throws Exception {
    // Statistics are set directly, with no game played.
    G.stats= new int[] {4, 3, -1, 2, 1, 40, 75, 60};
    click(M.statBtn);
    DialogStat d= M.statDlg;
    assertTrue(d.isShowing());
    assertFalse(d.lblT.isVisible());
    // vals[2] shows stats[1] with its share of stats[0]: 3 of 4 is 75%.
    assertEquals("3 (75%)", d.vals[2].getText());
    assertEquals("1 "+M.T.get(7), d.vals[4].getText());
    // vals[9] shows stats[6] as minutes and seconds: 75 gives 1:15.
    assertEquals("1:15", d.vals[9].getText());
    fx(() -> d.resetBtn.fire());
    assertArrayEquals(new int[8], G.stats);
    assertEquals("0", d.vals[1].getText());
    fx(() -> d.OKBtn.fire());
    assertFalse(d.isShowing());
  }

  @Test
  void settingsChangeEachChoiceAtOnce () throws Exception {
    newGame("S05", "S12", "H13", "D09");
    deal();
    click(M.settingsBtn);
    DialogSettings d= M.settingsDlg;
    assertTrue(d.isShowing());

    // Language 1 gives the Swedish texts checked below.
    fx(() -> ((ToggleButton) d.langGroup.getToggles().get(1)).fire());
    assertEquals(1, G.lang);
    assertEquals("Nytt spel", M.T.get(0));
    assertSame(M.quitImg[1], M.quitBtn.getImage());
    assertEquals(M.T.get(64), M.scorePanel.txt1.getText());
    assertEquals(M.T.get(3), d.getTitle());

    fx(() -> ((ToggleButton) d.deckGroup.getToggles().get(1)).fire());
    assertTrue(card("S05").getImage().getUrl().endsWith("BS05.jpg"));
    fx(() -> ((ToggleButton) d.backGroup.getToggles().get(1)).fire());
    assertTrue(G.bank.get(0).getImage().getUrl().endsWith("back2.jpg"));
    fx(() -> ((ToggleButton) d.bgGroup.getToggles().get(1)).fire());
    assertEquals(1, G.bgnr);
    // The thumb path is compared without its first character.
    assertTrue(M.bgImage.getImage().getUrl().endsWith(M.bgThumbs[1].substring(1)));

    fx(() -> ((ToggleButton) d.sizeGroup.getToggles().get(0)).fire());
    assertEquals(0, B.six);
    assertEquals(M.stageW[0], stage.getWidth(), 0.5);
    assertEquals(B.mx[1], card("S12").getLayoutX(), 0.5);
    // At size 0 a card is 0.75 of the 75-pixel width.
    assertEquals(75*0.75, card("S12").getFitWidth(), 0.1);

    fx(() -> d.markBox.fire());
    assertTrue(G.mark1Sw);
    assertTrue(B.markers[0].isVisible());
    assertFalse(B.markers[1].isVisible());
    fx(() -> d.markBox.fire());
    assertFalse(B.markers[0].isVisible());
  }

  @Test
  void aboutBouncesCardsAndItsHelpButtonShowsTheRules () throws Exception {
    click(M.aboutBtn);
    DialogAbout d= M.aboutDlg;
    assertTrue(d.isShowing());
    double x= d.cards[0].getLayoutX(), y= d.cards[0].getLayoutY();
    // Waits until card 0 has moved in both x and y.
    waitFor(() -> d.cards[0].getLayoutX() != x && d.cards[0].getLayoutY() != y);

    click(d.helpBtn);
    assertFalse(d.isShowing());
    assertTrue(M.help.isShowing());
    assertTrue(M.help.text.getText().contains("four aces"));
    // Switching language before showing help again brings the Swedish text and title.
    fx(() -> B.changeLang(1));
    fx(() -> M.showHelp());
    assertTrue(M.help.text.getText().contains("fyra essen"));
    assertEquals("AcesUpFX Hjälp", M.help.getTitle());
  }

  @Test
  void exitCancelKeepsTheGameAndASavedGameIsLaidOutAtTheNextStart () throws Exception {
    newGame("S05", "S12", "H13", "D09", "H05", "S01", "H01", "D10");
    deal();
    deal();
    click(M.navPanel.markBtn);
    toDump(0);
    clickLater(M.exitBtn);
    answer(ButtonBar.ButtonData.CANCEL_CLOSE);
    // A window close request asks the same question, and cancelling it keeps the stage open.
    WaitForAsyncUtils.asyncFx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    answer(ButtonBar.ButtonData.CANCEL_CLOSE);
    assertEquals(1, G.game_state);
    assertTrue(stage.isShowing());

    String before= layout();
    fx(() -> G.saveGame());
    assertTrue(new File(dir, files[1]).exists());
    // The new start reads the saved game, lays it out and deletes the file.
    startProgram();
    waitFor(() -> G.game_state == 1);
    assertFalse(new File(dir, files[1]).exists());
    assertEquals(before, layout());
    // The mark is no move of its own; it shows only as markNr 2.
    assertEquals(List.of("D", "D", "X0"), G.moves);
    assertEquals(2, G.markNr);
    assertEquals(B.mx[3], card("D10").getLayoutX(), 0.5);
    assertEquals(B.dumpX[B.six], card("H05").getLayoutX(), 0.5);
    assertTrue(M.quitBtn.isVisible() && M.navPanel.isVisible() && !M.newBtn.isVisible());
  }

  @Test
  void theScorePanelPlaysAClipOnClickAndMovesOnRightClick () throws Exception {
    click(M.scorePanel);
    assertTrue(M.mediaView.isVisible());
    assertTrue(M.mediaPlayer.getMedia().getSource().matches(".*win[0-9]{2}.mp4"));
    click(M.mediaView);
    waitFor(() -> !M.mediaView.isVisible());

    double x= M.scorePanel.getLayoutX(), vx= M.videoX[M.six];
    press(M.scorePanel, MouseButton.SECONDARY, 1);
    assertNotEquals(x, M.scorePanel.getLayoutX(), 1.0);
    // The right press moves videoX by the same amount as the panel.
    assertEquals(M.scorePanel.getLayoutX()+vx-x, M.videoX[M.six], 0.5);
    assertTrue(M.scorePanel.getLayoutY() > M.sceneH[M.six]/2);
    // A second right press puts both back where they were.
    press(M.scorePanel, MouseButton.SECONDARY, 1);
    assertEquals(x, M.scorePanel.getLayoutX(), 0.5);
    assertEquals(vx, M.videoX[M.six], 0.5);
  }

  @Test
  void theBackgroundComesToTheFrontAndGoesBack () throws Exception {
    // A right press on Exit puts bgImage last among the children, in front of the rest.
    press(M.exitBtn, MouseButton.SECONDARY, 1);
    assertSame(M.bgImage, M.getChildren().get(M.getChildren().size()-1));
    press(M.bgImage, MouseButton.SECONDARY, 1);
    assertSame(M.bgImage, M.getChildren().get(0));
    press(M.exitBtn, MouseButton.SECONDARY, 1);
    // Releasing the right button over the background leaves it at the back.
    mouse(M.bgImage, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 1, 5, 5);
    assertSame(M.bgImage, M.getChildren().get(0));
  }

}
