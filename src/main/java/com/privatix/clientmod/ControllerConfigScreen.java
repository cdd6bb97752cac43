/*
 * Lets the player rebind each controller action's primary and secondary slot by pressing a gamepad
 * button or pushing an axis. init lays out one row of two slot buttons per action. Clicking a slot
 * sets the listening fields. While a slot is listening, tick polls GLFW once per tick and moves
 * through three steps: capture a baseline, wait until the pad is at rest, then bind the first
 * active input. The config edited here is saved and handed back to PrivatixInput only when the
 * screen closes.
 */
package com.privatix.clientmod;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * Controller binding screen. Each action has a primary and a secondary slot;
 * clicking a slot starts listening, and the next gamepad button press or axis
 * deflection binds to it.
 *
 *   - Input is read from glfwGetGamepadState when the joystick has a gamepad
 *     mapping, otherwise from the raw joystick buttons and axes.
 *   - Axes are compared against a baseline captured when listening starts,
 *     and nothing is accepted until the pad has returned to rest.
 */
public final class ControllerConfigScreen extends Screen {
    /**
     * An axis must move more than 0.6 from its baseline to bind. For example, a stick resting at
     * 0.0 binds AXIS_POS once it reads above 0.6, and AXIS_NEG once it reads below -0.6.
     */
    private static final float BIND_AXIS_THRESHOLD = 0.6F;
    /**
     * This looser tolerance is used only for arming: the pad counts as at rest when every axis is
     * within 0.35 of its baseline.
     */
    private static final float NEUTRAL_DELTA = 0.35F;

    private final Screen parent;
    private final ControllerConfig cfg;
    /**
     * Indexed by Action ordinal so refresh can relabel any row directly; init fills both arrays.
     */
    private final Button[] primaryButtons   = new Button[ControllerConfig.Action.values().length];
    private final Button[] secondaryButtons = new Button[ControllerConfig.Action.values().length];
    /**
     * Null when nothing is listening; together with listeningSecondary it names the single slot
     * waiting for input.
     */
    private ControllerConfig.Action listening;
    private boolean listeningSecondary;
    /**
     * Stays false until the pad has been seen at rest after the baseline is taken, so input
     * already held or deflected when listening starts cannot bind at once.
     */
    private boolean armed;
    /**
     * Created on the first gamepad poll and reused on later ticks.
     */
    private GLFWGamepadState padState;
    /**
     * Null means the baseline has not been captured yet; tick fills it on the next successful
     * poll.
     */
    private float[] baseline;

    public ControllerConfigScreen(Screen parent) {
        super(Component.translatable("screen.privatix_client.controller"));
        this.parent = parent;
        this.cfg = PrivatixInput.config();
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int w  = 280;
        int h  = 20;
        int gap = 6;
        int primW = 172;
        int secW  = w - primW - gap;
        int leftX = cx - w / 2;
        int n = ControllerConfig.Action.values().length;
        int yStart = 24;
        int bottomY = this.height - 26;
        int areaBottom = bottomY - 8;
        int rowH = h + 4;
        // Shrink rows when all actions don't fit above the bottom buttons.
        if (yStart + n * rowH > areaBottom) {
            rowH = Math.max(13, (areaBottom - yStart) / n);
        }
        int y = yStart;
        for (ControllerConfig.Action a : ControllerConfig.Action.values()) {
            // Button height is the row height minus 2, clamped to 11..20; with rowH 18 the buttons
            // are 16 tall.
            int bh = Math.max(11, Math.min(h, rowH - 2));
            Button p = Button.builder(label(a, false),
                            btn -> toggleSlot(a, false))
                    .bounds(leftX, y, primW, bh).build();
            Button s = Button.builder(label(a, true),
                            btn -> toggleSlot(a, true))
                    .bounds(leftX + primW + gap, y, secW, bh).build();
            primaryButtons[a.ordinal()] = p;
            secondaryButtons[a.ordinal()] = s;
            addRenderableWidget(p);
            addRenderableWidget(s);
            y += rowH;
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.privatix_client.reset"),
                btn -> { cfg.resetDefaults(); listening = null; refresh(); })
                .bounds(leftX, bottomY, w / 2 - 2, h).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                btn -> this.onClose())
                .bounds(cx + 2, bottomY, w / 2 - 2, h).build());
    }

    /** Click slot button → set it listening. Click listening slot again → unbind that slot. */
    private void toggleSlot(ControllerConfig.Action a, boolean secondary) {
        // Clicking the same slot again clears it. Any other slot, including the other column of
        // the same action, moves listening there instead.
        if (listening == a && listeningSecondary == secondary) {
            unbind(a, secondary);
        } else {
            startListening(a, secondary);
        }
    }

    private void startListening(ControllerConfig.Action a, boolean secondary) {
        this.listening = a;
        this.listeningSecondary = secondary;
        // Clearing armed and baseline restarts the three-step capture in tick for the new slot.
        this.armed = false;
        this.baseline = null;
        refresh();
    }

    private void unbind(ControllerConfig.Action a, boolean secondary) {
        if (secondary) cfg.setSecondary(a, ControllerConfig.Kind.NONE, 0);
        else           cfg.set(a, ControllerConfig.Kind.NONE, 0);
        // Listening stops only if the cleared slot is the one listening. toggleSlot always reaches
        // unbind in that case.
        if (listening == a && listeningSecondary == secondary) listening = null;
        refresh();
    }

    private Component label(ControllerConfig.Action a, boolean secondary) {
        String name = i18nName(a);
        if (listening == a && listeningSecondary == secondary) {
            return Component.translatable("screen.privatix_client.press_or_clear").append(" [" + name + (secondary ? " 2" : "") + "]");
        }
        ControllerConfig.Binding b = secondary ? cfg.getSecondary(a) : cfg.get(a);
        // The secondary label leaves out the action name, which the primary button in the same row
        // already shows.
        if (secondary) return Component.literal("2: " + b.toString());
        return Component.literal(name + ": " + b.toString());
    }

    private String i18nName(ControllerConfig.Action a) {
        return Component.translatable("privatix.action." + a.id).getString();
    }

    private void refresh() {
        for (ControllerConfig.Action a : ControllerConfig.Action.values()) {
            // The null checks cover calls to refresh before init has created the buttons.
            if (primaryButtons[a.ordinal()] != null)   primaryButtons[a.ordinal()].setMessage(label(a, false));
            if (secondaryButtons[a.ordinal()] != null) secondaryButtons[a.ordinal()].setMessage(label(a, true));
        }
    }

    @Override
    public void tick() {
        if (listening == null) return;
        Snapshot snap = poll();
        if (snap == null) return;
        // First poll after listening starts: remember the resting axis values.
        if (baseline == null) {
            baseline = snap.axesCopy();
            return;
        }
        // Wait until the pad is back at rest before accepting input.
        if (!armed) {
            if (snap.neutralFrom(baseline)) armed = true;
            return;
        }
        // Buttons are checked before axes and lower indices first, so when several inputs are
        // active in the same tick, the lowest pressed button wins.
        for (int i = 0; i < snap.buttonCount(); i++) {
            if (snap.button(i)) { bind(ControllerConfig.Kind.BUTTON, i); return; }
        }
        for (int i = 0; i < snap.axisCount(); i++) {
            // Axes beyond the baseline's length are compared against 0.
            float d = snap.axis(i) - (i < baseline.length ? baseline[i] : 0.0F);
            if (d > BIND_AXIS_THRESHOLD) { bind(ControllerConfig.Kind.AXIS_POS, i); return; }
            if (d < -BIND_AXIS_THRESHOLD) { bind(ControllerConfig.Kind.AXIS_NEG, i); return; }
        }
    }

    /**
     * Binding clears listening and baseline but leaves armed true; the next startListening resets
     * it.
     */
    private void bind(ControllerConfig.Kind kind, int index) {
        if (listeningSecondary) cfg.setSecondary(listening, kind, index);
        else                    cfg.set(listening, kind, index);
        listening = null;
        baseline = null;
        refresh();
    }

    @Override
    public void onClose() {
        // The config is saved and handed to PrivatixInput before returning to the parent screen.
        cfg.save(PrivatixFabricClient.controllerConfigPath());
        PrivatixInput.setConfig(cfg);
        PrivatixInput.markConfigDirty();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private Snapshot poll() {
        try {
            // Only the first present joystick is read, because both branches return. A
            // gamepad-mapped joystick uses GLFW's standard gamepad layout. Any other joystick
            // falls back to raw buttons and axes, whose indices depend on the device.
            for (int jid = GLFW.GLFW_JOYSTICK_1; jid <= GLFW.GLFW_JOYSTICK_LAST; jid++) {
                if (!GLFW.glfwJoystickPresent(jid)) continue;
                if (GLFW.glfwJoystickIsGamepad(jid)) {
                    if (padState == null) padState = GLFWGamepadState.create();
                    if (GLFW.glfwGetGamepadState(jid, padState)) return new Snapshot(padState.buttons(), padState.axes());
                    return null;
                }
                ByteBuffer btn = GLFW.glfwGetJoystickButtons(jid);
                FloatBuffer ax = GLFW.glfwGetJoystickAxes(jid);
                if (btn != null && ax != null) return new Snapshot(btn, ax);
                return null;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Holds buttons and axes for a single frame. */
    private static final class Snapshot {
        private final ByteBuffer buttons;
        private final FloatBuffer axes;

        Snapshot(ByteBuffer buttonBuffer, FloatBuffer axisBuffer) {
            buttons = buttonBuffer;
            axes = axisBuffer;
        }
        int   buttonCount()                  { return buttons == null ? 0 : buttons.limit(); }
        int   axisCount()                    { return axes == null ? 0 : axes.limit(); }
        boolean button(int i) {
            // A button counts as pressed only when its byte is exactly GLFW_PRESS.
            return buttons != null && i >= 0 && i < buttons.limit() && buttons.get(i) == GLFW.GLFW_PRESS;
        }
        float axis(int i) {
            return axes != null && i >= 0 && i < axes.limit() ? axes.get(i) : 0.0F;
        }
        /**
         * The values are copied because gamepad snapshots read padState's buffers, which the next
         * poll refills.
         */
        float[] axesCopy() {
            int n = axisCount();
            float[] a = new float[n];
            for (int i = 0; i < n; i++) a[i] = axis(i);
            return a;
        }
        /** True when no button is held and every axis is close to its baseline value. */
        boolean neutralFrom(float[] base) {
            for (int i = 0; i < buttonCount(); i++) {
                if (button(i)) return false;
            }
            // Example: with a baseline of -1.0 and a reading of -0.8, d is 0.2, which is within
            // NEUTRAL_DELTA, so that axis counts as at rest.
            for (int i = 0; i < axisCount(); i++) {
                float d = axis(i) - (base != null && i < base.length ? base[i] : 0.0F);
                if (Math.abs(d) > NEUTRAL_DELTA) return false;
            }
            return true;
        }
    }
}
