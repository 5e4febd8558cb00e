/*
 * Drives the running MIDlet through its intro and main menu with emulated key presses, then checks
 * the results through reflected fields and screen pixels. Every test shares the one MIDlet that
 * startGame launches, so the fixed name order matters. a_start... runs before a_theFade..., and
 * each later test begins wherever the previous one left the menu. f_exit... ends the MIDlet, so it
 * must stay last. The highlight helper lets the middle tests reach an item from whichever item is
 * currently highlighted.
 */
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.*;

/** The start, the main menu and its pages, run through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Set once after the start and kept for all tests; isCurrent compares it with the current game
     * to tell that the menu is showing.
     */
    static GameMenuScreen menu;

    @BeforeClass
    public static void startGame() throws Exception {
        MidletHarness.start();
        menu = (GameMenuScreen) JurassicTennis_N40_128_160.menu;
    }

    /** Moves the highlight of the main menu to the given item by pressing DOWN. */
    static void highlight(int item) throws Exception {
        // Read once. The loop then watches cursor[0] without fetching the field again, so it sees
        // movement only because the menu writes into this same array.
        int[] cursor = (int[]) MidletHarness.field(JurassicTennis_N40_128_160.menu, "cursorPositions");
        // Six presses go all the way round the six-item ring (indexes 0 to 5), so the item is
        // reached from any start. For example, going from 1 to 0 takes five presses, passing
        // through the wrap after 5.
        for (int i = 0; i < 6 && cursor[0] != item; i++)
            MidletHarness.press("DOWN");
        // Fails here, at the helper, when the item was never reached.
        assertEquals(item, cursor[0]);
    }

    @Test
    public void a_startPlaysTheIntroThenFadesIntoTheMenu() throws Exception {
        assertEquals("the intro music starts where the player is ready", Player.STARTED, IntroScreen.introMusic.getState());
        MidletHarness.press("SELECT");
        assertTrue("FIRE fades into the main menu", MidletHarness.isCurrent(menu));
        // Checked right after press returns, which is about 210 ms after the key went down, while
        // the fade is still running.
        assertFalse("keys wait while the fade runs", GameCanvas.isInputAllowed());
        MidletHarness.waitFor("the fade to end", GameCanvas::isInputAllowed);
        // The mask drops the alpha byte, so only the RGB value is compared.
        assertEquals("the menu's background is drawn", 0x332211, MidletHarness.screen().getRGB(2, 2) & 0xFFFFFF);
        MidletHarness.press("DOWN");
        // Leaves item 1 highlighted; b_ moves the highlight back with highlight(0).
        assertEquals("the menu takes keys", 1, ((int[]) MidletHarness.field(menu, "cursorPositions"))[0]);
    }

    @Test
    public void a_theFadeOfRandomCellsRevealsEveryCell() throws Exception {
        // A game that only paints the whole 128 by 160 screen red, so any pixel the transition
        // leaves unrevealed reads as something other than red.
        Game red = new Game() {
            public void loadResources() {
            }

            public void unloadResources() {
            }

            public void renderCurrentState(Graphics g) {
                g.setColor(0xFF0000);
                g.fillRect(0, 0, 128, 160);
            }

            public void handleKeyInput(int keyCode) {
            }

            public void onKeyReleased(int keyCode) {
            }
        };
        Transition fade = new Transition();
        fade.start(red);
        // Forces the transition's type field to 12 after start; the test relies on that value
        // selecting the cell fade it checks.
        MidletHarness.setField(fade, "type", 12);
        Image screen = Image.createImage(128, 160);
        // Draws frame after frame into an off-screen image until the transition ends, with no
        // emulator timing involved.
        while (fade.isActive())
            fade.draw(screen.getGraphics());
        // The emulator backs mutable images with an AWT BufferedImage, which gives direct pixel
        // access.
        BufferedImage pixels = (BufferedImage) ((J2SEMutableImage) screen).getImage();
        for (int x = 0; x < 128; x++)
            for (int y = 0; y < 160; y++)
                assertEquals("(" + x + ", " + y + ")", 0xFF0000, pixels.getRGB(x, y) & 0xFFFFFF);
    }

    @Test
    public void b_highlightWrapsAtBothEnds() throws Exception {
        highlight(0);
        int[] cursor = (int[]) MidletHarness.field(menu, "cursorPositions");
        MidletHarness.press("UP");
        // UP from item 0 must wrap to the last item, 5, and DOWN from there must wrap back to 0.
        assertEquals("UP from Start Game wraps to Exit", 5, cursor[0]);
        MidletHarness.press("DOWN");
        assertEquals("DOWN from Exit wraps to Start Game", 0, cursor[0]);
    }

    @Test
    public void c_instructionsTurnThreePagesAndFireReturns() throws Exception {
        highlight(1);
        MidletHarness.press("SELECT");
        assertEquals(102, menu.state);
        WrappedText text = (WrappedText) MidletHarness.field(menu, "textBox");
        assertTrue(text.lines[0].startsWith("To serve"));
        MidletHarness.press("UP");
        // UP on the first page is clamped at subPage 0.
        assertEquals("no page before the first", 0, MidletHarness.field(menu, "subPage"));
        MidletHarness.press("DOWN");
        assertTrue(text.lines[0].startsWith("sideline"));
        MidletHarness.press("DOWN");
        // The second of these two presses is made on the last page and is clamped there, which is
        // how the test proves there are exactly three pages.
        MidletHarness.press("DOWN");
        assertEquals("three pages", 2, MidletHarness.field(menu, "subPage"));
        assertTrue(text.lines[0].startsWith("To play shots"));
        MidletHarness.press("UP");
        assertEquals(1, MidletHarness.field(menu, "subPage"));
        // FIRE leaves from any page and resets subPage to 0, so the next visit starts on the first
        // page.
        MidletHarness.press("SELECT");
        assertEquals(0, menu.state);
        assertEquals("the pages start anew", 0, MidletHarness.field(menu, "subPage"));
    }

    @Test
    public void d_aboutShowsItsPageAndFireReturns() throws Exception {
        highlight(4);
        MidletHarness.press("SELECT");
        assertEquals(106, menu.state);
        MidletHarness.press("SELECT");
        assertEquals(0, menu.state);
    }

    @Test
    public void e_soundFlipsItsLabelAndTheMusic() throws Exception {
        Label sound = ((Label[]) MidletHarness.field(menu, "menuItems"))[2];
        // The label names the action the item would take: sound is on at the start, so it reads
        // SOUND OFF.
        assertEquals("SOUND OFF", sound.text);
        highlight(2);
        MidletHarness.press("SELECT");
        assertEquals("SOUND ON", sound.text);
        assertFalse(JurassicTennis_N40_128_160.soundEnabled);
        // Only "no longer playing" is required, so any state other than STARTED passes.
        assertNotEquals(Player.STARTED, IntroScreen.introMusic.getState());
        MidletHarness.press("SELECT");
        assertEquals("SOUND OFF", sound.text);
        assertTrue(JurassicTennis_N40_128_160.soundEnabled);
        // Turning sound back on restarts the intro music, so the following test still runs with
        // sound on.
        assertEquals(Player.STARTED, IntroScreen.introMusic.getState());
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception {
        highlight(5);
        MidletHarness.press("SELECT");
        // Exit completes asynchronously, so the test polls until the emulator's current MIDlet is
        // no longer the game.
        MidletHarness.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof JurassicTennis_N40_128_160));
    }
}
