/*
 * Runs once per client tick and turns keyboard and controller input into one-byte opcodes sent to
 * the game server through PrivatixClient.sendInput. tick first reports a config message whenever
 * the mod-input toggle or the WASD-free flag changes. It then continues only while ClientStore has
 * fresh state and the game is not over. Rotations, hold and hard drop fire once per press: on the
 * keyboard through queued clicks, and on the controller by edge detection against prevPad.
 * Left/right movement uses DAS/ARR auto-repeat, and soft drop repeats at a fixed interval. All of
 * the timing and edge state is static and is reset whenever input is suspended.
 */
package com.privatix.clientmod;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * Sends local keypresses to the Privatix server so the server-authoritative game
 * reacts to the player's keys when Mod Input is enabled.
 */
public final class PrivatixInput {

    private PrivatixInput() {}

    /**
     * The values must match ControllerConfig.Action opcodes. OP_CONFIG is the only message with a
     * body.
     */
    private static final int OP_CONFIG = 0, OP_LEFT = 1, OP_RIGHT = 2, OP_SOFT = 3,
            OP_ROT_CW = 4, OP_ROT_CCW = 5, OP_ROT_180 = 6, OP_HOLD = 7, OP_HARD = 8;
    /**
     * GLFW standard gamepad button indices for the D-pad, used only when the pad is in gamepad
     * mode.
     */
    private static final int DPAD_UP = 11, DPAD_RIGHT = 12, DPAD_DOWN = 13, DPAD_LEFT = 14;
    /**
     * DAS: holding a direction sends one move at once, and repeats start on the first tick at or
     * after 130 ms. ARR: repeats are then spaced at least 28 ms apart. Because checks happen only
     * on ticks, the real rate is limited by how often tick runs.
     */
    private static final long DAS_MS = 130, ARR_MS = 28, SOFT_MS = 28;

    /**
     * Stays null until setKeys runs, and down and consumeAll treat null as not pressed.
     */
    private static KeyMapping kLeft, kRight, kSoft, kRotCw, kRotCcw, kRot180, kHold, kHard;
    private static KeyMapping kLeft2, kRight2, kSoft2, kRotCw2, kRotCcw2, kRot180_2, kHold2, kHard2;

    public static void setKeys(KeyMapping left, KeyMapping right, KeyMapping soft,
                               KeyMapping rotCw, KeyMapping rotCcw, KeyMapping rot180,
                               KeyMapping hold, KeyMapping hard) {
        kLeft = left; kRight = right; kSoft = soft;
        kRotCw = rotCw; kRotCcw = rotCcw; kRot180 = rot180;
        kHold = hold; kHard = hard;
    }

    /** The secondary (alt) controls. */
    public static void setKeys2(KeyMapping left, KeyMapping right, KeyMapping soft,
                                KeyMapping rotCw, KeyMapping rotCcw, KeyMapping rot180,
                                KeyMapping hold, KeyMapping hard) {
        kLeft2 = left; kRight2 = right; kSoft2 = soft;
        kRotCw2 = rotCw; kRotCcw2 = rotCcw; kRot180_2 = rot180;
        kHold2 = hold; kHard2 = hard;
    }

    private static ControllerConfig cfg = new ControllerConfig();
    /**
     * A null argument keeps the current config.
     */
    public static void setConfig(ControllerConfig c) { if (c != null) cfg = c; }
    public static ControllerConfig config() { return cfg; }
    /** Force a re-send of the input config on the next tick. */
    public static void markConfigDirty() { configSent = false; }

    /**
     * configSent false forces the next tick to resend the config. heldDir is -1, 0 or 1 and holds
     * the direction currently auto-repeating.
     */
    private static boolean lastExt, lastWasdFree, configSent;
    private static int heldDir;
    private static long dasStart, lastArr, lastSoft;
    /**
     * The previous-tick pressed state per action ordinal, used by padEdge to fire only on a press.
     */
    private static final boolean[] prevPad = new boolean[ControllerConfig.Action.values().length];
    private static boolean prevDpadHard;

    /**
     * Created once and refilled on each poll, so the buffers a Pad wraps from it change on the
     * next poll.
     */
    private static GLFWGamepadState padState;
    private static boolean gamepadMode;

    public static void tick(Minecraft mc) {
        // With no player, configSent is cleared so the config is sent again once a player exists.
        // Queued clicks are dropped so they do not fire later.
        if (mc == null || mc.player == null) { configSent = false; drainOneShots(); resetHeld(); return; }
        boolean ext = PrivatixClient.isEnabled() && PrivatixClient.isModInputEnabled();

        // Keep the server aware of the mod-input toggle + active input device (sent on change,
        // or when marked as not yet sent).
        boolean wasdFree = computeWasdFree();
        if (ext != lastExt || wasdFree != lastWasdFree || !configSent) {
            // Three-byte message: opcode 0, then 1 or 0 for mod input enabled, then 1 or 0 for
            // WASD free.
            PrivatixClient.sendInput(new byte[]{OP_CONFIG, (byte) (ext ? 1 : 0), (byte) (wasdFree ? 1 : 0)});
            lastExt = ext; lastWasdFree = wasdFree; configSent = true;
        }
        // Disabled: queued key clicks are discarded and held state is cleared, so nothing fires
        // when input turns back on.
        if (!ext) { drainOneShots(); resetHeld(); return; }

        // Suspend input when no fresh state is available or on game over.
        PrivatixClientState s = ClientStore.current();
        boolean inGame = s != null && !s.gameOver;
        if (!inGame || mc == null) { drainOneShots(); resetHeld(); return; }
        long now = System.nanoTime();

        // ---- Keyboard ----
        int kbDir = 0;
        // Pressing both left and right makes kbDir 0, which counts as no direction.
        if (down(kLeft) || down(kLeft2)) kbDir -= 1;
        if (down(kRight) || down(kRight2)) kbDir += 1;
        boolean kbSoft = down(kSoft) || down(kSoft2);
        // Each queued click sends one opcode, so two quick presses within a tick still send two
        // rotations.
        consumeAll(kRotCw, OP_ROT_CW);   consumeAll(kRotCw2, OP_ROT_CW);
        consumeAll(kRotCcw, OP_ROT_CCW); consumeAll(kRotCcw2, OP_ROT_CCW);
        consumeAll(kRot180, OP_ROT_180); consumeAll(kRot180_2, OP_ROT_180);
        consumeAll(kHold, OP_HOLD);       consumeAll(kHold2, OP_HOLD);
        consumeAll(kHard, OP_HARD);       consumeAll(kHard2, OP_HARD);

        // ---- Controller (rebindable, one-shots edge-detected) ----
        int padDir = 0; boolean padSoft = false;
        Pad g = pollGamepad();
        if (g != null) {
            // The left stick X axis always steers, in addition to any rebound LEFT binding or the
            // D-pad.
            if (isActiveEither(g, ControllerConfig.Action.LEFT) || dpad(g, DPAD_LEFT, GLFW.GLFW_HAT_LEFT) || g.axis(0) < -ControllerConfig.AXIS_DEADZONE) padDir -= 1;
            if (isActiveEither(g, ControllerConfig.Action.RIGHT) || dpad(g, DPAD_RIGHT, GLFW.GLFW_HAT_RIGHT) || g.axis(0) > ControllerConfig.AXIS_DEADZONE) padDir += 1;
            if (isActiveEither(g, ControllerConfig.Action.SOFT) || dpad(g, DPAD_DOWN, GLFW.GLFW_HAT_DOWN)) padSoft = true;
            padEdge(g, ControllerConfig.Action.ROT_CW, OP_ROT_CW);
            padEdge(g, ControllerConfig.Action.ROT_CCW, OP_ROT_CCW);
            padEdge(g, ControllerConfig.Action.ROT_180, OP_ROT_180);
            padEdge(g, ControllerConfig.Action.HOLD, OP_HOLD);
            // Hard drop: any of its bindings, plus D-pad-up.
            boolean hardNow = isActiveEither(g, ControllerConfig.Action.HARD) || dpad(g, DPAD_UP, GLFW.GLFW_HAT_UP);
            // Hard drop shares one edge flag across its bindings and D-pad-up, so holding any of
            // them drops only once.
            if (hardNow && !prevDpadHard) send(OP_HARD);
            prevDpadHard = hardNow;
        } else {
            // Without a pad, the edge flags are cleared, so a button still held when a pad appears
            // fires once.
            clearEdges();
        }

        // ---- Merge directional + soft (keyboard | D-pad | left stick) ----
        int dir = padDir != 0 ? padDir : kbDir;
        boolean softNow = kbSoft || padSoft;

        // ---- DAS / ARR ----
        if (dir == 0) {
            heldDir = 0;
        } else if (dir != heldDir) {
            // Changing direction, including a direct reversal, restarts the DAS delay and sends
            // one move at once.
            heldDir = dir; dasStart = now; lastArr = now;
            send(dir < 0 ? OP_LEFT : OP_RIGHT);
        } else if ((now - dasStart) / 1_000_000L >= DAS_MS && (now - lastArr) / 1_000_000L >= ARR_MS) {
            send(dir < 0 ? OP_LEFT : OP_RIGHT);
            lastArr = now;
        }

        // ---- Soft drop: held ----
        if (softNow) {
            if ((now - lastSoft) / 1_000_000L >= SOFT_MS) { send(OP_SOFT); lastSoft = now; }
        } else {
            // Releasing clears lastSoft, so the wait from the previous soft drop does not carry
            // over to the next press.
            lastSoft = 0;
        }
    }

    private static void send(int op) { PrivatixClient.sendInput(new byte[]{(byte) op}); }

    private static boolean down(KeyMapping k) {
        // Any exception from the key mapping is treated as not pressed, so tick keeps running.
        try { return k != null && k.isDown(); } catch (Throwable t) { return false; }
    }

    private static void consumeAll(KeyMapping k, int op) {
        if (k == null) return;
        try { while (k.consumeClick()) send(op); } catch (Throwable ignored) {}
    }

    // ---- Rebindable controller ----

    private static boolean isActive(Pad g, ControllerConfig.Binding b) {
        // An axis binding counts only beyond the deadzone; for example, with 0.5, a value of -0.6
        // on an AXIS_NEG binding is active and -0.4 is not.
        if (g == null || b == null || b.isNone()) return false;
        switch (b.kind) {
            case BUTTON:   return g.button(b.index);
            case AXIS_POS: return g.axis(b.index) > ControllerConfig.AXIS_DEADZONE;
            case AXIS_NEG: return g.axis(b.index) < -ControllerConfig.AXIS_DEADZONE;
            default:       return false;
        }
    }

    /** D-pad / hat: standard-gamepad button when in gamepad mode, hat bit otherwise. */
    private static boolean dpad(Pad g, int btnIndex, int hatMask) {
        if (g == null) return false;
        // gamepadMode comes from the most recent pollGamepad, which tick calls before any dpad
        // lookup.
        return gamepadMode ? g.button(btnIndex) : g.hat(hatMask);
    }

    /** True if the action's primary OR secondary binding is active. */
    private static boolean isActiveEither(Pad g, ControllerConfig.Action a) {
        // Either binding is enough; an unset secondary (NONE) never counts as active.
        return isActive(g, cfg.get(a)) || isActive(g, cfg.getSecondary(a));
    }

    private static void padEdge(Pad g, ControllerConfig.Action a, int op) {
        boolean now = isActiveEither(g, a);
        // Sends only on the transition from released to pressed, so holding a button sends once.
        if (now && !prevPad[a.ordinal()]) send(op);
        prevPad[a.ordinal()] = now;
    }

    private static void clearEdges() {
        for (int i = 0; i < prevPad.length; i++) prevPad[i] = false;
        prevDpadHard = false;
    }

    /**
     * Clears held direction, soft-drop timing and edge flags, so resuming starts with no move
     * carried over.
     */
    private static void resetHeld() { heldDir = 0; lastSoft = 0; clearEdges(); }

    private static void drainOneShots() {
        drain(kRotCw); drain(kRotCcw); drain(kRot180); drain(kHold); drain(kHard);
        drain(kRotCw2); drain(kRotCcw2); drain(kRot180_2); drain(kHold2); drain(kHard2);
    }

    private static void drain(KeyMapping k) {
        if (k == null) return;
        // Consumes every queued click without sending anything.
        try { while (k.consumeClick()) {} } catch (Throwable ignored) {}
    }

    // ---- WASD availability ----

    private static boolean computeWasdFree() {
        // True when any joystick is connected; otherwise true only when no primary keyboard
        // binding is on W, A, S or D. The secondary keys are not checked.
        if (anyControllerPresent()) return true;
        return !keyboardUsesWASD();
    }

    private static boolean anyControllerPresent() {
        try {
            // Scans all sixteen GLFW joystick slots; any failure from GLFW counts as no
            // controller.
            for (int jid = GLFW.GLFW_JOYSTICK_1; jid <= GLFW.GLFW_JOYSTICK_16; jid++) {
                if (GLFW.glfwJoystickPresent(jid)) return true;
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    private static boolean keyboardUsesWASD() {
        return usesWASD(kLeft) || usesWASD(kRight) || usesWASD(kSoft) || usesWASD(kRotCw)
            || usesWASD(kRotCcw) || usesWASD(kRot180) || usesWASD(kHold) || usesWASD(kHard);
    }

    private static boolean usesWASD(KeyMapping k) {
        if (k == null) return false;
        try {
            // The bound key's GLFW code is compared with the W, A, S and D key codes.
            int v = KeyMappingHelper.getBoundKeyOf(k).getValue();
            return v == GLFW.GLFW_KEY_W || v == GLFW.GLFW_KEY_A
                || v == GLFW.GLFW_KEY_S || v == GLFW.GLFW_KEY_D;
        } catch (Throwable t) { return false; }
    }

    // ---- Gamepad poll: first present joystick, standard-gamepad API if supported, else raw ----

    private static Pad pollGamepad() {
        // Only the first present joystick is used: the loop returns on that slot whether or not it
        // could be read.
        try {
            for (int jid = GLFW.GLFW_JOYSTICK_1; jid <= GLFW.GLFW_JOYSTICK_16; jid++) {
                if (!GLFW.glfwJoystickPresent(jid)) continue;
                if (GLFW.glfwJoystickIsGamepad(jid)) {
                    if (padState == null) padState = GLFWGamepadState.create();
                    // glfwGetGamepadState returns false when the state cannot be read, and the
                    // method then returns null.
                    if (GLFW.glfwGetGamepadState(jid, padState)) {
                        gamepadMode = true;
                        return new Pad(padState.buttons(), padState.axes(), null);
                    }
                } else {
                    ByteBuffer btn = GLFW.glfwGetJoystickButtons(jid);
                    FloatBuffer ax = GLFW.glfwGetJoystickAxes(jid);
                    ByteBuffer hats = GLFW.glfwGetJoystickHats(jid);
                    // Raw mode needs buttons and axes; hats may be null, and Pad.hat then returns
                    // false.
                    if (btn == null || ax == null) return null;
                    gamepadMode = false;
                    return new Pad(btn, ax, hats);
                }
                return null;
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** Buttons/axes/hats buffers read uniformly in either standard or raw mode. */
    private static final class Pad {
        /**
         * Hats is null in gamepad mode, where the D-pad is read as buttons instead.
         */
        private final ByteBuffer buttons; private final FloatBuffer axes; private final ByteBuffer hats;
        Pad(ByteBuffer b, FloatBuffer a, ByteBuffer h) { buttons = b; axes = a; hats = h; }
        /**
         * An index outside the buffer reads as released, so a stale or bad binding index does not
         * throw.
         */
        boolean button(int i) { return buttons != null && i >= 0 && i < buttons.limit() && buttons.get(i) == GLFW.GLFW_PRESS; }
        /**
         * An index outside the buffer reads as centered (0), which never passes the deadzone.
         */
        float axis(int i) { return axes != null && i >= 0 && i < axes.limit() ? axes.get(i) : 0f; }
        boolean hat(int mask) {
            if (hats == null) return false;
            // Any hat whose bits include the mask counts, so a diagonal such as up-left matches
            // both the up and left masks.
            for (int i = 0; i < hats.limit(); i++) if ((hats.get(i) & mask) != 0) return true;
            return false;
        }
    }
}
