// Stand-in for the game window: a fixed GUI-scaled size of 640x360. Not the game's code.
package com.mojang.blaze3d.platform;

public final class Window {
    public static final int WIDTH = 640, HEIGHT = 360;

    public int getGuiScaledWidth() { return WIDTH; }
    public int getGuiScaledHeight() { return HEIGHT; }
}
