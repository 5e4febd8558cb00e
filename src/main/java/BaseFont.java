import javax.microedition.lcdui.Graphics;

/**
* Anchor and clip arithmetic shared by the text renderers.
*/
public abstract class BaseFont {

    /**
    * Accepts an anchor of exactly one horizontal and one vertical flag.
    */
    public static void validateAnchor(int anchor) {
        // Any bit outside the six flags, such as BASELINE, makes the anchor differ from horizontal
        // | vertical and fails here.
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int vertical = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        // Each part must equal one flag exactly: LEFT | RIGHT is rejected, and so is 0 (no
        // horizontal or no vertical flag).
        if (anchor != (horizontal | vertical)
                || (horizontal != Graphics.LEFT && horizontal != Graphics.HCENTER && horizontal != Graphics.RIGHT)
                || (vertical != Graphics.TOP && vertical != Graphics.VCENTER && vertical != Graphics.BOTTOM))
            throw new IllegalArgumentException();
    }

    public static int offsetX(int width, int anchor) {
        int offset = 0;
        // RIGHT is tested before HCENTER, so the result is only meaningful for an anchor
        // validateAnchor accepts.
        if ((anchor & Graphics.RIGHT) != 0)
            offset = - width;
        else if ((anchor & Graphics.HCENTER) != 0)
            offset = - (width >> 1);
        return offset;
    }

    public static int offsetY(int height, int anchor) {
        int offset = 0;
        if ((anchor & Graphics.BOTTOM) != 0)
            offset = - height;
        else if ((anchor & Graphics.VCENTER) != 0)
            offset = - (height >> 1);
        return offset;
    }

    /**
    * Returns the intersection of the clip (cx, cy, cw, ch) and the
    * rectangle (x, y, w, h) as {x, y, width, height}.
    */
    public static int[] clipRect(int cx, int cy, int cw, int ch, int x, int y, int w, int h) {
        int left = Math.max(cx, x);
        int top = Math.max(cy, y);
        int right = Math.min(cx + cw, x + w);
        int bottom = Math.min(cy + ch, y + h);
        // Disjoint rectangles keep the max corner but get a size of 0, e.g. {60, 0, 0, 10}.
        return new int[] {left, top, Math.max(0, right - left), Math.max(0, bottom - top)};
    }

    public static void applyClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
}
