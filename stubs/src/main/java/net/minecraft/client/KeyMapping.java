// Stand-in for the game's key mapping: a named action bound to a physical key, with its queued
// clicks and held state. Not the game's code; the stand-in host presses the keys.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** A group of mappings in the controls menu, named by the key key.category.NAMESPACE.PATH. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }

    private final String name;
    private InputConstants.Key key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = new InputConstants.Key(keyCode);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return down; }

    // --- for the stand-in host and Fabric's helper ---
    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }

    /** A press queues a click and holds the key; a release lets it go. */
    public void setDown(boolean pressed) {
        if (pressed) clickCount++;
        down = pressed;
    }
}
