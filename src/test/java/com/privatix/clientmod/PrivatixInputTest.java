/*
 * Checks keyboard timing during a match by pairing host clock waits with ticks and counting the
 * action payloads each tick sends.
 */
package com.privatix.clientmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The timing and suspension rules of keyboard input. */
class PrivatixInputTest extends ModHarness {

    @BeforeEach
    void inAMatch() {
        play("join", "tick", new Body().state());
    }

    @Test
    void heldMoveRepeatsAfterDasThenEveryArrAndSoftDropEverySoftMs() {
        // The first repeat comes after more than 100 ms and by 140 ms; the next comes more than 10
        // ms and at most 40 ms later.
        assertEquals(List.of("01"), inputs(play("down LEFT", "tick")));
        assertEquals(List.of(), inputs(play("wait 100", "tick")));
        assertEquals(List.of("01"), inputs(play("wait 40", "tick")));
        assertEquals(List.of(), inputs(play("wait 10", "tick")));
        assertEquals(List.of("01"), inputs(play("wait 30", "tick")));
        // Soft drop fires as soon as it is pressed, then repeats after more than 10 ms and by 50
        // ms.
        assertEquals(List.of("03"), inputs(play("up LEFT", "down DOWN", "tick")));
        assertEquals(List.of(), inputs(play("wait 10", "tick")));
        assertEquals(List.of("03"), inputs(play("wait 40", "tick")));
    }

    @Test
    void leftAndRightTogetherCancel() {
        assertEquals(List.of(), inputs(play("down LEFT", "down RIGHT", "tick")));
        // Releasing LEFT lets the held RIGHT move again.
        assertEquals(List.of("02"), inputs(play("up LEFT", "tick")));
    }

    @Test
    void pressesQueuedWhileSuspendedAreDropped() {
        // The presses land before the stop and are not sent once the next state resumes play.
        assertEquals(List.of(), inputs(play("key SPACE", "key C", "stop", "tick", new Body().state(), "tick")));
        // J in the same tick as SPACE turns mod input off, so the hard drop is not sent either.
        assertEquals(List.of("000001", "000101"), inputs(play("key SPACE", "key J", "tick", "key J", "tick")));
    }
}
