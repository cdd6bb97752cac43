// Stand-in for the game's screen: a title and its widgets, drawn as plain boxes. Not the game's
// code; the stand-in host opens, ticks, clicks and closes it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Called by the client each time the screen opens. */
    public final void init(Minecraft client, int width, int height) {
        this.minecraft = client;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {}

    public void tick() {}

    public void onClose() { minecraft.setScreen(null); }

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    // --- for the stand-in host ---
    public List<Button> buttons() { return widgets; }

    public void render(GuiGraphicsExtractor g) {
        g.fill(0, 0, width, height, 0xA0101010);
        String t = title.getString();
        g.text(minecraft.font, t, (width - minecraft.font.width(t)) / 2, 8, 0xFFFFFFFF, true);
        for (Button b : widgets) b.render(g, minecraft.font);
    }
}
