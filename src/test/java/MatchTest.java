/*
 * Plays from Start Game into a tennis match and checks scoring, popups, pause and the two ways a
 * match can end, using key presses, reflected fields and screen pixels. All tests share one
 * running MIDlet and one GameLoop, so they run in name order (f_aWon... runs before
 * f_theServer...). Each test starts where the last one stopped: the sound turned off in e_ stays
 * off, and the win counted in f_ is still counted in h_. Instead of playing whole games, endPoint
 * writes a score into the GameLoop and lets the canvas's own end-of-point check choose the popup,
 * the scorecard or the match end. shows then reads the drawn result back from the screen.
 */
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.*;

/** Start Game and the tennis match, run through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    static GameMenuScreen menu;
    static TennisMatchCanvas canvas;
    /**
     * Fetched once by reflection; the later tests keep reading and writing this one object,
     * including for the next match in f_.
     */
    static GameLoop match;

    @BeforeClass
    public static void startGame() throws Exception {
        MidletHarness.startAtMenu();
        menu = (GameMenuScreen) JurassicTennis_N40_128_160.menu;
        canvas = (TennisMatchCanvas) JurassicTennis_N40_128_160.match;
        match = (GameLoop) MidletHarness.field(canvas, "match");
    }

    static void slideThenPress(String key) throws Exception {
        // Waits until the slide's offset is back to 0, so every press lands on a settled screen.
        MidletHarness.waitFor("the slide to end", () -> ((Integer) MidletHarness.field(menu, "slideOffset")) == 0);
        MidletHarness.press(key);
    }

    static void waitForMatch() throws Exception {
        // Needs both conditions: the match must be the current game, and keys must be allowed,
        // because keys are held back while a fade runs.
        MidletHarness.waitFor("the loading screen to end in the match", () -> MidletHarness.isCurrent(canvas) && GameCanvas.isInputAllowed());
    }

    static void waitForMenu(int state) throws Exception {
        // The state is checked as well, because the menu can be current while it shows a different
        // one of its screens.
        MidletHarness.waitFor("the menu's screen " + state, () -> MidletHarness.isCurrent(menu) && GameCanvas.isInputAllowed() && menu.state == state);
    }

    /** Whether the screen shows the text where the match's font draws it (anchor TOP|HCENTER): drawing it again over a copy changes nothing. */
    static boolean shows(String text, int x, int y) throws Exception {
        // Works on a copy, so nothing is drawn on the real screen.
        Image copy = Image.createImage(128, 160);
        BufferedImage pixels = (BufferedImage) ((J2SEMutableImage) copy).getImage();
        pixels.createGraphics().drawImage(MidletHarness.screen(), 0, 0, null);
        int[] before = pixels.getRGB(0, 0, 128, 160, null, 0, 128);
        ((BitmapFont) MidletHarness.field(canvas, "font")).drawString(copy.getGraphics(), text, x, y, 17);
        // Identical pixel arrays mean every pixel the font set already had that colour at that
        // spot.
        return java.util.Arrays.equals(before, pixels.getRGB(0, 0, 128, 160, null, 0, 128));
    }

    /** Sets the points and games, then lets the match's own rules judge the end of the point. */
    static void endPoint(int player, int opponent, int playerGames, int opponentGames) throws Exception {
        match.playerPoints = player;
        match.opponentPoints = opponent;
        match.playerGames = playerGames;
        match.opponentGames = opponentGames;
        // Cleared before the state change, as in every test that forces the end of a point.
        MidletHarness.setField(canvas, "gameChecked", false);
        // Written last, after the whole score is in place, so the canvas judges only a complete
        // score.
        TennisMatchCanvas.gameState = 3;
    }

    @Test
    public void a_startGameLeadsThroughHistoryLocationAndPlayerToTheMatch() throws Exception {
        // Start Game is highlighted here, as startAtMenu leaves the menu.
        MidletHarness.press("SELECT");
        assertEquals("the history pages", 111, menu.state);
        MidletHarness.press("DOWN");
        assertEquals(1, MidletHarness.field(menu, "subPage"));
        MidletHarness.press("UP");
        assertEquals(0, MidletHarness.field(menu, "subPage"));
        MidletHarness.press("SELECT");
        assertEquals("the location choice", 108, menu.state);
        // LEFT from location 0 wraps to 2, and then two RIGHT presses go from 2 to 0 to 1; three
        // locations in all.
        slideThenPress("LEFT");
        assertEquals("LEFT wraps to the last location", 2, GameMenuScreen.selectedLocation);
        slideThenPress("RIGHT");
        slideThenPress("RIGHT");
        assertEquals(1, GameMenuScreen.selectedLocation);
        slideThenPress("SELECT");
        assertEquals("the player choice", 109, menu.state);
        slideThenPress("RIGHT");
        // RIGHT from player 0 selects player 1.
        assertEquals(1, GameMenuScreen.selectedPlayer);
        slideThenPress("SELECT");
        assertEquals("the versus screen", 110, menu.state);
        assertEquals("the quarter final first", 0, GameLoop.round);
        int[] opponents = GameMenuScreen.opponents;
        assertEquals(3, opponents.length);
        // Each opponent must differ from the chosen player and from every earlier opponent.
        for (int i = 0; i < 3; i++) {
            assertNotEquals(GameMenuScreen.selectedPlayer, opponents[i]);
            for (int j = 0; j < i; j++)
                assertNotEquals("three different opponents", opponents[j], opponents[i]);
        }
        slideThenPress("SELECT");
        // worker is read straight after the press, while the loading screen is up.
        assertNotNull("FIRE shows the loading screen, whose loader loads the match", MidletHarness.field(JurassicTennis_N40_128_160.loading, "worker"));
        waitForMatch();
        // Waits for pixel (2, 2) to show the court colour this test expects for the chosen
        // location.
        MidletHarness.waitFor("the location's court", () -> (MidletHarness.screen().getRGB(2, 2) & 0xFFFFFF) == 0x226633 + 0x101000);
        // Not null, because sound is still on at this point.
        assertNotNull("the tick sound is on with the sound", GameLoop.player);
    }

    @Test
    public void b_servingPlaysAPointToItsEnd() throws Exception {
        assertEquals("the player serves first", 1, match.state);
        int serveX = match.playerX;
        // At most two serves. A fault returns to gameState 0 with state 1 for the second serve,
        // while a played point ends in gameState 2, which stops the loop.
        for (int serve = 1; serve <= 2 && TennisMatchCanvas.gameState != 2; serve++) {
            MidletHarness.press("SELECT");
            assertEquals("FIRE tosses the ball", 2, match.state);
            // The direction key is pressed only once the toss timer has run down to 1 or less.
            MidletHarness.waitFor("the toss", () -> match.stateTimer <= 1);
            MidletHarness.press("3");
            assertEquals("3 serves to the right", 2, match.direction);
            assertEquals(4, match.state);
            MidletHarness.waitFor("the end of the point or a second serve", () -> TennisMatchCanvas.gameState == 2 || (TennisMatchCanvas.gameState == 0 && match.state == 1));
        }
        assertEquals("the scorecard", 2, TennisMatchCanvas.gameState);
        assertEquals("one point played", 1, match.playerPoints + match.opponentPoints);
        // Indexing by points works because only one point has been played, so each side has 0 or 1
        // points.
        String[] points = {"00", "15"};
        // The rows differ only in y: 88 for the opponent and 115 for the player, both at x 114.
        // The condition is polled because drawing can lag behind the gameState change.
        MidletHarness.waitFor("the opponent's points on his row, the player's on the player's", () -> shows(points[match.opponentPoints], 114, 88) && shows(points[match.playerPoints], 114, 115));
        MidletHarness.press("SELECT");
        assertEquals(0, TennisMatchCanvas.gameState);
        // The next point is served from the mirrored x position.
        assertEquals("the next point is served from the other side", -serveX, match.playerX);
    }

    @Test
    public void c_deuceAndAdvantageShowTheirPopups() throws Exception {
        // With four points each, the check shows the popup with popupState 6 (deuce) before the
        // scorecard.
        endPoint(4, 4, 0, 0);
        MidletHarness.waitFor("the deuce popup", () -> TennisMatchCanvas.gameState == 1);
        assertEquals(6, MidletHarness.field(canvas, "popupState"));
        MidletHarness.waitFor("the scorecard", () -> TennisMatchCanvas.gameState == 2);
        MidletHarness.press("SELECT");
        // At 4 to 5 the popup is advantage opponent, popupState 5.
        endPoint(4, 5, 0, 0);
        MidletHarness.waitFor("the advantage popup", () -> TennisMatchCanvas.gameState == 1);
        assertEquals("advantage to the opponent", 5, MidletHarness.field(canvas, "popupState"));
        MidletHarness.waitFor("the scorecard", () -> TennisMatchCanvas.gameState == 2);
        MidletHarness.press("SELECT");
    }

    @Test
    public void d_aWonGameCountsAndTheMatchPointShows() throws Exception {
        // Four points against two is a game won by two clear points, which raises the player's
        // games from 1 to 2.
        endPoint(4, 2, 1, 0);
        MidletHarness.waitFor("the scorecard", () -> TennisMatchCanvas.gameState == 2);
        assertEquals("the game is the player's", 2, match.playerGames);
        // Games are drawn at x 85, left of the points at x 114, on the same two rows.
        MidletHarness.waitFor("the player's games on his row", () -> shows("02", 85, 115) && shows("00", 85, 88));
        assertEquals("the points start anew", 0, match.playerPoints + match.opponentPoints);
        MidletHarness.press("SELECT");
        // With two games and 40 to 0, popupState 8 (match point) shows; f_ confirms that a third
        // game ends the match.
        endPoint(3, 0, 2, 0);
        MidletHarness.waitFor("the match point popup", () -> TennisMatchCanvas.gameState == 1);
        assertEquals(8, MidletHarness.field(canvas, "popupState"));
        MidletHarness.waitFor("the scorecard", () -> TennisMatchCanvas.gameState == 2);
        MidletHarness.press("SELECT");
    }

    @Test
    public void e_pauseContinueGoesOnWithThePoint() throws Exception {
        // Whatever state the point is in when paused must be the same after continuing.
        int served = match.state;
        MidletHarness.press("ASTERISK");
        waitForMenu(1);
        // The second pause item switches the sound; it was on, so it ends off and stays off for
        // the remaining tests.
        MidletHarness.press("DOWN");
        MidletHarness.press("SELECT");
        assertFalse("Sound in the pause menu", JurassicTennis_N40_128_160.soundEnabled);
        // Back up to the first item, which continues the match.
        MidletHarness.press("UP");
        MidletHarness.press("SELECT");
        waitForMatch();
        assertEquals("the point goes on", served, match.state);
        assertEquals(0, TennisMatchCanvas.gameState);
        // Null because the sound is now off.
        assertNull("no tick sound with the sound off", GameLoop.player);
    }

    @Test
    public void f_aWonMatchLeadsToTheNextRound() throws Exception {
        // Set together with the score: 1 here for the won match, and 0 in h_ for the lost one.
        match.lastWinner = 1;
        // Two games plus a won game give the player the match, which gameState 4 marks.
        endPoint(4, 0, 2, 0);
        MidletHarness.waitFor("the end of the match", () -> TennisMatchCanvas.gameState == 4);
        assertTrue(GameLoop.stopped);
        // SELECT at the match end counts the win and stores a record that begins with the win
        // count followed by %.
        MidletHarness.press("SELECT");
        assertEquals("a win is counted", 1, JurassicTennis_N40_128_160.winCount);
        assertTrue("and saved", ScoreSubmitForm.scoreData.startsWith("1%"));
        // The next round goes through the versus screen (110) again, with round raised from 0 to
        // 1.
        waitForMenu(110);
        assertEquals("the semi final", 1, GameLoop.round);
        slideThenPress("SELECT");
        waitForMatch();
        // A sum of zero shows that all four counters were reset.
        assertEquals("a new match", 0, match.playerGames + match.opponentGames + match.playerPoints + match.opponentPoints);
    }

    @Test
    public void f_theServerWhoDropsBothTossesLosesThePoint() throws Exception {
        // The opponent is left one point from the game, so the player's double fault gives him the
        // game.
        match.opponentPoints = 3;
        match.playerHitPoint = null; // as in a first match where the player has hit no ball yet
        MidletHarness.setField(canvas, "gameChecked", false);
        // SELECT only tosses the ball and no direction key follows, so both serves go unhit; the
        // second one is the double fault.
        for (int serve = 1; serve <= 2; serve++) {
            MidletHarness.waitFor("the player's serve", () -> TennisMatchCanvas.gameState == 0 && match.state == 1);
            MidletHarness.press("SELECT");
        }
        MidletHarness.waitFor("the scorecard", () -> TennisMatchCanvas.gameState == 2);
        assertEquals("the player's double fault loses him the game", 1, match.opponentGames);
        java.util.Random random = match.random;
        // Replaced only for the opponent's serve: nextInt() always returns 1, and the original is
        // restored once the scorecard shows.
        match.random = new java.util.Random() {
            public int nextInt() {
                return 1; // the opponent never swings at his toss
            }
        };
        MidletHarness.press("SELECT");
        // The opponent serves the next game after the player served this one.
        MidletHarness.waitFor("the opponent's serve and his double fault", () -> TennisMatchCanvas.gameState == 2);
        match.random = random;
        assertEquals("the point is the player's", 1, match.playerPoints);
        // The opponent's points read 0 because a new game has begun.
        assertEquals(0, match.opponentPoints);
    }

    @Test
    public void g_pauseMainMenuStopsTheMatch() throws Exception {
        // SOFT1 also opens the pause menu.
        MidletHarness.press("SOFT1");
        waitForMenu(1);
        // The third pause item, Main Menu, stops the loop and shows the main menu (state 0).
        MidletHarness.press("DOWN");
        MidletHarness.press("DOWN");
        MidletHarness.press("SELECT");
        assertTrue(GameLoop.stopped);
        assertEquals("the main menu", 0, menu.state);
    }

    @Test
    public void h_aLostMatchLeadsToTheWins() throws Exception {
        // After g_ the menu is on its main page, so highlight returns to Start Game.
        MainMenuTest.highlight(0);
        MidletHarness.press("SELECT");
        // This press leaves the history pages for the location choice; the next three confirm the
        // location, the player and the versus screen.
        MidletHarness.press("SELECT");
        slideThenPress("SELECT");
        slideThenPress("SELECT");
        slideThenPress("SELECT");
        waitForMatch();
        match.lastWinner = 0;
        // The opponent already has two games and wins this one, so the player loses the match.
        endPoint(0, 4, 0, 2);
        MidletHarness.waitFor("the end of the match", () -> TennisMatchCanvas.gameState == 4);
        MidletHarness.press("SELECT");
        // A lost match goes to menu state 107 instead of the next round.
        waitForMenu(107);
        // Still 1, left over from the win in f_.
        assertEquals("a loss counts no win", 1, JurassicTennis_N40_128_160.winCount);
    }
}
