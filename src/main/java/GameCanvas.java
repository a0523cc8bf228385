/*
 * Runs the game's canvas on its own thread. The constructor starts run(), which first builds the
 * assets, preferences, screens, navigator, board and sound behind a progress bar, then loops no
 * faster than 25 frames a second and hands each frame to the board (screens 6 to 9 and 2001) or to
 * the menu screens, chosen by screenId. Key presses set flags in keysDown that mapKeyAction turns
 * into actions, and keyReleased clears them all. Static fields give other classes the move and
 * undo logs, elapsed time and the shared subsystems. Options, statistics and a serialized board
 * are stored per player slot in one record store, and a ten-entry screen history supports push and
 * pop with restored focus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Painting is split between the loading bar, the board and the menu screens. Which one draws is
 * chosen by drawLoading, ready and screenId, all set from the run thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static int width = 0;
  
  public static int height = 0;
  
  public static Top12Solitaire midlet = null;
  
  public static GameBoard board = null;
  
  public static GameScreen screens = null;
  
  public static ResourceLoader assets = null;
  
  public static Navigator navigator = null;
  
  public static SoundPlayer sound = null;
  
  public static boolean playing = false;
  
  public static boolean running = true;
  
  public static boolean interrupted;
  
  public static boolean ready = false;
  
  public static Random random = new Random();
  
  public static int frameCounter;
  
  public static long elapsed;
  
  /**
   * Holds 19 flags, indexed as markKey assigns them: digits 0 to 9, star 10, hash 11, and the
   * negative soft and direction codes 12 to 18.
   */
  public static boolean[] keysDown;
  
  public int pendingSelection;
  
  public boolean tutorial;
  
  /**
   * moveCount is the live length of the move log. savedMoveCount is the length that commitMoves
   * rolls it back to at the end of every frame.
   */
  public static int moveCount;
  
  public static int savedMoveCount;
  
  private static boolean resetPending = false;
  
  /**
   * The move log holds up to 75 entries, and recordMove appends without a bound check.
   */
  public static int[] moveSource = new int[75];
  
  public static int[] moveTarget = new int[75];
  
  public static int[] moveType = new int[75];
  
  /**
   * While this is set, recordMove writes into the 25-entry undo arrays at tempMoveCount instead of
   * the move log.
   */
  public static boolean recordingUndo = false;
  
  public static int tempMoveCount;
  
  public static int[] undoSource = new int[25];
  
  public static int[] undoTarget = new int[25];
  
  public static int[] undoType = new int[25];
  
  public int lastChosen;
  
  public boolean firstTime;
  
  public boolean hintShown;
  
  public boolean soundOn;
  
  public boolean autoMove;
  
  public boolean showTimer;
  
  public boolean animate;
  
  public boolean fastDeal;
  
  public boolean keepScore;
  
  public boolean drawOne;
  
  public int drawCount;
  
  public boolean undoEnabled;
  
  public boolean confirmExit;
  
  public boolean wasOpened;
  
  public int defaultLevel;
  
  public int gamesPlayed;
  
  public int undoCount;
  
  /**
   * Holds five indices from -1 to 6, so that encodeBoard can pack each one into 3 bits.
   */
  public int[] foundationIndex;
  
  public int[] gamesPerLevel;
  
  public int[] winsPerLevel;
  
  public int streak;
  
  /**
   * Holds the last twenty game results, oldest first, as kept by pushResult.
   */
  public boolean[] lastResults;
  
  public long bestTime;
  
  public long totalTime;
  
  public int minMoves;
  
  public int bestScore;
  
  public int[] scores;
  
  public int[] times;
  
  /**
   * Holds the board serialized by saveBoard. The single zero byte set by clearSavedBoard means no
   * saved board.
   */
  public byte[] savedState;
  
  public String[] slotNames;
  
  public String[] slotDetails;
  
  /**
   * Maps each of the five slots to its record id in the store, with -1 for a slot that has never
   * been written.
   */
  public int[] recordIds;
  
  public boolean[] recordSaved;
  
  public boolean soundEnabled;
  
  public boolean showTips;
  
  public boolean dirty;
  
  public int currentSlot;
  
  public int slotCount;
  
  public int screenId;
  
  private int historyIndex;
  
  /**
   * Holds ten entries of screen id, parameter and focus index. historyIndex is -1 when the history
   * is empty.
   */
  private int[][] history;
  
  public static GameCanvas instance = null;
  
  public boolean busy;
  
  private boolean showBackground;
  
  private boolean drawLoading;
  
  private int totalSteps;
  
  private int stepIndex;
  
  /**
   * -1 means no loading is in progress. Otherwise keyPressed ignores normal input, and in modes 0
   * and 1 it sets interrupted on action 1009.
   */
  public static int loadingMode = -1;
  
  public static boolean paused;
  
  public static boolean exiting;
  
  public static final GameBoard getBoard() {
    return board;
  }
  
  public static final GameScreen getScreens() {
    return screens;
  }
  
  public static final SoundPlayer getSound() {
    return sound;
  }
  
  public static final ResourceLoader getAssets() {
    return assets;
  }
  
  public static final Navigator getNavigator() {
    return navigator;
  }
  
  public static final long getElapsed() {
    return elapsed;
  }
  
  /**
   * Runs once per frame from run(). Entries recorded after the last markMoves are dropped, because
   * moveCount falls back to savedMoveCount. A pending reset zeroes savedMoveCount only after that
   * rollback, so moveCount itself reaches 0 at the following commit.
   */
  public static final void commitMoves() {
    moveCount = savedMoveCount;
    tempMoveCount = 0;
    if (resetPending) {
      savedMoveCount = 0;
      resetPending = false;
    } 
  }
  
  /**
   * Keeps every move recorded so far past the end-of-frame rollback in commitMoves.
   */
  public static final void markMoves() {
    savedMoveCount = moveCount;
  }
  
  public static final void requestReset() {
    resetPending = true;
  }
  
  /**
   * Copies undo entries from index undoStart up to undoEnd into the move arrays, starting at
   * moveStart. The caller must keep both ranges inside the 75 and 25 entry arrays.
   */
  public static final void copyUndoRange(int moveStart, int undoStart, int undoEnd) {
    int undo = undoStart;
    int move = moveStart;
    while (undo < undoEnd) {
      moveSource[move] = undoSource[undo];
      moveTarget[move] = undoTarget[undo];
      moveType[move] = undoType[undo];
      undo++;
      move++;
    } 
  }
  
  /**
   * No index check is made: the caller keeps moveCount below 75 and tempMoveCount below 25.
   */
  public static final void recordMove(int source, int target, int type) {
    if (!recordingUndo) {
      moveSource[moveCount] = source;
      moveTarget[moveCount] = target;
      moveType[moveCount] = type;
      moveCount++;
    } else {
      undoSource[tempMoveCount] = source;
      undoTarget[tempMoveCount] = target;
      undoType[tempMoveCount] = type;
      tempMoveCount++;
    } 
  }
  
  /**
   * Maps only the key codes listed, and any other code leaves keysDown unchanged. Flags stay set
   * until keyReleased clears all of them, so a held key still counts when the next key is pressed.
   */
  public final void markKey(int keyCode) {
    switch (keyCode) {
      case -7:
        keysDown[13] = true;
        return;
      case -6:
        keysDown[12] = true;
        return;
      case -5:
        keysDown[14] = true;
        return;
      case -4:
        keysDown[18] = true;
        return;
      case -3:
        keysDown[17] = true;
        return;
      case -2:
        keysDown[16] = true;
        return;
      case -1:
        keysDown[15] = true;
        return;
      case 35:
        keysDown[11] = true;
        return;
      case 42:
        keysDown[10] = true;
        return;
      case 48:
        keysDown[0] = true;
        return;
      case 49:
        keysDown[1] = true;
        return;
      case 50:
        keysDown[2] = true;
        return;
      case 51:
        keysDown[3] = true;
        return;
      case 52:
        keysDown[4] = true;
        return;
      case 53:
        keysDown[5] = true;
        return;
      case 54:
        keysDown[6] = true;
        return;
      case 55:
        keysDown[7] = true;
        return;
      case 56:
        keysDown[8] = true;
        return;
      case 57:
        keysDown[9] = true;
        return;
    } 
  }
  
  /**
   * Entries in the key map take priority. Only when none matches does the first held digit, star
   * or hash key return its own index from 0 to 11.
   */
  public final int mapKeyAction(int keyCode) {
    markKey(keyCode);
    // each row holds an action followed by the key indices that trigger it
    for (int i = 0; i < ConstantTables.keyMap.length; i++) {
      int[] row = ConstantTables.keyMap[i];
      int keys = row.length - 1;
      for (int j = 0; j < keys; j++) {
        if (keysDown[row[j + 1]])
          return row[0];
      }
    } 
    for (int i = 0; i <= 11; i++) {
      if (keysDown[i])
        return i; 
    } 
    return -1;
  }
  
  /**
   * Scans all 19 flags, so a soft or direction key returns an index from 12 to 18 rather than a
   * mapped action.
   */
  public final int firstPressedKey(int keyCode) {
    markKey(keyCode);
    for (int i = 0; i < keysDown.length; i++) {
      if (keysDown[i])
        return i; 
    } 
    return -1;
  }
  
  /**
   * Returns a value from 0 up to bound-1. A negative bound gives 0, while a bound of 0 throws
   * ArithmeticException. Math.abs of Integer.MIN_VALUE stays negative, so a rare negative result
   * is possible.
   */
  public static final int nextRandom(int bound) {
    if (bound < 0)
      return 0; 
    return Math.abs(random.nextInt()) % bound;
  }
  
  public static final long signum(long value) {
    if (value < 0L)
      return -1L; 
    if (value == 0L)
      return 0L; 
    return 1L;
  }
  
  /**
   * Both ends are included: low 3 and high 5 give bound 3, so nextRandom returns 0 to 2 and the
   * result is 3 to 5. When high is below low the bound is 0 or negative, so the call throws or
   * returns low.
   */
  public static final int randomInRange(int low, int high) {
    return nextRandom(high - low + 1) + low;
  }
  
  public static final int minOf(int a, int b) {
    if (a < b)
      return a; 
    return b;
  }
  
  public static final int maxOf(int a, int b) {
    if (a > b)
      return a; 
    return b;
  }
  
  public static final int absOf(int value) {
    if (value > 0)
      return value; 
    return -value;
  }
  
  public static final boolean samePosition(int[] a, int[] b) {
    if (a[0] == b[0] && a[1] == b[1])
      return true; 
    return false;
  }
  
  /**
   * Positions are two-element arrays, and the first argument is changed in place.
   */
  public static final void subtractPosition(int[] a, int[] b) {
    a[0] = a[0] - b[0];
    a[1] = a[1] - b[1];
  }
  
  public static final void copyPosition(int[] a, int[] b) {
    a[0] = b[0];
    a[1] = b[1];
  }
  
  public final void resetSelection() {
    lastChosen = -1;
  }
  
  /**
   * The navigator's mode is switched to match the chosen level, and the level is also returned.
   */
  public final int selectIndex(int level) {
    resetSelection();
    lastChosen = level;
    navigator.setMode(level);
    return level;
  }
  
  private final void initDefaults() {
    firstTime = true;
    hintShown = false;
    soundOn = false;
    autoMove = false;
    showTimer = true;
    animate = false;
    fastDeal = false;
    keepScore = true;
    drawOne = true;
    drawCount = 1;
    undoEnabled = true;
    confirmExit = false;
    wasOpened = true;
    defaultLevel = 0;
    undoCount = 0;
    resetState();
  }
  
  /**
   * Clears statistics and the saved board but leaves the options set by initDefaults, so switching
   * to a fresh slot keeps the player's settings.
   */
  public final void resetState() {
    gamesPlayed = 0;
    for (int i = 0; i < 5; i++)
      foundationIndex[i] = -1; 
    minMoves = 0;
    bestTime = -1L;
    totalTime = 0L;
    bestScore = 0;
    for (int i = 0; i < 12; i++) {
      winsPerLevel[i] = 0;
      gamesPerLevel[i] = 0;
    } 
    streak = 0;
    for (int i = 0; i < 20; i++)
      lastResults[i] = false; 
    clearSavedBoard();
    for (int i = 0; i < 5; i++) {
      scores[i] = 0;
      times[i] = 0;
    } 
  }
  
  /**
   * Until ten games have been recorded, results fill slots 10 and up, indexed by the game count.
   * After that the window shifts left and the newest result always goes in slot 19.
   */
  public final void pushResult(boolean won) {
    int games = totalGames();
    if (games < 10) {
      lastResults[10 + games] = won;
    } else {
      for (int i = 0; i < 19; i++)
        lastResults[i] = lastResults[i + 1]; 
      lastResults[19] = won;
    } 
  }
  
  public final int totalWins() {
    int wins = 0;
    for (int i = 0; i < 12; i++)
      wins += winsPerLevel[i]; 
    return wins;
  }
  
  /**
   * Counts wins in ten consecutive slots ending offset slots before the end. offset must be 0
   * to 10, or the index leaves the 20-slot array. Example: 7 wins gives 70.
   */
  public final int recentWinPercent(int offset) {
    int wins = 0;
    for (int i = 0; i < 10; i++) {
      if (lastResults[i + 10 - offset])
        wins++; 
    } 
    return wins * 100 / 10;
  }
  
  public final int countPlayedLevels() {
    int played = 0;
    for (int i = 0; i < 12; i++) {
      if (gamesPerLevel[i] > 0)
        played++; 
    } 
    return played;
  }
  
  public final int totalGames() {
    int games = 0;
    for (int i = 0; i < 12; i++)
      games += gamesPerLevel[i]; 
    return games;
  }
  
  // packs the five foundation indices into 3 bits each
  public final short encodeBoard() {
    // Each index is stored plus one, so -1 becomes 0. Index 4 ends in the top bits and index 0 in
    // the low 3. Example: {0,1,-1,2,3} packs as 4, 35, 280, 2242 and then 17937, which fits the 15
    // bits a short holds without the sign.
    short packed = 0;
    for (int i = 4; i >= 0; i--) {
      packed = (short)(packed << 3);
      packed = (short)(packed | foundationIndex[i] + 1);
    } 
    return packed;
  }
  
  /**
   * This reverses encodeBoard. For example, 17937 gives low digits 1, 2, 0, 3 and 4, which decode
   * to {0,1,-1,2,3}.
   */
  public static final int[] decodeBoard(short packed) {
    int[] indexes = new int[5];
    for (int i = 0; i < 5; i++) {
      indexes[i] = (packed & 0x7) - 1;
      packed = (short)(packed >> 3);
    } 
    return indexes;
  }
  
  /**
   * If board.saveState throws, the exception is swallowed and savedState keeps its previous bytes.
   */
  public final void saveBoard() {
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      board.saveState(new DataOutputStream(byteArrayOutputStream));
      savedState = byteArrayOutputStream.toByteArray();
      byteArrayOutputStream.close();
    } catch (Exception exception) {}
  }
  
  public final void loadBoard() {
    try {
      DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(savedState));
      board.loadState(dataInputStream);
      dataInputStream.close();
    } catch (Exception exception) {}
  }
  
  /**
   * Only the first byte is checked, so a board whose serialization starts with a zero byte reads
   * as no saved board.
   */
  public final boolean hasSavedBoard() {
    if (savedState[0] != 0)
      return true; 
    return false;
  }
  
  public final void clearSavedBoard() {
    savedState = new byte[] { 0 };
  }
  
  /**
   * readState must read the fields in exactly this order and with these widths. Scores, times,
   * foundation indices and drawCount are written as single bytes, so they only round-trip between
   * -128 and 127; for example 200 reads back as -56.
   */
  public final void writeState(DataOutputStream out) throws Exception {
    out.writeBoolean(firstTime);
    out.writeBoolean(hintShown);
    out.writeBoolean(soundOn);
    out.writeBoolean(autoMove);
    out.writeBoolean(showTimer);
    out.writeBoolean(animate);
    out.writeBoolean(fastDeal);
    out.writeBoolean(keepScore);
    out.writeBoolean(drawOne);
    out.writeByte(drawCount);
    out.writeBoolean(undoEnabled);
    out.writeBoolean(confirmExit);
    out.writeBoolean(wasOpened);
    for (int i = 0; i < 5; i++) {
      out.writeByte(scores[i]);
      out.writeByte(times[i]);
    } 
    for (int i = 0; i < 5; i++)
      out.writeByte(foundationIndex[i]); 
    for (int i = 0; i < 20; i++)
      out.writeBoolean(lastResults[i]); 
    out.writeInt(gamesPlayed);
    out.writeInt(undoCount);
    out.writeInt(streak);
    for (int i = 0; i < 12; i++) {
      out.writeInt(winsPerLevel[i]);
      out.writeInt(gamesPerLevel[i]);
    } 
    out.writeLong(bestTime);
    out.writeLong(totalTime);
    out.writeInt(minMoves);
    out.writeInt(bestScore);
    out.writeInt(defaultLevel);
    // The board bytes are length-prefixed so that readState can size its array before reading
    // them.
    out.writeInt(savedState.length);
    out.write(savedState);
  }
  
  public final void readState(DataInputStream in) throws Exception {
    firstTime = in.readBoolean();
    hintShown = in.readBoolean();
    soundOn = in.readBoolean();
    autoMove = in.readBoolean();
    showTimer = in.readBoolean();
    animate = in.readBoolean();
    fastDeal = in.readBoolean();
    keepScore = in.readBoolean();
    drawOne = in.readBoolean();
    drawCount = in.readByte();
    undoEnabled = in.readBoolean();
    confirmExit = in.readBoolean();
    wasOpened = in.readBoolean();
    for (int i = 0; i < 5; i++) {
      scores[i] = in.readByte();
      times[i] = in.readByte();
    } 
    for (int i = 0; i < 5; i++)
      foundationIndex[i] = in.readByte(); 
    for (int i = 0; i < 20; i++)
      lastResults[i] = in.readBoolean(); 
    gamesPlayed = in.readInt();
    undoCount = in.readInt();
    streak = in.readInt();
    for (int i = 0; i < 12; i++) {
      winsPerLevel[i] = in.readInt();
      gamesPerLevel[i] = in.readInt();
    } 
    bestTime = in.readLong();
    totalTime = in.readLong();
    minMoves = in.readInt();
    bestScore = in.readInt();
    defaultLevel = in.readInt();
    // The array is allocated from the stored length prefix, so a wrong length shifts every field
    // read after it.
    savedState = new byte[in.readInt()];
    in.read(savedState);
  }
  
  /**
   * The per-slot arrays must exist before addSlot and loadPreferences run, since both index into
   * them.
   */
  public final void initPreferences() {
    initDefaults();
    slotNames = new String[5];
    slotDetails = new String[5];
    recordIds = new int[5];
    recordSaved = new boolean[5];
    for (int i = 0; i < 5; i++) {
      recordIds[i] = -1;
      recordSaved[i] = false;
      slotNames[i] = "";
      slotDetails[i] = "";
    } 
    slotCount = 0;
    currentSlot = 0;
    soundEnabled = true;
    showTips = true;
    dirty = true;
    try {
      // The first slot is always created before loading, so a fresh install has one slot. A
      // successful load then overwrites the whole table, including this entry.
      addSlot(getAssets().getStringTables()[0].get(128), "");
      // On a first run the store does not exist yet, so the load reports false and the defaults
      // are written straight away.
      if (!loadPreferences())
        savePreferences(); 
    } catch (Exception exception) {
      return;
    } 
  }
  
  public final boolean savePreferences() {
    return accessRecordStore(1, 0);
  }
  
  public final boolean loadPreferences() {
    return accessRecordStore(0, 0);
  }
  
  // commands: 0 load, 1 save, 2 save current slot and load another, 3 save into another slot and reset
  private final synchronized boolean accessRecordStore(int command, int slot) {
    boolean ok;
    RecordStore recordStore = null;
    try {
      // Opening without create tells a first run apart. ok stays false on that path so a load
      // reports failure and initPreferences writes the defaults.
      try {
        recordStore = RecordStore.openRecordStore("SolitaireTop12Multipack", false);
        ok = true;
      } catch (Exception exception) {
        recordStore = RecordStore.openRecordStore("SolitaireTop12Multipack", true);
        ok = false;
      } 
      switch (command) {
        // Loads the slot table from record 1, then the state record of the current slot if that
        // slot has one. Slots with id -1 are marked unsaved.
        case 0:
          if (ok) {
            DataInputStream table = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            currentSlot = table.readByte();
            slotCount = table.readByte();
            soundEnabled = table.readBoolean();
            showTips = table.readBoolean();
            dirty = table.readBoolean();
            for (int i = 0; i < 5; i++) {
              slotNames[i] = table.readUTF();
              slotDetails[i] = table.readUTF();
              recordIds[i] = table.readByte();
              recordSaved[i] = (recordIds[i] != -1);
            } 
            table.close();
            if (recordIds[currentSlot] != -1) {
              ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(recordIds[currentSlot]));
              readState(new DataInputStream(byteArrayInputStream));
              byteArrayInputStream.close();
            } 
          } 
          break;
        case 1: {
          // On an empty store a one-byte placeholder is added first. Record ids start at 1, so the
          // slot table can always be written to record 1 below.
          if (recordStore.getNumRecords() == 0)
            recordStore.addRecord(new byte[] { 0 }, 0, 1); 
          ByteArrayOutputStream stateStream = new ByteArrayOutputStream();
          writeState(new DataOutputStream(stateStream));
          byte[] state = stateStream.toByteArray();
          if (recordIds[currentSlot] == -1) {
            recordIds[currentSlot] = recordStore.addRecord(state, 0, state.length);
          } else {
            recordStore.setRecord(recordIds[currentSlot], state, 0, state.length);
          } 
          stateStream.close();
          recordSaved[currentSlot] = true;
          ByteArrayOutputStream tableStream = new ByteArrayOutputStream();
          DataOutputStream table = new DataOutputStream(tableStream);
          table.writeByte(currentSlot);
          table.writeByte(slotCount);
          table.writeBoolean(soundEnabled);
          table.writeBoolean(showTips);
          table.writeBoolean(dirty);
          for (int i = 0; i < 5; i++) {
            table.writeUTF(slotNames[i]);
            table.writeUTF(slotDetails[i]);
            table.writeByte(recordIds[i]);
          } 
          byte[] tableBytes = tableStream.toByteArray();
          recordStore.setRecord(1, tableBytes, 0, tableBytes.length);
          tableStream.close();
          break;
        } 
        // Stores the current state under currentSlot, then loads the target slot or, if it was
        // never saved, clears the statistics and undoCount. Record 1 is not rewritten here.
        case 2: {
          ByteArrayOutputStream stateStream = new ByteArrayOutputStream();
          writeState(new DataOutputStream(stateStream));
          byte[] state = stateStream.toByteArray();
          if (recordIds[currentSlot] == -1) {
            recordIds[currentSlot] = recordStore.addRecord(state, 0, state.length);
          } else {
            recordStore.setRecord(recordIds[currentSlot], state, 0, state.length);
          } 
          stateStream.close();
          recordSaved[currentSlot] = true;
          if (recordSaved[slot]) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(recordIds[slot]));
            readState(new DataInputStream(byteArrayInputStream));
            byteArrayInputStream.close();
          } else {
            undoCount = 0;
            resetState();
          } 
          break;
        } 
        // Writes the state that is in memory into the target slot's record, then clears the
        // statistics in memory.
        case 3: {
          ByteArrayOutputStream stateStream = new ByteArrayOutputStream();
          writeState(new DataOutputStream(stateStream));
          byte[] state = stateStream.toByteArray();
          if (recordIds[slot] == -1) {
            recordIds[slot] = recordStore.addRecord(state, 0, state.length);
          } else {
            recordStore.setRecord(recordIds[slot], state, 0, state.length);
          } 
          stateStream.close();
          recordSaved[slot] = true;
          resetState();
          break;
        } 
      } 
      // For every command except load, reaching this close counts as success, while a load returns
      // whether the store already existed. Any exception returns false after a best-effort close.
      recordStore.closeRecordStore();
      if (command != 0)
        ok = true; 
    } catch (Exception exception) {
      ok = false;
      try {
        if (recordStore != null)
          recordStore.closeRecordStore(); 
      } catch (Exception exception1) {}
    } 
    return ok;
  }
  
  /**
   * Appends at slotCount without a bound check. The arrays hold five slots, so a sixth add throws.
   */
  public final int addSlot(String name, String details) {
    slotNames[slotCount] = name;
    slotDetails[slotCount] = details;
    recordSaved[slotCount] = false;
    recordIds[slotCount] = -1;
    slotCount++;
    return slotCount - 1;
  }
  
  /**
   * Entries after the removed slot shift down one place. The old last entry stays in the arrays
   * past slotCount.
   */
  public final void removeSlot(int slot) {
    for (int i = slot; i < slotCount - 1; i++) {
      recordIds[i] = recordIds[i + 1];
      recordSaved[i] = recordSaved[i + 1];
      slotNames[i] = slotNames[i + 1];
      slotDetails[i] = slotDetails[i + 1];
    } 
    // Keeps currentSlot on the same player: with slots 0 to 3 and slot 1 removed, a current slot
    // of 3 becomes 2. Removing the current slot itself leaves the index on the slot that moved
    // into its place.
    if (currentSlot > slot)
      currentSlot--; 
    slotCount--;
  }
  
  /**
   * Command 2 saves the current slot and loads the target, or resets the state for a target
   * never saved. When newSlot is set, command 3 then stores that state into the new target.
   */
  public final void switchSlot(int slot, boolean newSlot) {
    if (slot != this.currentSlot) {
      accessRecordStore(2, slot);
      if (newSlot) {
        accessRecordStore(3, slot);
        dirty = true;
      } 
      this.currentSlot = slot;
    } 
  }
  
  public final boolean isFirstSlot() {
    if (currentSlot == 0)
      return true; 
    return false;
  }
  
  public final int findSlot(String name) {
    for (int i = 0; i < slotCount; i++) {
      // The match ignores case but requires equal length: "bob" finds "Bob" but not "Bobby".
      if (slotNames[i].regionMatches(true, 0, name, 0, name.length()) && name.length() == slotNames[i].length())
        return i; 
    } 
    return -1;
  }
  
  public final void resetScreenHistory() {
    screenId = 0;
    historyIndex = -1;
  }
  
  /**
   * Returns the screen id stored in the current history entry, or 0 when the history is empty.
   */
  public final int currentScreenParam() {
    if (historyIndex != -1)
      return history[historyIndex][0]; 
    return 0;
  }
  
  /**
   * Writes into the current history entry. Game screen 6 skips restoring focus because
   * restoreFocus is cleared. An unknown id steps the history back one entry and just repaints.
   */
  public final void showScreen(int id, int param, int focus) {
    // An empty history is started at entry 0, so the first screen shown always has an entry to
    // write into.
    if (historyIndex <= -1)
      historyIndex = 0; 
    history[historyIndex][0] = id;
    history[historyIndex][1] = param;
    screenId = id;
    boolean restoreFocus = true;
    switch (id) {
      case 2:
      case 3:
      case 4:
        screens.buildScreen(id, param);
        break;
      case 5:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
        screens.buildSubScreen(id, param);
        break;
      case 1:
        screens.resetState();
        break;
      case 6:
        board.startGame(param);
        restoreFocus = false;
        break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        screens.buildMenu(id, param);
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        screens.buildInfoScreen(id, param);
        break;
      case 30:
      case 31:
      case 32:
      case 33:
        screens.buildHelpScreen(id, param);
        break;
      // Undoes the entry that was just written and redraws whatever is current, without changing
      // the screen's content.
      default:
        skipHistory(-1);
        repaint();
        serviceRepaints();
        return;
    } 
    if (restoreFocus && focus != -1) {
      screens.resetInput();
      screens.focusIndex = focus;
    } 
  }
  
  /**
   * Game screens store no focus. Screen 13 also stores its page index as the parameter, so popping
   * back reopens the same page.
   */
  public final void saveHistoryEntry() {
    if (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9) {
      history[historyIndex][2] = -1;
    } else {
      history[historyIndex][2] = screens.focusIndex;
      if (screens.screenId == 13)
        history[historyIndex][1] = screens.pageIndex; 
    } 
  }
  
  /**
   * The current entry's focus is saved before the index advances. Only ten entries exist, so a
   * push past the tenth entry throws.
   */
  public final void pushScreen(int id, int param, boolean saveFocus) {
    if (historyIndex != -1) {
      if (saveFocus)
        saveHistoryEntry(); 
      historyIndex++;
    } else {
      historyIndex = 0;
    } 
    showScreen(id, param, -1);
  }
  
  /**
   * Reopens the previous entry with its stored id and parameter, and with its stored focus only if
   * restoreFocus is set. Popping from entry 0 moves the index to -1, and the history array is then
   * read at that index.
   */
  public final void popScreen(boolean restoreFocus) {
    historyIndex--;
    showScreen(history[historyIndex][0], history[historyIndex][1], restoreFocus ? history[historyIndex][2] : -1);
  }
  
  public final void clearHistory() {
    historyIndex = -1;
  }
  
  public final void skipHistory(int steps) {
    historyIndex += steps;
  }
  
  /**
   * The history and statistics arrays are allocated before the thread starts, because run() reads
   * preferences into them during loading.
   */
  public GameCanvas(Top12Solitaire owner) {
    pendingSelection = -1;
    tutorial = false;
    foundationIndex = new int[5];
    gamesPerLevel = new int[12];
    winsPerLevel = new int[12];
    lastResults = new boolean[20];
    scores = new int[5];
    times = new int[5];
    savedState = new byte[] { 0 };
    history = new int[10][3];
    setFullScreenMode(true);
    instance = this;
    midlet = owner;
    initScreenSize();
    resetScreenHistory();
    (new Thread(this)).start();
  }
  
  private final void initScreenSize() {
    width = getWidth();
    height = getHeight();
    PngSprite.screenWidth = width;
    PngSprite.screenHeight = height;
    running = true;
    playing = false;
    ready = false;
    pendingSelection = -1;
    // keysDown is sized to the 19 indices used by markKey.
    keysDown = new boolean[19];
    frameCounter = 0;
  }
  
  /**
   * Draws one loading frame at once. drawLoading is true only during that repaint, so paint shows
   * the bar only when showLoading or tickLoading asks for it. A stale interrupt is cleared
   * afterwards.
   */
  public final void showLoading(int steps, boolean background, int mode) {
    System.gc();
    try {
      Thread.sleep(10L);
    } catch (Exception exception) {}
    loadingMode = mode;
    stepIndex = 0;
    totalSteps = steps;
    showBackground = background;
    busy = true;
    drawLoading = true;
    repaint();
    serviceRepaints();
    drawLoading = false;
    interrupted = false;
  }
  
  /**
   * Each call advances the bar by one step and redraws it. The return is true when a key press has
   * interrupted loading, and callers then abandon the load.
   */
  public final boolean tickLoading() {
    if (interrupted)
      return true; 
    if (busy) {
      stepIndex++;
      drawLoading = true;
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(10L);
      } catch (Exception exception) {}
      drawLoading = false;
    } 
    if (interrupted)
      return true; 
    return false;
  }
  
  /**
   * Draws a 106-pixel progress bar with 2-pixel caps at a fixed y of 78, using frames 0, 2 and 4
   * of the sprite for the left cap, body and right cap.
   */
  private final void paintLoading(Graphics g) {
    PngSprite.clipGuard = false;
    if (showBackground) {
      getAssets().loadImage(58).drawAligned(g, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
      GameScreen.drawFrame(g, 0, 0, width, height, 1);
    } else {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
    } 
    getAssets().loadImage(59).drawAligned(g, width - GameScreen.softKeyX, GameScreen.softKeyY, Graphics.RIGHT | Graphics.BOTTOM);
    PngSprite bar = getAssets().loadImage(1);
    int barX = (width - 106) / 2;
    // Example: step 9 of 18 gives a fill of 106 times 9, divided by 18, which is 53 pixels.
    // showLoading sets totalSteps before any paint, so the division has a nonzero divisor.
    int fill = 106 * stepIndex / totalSteps;
    int barHeight = bar.frameHeight;
    bar.drawTiled(g, barX - 2, 78, 2, barHeight, 0, 0, 2, barHeight);
    bar.drawTiled(g, barX, 78, 106, barHeight, 2, 0, 2, barHeight);
    bar.drawTiled(g, barX + 106, 78, 2, barHeight, 4, 0, 2, barHeight);
    if (fill > 0) {
      bar = getAssets().loadImage(0);
      bar.drawTiled(g, barX - 2, 78, 2, barHeight, 0, 0, 2, barHeight);
      bar.drawTiled(g, barX, 78, fill, barHeight, 2, 0, 2, barHeight);
      bar.drawTiled(g, barX + fill, 78, 2, barHeight, 4, 0, 2, barHeight);
    } 
    StringTable stringTable = getAssets().getStringTables()[0];
    BitmapFont bitmapFont = getAssets().getFonts()[3];
    // bar is the filled bar when any progress was drawn, otherwise the empty one. The two
    // are assumed to share frame height.
    int textY = 78 + (bar.frameHeight + 5);
    bitmapFont.drawAligned(g, stringTable.get(195), width / 2, textY, Graphics.HCENTER | Graphics.TOP);
    // While a game loads, shows the icon and name of the level: the pending selection, or the
    // default level when nothing is pending.
    if (screenId == 6) {
      int centerX = width / 2;
      int level;
      if (pendingSelection == -1) {
        level = defaultLevel;
      } else {
        level = pendingSelection;
      } 
      PngSprite icons = getAssets().loadImage(31);
      icons.drawFrame(g, centerX, 28, level, Graphics.HCENTER | Graphics.TOP);
      PngSprite frame = getAssets().loadImage(35);
      // Places the name under the frame sprite, centred on the icon: a frame 40 high with an icon
      // 30 high gives 28 - 5 + 40 = 63.
      int nameY = frame.frameHeight - icons.frameHeight;
      nameY = 28 - nameY / 2 + frame.frameHeight;
      bitmapFont.drawAligned(g, stringTable.get(1 + level), centerX, nameY, Graphics.HCENTER | Graphics.TOP);
    } 
  }
  
  public final void paint(Graphics g) {
    if (drawLoading) {
      paintLoading(g);
      return;
    } 
    // Nothing is drawn until loading has finished, except the loading bar handled above.
    if (!ready)
      return; 
    if (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9 || screenId == 2001) {
      try {
        board.draw(g);
      } catch (Exception exception) {}
    } else {
      try {
        if (screens.applyClip(g))
          screens.paint(g); 
      } catch (Exception exception) {}
    } 
  }
  
  /**
   * Releasing any key clears every flag, so the next mapKeyAction sees only keys pressed after
   * this.
   */
  public final void keyReleased(int keyCode) {
    for (int i = 0; i < 19; i++)
      keysDown[i] = false; 
    if (isGameScreen()) {
      board.handleKeyRelease(keyCode);
    } else {
      if (screens != null)
        screens.resetInput(); 
    } 
  }
  
  public final void keyPressed(int keyCode) {
    int action = mapKeyAction(keyCode);
    // During loading every key is consumed, and only action 1009 in modes 0 and 1 has an effect.
    if (loadingMode != -1) {
      if (action == 1009)
        switch (loadingMode) {
          case 1:
            interrupted = true;
            break;
          case 0:
            interrupted = true;
            break;
        }  
      return;
    } 
    if (handleSpecialKey(action))
      return; 
    if (isGameScreen()) {
      board.handleKey(action);
    } else if (screens != null) {
      screens.queueKey(action, keyCode);
    } 
  }
  
  private final boolean isGameScreen() {
    if (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9 || screenId == 2001)
      return true; 
    return false;
  }
  
  /**
   * Always returns false, so every action goes on to the board or the screens.
   */
  private final boolean handleSpecialKey(int action) {
    return false;
  }
  
  /**
   * Sound resumes only outside game screens. The board is asked to repaint fully and its pause
   * request is cleared.
   */
  public final void showNotify() {
    if (sound != null && !isGameScreen())
      sound.resume(); 
    if (screens != null)
      screens.onShow(); 
    if (board != null) {
      board.repaintAll = true;
      board.pauseRequested = false;
    } 
  }
  
  public final void hideNotify() {
    if (sound != null)
      sound.pause(); 
    GameBoard gameBoard = getBoard();
    if (gameBoard != null)
      gameBoard.onHide(); 
    // When the canvas is hidden during an unfinished game with no menu open, a pause is requested,
    // unless a dialog is already showing or a pause is already pending.
    if (screenId == 6 && !gameBoard.isFinished() && 
      !board.menuOpen) {
      if (gameBoard.dialogId != -1 || gameBoard.pauseRequested)
        return; 
      gameBoard.pauseRequested = true;
    } else if (screens != null) {
      screens.resetInput();
    } 
  }
  
  /**
   * Clearing running ends the loop in run(), which then calls midlet.quit().
   */
  public final void pauseGame() {
    if (sound != null)
      sound.stop(); 
    savePreferences();
    running = false;
  }
  
  /**
   * Runs after an interrupted game load. From the title screen (2) it clears the history and
   * returns to 2. A tutorial goes to help screen 31, and any other selection becomes the default
   * level before the level screen 3 is shown.
   */
  private final boolean handleInterrupt() {
    if (interrupted) {
      board.endGame(false);
      if (screens.screenId != 2) {
        if (tutorial) {
          showScreen(31, pendingSelection, -1);
        } else {
          if (pendingSelection != -1)
            defaultLevel = pendingSelection; 
          showScreen(3, -1, -1);
        } 
      } else {
        clearHistory();
        showScreen(2, 0, -1);
      } 
      sound.queue(1, -1);
      return true;
    } 
    return false;
  }
  
  /**
   * Each frame runs the screen's logic, commits the move log, repaints, sleeps to fill 40 ms and
   * then plays queued sounds. An exception anywhere ends the loop and quits.
   */
  public final void run() {
    elapsed = 0L;
    try {
      while (running) {
        long frameStart = System.currentTimeMillis();
        switch (screenId) {
          case 0:
            assets = new ResourceLoader();
            // The step count is the number of tickLoading calls expected during loading: 18 fixed
            // steps, plus the resource counts, plus 5.
            showLoading(18 + ResourceLoader.resCounts[0] + ResourceLoader.resCounts[1] + 4 + 1, false, 0);
            initPreferences();
            if (tickLoading()) {
              pauseGame();
              midlet.quit();
              return;
            } 
            screens = new GameScreen();
            if (tickLoading()) {
              pauseGame();
              midlet.quit();
              return;
            } 
            navigator = new Navigator(this);
            if (tickLoading()) {
              pauseGame();
              midlet.quit();
              return;
            } 
            board = new GameBoard(this);
            if (tickLoading()) {
              pauseGame();
              midlet.quit();
              return;
            } 
            sound = new SoundPlayer();
            // A true result from preload or canStart quits the application, just as an interrupted
            // tickLoading does.
            if (SoundPlayer.preload(false)) {
              pauseGame();
              midlet.quit();
              return;
            } 
            if (screens.canStart()) {
              pauseGame();
              midlet.quit();
              return;
            } 
            ready = true;
            loadingMode = -1;
            break;
          case 1:
            screens.updateTimers();
            // falls through to the common screen update
          default:
            screens.processKey();
            screens.tick();
            break;
          case 6:
          case 7:
          case 8:
          case 9:
            if (playing) {
              // A tutorial selection maps to a second block of 12 ids.
              int loadId = tutorial ? (pendingSelection + 12) : pendingSelection;
              getSound().stop();
              elapsed += System.currentTimeMillis() - frameStart;
              // While loadStep returns true, continue skips the commit, repaint and sleep, so a
              // level loads in a tight loop that redraws only through tickLoading.
              if (board.loadStep(loadId)) {
                playing = true;
                continue;
              } 
              playing = false;
              ready = true;
              loadingMode = -1;
              board.repaintAll = true;
              // An interrupted load returns to a menu screen here, and continue skips the rest of
              // this frame.
              if (handleInterrupt())
                continue; 
              GameBoard.loading = false;
              frameStart = System.currentTimeMillis();
              break;
            } 
            board.update(0);
            break;
          // Screen 2001 prepares its game in a single call rather than in steps.
          case 2001:
            if (playing) {
              board.prepareGame(pendingSelection);
              board.update(0);
              playing = false;
              ready = true;
              loadingMode = -1;
              GameBoard.loading = false;
              if (handleInterrupt())
                continue; 
              break;
            } 
            board.update(0);
            break;
        } 
        commitMoves();
        frameCounter++;
        // The frame counter wraps to 0 after 10000, so code using it must tolerate the jump.
        if (frameCounter > 10000)
          frameCounter = 0; 
        repaint();
        serviceRepaints();
        // keep a frame at no less than 40 ms
        long frameTime = System.currentTimeMillis() - frameStart;
        if (frameTime < 40L)
          try {
            Thread.sleep(40L - frameTime);
          } catch (Exception exception) {}  
        // Game time accrues only while the board's timer runs. It includes the sleep, so elapsed
        // tracks wall time for those frames.
        if (!board.timerStopped)
          elapsed += System.currentTimeMillis() - frameStart; 
        if (sound != null)
          sound.playPending(); 
      } 
    } catch (Exception exception) {}
    // Reached when running is cleared or when an exception ends the loop.
    midlet.quit();
  }
}
