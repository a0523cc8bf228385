import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {
  /** A call comes in while loading, before the menus exist; the start goes on. */
  @BeforeClass
  public static void hiddenWhileLoading() throws Exception {
    Headless.main(new String[] { "--appclassloader", "system", "Top12Solitaire" });
    while (GameCanvas.instance == null) {
      Thread.yield();
    }
    assertNull(GameCanvas.screens);
    GameCanvas.instance.hideNotify();
    GameCanvas.instance.showNotify();
  }

  @Test
  public void startsThroughLoadingAndIntroToTheMainMenu() throws Exception {
    GameCanvas canvas = TestHost.start();
    assertEquals(2, canvas.screenId);
    assertEquals(-1, GameCanvas.loadingMode);
    assertEquals("Loading...", TestHost.text(195));
    assertEquals(TestHost.text(128), canvas.slotNames[canvas.currentSlot]);
    assertArrayEquals(new String[] { "Play", "Statistics", "Options", "Players", "Help", "Exit" }, TestHost.labels());
    TestHost.choose("Options");
    assertEquals(10, canvas.screenId);
    TestHost.keys(TestHost.BACK);
    assertEquals(2, canvas.screenId);
    assertEquals(2, canvas.getScreens().focusIndex);
    TestHost.choose("Exit");
    assertFalse(GameCanvas.running);
  }

  @Test
  public void keysMapToActions() throws Exception {
    GameCanvas canvas = TestHost.start();
    int[][] cases = { { -1, 1000 }, { '2', 1000 }, { -2, 1001 }, { '8', 1001 }, { -3, 1002 }, { '4', 1002 },
        { -4, 1003 }, { '6', 1003 }, { -5, 1004 }, { '5', 1004 }, { -6, 1004 }, { -7, 1009 }, { '7', 7 }, { '#', 11 },
        { 99, -1 } };
    for (int i = 0; i < cases.length; i++) {
      GameCanvas.keysDown = new boolean[19];
      assertEquals("key " + cases[i][0], cases[i][1], canvas.mapKeyAction(cases[i][0]));
    }
  }
}
