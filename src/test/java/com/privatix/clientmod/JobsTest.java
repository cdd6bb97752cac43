/*
 * Starts the mod in the harness host for each test and checks one behaviour per test through the
 * lines the host prints: sent payloads, screen changes, spawns, sounds, discards and particles.
 * Most tests join and play a default Body state first, because keyboard and gamepad actions are
 * sent, and world scenes appear, only during a match. Input payloads are compared as hex bodies,
 * so a change to their layout shows up as a string mismatch here.
 */
package com.privatix.clientmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** One short test for each job in the list, started as the game starts the mod. */
class JobsTest extends ModHarness {

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("privatix", path); }

    @Test
    void job01LoadRegistersPayloadsHandlersHudAndKeys() {
        // Each payload id must have a codec registered in its own direction.
        for (String p : List.of("state", "stop")) assertNotNull(PayloadTypeRegistry.clientboundPlay().codec(id(p)), p);
        for (String p : List.of("hello", "bye", "input")) assertNotNull(PayloadTypeRegistry.serverboundPlay().codec(id(p)), p);
        assertEquals(1, ClientPlayConnectionEvents.JOIN.handlers().size());
        assertEquals(1, ClientTickEvents.END_CLIENT_TICK.handlers().size());
        assertTrue(HudElementRegistry.elements().containsKey(Identifier.fromNamespaceAndPath("privatix_client", "board")));
        // The key mappings are compared as one string in registration order, so adding, renaming
        // or reordering a key, or changing its default code, breaks this assertion.
        String keys = KeyMappingHelper.mappings().stream()
                .map(k -> k.getName().substring("key.privatix_client.".length()) + "=" + k.getKey().getValue())
                .collect(Collectors.joining(" "));
        assertEquals("toggle=71 modinput=74 controller_cfg=75 move_left=263 move_right=262 soft_drop=264"
                + " rotate_cw=265 rotate_ccw=90 rotate_180=88 hold=67 hard_drop=32 move_left_alt=-1"
                + " move_right_alt=-1 soft_drop_alt=-1 rotate_cw_alt=-1 rotate_ccw_alt=-1 rotate_180_alt=-1"
                + " hold_alt=-1 hard_drop_alt=-1", keys);
        // Playing a join and a state must leave a current store.
        play("join", new Body().state());
        assertNotNull(ClientStore.current());
    }

    @Test
    void job02JoinSaysHelloOnlyWhileEnabled() {
        assertEquals(List.of("send privatix:hello"), play("join"));
        // Key G turns the mod off, so the later join sends nothing.
        assertEquals(List.of(), play("leave", "key G", "tick", "join"));
        assertFalse(PrivatixClient.isEnabled());
    }

    @Test
    void job03ToggleSaysByeAndStopsTheStoreThenHello() {
        play("join", "tick", new Body().state());
        assertTrue(frameTexts().contains("SCORE"));
        // The first toggle says bye, drops the store and blanks the HUD; the second toggle sends
        // hello again.
        assertEquals("send privatix:bye", starting(play("key G", "tick"), "send").get(0));
        assertNull(ClientStore.current());
        assertEquals(List.of(), frameTexts());
        assertEquals("send privatix:hello", starting(play("key G", "tick"), "send").get(0));
    }

    @Test
    void job04ModInputKeySendsConfigAndSilencesGameKeys() {
        play("join", new Body().state());
        // The first tick of a match sends one input payload; J changes it, and J again restores
        // the original.
        assertEquals(List.of("000101"), inputs(play("tick")));
        assertEquals(List.of("000001"), inputs(play("key J", "tick")));
        // With mod input off, the game keys send nothing.
        assertEquals(List.of(), inputs(play("key SPACE", "down LEFT", "tick", "up LEFT")));
        assertEquals(List.of("000101"), inputs(play("key J", "tick")));
    }

    @Test
    void job05BoardHudDrawsPanelsBadgesAndEnds() {
        Body b = new Body();
        b.flags = 2 | 4 | 8 | 16;
        b.hold = 3; b.next = new int[]{0, 1, 2, 3, 4, 5}; b.score = 12345; b.lines = 7; b.level = 3;
        b.combo = 2; b.pending = 3; b.kos = 1; b.badges = 2; b.opp = new int[200]; b.name = "Bob";
        // Settings keep the low three bits and add bit 64; the tail is cross alive 3, total 5,
        // death mode 1, danger 60 and outcome 1. Those values are expected as 残り 3/5, DEATH MODE,
        // HP 40% (100 - 60) and VICTORY.
        b.settings = 0b111 | 64;
        b.tail = new int[]{3, 5, 1, 60, 1};
        b.row(19, "8888888880").row(18, "9........g");
        play("join", b.state());
        List<String> t = frameTexts();
        assertTrue(t.containsAll(List.of("HOLD", "SCORE", String.format("%,d", 12345), "LINES", "7", "SPEED",
                "Lv.3", "2 REN", "KO 1", "BADGE 2", "NEXT", "3", "VS Bob", "ENEMY", "● ONLINE", "残り 3/5", "KO!",
                "相手 大消去!", "☠ DEATH MODE ☠", "HP 40%", "★ VICTORY ★", "REPLAY")), t.toString());
        // Flags 1 with outcome 2 turns the ending into GAME OVER and YOU DIED.
        b.flags = 1; b.tail = new int[]{0, 0, 1, 0, 2};
        play(b.state());
        assertTrue(frameTexts().containsAll(List.of("GAME OVER", "☠ YOU DIED ☠")));
        // Settings bit 32 hides the whole HUD.
        b.settings |= 32;
        play(b.state());
        assertEquals(List.of(), frameTexts());
    }

    @Test
    void job06HudEffectsBannerTheClearComboAndLevelUp() {
        Body b = new Body();
        b.lock = 1; b.cur = 0;
        b.row(19, "1111111110").row(18, ".........g");
        play("join", b.state());
        frameTexts();
        // The lock rises from 1 to 2 with one cleared row, lock flags 8, last combo 2 and level 1
        // to 2. All three banners are expected in the same frame.
        b.lock = 2; b.rows = new int[]{19}; b.cleared = 1; b.lockFlags = 8; b.lastCombo = 2; b.lines = 1; b.level = 2;
        b.row(19, "..........").row(18, "..........");
        play(b.state());
        assertTrue(frameTexts().containsAll(List.of("B2B SINGLE", "2 REN", "LEVEL UP")));
    }

    @Test
    void job07HudEndsOnStopOnSilenceAndKeepsStateOnABadBody() {
        Body b = new Body();
        b.score = 111;
        // The body starting with byte 7 cannot be decoded, so the HUD keeps showing the earlier
        // score.
        play("join", b.state(), "state 0700");
        assertTrue(frameTexts().contains("111"));
        play("stop");
        assertEquals(List.of(), frameTexts());
        // After stop, a single state followed by 800 ms with no further state still leaves the HUD
        // empty.
        play(b.state(), "wait 800");
        assertEquals(List.of(), frameTexts());
    }

    @Test
    void job08KeyboardPlaySendsEachActionAndNothingOnGameOver() {
        Body b = new Body();
        play("join", "tick", b.state());
        assertEquals(List.of("01"), inputs(play("down LEFT", "tick", "up LEFT")));
        assertEquals(List.of("02"), inputs(play("down RIGHT", "tick", "up RIGHT")));
        assertEquals(List.of("03"), inputs(play("down DOWN", "tick", "up DOWN")));
        // Five presses in one tick are sent in this order: 04 for UP through 08 for SPACE.
        assertEquals(List.of("04", "05", "06", "07", "08"), inputs(play("key UP", "key Z", "key X", "key C", "key SPACE", "tick")));
        // Binding the alternate move-left key to A makes A send the same action as LEFT.
        assertEquals(List.of("01"), inputs(play("bind key.privatix_client.move_left_alt A", "down A", "tick", "up A", "tick")));
        b.flags = 1;
        // Flags 1 ends the game, so neither a press nor a held key is sent.
        assertEquals(List.of(), inputs(play(b.state(), "key SPACE", "down RIGHT", "tick")));
    }

    @Test
    void job09GamepadPlaySendsBindingsDpadAndStick() {
        // Before a gamepad connects, the payload body differs from the one sent after it connects.
        assertEquals(List.of("000100"), inputs(play("join", "bind key.privatix_client.move_left A", "tick")));
        assertEquals(List.of("000101"), inputs(play("pad connect gamepad", "tick")));
        PrivatixInput.config().set(ControllerConfig.Action.LEFT, ControllerConfig.Kind.BUTTON, 9);
        play(new Body().state());
        // Buttons 0, 1, 3, 2 and 5 map to actions 04 to 08; by job11, button 2 is the default
        // hold.
        assertEquals(List.of("04", "05", "06", "07", "08"), inputs(play("pad button 0 1", "pad button 1 1",
                "pad button 3 1", "pad button 2 1", "pad button 5 1", "tick")));
        // Reconnecting the gamepad sends no input payload.
        assertEquals(List.of(), inputs(play("tick", "pad connect gamepad")));
        assertEquals(List.of("01"), inputs(play("pad button 9 1", "tick", "pad button 9 0", "tick")));
        // Button 11 held for two ticks sends 08 once.
        assertEquals(List.of("08"), inputs(play("pad button 11 1", "tick", "tick", "pad button 11 0")));
        // Axis 0 at -0.8 counts as a left move.
        assertEquals(List.of("01"), inputs(play("pad axis 0 -0.8", "tick", "pad axis 0 0", "tick")));
        // On a raw device, the hat value 2 is expected to move right.
        assertEquals(List.of("02"), inputs(play("pad connect raw", "tick", "pad hat 2", "tick")));
    }

    @Test
    void job10ControllerScreenBindsSavesAndReturns() throws Exception {
        play("join", "tick");
        assertEquals(List.of("screen ControllerConfigScreen"), play("key K", "tick"));
        // Button 7 is pressed only after two idle ticks, then bound to Rotate CW.
        play("click Rotate CW", "pad connect gamepad", "tick", "tick", "pad button 7 1", "tick", "pad button 7 0");
        assertTrue(frameTexts().contains("Rotate CW: Button 7"));
        // Done closes the screen, resends the input payload and writes the mapping to disk. After
        // that, button 7 rotates in play.
        List<String> out = play("click Done", "tick");
        assertEquals(List.of("screen none"), starting(out, "screen"));
        assertEquals(List.of("000101"), inputs(out));
        assertTrue(Files.readString(dir.resolve("config/privatix_controller.txt")).contains("\nrotate_cw=BUTTON:7\n"));
        assertEquals(List.of("04"), inputs(play(new Body().state(), "pad button 7 1", "tick")));
    }

    @Test
    void job11ConfigFileIsReadAtStart() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/privatix_controller.txt"), "# mine\nhold=BUTTON:9\nhold.2=AXIS_NEG:4\n");
        // The host starts again after the file is written, so the mod reads it as it loads.
        host = StandInHost.start();
        play("join", "pad connect gamepad", new Body().state(), "tick");
        assertEquals(List.of("07"), inputs(play("pad button 9 1", "tick", "pad button 9 0", "tick")));
        assertEquals(List.of("07"), inputs(play("pad axis 4 -0.9", "tick", "pad axis 4 0", "tick")));
        // The file replaces the default hold button 2, so that button now sends nothing.
        assertEquals(List.of(), inputs(play("pad button 2 1", "tick")));
    }

    @Test
    void job12CreeperWalksInHissesAndExplodesWhenItsCellsGo() {
        Body b = new Body();
        b.row(19, "999.......");
        // Three type-9 cells bring a creeper whose x and z, words 3 and 5 of the spawn line, lie
        // 24 blocks from the origin.
        String[] spawn = starting(play("join", b.state(), "tick"), "spawn Creeper").get(0).split(" ");
        assertEquals("2147476547", spawn[2]);
        assertEquals(24, Math.hypot(Double.parseDouble(spawn[3]), Double.parseDouble(spawn[5])), 0.02);
        // No hiss comes within 28 ticks; it comes on the 29th.
        assertEquals(List.of(), starting(play(b.state(), "tick 28"), "sound"));
        assertEquals(List.of("sound CREEPER_PRIMED 1.6 1"), starting(play("tick"), "sound"));
        b.row(19, "..........");
        // Once those cells are gone, the creeper explodes and is discarded in the same tick.
        List<String> out = play(b.state(), "tick");
        assertTrue(out.containsAll(List.of("sound GENERIC_EXPLODE 3.2 1", "discard Creeper 2147476547")), out.toString());
    }

    @Test
    void job13GarbageLandingShakesTheCameraAndTicksDecayIt() {
        Body b = new Body();
        play("join", b.state(), "tick");
        // Two garbage rows landing are expected to give a 5.2 degree shake, and one tick takes it
        // to 4.6.
        b.row(19, "8888888880").row(18, "8888888880");
        play(b.state(), "tick");
        assertEquals(5.2f, CameraShake.currentDegrees(), 1e-4);
        play("tick");
        assertEquals(4.6f, CameraShake.currentDegrees(), 1e-4);
        // Eight more ticks are expected to bring the shake to exactly 0, not below it.
        play("tick 8");
        assertEquals(0f, CameraShake.currentDegrees());
    }

    @Test
    void job14DragonSpawnsFollowsHpAndDiesAway() {
        Body b = new Body();
        b.dragon = 1; b.hp = 100;
        assertTrue(play("join", b.state(), "tick").contains("spawn EnderDragon 2147476647 0 71 20"));
        b.hp = 80;
        assertTrue(play(b.state(), "tick").contains("sound ENDER_DRAGON_HURT 5 1"));
        // An hp of 80 gives the dragon health 160.
        assertEquals(160f, ((EnderDragon) Minecraft.getInstance().level.entities().get(0)).getHealth());
        b.dragon = 2;
        // With dragon state 2, the death sound plays within 195 ticks and the discard comes on the
        // next tick. After that, 400 ticks pass silently.
        assertEquals(List.of("sound ENDER_DRAGON_DEATH 6 1"), play(b.state(), "tick 195"));
        assertEquals(List.of("discard EnderDragon 2147476647"), play("tick"));
        assertEquals(List.of(), play("tick 400"));
        b.dragon = 1;
        // Setting dragon state back to 1 spawns the dragon again with the same id and position.
        assertTrue(play(b.state(), "tick").contains("spawn EnderDragon 2147476647 0 71 20"));
        b.dragon = 2;
        assertEquals(List.of("sound ENDER_DRAGON_DEATH 6 1"), play(b.state(), "tick 195"));
    }

    @Test
    void job15TntRingDetonatesOnALock() {
        Body b = new Body();
        // Settings bit 16 with a lock brings a ring of 36 primed TNT; each one's horizontal
        // distance lies from 3 to 9 and its y from 64 to 67.
        b.settings |= 16; b.lock = 1;
        List<String> spawns = starting(play("join", b.state(), "tick"), "spawn PrimedTnt");
        assertEquals(36, spawns.size());
        for (String s : spawns) {
            String[] w = s.split(" ");
            double r = Math.hypot(Double.parseDouble(w[3]), Double.parseDouble(w[5]));
            assertTrue(r > 2.99 && r < 9.01, s);
            double y = Double.parseDouble(w[4]);
            assertTrue(y >= 64 && y <= 67, s);
        }
        b.lock = 2;
        b.row(19, "1111......");
        // Four cells placed by the next lock set off four of them.
        assertEquals(4, starting(play(b.state(), "tick"), "discard PrimedTnt").size());
    }
}
