// Stand-in for the game's GUI drawing context: fills and texts land in an AWT image, through the
// JOML pose. Not the game's code; the stand-in host makes one per frame.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import standin.Report;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage image) {
        g = image.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8));
    }

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int l = Math.round(Math.min(a.x, b.x)), t = Math.round(Math.min(a.y, b.y));
        g.setColor(new Color(argb, true));
        g.fillRect(l, t, Math.round(Math.max(a.x, b.x)) - l, Math.round(Math.max(a.y, b.y)) - t);
    }

    public void text(Font font, String s, int x, int y, int argb, boolean shadow) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        Graphics2D t = (Graphics2D) g.create();
        t.translate(p.x, p.y);
        t.scale(pose.m00, pose.m11);
        if (shadow) {
            t.setColor(new Color((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), true));
            t.drawString(s, 1, 8);
        }
        t.setColor(new Color(argb, true));
        t.drawString(s, 0, 7);
        t.dispose();
        texts.add("text \"" + s + "\" " + Report.num(p.x) + " " + Report.num(p.y));
    }

    /** The texts drawn so far, as the host prints them. */
    public List<String> texts() { return texts; }
}
