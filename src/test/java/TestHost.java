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
      Headless.main(new String[] { "--appclassloader", "system", "Top12Solitaire" });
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

  /** Presses and releases each key, giving the game thread a few frames for each. */
  static void keys(int... codes) throws Exception {
    for (int code : codes) {
      canvas.keyPressed(code);
      canvas.keyReleased(code);
      Thread.sleep(150);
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
    java.lang.reflect.Field f = GameScreen.class.getDeclaredField("labels");
    f.setAccessible(true);
    return (String[]) f.get(canvas.getScreens());
  }

  static String text(int id) {
    return GameCanvas.getAssets().getStringTables()[0].get(id);
  }
}
