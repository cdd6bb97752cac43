/*
 * Checks how many world effects each board event causes, by playing state bodies and counting
 * spawn, discard, sound and particle lines in the host output.
 */
package com.privatix.clientmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How the world scenes count their effects. */
class ScenesTest extends ModHarness {

    /**
     * Counts the primed TNT discarded in the tick after the given state.
     */
    private int detonated(Body b) {
        return starting(play(b.state(), "tick"), "discard PrimedTnt").size();
    }

    @Test
    void tntDetonatesByTheKindOfEvent() {
        Body b = new Body();
        b.settings |= 16; b.lock = 1;
        play("join", b.state(), "tick");
        // With the 36-TNT ring up, two cleared rows set off 14, four set off 22, and lock flags 4
        // set off 36.
        b.lock = 2; b.cleared = 2;
        assertEquals(14, detonated(b));
        b.lock = 3; b.cleared = 4;
        assertEquals(22, detonated(b));
        b.lock = 4; b.cleared = 0; b.lockFlags = 4;
        assertEquals(36, detonated(b));
        b.lockFlags = 0;
        // Three garbage cells landing set off 10, and four piece cells set off 4.
        b.row(19, "888.......");
        assertEquals(10, detonated(b));
        b.row(18, "1111......");
        assertEquals(4, detonated(b));
        b.flags = 1;
        // The 32 left each blow up with 8 flames.
        assertTrue(play(b.state(), "tick").contains("particles FLAME x256"));
    }

    @Test
    void creeperExplodesWhenItsCellsDropAndReturnsWhileSomeRemain() {
        Body b = new Body();
        b.row(19, "99........");
        play("join", b.state(), "tick");
        // Removing one of the two creeper cells makes it explode, and since a cell remains, one
        // creeper spawns again on the next tick.
        b.row(19, "9.........");
        assertTrue(play(b.state(), "tick").contains("discard Creeper 2147476547"));
        assertEquals(1, starting(play("tick"), "spawn Creeper").size());
    }

    @Test
    void koStrikesOneToThreeBoltsAndFireworksFromThree() {
        Body b = new Body();
        play("join", b.state(), "tick");
        b.kos = 1;
        // A KO gain of 1 strikes one bolt without fireworks; a gain of 3 strikes three bolts and
        // fires the large blast.
        List<String> out = play(b.state(), "tick");
        assertEquals(1, starting(out, "spawn LightningBolt").size());
        assertFalse(out.contains("sound FIREWORK_ROCKET_LARGE_BLAST 2.4 1"));
        b.kos = 4;
        out = play(b.state(), "tick");
        assertEquals(3, starting(out, "spawn LightningBolt").size());
        assertTrue(out.contains("sound FIREWORK_ROCKET_LARGE_BLAST 2.4 1"));
    }

    @Test
    void lockBurstsPreferPerfectClearAndLevelComboAndGameOverPlayTheirs() {
        Body b = new Body();
        play("join", b.state(), "tick");
        // Four cleared rows with lock flags 4 play the totem sound instead of the firework blast
        // that the same clear gets without those flags.
        b.lock = 1; b.cleared = 4; b.lockFlags = 4;
        List<String> out = play(b.state(), "tick");
        assertTrue(out.contains("sound TOTEM_USE 1.2 1"));
        assertFalse(out.contains("sound FIREWORK_ROCKET_BLAST 1.8 1.2"));
        b.lock = 2; b.lockFlags = 0;
        assertTrue(play(b.state(), "tick").contains("sound FIREWORK_ROCKET_BLAST 1.8 1.2"));
        // A level rise, a combo of 3 and game over each bring their own sound or particles.
        b.level = 2;
        assertTrue(play(b.state(), "tick").contains("sound PLAYER_LEVELUP 1.2 1"));
        b.combo = 3;
        assertTrue(play(b.state(), "tick").containsAll(List.of("particles FLAME x4", "particles CRIT x2")));
        b.flags = 1;
        assertTrue(play(b.state(), "tick").contains("sound GENERIC_EXPLODE 2.6 0.8"));
    }
}
