/*
 * Represents one playing card as an image view that carries its identity (suit index si and
 * value), the pile it lies in (heap), whether its face shows, and the coordinates used for layout,
 * dragging and animation. Its mouse filters drive play only while G.game_state is 1. A right press
 * on the bank shows the bank until release, and a left press on the bank deals. A double click
 * sends a column card to the dump when G.checkColumn allows it. Dragging a column card moves it
 * with the pointer until release hands it to G.dropCard.
 */
package application;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class Card extends ImageView {

  MainPane M;
  Game G;
  BoardPane B;
  Image icon;

  /**
   * Lets the anonymous handlers below refer to the card, since inside them this means the handler.
   */
  Card card= this;

  int nr; // remains constant all the time
  char suit; // 'H', 'S', etc.
  int si; // 0-3
  int value;
  String sval; // 1st char is 'H', etc.
  int col;  // 0-3 when col
  char heap; // _= not dealt (deck), B= bank, D= dump, C= 1 of 4 columns
  boolean turned;
  boolean moveable= true;
  boolean dragging= false;

  double cX, cY; // present position
  double sX, sY; // start when drag
  double oX, oY; // old, while drag
  double tX, tY; // target pos when moving

  // constructor...

  public Card (BoardPane b, int nr, char cs, String cv) {
    B= b;
    G= B.G;
    M= B.M;

    this.nr= nr;
    suit= cs;

    // find si:

    si= 0;
    // Finds the position of the suit in G.cardsuit; a suit not found there leaves si at 4.
    while (si < 4 && suit != G.cardsuit[si])
      si++;

    value= Integer.parseInt(cv);
    sval= cs+cv;

    setFront();
    heap= '_';
    turn(false, true); // not turned, always

    addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
    addEventFilter(MouseEvent.MOUSE_DRAGGED, draggedHandler);
    addEventFilter(MouseEvent.MOUSE_RELEASED, releasedHandler);

  } // constructor


  /**
   * Fronts are stored in blocks of 13 per suit with values counted from 1, so si 2 and value 12
   * select entry 37.
   */
  public void setFront () {
  // Determines which front images to use, based on current card
  // number:

    icon= G.fronts.get(si*13+value-1);

  } // setFront


  /**
   * Does nothing when the card already shows the requested side, unless always is true, which
   * forces the image to be set again, as needed after images are reloaded.
   */
  public void turn (boolean up, boolean always) {

    if (up == turned && !(always))
      return;

    if (up) {
      setImage(icon);
      turned= true;
    }
    else {
      setImage(G.backside);
      turned= false;
    }

  } // turn


  EventHandler<MouseEvent> pressedHandler= new EventHandler<MouseEvent> () {
  // When mouse is pressed on card.

    public void handle (MouseEvent e) {

      if (G.game_state != 1)
        return;

      if (e.getButton() == MouseButton.SECONDARY) {
        // Show bank while the right button is held:
        if (heap == 'B' && !turned && G.bank.size() > 0)
          G.showBank(true);
        return;
      }

      if (!moveable)
        return;

      if (heap == 'B') { // BANK CARD
        G.deal4Cards();
        return;
      }

      G.aCard= card;

      if (e.getClickCount() == 2 && !(e.isConsumed())) {
      // move card from column to dump
      // consume event to prevent further mouse events
      // (e.g. cards below moved to dump as well)...
        e.consume();

        // Layout coordinates are truncated to whole pixels before they serve as the current and
        // start position.
        cX= (int) getLayoutX();
        cY= (int) getLayoutY();
        sX= cX;
        sY= cY;

        card.toFront();

        Boolean rc= G.checkColumn(col);
        if (rc) {

          G.cardFromColumn(card);

          // Animate movement to dump:

          tX= B.dumpX[B.six];
          tY= B.cardY[B.six];
          // heap is marked 'D' as soon as the move is queued, before the animation has carried the
          // card to the dump position.
          heap= 'D';
          G.cardsToMove.add(card);
          G.mCard= null; // 1st card
          G.mTimer.play();

          G.updateScore();

        } // if
        else { // cannot move card (2-click) to dump
          M.showMessage(M.T.get(94));
        }

        return;

      } // if 2-click (dump)

      sX= cX;
      sY= cY;

      // Pointer offset inside the card, so the drag handler moves the card by the pointer's motion
      // relative to this grab point.
      oX= e.getX(); // original pos within card
      oY= e.getY(); // ditto

      G.dragCol= col;

      card.toFront();

    } // handle

  }; // pressedHandler


  EventHandler<MouseEvent> draggedHandler= new EventHandler<MouseEvent> () {
  // When mouse is dragged (on this card)...

    public void handle (MouseEvent e) {

      if (e.getButton() == MouseButton.SECONDARY)
        return; // ignore if right mouse button pressed
      if (G.game_state != 1)
        return;
      if (heap != 'C') // only cards in columns can be dragged
        return;
      if (!moveable)
        return;

      dragging= true;

      // getX is in the card's own coordinates, so its difference from oX is how far the pointer
      // has left the grab point. Pressed at local x 10 and dragged to local x 15, the card shifts
      // 5 right and the grab point is under the pointer again.
      cX+= e.getX()-oX;
      cY+= e.getY()-oY;
      relocate(cX, cY);

    } // handle

  }; // draggedHandler


  EventHandler<MouseEvent> releasedHandler= new EventHandler<MouseEvent> () {
  // When card is released

    public void handle (MouseEvent e) {

      if (G.game_state != 1)
        return;

      if (e.getButton() == MouseButton.SECONDARY) {
        // Hide when button released:
        if (G.showingBank)
          G.showBank(false);
        return;
      }

      if (!moveable)
        return;

      // Only a press followed by real dragging counts, so a plain click never calls G.dropCard.
      if (dragging) {
        dragging= false;
        G.dropCard(card);
      }

    } // handle

  }; // releasedHandler


} // Card
