/*
 * Entry point of the MIDlet: startApp stores the running instance in a static field and shows the
 * canvas, destroyApp hides the board and pauses the game, and quit runs destroyApp before
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Top12Solitaire extends MIDlet {
  public static Top12Solitaire midlet = null;
  
  private GameCanvas canvas = null;
  
  public final void startApp() {
    midlet = this;
    // Made only once, so a restart after pauseApp shows the same canvas.
    if (canvas == null)
      canvas = new GameCanvas(this); 
    Display.getDisplay(this).setCurrent(canvas);
  }
  
  public final void pauseApp() {}
  
  /**
   * Closing the program keeps a running game, as hiding it does, and the preferences.
   */
  public final void destroyApp(boolean paramBoolean) {
    if (GameCanvas.board != null)
      GameCanvas.board.onHide(); 
    if (canvas != null)
      canvas.pauseGame(); 
  }
  
  public final void quit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
