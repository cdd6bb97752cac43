/*
 * Checks PrivatixClientState.decode directly on bodies that the harness Body writes, one field
 * group per wire version. Fields that a version does not carry keep their defaults, and the
 * optional tail is read in a fixed order only as far as bytes go.
 */
package com.privatix.clientmod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The wire rules of PrivatixClientState.decode. */
class PrivatixClientStateTest {

    private static PrivatixClientState decode(ModHarness.Body b) { return PrivatixClientState.decode(b.bytes()); }

    @Test
    void shortTruncatedOrUnknownVersionBodiesGiveNull() {
        // A one-byte body is too short to read.
        assertNull(PrivatixClientState.decode(new byte[]{1}));
        ModHarness.Body b = new ModHarness.Body();
        b.version = 1;
        byte[] v1 = b.bytes();
        assertNotNull(PrivatixClientState.decode(v1));
        // A version 1 body is 2 + 200 + 1 + 1 + 4 + 4 + 5 = 217 bytes, so cutting it to 100 bytes
        // leaves it truncated.
        assertNull(PrivatixClientState.decode(Arrays.copyOf(v1, 100)));
        v1[0] = 0;
        // Version 0 and version 7 both fall outside the readable range.
        assertNull(PrivatixClientState.decode(v1));
        v1[0] = 7;
        assertNull(PrivatixClientState.decode(v1));
    }

    @Test
    void eachVersionAddsItsFields() {
        ModHarness.Body b = new ModHarness.Body();
        b.opp = new int[200]; b.name = "Bob"; b.cur = 2; b.lock = 9; b.settings = 0; b.dragon = 1; b.hp = 50;
        // Hold and combo are written as the byte 0xFF and must come back as -1.
        b.hold = -1; b.combo = -1;
        b.version = 1;
        PrivatixClientState s = decode(b);
        assertFalse(s.hasOpponent());
        assertEquals(-1, s.hold);
        assertEquals(-1, s.combo);
        assertEquals(-1, s.currentType);
        // Version 1 has no opponent, current piece or settings, so the current type stays -1 and
        // the target line and ghost stay on.
        assertTrue(s.targetLineOn && s.ghostOn);
        b.version = 2;
        s = decode(b);
        assertTrue(s.hasOpponent() && s.showOpponent);
        // The opponent name only arrives at version 6, and the lock count only at version 3.
        assertEquals("", s.opponentName);
        assertEquals(0, s.lockCount);
        b.version = 3;
        s = decode(b);
        assertEquals(2, s.currentType);
        assertEquals(9, s.lockCount);
        assertTrue(s.showOpponent);
        b.version = 4;
        s = decode(b);
        // Version 4 adds settings, and 0 here turns off the opponent view, target line and ghost.
        assertFalse(s.showOpponent || s.targetLineOn || s.ghostOn);
        assertEquals(0, s.dragonState);
        b.version = 5;
        s = decode(b);
        assertEquals(1, s.dragonState);
        assertEquals(50, s.dragonHpPct);
        // Version 5 adds the dragon state and hp, but the name is still empty.
        assertEquals("", s.opponentName);
        b.version = 6;
        assertEquals("Bob", decode(b).opponentName);
    }

    @Test
    void dragonHpIsSentOnlyWithADragon() {
        ModHarness.Body b = new ModHarness.Body();
        // Without a dragon no hp byte is written, so the first tail byte lands in crossAlive.
        b.dragon = 0; b.tail = new int[]{7};
        PrivatixClientState s = decode(b);
        assertEquals(0, s.dragonHpPct);
        assertEquals(7, s.crossAlive);
        b.dragon = 2; b.hp = 7; b.tail = new int[]{9};
        s = decode(b);
        assertEquals(7, s.dragonHpPct);
        assertEquals(9, s.crossAlive);
    }

    @Test
    void tailIsReadInOrderOnlyWhileBytesRemain() {
        ModHarness.Body b = new ModHarness.Body();
        b.tail = new int[]{3, 5};
        PrivatixClientState s = decode(b);
        assertEquals(3, s.crossAlive);
        assertEquals(5, s.crossTotal);
        assertFalse(s.deathMode);
        assertNull(s.raceGhost);
        // After cross alive and total come death mode, danger and outcome. Then a race flag of 1
        // and two-byte values follow, 0,5 giving 5 and 1,2 giving 1 * 256 + 2 = 258, while the
        // other 18 race entries stay 0.
        b.tail = new int[]{0, 0, 1, 40, 2, 1, 0, 5, 1, 2};
        s = decode(b);
        assertTrue(s.deathMode);
        assertEquals(40, s.deathDanger);
        assertEquals(2, s.deathOutcome);
        int[] race = new int[20];
        race[0] = 5; race[1] = 258;
        assertArrayEquals(race, s.raceGhost);
        assertEquals(0, s.countdownPhase);
        // A race flag of 0 reads no race values, so the next byte is the countdown phase.
        b.tail = new int[]{0, 0, 0, 0, 0, 0, 3};
        s = decode(b);
        assertNull(s.raceGhost);
        assertEquals(3, s.countdownPhase);
    }
}
