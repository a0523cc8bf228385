import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in headless MicroEmulator (memory record stores) once per test JVM and drives
 * the canvas with key codes as the device sends them.
 */
final class TestHost {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

  static GameCanvas canvas;

  static GameCanvas start() throws Exception {
    if (canvas == null) {
      if (GameCanvas.instance == null) {
        Headless.main(new String[] { "--appclassloader", "system", "Top12Solitaire" });
      }
      waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.screenId == 2);
      canvas = GameCanvas.instance;
    }
    return canvas;
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Presses and releases each key, then waits until the game thread has taken it. */
  static void keys(int... codes) throws Exception {
    for (int code : codes) {
      canvas.keyPressed(code);
      canvas.keyReleased(code);
      waitFor(() -> ((Integer) field(canvas.getScreens(), "pendingKey")).intValue() == -1
          && ((Integer) field(GameCanvas.getBoard(), "pendingKey")).intValue() == -1);
      Thread.sleep(80);
    }
  }

  /** Moves the menu focus to the item whose text is label and selects it. */
  static void choose(String label) throws Exception {
    String[] labels = labels();
    for (int i = 0; i < labels.length; i++) {
      if (labels[i].trim().equals(label)) {
        while (canvas.getScreens().focusIndex != i) {
          keys(canvas.getScreens().focusIndex < i ? DOWN : UP);
        }
        keys(SELECT);
        return;
      }
    }
    throw new AssertionError(label + " not in the menu");
  }

  static String[] labels() throws Exception {
    return (String[]) field(canvas.getScreens(), "labels");
  }

  static Object field(Object owner, String name) throws Exception {
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /** From the main menu: Play, then the game at level; waits until it is dealt. */
  static void startGame(int level) throws Exception {
    choose("Play");
    while (canvas.getScreens().focusIndex != level) {
      keys(canvas.getScreens().focusIndex < level ? DOWN : UP);
    }
    keys(SELECT);
    waitForGame();
  }

  static void waitForGame() throws Exception {
    waitFor(() -> canvas.screenId == 6 && !GameCanvas.playing && !GameBoard.loading);
    Thread.sleep(100);
  }

  /** The in-game menu item at index, counted from the first (Resume). */
  static void boardMenu(int index) throws Exception {
    keys(BACK);
    for (int i = 0; i < index; i++) {
      keys(DOWN);
    }
    keys(SELECT);
  }

  /** The in-game menu's last item, Main menu. */
  static void toMain() throws Exception {
    keys(BACK, UP, SELECT);
    waitFor(() -> canvas.screenId == 2);
  }

  /** Back to the main menu from a game, a dialog or a menu screen. */
  static void home() throws Exception {
    if (canvas.screenId == 6) {
      GameCanvas.getBoard().menuOpen = false;
      GameCanvas.getBoard().dialogId = -1;
      toMain();
    }
    for (int i = 0; canvas.screenId != 2; i++) {
      assertTrue(i < 10);
      keys(BACK);
    }
  }

  /** Walks the board cursor to a pile and a position in it. */
  static void cursorTo(int pile, int pos) throws Exception {
    GameBoard board = GameCanvas.getBoard();
    for (int i = 0; board.cursorPile != pile; i++) {
      assertTrue(i < 40);
      keys(RIGHT);
    }
    for (int i = 0; board.cursorPos != pos; i++) {
      assertTrue(i < 60);
      keys(board.cursorPos > pos ? UP : DOWN);
    }
  }

  static int[][] piles() {
    Navigator nav = GameCanvas.getNavigator();
    int[][] copy = new int[nav.pileTotal][];
    for (int i = 0; i < copy.length; i++) {
      copy[i] = (int[]) nav.pileCards[i].clone();
    }
    return copy;
  }

  /** Puts face-up cards (suit * 13 + rank - 1) on a pile of an emptied board. */
  static void lay(int pile, int... cards) {
    Navigator nav = GameCanvas.getNavigator();
    for (int card : cards) {
      nav.cardFaceUp[card] = true;
      nav.pushOnPile(pile, card, -1);
    }
    nav.updateLinks(pile);
  }

  static String text(int id) {
    return GameCanvas.getAssets().getStringTables()[0].get(id);
  }
}
