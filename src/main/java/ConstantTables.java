/**
 * Holds the program's fixed lookup tables as static fields, all assigned once in the static
 * initializer when the class is first used. The six per-action key lists are also grouped into
 * keyMap, which shares the same array objects, so a change made through either is seen through
 * both. The char buffers are not final and may be replaced with new arrays later, unlike the final
 * tables, whose references stay fixed though their contents can still be written.
 */
public final class ConstantTables {
	public static final int[] codeListL;

	public static final int[] codeListD;

	public static final byte[][] byteRows;

	/**
	 * Each action list starts with one code in the 1000s, followed by smaller codes; lookups
	 * should scan the whole list rather than assume a fixed length.
	 */
	public static final int[] upKeys;
	public static final int[] downKeys;
	public static final int[] leftKeys;
	public static final int[] rightKeys;
	public static final int[] selectKeys;
	public static final int[] backKeys;
	public static final int[][] keyMap;

	public static final int[][] rowTableA;
	public static final int[] tableI;
	public static final int[] tableK;
	public static final int[][] tableC;
	public static final int[][] rowTableB;

	/**
	 * These start empty and can be reassigned, since a Java array's length cannot grow in place.
	 */
	public static char[] charBufferW;
	public static char[] charBufferE;
	public static char[] charBufferJ;
	public static char[] charBufferZ;
	public static char[] charBufferP;
	public static char[] charBufferI2;
	public static char[] charBufferY;
	public static char[] charBufferG;
	public static char[] charBufferM;
	public static char[] charBufferO;
	public static char[] charBufferF;
	public static char[] charBufferF2;
	public static char[] charBufferB3;
	public static char[] charBufferU;
	public static char[] charBufferH2;
	public static char[] charBufferHUpper;
	public static char[] charBufferL2;
	public static char[] charBufferGUpper;
	public static char[] charBufferT;
	public static char[] charBufferC2;
	public static char[] charBufferN;
	public static char[] charBufferV;
	public static char[] charBufferK2;
	public static char[] charBufferJ2;
	public static char[] charBufferEUpper;
	public static char[] charBufferQ;
	public static char[] charBufferR;
	public static char[] charBufferIUpper;
	public static char[] charBufferX;
	public static char[] charBufferCUpper;
	public static char[] charBufferBUpper;
	public static char[] charBufferAUpper;
	public static char[] charBufferS;

	public static final int[] codeListG;
	public static final char[][] charRowTable;
	public static final char[] charTableD;
	public static final char[] charTableA;
	public static final char[] charTableDUpper;
	public static final int[] codeListC;

	static {
		// Runs once during class initialization, so every field is set before any outside code can
		// read it.
		codeListL = new int[] { 84, 85, 86, 87, 88 };
		codeListD = new int[] { 124, 125, 126, 127, 140 };
		byteRows = new byte[][] {};

		upKeys = new int[] { 1000, 2, 15 };
		downKeys = new int[] { 1001, 8, 16 };
		leftKeys = new int[] { 1002, 4, 17 };
		rightKeys = new int[] { 1003, 6, 18 };
		selectKeys = new int[] { 1004, 5, 12, 14 };
		backKeys = new int[] { 1009, 13 };

		// Row order fixes the index meaning: 0 up, 1 down, 2 left, 3 right, 4 select, 5 back. Rows
		// differ in length: select has four codes, back has two, the rest three.
		keyMap = new int[][] { upKeys, downKeys, leftKeys, rightKeys, selectKeys, backKeys };

		rowTableA = new int[][] {};
		tableI = new int[] {};
		tableK = new int[] {};

		tableC = new int[][] {};
		rowTableB = new int[][] {};

		charBufferW = new char[] {};
		charBufferE = new char[] {};
		charBufferJ = new char[] {};
		charBufferZ = new char[] {};
		charBufferP = new char[] {};
		charBufferI2 = new char[] {};
		charBufferY = new char[] {};
		charBufferG = new char[] {};
		charBufferM = new char[] {};
		charBufferO = new char[] {};
		charBufferF = new char[] {};
		charBufferF2 = new char[] {};
		charBufferB3 = new char[] {};
		charBufferU = new char[] {};
		charBufferH2 = new char[] {};
		charBufferHUpper = new char[] {};
		charBufferL2 = new char[] {};
		charBufferGUpper = new char[] {};
		charBufferT = new char[] {};
		charBufferC2 = new char[] {};
		charBufferN = new char[] {};
		charBufferV = new char[] {};
		charBufferK2 = new char[] {};
		charBufferJ2 = new char[] {};
		charBufferEUpper = new char[] {};
		charBufferQ = new char[] {};
		charBufferR = new char[] {};
		charBufferIUpper = new char[] {};
		charBufferX = new char[] {};
		charBufferCUpper = new char[] {};
		charBufferBUpper = new char[] {};
		charBufferAUpper = new char[] {};
		charBufferS = new char[] {};

		// These final tables hold zero elements, so any index throws
		// ArrayIndexOutOfBoundsException and loops over them run no iterations.
		codeListG = new int[] {};
		charRowTable = new char[][] {};
		charTableD = new char[] {};
		charTableA = new char[] {};
		charTableDUpper = new char[] {};
		codeListC = new int[] {};
	}
}
