/*
 * Runs the menu side of the program. GameCanvas asks one of the build methods to set up a screen,
 * which fills the title, the item ids with their labels, wrapped text lines and the soft-key ids.
 * queueKey and tick feed a single pending action, and processKey turns it into scrolling, focus
 * moves, paging, back or select. select works by screenId and item id, moving between screens
 * through GameCanvas's push, pop and show calls and changing options or player slots. paint draws
 * the intro frames or the current list and text. New player names come through a TextBox whose
 * commands arrive in commandAction.
 */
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
  
  /**
   * Computed once, when the class initialises, from GameCanvas.height at that moment.
   */
  public static int softKeyY = GameCanvas.height - 3;
  
  /**
   * 1 is the intro and 20 a message that any key closes; processKey and select test these ids,
   * along with 2, 3, 5, 10, 11, 13, 30 and 31.
   */
  public int screenId = -1;
  
  public int focusIndex;
  
  public int pageIndex;
  
  /**
   * The screenParam from enter. Confirm screen 5 uses it to choose between reset (51) and delete,
   * and rules screen 31 uses it as the game.
   */
  private int param;
  
  private int title;
  
  /**
   * items holds str_main ids that select acts on, while labels holds the text drawn, which
   * buildMenu may reformat.
   */
  private int[] items = new int[0];
  
  private String[] labels = new String[0];
  
  /**
   * Null on pure lists. Otherwise the wrapped text, scrolled by up and down when there are no
   * items.
   */
  private String[] lines = null;
  
  private int scroll;
  
  /**
   * String ids for the soft-key labels; -1 draws nothing.
   */
  private int leftKey;
  
  private int rightKey;
  
  private int pendingKey = -1;
  
  private int heldKey = -1;
  
  private int heldFrames;
  
  private int timer;
  
  private int introFrame;
  
  /**
   * Set by the delete entry on the players screen: the next slot chosen is removed instead of
   * switched to, and the heading becomes text 68.
   */
  private boolean deleting;
  
  private int deleteSlot;
  
  private TextBox nameBox;
  
  private static GameCanvas canvas() {
    return GameCanvas.instance;
  }
  
  private static String text(int id) {
    return GameCanvas.getAssets().getStringTables()[0].get(id);
  }
  
  private static String format(int id, Object value) {
    return StringTable.format(text(id), new Object[] { value });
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
    GameCanvas.getSound().queue(0, 1);
  }
  
  /**
   * Intro clock: the animation steps every 12 frames while it has frames, and after about two
   * seconds the intro ends by itself.
   */
  public final void updateTimers() {
    timer++;
    // Every 12th frame it tries the next intro frame; an exception means there is none, so
    // introFrame stays on the last one.
    if (timer % 12 == 0)
      try {
        GameCanvas.getAssets().getIntroFrame(introFrame + 1, 0);
        introFrame++;
      } catch (Exception exception) {} 
    if (timer > 50)
      endIntro(); 
  }
  
  private final void endIntro() {
    // Releases the intro pack and clears history, so back cannot return to the intro.
    GameCanvas.getAssets().loadIntroResources(false);
    GameCanvas.getSound().queue(1, -1);
    canvas().clearHistory();
    canvas().showScreen(2, 0, -1);
  }
  
  private final void setList(int titleId, int[] ids, int left, int right) {
    title = titleId;
    items = ids;
    labels = new String[ids.length];
    for (int i = 0; i < ids.length; i++)
      labels[i] = text(ids[i]); 
    lines = null;
    scroll = 0;
    leftKey = left;
    rightKey = right;
    // Clamps focus into the list; an empty list gives -1 and then 0.
    if (focusIndex >= items.length)
      focusIndex = items.length - 1; 
    if (focusIndex < 0)
      focusIndex = 0; 
  }
  
  private final void setText(int titleId, String text, int left) {
    // Text screens have no items, and their right soft key is always 21.
    setList(titleId, new int[0], left, 21);
    lines = GameCanvas.getAssets().getFonts()[2].wrapText(text, GameCanvas.width - 12);
  }
  
  private final void enter(int id, int screenParam) {
    screenId = id;
    param = screenParam;
    focusIndex = 0;
    deleting = false;
  }
  
  public final void buildScreen(int id, int screenParam) {
    enter(id, screenParam);
    if (id == 2) {
      // Entry 14, which selectMain treats as Continue, is offered only when a saved board exists.
      if (canvas().hasSavedBoard()) {
        setList(69, new int[] { 13, 14, 15, 16, 17, 18, 19 }, 20, -1);
      } else {
        setList(69, new int[] { 13, 15, 16, 17, 18, 19 }, 20, -1);
      } 
    } else {
      setList(67, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, 20, 21);
      // Ids 1 to 12 are the twelve games, and select turns item n into game n - 1. The focus
      // starts on screenParam, or on the last game chosen when it is -1.
      focusIndex = (screenParam == -1) ? canvas().defaultLevel : screenParam;
    } 
  }
  
  public final void buildSubScreen(int id, int screenParam) {
    enter(id, screenParam);
    // Entry 22 sits at focus 0, which select on screen 5 takes as confirmation; message 40 is
    // filled with the name of the slot being deleted.
    setList(-1, new int[] { 22, 23 }, 20, 21);
    String message = text(screenParam);
    if (screenParam == 40)
      message = format(40, canvas().slotNames[deleteSlot]); 
    lines = GameCanvas.getAssets().getFonts()[2].wrapText(message, GameCanvas.width - 12);
  }
  
  public final void buildMenu(int id, int screenParam) {
    GameCanvas gameCanvas = canvas();
    enter(id, screenParam);
    if (id == 10) {
      setList(16, new int[] { 24, 25, 26, 27 }, 20, 21);
      // Each label becomes its option text filled with the current on/off or draw value.
      labels[0] = format(24, text(gameCanvas.soundEnabled ? 28 : 29));
      labels[1] = format(25, text(gameCanvas.drawOne ? 30 : 31));
      labels[2] = format(26, text(gameCanvas.undoEnabled ? 28 : 29));
      labels[3] = format(27, text(gameCanvas.showTimer ? 28 : 29));
    } else if (id == 11) {
      // One row per slot, all with id 128, followed by 32 (add) and 33 (delete); the current
      // slot's name is marked with "* ".
      int[] ids = new int[gameCanvas.slotCount + 2];
      for (int slot = 0; slot < gameCanvas.slotCount; slot++)
        ids[slot] = 128; 
      ids[gameCanvas.slotCount] = 32;
      ids[gameCanvas.slotCount + 1] = 33;
      setList(17, ids, 20, 21);
      for (int slot = 0; slot < gameCanvas.slotCount; slot++)
        labels[slot] = ((slot == gameCanvas.currentSlot) ? "* " : "  ") + gameCanvas.slotNames[slot]; 
    } else {
      pageIndex = screenParam;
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
      int games = gameCanvas.totalGames();
      int wins = gameCanvas.totalWins();
      // The win percentage uses integer division, so 7 wins in 9 games show as 77%; with no games
      // it shows 0.
      lines = new String[] { gameCanvas.slotNames[gameCanvas.currentSlot] + ": " + text(52), 
          format(42, new Integer(games)), format(43, new Integer(wins)), 
          format(44, ((games > 0) ? (wins * 100 / games) : 0) + "%"), format(45, new Integer(gameCanvas.streak)), 
          format(46, gameCanvas.recentWinPercent(0) + "%"), 
          format(47, (gameCanvas.bestTime < 0L) ? "-" : GameBoard.formatTime(gameCanvas.bestTime)), 
          format(48, new Integer(gameCanvas.minMoves)), format(49, new Integer(gameCanvas.countPlayedLevels())) };
    } else {
      // Pages 1 to 12 use the game's name id as their first line and index the per-level arrays at
      // pageIndex - 1.
      lines = new String[] { text(pageIndex), format(42, new Integer(gameCanvas.gamesPerLevel[pageIndex - 1])), 
          format(43, new Integer(gameCanvas.winsPerLevel[pageIndex - 1])) };
    } 
  }
  
  public final void buildInfoScreen(int id, int screenParam) {
    enter(id, screenParam);
    setText(-1, text(screenParam), 35);
  }
  
  public final void buildHelpScreen(int id, int screenParam) {
    enter(id, screenParam);
    StringTable stringTable = GameCanvas.getAssets().getStringTables()[1];
    // 30 lists general help (53) and the twelve games. 31 shows the rules of game screenParam from
    // table 1 under title 1 + screenParam. Any other id shows entry 12 of table 1.
    if (id == 30) {
      setList(18, new int[] { 53, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, 20, 21);
    } else if (id == 31) {
      setText(1 + screenParam, stringTable.get(screenParam), 54);
    } else {
      setText(53, stringTable.get(12), -1);
    } 
  }
  
  public final void queueKey(int action, int keyCode) {
    pendingKey = action;
    heldKey = action;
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
    // Only up and down repeat, on frames 9, 12, 15 and so on while held, which scrolls long lists
    // and text.
    if (heldKey == 1000 || heldKey == 1001) {
      heldFrames++;
      if (heldFrames > 8 && heldFrames % 3 == 0)
        pendingKey = heldKey; 
    } 
  }
  
  public final void processKey() {
    int action = pendingKey;
    pendingKey = -1;
    if (action == -1)
      return; 
    GameCanvas gameCanvas = canvas();
    // On the intro and on message screens any key acts, whatever its action.
    if (screenId == 1) {
      endIntro();
      return;
    } 
    if (screenId == 20) {
      gameCanvas.popScreen(true);
      return;
    } 
    switch (action) {
      case 1000:
        // With text and no items, up scrolls; with items, up wraps focus from the first entry to
        // the last.
        if (lines != null && items.length == 0) {
          scroll = GameCanvas.maxOf(scroll - 1, 0);
        } else if (items.length > 0) {
          focusIndex = (focusIndex + items.length - 1) % items.length;
        } 
        return;
      case 1001:
        if (lines != null && items.length == 0) {
          // Scrolling stops once the last line is at the top.
          scroll = GameCanvas.minOf(scroll + 1, GameCanvas.maxOf(lines.length - 1, 0));
        } else if (items.length > 0) {
          focusIndex = (focusIndex + 1) % items.length;
        } 
        return;
      case 1002:
      case 1003:
        if (screenId == 13) {
          // Statistics pages wrap through 13 pages: left adds 12 modulo 13, so from page 0 it goes
          // to page 12.
          pageIndex = (pageIndex + ((action == 1002) ? 12 : 1)) % 13;
          buildStatistics();
        } 
        return;
      case 1009:
        // Back while deleting rebuilds the players screen, which ends delete mode; on the main
        // menu back does nothing.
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
  
  private final void select(GameCanvas gameCanvas) {
    switch (screenId) {
      // These screens act on select without reading items.
      case 31:
        startGame(gameCanvas, param, true);
        return;
      case 13:
        gameCanvas.pushScreen(5, 51, true);
        return;
      case 5:
        // Focus 0 is the first entry; param 51 resets all statistics, anything else removes
        // deleteSlot, and either answer pops the screen.
        if (focusIndex == 0)
          if (param == 51) {
            gameCanvas.resetState();
            gameCanvas.savePreferences();
          } else {
            gameCanvas.removeSlot(deleteSlot);
            gameCanvas.savePreferences();
          }  
        gameCanvas.popScreen(true);
        return;
      case 11:
        selectPlayer(gameCanvas);
        return;
    } 
    // The remaining screens act on the focused item id.
    if (items.length == 0)
      return; 
    int item = items[focusIndex];
    switch (screenId) {
      case 2:
        selectMain(gameCanvas, item);
        return;
      case 3:
        startGame(gameCanvas, item - 1, false);
        return;
      case 10:
        if (item == 24) {
          gameCanvas.soundEnabled = !gameCanvas.soundEnabled;
          if (gameCanvas.soundEnabled) {
            GameCanvas.getSound().queue(1, -1);
          } else {
            GameCanvas.getSound().stop();
          } 
        } else if (item == 25) {
          gameCanvas.drawOne = !gameCanvas.drawOne;
        } else if (item == 26) {
          gameCanvas.undoEnabled = !gameCanvas.undoEnabled;
        } else {
          gameCanvas.showTimer = !gameCanvas.showTimer;
        } 
        // Rebuilding refreshes the on/off labels, and the focus is put back because buildMenu
        // resets it.
        gameCanvas.savePreferences();
        int focus = focusIndex;
        buildMenu(10, 0);
        focusIndex = focus;
        return;
      case 30:
        if (item == 53) {
          gameCanvas.pushScreen(32, 0, true);
        } else {
          gameCanvas.pushScreen(31, item - 1, true);
        } 
        return;
    } 
  }
  
  private final void selectMain(GameCanvas gameCanvas, int item) {
    switch (item) {
      case 13:
        gameCanvas.pushScreen(3, -1, true);
        break;
      case 14:
        // Continue takes the game from the first saved byte minus one and uses showScreen, which
        // replaces this screen rather than pushing onto it.
        gameCanvas.pendingSelection = gameCanvas.savedState[0] - 1;
        gameCanvas.tutorial = false;
        gameCanvas.showScreen(6, -1, -1);
        break;
      case 15:
        gameCanvas.pushScreen(13, 0, true);
        break;
      case 16:
        gameCanvas.pushScreen(10, 0, true);
        break;
      case 17:
        gameCanvas.pushScreen(11, 0, true);
        break;
      case 18:
        gameCanvas.pushScreen(30, 0, true);
        break;
      case 19:
        // pauseGame runs before the midlet quits.
        gameCanvas.pauseGame();
        GameCanvas.midlet.quit();
        break;
    } 
  }
  
  /**
   * The game takes the place of this screen in the history, so its end shows this screen again.
   */
  private final void startGame(GameCanvas gameCanvas, int game, boolean tutorial) {
    gameCanvas.pendingSelection = game;
    gameCanvas.tutorial = tutorial;
    // Only games chosen from the list become the default focus of the game choice; tutorials leave
    // it.
    if (!tutorial)
      gameCanvas.defaultLevel = game; 
    gameCanvas.showScreen(6, game, -1);
  }
  
  private final void selectPlayer(GameCanvas gameCanvas) {
    int slot = focusIndex;
    // Focus below slotCount is a player row; the two entries after them are add (32) and delete
    // (33).
    if (slot < gameCanvas.slotCount) {
      if (!deleting) {
        gameCanvas.switchSlot(slot, false);
        gameCanvas.savePreferences();
        buildMenu(11, 0);
        focusIndex = slot;
      } else if (slot == gameCanvas.currentSlot) {
        gameCanvas.pushScreen(20, 41, true);
      } else {
        deleteSlot = slot;
        gameCanvas.pushScreen(5, 40, true);
      } 
    } else if (items[slot] == 33) {
      deleting = true;
      title = 68;
    } else if (gameCanvas.slotCount >= 5) {
      gameCanvas.pushScreen(20, 39, true);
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
  public final void commandAction(Command command, Displayable displayable) {
    GameCanvas gameCanvas = canvas();
    // The canvas comes back whichever command was used; only OK goes on.
    Display.getDisplay(GameCanvas.midlet).setCurrent(gameCanvas);
    if (command.getCommandType() != Command.OK)
      return; 
    String name = nameBox.getString().trim();
    // The name is trimmed first. Empty names get message 37 and existing names message 38;
    // otherwise the new slot becomes the current one with fresh statistics.
    if (name.length() == 0) {
      gameCanvas.pushScreen(20, 37, true);
    } else if (gameCanvas.findSlot(name) != -1) {
      gameCanvas.pushScreen(20, 38, true);
    } else {
      gameCanvas.switchSlot(gameCanvas.addSlot(name, ""), true);
      gameCanvas.savePreferences();
      buildMenu(11, 0);
      focusIndex = gameCanvas.currentSlot;
    } 
  }
  
  public final boolean applyClip(Graphics g) {
    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    // True when the full-screen clip leaves a non-empty area to paint.
    return (g.getClipWidth() > 0 && g.getClipHeight() > 0);
  }
  
  /**
   * Style 1 draws the border alone; any other style fills the panel first.
   */
  public static final void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
    if (style != 1) {
      g.setColor(0x203020);
      g.fillRect(x, y, width, height);
    } 
    g.setColor(0xd0c080);
    g.drawRect(x, y, width - 1, height - 1);
    g.drawRect(x + 1, y + 1, width - 3, height - 3);
  }
  
  public static final void drawSoftKeys(Graphics g, int left, int right) {
    BitmapFont bitmapFont = GameCanvas.getAssets().getFonts()[3];
    if (left != -1)
      bitmapFont.drawAligned(g, text(left), softKeyX, softKeyY, Graphics.LEFT | Graphics.BOTTOM); 
    if (right != -1)
      bitmapFont.drawAligned(g, text(right), GameCanvas.width - softKeyX, softKeyY, Graphics.RIGHT | Graphics.BOTTOM); 
  }
  
  public final void paint(Graphics g) {
    ResourceLoader resourceLoader = GameCanvas.getAssets();
    BitmapFont[] fonts = resourceLoader.getFonts();
    int width = GameCanvas.width;
    resourceLoader.loadImage(58).drawAligned(g, width / 2, GameCanvas.height / 2, Graphics.HCENTER | Graphics.VCENTER);
    if (screenId == 1) {
      // Draws the parts of the current intro frame until getIntroFrame throws, which marks the end
      // of the parts.
      for (int i = 0;; i++) {
        try {
          int[] part = resourceLoader.getIntroFrame(introFrame, i);
          resourceLoader.loadImage(part[0]).drawAligned(g, part[1], part[2], Graphics.LEFT | Graphics.TOP);
        } catch (Exception exception) {
          break;
        } 
      } 
      fonts[0].drawAligned(g, text(69), width / 2, 30, Graphics.HCENTER | Graphics.TOP);
      return;
    } 
    drawFrame(g, 0, 0, width, GameCanvas.height, 1);
    int y = 6;
    if (title != -1) {
      String heading = deleting ? text(68) : text(title);
      // Statistics pages 1 to 12 add "n/12" to the heading.
      if (screenId == 13 && pageIndex > 0)
        heading = heading + " " + pageIndex + "/12"; 
      fonts[3].drawAligned(g, heading, width / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += fonts[3].lineHeight + 6;
    } 
    if (screenId == 3)
      resourceLoader.loadImage(31).drawFrame(g, width - 30, 4, focusIndex, Graphics.LEFT | Graphics.TOP); 
    int lineHeight = fonts[2].lineHeight + 1;
    // The rows that fit between the heading and 20 pixels above the bottom.
    int rows = (GameCanvas.height - y - 20) / lineHeight;
    if (lines != null) {
      for (int i = scroll; i < lines.length && i - scroll < rows; i++) {
        fonts[2].drawAligned(g, lines[i], 6, y, Graphics.LEFT | Graphics.TOP);
        y += lineHeight;
      } 
      y += 4;
    } 
    // Keeps the focused row near the middle of the window without running past the end. For
    // example, 12 labels, 8 rows and focus 10 give first = min(10 - 4, 12 - 8) = 4, so rows 4 to
    // 11 are shown.
    int first = GameCanvas.maxOf(0, GameCanvas.minOf(focusIndex - rows / 2, labels.length - rows));
    for (int i = first; i < labels.length && i - first < rows; i++) {
      if (i == focusIndex) {
        g.setColor(0x405030);
        g.fillRect(4, y, width - 8, lineHeight);
      } 
      fonts[(i == focusIndex) ? 0 : 2].drawAligned(g, labels[i], width / 2, y - 1, Graphics.HCENTER | Graphics.TOP);
      y += lineHeight;
    } 
    drawSoftKeys(g, leftKey, rightKey);
  }
}
