/*
 * Drives the main menu and its Play, Options, Players, Statistics and Help screens with TestHost
 * keys, reading private screen fields by reflection. Stored changes are checked by overwriting the
 * in-memory values and loading preferences again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu screens driven with keys; what they change is read back from the record store. */
public class MenusTest {
  private GameCanvas canvas;
  private GameScreen screens;

  @Before
  public void start() throws Exception {
    canvas = TestHost.start();
    screens = canvas.getScreens();
  }

  @After
  public void home() throws Exception {
    TestHost.home();
  }

  private String[] lines() throws Exception {
    return (String[]) TestHost.field(screens, "lines");
  }

  private String message() throws Exception {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines().length; i++) {
      text.append(lines()[i]);
    }
    // Joins the wrapped lines and drops spaces so the text compares equal wherever wrapping broke
    // it.
    return text.toString().replace(" ", "");
  }

  @Test
  public void gameChoiceFocusesTheLastGameAndStartsTheChosenOne() throws Exception {
    canvas.defaultLevel = 4;
    TestHost.choose("Play");
    assertEquals(3, canvas.screenId);
    // Play focuses the level taken from defaultLevel.
    assertEquals(4, screens.focusIndex);
    TestHost.choose("Golf");
    TestHost.waitForGame();
    assertEquals(6, canvas.pendingSelection);
    assertFalse(canvas.tutorial);
    assertEquals(6, GameCanvas.getNavigator().mode);
    // Starting Golf makes it the new default level.
    assertEquals(6, canvas.defaultLevel);
  }

  @Test
  public void optionsAreToggledAndSaved() throws Exception {
    TestHost.choose("Options");
    TestHost.choose("Sound: On");
    TestHost.choose("Draw: One");
    TestHost.choose("Undo: On");
    TestHost.choose("Timer: On");
    // Each choice flips its option, so the fourth label now reads Off.
    assertEquals("Timer: Off", TestHost.labels()[3]);
    canvas.soundEnabled = canvas.drawOne = canvas.undoEnabled = canvas.showTimer = true;
    assertTrue(canvas.loadPreferences());
    // All four flags were set true in memory; reading back false shows the toggles were stored.
    assertFalse(canvas.soundEnabled || canvas.drawOne || canvas.undoEnabled || canvas.showTimer);
  }

  private void typeName(String name) throws Exception {
    TestHost.choose("New player");
    TextBox box = (TextBox) TestHost.field(screens, "nameBox");
    assertEquals(box, Display.getDisplay(GameCanvas.midlet).getCurrent());
    box.setString(name);
    // The OK command goes straight to the screen's handler; the sleep gives the next screen time
    // to appear.
    screens.commandAction(new Command("OK", Command.OK, 1), box);
    Thread.sleep(150);
  }

  @Test
  public void playersAreAddedSwitchedAndDeletedEachWithOwnStatistics() throws Exception {
    canvas.winsPerLevel[0] = 5;
    canvas.savePreferences();
    TestHost.choose("Players");
    typeName(" ");
    // A blank name is answered by message screen 20 with text 37, and "PLAYER" with text 38.
    assertEquals(20, canvas.screenId);
    assertEquals(TestHost.text(37).replace(" ", ""), message());
    TestHost.keys(TestHost.SELECT);
    typeName("PLAYER");
    assertEquals(TestHost.text(38).replace(" ", ""), message());
    TestHost.keys(TestHost.SELECT);
    typeName("Ann");
    assertEquals(11, canvas.screenId);
    assertEquals(2, canvas.slotCount);
    assertEquals(1, canvas.currentSlot);
    assertEquals("* Ann", TestHost.labels()[1]);
    // The new player is slot 1, current, marked with "* ", and has zeroed statistics.
    assertEquals(0, canvas.winsPerLevel[0]);
    TestHost.choose("Player");
    assertEquals(0, canvas.currentSlot);
    assertEquals(5, canvas.winsPerLevel[0]);
    TestHost.choose("Delete player");
    TestHost.choose("* Player");
    // Choosing the current player gives text 41 instead of a confirmation.
    assertEquals(TestHost.text(41).replace(" ", ""), message());
    TestHost.keys(TestHost.SELECT);
    TestHost.choose("Delete player");
    TestHost.choose("Ann");
    assertEquals(5, canvas.screenId);
    TestHost.choose("Yes");
    // Confirming on screen 5 deletes Ann and returns to the players screen.
    assertEquals(11, canvas.screenId);
    assertEquals(1, canvas.slotCount);
    canvas.slotCount = 0;
    canvas.loadPreferences();
    assertEquals(1, canvas.slotCount);
    // Zeroing slotCount and reloading shows the store kept one player and its wins.
    assertEquals(5, canvas.winsPerLevel[0]);
    canvas.addSlot("Bo", "");
    canvas.savePreferences();
    canvas.initPreferences();
    canvas.switchSlot(1, false);
    // A slot added and saved, then chosen after reinitialising preferences, has its own empty
    // statistics.
    assertEquals(0, canvas.winsPerLevel[0]);
  }

  @Test
  public void statisticsArePagedAndReset() throws Exception {
    canvas.gamesPerLevel[2] = 3;
    canvas.winsPerLevel[2] = 1;
    TestHost.choose("Statistics");
    // Entry 1 of the first page is text 42 with %d filled by the 3 games of level 2.
    assertEquals(TestHost.text(42).replace("%d", "3"), lines()[1]);
    // %d takes an Integer, %s a String, and a final % with nothing after it stays literal.
    assertEquals("3 of 7, 42%", StringTable.format("%d of %d, %s%", new Object[] { new Integer(3), new Integer(7), "42" }));
    TestHost.keys(TestHost.RIGHT, TestHost.RIGHT, TestHost.RIGHT, TestHost.LEFT);
    // Three steps right and one back leave page 2, headed FreeCell.
    assertEquals(2, screens.pageIndex);
    assertEquals("FreeCell", lines()[0]);
    TestHost.keys(TestHost.SELECT);
    assertEquals(5, canvas.screenId);
    TestHost.choose("Yes");
    assertEquals(13, canvas.screenId);
    // Yes resets and returns to screen 13 on the same page; totalGames shows every level was
    // cleared.
    assertEquals(2, screens.pageIndex);
    assertEquals(0, canvas.totalGames());
    canvas.gamesPerLevel[2] = 3;
    canvas.loadPreferences();
    // Reloading keeps the zero, so the reset was stored.
    assertEquals(0, canvas.gamesPerLevel[2]);
  }

  @Test
  public void helpShowsWrappedRulesAndControls() throws Exception {
    TestHost.choose("Help");
    TestHost.choose("Klondike");
    assertEquals(31, canvas.screenId);
    String[] rules = lines();
    assertTrue(rules.length > 3);
    for (int i = 0; i < rules.length; i++) {
      // Every wrapped line fits the screen width less 12 in font 2.
      assertTrue(GameCanvas.getAssets().getFonts()[2].getTextWidth(rules[i]) <= GameCanvas.width - 12);
    }
    TestHost.keys(TestHost.DOWN);
    assertEquals(1, TestHost.field(screens, "scroll"));
    TestHost.keys(TestHost.BACK);
    assertEquals(30, canvas.screenId);
    TestHost.choose("Controls");
    assertEquals(32, canvas.screenId);
    assertTrue(lines().length >= 4);
    // Wrapping at width 40 breaks only at the space, keeping the hyphenated word whole.
    assertArrayEquals(new String[] { "Tableau-to-foundation", "moves" },
        GameCanvas.getAssets().getFonts()[2].wrapText("Tableau-to-foundation moves", 40));
  }
}
