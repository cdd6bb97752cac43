// Stand-in for the game's font: every character is 6 GUI pixels wide. Not the game's code.
package net.minecraft.client.gui;

public class Font {
    public int width(String s) { return s.codePointCount(0, s.length()) * 6; }
}
