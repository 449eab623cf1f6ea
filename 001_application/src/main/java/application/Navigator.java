/*
 * The navigator: a row of image buttons that go through the moves of the game in play. They undo
 * all moves, undo one, set the mark, go to the mark, redo one and redo all.
 */
package application;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class Navigator extends Pane {

  MainPane M;
  Game G;

  ImageView resetBtn, backBtn, markBtn, gomarkBtn, forwardBtn, resumeBtn;


  // *** Constructor ***

  public Navigator (MainPane m, Game g) {

    M= m;
    G= g;

    resetBtn= button("RESET", 0);
    backBtn= button("BACK", 1);
    markBtn= button("MARK", 2);
    gomarkBtn= button("GOMARK", 3);
    forwardBtn= button("FORWARD", 4);
    resumeBtn= button("RESUME", 5);

  } // constructor


  /**
   * Button i shows the image navID.png (ID in lower case) and the tip T.get(58+i).
   */
  private ImageView button (String id, int i) {

    ImageView b= new ImageView(new Image(M.glib+"nav"+id.toLowerCase()+".png"));
    b.relocate(i*40, 0);
    b.setId(id);
    Tooltip.install(b, new Tooltip(M.T.get(58+i)));
    b.setCursor(M.hand);
    b.addEventFilter(MouseEvent.MOUSE_PRESSED, pressedHandler);
    getChildren().add(b);
    return b;

  } // button


  EventHandler<MouseEvent> pressedHandler= new EventHandler<MouseEvent> () {

    public void handle (MouseEvent e) {

      if (e.getButton() != MouseButton.PRIMARY || G.game_state != 1)
        return;

      switch (((Node) e.getSource()).getId()) {
        case "RESET":
          G.goTo(0);
          break;
        case "BACK":
          G.goTo(G.mIx-1);
          break;
        case "MARK":
          G.markNr= G.mIx;
          G.playSound(9, false);
          break;
        case "GOMARK":
          if (G.markNr >= 0)
            G.goTo(G.markNr);
          break;
        case "FORWARD":
          G.goTo(G.mIx+1);
          break;
        case "RESUME":
          G.goTo(G.moves.size());
          break;
      } // switch

    } // handle

  }; // pressedHandler


} // Navigator
