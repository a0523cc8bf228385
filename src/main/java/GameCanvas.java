import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  public static int width = 0;
  
  public static int height = 0;
  
  public static Top12Solitaire midlet = null;
  
  public static GameBoard board = null;
  
  public static GameScreen screens = null;
  
  public static ResourceLoader assets = null;
  
  public static Navigator navigator = null;
  
  public static SoundPlayer ads = null;
  
  public static boolean playing = false;
  
  public static boolean running = true;
  
  public static boolean interrupted;
  
  public static boolean ready = false;
  
  public static Random random = new Random();
  
  public static int frameCounter;
  
  public static long elapsed;
  
  public static boolean[] keysDown;
  
  public int pendingSelection;
  
  public boolean flipped;
  
  public static int moveCount;
  
  public static int savedMoveCount;
  
  private static boolean resetPending = false;
  
  public static int[] moveSource = new int[75];
  
  public static int[] moveTarget = new int[75];
  
  public static int[] moveType = new int[75];
  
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
  
  public int[] foundationIndex;
  
  public int[] gamesPerLevel;
  
  public int[] winsPerLevel;
  
  public int streak;
  
  public boolean[] lastResults;
  
  public long bestTime;
  
  public long totalTime;
  
  public int minMoves;
  
  public int bestScore;
  
  public int[] scores;
  
  public int[] times;
  
  public byte[] savedState;
  
  public String[] slotNames;
  
  public String[] slotDetails;
  
  public int[] recordIds;
  
  public boolean[] recordSaved;
  
  public boolean showHelp;
  
  public boolean showTips;
  
  public boolean dirty;
  
  public int currentSlot;
  
  public int slotCount;
  
  public int screenId;
  
  private int historyIndex;
  
  private int[][] history;
  
  public static GameCanvas instance = null;
  
  public boolean busy;
  
  private boolean showBackground;
  
  private boolean drawLoading;
  
  private int totalSteps;
  
  private int stepIndex;
  
  public static int loadingMode = -1;
  
  public static boolean paused;
  
  public static boolean exiting;
  
  public static final GameBoard getBoard() {
    return board;
  }
  
  public static final GameScreen getScreens() {
    return screens;
  }
  
  public static final SoundPlayer getAds() {
    return ads;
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
   * Called once per frame. It rolls moveCount back to the last mark, so moves recorded without a
   * later markMoves are dropped at the end of the frame. A pending reset also clears the mark.
   */
  public static final void commitMoves() {
    moveCount = savedMoveCount;
    tempMoveCount = 0;
    if (resetPending) {
      savedMoveCount = 0;
      resetPending = false;
    } 
  }
  
  public static final void markMoves() {
    savedMoveCount = moveCount;
  }
  
  public static final void requestReset() {
    resetPending = true;
  }
  
  /**
   * Copies undo entries from index paramInt2 up to paramInt3 into the move arrays, starting at
   * paramInt1. The caller must keep both ranges inside the 75 and 25 entry arrays.
   */
  public static final void copyUndoRange(int paramInt1, int paramInt2, int paramInt3) {
    int i = paramInt2;
    int j = paramInt1;
    while (i < paramInt3) {
      moveSource[j] = undoSource[i];
      moveTarget[j] = undoTarget[i];
      moveType[j] = undoType[i];
      i++;
      j++;
    } 
  }
  
  /**
   * While recordingUndo is set, moves go to the 25-entry undo buffer instead of the 75-entry move
   * list. Neither index is bounds-checked.
   */
  public static final void recordMove(int paramInt1, int paramInt2, int paramInt3) {
    if (!recordingUndo) {
      moveSource[moveCount] = paramInt1;
      moveTarget[moveCount] = paramInt2;
      moveType[moveCount] = paramInt3;
      moveCount++;
    } else {
      undoSource[tempMoveCount] = paramInt1;
      undoTarget[tempMoveCount] = paramInt2;
      undoType[tempMoveCount] = paramInt3;
      tempMoveCount++;
    } 
  }
  
  /**
   * Maps key codes to keysDown slots: digits 0 to 9 go to slots 0 to 9, '*' to 10, '#' to 11, and
   * negative device codes -1 to -7 to slots 12 to 18. Unlisted codes are ignored.
   */
  public final void markKey(int paramInt) {
    switch (paramInt) {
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
  
  public final int mapKeyAction(int paramInt) {
    markKey(paramInt);
    // each row holds an action followed by the key indices that trigger it
    for (byte b = 0; b < ConstantTables.keyMap.length; b++) {
      int[] arrayOfInt;
      int i;
      if ((i = (arrayOfInt = ConstantTables.keyMap[b]).length - 1) >= 0)
        for (byte b1 = 0; b1 < i; b1++) {
          if (keysDown[arrayOfInt[b1 + 1]]) {
            int j;
            return j = arrayOfInt[0];
          } 
        }  
    } 
    // With no mapped action, a plain digit, '*' or '#' index is returned as the action.
    for (byte b1 = 0; b1 <= 11; b1++) {
      if (keysDown[b1])
        return b1; 
    } 
    return -1;
  }
  
  public final int firstPressedKey(int paramInt) {
    markKey(paramInt);
    byte b = 0;
    int i = keysDown.length;
    for (b = 0; b < i; b++) {
      if (keysDown[b])
        return b; 
    } 
    return -1;
  }
  
  /**
   * Returns a value from 0 up to paramInt-1. A negative bound gives 0, while a bound of 0 throws
   * ArithmeticException. Math.abs of Integer.MIN_VALUE stays negative, so a rare negative result
   * is possible.
   */
  public static final int nextRandom(int paramInt) {
    if (paramInt < 0)
      return 0; 
    return Math.abs(random.nextInt()) % paramInt;
  }
  
  public static final long signum(long paramLong) {
    if (paramLong < 0L)
      return -1L; 
    if (paramLong == 0L)
      return 0L; 
    return 1L;
  }
  
  /**
   * Inclusive on both ends. Example: 3 and 5 give nextRandom(3)+3, one of 3, 4 or 5.
   */
  public static final int randomInRange(int paramInt1, int paramInt2) {
    return nextRandom(paramInt2 - paramInt1 + 1) + paramInt1;
  }
  
  public static final int minOf(int paramInt1, int paramInt2) {
    if (paramInt1 < paramInt2)
      return paramInt1; 
    return paramInt2;
  }
  
  public static final int maxOf(int paramInt1, int paramInt2) {
    if (paramInt1 > paramInt2)
      return paramInt1; 
    return paramInt2;
  }
  
  /**
   * Integer.MIN_VALUE stays negative when negated.
   */
  public static final int absOf(int paramInt) {
    if (paramInt > 0)
      return paramInt; 
    return -paramInt;
  }
  
  public static final boolean samePosition(int[] paramArrayOfint1, int[] paramArrayOfint2) {
    if (paramArrayOfint1[0] == paramArrayOfint2[0] && paramArrayOfint1[1] == paramArrayOfint2[1])
      return true; 
    return false;
  }
  
  public static final void subtractPosition(int[] paramArrayOfint1, int[] paramArrayOfint2) {
    paramArrayOfint1[0] = paramArrayOfint1[0] - paramArrayOfint2[0];
    paramArrayOfint1[1] = paramArrayOfint1[1] - paramArrayOfint2[1];
  }
  
  public static final void copyPosition(int[] paramArrayOfint1, int[] paramArrayOfint2) {
    paramArrayOfint1[0] = paramArrayOfint2[0];
    paramArrayOfint1[1] = paramArrayOfint2[1];
  }
  
  public final void resetSelection() {
    lastChosen = -1;
  }
  
  public final int selectIndex(int paramInt) {
    resetSelection();
    lastChosen = paramInt;
    navigator.setMode(paramInt);
    return paramInt;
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
   * Clears statistics and the saved board but keeps settings and undoCount.
   */
  public final void resetState() {
    gamesPlayed = 0;
    byte b;
    for (b = 0; b < 5; b++)
      foundationIndex[b] = -1; 
    minMoves = 0;
    bestTime = -1L;
    totalTime = 0L;
    bestScore = 0;
    for (b = 0; b < 12; b++) {
      winsPerLevel[b] = 0;
      gamesPerLevel[b] = 0;
    } 
    streak = 0;
    for (b = 0; b < 20; b++)
      lastResults[b] = false; 
    clearSavedBoard();
    for (b = 0; b < 5; b++) {
      scores[b] = 0;
      times[b] = 0;
    } 
  }
  
  /**
   * Until ten games have been recorded, results fill slots 10 and up, indexed by the game count.
   * After that the window shifts left and the newest result always goes in slot 19.
   */
  public final void pushResult(boolean paramBoolean) {
    int i;
    if ((i = totalGames()) < 10) {
      lastResults[10 + i] = paramBoolean;
    } else {
      for (byte b = 0; b < 19; b++)
        lastResults[b] = lastResults[b + 1]; 
      lastResults[19] = paramBoolean;
    } 
  }
  
  public final int totalWins() {
    byte b = 0;
    int i = 0;
    for (b = 0; b < 12; b++)
      i += winsPerLevel[b]; 
    return i;
  }
  
  /**
   * Counts wins in ten consecutive slots ending paramInt slots before the end. paramInt must be 0
   * to 10, or the index leaves the 20-slot array. Example: 7 wins gives 70.
   */
  public final int recentWinPercent(int paramInt) {
    byte b1 = 0;
    byte b2 = 0;
    for (b2 = 0; b2 < 10; b2++) {
      if (lastResults[b2 + 10 - paramInt])
        b1++; 
    } 
    return b1 * 100 / 10;
  }
  
  public final int countPlayedLevels() {
    byte b2 = 0;
    for (byte b = 0; b < 12; b++) {
      if (gamesPerLevel[b] > 0)
        b2++; 
    } 
    return b2;
  }
  
  public final int totalGames() {
    byte b = 0;
    int i = 0;
    for (b = 0; b < 12; b++)
      i += gamesPerLevel[b]; 
    return i;
  }
  
  // packs the five foundation indices into 3 bits each
  public final short encodeBoard() {
    short s = 0;
    for (byte b = 4; b >= 0;) {
      s = (short)(s << 3);
      s = (short)(s | foundationIndex[b] + 1);
      b--;
    } 
    return s;
  }
  
  /**
   * Reverses encodeBoard: takes the low 3 bits five times and subtracts one, so a field of 0
   * decodes back to -1.
   */
  public static final int[] decodeBoard(short paramShort) {
    int[] arrayOfInt = new int[5];
    for (byte b = 0; b < 5; b++) {
      arrayOfInt[b] = (paramShort & 0x7) - 1;
      paramShort = (short)(paramShort >> 3);
    } 
    return arrayOfInt;
  }
  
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
   * A lone zero byte, as set by clearSavedBoard, marks that no board is saved.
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
   * Field order and widths must match readState exactly, since the stream has no tags. scores,
   * times, foundationIndex and drawCount are written as single bytes, so only values from -128 to
   * 127 round-trip.
   */
  public final void writeState(DataOutputStream paramDataOutputStream) throws Exception {
    byte b;
    paramDataOutputStream.writeBoolean(firstTime);
    paramDataOutputStream.writeBoolean(hintShown);
    paramDataOutputStream.writeBoolean(soundOn);
    paramDataOutputStream.writeBoolean(autoMove);
    paramDataOutputStream.writeBoolean(showTimer);
    paramDataOutputStream.writeBoolean(animate);
    paramDataOutputStream.writeBoolean(fastDeal);
    paramDataOutputStream.writeBoolean(keepScore);
    paramDataOutputStream.writeBoolean(drawOne);
    paramDataOutputStream.writeByte(drawCount);
    paramDataOutputStream.writeBoolean(undoEnabled);
    paramDataOutputStream.writeBoolean(confirmExit);
    paramDataOutputStream.writeBoolean(wasOpened);
    for (b = 0; b < 5; b++) {
      paramDataOutputStream.writeByte(scores[b]);
      paramDataOutputStream.writeByte(times[b]);
    } 
    for (b = 0; b < 5; b++)
      paramDataOutputStream.writeByte(foundationIndex[b]); 
    for (b = 0; b < 20; b++)
      paramDataOutputStream.writeBoolean(lastResults[b]); 
    paramDataOutputStream.writeInt(gamesPlayed);
    paramDataOutputStream.writeInt(undoCount);
    paramDataOutputStream.writeInt(streak);
    for (b = 0; b < 12; b++) {
      paramDataOutputStream.writeInt(winsPerLevel[b]);
      paramDataOutputStream.writeInt(gamesPerLevel[b]);
    } 
    paramDataOutputStream.writeLong(bestTime);
    paramDataOutputStream.writeLong(totalTime);
    paramDataOutputStream.writeInt(minMoves);
    paramDataOutputStream.writeInt(bestScore);
    paramDataOutputStream.writeInt(defaultLevel);
    // The length prefix lets readState size the buffer for the saved board before reading it.
    paramDataOutputStream.writeInt(savedState.length);
    paramDataOutputStream.write(savedState);
  }
  
  public final void readState(DataInputStream paramDataInputStream) throws Exception {
    byte b;
    firstTime = paramDataInputStream.readBoolean();
    hintShown = paramDataInputStream.readBoolean();
    soundOn = paramDataInputStream.readBoolean();
    autoMove = paramDataInputStream.readBoolean();
    showTimer = paramDataInputStream.readBoolean();
    animate = paramDataInputStream.readBoolean();
    fastDeal = paramDataInputStream.readBoolean();
    keepScore = paramDataInputStream.readBoolean();
    drawOne = paramDataInputStream.readBoolean();
    drawCount = paramDataInputStream.readByte();
    undoEnabled = paramDataInputStream.readBoolean();
    confirmExit = paramDataInputStream.readBoolean();
    wasOpened = paramDataInputStream.readBoolean();
    for (b = 0; b < 5; b++) {
      scores[b] = paramDataInputStream.readByte();
      times[b] = paramDataInputStream.readByte();
    } 
    for (b = 0; b < 5; b++)
      foundationIndex[b] = paramDataInputStream.readByte(); 
    for (b = 0; b < 20; b++)
      lastResults[b] = paramDataInputStream.readBoolean(); 
    gamesPlayed = paramDataInputStream.readInt();
    undoCount = paramDataInputStream.readInt();
    streak = paramDataInputStream.readInt();
    for (b = 0; b < 12; b++) {
      winsPerLevel[b] = paramDataInputStream.readInt();
      gamesPerLevel[b] = paramDataInputStream.readInt();
    } 
    bestTime = paramDataInputStream.readLong();
    totalTime = paramDataInputStream.readLong();
    minMoves = paramDataInputStream.readInt();
    bestScore = paramDataInputStream.readInt();
    defaultLevel = paramDataInputStream.readInt();
    savedState = new byte[paramDataInputStream.readInt()];
    // A single read may return fewer bytes than asked for; any bytes it does not fill stay zero.
    paramDataInputStream.read(savedState);
  }
  
  /**
   * Slot 0 is created with a name from string 128 before loading. If nothing is loaded, the
   * defaults are written out immediately.
   */
  public final void initPreferences() {
    initDefaults();
    slotNames = new String[5];
    slotDetails = new String[5];
    recordIds = new int[5];
    recordSaved = new boolean[5];
    for (byte b = 0; b < 5; b++) {
      recordIds[b] = -1;
      recordSaved[b] = false;
      slotNames[b] = "";
      slotDetails[b] = "";
    } 
    slotCount = 0;
    currentSlot = 0;
    showHelp = true;
    showTips = true;
    dirty = true;
    try {
      addSlot(getAssets().getStringTables()[0].get(128), "");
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
  private final synchronized boolean accessRecordStore(int paramInt1, int paramInt2) {
    boolean bool;
    RecordStore recordStore = null;
    try {
      // Opening without create tells a first run apart. bool stays false on that path so a load
      // reports failure and initPreferences writes the defaults.
      try {
        recordStore = RecordStore.openRecordStore("SolitaireTop12Multipack", false);
        bool = true;
      } catch (Exception exception) {
        recordStore = RecordStore.openRecordStore("SolitaireTop12Multipack", true);
        bool = false;
      } 
      switch (paramInt1) {
        case 0:
          // Record 1 holds the slot table. Each slot's own state lives in the record whose id is
          // kept in recordIds.
          if (bool) {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            currentSlot = dataInputStream.readByte();
            slotCount = dataInputStream.readByte();
            showHelp = dataInputStream.readBoolean();
            showTips = dataInputStream.readBoolean();
            dirty = dataInputStream.readBoolean();
            for (byte b = 0; b < 5; b++) {
              slotNames[b] = dataInputStream.readUTF();
              slotDetails[b] = dataInputStream.readUTF();
              recordIds[b] = dataInputStream.readByte();
              recordSaved[b] = (recordIds[b] != -1);
            } 
            dataInputStream.close();
            // readByte sign-extends, so a stored -1 reads back as -1 and marks a slot that has no
            // record.
            if (recordIds[currentSlot] != -1) {
              ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(recordIds[currentSlot]));
              readState(new DataInputStream(byteArrayInputStream));
              byteArrayInputStream.close();
            } 
          } 
          break;
        case 1: {
          // Reserves record id 1 for the slot table before any slot record is added, so the first
          // slot record gets id 2 or higher.
          if (recordStore.getNumRecords() == 0)
            recordStore.addRecord(new byte[] { 0 }, 0, 1); 
          ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();
          writeState(new DataOutputStream(byteArrayOutputStream1));
          byte[] arrayOfByte2 = byteArrayOutputStream1.toByteArray();
          if (recordIds[currentSlot] == -1) {
            recordIds[currentSlot] = recordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
          } else {
            recordStore.setRecord(recordIds[currentSlot], arrayOfByte2, 0, arrayOfByte2.length);
          } 
          byteArrayOutputStream1.close();
          recordSaved[currentSlot] = true;
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          DataOutputStream dataOutputStream;
          (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(currentSlot);
          dataOutputStream.writeByte(slotCount);
          dataOutputStream.writeBoolean(showHelp);
          dataOutputStream.writeBoolean(showTips);
          dataOutputStream.writeBoolean(dirty);
          for (byte b1 = 0; b1 < 5; b1++) {
            dataOutputStream.writeUTF(slotNames[b1]);
            dataOutputStream.writeUTF(slotDetails[b1]);
            dataOutputStream.writeByte(recordIds[b1]);
          } 
          byte[] arrayOfByte1 = byteArrayOutputStream.toByteArray();
          recordStore.setRecord(1, arrayOfByte1, 0, arrayOfByte1.length);
          byteArrayOutputStream.close();
          break;
        } 
        case 2: {
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          writeState(new DataOutputStream(byteArrayOutputStream));
          byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
          if (recordIds[currentSlot] == -1) {
            recordIds[currentSlot] = recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
          } else {
            recordStore.setRecord(recordIds[currentSlot], arrayOfByte, 0, arrayOfByte.length);
          } 
          byteArrayOutputStream.close();
          recordSaved[currentSlot] = true;
          // Slot data is loaded only when the target slot has been saved. Otherwise the stats are
          // reset and undoCount is cleared as well, which resetState alone does not do.
          if (recordSaved[paramInt2]) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(recordIds[paramInt2]));
            readState(new DataInputStream(byteArrayInputStream));
            byteArrayInputStream.close();
          } else {
            undoCount = 0;
            resetState();
          } 
          break;
        } 
        case 3: {
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          writeState(new DataOutputStream(byteArrayOutputStream));
          byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
          if (recordIds[paramInt2] == -1) {
            recordIds[paramInt2] = recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
          } else {
            recordStore.setRecord(recordIds[paramInt2], arrayOfByte, 0, arrayOfByte.length);
          } 
          byteArrayOutputStream.close();
          recordSaved[paramInt2] = true;
          resetState();
          break;
        } 
      } 
      recordStore.closeRecordStore();
      // Save commands count as success once the store has closed without an exception, even when
      // the store was just created.
      if (paramInt1 != 0)
        bool = true; 
    } catch (Exception exception) {
      (new StringBuffer("Read or Write  (cmd=")).append(paramInt1).append(")").toString();
      bool = false;
      try {
        if (recordStore != null)
          recordStore.closeRecordStore(); 
      } catch (Exception exception1) {}
    } 
    if (bool) {
      (new StringBuffer("Prefs command finished: ")).append(paramInt1).toString();
    } else {
      (new StringBuffer("PREFS COMMAND FAILED! ")).append(paramInt1).toString();
    } 
    return bool;
  }
  
  /**
   * No bound check. A sixth slot overflows the 5-entry arrays.
   */
  public final int addSlot(String paramString1, String paramString2) {
    slotNames[slotCount] = paramString1;
    slotDetails[slotCount] = paramString2;
    recordSaved[slotCount] = false;
    recordIds[slotCount] = -1;
    slotCount++;
    return slotCount - 1;
  }
  
  /**
   * Shifts later slots down over the removed one. The last entry is left stale but falls outside
   * slotCount. currentSlot keeps pointing at the same slot after the shift.
   */
  public final void removeSlot(int paramInt) {
    for (int b = paramInt; b < slotCount - 1; b++) {
      recordIds[b] = recordIds[b + 1];
      recordSaved[b] = recordSaved[b + 1];
      slotNames[b] = slotNames[b + 1];
      slotDetails[b] = slotDetails[b + 1];
    } 
    if (currentSlot > paramInt)
      currentSlot--; 
    slotCount--;
  }
  
  /**
   * Command 2 saves the current slot and loads the target, or resets the state for a target
   * never saved. When paramBoolean is set, command 3 then stores that state into the new target.
   */
  public final void switchSlot(int paramInt, boolean paramBoolean) {
    if (paramInt != this.currentSlot) {
      accessRecordStore(2, paramInt);
      if (paramBoolean) {
        accessRecordStore(3, paramInt);
        dirty = true;
      } 
      this.currentSlot = paramInt;
    } 
  }
  
  public final boolean isFirstSlot() {
    if (currentSlot == 0)
      return true; 
    return false;
  }
  
  /**
   * A case-insensitive, whole-name match, with lengths compared as well as the prefix.
   */
  public final int findSlot(String paramString) {
    for (byte b = 0; b < slotCount; b++) {
      if (slotNames[b].regionMatches(true, 0, paramString, 0, paramString.length()) && paramString.length() == slotNames[b].length())
        return b; 
    } 
    return -1;
  }
  
  public final void resetScreenHistory() {
    screenId = 0;
    historyIndex = -1;
  }
  
  public final int currentScreenParam() {
    if (historyIndex != -1)
      return history[historyIndex][0]; 
    return 0;
  }
  
  /**
   * Writes into the current history entry. Game screen 6 skips restoring focus because bool is
   * cleared. An unknown id steps the history back one entry and just repaints.
   */
  public final void showScreen(int paramInt1, int paramInt2, int paramInt3) {
    if (historyIndex <= -1)
      historyIndex = 0; 
    history[historyIndex][0] = paramInt1;
    history[historyIndex][1] = paramInt2;
    screenId = paramInt1;
    boolean bool = true;
    switch (paramInt1) {
      case 2:
      case 3:
      case 4:
        screens.buildScreen(paramInt1, paramInt2);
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
        screens.buildSubScreen(paramInt1, paramInt2);
        break;
      case 1:
        screens.resetState();
        break;
      case 6:
        board.startGame(paramInt2);
        bool = false;
        break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        screens.buildMenu(paramInt1, paramInt2);
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        screens.buildInfoScreen(paramInt1, paramInt2);
        break;
      case 30:
      case 31:
      case 32:
      case 33:
        screens.buildHelpScreen(paramInt1, paramInt2);
        break;
      default:
        (new StringBuffer("Unknown screen id=")).append(paramInt1).toString();
        skipHistory(-1);
        repaint();
        serviceRepaints();
        return;
    } 
    if (bool && paramInt3 != -1) {
      screens.resetInput();
      screens.focusIndex = paramInt3;
    } 
  }
  
  public final void saveHistoryEntry() {
    // Game screens keep no menu focus, so -1 is stored. On screen 13 the page index replaces the
    // saved parameter, so going back returns to the same page.
    if (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9) {
      history[historyIndex][2] = -1;
    } else {
      history[historyIndex][2] = screens.focusIndex;
      if (screens.screenId == 13)
        history[historyIndex][1] = screens.pageIndex; 
    } 
  }
  
  /**
   * history has 10 entries, so pushing more than 9 levels deep overflows it.
   */
  public final void pushScreen(int paramInt1, int paramInt2, boolean paramBoolean) {
    if (historyIndex != -1) {
      if (paramBoolean)
        saveHistoryEntry(); 
      historyIndex++;
    } else {
      historyIndex = 0;
    } 
    showScreen(paramInt1, paramInt2, -1);
  }
  
  /**
   * Expects at least one earlier entry. Popping from entry 0 indexes -1.
   */
  public final void popScreen(boolean paramBoolean) {
    historyIndex--;
    showScreen(history[historyIndex][0], history[historyIndex][1], paramBoolean ? history[historyIndex][2] : -1);
  }
  
  public final void clearHistory() {
    historyIndex = -1;
  }
  
  public final void skipHistory(int paramInt) {
    historyIndex += paramInt;
  }
  
  public GameCanvas(Top12Solitaire paramTop12Solitaire) {
    pendingSelection = -1;
    flipped = false;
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
    midlet = paramTop12Solitaire;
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
    keysDown = new boolean[19];
    frameCounter = 0;
  }
  
  /**
   * Must run before the first tickLoading, since totalSteps is the divisor for the progress bar.
   * Clears interrupted so the next back key can cancel loading.
   */
  public final void showLoading(int paramInt1, boolean paramBoolean, int paramInt2) {
    System.gc();
    try {
      Thread.sleep(10L);
    } catch (Exception exception) {}
    loadingMode = paramInt2;
    stepIndex = 0;
    totalSteps = paramInt1;
    showBackground = paramBoolean;
    busy = true;
    drawLoading = true;
    repaint();
    serviceRepaints();
    drawLoading = false;
    interrupted = false;
  }
  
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
  
  private final void paintLoading(Graphics paramGraphics) {
    PngSprite.clipGuard = false;
    int i;
    if (showBackground) {
      getAssets().loadImage(58).drawAligned(paramGraphics, width / 2, height / 2, 3);
      GameScreen.drawFrame(paramGraphics, 0, 0, width, height, 1);
    } else {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, width, height);
    } 
    getAssets().loadImage(59).drawAligned(paramGraphics, width - GameScreen.softKeyX, GameScreen.softKeyY, 40);
    PngSprite pngSprite = getAssets().loadImage(1);
    int j = (width - 106) / 2;
    // Bar fill width out of 106 pixels. Example: step 9 of 36 fills 26 pixels.
    int b = 106 * stepIndex / totalSteps;
    int k = pngSprite.frameHeight;
    pngSprite.drawTiled(paramGraphics, j - 2, 78, 2, k, 0, 0, 2, k);
    pngSprite.drawTiled(paramGraphics, j, 78, 106, k, 2, 0, 2, k);
    pngSprite.drawTiled(paramGraphics, j + 106, 78, 2, k, 4, 0, 2, k);
    if (b > 0) {
      pngSprite = getAssets().loadImage(0);
      pngSprite.drawTiled(paramGraphics, j - 2, 78, 2, k, 0, 0, 2, k);
      pngSprite.drawTiled(paramGraphics, j, 78, b, k, 2, 0, 2, k);
      pngSprite.drawTiled(paramGraphics, j + b, 78, 2, k, 4, 0, 2, k);
    } 
    StringTable stringTable = getAssets().getStringTables()[0];
    BitmapFont bitmapFont = getAssets().getFonts()[3];
    // pngSprite is the filled bar when any progress was drawn, otherwise the empty one. The two
    // are assumed to share frame height.
    int m = 78 + (pngSprite.frameHeight + 5);
    int n = width / 2;
    bitmapFont.drawAligned(paramGraphics, stringTable.get(195), n, m, 17);
    if (screenId == 6) {
      int i1;
      i = width / 2;
      if (pendingSelection == -1) {
        i1 = defaultLevel;
      } else {
        i1 = pendingSelection;
      } 
      PngSprite pngSprite1;
      (pngSprite1 = getAssets().loadImage(31)).drawFrame(paramGraphics, i, 28, i1, 17);
      PngSprite pngSprite2;
      int i2 = (pngSprite2 = getAssets().loadImage(35)).frameHeight - pngSprite1.frameHeight;
      i2 = 28 - i2 / 2 + pngSprite2.frameHeight;
      bitmapFont.drawAligned(paramGraphics, stringTable.get(1 + i1), i, i2, 17);
    } 
  }
  
  public final void paint(Graphics paramGraphics) {
    if (drawLoading) {
      paintLoading(paramGraphics);
      return;
    } 
    if (!ready)
      return; 
    if (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9 || screenId == 2001) {
      try {
        board.draw(paramGraphics);
      } catch (Exception exception) {}
    } else {
      try {
        if (screens.applyClip(paramGraphics))
          screens.paint(paramGraphics); 
      } catch (Exception exception) {}
    } 
  }
  
  public final void keyReleased(int paramInt) {
    // Any release clears every held key, so only one key is tracked at a time.
    for (byte b = 0; b < 19; b++)
      keysDown[b] = false; 
    if (isGameScreen()) {
      board.handleKeyRelease(paramInt);
    } else {
      if (screens != null)
        screens.resetInput(); 
    } 
  }
  
  public final void keyPressed(int paramInt) {
    int i = mapKeyAction(paramInt);
    // While loading, only action 1009 is acted on, and it sets interrupted in modes 0 and 1. All
    // other keys are swallowed.
    if (loadingMode != -1) {
      if (i == 1009)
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
    if (handleSpecialKey(i))
      return; 
    if (isGameScreen()) {
      board.handleKey(i);
    } else if (screens != null) {
      screens.queueKey(i, paramInt);
    } 
  }
  
  private final boolean isGameScreen() {
    if (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9 || screenId == 2001)
      return true; 
    return false;
  }
  
  private final boolean handleSpecialKey(int paramInt) {
    byte b = 0;
    return false;
  }
  
  public final void showNotify() {
    if (ads != null && !isGameScreen())
      ads.resume(); 
    if (screens != null)
      screens.onShow(); 
    if (board != null) {
      board.repaintAll = true;
      board.pauseRequested = false;
    } 
  }
  
  public final void hideNotify() {
    if (ads != null)
      ads.pause(); 
    GameBoard gameBoard;
    if ((gameBoard = getBoard()) != null)
      gameBoard.onHide(); 
    // Dereferences gameBoard without the null check above, so a hide while on screen 6 needs a
    // board.
    if (screenId == 6 && !gameBoard.isFinished() && 
      !board.menuOpen) {
      if (gameBoard.dialogId != -1 || gameBoard.pauseRequested)
        return; 
      gameBoard.pauseRequested = true;
    } else if (screens != null) {
      screens.resetInput();
    } 
  }
  
  public final void pauseGame() {
    if (ads != null)
      ads.stop2(); 
    savePreferences();
    running = false;
  }
  
  /**
   * Runs after a cancelled load. It ends the game and returns to the level choice, the help page
   * or the title screen, depending on where the load started.
   */
  private final boolean handleInterrupt() {
    if (interrupted) {
      board.endGame(false);
      if (screens.screenId != 2) {
        if (flipped) {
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
      ads.queue(1, -1);
      return true;
    } 
    return false;
  }
  
  public final void run() {
    elapsed = 0L;
    try {
      while (running) {
        long l1 = System.currentTimeMillis();
        switch (screenId) {
          case 0:
            assets = new ResourceLoader();
            // Step total is 18 + both resource counts + 4 + 1, and must match the number of
            // tickLoading calls made during loading, or the bar stops short or runs past the end.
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
            ads = new SoundPlayer();
            // A true result from preload or canStart means quit, as it does for tickLoading.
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
              // A flipped selection maps to a second block of 12 ids.
              int i = flipped ? (pendingSelection + 12) : pendingSelection;
              getAds().stop2();
              elapsed += System.currentTimeMillis() - l1;
              // Each loadStep call loads one part. While it returns true the loop restarts without
              // the frame tail, so loading is not throttled.
              if (board.loadStep(i)) {
                playing = true;
                continue;
              } 
              playing = false;
              ready = true;
              loadingMode = -1;
              board.repaintAll = true;
              if (handleInterrupt())
                continue; 
              GameBoard.loading = false;
              l1 = System.currentTimeMillis();
              break;
            } 
            board.update(0);
            break;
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
        if (frameCounter > 10000)
          frameCounter = 0; 
        repaint();
        serviceRepaints();
        long l2;
        // keep a frame at no less than 40 ms
        if ((l2 = System.currentTimeMillis() - l1) < 40L)
          try {
            Thread.sleep(40L - l2);
          } catch (Exception exception) {}  
        // Elapsed game time grows only while the board timer runs, and includes the frame sleep.
        if (!board.timerStopped)
          elapsed += System.currentTimeMillis() - l1; 
        if (ads != null)
          ads.playPending(); 
      } 
    } catch (Exception exception) {}
    midlet.quit();
  }
}
