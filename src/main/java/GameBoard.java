/*
 * Runs one game of the card modes that Navigator drives. GameCanvas starts it with startGame and
 * then calls loadStep until it returns false, which leaves either a restored board or a new deal.
 * Each frame, update takes at most one queued key and routes it to the open dialog, the menu, or
 * the play handling, then recomputes timerStopped. Play keys move the cursor over the piles listed
 * in order and over the positions inside a pile. The select key picks up or moves cards through
 * Navigator. afterMove checks Navigator's rule value to show the won dialog or the no-moves menu,
 * and record writes results into GameCanvas's statistics. layout fills the pile coordinates that
 * cardPosition and draw rely on.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game being played: loads it step by step, lays out and draws any of Navigator's modes from
 * its cell kinds, turns keys into Navigator moves, and shows the in-game menu and dialogs.
 */
public final class GameBoard {
  /**
   * Set by startGame. While it is true, onHide does not save and update keeps the timer stopped.
   */
  public static boolean loading = false;
  
  public boolean repaintAll;
  
  /**
   * update turns this into the paused dialog only when the game is started, unfinished and has no
   * dialog or menu open, and clears the flag on every call either way.
   */
  public boolean pauseRequested;
  
  public boolean menuOpen;
  
  /**
   * update recomputes this every frame. It is true while loading, before start, after the end, or
   * while a menu or dialog is shown.
   */
  public boolean timerStopped = true;
  
  /** -1 none, else DIALOG_WON, DIALOG_STUCK, DIALOG_PAUSED or DIALOG_TIP. */
  public int dialogId = -1;
  
  public static final int DIALOG_WON = 0;
  
  public static final int DIALOG_STUCK = 1;
  
  public static final int DIALOG_PAUSED = 2;
  
  public static final int DIALOG_TIP = 3;
  
  /**
   * Indexed by rank - 1. Rank 10 is drawn as "10" instead of its letter.
   */
  private static final String RANKS = "A23456789TJQK";
  
  /**
   * Indexed by cardSuitBits >> 4. drawCard paints even indexes black and odd ones red.
   */
  private static final String SUITS = "SHCD";
  
  private GameCanvas canvas;
  
  private int level;
  
  private boolean tutorial;
  
  /**
   * When set, the final loadStep restores the saved board instead of dealing, and leave returns to
   * the main menu.
   */
  private boolean continued;
  
  private boolean started;
  
  private boolean finished;
  
  /**
   * Position of the next loadStep; startGame resets it to 0.
   */
  private int step;
  
  public int moves;
  
  public int cursorPile;
  
  /**
   * An index into pileCards of cursorPile, -1 on an empty pile, or -2 meaning unknown, which makes
   * moveCursor fall back to the top position.
   */
  public int cursorPos;
  
  /**
   * -1 when nothing is held. Otherwise the first select's pile, with heldPos as the card within
   * it.
   */
  public int heldPile = -1;
  
  private int heldPos;
  
  /**
   * Index into menuItems for both the in-game menu and the no-moves dialog.
   */
  private int focus;
  
  private int[] menuItems = new int[0];
  
  /**
   * Holds at most one action; a newer key overwrites an unprocessed one, and update consumes it.
   */
  private int pendingKey = -1;
  
  /**
   * The key still down, used by update to auto-repeat left and right; -1 after release.
   */
  private int heldKey = -1;
  
  private int heldFrames;
  
  /** Piles in the order the cursor visits them: top-card row first, then fans or pyramid. */
  private int[] order;
  
  /**
   * Indexed by pile number and filled by layout. For a pyramid this is its centre x, which
   * cardPosition offsets row by row.
   */
  private int[] pileX;
  
  private int[] pileY;
  
  private int cardW;
  
  private int cardH;
  
  /**
   * The lowest y a fan may reach; cardPosition squeezes fan spacing to stay above it.
   */
  private int fanBottom;
  
  public GameBoard(GameCanvas owner) {
    canvas = owner;
  }
  
  private static Navigator nav() {
    return GameCanvas.getNavigator();
  }
  
  public final boolean isFinished() {
    return finished;
  }
  
  /**
   * game is 0 to 11, or -1 to continue the saved one. The run loop then calls loadStep until it
   * returns false.
   */
  public final void startGame(int game) {
    // Resets step so the following loadStep starts at case 0; the game itself is chosen by the id
    // passed to loadStep.
    GameCanvas.playing = true;
    loading = true;
    continued = (game == -1);
    started = false;
    timerStopped = true;
    canvas.showLoading(4 + ResourceLoader.resCounts[2], true, 1);
    step = 0;
  }
  
  /**
   * One part of the load a call, id being the game, plus 12 for a tutorial. False when done or
   * cancelled by the back key.
   */
  public final boolean loadStep(int id) {
    // For example, id 14 gives level 2 as a tutorial.
    level = id % 12;
    tutorial = id >= 12;
    // Each call does one step and advances the counter, so steps 0 to 3 swap images, select the
    // game and apply settings before the board is built.
    switch (step++) {
      case 0:
        GameCanvas.getAssets().setMenuImages(false);
        break;
      case 1:
        GameCanvas.getAssets().setGameImages(true);
        break;
      case 2:
        canvas.selectIndex(level);
        break;
      case 3:
        applySettings();
        break;
      default:
        // A continued game keeps the elapsed time and move count read by loadState, because begin
        // does not reset them, while a new deal goes through restart, which does.
        if (continued) {
          canvas.loadBoard();
          begin();
        } else {
          nav().newDeal(level);
          restart();
        } 
        // Tutorials open on their tip dialog; every other game starts with no dialog.
        dialogId = tutorial ? DIALOG_TIP : -1;
        return false;
    } 
    // A true from tickLoading stops the run loop before the remaining steps.
    return !canvas.tickLoading();
  }
  
  /** The Draw option decides canFinish, the Undo option locked. */
  private final void applySettings() {
    nav().canFinish = canvas.drawOne;
    nav().locked = !canvas.undoEnabled;
  }
  
  private final void restart() {
    // Clears the clock and the move count and then calls begin; paths that restore a board call
    // begin directly.
    GameCanvas.elapsed = 0L;
    moves = 0;
    dialogId = -1;
    begin();
  }
  
  private final void begin() {
    started = true;
    finished = false;
    menuOpen = false;
    pauseRequested = false;
    heldPile = -1;
    pendingKey = -1;
    // Must run before the cursor is placed, since cursorPile is read from the order array that
    // layout builds.
    layout();
    // Starts on the last entry of order, which is the last fan or the pyramid when there is one;
    // the -2 position plus moveCursor(0) then picks that pile's top position.
    cursorPile = order[order.length - 1];
    cursorPos = -2;
    moveCursor(0);
  }
  
  /**
   * Sets a game up in one step, without the loading screen.
   */
  public final void prepareGame(int game) {
    level = game;
    tutorial = false;
    continued = false;
    canvas.selectIndex(game);
    // Unlike loadStep, this calls nav().deal() and does not call applySettings.
    nav().deal();
    restart();
  }
  
  public final void saveState(DataOutputStream out) throws Exception {
    // The fields must stay in the same order as loadState reads them. The first byte is level + 1,
    // which loadState reads and discards.
    out.writeByte(level + 1);
    out.writeLong(GameCanvas.elapsed);
    out.writeInt(moves);
    nav().save(out);
  }
  
  public final void loadState(DataInputStream in) throws Exception {
    in.readByte();
    GameCanvas.elapsed = in.readLong();
    moves = in.readInt();
    nav().load(in);
  }
  
  private final void saveGame() {
    canvas.saveBoard();
    canvas.savePreferences();
  }
  
  public final void onHide() {
    // Saves only on screen 6, the screen that GameScreen.startGame shows, and only for a started,
    // unfinished game that is not still loading.
    if (canvas.screenId == 6 && started && !finished && !loading)
      saveGame(); 
  }
  
  /**
   * Tears the game down, saving it first when keep is set and it is not over, and gives the
   * memory of the game images back to the menus.
   */
  public final void endGame(boolean keep) {
    if (keep && started && !finished)
      saveGame(); 
    started = false;
    menuOpen = false;
    dialogId = -1;
    heldPile = -1;
    timerStopped = true;
    // Releases the game images before the menu images are loaded back.
    GameCanvas.getAssets().setGameImages(false);
    GameCanvas.getAssets().setMenuImages(true);
  }
  
  /**
   * The way back mirrors GameCanvas.handleInterrupt: the game choice, the rules page of a
   * tutorial, or the main menu after Continue or toMain.
   */
  private final void leave(boolean toMain) {
    endGame(toMain);
    if (toMain || continued) {
      canvas.clearHistory();
      canvas.showScreen(2, 0, -1);
    } else if (tutorial) {
      canvas.showScreen(31, level, -1);
    } else {
      canvas.showScreen(3, -1, -1);
    } 
    GameCanvas.getSound().queue(1, -1);
  }
  
  private final void record(boolean won) {
    // finished is set even for tutorials, so giveUp cannot count the same game again; tutorials
    // stop here and leave the statistics alone.
    finished = true;
    if (tutorial)
      return; 
    canvas.pushResult(won);
    canvas.gamesPerLevel[level]++;
    canvas.gamesPlayed++;
    if (won) {
      canvas.winsPerLevel[level]++;
      canvas.streak++;
      // A negative bestTime means no best yet, and a minMoves of 0 means the same. For example, a
      // win in 95000 ms against a best of 120000 ms replaces it.
      if (canvas.bestTime < 0L || GameCanvas.elapsed < canvas.bestTime)
        canvas.bestTime = GameCanvas.elapsed; 
      if (canvas.minMoves == 0 || moves < canvas.minMoves)
        canvas.minMoves = moves; 
      canvas.totalTime += GameCanvas.elapsed;
    } else {
      canvas.streak = 0;
    } 
    // Clears the saved board so that Continue cannot resume a game that has already been scored.
    canvas.clearSavedBoard();
    canvas.savePreferences();
  }
  
  /**
   * A game left after at least one move, and not won, counts as given up.
   */
  private final void giveUp() {
    if (!finished && moves > 0)
      record(false); 
  }
  
  private final void newDeal() {
    // The current game counts as a loss if it had moves. The Draw and Undo options are read again
    // before the next deal.
    giveUp();
    canvas.selectIndex(level);
    applySettings();
    nav().newDeal(level);
    restart();
  }
  
  public final void handleKey(int action) {
    pendingKey = action;
    heldKey = action;
    heldFrames = 0;
  }
  
  public final void handleKeyRelease(int keyCode) {
    heldKey = -1;
  }
  
  public final void update(int frame) {
    if (pauseRequested && dialogId == -1 && started && !finished && !menuOpen)
      dialogId = DIALOG_PAUSED; 
    pauseRequested = false;
    // While left or right stays held, the action repeats on frames 9, 12, 15 and so on after the
    // press.
    if ((heldKey == 1002 || heldKey == 1003) && ++heldFrames > 8 && heldFrames % 3 == 0)
      pendingKey = heldKey; 
    int action = pendingKey;
    pendingKey = -1;
    // A dialog takes keys before the menu, and the menu before play; keys are dropped before the
    // game has started.
    if (started && action != -1)
      if (dialogId != -1) {
        dialogKey(action);
      } else if (menuOpen) {
        menuKey(action);
      } else {
        playKey(action);
      }  
    timerStopped = (loading || !started || finished || menuOpen || dialogId != -1);
  }
  
  private final void dialogKey(int action) {
    // In the won dialog any key leaves to the game choice. The no-moves dialog uses the menu keys.
    // The paused and tip dialogs close on any key.
    if (dialogId == DIALOG_WON) {
      leave(false);
    } else if (dialogId == DIALOG_STUCK) {
      menuKey(action);
    } else {
      dialogId = -1;
    } 
  }
  
  private final void openMenu(int dialog) {
    if (dialog == DIALOG_STUCK) {
      dialogId = DIALOG_STUCK;
      // Entries are str_main ids handled in menuAction. 70 undoes through rewindBack and is only
      // offered when Navigator can undo.
      menuItems = nav().canUndo() ? new int[] { 70, 57, 65 } : new int[] { 57, 65 };
    } else {
      menuOpen = true;
      // menuAction has no case for 55, so choosing it only closes the menu.
      int[] items = { 55, 70, 56, 57, 58 };
      int count = 0;
      for (int i = 0; i < 5; i++) {
        // Drops entry 1 (70) unless undo is possible and entry 2 (56) unless hasMore. Because
        // count never exceeds i, the compaction in place never overwrites an entry that has not
        // been read yet.
        if ((i != 1 || nav().canUndo()) && (i != 2 || nav().hasMore()))
          items[count++] = items[i]; 
      } 
      menuItems = new int[count];
      System.arraycopy(items, 0, menuItems, 0, count);
    } 
    focus = 0;
  }
  
  /** Keys of the in-game menu and of the no-moves dialog, which both list menuItems. */
  private final void menuKey(int action) {
    // 1009 closes the menu and the no-moves dialog alike. Up and down wrap: with 3 entries, up
    // from 0 gives (0 + 3 - 1) % 3 = 2.
    if (action == 1009) {
      menuOpen = false;
      dialogId = -1;
    } else if (action == 1000 || action == 1001) {
      focus = (focus + menuItems.length + ((action == 1000) ? -1 : 1)) % menuItems.length;
    } else if (action == 1004) {
      menuAction(menuItems[focus]);
    } 
  }
  
  private final void menuAction(int item) {
    // Both are closed before acting, so the chosen entry never leaves a panel open.
    menuOpen = false;
    dialogId = -1;
    switch (item) {
      case 70:
        nav().rewindBack();
        // History steps can change every pile, so the held card is dropped and the cursor is moved
        // back to a valid position.
        afterHistory();
        break;
      case 56:
        nav().advanceForward();
        afterHistory();
        break;
      case 57:
        newDeal();
        break;
      case 58:
        leave(true);
        break;
      case 65:
        // Counts the game as lost before leaving; leave(false) calls endGame(false), which does
        // not save the board.
        giveUp();
        leave(false);
        break;
    } 
  }
  
  private final void afterHistory() {
    heldPile = -1;
    moveCursor(0);
  }
  
  private final void playKey(int action) {
    switch (action) {
      case 1009:
        openMenu(-1);
        return;
      case 1002:
      case 1003:
        // Left and right cycle through order with wraparound. For example, with 5 piles, left from
        // index 0 goes to (0 + 5 - 1) % 5 = 4.
        for (int i = 0; i < order.length; i++) {
          if (order[i] == cursorPile) {
            cursorPile = order[(i + order.length + ((action == 1002) ? -1 : 1)) % order.length];
            break;
          } 
        } 
        cursorPos = -2;
        moveCursor(0);
        return;
      case 1000:
      case 1001:
        moveCursor((action == 1000) ? -1 : 1);
        return;
      case 1004:
        select();
        return;
    } 
  }
  
  /**
   * Positions the cursor may take in a pile: the uncovered cards of a pyramid, the face-up cards
   * of a fan, or the top card; -1 alone for an empty pile.
   */
  private final int[] positions(int pile) {
    // Pyramid cards count when not linked at their index. Other piles offer their top index, and
    // fans (kind 1) also offer every face-up card.
    Navigator navigator = nav();
    int length = navigator.getMaxLength(pile);
    int[] found = new int[length];
    int count = 0;
    int kind = navigator.getPileKind(pile);
    for (int i = 0; i < length; i++) {
      if (navigator.pileCards[pile][i] != -1)
        if ((kind == 4) ? !navigator.isLinkedAt(pile, i) : ((i == navigator.getTopIndex(pile)) || (kind == 1 && navigator.isFaceUpAt(pile, i))))
          found[count++] = i;  
    } 
    if (count == 0)
      return new int[] { -1 }; 
    int[] result = new int[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }
  
  /**
   * Steps the cursor within its pile; an unknown position goes to the top card.
   */
  private final void moveCursor(int delta) {
    // If cursorPos is not among the positions, index stays on the last one, which is the top.
    // Steps are clamped, not wrapped: with positions {3, 4, 5}, cursorPos 5 and delta +1, the
    // cursor stays on 5.
    int[] places = positions(cursorPile);
    int index = places.length - 1;
    for (int i = 0; i < places.length; i++) {
      if (places[i] == cursorPos)
        index = GameCanvas.maxOf(0, GameCanvas.minOf(places.length - 1, i + delta)); 
    } 
    cursorPos = places[index];
  }
  
  /**
   * Runs the mode's stock action on its stock pile; false when nothing moved.
   */
  private final boolean stockAction(int pile) {
    Navigator navigator = nav();
    switch (navigator.mode) {
      case 0:
        // In mode 0 pile 0 draws while it holds cards and otherwise calls tryMoveFromWaste; in
        // mode 2 pile 1 works the same way with tryMoveSpecial and tryRedeal.
        if (pile == 0)
          return (navigator.getPileCount(0) > 0) ? navigator.tryDrawOne(0) : navigator.tryMoveFromWaste(0); 
        break;
      case 2:
        if (pile == 1)
          return (navigator.getPileCount(1) > 0) ? navigator.tryMoveSpecial(0) : navigator.tryRedeal(0); 
        break;
      case 5:
      case 8:
      case 11:
        if (pile == 0)
          return navigator.tryDealRow(0); 
        break;
      case 7:
        if (pile == 0)
          return navigator.tryMoveSpecial(0); 
        break;
    } 
    return false;
  }
  
  private final boolean isStock(int pile) {
    int mode = nav().mode;
    // Matches the piles that stockAction handles: pile 1 in mode 2, and pile 0 in modes 0, 5, 7, 8
    // and 11.
    return (pile == ((mode == 2) ? 1 : 0) && (mode == 0 || mode == 2 || mode == 5 || mode == 7 || mode == 8 || mode == 11));
  }
  
  private final int targetIndex(int pile) {
    // On a pyramid the target is the card under the cursor; on any other pile it is the top index.
    return (nav().getPileKind(pile) == 4) ? cursorPos : nav().getTopIndex(pile);
  }
  
  private final void select() {
    Navigator navigator = nav();
    int pile = cursorPile;
    // First press with nothing held: a stock pile runs its action; a legal card moves at once when
    // Navigator finds a single non-pyramid target that the mode allows, and is picked up
    // otherwise.
    if (heldPile == -1) {
      if (isStock(pile)) {
        if (stockAction(pile))
          afterMove(); 
        return;
      } 
      if (cursorPos < 0 || !navigator.isLegalTarget(pile, cursorPos))
        return; 
      int target = navigator.findSingleTarget(pile, cursorPos);
      if (target != -1 && navigator.getPileKind(target) != 4 && navigator.allowsMoveByMode(pile, cursorPos, target, navigator.getTopIndex(target))) {
        navigator.moveCardMode(pile, cursorPos, target, navigator.getTopIndex(target));
        afterMove();
      } else {
        heldPile = pile;
        heldPos = cursorPos;
      } 
      return;
    } 
    int from = heldPile;
    // The held card is released before the move is tried, so a refused move also drops it.
    // Pressing again on the same card only cancels.
    heldPile = -1;
    if (from == pile && heldPos == cursorPos)
      return; 
    if (navigator.allowsMoveByMode(from, heldPos, pile, targetIndex(pile))) {
      navigator.moveCardMode(from, heldPos, pile, targetIndex(pile));
      afterMove();
    } 
  }
  
  private final void afterMove() {
    Navigator navigator = nav();
    // The move is counted before Navigator finishes its follow-up moves. The cursor then returns
    // to a top position, because the piles have changed.
    moves++;
    navigator.runUntilDone();
    if (navigator.trySpecial())
      navigator.runUntilDone(); 
    cursorPos = -2;
    moveCursor(0);
    int result = navigator.getRuleValue();
    // A rule value of 1 scores a win and opens the won dialog; a value of 2 opens the no-moves
    // menu.
    if (result == 1) {
      record(true);
      dialogId = DIALOG_WON;
      GameCanvas.getSound().queue(2, 1);
    } else if (result == 2) {
      openMenu(DIALOG_STUCK);
    } 
  }
  
  public static final String formatTime(long millis) {
    long seconds = millis / 1000L;
    // For example, 125000 ms is 125 seconds, shown as "2:05".
    return (seconds / 60L) + ((seconds % 60L < 10L) ? ":0" : ":") + (seconds % 60L);
  }
  
  /**
   * Places the piles: a pyramid across the top with the other piles in a row below it, or the
   * top-card piles in a row above the fans; columns and fans shrink to fit the screen.
   */
  private final void layout() {
    Navigator navigator = nav();
    int count = navigator.pileTotal;
    order = new int[count];
    pileX = new int[count];
    pileY = new int[count];
    int rowPiles = 0;
    int fans = 0;
    boolean pyramid = false;
    for (int pile = 0; pile < count; pile++) {
      int kind = navigator.getPileKind(pile);
      if (kind == 1) {
        fans++;
      } else if (kind == 4) {
        pyramid = true;
      } else {
        rowPiles++;
      } 
    } 
    int width = GameCanvas.width;
    // The columns fit the wider of the row and the fans, and a pyramid's seven-card base counts as
    // a row of 7. For example, width 176 with 6 row piles and 7 fans gives column 25, cardW
    // min(23, 24) = 23 and cardH 30.
    int column = width / GameCanvas.maxOf(pyramid ? 7 : rowPiles, fans);
    cardW = GameCanvas.minOf(column - 2, 24);
    cardH = cardW * 4 / 3;
    int top = 14;
    // With a pyramid, the row goes below its seven rows: row 6 starts 6 * cardH / 2 below the top
    // and is cardH tall, and 4 pixels of gap follow.
    int rowY = pyramid ? (top + 6 * cardH / 2 + cardH + 4) : top;
    int fanY = pyramid ? top : (top + cardH + 4);
    fanBottom = GameCanvas.height - 14;
    int rowIndex = 0;
    int fanIndex = 0;
    int rowOrder = 0;
    // fanOrder starts after the row piles, which puts the row piles first in order.
    int fanOrder = rowPiles;
    for (int pile = 0; pile < count; pile++) {
      int kind = navigator.getPileKind(pile);
      if (kind == 4) {
        order[fanOrder++] = pile;
        pileX[pile] = width / 2;
        pileY[pile] = fanY;
      } else if (kind == 1) {
        order[fanOrder++] = pile;
        // Centres the fans as a block. With width 176, 7 fans and column 25, the block starts at
        // (176 - 175) / 2 = 0, and each card sits (25 - 23) / 2 = 1 pixel into its column.
        pileX[pile] = (width - fans * column) / 2 + fanIndex++ * column + (column - cardW) / 2;
        pileY[pile] = fanY;
      } else {
        order[rowOrder++] = pile;
        pileX[pile] = (width - rowPiles * column) / 2 + rowIndex++ * column + (column - cardW) / 2;
        pileY[pile] = rowY;
      } 
    } 
  }
  
  private final int[] cardPosition(int pile, int index) {
    Navigator navigator = nav();
    int x = pileX[pile];
    int y = pileY[pile];
    int kind = navigator.getPileKind(pile);
    if (kind == 4) {
      int row = 0;
      // Finds the pyramid row from triangular numbers: index 4 lies in row 2 (indexes 3 to 5), in
      // column 4 - 3 = 1, and each row drops by half a card.
      while ((row + 1) * (row + 2) / 2 <= index)
        row++; 
      int column = index - row * (row + 1) / 2;
      int spacing = cardW + 2;
      return new int[] { x - (row + 1) * spacing / 2 + column * spacing + 1, y + row * cardH / 2 };
    } 
    if (kind != 1 || index <= 0)
      return new int[] { x, y }; 
    int down = 0;
    int up = 0;
    int count = navigator.getPileCount(pile);
    // Counts the face-down and face-up cards below the top card of the fan, since those set the
    // spacing.
    for (int i = 0; i < count - 1; i++) {
      if (navigator.isFaceUpAt(pile, i)) {
        up++;
      } else {
        down++;
      } 
    } 
    int room = fanBottom - y - cardH;
    int upStep = 12;
    int downStep = 4;
    // Shrinks the steps when the fan would pass fanBottom. For example, room 100 with 5 down and
    // 10 up needs 140: downStep stays min(4, 100 / 15) = 4 and upStep becomes (100 - 20) / 10 = 8.
    if (down * downStep + up * upStep > room) {
      downStep = GameCanvas.minOf(downStep, room / GameCanvas.maxOf(1, down + up));
      upStep = (room - down * downStep) / GameCanvas.maxOf(1, up);
    } 
    for (int i = 0; i < index; i++)
      y += navigator.isFaceUpAt(pile, i) ? upStep : downStep; 
    return new int[] { x, y };
  }
  
  private final void drawCard(Graphics g, int x, int y, int card) {
    Navigator navigator = nav();
    // Face-down cards draw only the back pattern.
    if (!navigator.cardFaceUp[card]) {
      g.setColor(0x2040a0);
      g.fillRect(x, y, cardW, cardH);
      g.setColor(0xffffff);
      g.drawRect(x, y, cardW - 1, cardH - 1);
      g.drawRect(x + 2, y + 2, cardW - 5, cardH - 5);
      return;
    } 
    g.setColor(0xffffff);
    g.fillRect(x, y, cardW, cardH);
    g.setColor(0);
    g.drawRect(x, y, cardW - 1, cardH - 1);
    int suit = navigator.cardSuitBits[card] >> 4;
    g.setColor((suit % 2 == 0) ? 0 : 0xd00000);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    int rank = navigator.cardRanks[card];
    g.drawString((rank == 10) ? "10" : RANKS.substring(rank - 1, rank), x + 2, y, Graphics.LEFT | Graphics.TOP);
    g.drawString(SUITS.substring(suit, suit + 1), x + cardW - 2, y + cardH, Graphics.RIGHT | Graphics.BOTTOM);
  }
  
  private final void drawPile(Graphics g, int pile) {
    Navigator navigator = nav();
    int[] position = cardPosition(pile, 0);
    g.setColor(0x40a060);
    // Non-pyramid piles get an outline at their base, so an empty pile is still visible.
    if (navigator.getPileKind(pile) != 4)
      g.drawRect(position[0], position[1], cardW - 1, cardH - 1); 
    int length = navigator.getMaxLength(pile);
    int kind = navigator.getPileKind(pile);
    for (int i = 0; i < length; i++) {
      int card = navigator.pileCards[pile][i];
      // Only fans and the pyramid show every card; other piles show their top card alone.
      if (card == -1 || (kind != 1 && kind != 4 && i != navigator.getTopIndex(pile)))
        continue; 
      position = cardPosition(pile, i);
      drawCard(g, position[0], position[1], card);
      // Highlights the held card and, in a fan, every card above it, since those move with it.
      if (pile == heldPile && (i == heldPos || (kind == 1 && i > heldPos))) {
        g.setColor(0x00c0ff);
        g.drawRect(position[0] + 1, position[1] + 1, cardW - 3, cardH - 3);
      } 
    } 
  }
  
  public final void draw(Graphics g) {
    int width = GameCanvas.width;
    g.setClip(0, 0, width, GameCanvas.height);
    g.setColor(0x006030);
    g.fillRect(0, 0, width, GameCanvas.height);
    if (!started)
      return; 
    for (int i = 0; i < order.length; i++)
      drawPile(g, order[i]); 
    // An empty pile has cursorPos -1, so the cursor frame is drawn at index 0.
    int[] cursor = cardPosition(cursorPile, GameCanvas.maxOf(cursorPos, 0));
    g.setColor(0xffff00);
    g.drawRect(cursor[0] - 1, cursor[1] - 1, cardW + 1, cardH + 1);
    g.drawRect(cursor[0] - 2, cursor[1] - 2, cardW + 3, cardH + 3);
    BitmapFont[] fonts = GameCanvas.getAssets().getFonts();
    StringTable stringTable = GameCanvas.getAssets().getStringTables()[0];
    fonts[2].drawAligned(g, StringTable.format(stringTable.get(59), new Object[] { new Integer(moves) }), 2, 0, Graphics.LEFT | Graphics.TOP);
    if (canvas.showTimer)
      fonts[2].drawAligned(g, formatTime(GameCanvas.getElapsed()), width - 2, 0, Graphics.RIGHT | Graphics.TOP); 
    GameScreen.drawSoftKeys(g, -1, 65);
    // The no-moves dialog shares the menu's panel, which lists menuItems because the text is null.
    if (menuOpen || dialogId == DIALOG_STUCK) {
      drawPanel(g, (dialogId == DIALOG_STUCK) ? stringTable.get(62) : stringTable.get(65), null);
    } else if (dialogId == DIALOG_WON) {
      drawPanel(g, stringTable.get(60), StringTable.format(stringTable.get(61), new Object[] { formatTime(GameCanvas.getElapsed()), new Integer(moves) }));
    } else if (dialogId == DIALOG_PAUSED) {
      drawPanel(g, stringTable.get(63), stringTable.get(64));
    } else if (dialogId == DIALOG_TIP) {
      drawPanel(g, stringTable.get(66), GameCanvas.getAssets().getStringTables()[2].get(level));
    } 
  }
  
  /**
   * A centred panel with a title and either wrapped text or the current menu items.
   */
  private final void drawPanel(Graphics g, String title, String text) {
    BitmapFont[] fonts = GameCanvas.getAssets().getFonts();
    StringTable stringTable = GameCanvas.getAssets().getStringTables()[0];
    int width = GameCanvas.width;
    int lineHeight = fonts[2].lineHeight + 2;
    String[] lines = (text == null) ? new String[0] : fonts[2].wrapText(text, width - 28);
    // Without text, the rows are the menu entries and the focused one uses font 0. For example, 3
    // rows at lineHeight 12 give a panel (3 + 1) * 12 + 16 = 64 pixels high.
    int rows = (text == null) ? menuItems.length : lines.length;
    int height = (rows + 1) * lineHeight + 16;
    int top = (GameCanvas.height - height) / 2;
    GameScreen.drawFrame(g, 8, top, width - 16, height, 0);
    fonts[3].drawAligned(g, title, width / 2, top + 6, Graphics.HCENTER | Graphics.TOP);
    for (int i = 0; i < rows; i++) {
      int y = top + 8 + (i + 1) * lineHeight;
      if (text != null) {
        fonts[2].drawAligned(g, lines[i], width / 2, y, Graphics.HCENTER | Graphics.TOP);
      } else {
        fonts[(i == focus) ? 0 : 2].drawAligned(g, stringTable.get(menuItems[i]), width / 2, y, Graphics.HCENTER | Graphics.TOP);
      } 
    } 
  }
}
