/*
 * Opens the controller screen before each test, using a joined game with a connected gamepad, then
 * clicks its buttons and feeds pad events. Bindings are read back from the mod's live config, and
 * one test also checks the saved file.
 */
package com.privatix.clientmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import com.privatix.clientmod.ControllerConfig.Action;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How the controller screen listens, binds, clears and closes. */
class ControllerConfigScreenTest extends ModHarness {

    @BeforeEach
    void openTheScreen() {
        play("join", "tick", "pad connect gamepad", "key K", "tick");
    }

    private static String bound(Action a) { return PrivatixInput.config().get(a).toString(); }

    @Test
    void bindsOnlyAtRestThenTheLowestButtonBeforeAnyAxis() {
        // Button 6 is already down when listening starts, so the screen keeps waiting over three
        // ticks instead of binding it.
        play("pad button 6 1", "click Hold", "tick", "tick", "tick");
        assertTrue(frameTexts().contains("Press or clear [Hold]"));
        // After button 6 is released, an axis move and buttons 8 and 4 all arrive in one tick, and
        // button 4 wins.
        play("pad button 6 0", "tick", "pad axis 1 0.9", "pad button 8 1", "pad button 4 1", "tick");
        assertEquals("Button 4", bound(Action.HOLD));
    }

    @Test
    void anAxisBindsWhenItMovesPastThresholdFromItsRestingValue() {
        // Axis 2 rests at -1 when listening begins, so moves toward 0 are measured from -1 and
        // count as the positive direction.
        play("pad axis 2 -1", "click Soft Drop", "tick", "tick", "pad axis 2 -0.5", "tick");
        assertEquals("Axis 1 +", bound(Action.SOFT));
        play("pad axis 2 -0.3", "tick");
        assertEquals("Axis 2 +", bound(Action.SOFT));
    }

    @Test
    void secondClickClearsResetRestoresAndEscapeSavesAndReturns() throws Exception {
        // A second click on the listening button clears the binding, and Reset brings back Button
        // 0.
        play("click Rotate CW", "click Press or clear");
        assertEquals("(none)", bound(Action.ROT_CW));
        play("click Reset");
        assertEquals("Button 0", bound(Action.ROT_CW));
        play("click 2:", "tick", "tick", "pad button 9 1", "tick");
        assertEquals("Button 9", PrivatixInput.config().getSecondary(Action.LEFT).toString());
        // The screen showing at this point is the config screen itself; after K and close, that
        // same instance is expected to be back.
        Screen first = Minecraft.getInstance().screen;
        play("key K", "tick", "close");
        assertSame(first, Minecraft.getInstance().screen);
        assertTrue(Files.readString(dir.resolve("config/privatix_controller.txt")).contains("\nmove_left.2=BUTTON:9\n"));
    }
}
