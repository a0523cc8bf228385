import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The menu screens: intro, main menu, game choice, options, players, statistics, confirm,
 * message and help. Items are string ids of str_main, so the selected id says what to do.
 */
public final class GameScreen implements CommandListener {
  public static int softKeyX = 2;
  
  public static int softKeyY = GameCanvas.height - 3;
  
  public int screenId = -1;
  
  public int focusIndex;
  
  public int pageIndex;
  
  private int param;
  
  private int title;
  
  private int[] items = new int[0];
  
  private String[] labels = new String[0];
  
  private String[] lines = null;
  
  private int scroll;
  
  private int leftKey;
  
  private int rightKey;
  
  private int pendingKey = -1;
  
  private int heldKey = -1;
  
  private int heldFrames;
  
  private int timer;
  
  private int introFrame;
  
  private boolean deleting;
  
  private int deleteSlot;
  
  private TextBox nameBox;
  
  private static GameCanvas canvas() {
    return GameCanvas.instance;
  }
  
  private static String text(int paramInt) {
    return GameCanvas.getAssets().getStringTables()[0].get(paramInt);
  }
  
  private static String format(int paramInt, Object paramObject) {
    return StringTable.format(text(paramInt), new Object[] { paramObject });
  }
  
  /**
   * Last loading step: loads the intro and menu packs and shows the intro. True means the back
   * key cancelled the load.
   */
  public final boolean canStart() {
    if (GameCanvas.getAssets().loadIntroResources(true))
      return true; 
    canvas().showScreen(1, 0, -1);
    return false;
  }
  
  public final void resetState() {
    screenId = 1;
    timer = 0;
    introFrame = 0;
    pendingKey = -1;
    GameCanvas.getAds().queue(0, 1);
  }
  
  /**
   * Intro clock: the animation steps every 12 frames while it has frames, and after about two
   * seconds the intro ends by itself.
   */
  public final void updateTimers() {
    timer++;
    if (timer % 12 == 0)
      try {
        GameCanvas.getAssets().getIntroFrame(introFrame + 1, 0);
        introFrame++;
      } catch (Exception exception) {} 
    if (timer > 50)
      endIntro(); 
  }
  
  private final void endIntro() {
    GameCanvas.getAssets().loadIntroResources(false);
    GameCanvas.getAds().queue(1, -1);
    canvas().clearHistory();
    canvas().showScreen(2, 0, -1);
  }
  
  private final void setList(int paramInt1, int[] paramArrayOfint, int paramInt2, int paramInt3) {
    title = paramInt1;
    items = paramArrayOfint;
    labels = new String[paramArrayOfint.length];
    for (int i = 0; i < paramArrayOfint.length; i++)
      labels[i] = text(paramArrayOfint[i]); 
    lines = null;
    scroll = 0;
    leftKey = paramInt2;
    rightKey = paramInt3;
    if (focusIndex >= items.length)
      focusIndex = items.length - 1; 
    if (focusIndex < 0)
      focusIndex = 0; 
  }
  
  private final void setText(int paramInt1, String paramString, int paramInt2) {
    setList(paramInt1, new int[0], paramInt2, 21);
    lines = GameCanvas.getAssets().getFonts()[2].wrapText(paramString, GameCanvas.width - 12);
  }
  
  private final void enter(int paramInt1, int paramInt2) {
    screenId = paramInt1;
    param = paramInt2;
    focusIndex = 0;
    deleting = false;
  }
  
  public final void buildScreen(int paramInt1, int paramInt2) {
    enter(paramInt1, paramInt2);
    if (paramInt1 == 2) {
      if (canvas().hasSavedBoard()) {
        setList(69, new int[] { 13, 14, 15, 16, 17, 18, 19 }, 20, -1);
      } else {
        setList(69, new int[] { 13, 15, 16, 17, 18, 19 }, 20, -1);
      } 
    } else {
      setList(67, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, 20, 21);
      focusIndex = (paramInt2 == -1) ? canvas().defaultLevel : paramInt2;
    } 
  }
  
  public final void buildSubScreen(int paramInt1, int paramInt2) {
    enter(paramInt1, paramInt2);
    setList(-1, new int[] { 22, 23 }, 20, 21);
    String str = text(paramInt2);
    if (paramInt2 == 40)
      str = format(40, canvas().slotNames[deleteSlot]); 
    lines = GameCanvas.getAssets().getFonts()[2].wrapText(str, GameCanvas.width - 12);
  }
  
  public final void buildMenu(int paramInt1, int paramInt2) {
    GameCanvas gameCanvas = canvas();
    enter(paramInt1, paramInt2);
    if (paramInt1 == 10) {
      setList(16, new int[] { 24, 25, 26, 27 }, 20, 21);
      labels[0] = format(24, text(gameCanvas.showHelp ? 28 : 29));
      labels[1] = format(25, text(gameCanvas.drawOne ? 30 : 31));
      labels[2] = format(26, text(gameCanvas.undoEnabled ? 28 : 29));
      labels[3] = format(27, text(gameCanvas.showTimer ? 28 : 29));
    } else if (paramInt1 == 11) {
      int[] arrayOfInt = new int[gameCanvas.slotCount + 2];
      for (int i = 0; i < gameCanvas.slotCount; i++)
        arrayOfInt[i] = 128; 
      arrayOfInt[gameCanvas.slotCount] = 32;
      arrayOfInt[gameCanvas.slotCount + 1] = 33;
      setList(17, arrayOfInt, 20, 21);
      for (int j = 0; j < gameCanvas.slotCount; j++)
        labels[j] = ((j == gameCanvas.currentSlot) ? "* " : "  ") + gameCanvas.slotNames[j]; 
    } else {
      pageIndex = paramInt2;
      setList(15, new int[0], 50, 21);
      buildStatistics();
    } 
  }
  
  /**
   * Page 0 holds the current player's totals, pages 1 to 12 one game each.
   */
  private final void buildStatistics() {
    GameCanvas gameCanvas = canvas();
    if (pageIndex == 0) {
      int i = gameCanvas.totalGames();
      int j = gameCanvas.totalWins();
      lines = new String[] { gameCanvas.slotNames[gameCanvas.currentSlot] + ": " + text(52), 
          format(42, new Integer(i)), format(43, new Integer(j)), 
          format(44, ((i > 0) ? (j * 100 / i) : 0) + "%"), format(45, new Integer(gameCanvas.streak)), 
          format(46, gameCanvas.recentWinPercent(0) + "%"), 
          format(47, (gameCanvas.bestTime < 0L) ? "-" : GameBoard.formatTime(gameCanvas.bestTime)), 
          format(48, new Integer(gameCanvas.minMoves)), format(49, new Integer(gameCanvas.countPlayedLevels())) };
    } else {
      lines = new String[] { text(pageIndex), format(42, new Integer(gameCanvas.gamesPerLevel[pageIndex - 1])), 
          format(43, new Integer(gameCanvas.winsPerLevel[pageIndex - 1])) };
    } 
  }
  
  public final void buildInfoScreen(int paramInt1, int paramInt2) {
    enter(paramInt1, paramInt2);
    setText(-1, text(paramInt2), 35);
  }
  
  public final void buildHelpScreen(int paramInt1, int paramInt2) {
    enter(paramInt1, paramInt2);
    StringTable stringTable = GameCanvas.getAssets().getStringTables()[1];
    if (paramInt1 == 30) {
      setList(18, new int[] { 53, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, 20, 21);
    } else if (paramInt1 == 31) {
      setText(1 + paramInt2, stringTable.get(paramInt2), 54);
    } else {
      setText(53, stringTable.get(12), -1);
    } 
  }
  
  public final void queueKey(int paramInt1, int paramInt2) {
    pendingKey = paramInt1;
    heldKey = paramInt1;
    heldFrames = 0;
  }
  
  public final void resetInput() {
    heldKey = -1;
    heldFrames = 0;
  }
  
  public final void onShow() {
    pendingKey = -1;
    resetInput();
  }
  
  /**
   * Up and down held for a while repeat, so long lists and texts scroll.
   */
  public final void tick() {
    if (heldKey == 1000 || heldKey == 1001) {
      heldFrames++;
      if (heldFrames > 8 && heldFrames % 3 == 0)
        pendingKey = heldKey; 
    } 
  }
  
  public final void processKey() {
    int i = pendingKey;
    pendingKey = -1;
    if (i == -1)
      return; 
    GameCanvas gameCanvas = canvas();
    if (screenId == 1) {
      endIntro();
      return;
    } 
    if (screenId == 20) {
      gameCanvas.popScreen(true);
      return;
    } 
    switch (i) {
      case 1000:
        if (lines != null && items.length == 0) {
          scroll = GameCanvas.maxOf(scroll - 1, 0);
        } else if (items.length > 0) {
          focusIndex = (focusIndex + items.length - 1) % items.length;
        } 
        return;
      case 1001:
        if (lines != null && items.length == 0) {
          scroll = GameCanvas.minOf(scroll + 1, GameCanvas.maxOf(lines.length - 1, 0));
        } else if (items.length > 0) {
          focusIndex = (focusIndex + 1) % items.length;
        } 
        return;
      case 1002:
      case 1003:
        if (screenId == 13) {
          pageIndex = (pageIndex + ((i == 1002) ? 12 : 1)) % 13;
          buildStatistics();
        } 
        return;
      case 1009:
        if (deleting) {
          buildMenu(11, 0);
        } else if (screenId != 2) {
          gameCanvas.popScreen(true);
        } 
        return;
      case 1004:
        select(gameCanvas);
        return;
    } 
  }
  
  private final void select(GameCanvas paramGameCanvas) {
    switch (screenId) {
      case 31:
        startGame(paramGameCanvas, param, true);
        return;
      case 13:
        paramGameCanvas.pushScreen(5, 51, true);
        return;
      case 5:
        if (focusIndex == 0)
          if (param == 51) {
            paramGameCanvas.resetState();
            paramGameCanvas.savePreferences();
          } else {
            paramGameCanvas.removeSlot(deleteSlot);
            paramGameCanvas.savePreferences();
          }  
        paramGameCanvas.popScreen(true);
        return;
      case 11:
        selectPlayer(paramGameCanvas);
        return;
    } 
    if (items.length == 0)
      return; 
    int i = items[focusIndex];
    switch (screenId) {
      case 2:
        selectMain(paramGameCanvas, i);
        return;
      case 3:
        startGame(paramGameCanvas, i - 1, false);
        return;
      case 10:
        if (i == 24) {
          paramGameCanvas.showHelp = !paramGameCanvas.showHelp;
          if (paramGameCanvas.showHelp) {
            GameCanvas.getAds().queue(1, -1);
          } else {
            GameCanvas.getAds().stop2();
          } 
        } else if (i == 25) {
          paramGameCanvas.drawOne = !paramGameCanvas.drawOne;
        } else if (i == 26) {
          paramGameCanvas.undoEnabled = !paramGameCanvas.undoEnabled;
        } else {
          paramGameCanvas.showTimer = !paramGameCanvas.showTimer;
        } 
        paramGameCanvas.savePreferences();
        int j = focusIndex;
        buildMenu(10, 0);
        focusIndex = j;
        return;
      case 30:
        if (i == 53) {
          paramGameCanvas.pushScreen(32, 0, true);
        } else {
          paramGameCanvas.pushScreen(31, i - 1, true);
        } 
        return;
    } 
  }
  
  private final void selectMain(GameCanvas paramGameCanvas, int paramInt) {
    switch (paramInt) {
      case 13:
        paramGameCanvas.pushScreen(3, -1, true);
        break;
      case 14:
        paramGameCanvas.pendingSelection = paramGameCanvas.savedState[0] - 1;
        paramGameCanvas.flipped = false;
        paramGameCanvas.showScreen(6, -1, -1);
        break;
      case 15:
        paramGameCanvas.pushScreen(13, 0, true);
        break;
      case 16:
        paramGameCanvas.pushScreen(10, 0, true);
        break;
      case 17:
        paramGameCanvas.pushScreen(11, 0, true);
        break;
      case 18:
        paramGameCanvas.pushScreen(30, 0, true);
        break;
      case 19:
        paramGameCanvas.pauseGame();
        GameCanvas.midlet.quit();
        break;
    } 
  }
  
  /**
   * The game takes the place of this screen in the history, so its end shows this screen again.
   */
  private final void startGame(GameCanvas paramGameCanvas, int paramInt, boolean paramBoolean) {
    paramGameCanvas.pendingSelection = paramInt;
    paramGameCanvas.flipped = paramBoolean;
    if (!paramBoolean)
      paramGameCanvas.defaultLevel = paramInt; 
    paramGameCanvas.showScreen(6, paramInt, -1);
  }
  
  private final void selectPlayer(GameCanvas paramGameCanvas) {
    int i = focusIndex;
    if (i < paramGameCanvas.slotCount) {
      if (!deleting) {
        paramGameCanvas.switchSlot(i, false);
        paramGameCanvas.savePreferences();
        buildMenu(11, 0);
        focusIndex = i;
      } else if (i == paramGameCanvas.currentSlot) {
        paramGameCanvas.pushScreen(20, 41, true);
      } else {
        deleteSlot = i;
        paramGameCanvas.pushScreen(5, 40, true);
      } 
    } else if (items[i] == 33) {
      deleting = true;
      title = 68;
    } else if (paramGameCanvas.slotCount >= 5) {
      paramGameCanvas.pushScreen(20, 39, true);
    } else {
      nameBox = new TextBox(text(34), "", 16, TextField.ANY);
      nameBox.addCommand(new Command(text(35), Command.OK, 1));
      nameBox.addCommand(new Command(text(36), Command.CANCEL, 2));
      nameBox.setCommandListener(this);
      Display.getDisplay(GameCanvas.midlet).setCurrent(nameBox);
    } 
  }
  
  /**
   * The name box's OK adds a player when the name is new and not empty; the new player starts
   * with fresh statistics and becomes the current one.
   */
  public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
    GameCanvas gameCanvas = canvas();
    Display.getDisplay(GameCanvas.midlet).setCurrent(gameCanvas);
    if (paramCommand.getCommandType() != Command.OK)
      return; 
    String str = nameBox.getString().trim();
    if (str.length() == 0) {
      gameCanvas.pushScreen(20, 37, true);
    } else if (gameCanvas.findSlot(str) != -1) {
      gameCanvas.pushScreen(20, 38, true);
    } else {
      gameCanvas.switchSlot(gameCanvas.addSlot(str, ""), true);
      gameCanvas.savePreferences();
      buildMenu(11, 0);
      focusIndex = gameCanvas.currentSlot;
    } 
  }
  
  public final boolean applyClip(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    return (paramGraphics.getClipWidth() > 0 && paramGraphics.getClipHeight() > 0);
  }
  
  /**
   * Style 1 draws the border alone; any other style fills the panel first.
   */
  public static final void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    if (paramInt5 != 1) {
      paramGraphics.setColor(0x203020);
      paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    } 
    paramGraphics.setColor(0xd0c080);
    paramGraphics.drawRect(paramInt1, paramInt2, paramInt3 - 1, paramInt4 - 1);
    paramGraphics.drawRect(paramInt1 + 1, paramInt2 + 1, paramInt3 - 3, paramInt4 - 3);
  }
  
  public static final void drawSoftKeys(Graphics paramGraphics, int paramInt1, int paramInt2) {
    BitmapFont bitmapFont = GameCanvas.getAssets().getFonts()[3];
    if (paramInt1 != -1)
      bitmapFont.drawAligned(paramGraphics, text(paramInt1), softKeyX, softKeyY, 36); 
    if (paramInt2 != -1)
      bitmapFont.drawAligned(paramGraphics, text(paramInt2), GameCanvas.width - softKeyX, softKeyY, 40); 
  }
  
  public final void paint(Graphics paramGraphics) {
    ResourceLoader resourceLoader = GameCanvas.getAssets();
    BitmapFont[] arrayOfBitmapFont = resourceLoader.getFonts();
    int i = GameCanvas.width;
    resourceLoader.loadImage(58).drawAligned(paramGraphics, i / 2, GameCanvas.height / 2, 3);
    if (screenId == 1) {
      for (int k = 0;; k++) {
        try {
          int[] arrayOfInt = resourceLoader.getIntroFrame(introFrame, k);
          resourceLoader.loadImage(arrayOfInt[0]).drawAligned(paramGraphics, arrayOfInt[1], arrayOfInt[2], 20);
        } catch (Exception exception) {
          break;
        } 
      } 
      arrayOfBitmapFont[0].drawAligned(paramGraphics, text(69), i / 2, 30, 17);
      return;
    } 
    drawFrame(paramGraphics, 0, 0, i, GameCanvas.height, 1);
    int j = 6;
    if (title != -1) {
      String str = deleting ? text(68) : text(title);
      if (screenId == 13 && pageIndex > 0)
        str = str + " " + pageIndex + "/12"; 
      arrayOfBitmapFont[3].drawAligned(paramGraphics, str, i / 2, j, 17);
      j += arrayOfBitmapFont[3].lineHeight + 6;
    } 
    if (screenId == 3)
      resourceLoader.loadImage(31).drawFrame(paramGraphics, i - 30, 4, focusIndex, 20); 
    int m = arrayOfBitmapFont[2].lineHeight + 1;
    int n = (GameCanvas.height - j - 20) / m;
    if (lines != null) {
      for (int k = scroll; k < lines.length && k - scroll < n; k++) {
        arrayOfBitmapFont[2].drawAligned(paramGraphics, lines[k], 6, j, 20);
        j += m;
      } 
      j += 4;
    } 
    int k1 = GameCanvas.maxOf(0, GameCanvas.minOf(focusIndex - n / 2, labels.length - n));
    for (int k = k1; k < labels.length && k - k1 < n; k++) {
      if (k == focusIndex) {
        paramGraphics.setColor(0x405030);
        paramGraphics.fillRect(4, j, i - 8, m);
      } 
      arrayOfBitmapFont[(k == focusIndex) ? 0 : 2].drawAligned(paramGraphics, labels[k], i / 2, j - 1, 17);
      j += m;
    } 
    drawSoftKeys(paramGraphics, leftKey, rightKey);
  }
}
