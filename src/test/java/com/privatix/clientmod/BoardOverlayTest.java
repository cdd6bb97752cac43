/*
 * Checks the board HUD by playing state bodies through the harness, then reading the frame's texts
 * or the pixels of the rendered image. Effect banners come from how a state differs from the one
 * before it. So each test plays a join state, throws that frame away, and then changes a few
 * fields of the same body.
 */
package com.privatix.clientmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** How the board HUD reads events from successive states, and the stack height it measures. */
class BoardOverlayTest extends ModHarness {

    /**
     * Lines falling from 5 to 0 make this state a fresh game, so its cleared row and level rise
     * show no banner; the next lock, with the same cleared row, brings SINGLE.
     */
    @Test
    void fallingLineCountStartsANewGameWithoutEffects() {
        Body b = new Body();
        b.lines = 5; b.lock = 1;
        play("join", b.state());
        frameTexts();
        b.lines = 0; b.lock = 2; b.rows = new int[]{19}; b.cleared = 1; b.level = 2;
        play(b.state());
        List<String> t = frameTexts();
        assertFalse(t.contains("SINGLE") || t.contains("LEVEL UP"), t.toString());
        b.lock = 3;
        play(b.state());
        assertTrue(frameTexts().contains("SINGLE"));
    }

    @Test
    void exactClearsAreNamedByTheRowsSentAndATrickShowsWithoutAClear() {
        Body b = new Body();
        play("join", b.state());
        frameTexts();
        // Three rows sent with cleared 3 give TRIPLE; the next lock clears nothing yet still shows
        // its trick text.
        b.lock = 1; b.rows = new int[]{17, 18, 19}; b.cleared = 3;
        play(b.state());
        assertTrue(frameTexts().contains("TRIPLE"));
        b.lock = 2; b.rows = new int[0]; b.cleared = 0; b.trick = "T-SPIN";
        play(b.state());
        assertTrue(frameTexts().contains("T-SPIN"));
    }

    @Test
    void linesRisingWithoutALockInferAClear() {
        Body b = new Body();
        play("join", b.state());
        frameTexts();
        // Lines rise from 0 to 4 while the lock count stays 0, so the HUD has to infer a four-row
        // clear; the board in this body is empty and the combo is 3.
        b.lines = 4; b.combo = 3;
        play(b.state());
        assertTrue(frameTexts().containsAll(List.of("QUAD", "PERFECT CLEAR", "3 REN")));
    }

    @Test
    void targetLineIgnoresAFloatingPieceOfFourButNotOfFive() throws Exception {
        Body b = new Body();
        b.pending = 2;
        // Rows 15 to 19 are the stack and rows 2 and 3 hold a detached piece of four cells; with 2
        // pending the line sits at row 15 - 2 = 13, so those four cells are not counted.
        for (int r = 15; r < 20; r++) b.row(r, "1111111110");
        b.row(2, ".33.......").row(3, ".33.......");
        play("join", b.state());
        // The board is 14 px cells from (250, 40): the line is drawn pending rows above the stack.
        assertTrue(red(frame(), 252, 40 + 13 * 14));
        // A fifth cell makes the piece count: the stack top becomes row 2 and the line moves to
        // row 0, y = 40.
        b.row(4, ".3........");
        play(b.state());
        BufferedImage img = frame();
        assertTrue(red(img, 252, 40));
        assertFalse(red(img, 252, 40 + 13 * 14));
    }

    private BufferedImage frame() throws Exception {
        frameTexts();
        return ImageIO.read(dir.resolve("f.png").toFile());
    }

    /**
     * Red above 180 with green and blue both under 100 counts as the target line's colour.
     */
    private static boolean red(BufferedImage img, int x, int y) {
        int rgb = img.getRGB(x, y);
        return (rgb >> 16 & 0xFF) > 180 && (rgb >> 8 & 0xFF) < 100 && (rgb & 0xFF) < 100;
    }
}
