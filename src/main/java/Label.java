/*
 * Draws its text with a bitmap font, or the small system font when none is given, and moves a
 * blink timer one step toward zero on each draw.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Label {

    public String text;
    private int blinkTimer;

    public Label(String label) {
        text = label;
    }

    public final void draw(Graphics g, BitmapFont bitmapFont, int x, int y, int anchor) {
        if (bitmapFont != null) {
            bitmapFont.drawStringWithSpacing(g, text, x, y, anchor, 1);
        } else {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8));
            g.drawString(text, x, y, anchor);
        }
        // count the timer back towards zero from either side
        if (blinkTimer > 0) {
            --blinkTimer;
        } else if (blinkTimer < 0) {
            ++blinkTimer;
        }
    }

    /**
     * Takes effect only when the timer is idle at zero; the sign records the kind, e.g. arm(false,
     * 5) sets -5, which returns to 0 after five draws.
     */
    public final void arm(boolean warning, int duration) {
        if (blinkTimer == 0) {
            if (warning) {
                blinkTimer = duration;
            } else {
                blinkTimer = -duration;
            }
        }
    }
}
