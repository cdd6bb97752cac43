// Stand-in for the game's input constants: a key kind and a physical key code. Not the game's code.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM }

    /** A physical key; -1 is no key. */
    public static final class Key {
        private final int value;
        public Key(int value) { this.value = value; }
        public int getValue() { return value; }
    }
}
