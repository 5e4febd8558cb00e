/*
 * Checks, without the emulator, the static rules that the match and score tests rest on: score
 * texts, the saved settings record, percent encoding, BaseFont's anchor and clip arithmetic, the
 * PNG palette rewrite, the ball's trajectory and the order of serves. Private static helpers are
 * reached through callPrivate.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, run without the emulator. */
public class RulesTest {
    /**
     * Only for static methods with one parameter, since invoke is given a null receiver.
     */
    static Object callPrivate(Class<?> type, String name, Class<?> parameter, Object argument) throws Exception {
        Method method = type.getDeclaredMethod(name, parameter);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    @Test
    public void pointsReadAsTennisScores() throws Exception {
        String[] expected = {"00", "15", "30", "40"};
        for (int points = 0; points < 4; points++)
            assertEquals(expected[points], callPrivate(TennisMatchCanvas.class, "scoreText", int.class, points));
        // Four points or more have no score text, and scoreText returns null.
        assertNull("past 40 the bar shows deuce or advantage instead", callPrivate(TennisMatchCanvas.class, "scoreText", int.class, 4));
    }

    @Test
    public void settingsAreReadFromTheSavedRecord() {
        // The record holds the win count before %, the name before &, the email before $, and then
        // a country closed by +.
        JurassicTennis_N40_128_160.parseSettings("5%Ann Lee&ann@example.org$Chile+");
        assertEquals(5, JurassicTennis_N40_128_160.winCount);
        assertEquals("Ann Lee", JurassicTennis_N40_128_160.playerName);
        assertEquals("ann@example.org", JurassicTennis_N40_128_160.playerEmail);
        // A string without the separators leaves the earlier values in place.
        JurassicTennis_N40_128_160.parseSettings("damaged");
        assertEquals("a damaged record changes nothing", 5, JurassicTennis_N40_128_160.winCount);
    }

    @Test
    public void submittedValuesArePercentEncoded() throws Exception {
        assertEquals("a-b_c.d@e", callPrivate(ScoreSubmitForm.class, "encode", String.class, "a-b_c.d@e"));
        // Space, slash and ampersand become %20, %2F and %26, and the accented letter becomes its
        // two UTF-8 bytes, %C3%A9. Letters and - _ . @ pass through unchanged.
        assertEquals("United%20Kingdom%2F%26%C3%A9", callPrivate(ScoreSubmitForm.class, "encode", String.class, "United Kingdom/&\u00e9"));
    }

    @Test
    public void anchorsNeedOneHorizontalAndOneVerticalFlag() {
        BaseFont.validateAnchor(Graphics.VCENTER | Graphics.HCENTER);
        BaseFont.validateAnchor(Graphics.BOTTOM | Graphics.RIGHT);
        // Each fails a different check in validateAnchor. 0 and TOP alone have no horizontal flag,
        // and LEFT|RIGHT|TOP has two. BASELINE lies outside both masks, so the anchor differs from
        // horizontal|vertical.
        int[] wrong = {0, Graphics.TOP, Graphics.LEFT | Graphics.RIGHT | Graphics.TOP, Graphics.BASELINE | Graphics.LEFT};
        for (int anchor : wrong) {
            try {
                BaseFont.validateAnchor(anchor);
                fail("anchor " + anchor);
            } catch (IllegalArgumentException expected) {
            }
        }
        // HCENTER halves the width with a shift, -(100 >> 1) = -50, while RIGHT moves back by the
        // whole width.
        assertEquals(-50, BaseFont.offsetX(100, Graphics.HCENTER | Graphics.TOP));
        assertEquals(-100, BaseFont.offsetX(100, Graphics.RIGHT | Graphics.TOP));
        assertEquals(-5, BaseFont.offsetY(10, Graphics.VCENTER | Graphics.LEFT));
        assertEquals(-10, BaseFont.offsetY(10, Graphics.BOTTOM | Graphics.LEFT));
    }

    @Test
    public void clipIsTheIntersection() {
        // left = max(0, 10) = 10, top = max(0, 20) = 20, right = min(40, 60) = 40, bottom =
        // min(25, 70) = 25, giving width 30 and height 5.
        assertArrayEquals(new int[] {10, 20, 30, 5}, BaseFont.clipRect(0, 0, 40, 25, 10, 20, 50, 50));
        // right = min(50, 65) = 50 lies left of left = 60, so the width is clamped to 0, while the
        // height stays 10.
        assertArrayEquals("disjoint rectangles leave nothing", new int[] {60, 0, 0, 10}, BaseFont.clipRect(0, 0, 50, 10, 60, 0, 5, 10));
    }

    @Test
    public void paletteSwapRewritesThePaletteAndItsCrc() throws Exception {
        byte[] png = twoColourPng();
        // Non-null when the palette changed. The array is rewritten in place, which the reads
        // below rely on.
        assertNotNull(PngPaletteCodec.applyPalette(png, new int[] {0xFF0000, 0x00FF00}));
        // plte is where the chunk type starts; its data begins 4 bytes later and is 6 bytes long
        // for two RGB entries.
        int plte = indexOf(png, "PLTE");
        // plte + 4 is the red byte of entry 0 and plte + 8 the green byte of entry 1, matching
        // 0xFF0000 and 0x00FF00.
        assertEquals(0xFF, png[plte + 4] & 0xFF);
        assertEquals(0xFF, png[plte + 8] & 0xFF);
        CRC32 crc = new CRC32();
        // A PNG chunk's CRC covers its type and data, here 4 + 6 bytes, and is stored big-endian
        // right after the data.
        crc.update(png, plte, 4 + 6);
        // The top byte is widened to long before the shift, so a set high bit cannot sign-extend
        // into the result.
        long stored = ((png[plte + 10] & 0xFFL) << 24) | ((png[plte + 11] & 0xFF) << 16) | ((png[plte + 12] & 0xFF) << 8) | (png[plte + 13] & 0xFF);
        assertEquals(crc.getValue(), stored);
        assertNull("the same palette again changes nothing", PngPaletteCodec.applyPalette(png, new int[] {0xFF0000, 0x00FF00}));
        try {
            // A one-colour palette for a two-entry chunk must throw IndexOutOfBoundsException.
            PngPaletteCodec.applyPalette(png, new int[] {0xFF0000});
            fail("a palette of another size");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    static byte[] twoColourPng() throws Exception {
        byte[] black = {0, 0};
        // A 4 by 4 image at one bit per pixel with two palette entries, (0, 0, 0) and (0, 0, 255),
        // so ImageIO writes an indexed PNG with a two-entry PLTE chunk.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, black, black, new byte[] {0, (byte) 255}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int indexOf(byte[] data, String chunk) {
        // Scans for the four-byte chunk type with no end bound; the callers look only for a chunk
        // the PNG has.
        for (int i = 0; ; i++)
            if (new String(data, i, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals(chunk))
                return i;
    }

    @Test
    public void theBallFliesFromItsOriginToItsTargetAndBounces() {
        Trajectory ball = new Trajectory();
        ball.setup(-20, 188, 40, -70, 40, 10);
        ball.start(1000);
        // At its start time the ball sits at the first three setup arguments.
        assertArrayEquals(new int[] {-20, 188, 40}, ball.positionAt(1000));
        // At the end of the first segment the ball is at x 40, y -70 and height 0, each within 1.
        int[] landing = ball.positionAt(1000 + ball.segmentTimes[0]);
        assertEquals(40, landing[0], 1);
        assertEquals(-70, landing[1], 1);
        assertEquals("on the ground where it lands", 0, landing[2], 1);
        assertEquals(ball.segmentTimes[0], ball.timeAtY(-70), 1);
        assertTrue("it bounces on", ball.segmentTimes.length > 1);
        assertTrue("towards the far side", ball.getVerticalSpeed() < 0);
        // Redirected at the landing time, the return begins from the landing x of 40, aims at x
        // -40, and its vertical speed changes sign.
        ball.redirect(-40, 188, 40, 1000 + ball.segmentTimes[0]);
        assertEquals("a return starts where the ball is", 40, ball.positionAt(ball.startTime)[0], 1);
        assertEquals(-40, ball.getTargetX());
        assertTrue("and comes back", ball.getVerticalSpeed() > 0);
    }

    @Test
    public void theServeChangesSidesEachPointAndServersEachGame() {
        GameLoop match = new GameLoop();
        match.start();
        assertEquals("the player serves first", 1, match.state);
        int side = match.playerX;
        // Each nextPoint mirrors playerX to the other side.
        match.nextPoint();
        assertEquals("from the other side", -side, match.playerX);
        match.nextGame();
        match.nextPoint();
        // After nextGame, the next point has flags 1, which marks the opponent's serve; the test
        // also expects counter 20.
        assertEquals("the next game is the opponent's serve", 1, match.flags);
        assertEquals(20, match.counter);
    }
}
