// Stand-in host: loads the mod as Fabric Loader does and plays a script of host events through
// what the mod registered, one event per line. Not the game's or Fabric's code; it applies no
// mixin.
//
//   mvn -q compile exec:java -Dexec.args=examples/match.txt
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class StandInHost {
    /**
     * One game object serves the whole script: join and leave replace its level and player, while
     * tick, click, close and frame read its screen.
     */
    private final Minecraft mc = new Minecraft();
    /**
     * Counts every line given to play(), blank and comment lines included, so reported numbers
     * match the script file.
     */
    private int lineNo;

    private StandInHost() {}

    public static void main(String[] args) throws Exception {
        // Exits with status 2 when there is no script path or more than one argument.
        if (args.length != 1) { System.err.println("usage: StandInHost SCRIPT"); System.exit(2); }
        StandInHost host = start();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) host.play(line);
    }

    /**
     * A fresh game with nothing registered: reads fabric.mod.json from the classpath, creates each
     * client entrypoint by name and calls onInitializeClient().
     */
    public static StandInHost start() throws Exception {
        // Set before any image class is touched, so that frame() can build and write images
        // without a display.
        System.setProperty("java.awt.headless", "true");
        // These registries outlive a StandInHost, so they are emptied first; otherwise a second
        // start() would see the first run's handlers and key mappings twice.
        PayloadTypeRegistry.clientboundPlay().clear();
        PayloadTypeRegistry.serverboundPlay().clear();
        ClientPlayNetworking.clear();
        ClientPlayConnectionEvents.JOIN.handlers().clear();
        ClientTickEvents.END_CLIENT_TICK.handlers().clear();
        KeyMappingHelper.mappings().clear();
        HudElementRegistry.elements().clear();
        // Starts with the joystick disconnected and every button, axis and hat at rest.
        GLFW.setJoystick(false, false);
        StandInHost host = new StandInHost();
        JsonObject mod;
        try (InputStream in = StandInHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("no fabric.mod.json on the classpath");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Component.loadLanguage("minecraft");
        Component.loadLanguage(mod.get("id").getAsString());
        // Entrypoints are created in listed order through their no-argument constructors; a class
        // that is not a ClientModInitializer throws ClassCastException and stops start().
        for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Object entry = Class.forName(e.getAsString()).getDeclaredConstructor().newInstance();
            ((ClientModInitializer) entry).onInitializeClient();
        }
        return host;
    }

    /** Plays one script line; a line it can't read is reported with its number. */
    public void play(String line) {
        lineNo++;
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) return;
        // After the event, the old level reports its particles, and so does the new level if the
        // event replaced it; this way a join or leave still reports what the old level collected.
        ClientLevel before = mc.level;
        try {
            if (!event(t.split("\\s+"), t)) Report.line("line " + lineNo + ": cannot read: " + t);
        } catch (RuntimeException | InterruptedException | java.io.IOException ex) {
            Report.line("line " + lineNo + ": " + ex);
        }
        if (before != null) before.reportParticles();
        if (mc.level != null && mc.level != before) mc.level.reportParticles();
    }

    private boolean event(String[] w, String line) throws InterruptedException, java.io.IOException {
        switch (w[0]) {
            case "join" -> {
                mc.level = new ClientLevel();
                mc.player = new LocalPlayer();
                // JOIN handlers get null for the handler and sender; only the game object is
                // passed.
                ClientPlayConnectionEvents.JOIN.handlers().forEach(h -> h.onPlayReady(null, null, mc));
            }
            case "leave" -> { mc.player = null; mc.level = null; }
            case "state" -> {
                if (w.length != 2) return false;
                // The hex word is decoded to bytes, so "0a01" gives 10 then 1, and is delivered as
                // the privatix:state payload; hex of odd length throws and is reported.
                ClientPlayNetworking.deliver(Identifier.fromNamespaceAndPath("privatix", "state"), HexFormat.of().parseHex(w[1]));
            }
            case "stop" -> ClientPlayNetworking.deliver(Identifier.fromNamespaceAndPath("privatix", "stop"), new byte[0]);
            // Press and release happen with no tick between them, so a mapping is down only during
            // this event.
            case "key" -> { press(w, true); press(w, false); }
            case "down" -> press(w, true);
            case "up" -> press(w, false);
            case "bind" -> {
                KeyMapping m = KeyMappingHelper.mappings().stream()
                        .filter(k -> w.length == 3 && k.getName().equals(w[1])).findFirst().orElse(null);
                if (m == null) return false;
                m.setKey(new InputConstants.Key(keyCode(w[2])));
            }
            case "pad" -> { return pad(w); }
            case "tick" -> {
                // "tick" alone runs one tick and "tick 5" runs five; each tick runs the end-tick
                // handlers, then the open screen, then the level's entities.
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) {
                    ClientTickEvents.END_CLIENT_TICK.handlers().forEach(h -> h.onEndTick(mc));
                    if (mc.screen != null) mc.screen.tick();
                    if (mc.level != null) mc.level.tickEntities();
                }
            }
            case "wait" -> Thread.sleep(Long.parseLong(w[1]));
            case "frame" -> { if (w.length != 2) return false; frame(w[1]); }
            case "click" -> {
                // The label comes from the raw line, so inner spaces are kept; "click Sta" presses
                // the first button whose text starts with "Sta".
                String label = line.substring("click".length()).trim();
                Button b = mc.screen == null ? null : mc.screen.buttons().stream()
                        .filter(x -> x.getMessage().getString().startsWith(label)).findFirst().orElse(null);
                if (b == null) return false;
                b.press();
            }
            case "close" -> { if (mc.screen != null) mc.screen.onClose(); }
            default -> { return false; }
        }
        return true;
    }

    /** Presses or releases the physical key GLFW_KEY_NAME: each mapping bound to it follows. */
    private void press(String[] w, boolean pressed) {
        int code = keyCode(w[1]);
        // Matching is by key code, so every mapping bound to that key changes together; an unknown
        // key name throws from keyCode().
        for (KeyMapping k : KeyMappingHelper.mappings()) if (k.getKey().getValue() == code) k.setDown(pressed);
    }

    private static int keyCode(String name) {
        try {
            // Resolves the constant by reflection, so "SPACE" finds GLFW_KEY_SPACE, which is 32;
            // names are case-sensitive.
            return GLFW.class.getField("GLFW_KEY_" + name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no key " + name);
        }
    }

    private boolean pad(String[] w) {
        if (w.length < 2) return false;
        switch (w[1]) {
            // Only "pad connect gamepad" connects as a gamepad; any other third word, or none,
            // connects it raw. Connecting also resets every input.
            case "connect" -> GLFW.setJoystick(true, w.length > 2 && w[2].equals("gamepad"));
            case "disconnect" -> GLFW.setJoystick(false, false);
            // Only "1" presses the button; an index outside the array throws and is reported.
            case "button" -> GLFW.setButton(Integer.parseInt(w[2]), w[3].equals("1"));
            case "axis" -> GLFW.setAxis(Integer.parseInt(w[2]), Float.parseFloat(w[3]));
            case "hat" -> GLFW.setHat(Integer.parseInt(w[2]));
            default -> { return false; }
        }
        return true;
    }

    /** Draws every HUD element and the open screen into a GUI-scaled image and writes it as PNG. */
    private void frame(String file) throws java.io.IOException {
        // Draws back to front: the background fill, then the HUD elements in the registry map's
        // order with partial tick 0, then the open screen on top.
        BufferedImage img = new BufferedImage(Window.WIDTH, Window.HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(img);
        g.fill(0, 0, Window.WIDTH, Window.HEIGHT, 0xFF5B7FA8);
        HudElementRegistry.elements().values().forEach(e -> e.render(g, 0f));
        if (mc.screen != null) mc.screen.render(g);
        File out = new File(file);
        // The absolute path keeps a bare file name from having a null parent, and missing folders
        // such as out/ are created.
        out.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(img, "png", out);
        Report.line("wrote " + file);
        // After the "wrote" line, each text the frame drew is reported on its own line.
        g.texts().forEach(Report::line);
    }
}
