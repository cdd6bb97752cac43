/*
 * Decodes one binary state packet from the server into a snapshot the client can read, and gives
 * bounds-checked lookups on the boards it holds. decode reads the fields in a fixed order through
 * a DataInputStream: a version byte and a flag byte first, then sections gated by version 1 to 6,
 * then optional tail bytes that are read only while input remains. Any short or malformed input
 * gives null rather than an exception. raceGhost and countdownPhase are set after the constructor
 * runs, so they are the only fields that are not final.
 */
package com.privatix.clientmod;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parsed snapshot of one state packet from the server. Holds the local board,
 * pieces, stats, garbage meter and (v2+) an opponent's board.
 *
 * <p>Marked immutable via {@code final} fields, apart from the optional tail values.</p>
 */
public final class PrivatixClientState {
    public static final int COLS = 10;
    public static final int ROWS = 20;
    /**
     * Byte value that marks "none" for the hold and current-piece bytes; decode turns it into -1.
     */
    public static final int GHOST = 255;

    // --- flags ---
    public final boolean gameOver;
    public final boolean battleRoyale;

    // --- local (our own) board + pieces ---
    public final int[] board;       // ROWS*COLS cells
    public final int hold;          // -1 if empty
    public final int[] next;
    public final int score;
    public final int lines;
    public final int level;
    public final int combo;
    public final int pendingGarbage;

    // --- battle-royale overlay ---
    public final int brKos;
    public final int brBadges;

    // --- the opponent's board, null when not sent ---
    public final int[] opponentBoard;
    public final String opponentName; // v6: opponent's name when sent, else ""

    // --- wire v3 extras; defaults when missing ---
    public final int currentType;     // -1 when none
    public final int lockCount;
    public final String trick;        // "" when none
    public final int lastLinesCleared;
    public final boolean tSpin;
    public final boolean tSpinMini;
    public final boolean perfectClear;
    public final boolean b2b;
    public final int lastCombo;       // -1 when none
    public final int[] clearedRows;
    /**
     * Read through stageAt, which turns missing indices into 0; decode sets this to an empty
     * array, never null.
     */
    public final int[] garbageStages; // one stage per incoming-garbage row

    // --- wire v4 settings bitfield ---
    public final boolean targetLineOn;
    public final boolean ghostOn;
    public final boolean showOpponent;
    public final boolean chanyonsu;

    // v5: boss state (0 = none) + percentage of its HP
    public final int dragonState;
    public final int dragonHpPct;
    public final boolean tntMode;
    public final boolean protectSuspended;
    public final boolean spectating;
    public final boolean publicBuild;

    // match flags from the header byte
    public final boolean crossMatch;
    public final boolean crossOppKo;
    public final boolean crossOppClear;
    // optional tail values; 0 when absent
    public final int crossAlive;
    public final int crossTotal;

    // Death Mode tail values; defaults when absent
    public final boolean deathMode;
    public final int deathDanger;
    public final int deathOutcome;

    // optional tail: per-row race ghost, null when not sent
    public int[] raceGhost = null;
    // optional tail: countdown phase, 0 when not sent
    public int countdownPhase = 0;

    // ---------- receive timestamp ----------
    public final long receivedNanos;

    private PrivatixClientState(boolean gameOver, boolean battleRoyale, int[] board, int hold, int[] next,
            int score, int lines, int level, int combo, int pendingGarbage, int brKos, int brBadges,
            int[] opponentBoard, String opponentName,
            int currentType, int lockCount, String trick, int lastLinesCleared, boolean tSpin, boolean tSpinMini,
            boolean perfectClear, boolean b2b, int lastCombo, int[] clearedRows, int[] garbageStages,
            boolean targetLineOn, boolean ghostOn, boolean showOpponent, boolean chanyonsu,
            int dragonState, int dragonHpPct, boolean tntMode, boolean protectSuspended,
            boolean spectating, boolean publicBuild, boolean crossMatch, boolean crossOppKo,
            boolean crossOppClear, int crossAlive, int crossTotal, boolean deathMode,
            int deathDanger, int deathOutcome) {
        this.gameOver = gameOver;
        this.battleRoyale = battleRoyale;
        this.board = board;
        this.hold = hold;
        this.next = next;
        this.score = score;
        this.lines = lines;
        this.level = level;
        this.combo = combo;
        this.pendingGarbage = pendingGarbage;
        this.brKos = brKos;
        this.brBadges = brBadges;
        this.opponentBoard = opponentBoard;
        this.opponentName = opponentName;
        this.currentType = currentType;
        this.lockCount = lockCount;
        this.trick = trick;
        this.lastLinesCleared = lastLinesCleared;
        this.tSpin = tSpin;
        this.tSpinMini = tSpinMini;
        this.perfectClear = perfectClear;
        this.b2b = b2b;
        this.lastCombo = lastCombo;
        this.clearedRows = clearedRows;
        this.garbageStages = garbageStages;
        this.targetLineOn = targetLineOn;
        this.ghostOn = ghostOn;
        this.showOpponent = showOpponent;
        this.chanyonsu = chanyonsu;
        this.dragonState = dragonState;
        this.dragonHpPct = dragonHpPct;
        this.tntMode = tntMode;
        this.protectSuspended = protectSuspended;
        this.spectating = spectating;
        this.publicBuild = publicBuild;
        this.crossMatch = crossMatch;
        this.crossOppKo = crossOppKo;
        this.crossOppClear = crossOppClear;
        this.crossAlive = crossAlive;
        this.crossTotal = crossTotal;
        this.deathMode = deathMode;
        this.deathDanger = deathDanger;
        this.deathOutcome = deathOutcome;
        // Stamped when the object is built, which is at the end of decode; System.nanoTime values
        // only mean something as differences, such as packet age.
        this.receivedNanos = System.nanoTime();
    }

    /** Local (our own) cell. */
    public int cell(int row, int col) {
        // Out-of-range coordinates read as 0 instead of throwing. Cells are stored row-major, so
        // row 2, col 3 is index 2*10+3 = 23.
        if (row < 0 || row >= ROWS || col < 0 || col >= COLS) return 0;
        return board[row * COLS + col];
    }

    public boolean hasOpponent() {
        return opponentBoard != null;
    }

    /** The opponent's cell; only meaningful when {@link #hasOpponent()}. */
    public int oppCell(int row, int col) {
        // Also returns 0 when no opponent board was sent, so callers can skip checking
        // hasOpponent.
        if (opponentBoard == null || row < 0 || row >= ROWS || col < 0 || col >= COLS) return 0;
        return opponentBoard[row * COLS + col];
    }

    public int stageAt(int i) {
        // Null, negative or past-the-end indices give 0.
        if (garbageStages == null || i < 0 || i >= garbageStages.length) return 0;
        return garbageStages[i];
    }

    /**
     * Header flags: bit 0 game over, bit 1 battle royale, bit 2 match,
     * bit 3 crossOppKo, bit 4 crossOppClear. Malformed/short → null.
     */
    public static PrivatixClientState decode(byte[] data) {
        // Two bytes (version and flags) are the least that can be read here. Any later truncation
        // makes a read throw EOFException, which the catch below turns into null.
        if (data == null || data.length < 2) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int version = in.readUnsignedByte();
            // A version outside 1..6 is rejected before any further bytes are read.
            if (version < 1 || version > 6) return null;
            int flags = in.readUnsignedByte();
            // Example: flags 0x05 sets gameOver (bit 0) and crossMatch (bit 2), and leaves the
            // other flags false.
            boolean gameOver = (flags & 0x01) != 0;
            boolean br = (flags & 0x02) != 0;
            boolean crossMatch = (flags & 0x04) != 0;
            boolean crossOppKo = (flags & 0x08) != 0;
            boolean crossOppClear = (flags & 0x10) != 0;

            int[] board = new int[ROWS * COLS];
            // Exactly 200 bytes, one per cell, in row-major order.
            for (int i = 0; i < board.length; i++) board[i] = in.readUnsignedByte();

            int holdRaw = in.readUnsignedByte();
            // 255 becomes -1; every other byte is kept as the piece value.
            int hold = holdRaw == GHOST ? -1 : holdRaw;

            // A count byte of 0..255 is followed by that many piece bytes.
            int nc = in.readUnsignedByte();
            int[] next = new int[Math.max(0, nc)];
            for (int i = 0; i < nc; i++) next[i] = in.readUnsignedByte();

            // readInt takes 4 bytes big-endian as a signed int.
            int score = in.readInt();
            int lines = in.readInt();
            int level = in.readUnsignedByte();
            // Signed byte, so 0xFF reads as -1. The range is -128..127.
            int combo = in.readByte();
            int pending = in.readUnsignedByte();
            int kos = in.readUnsignedByte();
            int badges = in.readUnsignedByte();

            int[] oppBoard = null;
            String oppName = "";
            if (version >= 2) {
                // Presence byte: only the value 1 means 200 board bytes follow. From v6 a name
                // follows the board, and only when the board is present.
                if (in.readUnsignedByte() == 1) {
                    oppBoard = new int[ROWS * COLS];
                    for (int i = 0; i < oppBoard.length; i++) oppBoard[i] = in.readUnsignedByte();
                    // readUTF reads a 2-byte length and then that many bytes of modified UTF-8.
                    if (version >= 6) oppName = in.readUTF();
                }
            }

            // wire v3 extras; defaults for older versions.
            int currentType = -1, lockCount = 0, lastLinesCleared = 0, lastCombo = -1;
            String trick = "";
            boolean tSpin = false, tSpinMini = false, perfectClear = false, b2b = false;
            // Defaults are empty arrays, not null, so v1/v2 packets still give length-0 arrays.
            int[] clearedRows = new int[0], stages = new int[0];
            if (version >= 3) {
                int ct = in.readUnsignedByte();
                currentType = ct == GHOST ? -1 : ct;
                lockCount = in.readUnsignedByte();
                trick = in.readUTF();
                lastLinesCleared = in.readUnsignedByte();
                int lf = in.readUnsignedByte();
                tSpin = (lf & 0x01) != 0;
                tSpinMini = (lf & 0x02) != 0;
                perfectClear = (lf & 0x04) != 0;
                b2b = (lf & 0x08) != 0;
                // Signed like combo, so the sentinel -1 arrives as byte 0xFF.
                lastCombo = in.readByte();
                int rc = in.readUnsignedByte();
                clearedRows = new int[rc];
                for (int i = 0; i < rc; i++) clearedRows[i] = in.readUnsignedByte();
                int sc = in.readUnsignedByte();
                stages = new int[sc];
                for (int i = 0; i < sc; i++) stages[i] = in.readUnsignedByte();
            }

            boolean targetLineOn = true;
            boolean ghostOn = true;
            // Before v4 this follows board presence. From v4 the settings bit decides, whether or
            // not a board was sent.
            boolean showOpponent = oppBoard != null; // older versions: presence implies showing
            boolean chanyonsu = false;
            boolean tntMode = false;
            boolean protectSuspended = false;
            boolean spectating = false;
            boolean publicBuild = false;
            if (version >= 4) {
                int sb = in.readUnsignedByte();
                targetLineOn = (sb & 0x01) != 0;
                ghostOn = (sb & 0x02) != 0;
                showOpponent = (sb & 0x04) != 0;
                chanyonsu = (sb & 0x08) != 0;
                tntMode = (sb & 0x10) != 0;
                protectSuspended = (sb & 0x20) != 0;
                spectating = (sb & 0x40) != 0;
                publicBuild = (sb & 0x80) != 0;
            }

            int dragonState = 0, dragonHpPct = 0;
            if (version >= 5) {
                dragonState = in.readUnsignedByte();
                // The HP byte is on the wire only when the state is nonzero, so reading it for
                // state 0 would shift every later field.
                if (dragonState != 0) dragonHpPct = in.readUnsignedByte();
            }
            int crossAlive = 0, crossTotal = 0;
            // For a ByteArrayInputStream, available() is the count of unread bytes. These tail
            // values are positional: a later one, such as deathMode, can only be present if all
            // earlier tail bytes were sent. Any missing ones keep their 0 or false default.
            if (in.available() > 0) crossAlive = in.readUnsignedByte();
            if (in.available() > 0) crossTotal = in.readUnsignedByte();
            boolean deathMode = false;
            int deathDanger = 0, deathOutcome = 0;
            if (in.available() > 0) deathMode = in.readUnsignedByte() != 0;
            if (in.available() > 0) deathDanger = in.readUnsignedByte();
            if (in.available() > 0) deathOutcome = in.readUnsignedByte();

            // Optional tail: race-ghost presence + (only when present) one 16-bit value per row.
            int[] raceGhost = null;
            // The presence byte is consumed even when it is not 1. In that case no row values
            // follow, and the next byte, if any, is the countdown phase.
            if (in.available() > 0 && in.readUnsignedByte() == 1) {
                raceGhost = new int[ROWS];
                for (int r = 0; r < ROWS; r++) {
                    // Short input pads missing bytes with 0. Example: hi 1 and lo 2 give (1<<8)|2
                    // = 258.
                    int hi = in.available() > 0 ? in.readUnsignedByte() : 0;
                    int lo = in.available() > 0 ? in.readUnsignedByte() : 0;
                    raceGhost[r] = (hi << 8) | lo;
                }
            }
            PrivatixClientState st = new PrivatixClientState(gameOver, br, board, hold, next, score, lines, level,
                    combo, pending, kos, badges, oppBoard, oppName,
                    currentType, lockCount, trick, lastLinesCleared, tSpin, tSpinMini, perfectClear, b2b,
                    lastCombo, clearedRows, stages, targetLineOn, ghostOn, showOpponent, chanyonsu,
                    dragonState, dragonHpPct, tntMode, protectSuspended, spectating, publicBuild,
                    crossMatch, crossOppKo, crossOppClear, crossAlive, crossTotal,
                    deathMode, deathDanger, deathOutcome);
            // Set after construction because the constructor has no parameter for it.
            st.raceGhost = raceGhost;
            // Optional tail: countdown phase, 0 when absent.
            if (in.available() > 0) st.countdownPhase = in.readUnsignedByte();
            return st;
        } catch (IOException e) {
            // I/O failures, including EOF on a truncated packet, give null, the same result as a
            // bad version.
            return null;
        }
    }
}
