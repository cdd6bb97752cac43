package com.privatix.clientmod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Report;
import standin.StandInHost;

/**
 * Starts the mod as the game does, in the stand-in host, for each test; plays script lines and
 * collects what the mod did. Afterwards the mod's own state is put back through its public calls
 * and the host.
 */
abstract class ModHarness {
    @TempDir Path dir;
    StandInHost host;
    private final List<String> out = new ArrayList<>();

    @BeforeEach
    void startGame() throws Exception {
        System.setProperty("standin.configDir", dir.resolve("config").toString());
        beforeStart();
        Report.sink = out::add;
        host = StandInHost.start();
    }

    /** Runs before the mod loads, as a file put in the config folder would. */
    void beforeStart() throws IOException {}

    @AfterEach
    void leaveGame() {
        play("stop", "leave", "pad disconnect", "tick 20");
        BoardOverlay.render(null);
        if (!PrivatixClient.isEnabled()) PrivatixClient.toggle();
        PrivatixClient.setModInput(true);
        PrivatixInput.setConfig(new ControllerConfig());
        Report.sink = System.out::println;
    }

    /** Plays the lines and returns what the host printed meanwhile. */
    List<String> play(String... lines) {
        out.clear();
        for (String l : lines) host.play(l);
        return new ArrayList<>(out);
    }

    static List<String> starting(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /** The bodies of the privatix:input payloads sent, as hex. */
    static List<String> inputs(List<String> out) {
        return starting(out, "send privatix:input ").stream().map(l -> l.substring(20)).toList();
    }

    /** The texts of a frame, without their positions. */
    List<String> frameTexts() {
        return play("frame " + dir.resolve("f.png")).stream().filter(l -> l.startsWith("text "))
                .map(l -> l.substring(6, l.lastIndexOf('"'))).toList();
    }

    /** A privatix:state body in the wire layout that PrivatixClientState.decode reads. */
    static final class Body {
        int version = 6, flags, hold = -1, score, lines, level = 1, combo, pending, kos, badges;
        int[] board = new int[200], next = {}, opp, rows = {}, stages = {}, tail = {};
        String name = "", trick = "";
        int cur = -1, lock, cleared, lockFlags, lastCombo = -1, settings = 0b11, dragon, hp;

        /** Sets row r (0 = top) from '.' empty, 'g' ghost or a digit per column. */
        Body row(int r, String cells) {
            for (int c = 0; c < 10; c++) {
                char ch = c < cells.length() ? cells.charAt(c) : '.';
                board[r * 10 + c] = ch == '.' ? 0 : ch == 'g' ? 255 : ch - '0';
            }
            return this;
        }

        byte[] bytes() {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.write(version); o.write(flags);
                for (int v : board) o.write(v);
                o.write(hold & 0xFF); o.write(next.length);
                for (int v : next) o.write(v);
                o.writeInt(score); o.writeInt(lines);
                o.write(level); o.write(combo); o.write(pending); o.write(kos); o.write(badges);
                if (version >= 2) {
                    o.write(opp != null ? 1 : 0);
                    if (opp != null) {
                        for (int v : opp) o.write(v);
                        if (version >= 6) o.writeUTF(name);
                    }
                }
                if (version >= 3) {
                    o.write(cur & 0xFF); o.write(lock); o.writeUTF(trick);
                    o.write(cleared); o.write(lockFlags); o.write(lastCombo);
                    o.write(rows.length);
                    for (int v : rows) o.write(v);
                    o.write(stages.length);
                    for (int v : stages) o.write(v);
                }
                if (version >= 4) o.write(settings);
                if (version >= 5) {
                    o.write(dragon);
                    if (dragon != 0) o.write(hp);
                }
                for (int v : tail) o.write(v);
                return b.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        String state() { return "state " + HexFormat.of().formatHex(bytes()); }
    }
}
