package com.privatix.clientmod;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * Fabric client entry point, mod id {@code privatix_client}. Bridges the client
 * modules to Fabric hooks:
 * <ul>
 *   <li>Fabric global receivers → {@code PrivatixClient.onStateBytes}/{@code onStop}</li>
 *   <li>{@code ClientPlayConnectionEvents.JOIN} → {@code PrivatixClient.onJoinServer}</li>
 *   <li>the {@code PrivatixClient.Sender} seam → {@code ClientPlayNetworking.send}</li>
 *   <li>{@code END_CLIENT_TICK} mod-input drive → {@code PrivatixInput.tick(client)}</li>
 *   <li>a board HUD element ({@link BoardOverlay})</li>
 * </ul>
 */
public final class PrivatixFabricClient implements ClientModInitializer {
    /**
     * All key mappings are set once in onInitializeClient and then read every tick.
     */
    private static KeyMapping toggleKey;
    private static KeyMapping modInputKey;
    private static KeyMapping configKey;

    // default controls: Left/Right, Down soft, Up cw, Z ccw, X 180, C hold, SPACE hard.
    // The alternate set is registered unbound.
    private static KeyMapping kLeft, kRight, kSoft, kRotCw, kRotCcw, kRot180, kHold, kHard;
    private static KeyMapping kLeft2, kRight2, kSoft2, kRotCw2, kRotCcw2, kRot180_2, kHold2, kHard2;
    /**
     * The category is registered when the class loads, so it exists before reg builds any key with
     * it.
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(PrivatixClient.MOD_ID, "privatix"));

    /** Where the controller config lives. */
    public static Path controllerConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("privatix_controller.txt");
    }

    @Override
    public void onInitializeClient() {
        // --- wire payload registrations ---
        PayloadTypeRegistry.clientboundPlay().register(PrivatixPayloads.StatePayload.TYPE, PrivatixPayloads.StatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PrivatixPayloads.StopPayload.TYPE, PrivatixPayloads.StopPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PrivatixPayloads.HelloPayload.TYPE, PrivatixPayloads.HelloPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PrivatixPayloads.ByePayload.TYPE, PrivatixPayloads.ByePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PrivatixPayloads.InputPayload.TYPE, PrivatixPayloads.InputPayload.CODEC);

        // --- outbound channel seam; only sends while a player is in the world ---
        PrivatixClient.setSender(new PrivatixClient.Sender() {
            // Sends are skipped while no player is in a world, for example on the title screen.
            // Those calls are dropped, not queued.
            @Override public void sendHello() { if (inPlay()) ClientPlayNetworking.send(new PrivatixPayloads.HelloPayload()); }
            @Override public void sendBye() { if (inPlay()) ClientPlayNetworking.send(new PrivatixPayloads.ByePayload()); }
            @Override public void sendInput(byte[] data) { if (inPlay()) ClientPlayNetworking.send(new PrivatixPayloads.InputPayload(data)); }
        });

        // --- inbound packets ---
        ClientPlayNetworking.registerGlobalReceiver(PrivatixPayloads.StatePayload.TYPE,
                (payload, context) -> PrivatixClient.onStateBytes(payload.data()));
        ClientPlayNetworking.registerGlobalReceiver(PrivatixPayloads.StopPayload.TYPE,
                (payload, context) -> PrivatixClient.onStop());
        // This runs on every server join, not just the first.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> PrivatixClient.onJoinServer());

        // --- HUD element: board HUD, last = on top ---
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(PrivatixClient.MOD_ID, "board"),
                (graphics, tickCounter) -> BoardOverlay.render(graphics));

        // --- keys: toggle (G), mod input (J), controller config (K), controls ---
        toggleKey = reg("key.privatix_client.toggle", GLFW.GLFW_KEY_G);
        modInputKey = reg("key.privatix_client.modinput", GLFW.GLFW_KEY_J);
        configKey = reg("key.privatix_client.controller_cfg", GLFW.GLFW_KEY_K);
        kLeft = reg("key.privatix_client.move_left", GLFW.GLFW_KEY_LEFT);
        kRight = reg("key.privatix_client.move_right", GLFW.GLFW_KEY_RIGHT);
        kSoft = reg("key.privatix_client.soft_drop", GLFW.GLFW_KEY_DOWN);
        kRotCw = reg("key.privatix_client.rotate_cw", GLFW.GLFW_KEY_UP);
        kRotCcw = reg("key.privatix_client.rotate_ccw", GLFW.GLFW_KEY_Z);
        kRot180 = reg("key.privatix_client.rotate_180", GLFW.GLFW_KEY_X);
        kHold = reg("key.privatix_client.hold", GLFW.GLFW_KEY_C);
        kHard = reg("key.privatix_client.hard_drop", GLFW.GLFW_KEY_SPACE);
        // Alt bindings default unbound.
        kLeft2 = reg("key.privatix_client.move_left_alt", -1);
        kRight2 = reg("key.privatix_client.move_right_alt", -1);
        kSoft2 = reg("key.privatix_client.soft_drop_alt", -1);
        kRotCw2 = reg("key.privatix_client.rotate_cw_alt", -1);
        kRotCcw2 = reg("key.privatix_client.rotate_ccw_alt", -1);
        kRot180_2 = reg("key.privatix_client.rotate_180_alt", -1);
        kHold2 = reg("key.privatix_client.hold_alt", -1);
        kHard2 = reg("key.privatix_client.hard_drop_alt", -1);
        // Both sets must be passed in the same action order: left, right, soft, cw, ccw, 180,
        // hold, hard.
        PrivatixInput.setKeys(kLeft, kRight, kSoft, kRotCw, kRotCcw, kRot180, kHold, kHard);
        PrivatixInput.setKeys2(kLeft2, kRight2, kSoft2, kRotCw2, kRotCcw2, kRot180_2, kHold2, kHard2);
        // The controller config is read from disk only once, here at startup.
        PrivatixInput.setConfig(ControllerConfig.load(controllerConfigPath()));

        // --- per-tick: key presses, input drive and scene updates ---
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (toggleKey.consumeClick()) PrivatixClient.toggle();
            while (modInputKey.consumeClick()) {
                PrivatixClient.toggleModInput();
                // Switching mod input marks the input config dirty so PrivatixInput picks up the
                // change.
                PrivatixInput.markConfigDirty();
            }
            while (configKey.consumeClick()) {
                // The current screen is passed to the new screen, which may be null when no screen
                // is open.
                client.setScreen(new ControllerConfigScreen(client.screen));
            }
            // Input is handled before the scenes update. Each scene reads ClientStore.current() on
            // its own call.
            PrivatixInput.tick(client);
            CameraShake.tick();
            DragonScene.tick(client, ClientStore.current());
            AmbientScene.tick(client, ClientStore.current());
            TntScene.tick(client, ClientStore.current());
        });
    }

    /**
     * Every mapping is a keyboard key (KEYSYM) in the shared Privatix category.
     */
    private static KeyMapping reg(String key, int glfwCode) {
        return KeyMappingHelper.registerKeyMapping(
                new KeyMapping(key, InputConstants.Type.KEYSYM, glfwCode, CATEGORY));
    }

    private static boolean inPlay() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.player != null;
    }
}
