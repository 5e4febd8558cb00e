/*
 * Reveals a Game screen over seventeen frames, using one of fifteen clip-based entrance effects
 * chosen at random. start stores the target, picks the effect and sets progress to 16. Each draw
 * call takes a fresh target.snapshot(), paints it through clip rectangles whose size grows with 16
 * - progress, and then calls advance. advance counts progress down and, on the call made at
 * progress 0, drops the target so isActive turns false. draw must be called only while isActive is
 * true, because every effect reads the target.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Provides a number of entrance effects for sections of the
* game.
*/
public final class Transition {
    private Game target;
    /**
     * Counts down from 16 to 0; most effects scale their clip areas by 16 - progress, which
     * reaches full coverage at 0.
     */
    private int progress;
    /**
     * Shared by the effect choice and the cell shuffle of effect 12.
     */
    private Random random = new Random();
    /**
     * Cells of effect 12 not yet revealed; it persists across frames and is cleared when the
     * transition ends.
     */
    private Vector order;
    private int type;
    
    public final boolean isActive() {
        if (target == null)
            return false;
        return true;
    }
    
    public final void draw(Graphics graphics) {
        switch (type) {
            case 0 : drawEffect0(graphics); break;
            case 1 : drawEffect1(graphics); break;
            case 2 : drawEffect2(graphics); break;
            case 3 : drawEffect3(graphics); break;
            case 4 : drawEffect4(graphics); break;
            case 5 : drawEffect5(graphics); break;
            case 6 : drawEffect6(graphics); break;
            case 7 : drawEffect7(graphics); break;
            case 8 : drawEffect8(graphics); break;
            case 9 : drawEffect9(graphics); break;
            case 10 : drawEffect10(graphics); break;
            case 11 : drawEffect11(graphics); break;
            case 12 : drawEffect12(graphics); break;
            case 13 : drawEffect13(graphics); break;
            case 14 : drawEffect14(graphics); break;
        }
    }
    
    /**
    * Stats transitioning to targetGame.
    * @param targetGame the new state
    */
    public final void start(Game targetGame) {
        target = targetGame;
        
        // Masking the sign bit keeps the remainder non-negative, so the type is always 0 to 14 and
        // matches a case in draw.
        type = (random.nextInt() & 0x7FFFFFFF) % 15;
        
        progress = 16;
    }
    
    private void drawEffect0(Graphics g) {
        // Center from left and right
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        // Each side strip is half of (16 - progress)/16 of the width: for width 128 and progress 8
        // that is 32 pixels, and at 0 the two halves meet.
        int stride = (target.getWidth() * (16-progress)) >> 5;
        Image img = target.snapshot();

        g.setClip(originX, originY, stride, target.getHeight());
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        g.setClip(originX + target.getWidth() - stride, originY, stride, target.getHeight());
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        advance();
    }
    
    private void drawEffect1(Graphics g) {
        // Master transition
        int stride = ((target.getWidth() * (16 - progress))) >> 4;
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        
        // The strip is centred: for width 128 and progress 8 the stride is 64, so x runs from 32
        // to 96 past the origin.
        g.setClip(originX + (target.getWidth() >> 1) - (stride >> 1), originY, stride, target.getHeight());
        g.drawImage(target.snapshot(), target.getX(), target.getY(), target.getAnchor());
        
        advance();
    }
    
    private void drawEffect2(Graphics g) {
        // Center from top and bottom
        int stride = ((target.getHeight() * (16 - progress))) >> 5;
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();
        
        g.setClip(originX, originY, target.getWidth(), stride);
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        g.setClip(originX, originY + target.getHeight() - stride, target.getWidth(), stride);
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        advance();
    }
    
    private void drawEffect3(Graphics g) {
        // Horizontal transition
        int stride = ((target.getHeight() * (16 - progress))) >> 4;
        g.setClip(target.getX() + offsetX(target.getWidth(), target.getAnchor()),
            target.getY() + offsetY(target.getHeight(), target.getAnchor()) + (target.getHeight() >> 1) - (stride >> 1),
            target.getWidth(), stride);
            
        g.drawImage(target.snapshot(), target.getX(), target.getY(), target.getAnchor());
       
        advance();
    }
    
    private void drawEffect4(Graphics g) {
        // Cross growing from the center
        int stride = scaleOffset(target.getWidth() * (16 - progress), 4);
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();
        
        g.setClip(originX + (target.getWidth() >> 1) - (stride >> 1), originY,
            stride, target.getHeight());
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());

        g.setClip(originX,
            originY + (target.getHeight() >> 1) - (stride >> 1), target.getWidth(), stride);
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());

        advance();
    }
    
    private void drawEffect5(Graphics g) {
        // This effect involves rendering four rectangular images
        // out of the total snapshot of source on the corners of
        // the target.
        int widthStride = (target.getWidth() * (16 - progress)) >> 5;
        int heightStride = (target.getHeight() * (16 - progress)) >> 5;
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();

        g.setClip(originX, originY, widthStride, heightStride);
        
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        g.setClip(originX, originY + target.getHeight() - heightStride, widthStride, heightStride);
        
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        g.setClip(originX + target.getWidth() - widthStride, originY, widthStride, heightStride);
        
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        g.setClip(originX + target.getWidth() - widthStride, originY + target.getHeight() - heightStride,
                widthStride, heightStride);
                
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        advance();
    }
    
    private void drawEffect6(Graphics g) {
        // This effect involves columns of rectangular images
        // moved towards their origin.
        int widthStride = scaleOffset(target.getWidth() * (16 - progress), 5);
        int heightStride = scaleOffset(target.getHeight() * (16 - progress), 5);
        // This thickness shrinks as progress falls, while the other two grow.
        int heightStride2 = scaleOffset(target.getHeight() * progress, 5);

        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot(); 

        // Bands end on the quarter lines i * h / 4 and grow upward from them.
        for (int i = 1; i < 5; i++) {
            g.setClip(originX, originY + ((target.getHeight() * i) >> 2)
                    - heightStride, target.getWidth(), heightStride);
            g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        }
        
        // i >> 2 selects the column and i & 3 the row of a 4x4 grid; each cell is a strip ending
        // at its column's right quarter line.
        for (int i = 0; i < 16; i++) {
            g.setClip(originX + ((target.getWidth() * (1 + (i >> 2))) >> 2)
                    - widthStride, originY + (i & 3) * (target.getHeight() >> 2),
                    widthStride, heightStride2);
            g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        }

        advance();
    }
    
    private void drawEffect7(Graphics g) {
        // This effect involves rectangular images
        // moved towards their origin.
        int widthStride = scaleOffset(target.getWidth() * (16 - progress), 6);
        int heightStride = scaleOffset(target.getHeight() * (16 - progress), 6);

        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot(); 

        // Each of the 16 cells grows from the top-left corner of its quarter, with column i >> 2
        // and row i & 3.
        for (int i = 0; i < 16; i++) {
            g.setClip(originX + ((target.getWidth() * (i >> 2)) >> 2),
                        originY + ((target.getHeight() * (i & 3)) >> 2),
                        widthStride, heightStride);
                        
            g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        }

        advance();
    }
    
    private void drawEffect8(Graphics g) {
        // Diagonal reveal built from one-pixel strips of the
        // snapshot image.
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();

        int currentOffset = 0;
        if (target.getHeight() >= target.getWidth()) {
            // Reveal from left to right
            currentOffset = originY + (progress - 8) * (target.getHeight() >> 3);

            // Only one diagonal band of one-pixel columns is drawn per frame; each column sits one
            // pixel lower than the previous one.
            if (progress >= 8)
                for (int i = originX; i <= target.getWidth() + originX &&
                        currentOffset + i - originX < originY + target.getHeight(); i++) {
                    g.setClip(i, currentOffset + i - originX,
                            1, target.getHeight() >> 3);
                    g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
                }
            else
                for (int i = target.getWidth() + originX; i >= originX &&
                        currentOffset + i - originX > -originY - (target.getHeight() >> 3); i--) {
                    g.setClip(i, currentOffset + i - originX,
                            1, target.getHeight() >> 3);
                    g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
                }
        } else {
            // Reveal from top to bottom
            currentOffset = originX + (progress - 8) * (target.getWidth() >> 3);

            if (progress >= 8)
                for (int i = originY; i <= target.getHeight() + originY &&
                        currentOffset + i - originY < originX + target.getWidth(); i++) {
                    g.setClip(currentOffset + i - originY, i,
                            target.getWidth() >> 3, 1);
                    g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
                }
            else
                for (int i = target.getHeight() + originY; i >= originY &&
                        currentOffset + i - originY > -originX - (target.getWidth() >> 3); i--) {
                    g.setClip(currentOffset + i - originY, i,
                            target.getWidth() >> 3, 1);
                    g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
                }
        }
        
        advance();
    }

    private void drawEffect9(Graphics g) {
        // Frame growing inwards from all four edges
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();
        
        // The (height >> 5) factor is truncated before the multiply: for 160 it is 5, so each edge
        // is 80 tall at progress 0.
        g.setClip(originX, originY, target.getWidth(), (target.getHeight() >> 5) * (16 - progress));
        
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        
        g.setClip(originX, originY + target.getHeight() - (target.getHeight() >> 5) * (16 - progress),
                    target.getWidth(), (target.getHeight() >> 5) * (16 - progress));
                    
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());

        g.setClip(originX, originY,
                (target.getWidth() >> 5) * (16 - progress), target.getHeight());
        
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());        

        g.setClip(originX + target.getWidth() - (target.getWidth() >> 5) * (16 - progress),
                originY, (target.getWidth() >> 5) * (16 - progress), target.getHeight());
        
        g.drawImage(img, target.getX(), target.getY(), target.getAnchor());

        advance();
    }

    private void drawEffect10(Graphics g) {
        // Blinds transition in both directions
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();

        
        g.setClip(originX, originY, target.getWidth(), target.getHeight() >> 1);
        // The top half slides in from the right: its x shift falls from the full width at progress
        // 16 to 0 at progress 0.
        g.drawImage(img, target.getX() + target.getWidth() -
                ((target.getWidth() * (16-progress)) >> 4),
                target.getY(), target.getAnchor());
        
        g.setClip(originX, originY + (target.getHeight() >> 1), target.getWidth(),
            target.getHeight() >> 1);
        // The bottom half slides in from the left, its shift rising from minus the width to 0.
        g.drawImage(img, target.getX() + ((target.getWidth() * (16-progress)) >> 4)
                - target.getWidth(),
                target.getY(), target.getAnchor());
        
        advance();
    }
    
    private void drawEffect11(Graphics g) {
        // Three bands sliding in from alternating sides
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();

        // Top and bottom bands take height / 3 each and the middle gets the rest: 53, 54 and 53
        // for height 160.
        g.setClip(originX, originY, target.getWidth(), target.getHeight() / 3);
        g.drawImage(img, target.getX() + target.getWidth() -
                ((target.getWidth() * (16-progress)) >> 4),
                target.getY(), target.getAnchor());
        
        g.setClip(originX, originY + target.getHeight() / 3, target.getWidth(),
            target.getHeight() - (target.getHeight() / 3 << 1));
        g.drawImage(img, target.getX() + ((target.getWidth() * (16-progress)) >> 4)
                - target.getWidth(),
                target.getY(), target.getAnchor());
        
        g.setClip(originX, originY + target.getHeight() - target.getHeight() / 3, target.getWidth(),
            target.getHeight() / 3);
        g.drawImage(img, target.getX() + target.getWidth() -
                ((target.getWidth() * (16-progress)) >> 4),
                target.getY(), target.getAnchor());
        
        advance();
    }

    private void drawEffect12(Graphics g) {
        // Random cells of a 16x16 grid
        int widthStride = scaleOffset(target.getWidth(), 4);
        int heightStride = scaleOffset(target.getHeight(), 4);

        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();
        
        int[] order = new int[16];
        if (this.order == null) {
            // The first frame builds all 256 cell numbers and draws 16 of them. Each later frame
            // draws 16 more, so 256 cells last 16 frames.
            this.order = fillOrder(order, 16 * 16);
        } else if (!this.order.isEmpty()) {
            // the cells not yet revealed; the last frame finds none left
            shuffle(order, this.order);
        }
        
        for (int i = 0; i < order.length; i++) {
            // order[i] >> 4 is the column and order[i] & 15 the row.
            g.setClip(originX + (order[i] >> 4) * widthStride,
                    originY + (order[i] & 15) * heightStride,
                    widthStride, heightStride);
            g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        }
        
        advance();
    }

    private void drawEffect13(Graphics g) {
        // Master transition (vertical)
        int stride = ((target.getHeight() * (16 - progress))) >> 7;
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();
        
        for (int i = 1; i < 9; i++) {
            g.setClip(originX, originY + ((target.getHeight() * i) >> 3) -
                    stride, target.getWidth(), stride);
            g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        }
        
        advance();
    }

    private void drawEffect14(Graphics g) {
        // Master transition (horizontal)
        int stride = ((target.getWidth() * (16 - progress))) >> 7;
        int originX = target.getX() + offsetX(target.getWidth(), target.getAnchor());
        int originY = target.getY() + offsetY(target.getHeight(), target.getAnchor());
        Image img = target.snapshot();
        
        for (int i = 1; i < 9; i++) {
            g.setClip(originX + ((target.getWidth() * i) >> 3) -
                    stride, originY, stride, target.getHeight());
            g.drawImage(img, target.getX(), target.getY(), target.getAnchor());
        }
        
        advance();
    }
    
    private void advance() {
        // The call at progress 0 still draws a full frame before the target is cleared, so the
        // transition lasts seventeen draws.
        if (progress > 0) {
            progress--;
        } else {
            order = null;
            target = null;
        }
    }
    
    /**
     * Returns the Vector with the n - out.length numbers not drawn into out.
     */
    private Vector fillOrder(int[] out, int n) {
        Vector v = new Vector();
        
        for (int i = 0; i < n; i++) {
            v.addElement(new Integer(i));
        }
        
        return shuffle(out, v);
    }
    
    /**
     * Removing each pick leaves the drawn values distinct. v must hold at least out.length
     * elements, or the modulo by zero or the index lookup fails.
     */
    private Vector shuffle(int[] out, Vector v) {
        for (int i = 0; i < out.length; i++) {
            int dex = (random.nextInt() & 0x7FFFFFFF) % v.size();
            out[i] = ((Integer) v.elementAt(dex)).intValue();
            v.removeElementAt(dex);
        }
        
        return v;
    }
    
    /**
     * Halving with the odd remainder rounded up, repeated amount times, gives the ceiling of in /
     * 2^amount for non-negative input: 100 with amount 4 goes 50, 25, 13, 7.
     */
    private static int scaleOffset(int in, int amount) {
        for (int i = 0; i < amount; i++) {
            if ((in & 1) != 0)
                in = (in >> 1) + 1;
            else
                in = in >> 1;
        }
        
        return in;
    }
    
    /**
     * Effects add this BaseFont anchor offset to the target's x and y to place their clip
     * rectangles.
     */
    private static int offsetX(int width, int anchor) {
        return BaseFont.offsetX(width, anchor);
    }
    
    private static int offsetY(int height, int anchor) {
        return BaseFont.offsetY(height, anchor);
    }
}
