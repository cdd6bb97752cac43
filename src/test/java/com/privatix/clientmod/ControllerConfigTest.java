/*
 * Checks the mapping text format through ControllerConfig alone, with no game running.
 */
package com.privatix.clientmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privatix.clientmod.ControllerConfig.Action;
import com.privatix.clientmod.ControllerConfig.Kind;
import org.junit.jupiter.api.Test;

/** The controller mapping file's rules. */
class ControllerConfigTest {

    @Test
    void serializedMappingParsesBackTheSame() {
        ControllerConfig c = new ControllerConfig();
        // An axis binding, a secondary binding and a cleared binding are all included, so each
        // kind must survive a serialize and parse round trip.
        c.set(Action.HOLD, Kind.AXIS_NEG, 3);
        c.setSecondary(Action.LEFT, Kind.BUTTON, 14);
        c.set(Action.HARD, Kind.NONE, 0);
        ControllerConfig d = new ControllerConfig();
        d.parse(c.serialize());
        assertEquals(c.serialize(), d.serialize());
        assertEquals("Axis 3 -", d.get(Action.HOLD).toString());
        assertEquals("Button 14", d.getSecondary(Action.LEFT).toString());
    }

    @Test
    void parseSkipsLinesItCannotReadAndTheLastLineWins() {
        ControllerConfig c = new ControllerConfig();
        // The comment, blank line, missing key, missing '=' or ':', unknown action, lowercase kind
        // and non-numeric index are all skipped. The padded hold.2 line is still read, and the
        // second hard_drop overrides the first.
        c.parse("# hold=BUTTON:9\n\n=BUTTON:1\nhold BUTTON:9\nhold=BUTTON9\nspin=BUTTON:9\nhold=button:9\n"
                + "hold=BUTTON:x\n hold.2 = AXIS_POS : 4 \nhard_drop=BUTTON:6\nhard_drop=BUTTON:7\n");
        // Skipped lines leave defaults untouched, so the expected config is a fresh one with only
        // the two readable settings applied.
        ControllerConfig want = new ControllerConfig();
        want.setSecondary(Action.HOLD, Kind.AXIS_POS, 4);
        want.set(Action.HARD, Kind.BUTTON, 7);
        assertEquals(want.serialize(), c.serialize());
    }
}
