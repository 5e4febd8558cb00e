/*
 * Breaks a string into lines no wider than width, measured with a bitmap font or a platform Font,
 * then draws them clipped to the wrapped block. wrap must run before draw, since draw reads lines
 * and height. Words split at spaces and newlines, and height counts each line plus lineSpacing
 * between lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText extends BaseFont {

    public String[] lines;
    public int width;
    public int height;
    /**
     * Extra pixels between lines; create() uses 1.
     */
    public int lineSpacing;

    private WrappedText(int width, int lineSpacing) {
        this.width = width;
        this.lineSpacing = lineSpacing;
    }

    private WrappedText(int width) {
        this(width, 1);
    }

    public static WrappedText create(int width) {
        return new WrappedText(width);
    }

    public final void wrap(Font font, BitmapFont bitmapFont, String text) {
        Vector lineList = new Vector();
        StringBuffer currentLine = new StringBuffer();
        String word = null;
        int currentLineWidth = 0;
        // Holds the width of the separator left by the previous word, and the next word's width is
        // added to it.
        int spaceWidth = 0;
        int wordEnd = 0;
        int wordStart = 0;
        int len = 0;
        boolean hardBreak = false;

        while (true) {
            // wordEnd is -1 when no space is left, and the rest of the text becomes the last word.
            wordEnd = text.indexOf(' ', wordStart);
            // a newline before the next space ends the word and forces a line break
            if (text.indexOf('\n', wordStart) != -1) {
                len = text.indexOf('\n', wordStart);
                if (wordEnd == -1 || len < wordEnd) {
                    wordEnd = len;
                    hardBreak = true;
                }
            }

            if (wordEnd == -1) {
                word = text.substring(wordStart, text.length());
            } else {
                word = text.substring(wordStart, wordEnd);
            }

            if (bitmapFont != null) {
                spaceWidth = spaceWidth + bitmapFont.measureWidth(word);
            } else {
                spaceWidth = spaceWidth + font.charsWidth(word.toCharArray(), 0, word.length());
            }

            if (currentLine.length() != 0 && currentLineWidth + spaceWidth > this.width) {
                lineList.addElement(currentLine.toString());
                currentLine = new StringBuffer();
                currentLineWidth &= 0;
                // measure the word again at the start of the new line, with no space before it
                spaceWidth = 0;
                continue;
            } else if (currentLine.length() != 0) {
                currentLine.append(" ");
            }

            currentLine.append(word);
            currentLineWidth += spaceWidth;
            // The line is emitted with the word that came before the newline.
            if (hardBreak) {
                lineList.addElement(currentLine.toString());
                currentLine = new StringBuffer();
                currentLineWidth &= 0;
                hardBreak = false;
            }

            // Next separator: none at a line start, the space plus twice defaultSpacing for a
            // bitmap font, or the Font's space width.
            if (currentLine.length() == 0) {
                spaceWidth = 0;
            } else if (bitmapFont != null) {
                spaceWidth = bitmapFont.measureWidth(" ") + (bitmapFont.defaultSpacing << 1);
            } else {
                spaceWidth = font.charWidth(' ');
            }

            // Last word: the remaining line is flushed, then copied into lines; e.g. 3 lines of
            // height 10 with spacing 1 give height 32. Empty text adds no line, so height becomes
            // -lineSpacing.
            if (wordEnd == -1) {
                if (currentLine.length() != 0) {
                    lineList.addElement(currentLine.toString());
                }
                this.lines = new String[lineList.size()];

                for (int i = 0; i < this.lines.length; ++i) {
                    this.lines[i] = (String) lineList.elementAt(i);
                }

                if (bitmapFont != null) {
                    this.height = this.lines.length * bitmapFont.lineHeight + (this.lines.length - 1) * this.lineSpacing;
                } else {
                    this.height = this.lines.length * font.getHeight() + (this.lines.length - 1) * this.lineSpacing;
                }

                return;
            }

            // Skips the space or newline that ended the word.
            wordStart = wordEnd + 1;
        }
    }

    public final void draw(Graphics g, BitmapFont bitmapFont, int x, int y, int anchor, int align) {
        // Checks anchor and align, then moves the anchor point to the block origin with BaseFont's
        // offset helpers.
        validateAnchor(anchor);
        checkAlign(align);
        this.drawLines(g, bitmapFont, x + offsetX(this.width, anchor), y + offsetY(this.height, anchor), align);
    }

    private static void checkAlign(int align) {
        // Only HCENTER, LEFT or RIGHT pass; any other value, e.g. TOP, throws
        // IllegalArgumentException.
        switch (align) {
            case Graphics.HCENTER:
            case Graphics.LEFT:
            case Graphics.RIGHT:
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void drawLines(Graphics g, BitmapFont bitmapFont, int x, int y, int anchor) {
        int[] oldClip = new int[4];
        oldClip[0] = g.getClipX();
        oldClip[1] = g.getClipY();
        oldClip[2] = g.getClipWidth();
        oldClip[3] = g.getClipHeight();
        // Narrows the clip to the wrapped block, so overlong lines are cut at its edges.
        applyClip(g, clipRect(oldClip[0], oldClip[1], oldClip[2], oldClip[3], x, y, this.width, this.height));

        for (int i = 0; i < this.lines.length; ++i) {
            if (bitmapFont != null) {
                // The anchor parameter carries the horizontal align here; each line steps down by
                // line height plus lineSpacing, and x is moved back by the align's offset.
                bitmapFont.drawString(g, this.lines[i], x - offsetX(this.width, anchor), y + i * (this.lineSpacing + bitmapFont.lineHeight), anchor | Graphics.TOP);
            } else {
                g.drawString(this.lines[i], x - offsetX(this.width, anchor), y + i * (this.lineSpacing + g.getFont().getHeight()), anchor | Graphics.TOP);
            }
        }

        // Restores the caller's clip so later drawing is not cut.
        g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
    }
}
