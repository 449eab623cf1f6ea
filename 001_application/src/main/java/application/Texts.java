/*
 * Holds every text the game shows, in English (language 0) and Swedish (language 1). The numbers
 * are fixed by the callers; setLang chooses the language that get answers in.
 */
package application;

import java.util.HashMap;

/**
 * Numbers have gaps, for example 27 to 40. get on a number with no entry finds null and throws a
 * NullPointerException.
 */
public class Texts {

  /**
   * Indexes each pair, so only 0 and 1 work; any other value makes get throw.
   */
  int lang= 0; // 0 English, 1 Swedish
  /**
   * Maps each number to {English, Swedish}.
   */
  HashMap<Integer, String[]> texts= new HashMap<Integer, String[]>();


  // *** Constructor ***

  public Texts () {

    // Button tips:
    add(0, "New game", "Nytt spel");
    add(1, "Quit this game", "Avbryt spelet");
    add(2, "Statistics", "Statistik");
    add(3, "Settings", "Inställningar");
    add(4, "About", "Om spelet");
    add(5, "Exit", "Avsluta");
    // Result of a game (statistics):
    add(6, "Won", "Vunnet");
    // DialogStat also uses 6 and 7 for the direction of the current streak: a streak of -3 shows
    // "3 Lost".
    add(7, "Lost", "Förlorat");
    // End of game:
    add(8, "Congratulations, you won!", "Grattis, du vann!");
    add(9, "No more moves. You lost.", "Inga fler drag. Du förlorade.");
    add(10, "The game is lost.", "Spelet är förlorat.");
    add(11, "You won! Click New game to play again.", "Du vann! Klicka på Nytt spel för att spela igen.");
    add(12, "You lost. Click New game to try again.", "Du förlorade. Klicka på Nytt spel för att försöka igen.");
    add(13, "Quit this game? It counts as lost.", "Avbryta spelet? Det räknas som förlorat.");
    // Exit dialog:
    add(14, "The game is not finished.", "Spelet är inte avslutat.");
    add(15, "Exit", "Avsluta");
    add(16, "Save the game and go on with it next time?", "Spara spelet och fortsätta nästa gång?");
    add(17, "Yes", "Ja");
    add(18, "No", "Nej");
    add(19, "Cancel", "Avbryt");
    // Settings:
    add(20, "Language", "Språk");
    add(21, "Deck", "Kortlek");
    add(22, "Card back", "Baksida");
    add(23, "Background", "Bakgrund");
    add(24, "Window size", "Fönsterstorlek");
    add(25, "Mark cards that may go to the dump", "Markera kort som kan läggas bort");
    add(26, "Close", "Stäng");
    // About:
    add(41, "A patience for one", "En patiens för en");
    add(43, "Help", "Hjälp");
    // Statistics:
    add(44, "Games", "Spel");
    add(45, "Played", "Spelade");
    add(46, "Won", "Vunna");
    add(47, "Streaks", "Sviter");
    add(48, "Current", "Nuvarande");
    add(49, "Most won in a row", "Flest vunna i rad");
    add(50, "Most lost in a row", "Flest förlorade i rad");
    add(51, "Records", "Rekord");
    add(52, "Best score", "Högsta poäng");
    add(53, "Fastest win", "Snabbaste vinst");
    add(54, "Fewest moves in a win", "Minst antal drag i en vinst");
    add(55, "This game", "Detta spel");
    add(56, "Reset", "Nollställ");
    // Navigator:
    add(58, "Undo all moves", "Ångra alla drag");
    add(59, "Undo move", "Ångra drag");
    add(60, "Set mark", "Sätt märke");
    add(61, "Go back to mark", "Gå tillbaka till märket");
    add(62, "Redo move", "Gör om drag");
    add(63, "Redo all moves", "Gör om alla drag");
    // Score panel:
    add(64, "Score", "Poäng");
    add(65, "Cards in bank", "Kort i banken");
    add(66, "Moves", "Drag");
    add(67, "Time", "Tid");
    // Messages:
    add(94, "This card cannot go to the dump.", "Det här kortet kan inte läggas bort.");
    add(96, "Click: play a clip. Right click: move the panel.", "Klick: spela ett klipp. Högerklick: flytta panelen.");

  } // constructor


  /**
   * A repeated number replaces the earlier pair.
   */
  private void add (int nr, String english, String swedish) {
    texts.put(nr, new String[] {english, swedish});
  } // add


  public void setLang (int l) {
    // Only later get calls change. Labels already set keep their text until they are set again, as
    // DialogSettings.setTexts does.
    lang= l;
  } // setLang


  public String get (int nr) {
    // For example, get(6) with lang 1 gives "Vunnet".
    return texts.get(nr)[lang];
  } // get


} // Texts
