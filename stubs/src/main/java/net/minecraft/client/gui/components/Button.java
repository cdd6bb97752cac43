// Stand-in for the game's button: a labelled box that runs its action when pressed. Not the
// game's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button {
    public interface OnPress { void onPress(Button button); }

    private final OnPress onPress;
    private final int x, y, w, h;
    private Component message;

    private Button(Component message, OnPress onPress, int x, int y, int w, int h) {
        this.message = message; this.onPress = onPress;
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void setMessage(Component message) { this.message = message; }

    // --- for the stand-in host ---
    public Component getMessage() { return message; }

    public void press() { onPress.onPress(this); }

    /**
     * Draws two flat fills with the label centred and shadowed on them, whereas the game's button
     * draws its sprite texture.
     */
    public void render(GuiGraphicsExtractor g, Font font) {
        g.fill(x, y, x + w, y + h, 0xFF202020);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF6B6B6B);
        String s = message.getString();
        g.text(font, s, x + (w - font.width(s)) / 2, y + (h - 8) / 2, 0xFFFFFFFF, true);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w = 150, h = 20;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int x, int y, int w, int h) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            return this;
        }

        public Button build() { return new Button(message, onPress, x, y, w, h); }
    }
}
