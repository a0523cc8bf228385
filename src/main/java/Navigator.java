/*
 * Models a table-driven card solitaire with twelve layouts: piles are arrays of card indexes, each
 * card has a rank, suit bits, a face state, an owner and two covering links, and each mode loads
 * cell, pile and rule tables that decide which moves are legal. setMode must run first, since
 * setupRules allocates all of those arrays; deal, newDeal or load then fill the piles. moveCard
 * records a move in a 512-slot ring of history arrays and lifts its cards at once, but the cards
 * are placed only when applySlot replays the slot, usually from runUntilDone, which also drives
 * each mode's automatic chains through continueChain. rewindBack and advanceForward walk the same
 * ring for undo and redo, treating slots flagged as chain continuations as one step together with
 * the move before them. getRuleValue and checkWin report progress, and GameCanvas hears of changes
 * through recordMove except while dealing is set.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Navigator
{
    /**
     * Supplies lastChosen, which deal uses to pick a fixed arrangement; the static GameCanvas
     * members (paused, recordMove, nextRandom) are reached through the class instead.
     */
    private GameCanvas canvas = null;

    /**
     * Zero value that the flag arrays below are compared against, so any nonzero entry reads as
     * set; deal also passes it as the reverse argument of dealPile to get an ascending run.
     */
    private static final short MOVE_NORMAL = 0;
    /**
     * Stored in moveMark after the first half of a mode 2 pair move, so that the second half is
     * recorded as a continuation of the same chain.
     */
    private static final short MOVE_DRAWN = 1;
    /**
     * Score written by commitSlot when no chain is running, that is when moveMark is -1.
     */
    private static final short MOVE_NEW = 0;
    /**
     * Cards per suit and per deck; allocCards, resetCards and load all treat a card index as deck
     * * 52 + suit * 13 + rank, so these values must agree with those loops.
     */
    private static final short RANKS_PER_SUIT = 13;
    private static final short CARDS_PER_DECK = 52;
    /**
     * This and the next twelve arrays form the move history, one entry per slot of the 512-slot
     * ring that head and tail walk. link marks a slot whose undo goes through undoLinked: pair
     * moves in mode 2 and the 13-card moves of tryCollectRun.
     */
    public short[] link = new short[512];
    /**
     * 1 when the move was recorded while moveMark was set, so it continues a chain; rewindBack and
     * advanceForward keep stepping across such slots, which makes a whole chain undo and redo as
     * one.
     */
    public short[] chained = new short[512];
    /**
     * Holds the source pile of the recorded move (see moveCard).
     */
    public short[] sourcePile = new short[512];
    /**
     * Holds the index in the source pile where the moved run started.
     */
    public short[] sourceIndex = new short[512];
    /**
     * Face state of the card just below the moved run before the move, restored by flipRevealed on
     * undo.
     */
    public short[] belowFaceUp = new short[512];
    /**
     * Holds the destination pile of the recorded move.
     */
    public short[] targetPile = new short[512];
    /**
     * Holds the destination index given to moveCard, or -1 for the top; applySlot and redoSlot
     * pass it back to moveCards.
     */
    public short[] targetIndex = new short[512];
    /**
     * Holds how many cards the move carried, as computed by countRemaining.
     */
    public short[] runLength = new short[512];
    /**
     * 1 when the first moved card was face down and the destination's move rule lets cards be
     * taken (canTakeFrom).
     */
    public short[] fromFaceDown = new short[512];
    /**
     * Set to the slot's own index by commitSlot; applySlot subtracts one from it to find the slot
     * recorded just before.
     */
    public short[] slotIndex = new short[512];
    /**
     * moveMark at record time, or 0 outside a chain; undoSlot in mode 0 checks it to recognise
     * the first move of a chain.
     */
    public short[] chainMark = new short[512];
    /**
     * 1 when the slot's move has already been applied to the piles, or the slot is empty; moveCard
     * clears it on the new slot so that runUntilDone applies it through applySlot.
     */
    public short[] applied = new short[512];
    public short[] age = new short[512];
    public int size;   // history length at the last recorded move, bounds redo
    public int head;   // oldest entry of the circular move history
    public int tail;   // current slot of the circular move history
    /**
     * -1 when no chain runs; otherwise the step number of the current chain move, copied into
     * chainMark and turning on chained for every slot recorded in the meantime.
     */
    public int moveMark;
    /**
     * Layout chosen by setMode, 0 to 11; nearly every rule, chain and win check below switches on
     * it.
     */
    public int mode;
    /**
     * Mode 2: source pile and index of the second card of a pair whose ranks sum to 13, moved by
     * continueMode2; pairPile is -1 when none is pending.
     */
    public int pairPile;
    public int pairIndex;
    /**
     * Mode 2 chain counter for the repeated moves started by tryRedeal, -1 when idle.
     */
    public int redealStep;
    /**
     * Pile among 2 to 4 that nextMovablePile scans backward from; only mode 2 uses it.
     */
    public int pileCursor;
    /**
     * Mode 2 chain counter for dealing from pile 1 onto piles 2 to 4, -1 when idle.
     */
    public int dealStep;
    /**
     * While false, allowsMoveNoKing refuses moves from type-0 piles onto pile 8 when pile 8's top
     * card has rank 13.
     */
    public boolean moveOntoKing;
    /**
     * Chain counter for modes 5, 7, 8 and 11: -1 when idle, otherwise the next step number handed
     * to the mode's continueMode method.
     */
    public int autoStep;
    /**
     * While true, passesLimit accepts runs of any length.
     */
    public boolean unlimitedRuns;
    /**
     * Together with canFinish decides canMoveNow: unlocked always allows a move, locked with
     * canFinish never does, and locked without it allows one while moveCount is below 2.
     */
    public boolean locked;
    public boolean canFinish;
    /**
     * Mode 0 chain counters: drawStep counts cards drawn from pile 0 to pile 1, returnStep cards
     * moved back from pile 1 to pile 0; each is -1 when idle.
     */
    public int drawStep;
    public int returnStep;
    /**
     * Raised by each tryMoveFromWaste in mode 0 and lowered when undoSlot undoes the first move
     * of that chain; canMoveNow compares it with 2.
     */
    public int moveCount;
    /**
     * Each mode's three tables are handed to setupRules by its setMode case: the Cells table as
     * cell rows of three values (kind, move rule, length), the Piles table as pile rows of three
     * (cell type, face-down count, face-up count), the Rules table as rule rows of seven. Mode 5
     * reads this array as three cells, so its length must be 3 * 3.
     */
    public int[] mode5Cells =
	{
        0, 1, 52, 0, 0, 52, 1, 0, 24
	};
    public int[] mode5Piles =
	{
        0, 48, 0, 1, 0, 0, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1
	};
    public int[] mode5Rules =
	{
        0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 2, 0, 0, 2
	};
    public int[] mode1Cells =
	{
        0, 0, 1, 0, 0, 13, 1, 0, 52, 0, 1, 52
	};
    public int[] mode1Piles =
	{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 2, 7, 7, 2, 7, 7, 2,
		7, 7, 2, 7, 7, 2, 6, 6, 2, 6, 6, 2, 6, 6, 2, 6, 6, 3, 0, 0
	};
    public int[] mode1Rules =
	{
        0, 0, 0, 2, 5, 13, 2, 2, 7, 1, 2, 5, 13, 2, 1, 0, 0, 2, 5, 13, 2, 0, 0, 0, 2, 0, 0, 2, 2, 7,
		1, 2, 0, 0, 2, 1, 0, 0, 2, 5, 13, 2, 0, 0, 0, 1, 3, 3, 1, 0, 0, 0, 1, 5, 1, 2, 0, 0, 0, 2, 1,
		7, 1, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 2, 2, 7, 1, 2, 2, 7, 1, 2, 0, 0, 1, 3, 3, 1, 2,
		0, 0, 1, 5, 1, 2, 1, 0, 0, 2, 1, 7, 1, 1, 0, 0, 0, 0, 0, 2, 1, 0, 0, 1, 5, 1, 2
	};
    public int[] mode6Cells =
	{
        1, 0, 5, 0, 1, 52, 0, 0, 52
	};
    public int[] mode6Piles =
	{
        0, 5, 5, 0, 5, 5, 0, 5, 5, 0, 5, 5, 0, 5, 5, 0, 5, 5, 0, 5, 5, 1, 16, 0, 2, 1, 1
	};
    public int[] mode6Rules =
	{
        0, 0, 0, 2, 1, 4, 1, 1, 0, 0, 2, 0, 0, 0
	};
    public int[] mode0Cells =
	{
        0, 1, 52, 0, 0, 52, 0, 0, 13, 1, 2, 26
	};
    /**
     * Read by mode 0 as 13 pile rows; its first row, 0, 23, 0, gives pile 0 cell type 0, with 23
     * cards dealt face down by dealLayout and none turned up.
     */
    public int[] mode0Piles =
	{
        0, 23, 0, 1, 1, 1, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 3, 1, 1, 3, 2, 1, 3, 3, 1, 3, 4, 1, 3,
		5, 1, 3, 6, 1, 3, 7, 1
	};
    /**
     * Read by mode 0 as 15 rules. The first row, 1, 0, 0, 3, 5, 13, 2, means: from a type-1 pile,
     * with source pattern 0, single cards only, onto a type-3 pile, check kind 5 with argument 13,
     * scope 2. allowsMoveRules therefore lets a face-up rank-13 card go onto an empty type-3 pile.
     */
    public int[] mode0Rules =
	{
        1, 0, 0, 3, 5, 13, 2, 3, 7, 1, 3, 5, 13, 2, 2, 0, 0, 3, 5, 13, 2, 1, 0, 0, 3, 0, 0, 2, 3, 7, 1,
		3, 0, 0, 2, 2, 0, 0, 3, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 3, 1, 7, 1, 1, 0, 0, 2, 3, 3,
		1, 1, 0, 0, 2, 5, 1, 2, 3, 7, 1, 3, 2, 7, 1, 3, 0, 0, 2, 3, 3, 1, 3, 0, 0, 2, 5, 1, 2, 2, 0,
		0, 3, 1, 7, 1, 2, 0, 0, 2, 5, 1, 2
	};
    public int[] mode2Cells =
	{
        4, 0, 28, 0, 1, 52, 0, 0, 8, 0, 1, 52
	};
    public int[] mode2Piles =
	{
        0, 28, 28, 1, 21, 0, 2, 1, 1, 2, 1, 1, 2, 1, 1, 3, 0, 0
	};
    public int[] mode2Rules =
	{
        1, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 7, 13, 1, 2, 0, 0, 2, 7, 13, 1, 0, 0, 0, 0, 7, 13, 1, 0, 0,
		0, 2, 7, 13, 1, 2, 0, 0, 3, 5, 13, 0, 0, 0, 0, 3, 5, 13, 0
	};
    public int[] mode7Cells =
	{
        0, 1, 52, 1, 2, 52, 0, 1, 52
	};
    public int[] mode7Piles =
	{
        0, 3, 0, 1, 7, 4, 1, 7, 4, 1, 7, 4, 1, 7, 4, 1, 7, 7, 1, 7, 7, 1, 7, 7, 2, 0, 0
	};
    public int[] mode7Rules =
	{
        1, 0, 1, 1, 5, 13, 2, 1, 0, 1, 1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 1, 6, 1
	};
    public int[] mode9Cells =
	{
        0, 0, 13, 0, 2, 52, 1, 0, 52
	};
    public int[] mode9Piles =
	{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 52, 1, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0
	};
    public int[] mode9Rules =
	{
        1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 3, 1, 1, 1, 0, 0, 0, 5, 1, 2, 2, 0, 0, 0, 3, 1, 1, 2, 0,
		0, 0, 5, 1, 2
	};
    public int[] mode8Cells =
	{
        0, 1, 52, 1, 2, 52, 0, 1, 52
	};
    public int[] mode8Piles =
	{
        0, 24, 0, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1, 4, 1, 1, 5, 1, 1, 6, 1, 1, 7, 1, 2, 0, 0
	};
    public int[] mode8Rules =
	{
        1, 5, 1, 1, 2, 5, 0, 1, 6, 1, 1, 2, 5, 0, 0, 0, 0, 1, 0, 0, 1
	};
    public int[] mode4Cells =
	{
        0, 0, 1, 3, 0, 13, 1, 0, 6, 0, 1, 52
	};
    public int[] mode4Piles =
	{
        0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 6, 6, 2, 6, 6, 2, 6, 6, 2, 6, 6, 2,
		6, 6, 2, 6, 6, 2, 6, 6, 2, 6, 6, 3, 0, 0
	};
    public int[] mode4Rules =
	{
        0, 0, 0, 1, 3, 2, 1, 2, 0, 0, 1, 3, 2, 1, 2, 0, 0, 0, 0, 0, 2
	};
    public int[] mode3Cells =
	{
        0, 0, 13, 1, 2, 52, 0, 1, 52
	};
    public int[] mode3Piles =
	{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 6, 5, 1, 7, 5, 1, 8, 5, 1, 9, 5, 1, 10, 5, 1,
		11, 5, 2, 0, 0
	};
    public int[] mode3Rules =
	{
        1, 0, 0, 0, 3, 3, 1, 1, 0, 0, 0, 5, 1, 2, 1, 0, 1, 1, 1, 7, 1, 1, 0, 1, 1, 5, 13, 2, 0, 0,
		0, 1, 1, 7, 1, 0, 0, 0, 1, 5, 13, 2, 0, 0, 0, 0, 5, 1, 2
	};
    public int[] mode10Cells =
	{
        0, 0, 13, 1, 2, 52, 0, 1, 52
	};
    public int[] mode10Piles =
	{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 6, 5, 1, 7, 5, 1, 8, 5, 1, 9, 5, 1, 10, 5, 1,
		11, 5, 2, 0, 0
	};
    public int[] mode10Rules =
	{
        1, 0, 0, 0, 3, 3, 1, 1, 0, 0, 0, 5, 1, 2, 1, 0, 1, 1, 1, 3, 1, 1, 0, 1, 1, 1, 6, 1, 1, 0, 1, 1,
		5, 13, 2, 0, 0, 0, 1, 1, 6, 1, 0, 0, 0, 1, 1, 3, 1, 0, 0, 0, 1, 5, 13, 2, 0, 0, 0, 0, 5, 1, 2
	};
    public int[] mode11Cells =
	{
        0, 0, 13, 1, 2, 52, 0, 1, 52
	};
    public int[] mode11Piles =
	{
        2, 46, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1
	};
    public int[] mode11Rules =
	{
        1, 0, 0, 0, 3, 3, 1, 1, 0, 0, 0, 5, 1, 2, 1, 7, 1, 1, 1, 7, 1, 1, 7, 1, 1, 0, 0, 2, 0, 0, 0,
		1, 1, 7, 1, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 0, 5, 1, 2, 2, 0, 0, 1, 0, 0, 0
	};
    /**
     * Next card index that deal and dealPile write a rank and suit into; it counts up across all
     * piles, so each dealt card gets its own index.
     */
    public int fillIndex;
    /**
     * While true, commitSlot, undoPlain, redoSlot and notifyChanged skip their
     * GameCanvas.recordMove calls; runUntilDone holds it during automatic play and resetCards
     * clears it.
     */
    public boolean dealing;
    /**
     * Indexed by cell type, the value stored in pileTypes, and filled by loadCellTable.
     */
    public int[] cellKinds = null;
    /**
     * Move rule per cell type, applied by moveCards: 0 turns every placed card face up, 1 face
     * down, 2 only the last; canTakeFrom is true for 0 and 2.
     */
    public int[] cellMoveRules = null;
    /**
     * Capacity of every pile of that cell type, which is the length of its pileCards row.
     */
    public int[] pileLengths = null;
    public int ruleCount;
    /**
     * One switch per rule: all true after loadRuleTable, after which setRuleFlags or
     * setFirstRuleFlags may turn some off. canPlaceOn and allowsMoveRules skip disabled rules, but
     * the i == -1 branch of canPlaceOn does not consult it.
     */
    public boolean[] ruleEnabled;
    /**
     * Rule columns, one entry per rule: source cell type, pattern the moving run must match,
     * whether runs of more than one card are allowed (nonzero), destination cell type, check kind
     * for allowsMoveRules, its argument, and a scope of 0 for any destination, 1 for a non-empty
     * one and 2 for an empty one. Any other scope value makes allowsMoveRules skip the rule.
     */
    public int[] ruleTypes = null;
    public int[] ruleSources = null;
    public int[] ruleFlags = null;
    public int[] ruleTargets = null;
    public int[] ruleKinds = null;
    public int[] ruleArgs = null;
    public int[] ruleScopes = null;
    public int pileTotal;
    /**
     * Keeps the pile table array last given to loadPileTable.
     */
    public int[] deckSpec = null;
    public int[] pileTypes = null;
    /**
     * Per pile, the card index at each position or -1 for an empty one; each row is pileLengths
     * long. compactPile keeps ordinary piles gap-free, while kind-4 piles may hold gaps.
     */
    public int[][] pileCards = null;
    public int[] hiddenCounts = null;
    public int[] shownCounts = null;
    /**
     * Cards in play, 52 per deck as set by allocCards; loops over cards stop here rather than at
     * the array length.
     */
    public int cardCount;
    /**
     * Number of real cards in each pile: pushOnPile adds one only for a card index other than -1,
     * and takeCards subtracts as soon as cards are lifted, before moveCards clears their
     * positions.
     */
    public int[] pileCounts;
    /**
     * Suit number shifted left by four (0, 16, 32 or 48), so that it can be OR-ed with a rank in
     * check kind 6 of allowsMoveRules.
     */
    public int[] cardSuitBits = null;
    public int[] cardRanks = null;
    public boolean[] cardFaceUp = null;
    /**
     * Pile a card was last pushed onto, or -1 after resetCards; randomEmptySlot treats -1 as
     * undealt.
     */
    public int[] cardOwner;
    /**
     * Two link positions per card, written by updateLinks and -1 when absent; any value other than
     * -1 means the card is covered (see isLinkedAt).
     */
    public int[][] cardLinks = null;
    /**
     * True between takeCards and the moveCards call that places the card, telling moveCards that
     * the source count was already lowered; hasTakenCard reads it too.
     */
    public boolean[] cardTaken = null;

    public Navigator(GameCanvas c)
    {
        canvas = c;
    }

    /**
     * Clears one history slot and marks it applied, so runUntilDone will not replay it.
     */
    public final void resetSlot(int i)
	{
        link[i] = 0;
        chained[i] = MOVE_NORMAL;
        applied[i] = 1;
	}

    /**
     * The accessors below read and write one history slot; the setters narrow to short, which
     * holds the 512 slot numbers and the pile indexes and counts stored there.
     */
    public final int getLink(int i)
	{
        return link[i];
	}

    public final boolean isChained(int i)
	{
        if (chained[i] != MOVE_NORMAL)
		{
            return true;
		}
        return false;
	}

    public final int getSourcePile(int i)
	{
        return sourcePile[i];
	}

    public final int getSourceIndex(int i)
	{
        return sourceIndex[i];
	}

    public final boolean isBelowFaceUp(int i)
	{
        if (belowFaceUp[i] != MOVE_NORMAL)
		{
            return true;
		}
        return false;
	}

    public final int getTargetPile(int i)
	{
        return targetPile[i];
	}

    public final int getTargetIndex(int i)
	{
        return targetIndex[i];
	}

    public final int getRunLength(int i)
	{
        return runLength[i];
	}

    public final boolean isFromFaceDown(int i)
	{
        if (fromFaceDown[i] != MOVE_NORMAL)
		{
            return true;
		}
        return false;
	}

    public final int getSlotIndex(int i)
	{
        return slotIndex[i];
	}

    public final int getChainMark(int i)
	{
        return chainMark[i];
	}

    public final boolean isApplied(int i)
	{
        if (applied[i] != MOVE_NORMAL)
		{
            return true;
		}
        return false;
	}

    public final int getAge(int i)
	{
        return age[i];
	}

    public final void setLink(int i, int j)
	{
        link[i] = (short)j;
	}

    public final void setChained(int i, int j)
	{
        chained[i] = (short)j;
	}

    public final void setSourcePile(int i, int j)
	{
        sourcePile[i] = (short)j;
	}

    public final void setSourceIndex(int i, int j)
	{
        sourceIndex[i] = (short)j;
	}

    public final void setBelowFaceUp(int i, int j)
	{
        belowFaceUp[i] = (short)j;
	}

    public final void setTargetPile(int i, int j)
	{
        targetPile[i] = (short)j;
	}

    public final void setTargetIndex(int i, int j)
	{
        targetIndex[i] = (short)j;
	}

    public final void setRunLength(int i, int j)
	{
        runLength[i] = (short)j;
	}

    public final void setFromFaceDown(int i, int j)
	{
        fromFaceDown[i] = (short)j;
	}

    public final void setSlotIndex(int i, int j)
	{
        slotIndex[i] = (short)j;
	}

    public final void setChainMark(int i, int j)
	{
        chainMark[i] = (short)j;
	}

    public final void setApplied(int i, int j)
	{
        applied[i] = (short)j;
	}

    public final void setAge(int i, int j)
	{
        age[i] = (short)j;
	}

    /**
     * Builds a fixed arrangement chosen by canvas.lastChosen instead of the random one from
     * dealLayout; resetGame runs first to empty all piles and restore card identities, and
     * fillIndex restarts at 0.
     */
    public final void deal()
	{
        resetGame();
        fillIndex = 0;
        switch (canvas.lastChosen)
		{
		// dealPile(i, i - 2, ...) puts a complete ascending run of ranks 1 to 13 of suit number i
		// - 2 on pile i, so piles 2 to 5 get one suit each.
		case 0:
            for (int i = 2; i <= 5; i++)
			{
                dealPile(i, i - 2, MOVE_NORMAL);
			}
            break;
		case 1:
            for (int i = 4; i <= 7; i++)
			{
                dealPile(i, i - 4, MOVE_NORMAL);
			}
            break;
		case 2:
            // The whole deck goes face down onto a single pile.
            dealStock(5);
            break;
		case 3:
            for (int i = 0; i <= 3; i++)
			{
                dealPile(i, i - 0, MOVE_NORMAL);
			}
            break;
		case 4:
            for (int i = 2; i <= 5; i++)
			{
                dealPile(i, i - 2, MOVE_NORMAL);
			}
            break;
		// Cards 0 to 3 are rewritten as the rank-1 card of suits 0 to 3 and placed face up on
		// piles 2 to 5; indexes 4 to 51 get ranks 2 to 13 of each suit and go face down onto pile
		// 1, for 4 + 12 * 4 = 52 cards.
		case 5:
            for (int j = 0;j < 4;j++)
			{
                cardRanks[j] = 1;
                cardSuitBits[j] = (j << 4);
                cardFaceUp[j] = true;
                pushOnPile(2 + j, j, -1);
			}
            fillIndex = 4;
            for (int j = 2;j <= 13;j++)
			{
                for (int k=0;k<4;k++)
				{
                    cardRanks[fillIndex] = j;
                    cardSuitBits[fillIndex] = (k << 4);
                    cardFaceUp[fillIndex] = false;
                    pushOnPile(1, fillIndex, -1);
                    fillIndex++;
				}
			}
            break;
		case 6:
            dealStock(8);
            break;
		case 7:
            dealStock(8);
            break;
		case 8:
            dealStock(8);
            break;
		case 9:
            for (int i = 0; i <= 3; i++)
			{
                dealPile(i, i - 0, MOVE_NORMAL);
			}
            break;
		case 10:
            for (int i = 0; i <= 3; i++)
			{
                dealPile(i, i - 0, MOVE_NORMAL);
			}
            break;
		case 11:
            for (int i = 1; i <= 4; i++)
			{
                dealPile(i, i - 1, MOVE_NORMAL);
			}
            break;
		default:
            break;
		}
        // Runs the mode's status check on the new arrangement.
        getRuleValue();
	}

    /**
     * Deals thirteen face-up cards of one suit onto a pile in rank order, starting at fillIndex.
     * With reverse 0 the ranks run from 1 up to 13, with reverse above 0 from 13 down to 1; a
     * negative reverse starts at rank 1, steps down to 0 and stops after one card.
     */
    public final void dealPile(int pile, int index, int reverse)
	{
        int h = 1;
        if (reverse > 0)
		{
            h = 13;
		}
        do
		{
            cardRanks[fillIndex] = h;
            cardSuitBits[fillIndex] = (index << 4);
            cardFaceUp[fillIndex] = true;
            pushOnPile(pile, fillIndex, -1);
            fillIndex++;
            if (reverse == 0)
			{
                h++;
                if (h > 13) break;
			}
            else
			{
                h--;
                if (h < 1) break;
			}
		} while (true);
        // Rebuilds the links so that only the new top card counts as uncovered.
        updateLinks(pile);
	}

    /**
     * Puts card indexes 0 to 51 face down on one pile in index order, keeping the identities set
     * by resetCards: suit 0 ranks 1 to 13 at the bottom and suit 3 rank 13 on top.
     */
    public final void dealStock(int pile)
	{
        for (int i = 0; i < 52; i++)
		{
            cardFaceUp[i] = false;
            pushOnPile(pile, i, -1);
		}
        updateLinks(pile);
	}

    /**
     * Empties the history ring with head and tail at 0, ends any chain by setting moveMark to -1
     * and drops the rule list, ahead of setupRules.
     */
    public final void resetState()
	{
        cardCount = 0;
        pileTotal = 0;
        ruleCount = 0;
        ruleEnabled = null;
        tail = 0;
        moveMark = -1;
        head = 0;
	}

    /**
     * Switches the leading rules on or off as two opposed groups. Mode 7 has only four rules, so
     * only rules 0 and 1 are touched there; any other caller needs at least six rules.
     */
    public final void setRuleFlags(boolean flag)
	{
        if (mode == 7)
		{
            ruleEnabled[0] = flag;
            ruleEnabled[1] = !flag;
            return;
		}
        ruleEnabled[0] = flag;
        ruleEnabled[1] = flag;
        ruleEnabled[2] = flag;
        ruleEnabled[3] = !flag;
        ruleEnabled[4] = !flag;
        ruleEnabled[5] = !flag;
	}

    /**
     * Enables rule 0 and sets rule 1 to the opposite; mode 8 uses it.
     */
    public final void setFirstRuleFlags(boolean flag)
	{
        ruleEnabled[0] = flag;
        ruleEnabled[1] = !flag;
	}

    /**
     * Marks all 512 history slots applied and resets the counters before a mode's tables are
     * loaded.
     */
    private final void clearHistoryRing()
	{
        for (int i = 0; i < 512; i++)
		{
            resetSlot(i);
		}
        resetState();
	}

    /**
     * Switches to layout m: clears the history, loads the mode's cell, pile and rule tables
     * through setupRules, then sets the chain counters that mode uses. setRuleFlags and
     * setFirstRuleFlags must come after setupRules, because loadRuleTable creates ruleEnabled anew
     * with every rule on. The piles stay empty until deal, newDeal or load.
     */
    public final void setMode(int m)
	{
        mode = m;
        clearHistoryRing();
        switch (m)
		{
		case 0:
            setupRules(1, 4, mode0Cells, 13, mode0Piles, 15, mode0Rules);
            setRuleFlags(true);
            locked = false;
            canFinish = true;
            drawStep = -1;
            returnStep = -1;
            break;
		case 1:
            setupRules(1, 4, mode1Cells, 17, mode1Piles, 17, mode1Rules);
            unlimitedRuns = false;
            setRuleFlags(true);
            break;
		case 2:
            setupRules(1, 4, mode2Cells, 6, mode2Piles, 7, mode2Rules);
            pairPile = -1;
            redealStep = -1;
            dealStep = -1;
            locked = false;
            break;
		case 3:
            setupRules(1, 3, mode3Cells, 12, mode3Piles, 7, mode3Rules);
            break;
		case 4:
            setupRules(1, 4, mode4Cells, 15, mode4Piles, 3, mode4Rules);
            break;
		case 5:
            setupRules(1, 3, mode5Cells, 6, mode5Piles, 2, mode5Rules);
            autoStep = -1;
            break;
		case 6:
            setupRules(1, 3, mode6Cells, 9, mode6Piles, 2, mode6Rules);
            moveOntoKing = false;
            break;
		case 7:
            setupRules(1, 3, mode7Cells, 9, mode7Piles, 4, mode7Rules);
            autoStep = -1;
            setRuleFlags(true);
            break;
		case 8:
            setupRules(1, 3, mode8Cells, 9, mode8Piles, 3, mode8Rules);
            autoStep = -1;
            setFirstRuleFlags(true);
            break;
		case 9:
            setupRules(1, 3, mode9Cells, 9, mode9Piles, 5, mode9Rules);
            break;
		case 10:
            setupRules(1, 3, mode10Cells, 12, mode10Piles, 9, mode10Rules);
            break;
		case 11:
            setupRules(1, 3, mode11Cells, 11, mode11Piles, 8, mode11Rules);
            break;
		}
	}

    /**
     * Mode 0: moves the top of pile 1 to pile 0 and sets returnStep to 1, so that continueMode0
     * moves the rest of pile 1 one card per call. Refused when pile 1 is empty or canMoveNow says
     * no.
     */
    public final boolean tryMoveFromWaste(int step)
	{
        if ((getPileCount(1) > 0) && canMoveNow())
		{
            moveCardMode(1, getTopIndex(1), 0, -1);
            returnStep = 1;
            moveCount++;
            return true;
		}
        return false;
	}

    /**
     * Mode 0: moves the top of pile 0 to pile 1 and sets drawStep so that continueMode0 draws
     * more, up to three cards in all, or only this one when canFinish is set.
     */
    public final boolean tryDrawOne(int step)
	{
        if (getPileCount(0) > 0)
		{
            moveCardMode(0, getTopIndex(0), 1, -1);
            drawStep = 1;
            return true;
		}
        return false;
	}

    /**
     * Starts the dealing chain of modes 5, 8 and 11 with one card from pile 0 and autoStep 1. Mode
     * 5 feeds pile 2, then continueMode5 piles 3 to 5; mode 8 feeds pile 1, then
     * continueMode8 piles 2 to 7, and is refused while any of piles 1 to 7 is empty; mode 11
     * feeds pile 5, then continueMode11 piles 6 to 10.
     */
    public final boolean tryDealRow(int i)
	{
        switch (mode)
		{
		case 5:
            if (getPileCount(0) > 0)
			{
                moveCardMode(0, getTopIndex(0), 2, -1);
                autoStep = 1;
                return true;
			}
            break;
		case 8:
            boolean flag = false;
            for (int j = 1; j <= 7; j++)
			{
                if (getPileCount(j) == 0)
				{
                    flag = true;
                    break;
				}
			}
            if ((getPileCount(0) > 0) && (!flag))
			{
                moveCardMode(0, getTopIndex(0), 1, -1);
                autoStep = 1;
                return true;
			}
            break;
		case 11:
            if (getPileCount(0) > 0)
			{
                moveCardMode(0, getTopIndex(0), 5, -1);
                autoStep = 1;
                return true;
			}
            break;
		}
        return false;
	}

    /**
     * Mode 2 moves the top of pile 1 to pile 2 and sets dealStep to 1, so that continueMode2
     * goes on to piles 3 and 4. Mode 7 moves the top of pile 0 to pile 1 and lets
     * continueMode7 go on to piles 2 and 3.
     */
    public final boolean tryMoveSpecial(int i)
	{
        switch (mode)
		{
		case 2:
            if (getPileCount(1) > 0)
			{
                moveCardMode(1, getTopIndex(1), 2, -1);
                dealStep = 1;
                pileCursor = 2 + dealStep;
                return true;
			}
            break;
		case 7:
            if (getPileCount(0) > 0)
			{
                moveCardMode(0, getTopIndex(0), 1, -1);
                autoStep = 1;
                return true;
			}
            break;
		}
        return false;
	}

    /**
     * Finds the next non-empty pile among 2 to 4, stepping down from pileCursor and wrapping from
     * 2 back to 4. From pileCursor 3 it tests 2, then 4, then 3, and returns -1 if all are empty.
     * A pileCursor outside 2 to 4 (-1 after an emptied chain, 5 after a deal) starts as 2 does.
     */
    public final int nextMovablePile()
	{
        int firstPile = (pileCursor >= 2 && pileCursor <= 4) ? pileCursor : 2;
        int nextPile = firstPile;
        do
		{
            nextPile--;
            if (nextPile < 2)
			{
                nextPile = 4;
			}
            if (getPileCount(nextPile) > 0)
			{
                return nextPile;
			}
		} while (nextPile != firstPile);
        return -1;
	}

    public final boolean canUndo()
	{
        if (!locked)
		{
            return true;
		}
        return false;
	}

    /**
     * Mode 2, while unlocked: moves the top of the next non-empty pile among 2 to 4 onto pile 1
     * and sets redealStep, so that continueMode2 keeps going until piles 2 to 4 are all empty.
     */
    public final boolean tryRedeal(int i)
	{
        switch (mode)
		{
		case 2:
            if (!locked)
			{
                pileCursor = nextMovablePile();
                if (pileCursor != -1)
				{
                    moveCardMode(pileCursor, getTopIndex(pileCursor), 1, -1);
                    redealStep = 1;
                    return true;
				}
			}
            break;
		}
        return false;
	}

    /**
     * Starts a random game: resetGame empties everything and dealLayout deals by the pile table.
     * For level 0 without canFinish, the top two cards of pile 0 go straight to pile 1, outside the
     * history, so pile 0 must then hold at least two cards.
     */
    public final void newDeal(int level)
	{
        resetGame();
        dealLayout();
        if ((level == 0) && (!canFinish))
		{
            moveCards(1, 0, getTopIndex(0) - 1, 2, -1, false, true);
		}
	}

    /**
     * Mode 1 win test: piles 0 to 3 are empty and each of piles 8 to 15 is face up and descends by
     * one from its bottom card. An empty pile passes, since matchesPattern then has no pairs to
     * check.
     */
    public final boolean isWonMode1()
	{
        for (int i = 0; i <= 3; i++)
		{
            if (getPileCount(i) != 0)
			{
                return false;
			}
		}
        for (int i = 8; i <= 15; i++)
		{
            if (!matchesPattern(i, 5, 0, 0, 0, 0, -1))
			{
                return false;
			}
		}
        return true;
	}

    /**
     * Mode 0 win test: pile 1 is empty and every card is face up.
     */
    public final boolean isWonMode0()
	{
        if (getPileCount(1) != 0)
		{
            return false;
		}
        for (int i = 0; i < cardCount; i++)
		{
            if (!cardFaceUp[i])
			{
                return false;
			}
		}
        return true;
	}

    /**
     * Mode 3 win test: every card is face up and each of piles 4 to 10 descends by one, suits
     * ignored.
     */
    public final boolean isWonMode3()
	{
        for (int i = 0; i < cardCount; i++)
		{
            if (!cardFaceUp[i])
			{
                return false;
			}
		}
        for (int i = 4; i <= 10; i++)
		{
            if (!matchesPattern(i, 5, 0, 0, 0, 0, -1))
			{
                return false;
			}
		}
        return true;
	}

    /**
     * Mode 10 runs the same test with pattern 6, so each of piles 4 to 10 must also be of a single
     * suit.
     */
    public final boolean isWonMode10()
	{
        for (int i = 0; i < cardCount; i++)
		{
            if (!cardFaceUp[i])
			{
                return false;
			}
		}
        for (int i = 4; i <= 10; i++)
		{
            if (!matchesPattern(i, 6, 0, 0, 0, 0, -1))
			{
                return false;
			}
		}
        return true;
	}

    /**
     * Mode 11 win test: pile 0 is empty and each of piles 5 to 10 descends by one with alternating
     * suit groups (pattern 7, see differentSuit).
     */
    public final boolean isWonMode11()
	{
        if (getPileCount(0) > 0)
		{
            return false;
		}
        for (int i = 5; i <= 10; i++)
		{
            if (!matchesPattern(i, 7, 0, 0, 0, 0, -1))
			{
                return false;
			}
		}
        return true;
	}

    /**
     * Modes without a case never report a win here; their completion shows only through
     * getRuleValue.
     */
    public final boolean checkWin()
	{
        switch (mode)
		{
		case 0:
            return isWonMode0();
		case 1:
            return isWonMode1();
		case 3:
            return isWonMode3();
		case 10:
            return isWonMode10();
		case 11:
            return isWonMode11();
		default:
            return false;
		}
	}

    public final boolean canMoveNow()
	{
        if (locked)
		{
            if (canFinish)
			{
                return false;
			}
            if (moveCount < 2)
			{
                return true;
			}
            return false;
		}
        return true;
	}

    /**
     * For type-2 source piles, unless unlimitedRuns is set, limits the run from index i to the top
     * to one more card than there are empty piles among 0 to 3. With two of those empty, runs of
     * up to three cards pass and a fourth card fails. i == -1 always passes.
     */
    public final boolean passesLimit(int pile, int i)
	{
        if (!unlimitedRuns)
		{
            if (pileTypes[pile] == 2)
			{
                if (i != -1)
				{
                    int empty = 0;
                    for (int other = 0; other <= 3; other++)
					{
                        if (pileCounts[other] == 0)
						{
                            empty++;
						}
					}
                    if (pileCounts[pile] - i > empty + 1)
					{
                        return false;
					}
				}
			}
		}
        return true;
	}

    /**
     * Whether position i of pile may be selected, where i -1 means the pile as a whole. Modes 0
     * and 2 also accept pile 0 or pile 1 as a whole; mode 5 also accepts the top card of a
     * non-empty pile among 2 to 5 even without a rule; mode 1 applies passesLimit first.
     */
    public final boolean isLegalTarget(int pile, int i)
	{
        switch (mode)
		{
		case 0:
            if (canPlaceOn(pile, i))
			{
                return true;
			}
            if ((pile == 0) && (i == -1))
			{
                return true;
			}
            return false;
		case 1:
            if (!passesLimit(pile, i))
			{
                return false;
			}
            return canPlaceOn(pile, i);
		case 2:
            if (canPlaceOn(pile, i))
			{
                return true;
			}
            if ((pile == 1) && (i == -1))
			{
                return true;
			}
            return false;
		case 5:
            if (canPlaceOn(pile, i))
			{
                return true;
			}
            if ((pile < 2) || (pile > 5) || (pileCounts[pile] <= 0)
				|| ((i != -1) && (i != getTopIndex(pile))))
			{
                return false;
			}
            return true;
		case 6:
            return canPlaceOn(pile, i);
		default:
            return canPlaceOn(pile, i);
		}
	}

    /**
     * With i -1, asks whether any rule, enabled or not, has this pile's cell type as source.
     * Otherwise the position must hold a card, a card below the top must be face up, and an
     * enabled rule for this cell type must accept it: run rules test the run from i upward against
     * ruleSources, single-card rules want an uncovered card.
     */
    public final boolean canPlaceOn(int pile, int i)
	{
        int type = pileTypes[pile];
        if (i == -1)
		{
            for (int rule = 0; rule < ruleCount; rule++)
			{
                if (ruleTypes[rule] == type)
				{
                    return true;
				}
			}
		}
        else
		{
            if (pileCards[pile][i] != -1)
			{
                boolean flag = isLinkedAt(pile, i);
                if ((i < pileCounts[pile] - 1) &&
                    (!isFaceUpAt(pile, i)))
				{
                    return false;
				}
                for (int rule = 0; rule < ruleCount; rule++)
				{
                    if (ruleEnabled[rule] == true)
					{
                        if (ruleTypes[rule] == type)
						{
                            if (ruleFlags[rule] == 1)
							{
                                if (matchesPattern(pile, ruleSources[rule], i,
												   0, 0, 0, -1))
								{
                                    return true;
								}
							}
                            else
							{
                                if (!flag)
								{
                                    return true;
								}
							}
						}
					}
                }
			}
		}
        return false;
	}

    /**
     * How many cards a move from position i takes: always one from a kind-4 pile, otherwise the
     * card at i and all above it, e.g. 3 from index 4 of a 7-card pile.
     */
    public final int countRemaining(int pile, int i)
	{
        if (getPileKind(pile) == 4)
		{
            return 1;
		}
        return (pileCounts[pile] - i);
	}

    /**
     * Mode 5 check. An uncovered card from a type-2 pile going to pile 1 is allowed only when it
     * is not rank 1 and some other top card among piles 2 to 5 has the same suit bits and either a
     * higher rank or rank 1, e.g. a rank 5 beside a same-suit rank 9 top. Every other move falls
     * through to allowsMoveRules.
     */
    public final boolean allowsDiscard(int pile, int i, int dest, int destIndex)
	{
        if (getPileType(pile) == 2)
		{
            if ((!isLinkedAt(pile, i)) && (dest == 1))
			{
                int card = pileCards[pile][i];
                for (int other = 2; other <= 5; other++)
				{
                    if (getPileCount(other) > 0)
					{
                        int top = pileCards[other][getTopIndex(other)];
                        if ((card != top)
							&&
							(cardRanks[card] != 1) &&
							(cardSuitBits[card] ==
							 cardSuitBits[top]))
						{
                            if ((cardRanks[card] < cardRanks[top])
								||
								(cardRanks[top] == 1))
							{
                                return true;
							}
						}
					}
				}
                return false;
			}
		}
        return allowsMoveRules(pile, i, dest, destIndex);
	}

    /**
     * Mode 1: passesLimit first, then the rule table.
     */
    public final boolean allowsMoveChecked(int pile, int i, int dest, int destIndex)
	{
        if (!passesLimit(pile, i))
		{
            return false;
		}
        return allowsMoveRules(pile, i, dest, destIndex);
	}

    /**
     * Mode 6: unless moveOntoKing is set, nothing moves from a type-0 pile onto pile 8 while pile
     * 8's top card is rank 13; this reads pile 8's top, so pile 8 must not be empty at that point.
     */
    public final boolean allowsMoveNoKing(int pile, int i, int dest, int destIndex)
	{
        if (!moveOntoKing)
		{
            if ((getPileType(pile) == 0) && (dest == 8))
			{
                if (cardRanks[pileCards[8][getTopIndex(8)]] == 13)
				{
                    return false;
				}
			}
		}
        return allowsMoveRules(pile, i, dest, destIndex);
	}

    /**
     * Mode 4: a type-1 destination already holding 13 cards accepts nothing more.
     */
    public final boolean allowsMoveNotFull(int pile, int i, int dest, int destIndex)
	{
        if ((getPileType(dest) == 1) && (getPileCount(dest) >= 13))
		{
            return false;
		}
        return allowsMoveRules(pile, i, dest, destIndex);
	}

    /**
     * Table-driven move test: may the run starting at index i of pile go to pile dest at index
     * destIndex, or to its top when destIndex is -1? The result is true as soon as one enabled rule
     * matches both cell types, fits the run size and scope, finds the source run matching
     * ruleSources and passes its ruleKinds check, so the order of rule rows does not change the
     * result.
     */
    public final boolean allowsMoveRules(int pile, int i, int dest, int destIndex)
	{
        if (i == -1)
		{
            return false;
		}
        // For piles other than kind 4 a card can only go on top, so a destIndex below the top index is
        // refused, as is a move within one pile.
        if (getPileKind(dest) != 4)
		{
            if (destIndex == -1)
			{
                destIndex = getTopIndex(dest);
			}
            if ((pile == dest) || (destIndex < getTopIndex(dest)))
			{
                return false;
			}
		}
        int count;
        // A single card that still has a card over it, or in a kind-4 pile a linked position
        // holding a card, may not move.
        if ((count = countRemaining(pile, i)) == 1)
		{
            if (isLinkedAt(pile, i))
			{
                return false;
			}
		}
        for (int rule = 0; rule < ruleCount; rule++)
		{
            if (ruleEnabled[rule] == true)
			{
                if (ruleTypes[rule] != pileTypes[pile])
				{
                    continue;
				}
                if (ruleTargets[rule] == pileTypes[dest])
				{
                    // Rules with ruleFlags 0 handle single cards only.
                    if ((ruleFlags[rule] != 0) || (count == 1))
					{
                        // Scope filter: scope 0 always applies, 1 only onto a non-empty pile, 2
                        // only onto an empty one, and any other value never.
                        if (((ruleScopes[rule] != 0)
							 && ((ruleScopes[rule] != 1) ||
                                 (pileCounts[dest] <= 0)))
							&&
							((ruleScopes[rule] != 2) ||
							 (pileCounts[dest] != 0)))
						{
                            continue;
						}
                        if (!matchesPattern(pile, ruleSources[rule], i, 0, 0, 0, -1))
						{
                            continue;
						}
                        switch (ruleKinds[rule])
						{
						case 0:
                            return true;
						// Kind 1: the destination card at destIndex followed by the single moved card must
						// match pattern ruleArgs.
						case 1:
                            if (matchesPattern(dest, ruleArgs[rule], destIndex,
											   pile, i, 1, -1))
							{
                                return true;
							}
                            break;
						// Kind 2 tests the destination from destIndex plus the whole moving run; kind 3
						// below tests the whole destination from its bottom plus the run.
						case 2:
                            if (matchesPattern(dest, ruleArgs[rule], destIndex,
											   pile, i,
											   pileCounts[pile] - i, -1))
							{
                                return true;
							}
                            break;
						case 3:
                            if (matchesPattern(dest, ruleArgs[rule], 0, pile, i,
											   pileCounts[pile] - i, -1))
							{
                                return true;
							}
                            break;
						// Kind 4: the moving card's suit bits must equal the argument.
						case 4:
                            if (isFaceUpAt(pile, i))
							{
                                if (cardSuitBits[pileCards[pile][i]] ==
                                    ruleArgs[rule])
								{
                                    return true;
								}
							}
                            break;
						// Kind 5: the moving card's rank must equal the argument.
						case 5:
                            if (isFaceUpAt(pile, i))
							{
                                if (getRankAt(pile, i) == ruleArgs[rule])
								{
                                    return true;
								}
							}
                            break;
						// Kind 6: rank and suit bits are OR-ed, so a rank 13 with suit bits 16
						// matches argument 29.
						case 6:
                            if (isFaceUpAt(pile, i))
							{
                                if ((getRankAt(pile, i) |
									 cardSuitBits[pileCards[pile][i]]) ==
									ruleArgs[rule])
								{
                                    return true;
								}
							}
                            break;
						// Kind 7: the moving card and the destination card at destIndex must both be
						// uncovered and face up, and their ranks must sum to the argument.
						case 7:
                            if (destIndex != -1)
							{
                                int card = pileCards[pile][i];
                                int destCard = pileCards[dest][destIndex];
                                if ((card != -1) &&
									(destCard != -1))
								{
                                    if ((!isLinkedAt(pile, i)) &&
                                        (!isLinkedAt(dest, destIndex)))
									{
                                        if ((isFaceUpAt(pile, i)) &&
                                            (isFaceUpAt(dest, destIndex)))
										{
                                            if ((getRankAt(pile, i) +
												 getRankAt(dest, destIndex)) ==
												ruleArgs[rule])
                                                return true;
										}
									}
								}
							}
                            break;
						}
					}
				}
			}
		}
        return false;
	}

    /**
     * Routes to the move test of the current mode; modes without special handling use the plain
     * rule table.
     */
    public final boolean allowsMoveByMode(int pile, int i, int dest, int destIndex)
	{
        switch (mode)
		{
		case 1:
            return allowsMoveChecked(pile, i, dest, destIndex);
		case 3:
            return allowsMoveRules(pile, i, dest, destIndex);
		case 4:
            return allowsMoveNotFull(pile, i, dest, destIndex);
		case 5:
            return allowsDiscard(pile, i, dest, destIndex);
		case 6:
            return allowsMoveNoKing(pile, i, dest, destIndex);
		default:
            return allowsMoveRules(pile, i, dest, destIndex);
		}
	}

    /**
     * Records a move of the run at index i of pile to pile dest (position destIndex, or -1 for the
     * top) in the history slot at tail, then lifts the cards with takeCards. The cards stay in
     * pileCards, marked taken, until applySlot places them, normally from runUntilDone; clearing
     * the slot's applied flag is what makes that happen. Returns the slot index.
     */
    public final int moveCard(int pile, int i, int dest, int destIndex)
	{
        int count = countRemaining(pile, i);
        resetSlot(tail);
        setLink(tail, 0);
        // A move made while a chain runs is flagged, so undo and redo handle it together with the
        // chain's first move.
        if (moveMark != -1)
		{
            setChained(tail, 1);
		}
        else
		{
            setChained(tail, 0);
		}
        setSourcePile(tail, pile);
        setSourceIndex(tail, i);
        setTargetPile(tail, dest);
        setRunLength(tail, count);
        // Saves the face of the card left on top of the source so that undo can restore it; this
        // applies only when such a card exists and the source is not kind 4.
        if (i > 0)
		{
            if (getPileKind(pile) != 4)
			{
                setBelowFaceUp(tail, cardFaceUp[pileCards[pile][i - 1]] ? 1 : 0);
			}
		}
        setTargetIndex(tail, destIndex);
        boolean flag = (!cardFaceUp[pileCards[pile][i]]) && (canTakeFrom(dest));
        setFromFaceDown(tail, flag ? 1 : 0);
        // takeCards lowers the source count only; the card indexes stay in place until moveCards
        // clears them.
        takeCards(pile, i, count);
        int slot = commitSlot(tail);
        setApplied(slot, 0);
        notifyChanged(pile);
        return slot;
	}

    /**
     * In mode 2 with a target card given, two cards whose ranks sum to 13, such as 6 and 7, both
     * go to pile 5: the moved card now, with link 1, and the target later through
     * continueMode2, which reads pairPile and pairIndex. moveMark is set only after the first
     * move, so that move starts a chain and the second is flagged as its continuation. Any other
     * case is a plain moveCard.
     */
    public final int moveCardMode(int pile, int i, int dest, int destIndex)
	{
        switch (mode)
		{
		case 2:
            if (destIndex != -1)
			{
                if ((cardRanks[pileCards[pile][i]] +
					 cardRanks[pileCards[dest][destIndex]]) == 13)
				{
                    int slot = moveCard(pile, i, 5, -1);
                    setLink(slot, 1);
                    moveMark = MOVE_DRAWN;
                    pairPile = dest;
                    pairIndex = destIndex;
                    return slot;
				}
			}
            break;
		}
        return moveCard(pile, i, dest, destIndex);
	}

    /**
     * Mode 5 dealing chain: each call moves the top of pile 0 to pile autoStep + 2, so steps 1, 2
     * and 3 reach piles 3, 4 and 5, after which the chain ends and false is returned.
     */
    public final boolean continueMode5()
	{
        if (autoStep != -1)
		{
            if (autoStep < 4)
			{
                moveMark = autoStep;
                moveCardMode(0, getTopIndex(0), autoStep + 2, -1);
                autoStep++;
                return true;
			}
            autoStep = -1;
            moveMark = -1;
		}
        return false;
	}

    /**
     * Mode 0 chains. returnStep moves pile 1 back onto pile 0 one card per call until pile 1 is
     * empty. drawStep draws from pile 0 to pile 1 while it is below 3, or below 1 with canFinish;
     * since tryDrawOne starts it at 1, that gives three draws in all, or only the first.
     */
    public final boolean continueMode0()
	{
        if (returnStep != -1)
		{
            if (getPileCount(1) > 0)
			{
                moveMark = returnStep;
                moveCardMode(1, getTopIndex(1), 0, -1);
                returnStep++;
                return true;
			}
            returnStep = -1;
            moveMark = -1;
		}
        if (drawStep != -1)
		{
            int i = 3;
            if (canFinish)
			{
                i = 1;
			}
            if ((getPileCount(0) > 0) && (drawStep < i))
			{
                moveMark = drawStep;
                moveCardMode(0, getTopIndex(0), 1, -1);
                drawStep++;
                return true;
			}
            drawStep = -1;
            moveMark = -1;
		}
        return false;
	}

    /**
     * Mode 2 chains in priority order: a pending pair partner first, then the deal from pile 1
     * onto piles 3 and 4 (dealStep 1 and 2), otherwise the redeal chain that empties piles 2 to 4
     * onto pile 1.
     */
    public final boolean continueMode2()
	{
        if (pairPile != -1)
		{
            int slot = moveCardMode(pairPile, pairIndex, 5, -1);
            setLink(slot, 1);
            moveMark = -1;
            pairPile = -1;
            return true;
		}
        if (dealStep != -1)
		{
            if ((dealStep < 3) && (getPileCount(1) > 0))
			{
                moveMark = dealStep;
                moveCardMode(1, getTopIndex(1), 2 + dealStep, -1);
                dealStep++;
                pileCursor = 2 + dealStep;
                return true;
			}
            dealStep = -1;
            moveMark = -1;
		}
        else
		{
            if (redealStep != -1)
			{
                pileCursor = nextMovablePile();
                if (pileCursor != -1)
				{
                    moveMark = redealStep;
                    moveCardMode(pileCursor, getTopIndex(pileCursor), 1, -1);
                    redealStep++;
                    return true;
				}
                redealStep = -1;
                moveMark = -1;
			}
		}
        return false;
	}

    /**
     * Mode 7 chain: steps 1 and 2 move the top of pile 0 to piles 2 and 3.
     */
    public final boolean continueMode7()
	{
        if (autoStep != -1)
		{
            if (autoStep < 3)
			{
                moveMark = autoStep;
                moveCardMode(0, getTopIndex(0), autoStep + 1, -1);
                autoStep++;
                return true;
			}
            autoStep = -1;
            moveMark = -1;
		}
        return false;
	}

    /**
     * Mode 8 chain: steps 1 to 6 feed piles 2 to 7, stopping early when pile 0 runs out.
     */
    public final boolean continueMode8()
	{
        if (autoStep != -1)
		{
            if ((getPileCount(0) > 0) && (autoStep < 7))
			{
                moveMark = autoStep;
                moveCardMode(0, getTopIndex(0), autoStep + 1, -1);
                autoStep++;
                return true;
			}
            autoStep = -1;
            moveMark = -1;
		}
        return false;
	}

    /**
     * Mode 11 chain: steps 1 to 5 feed piles 6 to 10, stopping early when pile 0 runs out.
     */
    public final boolean continueMode11()
	{
        if (autoStep != -1)
		{
            if ((getPileCount(0) > 0) && (autoStep < 6))
			{
                moveMark = autoStep;
                moveCardMode(0, getTopIndex(0), autoStep + 5, -1);
                autoStep++;
                return true;
			}
            autoStep = -1;
            moveMark = -1;
		}
        return false;
	}

    /**
     * One step of the mode's automatic chain; true when a move was recorded, which makes
     * runUntilDone go round again.
     */
    public final boolean continueChain()
	{
        switch (mode)
		{
		case 0:
            return continueMode0();
		case 2:
            return continueMode2();
		case 5:
            return continueMode5();
		case 7:
            return continueMode7();
		case 8:
            return continueMode8();
		case 11:
            return continueMode11();
		}
        return false;
	}

    /**
     * Mode 0 status: 1 once piles 2 to 5 hold 13 cards each. At the first pile short of that it
     * returns 0 while pile 0 is empty, pile 1 has more than one card and canMoveNow would allow
     * tryMoveFromWaste, otherwise the generic defaultRule.
     */
    public final int statusMode0()
	{
        for (int i = 2; i <= 5; i++)
		{
            if (getPileCount(i) != 13)
			{
                if ((getPileCount(0) == 0) &&
					(getPileCount(1) > 1) &&
					(canMoveNow()))
				{
                    return 0;
				}
                return defaultRule();
			}
		}
        return 1;
	}

    /**
     * Mode 5 is complete when pile 1 holds 48 cards.
     */
    public final int statusMode5()
	{
        if (getPileCount(1) == 48)
		{
            return 1;
		}
        return defaultRule();
	}

    /**
     * Mode 1 is complete when piles 4 to 7 hold 13 cards each.
     */
    public final int statusMode1()
	{
        for (int i = 4; i <= 7; i++)
		{
            if (getPileCount(i) != 13)
			{
                return defaultRule();
			}
		}
        return 1;
	}

    /**
     * Mode 6 is complete when pile 8 holds all 52 cards.
     */
    public final int statusMode6()
	{
        if (getPileCount(8) == 52)
		{
            return 1;
		}
        return defaultRule();
	}

    /**
     * Mode 2 is complete when pile 5 holds all 52 cards. With pile 1 empty and more than one card
     * on any of piles 2 to 4, it stays 0 while unlocked, since tryRedeal can still act.
     */
    public final int statusMode2()
	{
        if (getPileCount(5) == 52)
		{
            return 1;
		}
        if (getPileCount(1) == 0)
		{
            if ((getPileCount(2) > 1) ||
				(getPileCount(3) > 1) ||
				(getPileCount(4) > 1))
			{
                if (!locked)
				{
                    return 0;
				}
			}
		}
        return defaultRule();
	}

    /**
     * Modes 7 and 8 (statusMode8 is the same test) also count pile 8.
     */
    public final int statusMode7()
	{
        if (getPileCount(8) == 52)
		{
            return 1;
		}
        return defaultRule();
	}

    /**
     * Modes 9, 3, 4, 10 and 11 share one check of 13 cards on each of four piles: 0 to 3 here and
     * in statusMode3 and statusMode10, 2 to 5 in statusMode4, 1 to 4 in statusMode11.
     */
    public final int statusMode9()
	{
        for (int i = 0; i <= 3; i++)
		{
            if (getPileCount(i) != 13)
			{
                return defaultRule();
			}
		}
        return 1;
	}

    public final int statusMode8()
	{
        if (getPileCount(8) == 52)
		{
            return 1;
		}
        return defaultRule();
	}

    public final int statusMode3()
	{
        for (int i = 0; i <= 3; i++)
		{
            if (getPileCount(i) != 13)
			{
                return defaultRule();
			}
		}
        return 1;
	}

    public final int statusMode4()
	{
        for (int i = 2; i <= 5; i++)
		{
            if (getPileCount(i) != 13)
			{
                return defaultRule();
			}
		}
        return 1;
	}

    public final int statusMode10()
	{
        for (int i = 0; i <= 3; i++)
		{
            if (getPileCount(i) != 13)
			{
                return defaultRule();
			}
		}
        return 1;
	}

    public final int statusMode11()
	{
        for (int i = 1; i <= 4; i++)
		{
            if (getPileCount(i) != 13)
			{
                return defaultRule();
			}
		}
        return 1;
	}

    /**
     * Status after a move: 1 when the mode's completion test holds, or always while
     * GameCanvas.paused is set; 2 when stuck; 0 otherwise.
     */
    public final int getRuleValue()
	{
        if (GameCanvas.paused)
		{
            return 1;
		}
        switch (mode)
		{
		case 0:
            return statusMode0();
		case 1:
            return statusMode1();
		case 2:
            return statusMode2();
		case 3:
            return statusMode3();
		case 4:
            return statusMode4();
		case 5:
            return statusMode5();
		case 6:
            return statusMode6();
		case 7:
            return statusMode7();
		case 8:
            return statusMode8();
		case 9:
            return statusMode9();
		case 10:
            return statusMode10();
		case 11:
            return statusMode11();
		default:
            return defaultRule();
		}
	}

    /**
     * Reports 2 only when no lifted card is waiting to be placed and hasAnyMove finds no legal
     * move anywhere; while cards are taken the result stays 0.
     */
    public final int defaultRule()
	{
        if (!hasTakenCard())
		{
            if (!hasAnyMove())
			{
                return 2;
			}
		}
        return 0;
	}

    /**
     * Applies the move recorded in this slot. Earlier slots not yet applied go first, found
     * recursively through slotIndex - 1 (slot 0 wraps to 511) and stopping at head, so moves land
     * in record order.
     */
    public final void applySlot(int slot)
	{
        int previous = getSlotIndex(slot) - 1;
        if (previous < 0)
		{
            previous = 511;
		}
        if (previous != head)
		{
            if (!isApplied(previous))
			{
                applySlot(previous);
			}
		}
        moveCards(getTargetPile(slot), getSourcePile(slot), getSourceIndex(slot), getRunLength(slot),
				  getTargetIndex(slot), false, true);
        setApplied(slot, 1);
        notifyChanged(getTargetPile(slot));
	}

    /**
     * Plays everything pending: applies each unapplied slot from head to tail, then asks
     * continueChain for the next chain step, whose new slot gets applied on the next pass. dealing
     * stays true meanwhile, so GameCanvas gets no per-move calls.
     */
    public final void runUntilDone()
	{
        dealing = true;
        do
		{
            for (int i = 0; i < historyLength(); i++)
			{
                int slot = head + i;
                if (slot >= 512)
				{
                    slot -= 512;
				}
                if (!isApplied(slot))
				{
                    applySlot(slot);
				}
			}
            if (!continueChain())
			{
                dealing = false;
                return;
			}
		} while (true);
	}

    /**
     * Entries between head and tail on the ring; with head 500 and tail 10 that is 512 - 490 = 22.
     */
    public final int historyLength()
	{
        if (tail >= head)
		{
            return (tail - head);
		}
        return (512 - (head - tail));
	}

    /**
     * Exhaustive search for any legal move: every card position of every pile against every pile,
     * trying every position of kind-4 destinations and only the top of others, so its cost grows
     * with the square of both pile count and pile length.
     */
    public final boolean hasAnyMove()
	{
        for (int i = 0; i < pileTotal; i++)
		{
            for (int j = 0; j < getMaxLength(i); j++)
			{
                if (pileCards[i][j] != -1)
				{
                    for (int k = 0; k < pileTotal; k++)
					{
                        if (isPyramid(k))
						{
                            for (int i1 = 0; i1 < getMaxLength(k); i1++)
							{
                                if (allowsMoveByMode(i, j, k, i1))
								{
                                    return true;
								}
							}
						}
                        else
						{
                            if (allowsMoveByMode(i, j, k, getTopIndex(k)))
							{
                                return true;
							}
						}
					}
				}
			}
		}
        return false;
	}

    /**
     * True while some card has been lifted by takeCards and not yet placed by moveCards.
     */
    public final boolean hasTakenCard()
	{
        for (int i = 0; i < cardCount; i++)
		{
            if (cardTaken[i])
			{
                return true;
			}
		}
        return false;
	}

    /**
     * Returns the one pile a card from this pile could go to when that is unambiguous: the rules
     * for the pile's cell type must name a single destination type, and exactly one pile may have
     * that type; otherwise -1. Target types are counted at each change between consecutive rules,
     * so rules with the same target must sit next to each other for the count to come out as one.
     */
    public final int findSingleTarget(int pile, int limit)
	{
        int count = 0;
        int targetType = -1;
        for (int rule = 0; rule < ruleCount; rule++)
		{
            if (ruleTypes[rule] == pileTypes[pile])
			{
                if (ruleTargets[rule] != targetType)
				{
                    count++;
                    targetType = ruleTargets[rule];
				}
			}
		}
        int matches = 0;
        int found = -1;
        if (count == 1)
		{
            for (int other = 0; other < pileTotal; other++)
			{
                if (pileTypes[other] == targetType)
				{
                    matches++;
                    found = other;
				}
			}
            if (matches == 1)
			{
                return found;
			}
		}
        return -1;
	}

    /**
     * True when the ring holds any entry; once tail has wrapped below head the expression is
     * always positive.
     */
    public final boolean hasHistory()
	{
        if (tail >= head)
		{
            if ((tail - head) > 0)
			{
                return true;
			}
            return false;
		}
        if ((512 - (head - tail)) > 0)
		{
            return true;
		}
        return false;
	}

    /**
     * Undo: steps tail back and reverses slots until it has reversed one recorded outside a chain,
     * so a chain and the move that started it go back together. Returns at once when the ring is
     * empty.
     */
    public final void rewindBack()
	{
        while (true)
		{
            if (!hasHistory())
			{
                return;
			}
            if (tail > 0)
			{
                tail--;
			}
            else
			{
                tail = 511;
			}
            undoSlot(tail);
            if (isChained(tail) != true)
			{
                return;
			}
		}
	}

    /**
     * Redo: replays the slot at tail unconditionally, then further slots only while they are
     * flagged as chain continuations, never past size.
     */
    public final void advanceForward()
	{
       boolean branch = false;
        while (tail < size)
		{
			if (branch)
			{
				if (isChained(tail) != true)
				{
					return;
				}
			}
			branch = true;
            redoSlot(tail);
            tail++;
		}
	}

	public final boolean hasMore()
	{
		if (tail < size)
		{
			return true;
		}
		return false;
	}

	public final int getPileCount(int pile)
    {
        return pileCounts[pile];
    }

	/**
	 * Writes each pile in turn: for each position a card byte followed by its face-up flag, or a
	 * single empty marker byte, then an end-of-pile marker. Kind-4 piles are written at full
	 * length to keep their gaps, other piles only up to their count. load tells markers and cards
	 * apart by value, so neither marker may equal a card index.
	 */
	public final void save(DataOutputStream out) throws Exception
	{
        for (int pile = 0; pile < pileTotal; pile++)
		{
            int len;
            if (getPileKind(pile) == 4)
			{
                len = getMaxLength(pile);
			}
            else
			{
                len = pileCounts[pile];
			}
            int[] seg = pileCards[pile];
            for (int i = 0; i < len; i++)
			{
                int cardIdx;
                if ((cardIdx = seg[i]) != -1)
				{
                    out.writeByte(cardIdx);
                    boolean isUp = cardFaceUp[cardIdx];
                    out.writeBoolean(isUp);
				}
                else
				{
                    out.writeByte(0x4F);
				}
			}
            out.writeByte(0x3F);
		}
	}

    /**
     * Reads what save wrote into the current mode's piles, so setMode with the same mode must have
     * run first. Positions are kept as written, empty markers included, and each pile's links are
     * rebuilt at its end marker. Returns the number of cards read.
     */
    public final int load(DataInputStream in) throws Exception
	{
        resetGame();
        int cnt = 0;
        int pile = 0;
        int i = 0;
        while (pile < pileTotal)
		{
            byte cardIdx;
            if ((cardIdx = in.readByte()) != 0x3F)
			{
                if (cardIdx != 0x4F)
				{
                    // Rank and suit follow from the index alone, as in allocCards: index 27 gives
                    // rank 1 + 27 % 13 = 2 and suit bits (27 / 13) * 16 = 32.
                    cardRanks[cardIdx] = 1 + (cardIdx % CARDS_PER_DECK) % RANKS_PER_SUIT;
                    cardSuitBits[cardIdx] = 0 + ((cardIdx % CARDS_PER_DECK) / RANKS_PER_SUIT) * 16;
                    boolean isUp = in.readBoolean();
                    cardFaceUp[cardIdx] = isUp;
                    pushOnPile(pile, cardIdx, i);
                    cnt++;
				}
                else
				{
                    pushOnPile(pile, -1, i);
				}
                i++;
			}
            else
			{
                updateLinks(pile);
                pile++;
                i = 0;
			}
		}
        return cnt;

	}

    /**
     * Commits the slot at tail and advances tail round the ring. When tail meets head the oldest
     * entry is dropped by moving head on, so the ring keeps at most 511 entries. size is reset to
     * the new length, which discards anything that could have been redone. Returns the committed
     * slot.
     */
    public final int commitSlot(int index)
	{
        int slot = tail;
        setSlotIndex(tail, tail);
        setChainMark(tail, moveMark != -1 ? moveMark : MOVE_NEW);
        if (tail < 511)
		{
            tail++;
		}
        else
		{
            tail = 0;
		}
        if (tail == head)
		{
            if (head < 511)
			{
                head++;
			}
            else
			{
                head = 0;
			}
		}
        size = historyLength();
        if (!dealing)
		{
            GameCanvas.recordMove(1, 0, slot);
		}
        return slot;
	}

    /**
     * Undo of a slot with link 1: with openRoom true, moveCards first moves the cards at the old
     * source index up by the moved count to open room, then puts the cards back at that index.
     * Slots without link 1 go through the plain undoPlain. Mode 7 uses this.
     */
    public final void undoLinked(int index)
	{
        if (getLink(index) == 1)
		{
            moveCards(getSourcePile(index), getTargetPile(index), getTargetIndex(index),
					  getRunLength(index), getSourceIndex(index), true, true);
            flipRevealed(index);
            notifyChanged(getSourcePile(index));
            notifyChanged(getTargetPile(index));
		}
        else
		{
            undoPlain(index);
		}
	}

    /**
     * Ordinary undo: the moved cards are taken as the top runLength cards of the destination (a
     * 3-card move onto a pile now holding 10 starts at index 7) and go back onto the source, after
     * which flipRevealed restores the faces there.
     */
    public final void undoPlain(int index)
	{
        int start = getPileCount(getTargetPile(index)) - getRunLength(index);
        moveCards(getSourcePile(index), getTargetPile(index), start,
				  getRunLength(index), getSourceIndex(index), false, true);
        flipRevealed(index);
        if (!dealing)
		{
            notifyChanged(getSourcePile(index));
            notifyChanged(getTargetPile(index));
            GameCanvas.recordMove(3, 0, index);
		}
	}

    /**
     * Undoes one slot as the mode needs. In mode 0, undoing the first move of a pile 1 to pile 0
     * chain (chainMark 0) gives back the moveCount that tryMoveFromWaste added.
     */
    public final void undoSlot(int index)
	{
        switch (mode)
		{
		default:
            undoPlain(index);
            break;
		case 0:
            if ((getSourcePile(index) == 1) && (getTargetPile(index) == 0))
			{
                if (getChainMark(index) == 0)
				{
                    moveCount--;
				}
			}
            undoPlain(index);
            break;
		case 7:
            undoLinked(index);
            break;
		}
	}

    /**
     * The slot redo would apply next, or -1 while size is 0.
     */
    public final int peekRedo()
	{
        if (size > 0)
		{
            return tail;
		}
        return -1;
	}

    /**
     * Redo of one slot, using the same field mapping as applySlot.
     */
    public final void redoSlot(int index)
	{
        moveCards(getTargetPile(index), getSourcePile(index), getSourceIndex(index),
				  getRunLength(index), getTargetIndex(index), false, true);
        if (!dealing)
		{
            notifyChanged(getSourcePile(index));
            notifyChanged(getTargetPile(index));
            GameCanvas.recordMove(4, 0, index);
		}
	}

    /**
     * Mode 7: searches piles 1 to 7 for 13 face-up cards of one suit descending by one, starting
     * at any position, and records their move to pile 8 by filling the tail slot directly rather
     * than through moveCard. The slot is flagged as a chain continuation with link 1, so undo goes
     * through undoLinked and also takes back the move recorded before it.
     */
    public final boolean tryCollectRun()
	{
        for (int pile = 1; pile <= 7; pile++)
		{
            for (int i = 0; i <= getPileCount(pile) - 13; i++)
			{
                if (matchesPattern(pile, 6, i, 0, 0, 0, 13))
				{
                    setLink(tail, 1);
                    setApplied(tail, 0);
                    setChained(tail, 1);
                    setChainMark(tail, 1);
                    setSourcePile(tail, pile);
                    setSourceIndex(tail, i);
                    setTargetPile(tail, 8);
                    setRunLength(tail, 13);
                    setBelowFaceUp(tail, (i > 0) ? (cardFaceUp[pileCards[pile][i - 1]] ? 1 : 0) : 0);
                    setTargetIndex(tail, computeStart(8, -1));
                    commitSlot(tail);
                    takeCards(pile, i, 13);
                    notifyChanged(8);
                    return true;
				}
			}
		}
        return false;
	}

    /**
     * Mode 8: only a 13-card same-suit descending run at the very top of one of piles 1 to 7
     * qualifies; moveMark is 1 during the call so the move is flagged as a chain continuation.
     */
    public final boolean tryCollectTopRun()
	{
        for (int i = 1; i <= 7; i++)
		{
            if (getPileCount(i) >= 13)
			{
                if (matchesPattern(i, 6, getPileCount(i) - 13, 0, 0, 0, 13))
				{
                    moveMark = 1;
                    moveCardMode(i, getPileCount(i) - 13, 8, -1);
                    moveMark = -1;
                    return true;
				}
			}
		}
        return false;
	}

    public final boolean trySpecial()
	{
        switch (mode)
		{
		case 7:
            return tryCollectRun();
		case 8:
            return tryCollectTopRun();
		default:
            return false;
		}
	}

    /**
     * After an undo, restores the source pile's faces: the card below the returned run gets its
     * saved state back, and unless the source's move rule is 1 every returned card is turned face
     * up. Kind-4 sources are left unchanged.
     */
    public final void flipRevealed(int index)
	{
        if (!isPyramid(getSourcePile(index)))
		{
            int below = getSourceIndex(index) - 1;
            if (below != -1)
			{
                setFaceUpAt(isBelowFaceUp(index), getSourcePile(index), below);
			}
            if (getMoveRule(getSourcePile(index)) != 1)
			{
                for (int k = 0; k < getRunLength(index); k++)
				{
                    int start = getSourceIndex(index);
                    setFaceUpAt(true, getSourcePile(index), start + k);
				}
			}
		}
	}

    /**
     * Cell lookups go through the pile's type, so all piles of one type share kind, move rule and
     * length.
     */
    public final int getPileKind(int pile)
	{
        return cellKinds[pileTypes[pile]];
	}

    public final int getMoveRule(int pile)
	{
        return cellMoveRules[pileTypes[pile]];
	}

    public final int getMaxLength(int pile)
	{
        return pileLengths[pileTypes[pile]];
	}

    /**
     * Rebuilds everything that depends on the mode; the old arrays are dropped and System.gc is
     * requested before new ones are allocated. Order matters: pileTotal must be set before
     * allocCards sizes pileCounts, and the cell table must come before the pile table, because
     * initPile sizes each pile from pileLengths.
     */
    public final void setupRules(int deckCount, int cellCount, int[] cellTable, int pileCount,
							int[] pileTable, int ruleCount, int[] ruleTable)
	{
        pileCounts = null;
        cardSuitBits = null;
        cardRanks = null;
        cardOwner = null;
        cardFaceUp = null;
        cardTaken = null;
        cardLinks = null;
        System.gc();
        pileTotal = pileCount;
        moveCount = 0;
        allocCards(deckCount);
        loadCellTable(cellCount, cellTable);
        loadPileTable(pileCount, pileTable);
        loadRuleTable(ruleCount, ruleTable);
	}

    /**
     * Creates the per-card arrays for deckCount decks and gives card deck * 52 + suit * 13 + rank
     * the rank 1 + rank and the suit bits suit << 4; card 27 of deck 0, for example, is suit 2,
     * rank 2.
     */
    public final void allocCards(int deckCount)
	{
        pileCounts = new int[pileTotal];
        cardCount = deckCount * 52;
        final int total = cardCount;
        cardSuitBits = new int[total];
        cardRanks = new int[total];
        cardOwner = new int[total];
        cardFaceUp = new boolean[total];
        cardTaken = new boolean[total];
        cardLinks = new int[total][2];
        for (int deck = 0; deck < deckCount; deck++)
		{
            for (int suit = 0; suit < 4; suit++)
			{
                for (int rank = 0; rank < RANKS_PER_SUIT; rank++)
				{
                    int card = deck * 52 + suit * RANKS_PER_SUIT + rank;
                    cardSuitBits[card] = 0 + (suit << 4);
                    cardRanks[card] = 1 + rank;
				}
			}
		}
	}

    /**
     * Reads count rows of three values: kind, move rule and pile length for each cell type.
     */
    public final void loadCellTable(int count, int[] table)
	{
        cellKinds = null;
        cellMoveRules = null;
        pileLengths = null;
        System.gc();
        cellKinds = new int[count];
        cellMoveRules = new int[count];
        pileLengths = new int[count];
        int k = -1;
        for (int cell = 0; cell < count; cell++)
		{
            cellKinds[cell] = table[(++k)];
            cellMoveRules[cell] = table[(++k)];
            pileLengths[cell] = table[(++k)];
		}
	}

    /**
     * Reads one row of three per pile, pileTotal rows in all: cell type, cards dealt face down by
     * dealLayout, and how many of the top ones are then turned up. Each pile is created and
     * emptied right away, so the cell table must already be loaded.
     */
    public final void loadPileTable(int count, int[] table)
	{
        deckSpec = table;
        pileCards = new int[pileTotal][];
        pileTypes = null;
        hiddenCounts = null;
        shownCounts = null;
        System.gc();
        pileTypes = new int[pileTotal];
        hiddenCounts = new int[pileTotal];
        shownCounts = new int[pileTotal];
        int i = -1;
        for (int pile = 0; pile < pileTotal; pile++)
		{
            pileTypes[pile]= table[(++i)];
            hiddenCounts[pile] = table[(++i)];
            shownCounts[pile] = table[(++i)];
            initPile(mode, pile);
		}
	}

    /**
     * Reads count rows of seven values into the rule columns and enables every rule.
     */
    public final void loadRuleTable(int count, int[] table)
	{
        ruleCount = count;
        ruleTypes = null;
        ruleSources = null;
        ruleFlags = null;
        ruleTargets = null;
        ruleKinds = null;
        ruleArgs = null;
        ruleScopes = null;
        System.gc();
        ruleTypes = new int[count];
        ruleSources = new int[count];
        ruleFlags = new int[count];
        ruleTargets = new int[count];
        ruleKinds = new int[count];
        ruleArgs = new int[count];
        ruleScopes = new int[count];
        ruleEnabled = new boolean[count];
        int k = -1;
        for (int i = 0; i < ruleCount; i++)
		{
            ruleTypes[i] = table[(++k)];
            ruleSources[i] = table[(++k)];
            ruleFlags[i] = table[(++k)];
            ruleTargets[i] = table[(++k)];
            ruleKinds[i] = table[(++k)];
            ruleArgs[i] = table[(++k)];
            ruleScopes[i] = table[(++k)];
            ruleEnabled[i] = true;
		}
	}

    /**
     * Random deal: each pile receives hiddenCounts cards picked at random among those not yet
     * dealt, then its top shownCounts cards are turned face up (a 7-card pile with 1 shown turns
     * only index 6) and its links are rebuilt.
     */
    public final void dealLayout()
	{
        for (int pile = 0; pile < pileTotal; pile++)
		{
            for (int i = 0; i < hiddenCounts[pile]; i++)
			{
                pushOnPile(pile, randomEmptySlot(), -1);
			}
            for (int j = getPileCount(pile) - 1;
				 j > getPileCount(pile) - 1 - shownCounts[pile]; j--)
			{
                setFaceUpAt(true, pile, j);
			}
            updateLinks(pile);
		}
        randomEmptySlot();
	}

    /**
     * Empties every pile, restores each card's rank and suit (undoing changes made by deal), turns
     * all cards face down, marks them undealt and unlinked, and empties the history ring. The
     * applied flags of old slots are left as they are.
     */
    public final void resetCards()
	{
        for (int pile = 0; pile < pileTotal; pile++)
            clearPile(pile);

        for (int deck = 0; deck < cardCount / 52; deck++)
		{
            for (int suit = 0; suit < 4; suit++)
			{
                for (int rank = 0; rank < RANKS_PER_SUIT; rank++)
				{
                    int card = deck * 52 + suit * RANKS_PER_SUIT + rank;
                    cardSuitBits[card] = 0 + (suit << 4);
                    cardRanks[card] = 1 + rank;
                    cardFaceUp[card] = false;
                    cardOwner[card] = -1;
                    cardTaken[card] = false;
                    for (int slot = 0; slot < 2; slot++)
					{
                        cardLinks[card][slot] = -1;
					}
				}
			}
		}
        dealing = false;
        size = 0;
        head = 0;
        tail = 0;
	}

    /**
     * Fresh game state plus the idle values of the current mode's chain counters.
     */
    public final void resetGame()
	{
        resetCards();
        switch (mode)
		{
		case 0:
            drawStep = -1;
            returnStep = -1;
            break;
		case 2:
            pairPile = -1;
            redealStep = -1;
            dealStep = -1;
            pileCursor = 2;
            break;
		case 5:
		case 7:
		case 8:
		case 11:
            autoStep = -1;
            break;
		}
	}

    /**
     * Reports a changed pile to GameCanvas unless dealing is set.
     */
    public final void notifyChanged(int pile)
	{
        if (!dealing)
		{
            GameCanvas.recordMove(0, pile, pile);
		}
	}

    /**
     * Picks a card not yet on any pile: counts such cards, asks GameCanvas.nextRandom(count) for
     * r, and returns the r-th one in index order, or -1 when every card is dealt. Because
     * pushOnPile records the owner, dealLayout gets a different card on each call.
     */
    public final int randomEmptySlot()
	{
        int count = 0;
        int result = -1;
        for (int i = 0; i < cardCount; i++)
		{
            if (cardOwner[i] == -1)
			{
                count++;
			}
		}
        if (count > 0)
		{
            int r = GameCanvas.nextRandom(count);
            count = 0;
            for (int i = 0; i < cardCount; i++)
			{
                if (cardOwner[i] == -1)
				{
                    if (count == r)
					{
                        return i;
					}
                    count++;
				}
			}
		}
        return result;
	}

    public final int getCardAt(int pile, int i)
	{
        return pileCards[pile][i];
	}

    /**
     * Allocates the pile at its cell type's length with every position empty.
     */
    public final void initPile(int mode, int pile)
	{
        int len = getMaxLength(pile);
        pileCards[pile] = new int[len];
        clearPile(pile);
	}

    /**
     * -1 for kind-4 piles, whose cards are addressed by position rather than from a top.
     */
    public final int getTopIndex(int pile)
	{
        if (getPileKind(pile) != 4)
		{
            return pileCounts[pile] - 1;
		}
        return -1;
	}

    public final int getPileType(int pile)
	{
        return pileTypes[pile];
	}

    /**
     * Tests a card sequence against pattern kind. The sequence is pile's cards from index1 to its
     * top (none when index1 is -1), followed by i cards of pile2 from index2; a count of 0 adds
     * none, whatever pile2 is. limit, when not -1, demands at least that many cards and checks
     * only the first limit. Every checked card must be face up; kind 0 accepts anything without
     * that check, and an unknown kind fails.
     */
    public final boolean matchesPattern(int pile, int kind, int index1, int pile2,
								   int index2, int i, int limit)
	{
        if (kind == 0)
		{
            return true;
		}
        int k = 0;
        // Room for two full decks of 52 cards.
        short[] list = new short[2 * CARDS_PER_DECK];
        if (index1 != -1)
		{
            k = pileCounts[pile] - index1;
            for (int i2 = index1; i2 < pileCounts[pile]; i2++)
			{
                list[i2 - index1] = (short)pileCards[pile][i2];
			}
		}
        if (pile2 != -1)
		{
            for (int j = index2; j < index2 + i; j++)
			{
                list[j - index2 + k] = (short)pileCards[pile2][j];
			}
            k += i;
		}
        if (limit != -1)
		{
            if (k < limit)
			{
                return false;
			}
            k = limit;
		}
        for (int j = 0; j < k; j++)
		{
            if (!cardFaceUp[list[j]])
			{
                return false;
			}
		}
        switch (kind)
		{
		// Kinds 1 and 2 ascend by one, kind 2 also letting 13 be followed by 1; 3 ascends within
		// one suit; 4 steps by one either way; 5 descends; 6 descends within one suit; 7 descends
		// with alternating suit groups.
		case 1:
            for (int j = 0; j < k - 1; j++)
			{
                if (!isSequential(pile, list[j], list[j + 1], false))
				{
                    return false;
				}
			}
            break;
		case 2:
            for (int j = 0; j < k - 1; j++)
			{
                if (!isSequential(pile, list[j], list[j + 1], true))
				{
                    return false;
				}
			}
            break;
		case 3:
            for (int j = 0; j < k - 1; j++)
			{
                if (!sameSuit(pile, list[j], list[j + 1]))
				{
                    return false;
				}
                if (!isSequential(pile, list[j], list[j + 1], false))
				{
                    return false;
				}
			}
            break;
		case 4:
            for (int j = 0; j < k - 1; j++)
			{
                if (!isSequential(pile, list[j], list[j + 1], false))
				{
                    if (!isSequentialReverse(pile, list[j], list[j + 1], false))
					{
                        return false;
					}
				}
			}
            break;
		case 5:
            for (int j = 0; j < k - 1; j++)
			{
                if (!isSequentialReverse(pile, list[j], list[j + 1], false))
				{
                    return false;
				}
			}
            break;
		case 6:
            for (int j = 0; j < k - 1; j++)
			{
                if (!sameSuit(pile, list[j], list[j + 1]))
				{
                    return false;
				}
                if (!isSequentialReverse(pile, list[j], list[j + 1], false))
				{
                    return false;
				}
			}
            break;
		case 7:
            for (int j = 0; j < k - 1; j++)
			{
                if (!isSequentialReverse(pile, list[j], list[j + 1], false))
				{
                    return false;
				}
                if (!differentSuit(pile, list[j], list[j + 1]))
				{
                    return false;
				}
			}
            break;
		default:
            return false;
		}
        return true;
	}

    /**
     * Lifts count cards from index upward: marks them taken and lowers the pile count, leaving
     * their positions in pileCards for moveCards to clear.
     */
    public final void takeCards(int pile, int index, int count)
	{
        for (int k = 0; k < count; k++)
		{
            cardTaken[pileCards[pile][index + k]] = true;
            pileCounts[pile]--;
		}
	}

    /**
     * Moves count cards starting at index of source onto target, placing the first at position i.
     * With openRoom true, i is used as given after the cards there are moved up by count to open
     * room; with openRoom false, computeStart chooses the position, the top for ordinary piles.
     * Placed cards take the face set by the destination's move rule. Afterwards the source is
     * compacted unless it is kind 4, its new top is turned up when turnTop is set and its move rule
     * is 2, and both piles get their links rebuilt.
     */
    public final void moveCards(int target, int source, int index, int count,
						   int i, boolean openRoom, boolean turnTop)
	{
        if (openRoom)
		{
            for (int k = 0; k < count; k++)
			{
                pileCards[target][k + i + count] = pileCards[target][k + i];
                pileCards[target][k + i] = -1;
			}
		}
        else
		{
            i = computeStart(target, i);
		}
        int last = index + count - 1;
        for (int k = index; k <= last; k++)
		{
            int at = i + k - index;
            int card = pileCards[source][k];
            pushOnPile(target, card, at);
            switch (getMoveRule(target))
			{
			default:
                break;
			case 2:
                if (k == last)
				{
                    cardFaceUp[card] = true;
				}
                break;
			case 0:
                cardFaceUp[card] = true;
                break;
			case 1:
                cardFaceUp[card] = false;
                break;
			}
            // A taken card already lowered the source count in takeCards; lowering it again here
            // would count that card twice.
            if (cardTaken[card])
			{
                cardTaken[card] = false;
			}
            else
			{
                pileCounts[source]--;
			}
            pileCards[source][k] = -1;
		}
        if (!isPyramid(source))
		{
            compactPile(source);
		}
        if ((turnTop) && (getMoveRule(source) == 2))
		{
            if (getTopIndex(source) != -1)
			{
                setFaceUpAt(true, source, getTopIndex(source));
			}
		}
        updateLinks(target);
        updateLinks(source);
	}

    /**
     * Whether cards may be lifted from a pile, decided by its move rule: yes for 0 and 2, no for
     * anything else.
     */
    public final boolean canTakeFrom(int pile)
	{
        switch (getMoveRule(pile))
		{
		case 0:
		case 2:
            return true;
		case 1:
            return false;
		default:
            return false;
		}
	}

    /**
     * Destination position: for piles other than kind 4, the first free position above the top
     * when i is -1 or already occupied; kind-4 piles keep i as the exact position.
     */
    public final int computeStart(int pile, int i)
	{
        if (!isPyramid(pile))
		{
            if ((i == -1) || (pileCards[pile][i] != -1))
			{
                return getTopIndex(pile) + 1;
			}
		}
        return i;
	}

    /**
     * Rebuilds a pile's covering links. Kind-4 piles are read as seven rows of 1 to 7 positions,
     * 28 in all, each linked to the two positions under it in the next row: position 0 to 1 and 2,
     * position 1 to 3 and 4, position 2 to 4 and 5. A link is kept only where that position holds
     * a card, and the pile must have room for 28 positions. Other piles link each card to the one
     * above, leaving only the top uncovered.
     */
    public final void updateLinks(int pile)
	{
        if (isPyramid(pile))
		{
            int position = 0;
            int nextRow = 0;
            for (int row = 0; row < 7; row++)
			{
                nextRow += row + 1;
                for (int column = 0; column < row + 1; column++)
				{
                    if (pileCards[pile][position] != -1)
					{
                        int[] below = { nextRow + column, nextRow + column + 1 };
                        for (int side = 0; side < 2; side++)
						{
							int cardIndex = pileCards[pile][position];
                            if ((below[side] < getMaxLength(pile)) &&
                                (pileCards[pile][below[side]] != -1))
							{
                                cardLinks[cardIndex][side] = below[side];
							}
                            else
							{
                                cardLinks[cardIndex][side] = -1;
							}
						}
					}
                    position++;
				}
			}
		}
        else
		{
            int k;
            for (k = 0; k < pileCounts[pile]; k++)
			{
                int cardIndex = pileCards[pile][k];
                cardLinks[cardIndex][0] =
					(k < pileCounts[pile] - 1) ? k + 1 : -1;
                cardLinks[cardIndex][1] = -1;
			}
		}
	}

    /**
     * Puts card at position i of pile, or just after the last counted card when i is -1, and
     * records the pile as the card's owner. Card -1 writes an empty position without changing the
     * count.
     */
    public final void pushOnPile(int pile, int card, int i)
	{
        if (i == -1)
		{
            i = pileCounts[pile];
		}
        if (card != -1)
		{
            cardOwner[card] = pile;
            pileCounts[pile]++;
		}
        pileCards[pile][i] = card;
	}

    public final void clearPile(int pile)
	{
        int len = getMaxLength(pile);
        for (int j = 0; j < len; j++)
		{
            pileCards[pile][j] = -1;
		}
        pileCounts[pile] = 0;
	}

    public final boolean isTaken(int pile, int h)
	{
        int cardIndex = pileCards[pile][h];
        return cardTaken[cardIndex];
	}

    /**
     * An empty position reads as face down.
     */
    public final boolean isFaceUpAt(int pile, int i)
	{
        int cardIdx;
        if ((cardIdx = pileCards[pile][i]) == -1)
		{
            return false;
		}
        return cardFaceUp[cardIdx];
	}

    public final int getRankAt(int pile, int i)
	{
        int cardIndex = pileCards[pile][i];
        return cardRanks[cardIndex];
	}

    public final void setFaceUpAt(boolean flag, int pile, int i)
	{
        int cardIndex = pileCards[pile][i];
        cardFaceUp[cardIndex] = flag;
	}

    /**
     * True while some card still covers this one, according to updateLinks.
     */
    public final boolean isLinkedAt(int pile, int i)
	{
        int cardIdx = pileCards[pile][i];
        for (int k = 0; k < 2; k++)
		{
            if (cardLinks[cardIdx][k] != -1)
			{
                return true;
			}
		}
        return false;
	}

    /**
     * Whether cardB ranks one above cardA; with flag true a rank 13 followed by a rank 1 also
     * counts.
     */
    public final boolean isSequential(int pile, int cardA, int cardB, boolean flag)
	{
        if (flag)
		{
            if (((cardRanks[cardB] - cardRanks[cardA] != 1) &&
				 (cardRanks[cardA] - cardRanks[cardB] != 12)))
			{
                return false;
			}
            return true;
		}
        if (cardRanks[cardB] - cardRanks[cardA] == 1)
		{
            return true;
		}
        return false;
	}

    /**
     * Whether cardB ranks one below cardA; with flag true a rank 1 followed by a rank 13 also
     * counts.
     */
    public final boolean isSequentialReverse(int pile, int cardA, int cardB, boolean flag)
	{
        if (flag)
		{
            if (((cardRanks[cardA] - cardRanks[cardB] != 1) &&
                 (cardRanks[cardB] - cardRanks[cardA] != 12)))
			{
                return false;
			}
            return true;
		}
        if (cardRanks[cardA] - cardRanks[cardB] == 1)
		{
            return true;
		}
        return false;
	}

    /**
     * Compares suit bits modulo 32, so suit numbers 0 and 2 (bits 0 and 32) fall in one group and
     * 1 and 3 (bits 16 and 48) in the other.
     */
    public final boolean differentSuit(int pile, int cardA, int cardB)
	{
        if (cardSuitBits[cardA] % 32 != cardSuitBits[cardB] % 32)
		{
            return true;
		}
        return false;
	}

    public final boolean sameSuit(int pile, int cardA, int cardB)
	{
        if (cardSuitBits[cardA] == cardSuitBits[cardB])
		{
            return true;
		}
        return false;
	}

    /**
     * Slides cards down over empty positions, keeping their order: 5, -1, 7 becomes 5, 7, -1.
     */
    public final void compactPile(int pile)
	{
        int j = 0;
        for (int k = 0; k < getMaxLength(pile); k++)
		{
            if (pileCards[pile][k] != -1)
			{
                if (j < k)
				{
                    pileCards[pile][j] = pileCards[pile][k];
                    pileCards[pile][k] = -1;
				}
                j++;
			}
		}
	}

    /**
     * Kind-4 piles keep positional gaps and use the two-way links built by updateLinks.
     */
    public final boolean isPyramid(int pile)
	{
        if (getPileKind(pile) == 4)
		{
            return true;
		}
        return false;
	}

    /**
     * First position holding card, or -1 when the pile does not contain it.
     */
    public final int indexOfCard(int pile, int card)
	{
        for (int i = 0; i < getMaxLength(pile); i++)
		{
            if (pileCards[pile][i] == card)
			{
                return i;
			}
		}
        return -1;
	}

}
