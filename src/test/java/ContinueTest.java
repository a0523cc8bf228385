/*
 * Checks that a game left mid-play is stored and restored by Continue, that hiding the canvas
 * pauses the game and freezes its clock until a key, and that Help tutorials open with a tip, add
 * nothing to the statistics and lead back to their rules. Each test starts at the main menu
 * through TestHost and goes home afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving and continuing a game, the pause on hide, and tutorial games. */
public class ContinueTest {
  private GameCanvas canvas;

  @Before
  public void start() throws Exception {
    canvas = TestHost.start();
  }

  @After
  public void home() throws Exception {
    TestHost.home();
  }

  @Test
  public void aLeftGameContinuesAfterAFreshStart() throws Exception {
    TestHost.startGame(0);
    // In mode 0 selecting the top card of pile 0 is the stock action, which counts as the single
    // move checked further down.
    TestHost.cursorTo(0, GameCanvas.getNavigator().getTopIndex(0));
    TestHost.keys(TestHost.SELECT);
    int[][] piles = TestHost.piles();
    // Waits past one second so the elapsed time read after leaving is at least 1000 ms.
    Thread.sleep(1100);
    TestHost.toMain();
    long elapsed = GameCanvas.getElapsed();
    assertTrue(elapsed >= 1000);
    // The stored board is cleared first, so the later hasSavedBoard check passes only if going
    // home stores the game again.
    canvas.clearSavedBoard();
    canvas.initPreferences();
    TestHost.home();
    assertTrue(canvas.hasSavedBoard());
    TestHost.choose("Continue");
    TestHost.waitForGame();
    assertEquals(0, GameCanvas.getNavigator().mode);
    assertArrayEquals(piles, TestHost.piles());
    assertEquals(1, GameCanvas.getBoard().moves);
    assertTrue(GameCanvas.getElapsed() >= elapsed);
  }

  @Test
  public void hidingPausesTheGameUntilAKey() throws Exception {
    TestHost.startGame(1);
    canvas.clearSavedBoard();
    // Hide then show must raise the paused dialog and store the board.
    canvas.hideNotify();
    Thread.sleep(150);
    canvas.showNotify();
    GameBoard board = GameCanvas.getBoard();
    assertEquals(GameBoard.DIALOG_PAUSED, board.dialogId);
    assertTrue(canvas.hasSavedBoard());
    long elapsed = GameCanvas.getElapsed();
    Thread.sleep(300);
    // The clock stays frozen while the paused dialog is up.
    assertEquals(elapsed, GameCanvas.getElapsed());
    TestHost.keys(TestHost.LEFT);
    assertEquals(-1, board.dialogId);
    assertFalse(board.timerStopped);
  }

  @Test
  public void aTutorialShowsItsTipCountsNothingAndReturnsToItsRules() throws Exception {
    TestHost.choose("Help");
    TestHost.choose("Golf");
    TestHost.keys(TestHost.SELECT);
    TestHost.waitForGame();
    GameBoard board = GameCanvas.getBoard();
    assertTrue(canvas.tutorial);
    assertEquals(GameBoard.DIALOG_TIP, board.dialogId);
    TestHost.keys(TestHost.SELECT);
    assertEquals(-1, board.dialogId);
    Navigator nav = GameCanvas.getNavigator();
    nav.resetGame();
    TestHost.lay(0, 34, 18);
    TestHost.lay(8, 4);
    TestHost.cursorTo(0, 1);
    // Pile 0 holds cards 34 and 18 and pile 8 holds card 4; selecting the second card leaves no
    // moves, and DOWN, DOWN, SELECT picks the third entry of that dialog to give up.
    TestHost.keys(TestHost.SELECT, TestHost.DOWN, TestHost.DOWN, TestHost.SELECT);
    TestHost.waitFor(() -> canvas.screenId == 31);
    assertEquals(0, canvas.totalGames());
    // Back on the rules screen with param 6, the Golf mode just played.
    assertEquals(6, TestHost.field(canvas.getScreens(), "param"));
  }

  @Test
  public void aCancelledTutorialLoadReturnsToItsRules() throws Exception {
    TestHost.choose("Help");
    TestHost.choose("Yukon");
    canvas.keyPressed(TestHost.SELECT);
    canvas.keyReleased(TestHost.SELECT);
    // Press and release are sent apart so BACK can arrive while the load is still running.
    TestHost.waitFor(() -> GameCanvas.loadingMode == 1);
    canvas.keyPressed(TestHost.BACK);
    TestHost.waitFor(() -> canvas.screenId == 31 && GameCanvas.loadingMode == -1);
    // Param 3 is the Yukon mode whose load was cancelled.
    assertEquals(3, TestHost.field(canvas.getScreens(), "param"));
    TestHost.keys(TestHost.BACK);
    assertEquals(30, canvas.screenId);
  }
}
