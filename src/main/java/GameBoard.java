import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game being played: loads it step by step, lays out and draws any of Navigator's modes from
 * its cell kinds, turns keys into Navigator moves, and shows the in-game menu and dialogs.
 */
public final class GameBoard {
  public static boolean loading = false;
  
  public boolean repaintAll;
  
  public boolean pauseRequested;
  
  public boolean menuOpen;
  
  public boolean timerStopped = true;
  
  /** -1 none, else DIALOG_WON, DIALOG_STUCK, DIALOG_PAUSED or DIALOG_TIP. */
  public int dialogId = -1;
  
  public static final int DIALOG_WON = 0;
  
  public static final int DIALOG_STUCK = 1;
  
  public static final int DIALOG_PAUSED = 2;
  
  public static final int DIALOG_TIP = 3;
  
  private static final String RANKS = "A23456789TJQK";
  
  private static final String SUITS = "SHCD";
  
  private GameCanvas canvas;
  
  private int level;
  
  private boolean tutorial;
  
  private boolean continued;
  
  private boolean started;
  
  private boolean finished;
  
  private int step;
  
  public int moves;
  
  public int cursorPile;
  
  public int cursorPos;
  
  public int heldPile = -1;
  
  private int heldPos;
  
  private int focus;
  
  private int[] menuItems = new int[0];
  
  private int pendingKey = -1;
  
  private int heldKey = -1;
  
  private int heldFrames;
  
  /** Piles in the order the cursor visits them: top-card row first, then fans or pyramid. */
  private int[] order;
  
  private int[] pileX;
  
  private int[] pileY;
  
  private int cardW;
  
  private int cardH;
  
  private int fanBottom;
  
  public GameBoard(GameCanvas paramGameCanvas) {
    canvas = paramGameCanvas;
  }
  
  private static Navigator nav() {
    return GameCanvas.getNavigator();
  }
  
  public final boolean isFinished() {
    return finished;
  }
  
  /**
   * Param is the game, or -1 to continue the saved one. The run loop then calls loadStep until it
   * returns false.
   */
  public final void startGame(int paramInt) {
    GameCanvas.playing = true;
    loading = true;
    continued = (paramInt == -1);
    started = false;
    timerStopped = true;
    canvas.showLoading(4 + ResourceLoader.resCounts[2], true, 1);
    step = 0;
  }
  
  /**
   * One part of the load a call, id being the game, plus 12 for a tutorial. False when done or
   * cancelled by the back key.
   */
  public final boolean loadStep(int paramInt) {
    level = paramInt % 12;
    tutorial = paramInt >= 12;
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
        if (continued) {
          canvas.loadBoard();
          begin();
        } else {
          nav().handleTap(level);
          restart();
        } 
        dialogId = tutorial ? DIALOG_TIP : -1;
        return false;
    } 
    return !canvas.tickLoading();
  }
  
  /** The Draw option decides canFinish, the Undo option locked. */
  private final void applySettings() {
    nav().canFinish = canvas.drawOne;
    nav().locked = !canvas.undoEnabled;
  }
  
  private final void restart() {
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
    layout();
    cursorPile = order[order.length - 1];
    cursorPos = -2;
    moveCursor(0);
  }
  
  /**
   * Sets a game up in one step, without the loading screen.
   */
  public final void prepareGame(int paramInt) {
    level = paramInt;
    tutorial = false;
    continued = false;
    canvas.selectIndex(paramInt);
    nav().deal();
    restart();
  }
  
  public final void saveState(DataOutputStream paramDataOutputStream) throws Exception {
    paramDataOutputStream.writeByte(level + 1);
    paramDataOutputStream.writeLong(GameCanvas.elapsed);
    paramDataOutputStream.writeInt(moves);
    nav().save(paramDataOutputStream);
  }
  
  public final void loadState(DataInputStream paramDataInputStream) throws Exception {
    paramDataInputStream.readByte();
    GameCanvas.elapsed = paramDataInputStream.readLong();
    moves = paramDataInputStream.readInt();
    nav().load(paramDataInputStream);
  }
  
  private final void saveGame() {
    canvas.saveBoard();
    canvas.savePreferences();
  }
  
  public final void onHide() {
    if (canvas.screenId == 6 && started && !finished && !loading)
      saveGame(); 
  }
  
  /**
   * Tears the game down, saving it first when keep is set and it is not over, and gives the
   * memory of the game images back to the menus.
   */
  public final void endGame(boolean paramBoolean) {
    if (paramBoolean && started && !finished)
      saveGame(); 
    started = false;
    menuOpen = false;
    dialogId = -1;
    heldPile = -1;
    timerStopped = true;
    GameCanvas.getAssets().setGameImages(false);
    GameCanvas.getAssets().setMenuImages(true);
  }
  
  /**
   * The way back mirrors GameCanvas.handleInterrupt: the game choice, the rules page of a
   * tutorial, or the main menu after Continue or toMain.
   */
  private final void leave(boolean paramBoolean) {
    endGame(paramBoolean);
    if (paramBoolean || continued) {
      canvas.clearHistory();
      canvas.showScreen(2, 0, -1);
    } else if (tutorial) {
      canvas.showScreen(31, level, -1);
    } else {
      canvas.showScreen(3, -1, -1);
    } 
    GameCanvas.getAds().queue(1, -1);
  }
  
  private final void record(boolean paramBoolean) {
    finished = true;
    if (tutorial)
      return; 
    canvas.pushResult(paramBoolean);
    canvas.gamesPerLevel[level]++;
    canvas.gamesPlayed++;
    if (paramBoolean) {
      canvas.winsPerLevel[level]++;
      canvas.streak++;
      if (canvas.bestTime < 0L || GameCanvas.elapsed < canvas.bestTime)
        canvas.bestTime = GameCanvas.elapsed; 
      if (canvas.minMoves == 0 || moves < canvas.minMoves)
        canvas.minMoves = moves; 
      canvas.totalTime += GameCanvas.elapsed;
    } else {
      canvas.streak = 0;
    } 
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
    giveUp();
    canvas.selectIndex(level);
    applySettings();
    nav().handleTap(level);
    restart();
  }
  
  public final void handleKey(int paramInt) {
    pendingKey = paramInt;
    heldKey = paramInt;
    heldFrames = 0;
  }
  
  public final void handleKeyRelease(int paramInt) {
    heldKey = -1;
  }
  
  public final void update(int paramInt) {
    if (pauseRequested && dialogId == -1 && started && !finished && !menuOpen)
      dialogId = DIALOG_PAUSED; 
    pauseRequested = false;
    if ((heldKey == 1002 || heldKey == 1003) && ++heldFrames > 8 && heldFrames % 3 == 0)
      pendingKey = heldKey; 
    int i = pendingKey;
    pendingKey = -1;
    if (started && i != -1)
      if (dialogId != -1) {
        dialogKey(i);
      } else if (menuOpen) {
        menuKey(i);
      } else {
        playKey(i);
      }  
    timerStopped = (loading || !started || finished || menuOpen || dialogId != -1);
  }
  
  private final void dialogKey(int paramInt) {
    if (dialogId == DIALOG_WON) {
      leave(false);
    } else if (dialogId == DIALOG_STUCK) {
      menuKey(paramInt);
    } else {
      dialogId = -1;
    } 
  }
  
  private final void openMenu(int paramInt) {
    if (paramInt == DIALOG_STUCK) {
      dialogId = DIALOG_STUCK;
      menuItems = nav().canUndo() ? new int[] { 70, 57, 65 } : new int[] { 57, 65 };
    } else {
      menuOpen = true;
      int[] arrayOfInt = { 55, 70, 56, 57, 58 };
      int j = 0;
      for (int k = 0; k < 5; k++) {
        if ((k != 1 || nav().canUndo()) && (k != 2 || nav().hasMore()))
          arrayOfInt[j++] = arrayOfInt[k]; 
      } 
      menuItems = new int[j];
      System.arraycopy(arrayOfInt, 0, menuItems, 0, j);
    } 
    focus = 0;
  }
  
  /** Keys of the in-game menu and of the no-moves dialog, which both list menuItems. */
  private final void menuKey(int paramInt) {
    if (paramInt == 1009) {
      menuOpen = false;
      dialogId = -1;
    } else if (paramInt == 1000 || paramInt == 1001) {
      focus = (focus + menuItems.length + ((paramInt == 1000) ? -1 : 1)) % menuItems.length;
    } else if (paramInt == 1004) {
      menuAction(menuItems[focus]);
    } 
  }
  
  private final void menuAction(int paramInt) {
    menuOpen = false;
    dialogId = -1;
    switch (paramInt) {
      case 70:
        nav().rewindBack();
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
        giveUp();
        leave(false);
        break;
    } 
  }
  
  private final void afterHistory() {
    heldPile = -1;
    moveCursor(0);
  }
  
  private final void playKey(int paramInt) {
    switch (paramInt) {
      case 1009:
        openMenu(-1);
        return;
      case 1002:
      case 1003:
        for (int i = 0; i < order.length; i++) {
          if (order[i] == cursorPile) {
            cursorPile = order[(i + order.length + ((paramInt == 1002) ? -1 : 1)) % order.length];
            break;
          } 
        } 
        cursorPos = -2;
        moveCursor(0);
        return;
      case 1000:
      case 1001:
        moveCursor((paramInt == 1000) ? -1 : 1);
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
  private final int[] positions(int paramInt) {
    Navigator navigator = nav();
    int i = navigator.getMaxLength(paramInt);
    int[] arrayOfInt = new int[i];
    int j = 0;
    int k = navigator.getPileKind(paramInt);
    for (int m = 0; m < i; m++) {
      if (navigator.pileCards[paramInt][m] != -1)
        if ((k == 4) ? !navigator.isLinkedAt(paramInt, m) : ((m == navigator.getTopIndex(paramInt)) || (k == 1 && navigator.isFaceUpAt(paramInt, m))))
          arrayOfInt[j++] = m;  
    } 
    if (j == 0)
      return new int[] { -1 }; 
    int[] arrayOfInt1 = new int[j];
    System.arraycopy(arrayOfInt, 0, arrayOfInt1, 0, j);
    return arrayOfInt1;
  }
  
  /**
   * Steps the cursor within its pile; an unknown position goes to the top card.
   */
  private final void moveCursor(int paramInt) {
    int[] arrayOfInt = positions(cursorPile);
    int i = arrayOfInt.length - 1;
    for (int j = 0; j < arrayOfInt.length; j++) {
      if (arrayOfInt[j] == cursorPos)
        i = GameCanvas.maxOf(0, GameCanvas.minOf(arrayOfInt.length - 1, j + paramInt)); 
    } 
    cursorPos = arrayOfInt[i];
  }
  
  /**
   * Runs the mode's stock action on its stock pile; false when nothing moved.
   */
  private final boolean stockAction(int paramInt) {
    Navigator navigator = nav();
    switch (navigator.mode) {
      case 0:
        if (paramInt == 0)
          return (navigator.getPileCount(0) > 0) ? navigator.tryDrawOne(0) : navigator.tryMoveFromWaste(0); 
        break;
      case 2:
        if (paramInt == 1)
          return (navigator.getPileCount(1) > 0) ? navigator.tryMoveSpecial(0) : navigator.tryHintMove(0); 
        break;
      case 5:
      case 8:
      case 11:
        if (paramInt == 0)
          return navigator.tryAutoFinish(0); 
        break;
      case 7:
        if (paramInt == 0)
          return navigator.tryMoveSpecial(0); 
        break;
    } 
    return false;
  }
  
  private final boolean isStock(int paramInt) {
    int i = nav().mode;
    return (paramInt == ((i == 2) ? 1 : 0) && (i == 0 || i == 2 || i == 5 || i == 7 || i == 8 || i == 11));
  }
  
  private final int targetIndex(int paramInt) {
    return (nav().getPileKind(paramInt) == 4) ? cursorPos : nav().getTopIndex(paramInt);
  }
  
  private final void select() {
    Navigator navigator = nav();
    int i = cursorPile;
    if (heldPile == -1) {
      if (isStock(i)) {
        if (stockAction(i))
          afterMove(); 
        return;
      } 
      if (cursorPos < 0 || !navigator.isLegalTarget(i, cursorPos))
        return; 
      int j = navigator.findSingleTarget(i, cursorPos);
      if (j != -1 && navigator.getPileKind(j) != 4 && navigator.allowsMoveByMode(i, cursorPos, j, navigator.getTopIndex(j))) {
        navigator.moveCardMode(i, cursorPos, j, navigator.getTopIndex(j));
        afterMove();
      } else {
        heldPile = i;
        heldPos = cursorPos;
      } 
      return;
    } 
    int k = heldPile;
    heldPile = -1;
    if (k == i && heldPos == cursorPos)
      return; 
    if (navigator.allowsMoveByMode(k, heldPos, i, targetIndex(i))) {
      navigator.moveCardMode(k, heldPos, i, targetIndex(i));
      afterMove();
    } 
  }
  
  private final void afterMove() {
    Navigator navigator = nav();
    moves++;
    navigator.runUntilDone();
    if (navigator.trySpecial())
      navigator.runUntilDone(); 
    cursorPos = -2;
    moveCursor(0);
    int i = navigator.getRuleValue();
    if (i == 1) {
      record(true);
      dialogId = DIALOG_WON;
      GameCanvas.getAds().queue(2, 1);
    } else if (i == 2) {
      openMenu(DIALOG_STUCK);
    } 
  }
  
  public static final String formatTime(long paramLong) {
    long l = paramLong / 1000L;
    return (l / 60L) + ((l % 60L < 10L) ? ":0" : ":") + (l % 60L);
  }
  
  /**
   * Places the piles: a pyramid across the top with the other piles in a row below it, or the
   * top-card piles in a row above the fans; columns and fans shrink to fit the screen.
   */
  private final void layout() {
    Navigator navigator = nav();
    int i = navigator.pileTotal;
    order = new int[i];
    pileX = new int[i];
    pileY = new int[i];
    int j = 0;
    int k = 0;
    boolean bool = false;
    for (int m = 0; m < i; m++) {
      int n = navigator.getPileKind(m);
      if (n == 1) {
        k++;
      } else if (n == 4) {
        bool = true;
      } else {
        j++;
      } 
    } 
    int w = GameCanvas.width;
    int i1 = w / GameCanvas.maxOf(bool ? 7 : j, k);
    cardW = GameCanvas.minOf(i1 - 2, 24);
    cardH = cardW * 4 / 3;
    int i2 = 14;
    int i3 = bool ? (i2 + 6 * cardH / 2 + cardH + 4) : i2;
    int i4 = bool ? i2 : (i2 + cardH + 4);
    fanBottom = GameCanvas.height - 14;
    int i5 = 0;
    int i6 = 0;
    int i7 = 0;
    int i8 = j;
    for (int m = 0; m < i; m++) {
      int n = navigator.getPileKind(m);
      if (n == 4) {
        order[i8++] = m;
        pileX[m] = w / 2;
        pileY[m] = i4;
      } else if (n == 1) {
        order[i8++] = m;
        pileX[m] = (w - k * i1) / 2 + i6++ * i1 + (i1 - cardW) / 2;
        pileY[m] = i4;
      } else {
        order[i7++] = m;
        pileX[m] = (w - j * i1) / 2 + i5++ * i1 + (i1 - cardW) / 2;
        pileY[m] = i3;
      } 
    } 
  }
  
  private final int[] cardPosition(int paramInt1, int paramInt2) {
    Navigator navigator = nav();
    int i = pileX[paramInt1];
    int j = pileY[paramInt1];
    int k = navigator.getPileKind(paramInt1);
    if (k == 4) {
      int m = 0;
      while ((m + 1) * (m + 2) / 2 <= paramInt2)
        m++; 
      int n = paramInt2 - m * (m + 1) / 2;
      int i1 = cardW + 2;
      return new int[] { i - (m + 1) * i1 / 2 + n * i1 + 1, j + m * cardH / 2 };
    } 
    if (k != 1 || paramInt2 <= 0)
      return new int[] { i, j }; 
    int i2 = 0;
    int i3 = 0;
    int i4 = navigator.getPileCount(paramInt1);
    for (int m = 0; m < i4 - 1; m++) {
      if (navigator.isFaceUpAt(paramInt1, m)) {
        i3++;
      } else {
        i2++;
      } 
    } 
    int i5 = fanBottom - j - cardH;
    int i6 = 12;
    int i7 = 4;
    if (i2 * i7 + i3 * i6 > i5) {
      i7 = GameCanvas.minOf(i7, i5 / GameCanvas.maxOf(1, i2 + i3));
      i6 = (i5 - i2 * i7) / GameCanvas.maxOf(1, i3);
    } 
    for (int m = 0; m < paramInt2; m++)
      j += navigator.isFaceUpAt(paramInt1, m) ? i6 : i7; 
    return new int[] { i, j };
  }
  
  private final void drawCard(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
    Navigator navigator = nav();
    if (!navigator.cardFaceUp[paramInt3]) {
      paramGraphics.setColor(0x2040a0);
      paramGraphics.fillRect(paramInt1, paramInt2, cardW, cardH);
      paramGraphics.setColor(0xffffff);
      paramGraphics.drawRect(paramInt1, paramInt2, cardW - 1, cardH - 1);
      paramGraphics.drawRect(paramInt1 + 2, paramInt2 + 2, cardW - 5, cardH - 5);
      return;
    } 
    paramGraphics.setColor(0xffffff);
    paramGraphics.fillRect(paramInt1, paramInt2, cardW, cardH);
    paramGraphics.setColor(0);
    paramGraphics.drawRect(paramInt1, paramInt2, cardW - 1, cardH - 1);
    int i = navigator.cardSuitBits[paramInt3] >> 4;
    paramGraphics.setColor((i % 2 == 0) ? 0 : 0xd00000);
    paramGraphics.setFont(Font.getFont(0, 1, 8));
    int j = navigator.cardRanks[paramInt3];
    paramGraphics.drawString((j == 10) ? "10" : RANKS.substring(j - 1, j), paramInt1 + 2, paramInt2, 20);
    paramGraphics.drawString(SUITS.substring(i, i + 1), paramInt1 + cardW - 2, paramInt2 + cardH, 40);
  }
  
  private final void drawPile(Graphics paramGraphics, int paramInt) {
    Navigator navigator = nav();
    int[] arrayOfInt = cardPosition(paramInt, 0);
    paramGraphics.setColor(0x40a060);
    if (navigator.getPileKind(paramInt) != 4)
      paramGraphics.drawRect(arrayOfInt[0], arrayOfInt[1], cardW - 1, cardH - 1); 
    int i = navigator.getMaxLength(paramInt);
    int j = navigator.getPileKind(paramInt);
    for (int k = 0; k < i; k++) {
      int m = navigator.pileCards[paramInt][k];
      if (m == -1 || (j != 1 && j != 4 && k != navigator.getTopIndex(paramInt)))
        continue; 
      arrayOfInt = cardPosition(paramInt, k);
      drawCard(paramGraphics, arrayOfInt[0], arrayOfInt[1], m);
      if (paramInt == heldPile && (k == heldPos || (j == 1 && k > heldPos))) {
        paramGraphics.setColor(0x00c0ff);
        paramGraphics.drawRect(arrayOfInt[0] + 1, arrayOfInt[1] + 1, cardW - 3, cardH - 3);
      } 
    } 
  }
  
  public final void draw(Graphics paramGraphics) {
    int i = GameCanvas.width;
    paramGraphics.setClip(0, 0, i, GameCanvas.height);
    paramGraphics.setColor(0x006030);
    paramGraphics.fillRect(0, 0, i, GameCanvas.height);
    if (!started)
      return; 
    for (int j = 0; j < order.length; j++)
      drawPile(paramGraphics, order[j]); 
    int[] arrayOfInt = cardPosition(cursorPile, GameCanvas.maxOf(cursorPos, 0));
    paramGraphics.setColor(0xffff00);
    paramGraphics.drawRect(arrayOfInt[0] - 1, arrayOfInt[1] - 1, cardW + 1, cardH + 1);
    paramGraphics.drawRect(arrayOfInt[0] - 2, arrayOfInt[1] - 2, cardW + 3, cardH + 3);
    BitmapFont[] arrayOfBitmapFont = GameCanvas.getAssets().getFonts();
    StringTable stringTable = GameCanvas.getAssets().getStringTables()[0];
    arrayOfBitmapFont[2].drawAligned(paramGraphics, StringTable.format(stringTable.get(59), new Object[] { new Integer(moves) }), 2, 0, 20);
    if (canvas.showTimer)
      arrayOfBitmapFont[2].drawAligned(paramGraphics, formatTime(GameCanvas.getElapsed()), i - 2, 0, 24); 
    GameScreen.drawSoftKeys(paramGraphics, -1, 65);
    if (menuOpen || dialogId == DIALOG_STUCK) {
      drawPanel(paramGraphics, (dialogId == DIALOG_STUCK) ? stringTable.get(62) : stringTable.get(65), null);
    } else if (dialogId == DIALOG_WON) {
      drawPanel(paramGraphics, stringTable.get(60), StringTable.format(stringTable.get(61), new Object[] { formatTime(GameCanvas.getElapsed()), new Integer(moves) }));
    } else if (dialogId == DIALOG_PAUSED) {
      drawPanel(paramGraphics, stringTable.get(63), stringTable.get(64));
    } else if (dialogId == DIALOG_TIP) {
      drawPanel(paramGraphics, stringTable.get(66), GameCanvas.getAssets().getStringTables()[2].get(level));
    } 
  }
  
  /**
   * A centred panel with a title and either wrapped text or the current menu items.
   */
  private final void drawPanel(Graphics paramGraphics, String paramString1, String paramString2) {
    BitmapFont[] arrayOfBitmapFont = GameCanvas.getAssets().getFonts();
    StringTable stringTable = GameCanvas.getAssets().getStringTables()[0];
    int i = GameCanvas.width;
    int j = arrayOfBitmapFont[2].lineHeight + 2;
    String[] arrayOfString = (paramString2 == null) ? new String[0] : arrayOfBitmapFont[2].wrapText(paramString2, i - 28);
    int k = (paramString2 == null) ? menuItems.length : arrayOfString.length;
    int m = (k + 1) * j + 16;
    int n = (GameCanvas.height - m) / 2;
    GameScreen.drawFrame(paramGraphics, 8, n, i - 16, m, 0);
    arrayOfBitmapFont[3].drawAligned(paramGraphics, paramString1, i / 2, n + 6, 17);
    for (int i1 = 0; i1 < k; i1++) {
      int i2 = n + 8 + (i1 + 1) * j;
      if (paramString2 != null) {
        arrayOfBitmapFont[2].drawAligned(paramGraphics, arrayOfString[i1], i / 2, i2, 17);
      } else {
        arrayOfBitmapFont[(i1 == focus) ? 0 : 2].drawAligned(paramGraphics, stringTable.get(menuItems[i1]), i / 2, i2, 17);
      } 
    } 
  }
}
