/*
 * Draws a ten-by-twenty falling-block board as a Minecraft HUD overlay on every frame, with hold,
 * score and next-piece panels, a garbage meter, an optional miniature opponent board and mode
 * banners. render reads the latest received state. Whenever that state's receive timestamp
 * changes, it calls detectEvents once; that method compares the board, line count, lock counter,
 * level and garbage count with snapshots kept in static fields and queues effects. The effects
 * live in shared static lists (particles, trails, floating texts, shock rings, aura motes) and in
 * timestamp fields. render moves and fades them each frame using a clamped frame delta and drops
 * entries whose life has run out. All state is static with no locking, it is touched only by
 * render and the helpers it calls, and resetAll wipes it when no state is available.
 */
package com.privatix.clientmod;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 盤面HUDを「テトリス」っぽく豪華に描く。
 *
 * 視覚要素:
 *  - アクセント色のグロー付き外枠
 *  - 格子線
 *  - ブロックをベベル/ハイライト付きで描画
 *  - 着地トレイル（落下したミノの軌跡がフワッと光る）
 *  - ゴーストはアウトライン枠で表示
 *  - 左右パネル（HOLD/SCORE/LINES/NEXT×5）をグロー枠で
 *  - パーティクル・衝撃波（行消去/着地）と浮遊バナー
 *  - 5x7のビッグカウントダウン
 *
 * 演出の状態は受信した状態の差分から検出する。
 */
public final class BoardOverlay {
    private BoardOverlay() {}

    /**
     * Board size in cells. Every loop, the row-major flat index used by stackTopRow and isSolid
     * (row * COLS + col) and the cell-unit coordinates of shock rings depend on these.
     */
    private static final int COLS = 10, ROWS = 20;
    /**
     * Cell value that marks the landing preview. It is never counted as filled, it is zeroed in
     * the prevBoard snapshot, and it is drawn as an outline in the current piece colour.
     */
    private static final int GHOST = 255;

    /** 1..7 の塗り色 */
    private static final int[] PIECE = {
        0xFF00E5FF, 0xFF4466FF, 0xFFFFAA00, 0xFFFFEA00,
        0xFF00E676, 0xFFD500F9, 0xFFFF1744
    };
    /**
     * Colour for cell value 8, the value that detectEvents also counts to spot incoming garbage.
     */
    private static final int GARBAGE = 0xFF555555;

    /** クリーパーブロック（値9）の色 */
    private static final int CREEPER = 0xFF4CA050;
    /** 8x8ピクセルのクリーパー顔（各行のビットを左→右に描く） */
    private static final int[] CREEPER_FACE = {
        0b00000000,
        0b01100110,
        0b01100110,
        0b00011000,
        0b00111100,
        0b00111100,
        0b00111100,
        0b00100100,
    };

    /**
     * Shapes indexed by piece type 0..6, the same index PIECE uses for colour. drawPieceInBox
     * trims each matrix to its filled cells, so padding rows and columns do not change where a
     * preview lands.
     */
    private static final int[][][] SHAPES = {
        {{0,0,0,0},{1,1,1,1},{0,0,0,0},{0,0,0,0}},
        {{1,0,0},{1,1,1},{0,0,0}},
        {{0,0,1},{1,1,1},{0,0,0}},
        {{1,1},{1,1}},
        {{0,1,1},{1,1,0},{0,0,0}},
        {{0,1,0},{1,1,1},{0,0,0}},
        {{1,1,0},{0,1,1},{0,0,0}},
    };

    // ===== カラー =====
    private static final int WHITE    = 0xFFFFFFFF;
    private static final int GRAY     = 0xFFAEB4C2;
    private static final int GOLD     = 0xFFFBBF24;
    private static final int ORANGE   = 0xFFFF9800;
    private static final int CYAN     = 0xFF00E5FF;
    /** 茶色のアクセント */
    private static final int BROWN    = 0xFF8B5A2B;
    private static final int BROWN_HI = 0xFFB4783A;
    /** 枠の色 */
    private static final int FRAME    = 0xFF8B5A2B;
    /** 盤の深い背景色 */
    private static final int BG       = 0xFF0B0B16;
    /** 半透明のパネル */
    private static final int PANEL    = 0xC0140D08;
    /**
     * White at alpha 0x22 (about 13%), blended over the board gradient for the grid.
     */
    private static final int GRID     = 0x22FFFFFF;

    // ===== グロー設定 =====
    private static final int GLOW_LAYERS = 11;
    /**
     * Alpha of the innermost board-glow layer before pulsing; render scales the outer layers down
     * linearly from this value.
     */
    private static final int GLOW_A0 = 0x22;
    private static final int[][] GLOW_OFFS = {
        {-2, 0}, {2, 0}, {0, -2}, {0, 2}, {-2, -2}, {2, 2}, {-2, 2}, {2, -2},
        {-3, 0}, {3, 0}, {0, -3}, {0, 3}
    };

    // ===== パーティクル =====
    private static final class Particle {
        /**
         * Screen-pixel position and velocity in px/s. render adds 900 px/s² of downward
         * acceleration to vy.
         */
        float x, y, vx, vy;
        /**
         * Runs from 1 to 0 over 0.7 s and also serves as the alpha when drawn.
         */
        float life;
        /**
         * Colour in the low 24 bits only; the alpha comes from life.
         */
        int rgb;
    }
    private static final class Trail {
        /**
         * x, y0 and y1 are board-local pixels without the board origin, so a trail follows the
         * shaken board; life falls to 0 over 0.3 s.
         */
        int x, y0, y1; int color; float life;
    }
    private static final class Txt {
        /**
         * x and y are the screen pixels of the banner centre. big picks a base scale of 2.2
         * instead of 1.8. life falls to 0 over 1.15 s.
         */
        float x, y, life; String s; int color; boolean big;
    }
    /** 衝撃波（ソニックウェーブ）。中心からリング状に広がる点の列で描く */
    private static final class Shock {
        float cx, cy;     // 盤内座標（セル単位。ピクセルに変換して描く）
        float r, maxR;    // 現在半径 / 最終半径（セル単位）
        float life;       // 1→0（寿命）
        /**
         * Multiplied by cell / 30 to give the half-size of each dot, so 5 at 18 px cells gives 3.
         */
        float width;      // リング太さ
        /**
         * Only the low 24 bits are used; the alpha comes from life.
         */
        int rgb;
    }

    /**
     * Time of the previous frame. It stays 0 until the first frame, so dt starts at 0 instead of a
     * huge jump.
     */
    private static long lastNanos = 0;
    /**
     * receivedNanos of the last state given to detectEvents; a different value means a new state
     * has arrived.
     */
    private static long lastStateNanos = 0;
    /**
     * Line count of the previous state. -1 makes detectEvents treat the next state as a new game
     * and skip effects.
     */
    private static int prevLines = -1;
    private static int prevFilled = -1;
    /**
     * Starts at -1 until a state is seen, so the first state can never count as a lock.
     */
    private static int prevLockCount = -1;
    /** レベルアップの時刻（0以外のあいだ盤端を金色の縁取りで発光） */
    private static int prevLevel = -1;
    /**
     * System.nanoTime of the last level-up. render draws the gold edge glow until LEVELUP_DUR has
     * passed, then resets this to 0.
     */
    private static long levelUpStart = 0;
    private static final long LEVELUP_DUR = 620_000_000L;
    /** 前回盤面（ゴーストを0にした写し） */
    private static int prevBoard[] = null;
    /** 揺れ強度 */
    private static float shakeAmp = 0f;
    /** 画面フラッシュ */
    private static long flashStart = 0;
    /**
     * flashStart, flashDur, flashPeak and flashCyan are set only by triggerClearInferred; a
     * duration of 0 turns the whole-board flash off.
     */
    private static long flashDur = 0;
    private static float flashPeak = 0f;
    private static boolean flashCyan = false;
    /** 消去行の白フラッシュ（clearedRows方式）対象行 */
    private static int[] flashRows = null;
    /**
     * Start time of the per-row white bands, which fade from 85% alpha to 0 over FLASH_ROWS_DUR.
     */
    private static long flashRowsStart = 0;
    private static final long FLASH_ROWS_DUR = 300_000_000L;
    /** 着地フラッシュ */
    private static long landFlashStart = 0;
    private static int landFlashRow = -1;
    private static boolean[] landFlashCols = null;
    private static final long LAND_FLASH_DUR = 240_000_000L;

    /** 落下中ミノの列と縦スパン、色 */
    private static final boolean[] dropCols = new boolean[COLS];
    /**
     * Top row of the active piece when the record was taken, used as the upper end of the landing
     * trail; it is 0 if the piece colour was not found.
     */
    private static int dropStartTop = -1;
    /**
     * Top and bottom rows of the ghost, the rows where the piece will land.
     */
    private static int dropLandTop = -1;
    private static int dropLandBottom = -1;
    private static int dropColor = WHITE;
    /**
     * Set by recordFallingPiece and cleared by emitLanding, so each record gives at most one
     * landing effect.
     */
    private static boolean haveDropRecord = false;

    /**
     * Particles in absolute screen pixels. Every spawner trims this list to 240 by dropping the
     * oldest first.
     */
    private static final java.util.ArrayList<Particle> PARTS = new java.util.ArrayList<>();
    /**
     * Trails, capped at 40 in emitLanding.
     */
    private static final java.util.ArrayList<Trail> TRAILS = new java.util.ArrayList<>();
    /**
     * Floating banners, capped at 8 in addText.
     */
    private static final java.util.ArrayList<Txt> TEXTS = new java.util.ArrayList<>();
    /** アクティブな衝撃波 */
    private static final java.util.ArrayList<Shock> SHOCKS = new java.util.ArrayList<>();
    /** 前回の盤上ガベージ(値8)の個数。突然の増加＝おじゃま着弾を検出する */
    private static int prevGarbage8 = -1;

    /** B2B中の周辺オーラ（盤枠の周りを漂う光の欠片）。b2bが落ちたら消す */
    private static final class Aura { float x, y, vx, vy, life, maxLife; }
    /**
     * Aura motes in absolute screen pixels; only updateAndDrawAura adds or removes them.
     */
    private static final java.util.ArrayList<Aura> AURA = new java.util.ArrayList<>();
    private static final int AURA_CAP = 22;
    /** オーラ主色（淡い水色） */
    private static final int AURA_COLOR = 0xFF9FE8FF;

    /** カウントダウン用の大文字（7行×5列ビットマップ：1,2,3,G,O,!） */
    private static final java.util.Map<Character, String[]> CD_GLYPHS = new java.util.HashMap<>();

    static {
        // Each glyph is 7 strings of 5 characters, top row first. drawBigCountdown draws '#' as a
        // lit square and leaves any other character blank.
        CD_GLYPHS.put('1', new String[]{"..#..", ".##..", "..#..", "..#..", "..#..", "..#..", ".###."});
        CD_GLYPHS.put('2', new String[]{".###.", "#...#", "....#", "..##.", ".#...", "#....", "#####"});
        CD_GLYPHS.put('3', new String[]{"####.", "....#", "....#", ".###.", "....#", "....#", "####."});
        CD_GLYPHS.put('G', new String[]{".###.", "#...#", "#....", "#.###", "#...#", "#...#", ".###."});
        CD_GLYPHS.put('O', new String[]{".###.", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."});
        CD_GLYPHS.put('!', new String[]{"..#..", "..#..", "..#..", "..#..", "..#..", ".....", "..#.."});
    }

    /** 指定色のスケール済みピクセル文字列を (cx, cy) を中心に影付きで描く。 */
    private static void drawBigCountdown(GuiGraphicsExtractor g, String text, int cx, int cy, int scale, int argb) {
        // Glyph size and gap are in glyph units, and each unit becomes scale pixels.
        final int gw = 5, gh = 7, gap = 1;
        // Total width is n*5*scale + (n-1)*scale. For "GO!" at scale 12 that is 180 + 24 = 204 px,
        // so x starts 102 px left of cx.
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += gw * scale + (i > 0 ? gap * scale : 0);
        }
        int x = cx - total / 2;
        int y = cy - (gh * scale) / 2;
        // 影
        for (int i = 0; i < text.length(); i++) {
            // A character with no glyph draws nothing but still moves x on, which keeps the
            // spacing of the rest.
            String[] gl = CD_GLYPHS.get(text.charAt(i));
            if (gl != null) {
                for (int r = 0; r < gh; r++) {
                    for (int c = 0; c < gw; c++) {
                        if (gl[r].charAt(c) == '#') {
                            int px = x + c * scale;
                            int py = y + r * scale;
                            // The shadows of all characters go in a first pass, 2 px down and
                            // right, so no shadow lands on a neighbour's body, which is drawn in
                            // the second pass.
                            g.fill(px + 2, py + 2, px + scale + 2, py + scale + 2, 0xC0000000);
                        }
                    }
                }
            }
            x += gw * scale + gap * scale;
        }
        // Back to the left edge for the body pass.
        x = cx - total / 2;
        // 文字本体
        for (int i = 0; i < text.length(); i++) {
            String[] gl = CD_GLYPHS.get(text.charAt(i));
            if (gl != null) {
                for (int r = 0; r < gh; r++) {
                    for (int c = 0; c < gw; c++) {
                        if (gl[r].charAt(c) == '#') {
                            int px = x + c * scale;
                            int py = y + r * scale;
                            g.fill(px, py, px + scale, py + scale, argb);
                        }
                    }
                }
            }
            x += gw * scale + gap * scale;
        }
    }

    /** 受信した状態を前回と比べて、着地・消去・レベルアップ・おじゃま着弾の演出を発動する。 */
    private static void detectEvents(PrivatixClientState s, int bx, int by, int cell) {
        // 埋まりセル数とおじゃま(値8)の個数を数える
        int filled = 0;
        int g8 = 0;
        // Every cell that is neither empty nor ghost counts as filled; value-8 cells are also
        // counted separately as garbage.
        for (int r = 0; r < ROWS; r++) {
            for (int x = 0; x < COLS; x++) {
                int v = s.cell(r, x);
                if (v != 0 && v != GHOST) filled++;
                if (v == 8) g8++;
            }
        }
        // A changed lock counter means a piece locked since the last state. It needs a known
        // previous value.
        boolean lockChanged = prevLockCount >= 0 && s.lockCount != prevLockCount;
        // A first state, a drop in the line count, or no snapshot yet counts as a new game. Then
        // no effect fires and only the snapshots below are refreshed.
        boolean newGame = prevLines < 0 || s.lines < prevLines || prevBoard == null;

        // During game over or a new game no effects fire. The bookkeeping after this block still
        // runs, so the next state is compared against fresh values.
        if (!s.gameOver && !newGame) {
            if (lockChanged) {
                // ===== ロック確定: clearedRows があれば厳密に消去演出 =====
                shakeAmp = Math.max(shakeAmp, 4.5f);
                // Runs before recordFallingPiece below, so the landing uses the ghost recorded
                // from the previous state, which is where the piece has just locked.
                emitLanding(bx, by, cell);
                // Exact data wins: the inferred path is only tried when the lock counter did not
                // change.
                if (s.clearedRows != null && s.clearedRows.length > 0) {
                    triggerClearExact(s, bx, by, cell);
                } else if (s.trick != null && !s.trick.isEmpty()) {
                    // 消去なしのトリックもバナーで表示する
                    int bw = COLS * cell;
                    // The banner sits 30% of the way down the board, centred. bannerText with 0
                    // lines shows the trick name, which is non-empty on this branch.
                    addText(bx + bw / 2f, by + ROWS * cell * 0.3f,
                            bannerText(s, 0), trickColor(s), true);
                }
            } else if (s.lines > prevLines) {
                // フォールバック: ライン数の増分から消去を推定
                triggerClearInferred(s.lines - prevLines, s.combo, filled == 0, bx, by, cell);
            }

            // レベルアップ → 盤端を金色の縁取りで 620ms 発光
            if (prevLevel >= 0 && s.level > prevLevel) {
                levelUpStart = System.nanoTime();
                shakeAmp = Math.max(shakeAmp, 3f);
                addText(bx + (COLS * cell) / 2f, by + (ROWS * cell) * 0.42f,
                        "LEVEL UP", GOLD, true);
            }

            // おじゃま着弾: 値8が急増したら衝撃波と揺れ
            if (prevGarbage8 >= 0 && g8 > prevGarbage8 + 2) {
                // At least three more value-8 cells than in the last state counts as a garbage
                // hit. The red ring is centred at column 5, row 19, the bottom middle of the
                // board.
                spawnShock(5f, 19f, 4f, 0xEF4444);
                shakeAmp = Math.max(shakeAmp, 5f);
            }
        }

        // Recorded even when no event fired, so the next lock has the latest ghost position.
        recordFallingPiece(s);
        prevLevel = s.level;
        prevGarbage8 = g8;
        prevLines = s.lines;
        prevFilled = filled;
        prevLockCount = s.lockCount;
        // スナップを更新（イベントの有無に関わらず常時保存）
        if (prevBoard == null) prevBoard = new int[ROWS * COLS];
        // Snapshot kept row-major with ghost cells cleared to 0.
        for (int r = 0; r < ROWS; r++) {
            int base = r * COLS;
            for (int x = 0; x < COLS; x++) {
                int v = s.cell(r, x);
                prevBoard[base + x] = (v == GHOST) ? 0 : v;
            }
        }
    }

    /** 衝撃波を発火（中心セル座標・最大半径(セル)・色） */
    private static void spawnShock(float cxCell, float cyCell, float maxRcells, int rgb) {
        Shock w = new Shock();
        w.cx = cxCell; w.cy = cyCell;
        w.r = 0.13f;          // 中心付近から外へ広がる
        w.maxR = maxRcells;
        w.life = 1f;
        w.width = 5f;
        w.rgb = rgb;
        // Keeps at most 28 rings, removing the oldest first; one clear event can add several at
        // once.
        SHOCKS.add(w);
        while (SHOCKS.size() > 28) SHOCKS.remove(0);
    }

    /** 消去演出: clearedRows が届いた時の厳密版。 */
    private static void triggerClearExact(PrivatixClientState s, int bx, int by, int cell) {
        // Called only when clearedRows is non-empty, so cnt is at least 1.
        int cnt = s.clearedRows.length;
        // 消去行に白いフラッシュ帯を表示
        flashRows = s.clearedRows.clone();
        flashRowsStart = System.nanoTime();
        // 揺れ（4ライン以上は大きめ）
        shakeAmp = Math.max(shakeAmp, cnt >= 4 ? 6.5f : 3.5f);
        int bw = COLS * cell;
        // 各消去行からパーティクルと白い衝撃波
        for (int row : s.clearedRows) {
            // Row bursts sit on the vertical centre of each cleared row in screen pixels, while
            // the matching ring uses cell units (column 5, row + 0.5).
            spawnRowBurst(bx, by + row * cell + cell / 2f, bw);
            spawnShock(5f, row + 0.5f, 3.4f, WHITE);
        }
        // 盤中央の衝撃波（4ライン以上はシアン）
        boolean cyan = cnt >= 4;
        int fc = cyan ? CYAN : GOLD;
        // Rings at row 12.4 are centred a little below the middle of the 20-row board, and the
        // coloured ring is larger than the white one.
        spawnShock(5f, 12.4f, cyan ? 4.6f : 3.4f, fc);
        spawnShock(5f, 12.4f, cyan ? 3.2f : 2.4f, WHITE);
        // 真ん中から吹き出す火花
        spawnBurst(cyan ? 12 : 7, bx, by + ROWS * cell * 0.5f, bw, ROWS * cell * 0.45f, cyan ? 0 : 5);
        // A perfect clear adds a larger cyan ring, a white ring and 22 sparks in random piece
        // colours on top of the normal effects.
        if (s.perfectClear) {
            spawnShock(5f, 12.4f, 5.6f, CYAN);
            spawnShock(5f, 12.4f, 4.0f, WHITE);
            spawnBurst(22, bx, by + ROWS * cell * 0.45f, bw, ROWS * cell * 0.5f, -1);
        }
        // 中心バナー（trick名 + B2B + コンボ）
        float cx = bx + bw / 2f, cy = by + ROWS * cell * 0.3f;
        // The big banner is used for four or more rows, any T-spin, or a perfect clear.
        String txt = bannerText(s, cnt);
        addText(cx, cy, txt, trickColor(s), cnt >= 4 || s.tSpin || s.perfectClear);
        // The combo line appears only from lastCombo 1 upward, 18 px under the banner.
        if (s.lastCombo >= 1) addText(cx, cy + 18f, s.lastCombo + " REN", GOLD, false);
    }

    /** 消去演出: clearedRows なし時のフォールバック。 */
    private static void triggerClearInferred(int cleared, int combo, boolean perfect, int bx, int by, int cell) {
        long now = System.nanoTime();
        flashStart = now;
        // Four or more lines give a 420 ms cyan flash peaking at 16% alpha; fewer give a 300 ms
        // white flash at 10%.
        flashDur = (cleared >= 4 ? 420L : 300L) * 1_000_000L;
        flashPeak = cleared >= 4 ? 0.16f : 0.10f;
        flashCyan = cleared >= 4;
        shakeAmp = Math.max(shakeAmp, cleared >= 4 ? 6.0f : 3.2f);
        int bw = COLS * cell;
        int bh = ROWS * cell;
        // Ten sparks per cleared line, at most 40, so 2 lines give 20.
        spawnBurst(Math.min(40, 10 * cleared), bx, by + bh * 0.55f, bw, bh * 0.4f, -1);
        // 盤中央の衝撃波
        boolean cyan = cleared >= 4;
        int fc = cyan ? CYAN : GOLD;
        spawnShock(5f, 12.4f, cyan ? 4.6f : 3.4f, fc);
        spawnShock(5f, 12.4f, cyan ? 3.2f : 2.4f, WHITE);
        // perfect comes from detectEvents as true when no filled cell was left after the line
        // count rose.
        if (perfect) {
            spawnShock(5f, 12.4f, 5.6f, CYAN);
            spawnShock(5f, 12.4f, 4.0f, GOLD);
        }
        float cx = bx + bw / 2f, cy = by + bh * 0.3f;
        // cleared is positive here because the line count only grew; 4 or more map to QUAD.
        addText(cx, cy, clearName(cleared), clearColor(cleared), cleared >= 4);
        // The PERFECT CLEAR line sits 20 px above the main banner.
        if (perfect) addText(cx, cy - 20f, "PERFECT CLEAR", 0xFFFFC400, true);
        if (combo >= 1) addText(cx, cy + 18f, combo + " REN", GOLD, false);
    }

    /** 現在盤面からゴースト（値GHOST）の範囲・列・ミノ色を記録する。 */
    private static void recordFallingPiece(PrivatixClientState s) {
        // No record is taken during game over, so the previous record stays as it was.
        if (s.gameOver) return;
        // gTop starts past the last row and gBot before the first, so any ghost cell narrows the
        // span.
        int gTop = ROWS, gBot = -1;
        boolean any = false;
        // Columns are rebuilt on every call, before the early return below, so dropCols reflects
        // the current ghost even when the rest of the record is left unchanged.
        Arrays.fill(dropCols, false);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (s.cell(r, c) == GHOST) {
                    dropCols[c] = true;
                    if (r < gTop) gTop = r;
                    if (r > gBot) gBot = r;
                    any = true;
                }
            }
        }
        if (!any || s.currentType < 0 || s.currentType >= 7) {
            // ゴーストなし or ミノ種類不明 → 記録を更新しない
            return;
        }
        // Cell values are piece type + 1, which matches PIECE[type] and cellColor.
        int colorVal = s.currentType + 1;
        // 開始の上端＝ゴースト列で現在ミノ色が最初に現れる行のうち最も上
        int aTop = ROWS;
        // For each ghost column, the topmost cell holding the piece's value is taken, and the
        // smallest row over all columns is kept. Example: a ghost in columns 3-5 at rows 17-18 and
        // the piece at rows 2-3 give aTop 2, so the trail spans rows 2 to 18.
        for (int c = 0; c < COLS; c++) {
            if (!dropCols[c]) continue;
            for (int r = 0; r < ROWS; r++) {
                if (s.cell(r, c) == colorVal) {
                    if (r < aTop) aTop = r;
                    break;
                }
            }
        }
        // Falls back to row 0 when the piece colour is not found in those columns.
        dropStartTop = aTop < ROWS ? aTop : 0;
        dropLandTop = gTop;
        dropLandBottom = gBot >= 0 ? gBot : gTop;
        dropColor = cellColor(colorVal);
        haveDropRecord = true;
    }

    /** 着地時に各列の残光トレイル＋着地衝撃波＋火花を出す。 */
    private static void emitLanding(int bx, int by, int cell) {
        // Consumes the record, so a lock change with no new ghost in between does not replay a
        // trail.
        if (!haveDropRecord) return;
        haveDropRecord = false;
        int landTop = dropLandTop;
        int color = dropColor;
        // A landing row out of range falls back to the bottom row.
        if (landTop < 0 || landTop >= ROWS) { landTop = ROWS - 1; }
        // The trail runs from the top of the start row to the bottom of the lowest landing row, in
        // board-local pixels. With 18 px cells, rows 2 to 18 give 36 to 342.
        int startY = Math.max(0, dropStartTop) * cell;
        int endY = (Math.min(ROWS - 1, dropLandBottom) + 1) * cell;

        // 各列のカラムトレイル
        for (int c = 0; c < COLS; c++) {
            if (!dropCols[c]) continue;
            Trail t = new Trail();
            // Board-local x; render adds the current shaken board origin when drawing.
            t.x = c * cell;
            t.y0 = startY;
            t.y1 = endY;
            t.color = color;
            t.life = 1f;
            TRAILS.add(t);
        }
        while (TRAILS.size() > 40) TRAILS.remove(0);

        // 着地衝撃波（落ちた列の中心から）
        int hitC = 0, hc = 0;
        // The ring centre is the mean ghost column plus half a cell, so columns 3, 4 and 5 give
        // 4.5. With no columns it uses the board middle.
        for (int c = 0; c < COLS; c++) if (dropCols[c]) { hitC += c; hc++; }
        float scx = (hc > 0 ? (float) hitC / hc : COLS / 2f) + 0.5f;
        spawnShock(scx, landTop + 0.5f, 2.3f, color);
        // 着地の火花（白 + ミノ色）
        float dcx = bx + scx * cell;
        float dcy = by + landTop * cell;
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // 18 sparks start on the top edge of the landing row, spread up to 1.5 cells to either
        // side, and are launched upward at 40-170 px/s.
        for (int k = 0; k < 18; k++) {
            Particle p = new Particle();
            p.x = dcx + (rng.nextFloat() - 0.5f) * cell * 3f;
            p.y = dcy;
            p.vx = (rng.nextFloat() - 0.5f) * 300f;
            p.vy = -(40f + rng.nextFloat() * 130f);
            p.life = 1f;
            // About half the sparks are near-white and the rest take the piece colour without its
            // alpha.
            p.rgb = (rng.nextFloat() < 0.5f) ? 0xF0F0F8 : (color & 0xFFFFFF);
            PARTS.add(p);
        }
        while (PARTS.size() > 240) PARTS.remove(0);
    }

    /**
     * Adds n sparks at random points in the w-by-h box at (ox, oy), moving up at 70-300 px/s and
     * sideways at up to 130 px/s either way. A forcedIdx of 0 or more picks one PIECE colour, and
     * a negative value picks a random colour per spark. Trims the list to 240 like the other
     * spawners.
     */
    private static void spawnBurst(int n, float ox, float oy, float w, float h, int forcedIdx) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int k = 0; k < n; k++) {
            Particle p = new Particle();
            p.x = ox + rng.nextFloat() * w;
            p.y = oy + rng.nextFloat() * h;
            p.vx = (rng.nextFloat() - 0.5f) * 260f;
            p.vy = -(70f + rng.nextFloat() * 230f);
            p.life = 1f;
            int idx = forcedIdx >= 0 ? forcedIdx : rng.nextInt(PIECE.length);
            p.rgb = PIECE[idx] & 0x00FFFFFF;
            PARTS.add(p);
        }
        while (PARTS.size() > 240) PARTS.remove(0);
    }

    /** 消去行に沿って飛び散るパーティクル。 */
    private static void spawnRowBurst(float ox, float cy, float w) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // 14 sparks spread along the row: about 40% white and the rest random piece colours.
        for (int k = 0; k < 14; k++) {
            Particle p = new Particle();
            p.x = ox + rng.nextFloat() * w;
            p.y = cy;
            p.vx = (rng.nextFloat() - 0.5f) * 320f;
            p.vy = -(50f + rng.nextFloat() * 200f);
            p.life = 1f;
            p.rgb = rng.nextFloat() < 0.4f ? WHITE : (PIECE[rng.nextInt(PIECE.length)] & 0x00FFFFFF);
            PARTS.add(p);
        }
        while (PARTS.size() > 240) PARTS.remove(0);
    }

    /**
     * Queues a floating banner at screen position (x, y) with full life; only the 8 newest
     * survive.
     */
    private static void addText(float x, float y, String s, int color, boolean big) {
        Txt t = new Txt();
        t.x = x; t.y = y; t.s = s; t.color = color; t.life = 1f; t.big = big;
        TEXTS.add(t);
        while (TEXTS.size() > 8) TEXTS.remove(0);
    }

    /** 消去イベントに応じたテキスト色 */
    private static int trickColor(PrivatixClientState s) {
        if (s.perfectClear) return 0xFFFFC400;
        if (s.tSpin) return 0xFFD500F9;
        // With no perfect clear or T-spin, it uses the line-count colour and treats 0 lines as a
        // single.
        return clearColor(s.lastLinesCleared > 0 ? s.lastLinesCleared : 1);
    }

    /** 消去行数からベース名 */
    private static String clearName(int cleared) {
        switch (cleared) {
            case 1: return "SINGLE";
            case 2: return "DOUBLE";
            case 3: return "TRIPLE";
            // Any count other than 1-3, including 0, falls through to QUAD.
            default: return "QUAD";
        }
    }

    /** バナー文字列（B2B prefix / trick / ベース名） */
    private static String bannerText(PrivatixClientState s, int lines) {
        // A non-empty trick name replaces the line-count name, and "B2B " is put in front while
        // the back-to-back flag is set. With b2b, 4 lines and no trick the result is "B2B QUAD".
        String base = (s.trick != null && !s.trick.isEmpty()) ? s.trick : clearName(lines);
        return (s.b2b ? "B2B " : "") + base;
    }

    /** 消去種別に応じたテキスト色 */
    private static int clearColor(int cleared) {
        switch (cleared) {
            case 1: return 0xFFCFD8DC;
            case 2: return CYAN;
            case 3: return 0xFF00E676;
            default: return GOLD; // QUAD
        }
    }

    /** 厚みのあるベベル/ハイライト付きブロックを1セル描く */
    private static void drawBlock(GuiGraphicsExtractor g, int px, int py, int size, int argb) {
        // The bevel is 15% of the cell and at least 1 px: 20 px gives 3, 12 px gives 1.
        int b = Math.max(1, size * 3 / 20);
        // ベース
        g.fill(px, py, px + size, py + size, argb);
        // 上ハイライト
        g.fill(px, py, px + size, py + size / 2, withA(lighten(argb, 0.4f), 90));
        // These highlight bands are later covered by the opaque interior fill, so they only show
        // inside the bevel ring.
        g.fill(px, py, px + size, py + size / 4, 0x4DFFFFFF);
        // 上エッジ・左エッジのハイライト
        g.fill(px, py, px + size, py + b, 0x8CFFFFFF);
        g.fill(px, py, px + b, py + size, 0x66FFFFFF);
        // 影（右/下）
        g.fill(px, py + size - b, px + size, py + size, withA(darken(argb, 0.45f), 210));
        // The right and bottom shadows are the colour darkened by 45% at alpha 210 and overlap in
        // the bottom-right corner.
        g.fill(px + size - b, py, px + size, py + size, withA(darken(argb, 0.45f), 210));
        // メインカラー（中）
        g.fill(px + b, py + b, px + size - b, py + size - b, argb);
        // 中央の光沢
        int cr = Math.max(1, size * 2 / 9);
        // The centre gloss is a square 2*cr wide, with cr 2/9 of the cell (20 px gives 4, an 8 px
        // square). A smaller, brighter square with half-size size/6 sits size/12 px higher.
        int cx0 = px + size / 2 - cr, cy0 = py + size / 2 - cr;
        g.fill(cx0, cy0, cx0 + cr * 2, cy0 + cr * 2, 0x4DFFFFFF);
        int cr2 = Math.max(1, size / 6);
        int off = size / 12;
        g.fill(px + size / 2 - cr2, py + size / 2 - cr2 - off, px + size / 2 + cr2, py + size / 2 + cr2 - off, 0x80FFFFFF);
    }

    /**
     * Replaces the alpha byte and keeps the low 24 colour bits.
     */
    private static int withA(int rgb, int a) { return (a << 24) | (rgb & 0xFFFFFF); }
    /**
     * Moves each channel toward 255 by the fraction f and forces full alpha: 0x40 with f 0.4
     * becomes 64 + 191 * 0.4 = 140.
     */
    private static int lighten(int argb, float f) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        r = (int) (r + (255 - r) * f); g = (int) (g + (255 - g) * f); b = (int) (b + (255 - b) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    /**
     * Scales each channel by 1 - f with full alpha, so 0.45 turns 200 into 110.
     */
    private static int darken(int argb, float f) {
        int r = (int) (((argb >> 16) & 0xFF) * (1f - f));
        int g = (int) (((argb >> 8) & 0xFF) * (1f - f));
        int b = (int) ((argb & 0xFF) * (1f - f));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // ---- 簡易イージング ----
    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** バナーの登場演出用の倍率（0.3→1.3→1.0→0.85） */
    private static float popScale(float age) {
        // The scale ramps from 0.3 to 1.3 over the first 12% of life. It settles to 1.0 by 25%,
        // holds until 85%, then shrinks to 0.85.
        if (age < 0.12f) return 0.3f + age / 0.12f;
        // Examples: age 0.06 gives 0.8, age 0.185 gives 1.15, age 0.925 gives 0.925.
        if (age < 0.25f) return 1.3f - 0.3f * ((age - 0.12f) / 0.13f);
        if (age < 0.85f) return 1.0f;
        return 1.0f - 0.15f * ((age - 0.85f) / 0.15f);
    }

    /** 縦グラデーション（盤の背景）を細帯の繰り返しで描画 */
    private static void gradientV(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int topARGB, int botARGB) {
        // 22 horizontal bands. Band edges use h*i/n, so the bands fill the height with no gaps. f
        // = i/21 makes the first band exactly the top colour and the last band exactly the bottom
        // colour.
        int n = 22;
        int h = y1 - y0;
        // The unsigned shift keeps the alpha byte non-negative.
        int ta = (topARGB >>> 24) & 0xFF, tr = (topARGB >> 16) & 0xFF, tg = (topARGB >> 8) & 0xFF, tb = topARGB & 0xFF;
        int ba = (botARGB >>> 24) & 0xFF, br = (botARGB >> 16) & 0xFF, bg = (botARGB >> 8) & 0xFF, bb = botARGB & 0xFF;
        for (int i = 0; i < n; i++) {
            float f = (float) i / (n - 1);
            int yy0 = y0 + h * i / n;
            int yy1 = y0 + h * (i + 1) / n;
            int a = (int) (ta + (ba - ta) * f), r = (int) (tr + (br - tr) * f);
            int gg = (int) (tg + (bg - tg) * f), b = (int) (tb + (bb - tb) * f);
            g.fill(x0, yy0, x1, yy1, (a << 24) | (r << 16) | (gg << 8) | b);
        }
    }

    /** 盤の四辺に内向きのビネット（外周が暗く中央が明るい）段を描く。 */
    private static void innerVignette(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        // Seven black 1 px rings stepping inward, with alpha 70, 60 and so on down to 10 from the
        // edge inward.
        int layers = 7;
        for (int i = 0; i < layers; i++) {
            float f = (float) i / layers;
            int a = (int) (70f * (1f - f)); // 外周ほど濃い
            if (a <= 0) continue;
            int col = (a << 24);
            int o = i; // 内側へ1pxずつ
            g.fill(x0 + o, y0 + o, x1 - o, y0 + o + 1, col);         // top
            g.fill(x0 + o, y1 - o - 1, x1 - o, y1 - o, col);          // bottom
            g.fill(x0 + o, y0 + o, x0 + o + 1, y1 - o, col);          // left
            g.fill(x1 - o - 1, y0 + o, x1 - o, y1 - o, col);          // right
        }
    }

    /** パネルの茶色のグローと細枠を描く（5層） */
    private static void panelGlow(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        // Five translucent brown rectangles, widest first: 2i px out, alpha 3 at i = 5 up to 15 at
        // i = 1. The stack is densest near the panel.
        for (int i = 5; i >= 1; i--) {
            int a = (int) (15f * (1f - (i - 1) / 5f));
            int e = i * 2;
            g.fill(x0 - e, y0 - e, x1 + e, y1 + e, (a << 24) | 0x8B5A2B);
        }
        // 内側の縁
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0xFF2A2350);
        // The caller fills PANEL over exactly (x0, y0, x1, y1), so only the outer 2 px of these
        // two border fills stay visible.
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, withA(0x8B5A2B, 140));
    }

    /** カラー付きの内向きグロー段を描く（危険時の警告用）。 */
    private static void innerGlow(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int rgb, int peakA) {
        // Like innerVignette but coloured, with 12 rings whose alpha falls linearly from peakA;
        // peakA 52 gives 52, 47, 43 and so on down to 4.
        int layers = 12;
        for (int i = 0; i < layers; i++) {
            float f = (float) i / layers;
            int a = (int) (peakA * (1f - f));
            if (a <= 0) continue;
            int col = (a << 24) | (rgb & 0xFFFFFF);
            int o = i;
            g.fill(x0 + o, y0 + o, x1 - o, y0 + o + 1, col);          // top
            g.fill(x0 + o, y1 - o - 1, x1 - o, y1 - o, col);          // bottom
            g.fill(x0 + o, y0 + o, x0 + o + 1, y1 - o, col);          // left
            g.fill(x1 - o - 1, y0 + o, x1 - o, y1 - o, col);          // right
        }
    }

    /** レース用ゴーストのセル。内側に半透明の四角を描く */
    private static void drawRaceGhost(GuiGraphicsExtractor g, int px, int py, int size) {
        // The inset is 10% of the cell, rounded, so 18 px gives 2.
        int inset = Math.max(1, Math.round(size * 3f / 30f));
        g.fill(px + inset, py + inset, px + size - inset, py + size - inset, 0x66808896);
    }

    /** ゴースト: 現在ミノ色のアウトライン枠と中央の点 */
    private static void drawGhost(GuiGraphicsExtractor g, int px, int py, int size, int color) {
        // Forces full alpha on the colour passed in.
        int opaque = 0xFF000000 | (color & 0x00FFFFFF);
        // Frame inset and thickness are about 1/15 of the cell and at least 1 px, so 18 px gives
        // 1.
        int inset = Math.max(1, Math.round(size * 2f / 30f));
        int t = Math.max(1, Math.round(size * 2f / 30f));
        int x0 = px + inset, y0 = py + inset, x1 = px + size - inset, y1 = py + size - inset;
        // 枠のみ（中央を抜く）
        g.fill(x0, y0, x1, y0 + t, opaque);
        g.fill(x0, y1 - t, x1, y1, opaque);
        g.fill(x0, y0, x0 + t, y1, opaque);
        g.fill(x1 - t, y0, x1, y1, opaque);
        // The centre dot is about 2/15 of the cell and at least 2 px.
        int d = Math.max(2, Math.round(size * 4f / 30f));
        int cx = px + size / 2, cy = py + size / 2;
        g.fill(cx - d / 2, cy - d / 2, cx - d / 2 + d, cy - d / 2 + d, opaque);
    }

    private static void drawPieceInBox(GuiGraphicsExtractor g, int bx, int by, int bw, int bh, int type, int cell) {
        // A type outside the shape table draws nothing.
        if (type < 0 || type >= SHAPES.length) return;
        int[][] sh = SHAPES[type];
        // Finds the box around the filled cells so the trimmed piece is centred. The first shape's
        // 4x4 matrix trims to 4x1 and is centred as a 4-cell bar.
        int minR = sh.length, maxR = -1, minC = sh[0].length, maxC = -1;
        for (int r = 0; r < sh.length; r++)
            for (int c = 0; c < sh[r].length; c++)
                if (sh[r][c] != 0) {
                    if (r < minR) minR = r; if (r > maxR) maxR = r;
                    if (c < minC) minC = c; if (c > maxC) maxC = c;
                }
        if (maxR < 0) return;
        int pw = (maxC - minC + 1) * cell, ph = (maxR - minR + 1) * cell;
        // Centring uses integer division, so an odd remainder shifts the piece one pixel-half
        // toward the top-left.
        int sx = bx + (bw - pw) / 2, sy = by + (bh - ph) / 2;
        int col = PIECE[type];
        for (int r = minR; r <= maxR; r++)
            for (int c = minC; c <= maxC; c++)
                if (sh[r][c] != 0)
                    drawBlock(g, sx + (c - minC) * cell, sy + (r - minR) * cell, cell, col);
    }

    /** 盤左のおじゃま予告ゲージ。段階ごとに色分けする。 */
    private static void drawGarbageMeter(GuiGraphicsExtractor g, int gx, int gy, int gw, int gh,
                                         PrivatixClientState s, long now) {
        int pending = s.pendingGarbage;
        // With no pending garbage nothing is drawn, not even the frame.
        if (pending <= 0) return;
        // 枠と背景
        g.fill(gx - 1, gy - 1, gx + gw + 1, gy + gh + 1, 0xFF2A2E36);
        g.fill(gx, gy, gx + gw, gy + gh, 0x99000000);
        // セグメント（下から積む、最大12）
        int slots = 12;
        int innerTop = gy + 1, innerBot = gy + gh - 1;
        int innerH = innerBot - innerTop;
        // Twelve segments with 1 px gaps share the inner height. A 280 px meter gives (278 - 11) /
        // 12 = 22 px each, and a segment is never below 2 px.
        int seg = Math.max(2, (innerH - (slots - 1)) / slots);
        // More than 12 pending lines still show 12 segments; the number drawn at the top of the
        // meter gives the real count.
        int shown = Math.min(pending, slots);
        // 点滅周期（最終段の赤を点滅させて危険を伝える）
        boolean blinkOn = ((now / 280_000_000L) & 1L) == 0L;
        for (int i = 0; i < shown; i++) {
            // Segment i counts up from the bottom. Its top is clamped so it never crosses the
            // meter's top border.
            int bot = innerBot - i * (seg + 1);
            int top = bot - seg;
            if (top < innerTop) top = innerTop;
            // Each segment's colour comes from the state's stage for that index.
            int stage = s.stageAt(i);
            int col = stageColor(stage, blinkOn);
            g.fill(gx + 2, top, gx + gw - 2, bot, col);
            g.fill(gx + 2, top, gx + gw - 2, top + 1, 0x33FFFFFF);
        }
    }

    /** 段階別のおじゃま色。最終段は赤の点滅。 */
    private static int stageColor(int stage, boolean blinkOn) {
        switch (stage) {
            case 0: return 0xFF8D9298; // 灰
            case 1: case 2: return GOLD; // 黄
            case 3: return 0xFFEF4444; // 赤
            // Any stage other than 0-3 blinks between full alpha and alpha 0x66.
            default: return (blinkOn ? 0xFF : 0x66) << 24 | 0xEF4444; // 点滅する赤
        }
    }

    /** おじゃま予告の点線を、積み上がりの上端から pending 行ぶん上に描く。 */
    private static void drawTargetLine(GuiGraphicsExtractor g, PrivatixClientState s, int boardX, int boardY, int cell) {
        int pending = s.pendingGarbage;
        if (pending <= 0) return;
        int topRow = stackTopRow(s);
        // pending 行ぶん上の行に表示
        int lineRow = Math.max(0, topRow - pending);
        int y = boardY + lineRow * cell;
        int end = boardX + COLS * cell;
        int dash = 8, gap = 5;
        // 8 px dashes with 5 px gaps, 2 px tall; the last dash is cut at the board's right edge.
        for (int x = boardX; x < end; x += dash + gap) {
            int x2 = Math.min(end, x + dash);
            g.fill(x, y, x2, y + 2, 0xF0EF4444);
        }
    }

    /** 積み上がりの最上行を返す（接地していない4セル以下の塊は除外。空なら ROWS） */
    private static int stackTopRow(PrivatixClientState s) {
        // Flood-fills 4-connected groups of solid cells with an explicit stack and gives each cell
        // a group id in comp.
        final int N = ROWS * COLS;
        int[] comp = new int[N];
        Arrays.fill(comp, -1);
        // The stack cannot overflow: a cell is pushed only once, when its comp entry is first set.
        int[] stk = new int[N];
        int nextId = 0;
        for (int start = 0; start < N; start++) {
            int sv = s.board[start];
            if (sv == 0 || sv == GHOST || comp[start] != -1) continue;
            int id = nextId++;
            int sp = 0;
            stk[sp++] = start;
            comp[start] = id;
            while (sp > 0) {
                int cur = stk[--sp];
                int r = cur / COLS, c = cur % COLS;
                if (c > 0) { int n = cur - 1; if (isSolid(s, n) && comp[n] == -1) { comp[n] = id; stk[sp++] = n; } }
                if (c < COLS - 1) { int n = cur + 1; if (isSolid(s, n) && comp[n] == -1) { comp[n] = id; stk[sp++] = n; } }
                if (r > 0) { int n = cur - COLS; if (isSolid(s, n) && comp[n] == -1) { comp[n] = id; stk[sp++] = n; } }
                if (r < ROWS - 1) { int n = cur + COLS; if (isSolid(s, n) && comp[n] == -1) { comp[n] = id; stk[sp++] = n; } }
            }
        }
        if (nextId == 0) return ROWS;
        int[] size = new int[nextId];
        boolean[] resting = new boolean[nextId];
        // Counts the cells in each group. A group is marked resting if any of its cells is on the
        // bottom row or directly above a solid cell with a different id.
        for (int idx = 0; idx < N; idx++) {
            if (!isSolid(s, idx)) continue;
            int id = comp[idx];
            size[id]++;
            int r = idx / COLS;
            if (r == ROWS - 1) { resting[id] = true; }
            else { int below = idx + COLS; if (isSolid(s, below) && comp[below] != id) resting[id] = true; }
        }
        // Scans top to bottom and returns the row of the first solid cell whose group is not
        // floating. A group floats when it is not resting and has at most 4 cells. Example: a
        // 4-cell group hanging at rows 2-3 above a grounded stack that starts at row 15 gives 15.
        for (int idx = 0; idx < N; idx++) {
            if (!isSolid(s, idx)) continue;
            int id = comp[idx];
            boolean airborne = !resting[id] && size[id] <= 4;
            if (!airborne) return idx / COLS;
        }
        return ROWS;
    }

    /**
     * Solid means neither empty nor ghost, read from the row-major board array.
     */
    private static boolean isSolid(PrivatixClientState s, int idx) {
        int v = s.board[idx];
        return v != 0 && v != GHOST;
    }

    /** 危険度（0=安全/1=注意/2=危険）を返す */
    private static int dangerLevel(PrivatixClientState s) {
        // A height of 18 or more is danger and 15-17 is caution. A top row of 3 gives height 17,
        // so level 1.
        int h = ROWS - stackTopRow(s); // 高さ（行）
        if (h >= 18) return 2;
        if (h >= 15) return 1;
        return 0;
    }

    /** 盤の四辺の外側を指定色・強度で縁取り発光させる */
    private static void drawEdgeGlow(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb, float intensity) {
        if (intensity <= 0f) return;
        // Six 2 px strips just outside the board, 2i px out, outermost first. Alpha is
        // intensity*255*(1-(i-1)/6)*0.55, so at intensity 1 the innermost strip gets 140 and the
        // outermost 23.
        int bands = 6;
        for (int i = bands; i >= 1; i--) {
            int a = (int) (intensity * 255f * (1f - (i - 1) / (float) bands) * 0.55f);
            if (a <= 0) continue;
            int col = (Math.min(255, a) << 24) | (rgb & 0xFFFFFF);
            int o = i * 2, th = 2;
            g.fill(x - o, y - o, x + w + o, y - o + th, col);            // top
            g.fill(x - o, y + h + o - th, x + w + o, y + h + o, col);    // bottom
            g.fill(x - o, y - o, x - o + th, y + h + o, col);            // left
            g.fill(x + w + o - th, y - o, x + w + o, y + h + o, col);    // right
        }
    }

    /**
     * Maps cell values to fill colours. Anything else, including the ghost value, gives 0; callers
     * handle the ghost separately.
     */
    private static int cellColor(int v) {
        if (v >= 1 && v <= 7) return PIECE[v - 1];
        if (v == 8) return GARBAGE;
        if (v == 9) return CREEPER; // クリーパーブロック
        return 0;
    }

    /**
     * 盤の外周にオーラ粒子を漂わせる。AURA_CAP 個まで・毎フレーム2個まで補充。
     * b2b==false or gameOver 時は全消し。
     */
    private static void updateAndDrawAura(GuiGraphicsExtractor g, PrivatixClientState s,
                                          int bx, int by, int boardW, int boardH,
                                          float dt, double tsec) {
        // B2B 中だけオーラを出す
        if (s == null || !s.b2b || s.gameOver) {
            // Clearing at once makes the motes vanish as soon as back-to-back ends, with no fade.
            if (!AURA.isEmpty()) AURA.clear();
            return;
        }
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        float cxp = bx + boardW / 2f, cyp = by + boardH / 2f; // 盤の中心
        // 1フレーム最大2粒補充（スパイクを避ける）
        int spawn = Math.min(2, AURA_CAP - AURA.size());
        // Adds at most 2 motes per frame until AURA_CAP (22) is reached; once full, new ones
        // appear only as old ones expire.
        for (int i = 0; i < spawn; i++) {
            Aura a = new Aura();
            // 盤の四辺のどれかに出す
            float m = 6f; // 盤から少し外
            int edge = rng.nextInt(4);
            switch (edge) {
                case 0: a.x = bx - m + rng.nextFloat() * (boardW + 2f * m); a.y = by + boardH + m; break; // 下
                case 1: a.x = bx - m + rng.nextFloat() * (boardW + 2f * m); a.y = by - m; break;          // 上
                case 2: a.x = bx - m;                       a.y = by + rng.nextFloat() * boardH; break; // 左
                default: a.x = bx + boardW + m;              a.y = by + rng.nextFloat() * boardH; break; // 右
            }
            // 中心から外向きの速度 + 上方向ドリフト
            float ox = a.x - cxp, oy = a.y - cyp;
            // Velocity points away from the board centre at 4-10 px/s, plus 6-12 px/s upward. The
            // length is floored at 1 so a mote at the centre does not divide by zero.
            float ol = Math.max(1f, (float) Math.sqrt(ox * ox + oy * oy));
            a.vx = (ox / ol) * (4f + rng.nextFloat() * 6f);
            a.vy = (oy / ol) * (4f + rng.nextFloat() * 6f) - (6f + rng.nextFloat() * 6f); // 上方向ドリフト
            // Lifetime is 1.6-2.7 s. Here life counts down in seconds, unlike the 0..1 life of the
            // other effects.
            a.maxLife = 1.6f + rng.nextFloat() * 1.1f;
            a.life = a.maxLife;
            AURA.add(a);
        }
        // 更新
        for (int i = AURA.size() - 1; i >= 0; i--) {
            Aura a = AURA.get(i);
            a.life -= dt;
            if (a.life <= 0f) { AURA.remove(i); continue; }
            a.x += a.vx * dt;
            a.y += a.vy * dt;
            float p = a.life / a.maxLife;
            float fade = (float) Math.sin(Math.PI * p); // 0→1→0 のフェード
            // The twinkle phase depends on x, so motes next to each other do not pulse together.
            // Alpha peaks at 110.
            float pulse = 0.6f + 0.4f * (float) Math.sin(tsec * 3.0 + a.x * 0.05);
            int alpha = (int) (fade * pulse * 110f);
            if (alpha <= 0) continue;
            int xi = (int) a.x, yi = (int) a.y;
            // 4x4 のコア
            g.fill(xi - 2, yi - 2, xi + 2, yi + 2, (Math.min(255, alpha) << 24) | (AURA_COLOR & 0xFFFFFF));
            // 中央の白い輝点（alpha下げ）
            int ca = Math.min(255, (int) (fade * pulse * 60f));
            g.fill(xi - 1, yi - 1, xi + 1, yi + 1, (ca << 24) | 0xFFFFFF);
        }
    }

    private static void resetAll() {
        // Setting the prev* sentinels to -1 and prevBoard to null makes the next state count as a
        // new game, so no effect fires from a stale comparison.
        PARTS.clear(); TRAILS.clear(); TEXTS.clear(); SHOCKS.clear(); AURA.clear();
        prevLines = -1; prevFilled = -1; prevLockCount = -1;
        prevBoard = null;
        prevLevel = -1; levelUpStart = 0;
        prevGarbage8 = -1;
        shakeAmp = 0f;
        // lastStateNanos 0 lets the next state with a non-zero receive time run detectEvents
        // again.
        lastNanos = 0; lastStateNanos = 0; flashDur = 0;
        flashRows = null; landFlashRow = -1; landFlashCols = null;
    }

    /**
     * Draws the whole HUD for one frame, back to front in the order below. Shocks, particles,
     * banners, game over and the countdown therefore sit on top of the board.
     */
    public static void render(GuiGraphicsExtractor g) {
        PrivatixClientState s = ClientStore.current();
        // With no state, all effects are wiped so a later game starts clean.
        if (s == null) { resetAll(); return; }
        // Returns without resetting anything, so effects carry on from where they stopped.
        if (s.protectSuspended) return; // 保護GUI表示中は自分のHUDを出さない

        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        Font font = mc.font;

        // === 画面の82％の高さを盤に使う ===
        int cell = clamp((int) (sh * 0.82 / ROWS), 12, 26);
        // A cell is 82% of the scaled height split over 20 rows, held to 12-26 px. A 360 px tall
        // screen gives 14 px cells and a 140 x 280 board centred on screen.
        int boardW = COLS * cell;
        int boardH = ROWS * cell;
        int boardX0 = (sw - boardW) / 2;
        int boardY0 = (sh - boardH) / 2;

        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 50 ms, so a pause does not make every effect
        // jump.
        float dt = (lastNanos == 0) ? 0f : Math.min(0.05f, (now - lastNanos) / 1e9f);
        lastNanos = now;

        // Event detection runs once per received state, not once per frame, and uses the unshaken
        // board origin.
        if (s.receivedNanos != lastStateNanos) {
            lastStateNanos = s.receivedNanos;
            detectEvents(s, boardX0, boardY0, cell);
        }

        // ===== 揺れ減衰 =====
        if (shakeAmp > 0f) {
            // Shake falls by 36 px per second, so 4.5 dies out in 0.125 s.
            shakeAmp -= 36f * dt;
            if (shakeAmp < 0f) shakeAmp = 0f;
        }
        int shx = 0, shy = 0;
        // Offsets are whole pixels within shakeAmp either way; the casts truncate small values to
        // 0.
        if (shakeAmp > 0.2f) {
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            shx = (int) ((rng.nextFloat() - 0.5f) * 2f * shakeAmp);
            shy = (int) ((rng.nextFloat() - 0.5f) * 2f * shakeAmp);
        }

        // Everything on the board uses the shaken origin. The panels, meter and full-screen
        // overlays use boardX0 and boardY0 and stay still.
        int bx = boardX0 + shx;
        int by = boardY0 + shy;

        final int accent = modeAccent(s);

        // ===== 盤のドロップシャドウ =====
        g.fill(bx - 16, by - 16, bx + boardW + 16, by + boardH + 16, 0x551A0E06);
        // アクセント色の脈動グロー（11層）
        double tsec = now / 1e9;
        // The glow pulses between 0.44 and 1.0 of its strength at about 0.35 Hz.
        float glowPulse = 0.72f + 0.28f * (float) Math.sin(tsec * 2.2);
        // Eleven rectangles from 22 px out down to 2 px, widest and faintest first (alpha about 3
        // up to 34 before pulsing), so the overlapping layers build a gradient toward the frame.
        for (int i = GLOW_LAYERS; i >= 1; i--) {
            int e = i * 2;
            int a = (int) (GLOW_A0 * (1f - (i - 1) / (float) GLOW_LAYERS) * glowPulse);
            if (a <= 0) continue;
            g.fill(bx - e, by - e, bx + boardW + e, by + boardH + e, (a << 24) | (accent & 0xFFFFFF));
        }
        // かっちり輪郭線（3重）
        g.fill(bx - 3, by - 3, bx + boardW + 3, by + boardH + 3, darken(accent, 0.60f));
        // Each of the three outline fills is 1 px smaller than the last and leaves a 1 px ring:
        // dark accent outside, accent in the middle, and translucent lighter accent next to the
        // board.
        g.fill(bx - 2, by - 2, bx + boardW + 2, by + boardH + 2, accent);
        g.fill(bx - 1, by - 1, bx + boardW + 1, by + boardH + 1, withA(lighten(accent, 0.25f), 110));

        // ===== 盤の背景グラデーション =====
        gradientV(g, bx, by, bx + boardW, by + boardH, 0xFF1A1410, 0xFF09070D);

        // ===== 格子 =====
        for (int c = 1; c < COLS; c++) {
            // Interior lines only; the outline gives the outer edges.
            g.fill(bx + c * cell, by, bx + c * cell + 1, by + boardH, GRID);
        }
        for (int r = 1; r < ROWS; r++) {
            g.fill(bx, by + r * cell, bx + boardW, by + r * cell + 1, GRID);
        }

        // ===== 内側ビネット =====
        innerVignette(g, bx, by, bx + boardW, by + boardH);

        // ===== B2Bオーラ（盤枠の周りを漂う光粒）=====
        updateAndDrawAura(g, s, bx, by, boardW, boardH, dt, tsec);

        // ===== 着地トレイル =====
        for (int i = TRAILS.size() - 1; i >= 0; i--) {
            Trail t = TRAILS.get(i);
            // Trails fade over 0.3 s at up to 62% alpha, with a brighter 2 px white core down the
            // middle of the column.
            t.life -= dt / 0.30f;
            if (t.life <= 0f) { TRAILS.remove(i); continue; }
            float lf = Math.min(1f, t.life);
            int a = (int) (lf * 0.62f * 255);
            g.fill(bx + t.x, by + t.y0, bx + t.x + cell, by + t.y1, (a << 24) | (t.color & 0xFFFFFF));
            int wa = (int) (lf * 0.55f * 255);
            int cxw = bx + t.x + cell / 2;
            g.fill(cxw - 1, by + t.y0, cxw + 1, by + t.y1, (wa << 24) | 0xFFFFFF);
        }

        // 現在ミノ色（ゴースト着色用）
        int ghostColor = (s.currentType >= 0 && s.currentType < 7) ? PIECE[s.currentType] : WHITE;

        // ===== 盤面 =====
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Ghost cells take the current piece colour and solid cells use the block
                // renderer. For an empty cell, bit c of raceGhost[r] marks column c of the race
                // ghost.
                int v = s.cell(r, c);
                if (v == GHOST) {
                    // 着地位置: 現在ミノ色のアウトライン枠
                    drawGhost(g, bx + c * cell, by + r * cell, cell, ghostColor);
                } else if (v != 0) {
                    int px = bx + c * cell, py = by + r * cell;
                    drawBlock(g, px, py, cell, cellColor(v));
                    // クリーパーブロックには顔を描く
                    if (v == 9) drawCreeperFace(g, px, py, cell);
                } else if (s.ghostOn && s.raceGhost != null && r < s.raceGhost.length
                        && (s.raceGhost[r] & (1 << c)) != 0) {
                    drawRaceGhost(g, bx + c * cell, by + r * cell, cell);
                }
            }
        }

        // ===== 積み上がり危険時の赤い内側グロー =====
        if (!s.gameOver) {
            // Uses the same height measure as dangerLevel. From 15 rows the red glow grows over
            // the next 5 rows, so 17 rows give intensity 0.4 and at most 52 alpha. The pulse dips
            // below zero for part of each cycle, and then a <= 0 skips drawing.
            int dangerRows = ROWS - stackTopRow(s);
            int threshold = 15;
            if (dangerRows >= threshold) {
                float intensity = clamp01((dangerRows - threshold) / 5f);
                float pulse = 0.45f + 0.55f * (float) Math.sin(tsec * 8.0);
                int a = (int) (intensity * pulse * 130f);
                if (a > 0) {
                    innerGlow(g, bx, by, bx + boardW, by + boardH, 0xEF4444, a);
                }
            }
        }

        // === 行消去ホワイトフラッシュ（消去行を~300msでフェードアウト） ===
        if (flashRows != null && now < flashRowsStart + FLASH_ROWS_DUR) {
            // Row bands fade from 85% white over 300 ms; rows outside 0..19 are ignored.
            float life = 1f - (float)(now - flashRowsStart) / FLASH_ROWS_DUR;
            int a = (int) (life * 0.85f * 255);
            if (a > 0) {
                int rgb = 0xFFFFFF;
                for (int row : flashRows) {
                    if (row < 0 || row >= ROWS) continue;
                    g.fill(bx, by + row * cell, bx + boardW, by + (row + 1) * cell, (a << 24) | rgb);
                }
            }
        }

        // ===== 画面フラッシュ =====
        if (flashDur > 0 && now < flashStart + flashDur) {
            // The whole-board flash fades linearly from flashPeak (10% or 16%) to 0.
            float life = 1f - (float) (now - flashStart) / flashDur;
            int a = (int) (life * flashPeak * 255);
            if (a > 0) {
                g.fill(bx, by, bx + boardW, by + boardH,
                        (a << 24) | (flashCyan ? 0x00E5FF : 0xFFFFFF));
            }
        }

        // ===== おじゃま予告線 =====
        if (s.targetLineOn) {
            drawTargetLine(g, s, bx, by, cell);
        }

        // ===== 対戦相手名のバナー =====
        if (s.hasOpponent() && s.opponentName != null && !s.opponentName.isEmpty()) {
            String vs = "VS " + s.opponentName;
            int vw = font.width(vs);
            int vx = (sw - vw) / 2;
            // Sits 20 px above the board but never closer than 4 px to the top of the screen.
            int vy = Math.max(4, boardY0 - 20);
            g.fill(vx - 7, vy - 3, vx + vw + 7, vy + 12, 0x99000000);
            g.fill(vx - 7, vy + 12, vx + vw + 7, vy + 13, withA(GOLD, 150));
            g.text(font, vs, vx, vy, GOLD, true);
        }

        // ===== オンライン対戦のバッジと状況を左上に表示 =====
        if (s.crossMatch) {
            int tx = 6, ty = 6;
            String tag = "● ONLINE";
            int tw = font.width(tag);
            g.fill(tx - 4, ty - 3, tx + tw + 4, ty + 12, 0x99000000);
            g.fill(tx - 4, ty + 12, tx + tw + 4, ty + 13, withA(CYAN, 150));
            g.text(font, tag, tx, ty, CYAN, true);
            int ly = ty + 16;
            // The alive/total count only appears for more than two players, and each extra line
            // moves down 11 px.
            if (s.crossTotal > 2) {
                g.text(font, "残り " + s.crossAlive + "/" + s.crossTotal, tx, ly, WHITE, true);
                ly += 11;
            }
            if (s.crossOppKo) {
                g.text(font, "KO!", tx, ly, 0xFFFF5555, true);
                ly += 11;
            }
            if (s.crossOppClear) {
                g.text(font, "相手 大消去!", tx, ly, GOLD, true);
                ly += 11;
            }
        }

        // ===== デスモード: 危険度に応じて画面端を赤く染める =====
        if (s.deathMode) {
            // deathDanger is clamped to 0-100 and scaled to 0-1. The pulse speeds up from 3 to 9
            // rad/s as danger rises.
            float danger = clamp(s.deathDanger, 0, 100) / 100f;          // 0〜1
            float pulse = 0.5f + 0.5f * (float) Math.sin(tsec * (3.0 + danger * 6.0));
            // At danger 0.5 on a 360 px screen the red bands are 75 px wide, with alpha swinging
            // between 69 and 115.
            int edge = (int) (sh * (0.10f + 0.22f * danger));            // 赤帯の幅
            int va = (int) ((40 + 150 * danger) * (0.6f + 0.4f * pulse)); // 赤帯の濃さ
            int red = withA(0xD41616, Math.min(220, Math.max(0, va)));
            g.fill(0, 0, sw, edge, red);
            g.fill(0, sh - edge, sw, sh, red);
            g.fill(0, 0, edge, sh, red);
            g.fill(sw - edge, 0, sw, sh, red);
            // 画面上部にラベルとHPを表示
            {
                String tag = "☠ DEATH MODE ☠";
                int tw = font.width(tag);
                int lx = (sw - tw) / 2, ly = 6;
                g.fill(lx - 6, ly - 3, lx + tw + 6, ly + 12, 0xAA000000);
                g.text(font, tag, lx, ly, withA(0xFF4040, Math.min(255, 200 + (int) (55 * pulse))), true);
                // 残りHP%
                int hpPct = 100 - clamp(s.deathDanger, 0, 100);
                String hp = "HP " + hpPct + "%";
                int hw = font.width(hp);
                g.text(font, hp, (sw - hw) / 2, ly + 14, hpPct <= 50 ? 0xFFFF5555 : WHITE, true);
            }
            // 危険度が半分以上なら揺れを維持
            if (danger >= 0.5f && shakeAmp < danger * 3.5f) shakeAmp = danger * 3.5f;
        }

        // ===== デスモードの勝敗表示 =====
        if (s.deathMode && s.deathOutcome == 1) {
            // VICTORY: 金の脈動フラッシュ
            int a = (int) (90 + 60 * (0.5 + 0.5 * Math.sin(tsec * 8.0)));
            // The gold wash alpha pulses between 90 and 150.
            g.fill(0, 0, sw, sh, withA(GOLD, Math.min(160, a)));
            String wv = "★ VICTORY ★";
            int ww = font.width(wv);
            g.text(font, wv, (sw - ww) / 2, sh / 2 - 4, GOLD, true);
        } else if (s.deathMode && s.deathOutcome == 2) {
            // DEFEAT: 画面を暗くする
            g.fill(0, 0, sw, sh, withA(0x000000, 130));
            String wv = "☠ YOU DIED ☠";
            int ww = font.width(wv);
            g.text(font, wv, (sw - ww) / 2, sh / 2 - 4, 0xFFFF3030, true);
        }

        // ===== 衝撃波（盤内にリングが広がってフェードアウト） =====
        for (int i = SHOCKS.size() - 1; i >= 0; i--) {
            Shock w = SHOCKS.get(i);
            // 半径を急速に外側へスライド、寿命は一定速度でフェードアウト
            w.r += (w.maxR - w.r) * Math.min(1f, 7f * dt);
            w.life -= dt / 0.55f;
            if (w.life <= 0f) { SHOCKS.remove(i); continue; }
            float life = Math.min(1f, w.life);
            int a = (int) (life * 0.80f * 255);
            if (a <= 0) continue;
            int col = (a << 24) | (w.rgb & 0xFFFFFF);
            float rpx = w.r * cell;
            // cx and cy are in cells and are turned into pixels with the current cell size and the
            // shaken origin.
            int cxp = bx + (int) (w.cx * cell);
            int cyp = by + (int) (w.cy * cell);
            // リングを太点の列で近似（盤外はカリング）
            int n = clamp((int) (rpx * 0.7f), 18, 72);
            // The dot half-size scales with the cell, at least 1 px.
            int half = Math.max(1, (int) (w.width * cell / 30f));
            // The dot count grows with the radius, from 18 to 72. A dot whose centre is outside
            // the board is skipped, so rings are clipped to the board.
            for (int k = 0; k < n; k++) {
                double ang = Math.PI * 2 * k / n;
                int px = cxp + (int) (Math.cos(ang) * rpx);
                int py = cyp + (int) (Math.sin(ang) * rpx);
                if (px < bx || px > bx + boardW || py < by || py > by + boardH) continue;
                g.fill(px - half, py - half, px + half, py + half, col);
            }
        }

        // ===== パーティクル =====
        for (int i = PARTS.size() - 1; i >= 0; i--) {
            Particle p = PARTS.get(i);
            p.life -= dt / 0.70f;
            if (p.life <= 0f) { PARTS.remove(i); continue; }
            // Gravity of 900 px/s² pulls sparks back down. They fade over 0.7 s and are drawn as
            // squares with a half-size of at least 2 px.
            p.vy += 900f * dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            int a = (int) (Math.min(1f, p.life) * 255);
            int sz = Math.max(2, cell / 6);
            g.fill((int) p.x - sz, (int) p.y - sz, (int) p.x + sz, (int) p.y + sz, (a << 24) | (p.rgb & 0xFFFFFF));
        }

        // ===== おじゃまゲージ =====
        int gw = clamp(cell * 2 / 3, 11, 18);
        // The meter is 2/3 of a cell wide (11-18 px) and sits 6 px left of the unshaken board.
        int gx = boardX0 - gw - 6;
        drawGarbageMeter(g, gx, boardY0, gw, boardH, s, now);
        if (s.pendingGarbage > 0) {
            String ns = Integer.toString(s.pendingGarbage);
            // The pending count is centred at the top of the meter.
            g.text(font, ns, gx + (gw - font.width(ns)) / 2, boardY0 + 1, WHITE, true);
        }

        // ===== 左パネル: HOLD / SCORE =====
        // パネル内のミノはセルの約5/9の大きさで描く
        int mini = Math.max(8, cell * 5 / 9);
        // Each box fits a piece 4 cells wide and 2 cells tall after trimming, plus 4 px of padding
        // on each side. Cell 18 gives mini 10 and a 48 x 28 box.
        int boxW = mini * 4 + 8, boxH = mini * 2 + 8;
        int leftPanelW = Math.max(boxW, 66);
        // The left panel sits 7 px left of the meter and at least 3 px from the screen edge.
        int leftX = gx - 7 - leftPanelW;
        if (leftX < 3) leftX = 3;
        // The glow is drawn first and the translucent PANEL fill goes over it, leaving only the
        // outer rings visible.
        panelGlow(g, leftX - 4, boardY0 - 2, leftX + leftPanelW + 2, boardY0 + boardH + 2);
        g.fill(leftX - 4, boardY0 - 2, leftX + leftPanelW + 2, boardY0 + boardH + 2, PANEL);

        // ty walks down the panel, and each label and value adds a fixed gap of 10-15 px.
        int ty = boardY0 + 3;
        g.text(font, "HOLD", leftX, ty, GRAY, false);
        ty += 11;
        g.fill(leftX - 1, ty - 1, leftX + boxW + 1, ty + boxH + 1, withA(FRAME, 170));
        g.fill(leftX, ty, leftX + boxW, ty + boxH, BG);
        drawPieceInBox(g, leftX, ty, boxW, boxH, s.hold, mini);
        ty += boxH + 9;
        g.text(font, "SCORE", leftX, ty, GRAY, false);
        ty += 10;
        g.text(font, fmt(s.score), leftX, ty, GOLD, false);
        ty += 15;
        g.text(font, "LINES", leftX, ty, GRAY, false);
        ty += 10;
        g.text(font, Integer.toString(s.lines), leftX, ty, WHITE, false);
        ty += 15;
        g.text(font, "SPEED", leftX, ty, GRAY, false);
        ty += 10;
        g.text(font, "Lv." + s.level, leftX, ty, ORANGE, false);
        ty += 15;
        if (s.combo >= 1) {
            g.text(font, s.combo + " REN", leftX, ty, GOLD, false);
            ty += 12;
        }
        if (s.battleRoyale) {
            g.text(font, "KO " + s.brKos, leftX, ty, WHITE, false);
            ty += 11;
            g.text(font, "BADGE " + s.brBadges, leftX, ty, s.brBadges > 0 ? GOLD : WHITE, false);
        }

        // ===== 右パネル: NEXT×5 =====
        int rightX = boardX0 + boardW + 10;
        panelGlow(g, rightX - 4, boardY0 - 2, rightX + boxW + 4, boardY0 + boardH + 2);
        g.fill(rightX - 4, boardY0 - 2, rightX + boxW + 4, boardY0 + boardH + 2, PANEL);
        int ny = boardY0 + 3;
        g.text(font, "NEXT", rightX, ny, GRAY, false);
        ny += 11;
        // At most five previews, or fewer if the state holds fewer; the first box gets a stronger
        // frame.
        int shown = Math.min(s.next.length, 5);
        for (int i = 0; i < shown; i++) {
            g.fill(rightX - 1, ny - 1, rightX + boxW + 1, ny + boxH + 1, withA(FRAME, i == 0 ? 200 : 130));
            g.fill(rightX, ny, rightX + boxW, ny + boxH, BG);
            drawPieceInBox(g, rightX, ny, boxW, boxH, s.next[i], mini);
            ny += boxH + 5;
        }

        // ===== 対戦相手の盤を右側に縮小表示 =====
        if (s.hasOpponent() && s.showOpponent) {
            // Opponent cells are a third of the main cell and at least 6 px.
            int oc = Math.max(6, cell / 3);
            int ow = COLS * oc, oh = ROWS * oc;
            int oX = sw - ow - 6;
            int minOX = rightX + boxW + 10;
            // NEXTパネルと重ならないよう右へ寄せ、画面外に出る場合は右端に詰める
            if (oX < minOX) oX = minOX;
            // The screen-edge check runs second, so on a narrow screen it wins and the mini board
            // can sit over the NEXT panel.
            if (oX + ow > sw - 2) oX = sw - ow - 2;
            int oY = boardY0 + 12;
            g.text(font, "ENEMY", oX, oY - 11, 0xFFEF5350, false);
            g.fill(oX - 2, oY - 2, oX + ow + 2, oY + oh + 2, 0xFF5A2E2E);
            g.fill(oX, oY, oX + ow, oY + oh, BG);
            for (int c = 1; c < COLS; c++)
                g.fill(oX + c * oc, oY, oX + c * oc + 1, oY + oh, GRID);
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    int v = s.oppCell(r, c);
                    // Ghost cells are not drawn on the opponent board.
                    if (v != 0 && v != GHOST)
                        drawBlock(g, oX + c * oc, oY + r * oc, oc, cellColor(v));
                }
            }
        }

        // ===== 危険度に応じた盤端の脈動グロー（バトルロイヤル以外） =====
        if (!s.gameOver && !s.battleRoyale) {
            int dl = dangerLevel(s);
            if (dl > 0) {
                // 危険は速く・明るく、注意はゆっくり・うっすら
                double period = (dl == 2) ? 90_000_000 : 170_000_000;
                // sin(now / period) with the period in nanoseconds gives a full cycle of 2π x 90
                // ms, about 0.57 s, for danger and about 1.07 s for caution.
                float pulse = 0.55f + 0.45f * (float) Math.sin(now / period);
                int rgb = (dl == 2) ? 0xFF3B30 : 0xFF9800; // 赤 / オレンジ
                float base = (dl == 2) ? 0.60f : 0.32f;
                drawEdgeGlow(g, bx, by, boardW, boardH, rgb, base * pulse);
            }
        }

        // ===== レベルアップの一瞬、金色の縁取りを発光 =====
        if (levelUpStart != 0L) {
            // The gold edge glow fades from 0.95 intensity to 0 over 620 ms, then the timestamp is
            // cleared.
            if (now < levelUpStart + LEVELUP_DUR) {
                float lf = 1f - (float)(now - levelUpStart) / LEVELUP_DUR;
                int rgb = 0xFBBF24; // 金の縁取り
                drawEdgeGlow(g, bx, by, boardW, boardH, rgb, lf * 0.95f);
            } else {
                levelUpStart = 0L;
            }
        }

        // ===== 中央の浮遊テキスト =====
        for (int i = TEXTS.size() - 1; i >= 0; i--) {
            Txt t = TEXTS.get(i);
            // Banners live for 1.15 s and drift up 16 px per second.
            t.life -= dt / 1.15f;
            if (t.life <= 0f) { TEXTS.remove(i); continue; }
            t.y -= 16f * dt;
            float lf = Math.min(1f, t.life);

            // 登場演出の倍率（popScale 参照）
            float age = clamp01(1f - t.life); // 0=出現 .. 1=消滅
            float pop = popScale(age);
            int tw = font.width(t.s);
            float baseScale = t.big ? 2.2f : 1.8f;
            // A big banner at age 0.12 has pop 1.3 and scale 2.86. A 60 px-wide string on a 180 px
            // board may reach at most 2.76, so the scale is capped there.
            float scale = baseScale * pop;
            // 盤幅の92％を超えないよう縮小
            float maxScale = (boardW * 0.92f) / Math.max(1, tw);
            if (scale > maxScale) scale = maxScale;
            // 拡大ピーク時の発光強調
            float peak = clamp01((pop - 1.0f) / 0.3f);

            // The box centre is 4 px below the stored y. peak runs from 0 to 1 as pop goes from
            // 1.0 to 1.3, and it strengthens the glow and the white flash.
            float cx = t.x, cy = t.y + 4f;
            // The half-height assumes a 9 px text line, scaled like the text.
            float hw = tw * scale / 2f, hh = 9f * scale / 2f;
            int gold = 0xFBBF24;
            int red  = 0xEF4444;
            // 背景: 赤の外側グロー + 金の枠 + 黒い下地
            int x0 = (int)(cx - hw - 5f), x1 = (int)(cx + hw + 5f);
            int y0 = (int)(cy - hh - 3f), y1 = (int)(cy + hh + 3f);
            // Three nested fills, all faded with life: a faint red halo, a gold border and a black
            // plate.
            g.fill(x0 - 5, y0 - 4, x1 + 5, y1 + 4, ((int)(lf * (42f + 26f * peak))) << 24 | red);
            g.fill(x0 - 2, y0 - 1, x1 + 2, y1 + 1, ((int)(lf * (80f + 55f * peak))) << 24 | gold);
            g.fill(x0, y0, x1, y1, ((int)(lf * 160f)) << 24);
            // ピーク時の白フラッシュ
            if (peak > 0.25f) {
                g.fill(x0 + 2, y0 + 1, x1 - 2, y1 - 1, ((int)(lf * peak * 55f)) << 24 | 0xFFFFFF);
            }

            // 拡大したテキスト本体
            g.pose().pushMatrix();
            // The text is drawn at (-tw/2, -4) inside a translated and scaled pose, so its centre
            // lands on (cx, cy). The push and pop pair keeps the scale from reaching later
            // drawing.
            g.pose().translate(cx, cy);
            g.pose().scale(scale, scale);

            int alpha = (int)(lf * 255);
            // 金色の本体（影付き）
            g.text(font, t.s, -tw / 2, -4, (alpha << 24) | gold, true);

            g.pose().popMatrix();
        }

        // ===== 観戦バッジ =====
        if (s.spectating) {
            String r = "REPLAY";
            int rw = font.width(r);
            int rx = boardX0 + (boardW - rw) / 2, ry = boardY0 + 3;
            g.fill(rx - 6, ry - 3, rx + rw + 6, ry + 11, 0xC0000000);
            g.fill(rx - 6, ry - 3, rx + rw + 6, ry - 2, CYAN);
            g.fill(rx - 6, ry + 10, rx + rw + 6, ry + 11, CYAN);
            g.text(font, r, rx, ry, CYAN, true);
        }

        // ===== ゲームオーバー =====
        if (s.gameOver) {
            // Game over darkens only the unshaken board rectangle.
            g.fill(boardX0, boardY0, boardX0 + boardW, boardY0 + boardH, 0xB0000000);
            String t = "GAME OVER";
            g.text(font, t, boardX0 + (boardW - font.width(t)) / 2,
                    boardY0 + boardH / 2 - 4, 0xFFFF5252, true);
        }

        // ===== カウントダウン（3,2,1,GO! を大きく表示） =====
        if (s.countdownPhase > 0) {
            g.fill(0, 0, sw, sh, 0x88000000);
            // Phases 1, 2 and 3 show 3, 2 and 1; phase 4 and any other positive value show GO!.
            boolean go = (s.countdownPhase == 4);
            String lbl = (s.countdownPhase == 1) ? "3"
                       : (s.countdownPhase == 2) ? "2"
                       : (s.countdownPhase == 3) ? "1" : "GO!";
            // Digits scale with the screen height (360 px gives 22, the cap), for a 110 x 154 px
            // glyph. GO! uses a smaller scale because it has three glyphs.
            int scale = go ? clamp(sh / 30, 3, 14) : clamp(sh / 14, 4, 22);
            int color = go ? CYAN : GOLD;
            drawBigCountdown(g, lbl, sw / 2, sh / 2, scale, color);
        }
    }

    private static String fmt(int n) {
        // Groups thousands with the default locale's separator, for example 1234567 as 1,234,567
        // in English.
        return String.format("%,d", n);
    }

    /** クリーパーの顔（8x8ビットマップ）をセルいっぱいに描く */
    private static void drawCreeperFace(GuiGraphicsExtractor g, int px, int py, int size) {
        int darkFace = 0xE0101A0E;
        for (int r = 0; r < 8; r++) {
            int row = CREEPER_FACE[r];
            // Row and column edges use integer division, so the eight slices fill the cell exactly
            // even when size is not a multiple of 8. Zero-width slices on cells under 8 px are
            // skipped.
            int y0 = py + r * size / 8;
            int y1 = py + (r + 1) * size / 8;
            for (int c = 0; c < 8; c++) {
                // Bit 7 is the leftmost column.
                if ((row >> (7 - c) & 1) == 0) continue;
                int x0 = px + c * size / 8;
                int x1 = px + (c + 1) * size / 8;
                if (x1 <= x0 || y1 <= y0) continue;
                g.fill(x0, y0, x1, y1, darkFace);
            }
        }
    }

    /** モードに応じた盤のアクセントカラー */
    private static int modeAccent(PrivatixClientState s) {
        // The first match wins: dragon state, then TNT mode, then any value-9 block, else brown.
        if (s.dragonState != 0) return 0xFFD500F9;   // ドラゴン
        if (s.tntMode) return 0xFFFF4D1A;            // TNTモード
        if (hasCreeper(s)) return 0xFF54C45A;        // クリーパーあり
        return BROWN;                                // 通常の茶
    }

    /** 盤面にクリーパーブロック（値9）があるか */
    private static boolean hasCreeper(PrivatixClientState s) {
        // Scans all 200 cells on every frame and stops at the first value 9.
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++)
                if (s.cell(r, c) == 9) return true;
        return false;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
