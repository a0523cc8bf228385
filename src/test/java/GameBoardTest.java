/*
 * Plays each of the twelve modes through TestHost: it deals, uses the stock action where one
 * exists, searches the Navigator for a legal move the keys can reach, makes it, and checks undo,
 * redo and that leaving stores the game. Further tests lay chosen cards on emptied piles to check
 * a Pyramid redeal with nothing left, a refused drop, a win with its statistics, and a Golf game
 * given up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Deals each game through the menus and plays it with keys: the stock action, a legal move, an
 * illegal drop, undo and redo; then the won and no-moves endings and what they record.
 */
public class GameBoardTest {
  private GameCanvas canvas;

  @Before
  public void start() throws Exception {
    canvas = TestHost.start();
    // Seeds the shared random source so each run sees the same sequence.
    GameCanvas.random = new Random(7);
  }

  @After
  public void home() throws Exception {
    TestHost.home();
  }

  /** Stock pile of the modes whose stock has an action of its own, else -1. */
  private static int stockPile(int mode) {
    // play selects the top card of the returned pile as the stock action; mode 2 uses pile 1, the
    // five listed modes pile 0, and any other mode gets -1, which skips that step.
    switch (mode) {
      case 0: case 5: case 7: case 8: case 11:
        return 0;
      case 2:
        return 1;
      default:
        return -1;
    }
  }

  /** A legal move {source, index, destination, position} that the keys can make, or null. */
  private static int[] findMove(int stock) {
    // Returns the first hit in pile order: a card is pickable if it is unlinked in a kind 4 pile,
    // or is the top card, or is face up in a kind 1 pile, and it must pass isLegalTarget; the src
    // != stock test keeps the stock out.
    Navigator nav = GameCanvas.getNavigator();
    for (int src = 0; src < nav.pileTotal; src++) {
      for (int i = 0; i < nav.getMaxLength(src) && src != stock; i++) {
        boolean reachable = nav.getPileKind(src) == 4 ? !nav.isLinkedAt(src, i)
            : i == nav.getTopIndex(src) || (nav.getPileKind(src) == 1 && nav.isFaceUpAt(src, i));
        if (nav.pileCards[src][i] == -1 || !reachable || !nav.isLegalTarget(src, i)) {
          continue;
        }
        for (int dst = 0; dst < nav.pileTotal; dst++) {
          for (int k = nav.getPileKind(dst) == 4 ? 0 : nav.getTopIndex(dst); k < nav.getMaxLength(dst); k++) {
            // A kind 4 slot must hold a card to be a target, while other piles are tried only at
            // their top index, even when it is empty.
            if ((nav.getPileKind(dst) != 4 || nav.pileCards[dst][k] != -1) && nav.allowsMoveByMode(src, i, dst, k)) {
              return new int[] { src, i, dst, k };
            }
            if (nav.getPileKind(dst) != 4) {
              break;
            }
          }
        }
      }
    }
    return null;
  }

  private static void makeMove(int[] move) throws Exception {
    GameBoard board = GameCanvas.getBoard();
    int moves = board.moves;
    TestHost.cursorTo(move[0], move[1]);
    TestHost.keys(TestHost.SELECT);
    // When the first SELECT leaves nothing held, that key alone made the move, so no drop follows.
    if (board.heldPile != -1) {
      TestHost.cursorTo(move[2], move[3]);
      TestHost.keys(TestHost.SELECT);
    }
    assertEquals(moves + 1, board.moves);
  }

  private void play(int level) throws Exception {
    TestHost.startGame(level);
    Navigator nav = GameCanvas.getNavigator();
    GameBoard board = GameCanvas.getBoard();
    assertEquals(level, nav.mode);
    assertEquals(0, board.moves);
    int stock = stockPile(level);
    int[] move = null;
    // Up to four rounds of stock action plus search; without a stock pile the later rounds search
    // the same unchanged piles.
    for (int deals = 0; move == null && deals < 4; deals++) {
      if (stock != -1) {
        int[][] dealt = TestHost.piles();
        TestHost.cursorTo(stock, nav.getTopIndex(stock));
        TestHost.keys(TestHost.SELECT);
        assertFalse("stock action", Arrays.deepEquals(dealt, TestHost.piles()));
      }
      move = findMove(stock);
    }
    assertNotNull("a legal move", move);
    int[][] before = TestHost.piles();
    makeMove(move);
    int[][] after = TestHost.piles();
    assertFalse(Arrays.deepEquals(before, after));
    // Board menu entry 1 must restore the piles from before the move, and entry 2 the piles after
    // it.
    TestHost.boardMenu(1);
    assertArrayEquals("undo", before, TestHost.piles());
    TestHost.boardMenu(2);
    assertArrayEquals("redo", after, TestHost.piles());
    TestHost.toMain();
    // Leaving for the main menu stores the unfinished game.
    assertTrue(canvas.hasSavedBoard());
  }

  @Test public void klondike() throws Exception { play(0); }
  @Test public void freeCell() throws Exception { play(1); }
  @Test public void pyramid() throws Exception { play(2); }
  @Test public void yukon() throws Exception { play(3); }
  @Test public void carousel() throws Exception { play(4); }
  @Test public void acesUp() throws Exception { play(5); }
  @Test public void golf() throws Exception { play(6); }
  @Test public void scorpion() throws Exception { play(7); }
  @Test public void spiderette() throws Exception { play(8); }
  @Test public void sirTommy() throws Exception { play(9); }
  @Test public void alaska() throws Exception { play(10); }
  @Test public void sixRows() throws Exception { play(11); }

  /** Three kings dealt onto the wastes and discarded: the empty stock then has nothing to redeal. */
  @Test
  public void pyramidRedealWithTheWastesPairedAwayDoesNothing() throws Exception {
    TestHost.startGame(2);
    Navigator nav = GameCanvas.getNavigator();
    nav.resetGame();
    // By the suit * 13 + rank numbering used in the win test, 51 and 12, 25, 38 are all rank 12
    // cards.
    TestHost.lay(0, 51);
    TestHost.lay(1, 12, 25, 38);
    TestHost.cursorTo(1, 2);
    TestHost.keys(TestHost.SELECT);
    for (int pile = 2; pile <= 4; pile++) {
      assertEquals(1, nav.getPileCount(pile));
      TestHost.cursorTo(pile, 0);
      TestHost.keys(TestHost.SELECT);
      TestHost.cursorTo(5, nav.getTopIndex(5));
      TestHost.keys(TestHost.SELECT);
    }
    assertEquals(3, nav.getPileCount(5));
    TestHost.cursorTo(1, nav.getTopIndex(1));
    TestHost.keys(TestHost.SELECT, TestHost.RIGHT);
    // One deal and three discards make the four moves; the last SELECT and RIGHT on the emptied
    // stock add none.
    assertEquals(4, GameCanvas.getBoard().moves);
  }

  @Test
  public void anIllegalDropChangesNothing() throws Exception {
    TestHost.startGame(1);
    Navigator nav = GameCanvas.getNavigator();
    nav.resetGame();
    TestHost.lay(8, 12, 6);
    TestHost.lay(9, 11);
    int[][] before = TestHost.piles();
    // Picks card 6 from pile 8 and drops it on card 11 in pile 9; the drop is refused, the hold
    // cleared and no move counted.
    TestHost.cursorTo(8, 1);
    TestHost.keys(TestHost.SELECT);
    assertEquals(8, GameCanvas.getBoard().heldPile);
    TestHost.cursorTo(9, 0);
    TestHost.keys(TestHost.SELECT);
    assertEquals(-1, GameCanvas.getBoard().heldPile);
    assertEquals(0, GameCanvas.getBoard().moves);
    assertArrayEquals(before, TestHost.piles());
  }

  @Test
  public void aWinShowsTheDialogAndCountsTheGame() throws Exception {
    TestHost.startGame(0);
    Navigator nav = GameCanvas.getNavigator();
    nav.resetGame();
    // Foundations 2 to 5 get suits 0 to 3 in rank order, suit 3 stopping at rank 11, so card 51
    // alone is left on pile 6 and then dropped on index 11 of pile 5.
    for (int suit = 0; suit < 4; suit++) {
      for (int rank = 0; rank < (suit == 3 ? 12 : 13); rank++) {
        TestHost.lay(2 + suit, suit * 13 + rank);
      }
    }
    TestHost.lay(6, 51);
    TestHost.cursorTo(6, 0);
    TestHost.keys(TestHost.SELECT);
    TestHost.cursorTo(5, 11);
    TestHost.keys(TestHost.SELECT);
    GameBoard board = GameCanvas.getBoard();
    assertEquals(GameBoard.DIALOG_WON, board.dialogId);
    assertTrue(board.isFinished() && board.timerStopped);
    assertEquals(1, canvas.winsPerLevel[0]);
    assertEquals(1, canvas.gamesPerLevel[0]);
    assertEquals(1, canvas.streak);
    // That single drop is the whole game, so minMoves is 1.
    assertEquals(1, canvas.minMoves);
    assertTrue(canvas.bestTime >= 0);
    // One win reads as 10 here, not 100, so the figure is not simply wins over games played.
    assertEquals(10, canvas.recentWinPercent(0));
    assertFalse(canvas.hasSavedBoard());
    TestHost.keys(TestHost.SELECT);
    TestHost.waitFor(() -> canvas.screenId == 3);
    // After the dialog the game list focuses the level just played.
    assertEquals(0, canvas.getScreens().focusIndex);
  }

  @Test
  public void noMovesLeftGivesTheGameUp() throws Exception {
    // A running streak that giving up must reset.
    canvas.streak = 3;
    TestHost.startGame(6);
    Navigator nav = GameCanvas.getNavigator();
    nav.resetGame();
    TestHost.lay(0, 34, 18);
    TestHost.lay(8, 4);
    TestHost.cursorTo(0, 1);
    TestHost.keys(TestHost.SELECT);
    GameBoard board = GameCanvas.getBoard();
    assertEquals(GameBoard.DIALOG_STUCK, board.dialogId);
    assertEquals(3, nav.getPileCount(8) + nav.getPileCount(0));
    TestHost.keys(TestHost.DOWN, TestHost.DOWN, TestHost.SELECT);
    TestHost.waitFor(() -> canvas.screenId == 3);
    assertEquals(1, canvas.gamesPerLevel[6]);
    assertEquals(0, canvas.winsPerLevel[6]);
    assertEquals(0, canvas.streak);
    // Focus lands on the Golf entry, index 6.
    assertEquals(6, canvas.getScreens().focusIndex);
  }
}
