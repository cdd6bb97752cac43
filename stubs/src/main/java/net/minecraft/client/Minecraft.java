// Stand-in for the game client: the player, level, open screen and font the mod reads. Not the
// game's code; the stand-in host drives it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import standin.Report;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    private final Window window = new Window();

    /** The host starts a fresh client. */
    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public void setScreen(Screen next) {
        if (next == screen) return;
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        Report.line("screen " + (next == null ? "none" : next.getClass().getSimpleName()));
    }
}
