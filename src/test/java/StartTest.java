/*
 * Starts the MIDlet once in a headless emulator, sending a hide and show while it loads, then
 * checks the way to the main menu, Options and Exit, sprite loading from one-byte reads, palette
 * recolouring with its CRC, and the key to action table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {
  /** A call comes in while loading, before the menus exist; the start goes on. */
  @BeforeClass
  public static void hiddenWhileLoading() throws Exception {
    // The system class loader lets the MIDlet share this test's classes, so the static fields read
    // here are the running game's.
    Headless.main(new String[] { "--appclassloader", "system", "Top12Solitaire" });
    while (GameCanvas.instance == null) {
      Thread.yield();
    }
    // screens is still null, so the hide and show arrive before any menu exists.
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
    // Back returns with focus on Options, entry 2.
    assertEquals(2, canvas.getScreens().focusIndex);
    TestHost.choose("Exit");
    assertFalse(GameCanvas.running);
  }

  @Test
  public void spritesLoadFromShortReadsAndARecolouredPaletteGetsItsCrc() throws Exception {
    TestHost.start();
    PngSprite bar = new PngSprite(new FilterInputStream(StartTest.class.getResourceAsStream("/res/0.pak")) {
      public int read(byte[] b, int off, int len) throws IOException {
        // Each read returns at most one byte, so the loader must loop over short reads.
        return super.read(b, off, Math.min(len, 1));
      }
    });
    assertEquals(6, bar.frameWidth);
    // signature and IHDR (33 bytes), then a one-entry PLTE chunk: length, type, entry, CRC
    byte[] png = new byte[48];
    png[36] = 3;
    System.arraycopy("PLTE".getBytes(), 0, png, 37, 4);
    // The chunk has length 3 in bytes 33 to 36, type in 37 to 40, entry (0, 0, 5) in 41 to 43 and
    // CRC in 44 to 47; recolouring 5 to 0xff0000 puts 0xff, read as -1, in byte 41.
    png[43] = 5;
    PngSprite.recolorPalette(png, 0, new int[] { 5 }, new int[] { 0xff0000 });
    assertEquals(-1, png[41]);
    CRC32 crc = new CRC32();
    crc.update(png, 37, 7);
    // The stored CRC must be the big-endian CRC-32 of type and data, bytes 37 to 43.
    assertEquals((int) crc.getValue(), ((png[44] & 0xff) << 24) | ((png[45] & 0xff) << 16) | ((png[46] & 0xff) << 8) | (png[47] & 0xff));
  }

  @Test
  public void keysMapToActions() throws Exception {
    GameCanvas canvas = TestHost.start();
    int[][] cases = { { -1, 1000 }, { '2', 1000 }, { -2, 1001 }, { '8', 1001 }, { -3, 1002 }, { '4', 1002 },
        { -4, 1003 }, { '6', 1003 }, { -5, 1004 }, { '5', 1004 }, { -6, 1004 }, { -7, 1009 }, { '7', 7 }, { '#', 11 },
        { 99, -1 } };
    for (int i = 0; i < cases.length; i++) {
      // A fresh keysDown array for each case so no earlier press is still held.
      GameCanvas.keysDown = new boolean[19];
      assertEquals("key " + cases[i][0], cases[i][1], canvas.mapKeyAction(cases[i][0]));
    }
  }
}
