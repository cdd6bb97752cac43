/*
 * Defines the controller actions, their opcodes and default inputs, and keeps a primary and a
 * secondary binding for each action. Each binding is either a button index or a signed axis
 * direction. The bindings are stored in two arrays indexed by the action's ordinal. They persist
 * as "action_id=KIND:index" text lines, with an extra ".2" form of each id for the secondary
 * binding. load builds the defaults first and then lays the file over them. Any line that is
 * missing or malformed therefore keeps its default.
 */
package com.privatix.clientmod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Maps each Privatix action to a physical controller input (rebindable). Read by
 * {@link PrivatixInput}. Persisted to a small text file.
 */
public final class ControllerConfig {

    /**
     * NONE means unbound, and the index is then ignored. AXIS_POS and AXIS_NEG fire only when the
     * axis passes AXIS_DEADZONE in that direction.
     */
    public enum Kind { NONE, BUTTON, AXIS_POS, AXIS_NEG }

    /** Actions, mapped to their network opcodes. */
    public enum Action {
        /**
         * The opcodes must equal PrivatixInput's OP_ constants, since both describe the same
         * messages. The default indices follow the GLFW standard gamepad layout.
         */
        LEFT("move_left", 1, Kind.AXIS_NEG, 0),   // left stick X
        /**
         * RIGHT uses the same axis as LEFT with the opposite sign, so one stick controls both
         * directions.
         */
        RIGHT("move_right", 2, Kind.AXIS_POS, 0),
        SOFT("soft_drop", 3, Kind.AXIS_POS, 1),   // left stick Y
        ROT_CW("rotate_cw", 4, Kind.BUTTON, 0),   // A
        ROT_CCW("rotate_ccw", 5, Kind.BUTTON, 1), // B
        ROT_180("rotate_180", 6, Kind.BUTTON, 3), // Y
        HOLD("hold", 7, Kind.BUTTON, 2),          // X
        HARD("hard_drop", 8, Kind.BUTTON, 5);     // RB

        /**
         * The id is the key written to and read from the config file, so renaming it orphans saved
         * mappings.
         */
        public final String id;
        public final int opcode;
        public final Kind defKind;
        public final int defIndex;
        Action(String id, int opcode, Kind dk, int di) { this.id = id; this.opcode = opcode; defKind = dk; defIndex = di; }
    }

    /**
     * Mutable and shared by reference through get(), so changing its fields alters the live
     * mapping without calling set().
     */
    public static final class Binding {
        public Kind kind; public int index;
        public Binding(Kind k, int i) { kind = k; index = i; }
        public boolean isNone() { return kind == Kind.NONE; }
        @Override
        public String toString() {
            switch (kind) {
                case BUTTON: return "Button " + index;
                case AXIS_POS: return "Axis " + index + " +";
                case AXIS_NEG: return "Axis " + index + " -";
                default: return "(none)";
            }
        }
    }

    /** Stick/trigger deflection beyond this counts as "pressed". */
    public static final float AXIS_DEADZONE = 0.5f;

    /**
     * Both arrays are indexed by Action.ordinal(), so reordering the enum constants changes which
     * slot each action reads.
     */
    private final Binding[] bindings = new Binding[Action.values().length];
    private final Binding[] bindings2 = new Binding[Action.values().length];

    public ControllerConfig() { resetDefaults(); }

    /**
     * Every slot is replaced with a fresh Binding, so Binding objects handed out earlier no longer
     * affect this config.
     */
    public void resetDefaults() {
        for (Action a : Action.values()) {
            bindings[a.ordinal()] = new Binding(a.defKind, a.defIndex);
            bindings2[a.ordinal()] = new Binding(Kind.NONE, 0); // no secondary by default
        }
    }

    public Binding get(Action a) { return bindings[a.ordinal()]; }
    /** Secondary binding (Kind.NONE when unset). Triggers the same action as the primary. */
    public Binding getSecondary(Action a) { return bindings2[a.ordinal()]; }
    public void set(Action a, Kind kind, int index) { bindings[a.ordinal()] = new Binding(kind, index); }
    public void setSecondary(Action a, Kind kind, int index) { bindings2[a.ordinal()] = new Binding(kind, index); }

    // ---- persistence: "action_id=KIND:index" lines ----

    public String serialize() {
        // Each action writes two lines, for example "hold=BUTTON:2" and "hold.2=NONE:0", so the
        // output round-trips through parse.
        StringBuilder sb = new StringBuilder("# Privatix controller mapping\n");
        for (Action a : Action.values()) {
            Binding b = bindings[a.ordinal()];
            sb.append(a.id).append('=').append(b.kind.name()).append(':').append(b.index).append('\n');
            Binding b2 = bindings2[a.ordinal()];
            sb.append(a.id).append(".2=").append(b2.kind.name()).append(':').append(b2.index).append('\n');
        }
        return sb.toString();
    }

    /**
     * Bad lines are skipped silently and a later line for the same slot overwrites an earlier one.
     * For example, "hold.2=BUTTON:4" sets HOLD's secondary binding to button 4. Index ranges are
     * not checked here, and Pad returns false or 0 for indices outside its buffers.
     */
    public void parse(String text) {
        if (text == null) return;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            // An eq of 0 means the id is empty, and -1 means there is no '=' at all.
            if (eq <= 0) continue;
            String id = line.substring(0, eq).trim(), val = line.substring(eq + 1).trim();
            int colon = val.indexOf(':');
            if (colon < 0) continue;
            // A ".2" suffix on the id maps to the secondary binding.
            boolean secondary = false;
            if (id.endsWith(".2")) { secondary = true; id = id.substring(0, id.length() - 2); }
            Action act = null;
            for (Action a : Action.values()) if (a.id.equals(id)) { act = a; break; }
            if (act == null) continue;
            // Kind.valueOf is case-sensitive, so "button" is rejected and only "BUTTON" is
            // accepted.
            Kind k; try { k = Kind.valueOf(val.substring(0, colon).trim()); } catch (IllegalArgumentException e) { continue; }
            int idx; try { idx = Integer.parseInt(val.substring(colon + 1).trim()); } catch (NumberFormatException e) { continue; }
            if (secondary) bindings2[act.ordinal()] = new Binding(k, idx);
            else bindings[act.ordinal()] = new Binding(k, idx);
        }
    }

    /**
     * A missing file or a read error yields the defaults from the constructor.
     */
    public static ControllerConfig load(Path file) {
        ControllerConfig c = new ControllerConfig();
        try {
            if (Files.exists(file)) c.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
        return c;
    }

    /**
     * Write failures are ignored, so the in-memory mapping can differ from the file on disk.
     */
    public void save(Path file) {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.write(file, serialize().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }
}
