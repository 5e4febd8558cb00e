/*
 * Exercises the online score jobs while the HTTP proxy points either at a port with nothing
 * listening or at a HeldRequest that answers only when told to. The proxy is set before the MIDlet
 * starts. The class fixes no test order, so both tests that use a slow server point the proxy back
 * at an unused port at their end, leaving the server unreachable for the other tests. Reaching the
 * prompt and reading the saved record go through ScoresTest helpers.
 */
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The score jobs when the score server can't be reached, and when it is slow. */
public class ScoresOfflineTest {
    static GameMenuScreen menu;

    @BeforeClass
    public static void startGame() throws Exception {
        ScoreServerProcess.useNoServer();
        MidletHarness.startAtMenu();
        menu = (GameMenuScreen) JurassicTennis_N40_128_160.menu;
    }

    /** The Wins screen, Yes to submitting, the first country, then the form's name and email. */
    static ScoreSubmitForm fillTheForm(int wins, String name, String email) throws Exception {
        ScoresTest.reachSubmitPrompt(wins);
        MidletHarness.press("ASTERISK");
        MidletHarness.press("SELECT");
        ScoreSubmitForm form = menu.scoreSubmitter;
        // The form's fields are set directly instead of being typed on the keypad.
        form.nameField.setString(name);
        form.emailField.setString(email);
        return form;
    }

    @Test
    public void failedSubmissionSaysSoAndCancelReturnsToTheGame() throws Exception {
        ScoreSubmitForm form = fillTheForm(1, "Bo", "bo@example.org");
        MidletHarness.press("SOFT2");
        // String.valueOf turns a null text into "null", so the check cannot throw; a single item
        // shows that the message replaced the form's fields.
        MidletHarness.waitFor("the failure", () -> form.size() == 1 && String.valueOf(((StringItem) form.get(0)).getText()).startsWith("Connection Failed"));
        ScoresTest.waitForTheSubmission();
        // The record is saved in the format count%name&email$country+ even though the upload
        // failed.
        assertEquals("the score is saved all the same", "1%Bo&bo@example.org$Algeria+", ScoresTest.savedRecord());
        MidletHarness.press("SOFT1");
        // SOFT1 cancels the form and brings back the game canvas at the main menu.
        MidletHarness.waitFor("the game at the main menu", () -> MidletHarness.display().getCurrent() instanceof GameCanvas && menu.state == 0);
    }

    @Test
    public void globalScorecardSaysTheServerCantBeReached() throws Exception {
        MainMenuTest.highlight(3);
        MidletHarness.press("SELECT");
        MidletHarness.press("ASTERISK");
        // State 20 is reached at once, before the server has given any answer.
        assertEquals(20, menu.state);
        MidletHarness.waitFor("the message, in place of the notice", ScoresOfflineTest::showsStatusLines);
        MidletHarness.press("SELECT");
        assertEquals(0, menu.state);
    }

    static boolean showsStatusLines() {
        // White somewhere in the band from y 50 to 74, and none at pixel (9, 40) or in the band
        // from y 112 to 124.
        return whiteIn(10, 50, 118, 75) && !whiteIn(9, 40, 10, 41) && !whiteIn(10, 112, 118, 125);
    }

    @Test
    public void globalScorecardWaitsForASlowServerThenListsTheRowsItSends() throws Exception {
        ScoreServerProcess.HeldRequest server = new ScoreServerProcess.HeldRequest("1 \\u0141ucja 4~~2 Bo 1");
        MainMenuTest.highlight(3);
        MidletHarness.press("SELECT");
        MidletHarness.press("ASTERISK");
        assertEquals("the scorecard's screen, while the server is slow", 20, menu.state);
        MidletHarness.waitFor("the wait message", ScoresOfflineTest::showsStatusLines);
        server.answer.countDown();
        // A white pixel at (9, 100) marks the list's box.
        MidletHarness.waitFor("two rows, one with a letter the font lacks, in the list's box", () -> whiteIn(9, 100, 10, 101));
        // The stored row holds the escape already turned into its character.
        assertEquals("1 \u0141ucja 4", ((String[]) MidletHarness.field(menu, "onlineScores"))[0]);
        MidletHarness.press("SELECT");
        assertEquals(0, menu.state);
        ScoreServerProcess.useNoServer();
    }

    @Test
    public void cancelWhileASlowServerTakesTheScoreReturnsToTheGame() throws Exception {
        ScoreServerProcess.HeldRequest server = new ScoreServerProcess.HeldRequest("OK");
        fillTheForm(2, "Cy", "cy@example.org");
        MidletHarness.press("SOFT2");
        // Cancel is pressed right after submitting, while the server still holds the request.
        MidletHarness.press("SOFT1");
        MidletHarness.waitFor("the game", () -> MidletHarness.display().getCurrent() instanceof GameCanvas);
        assertFalse("Cancel is taken while the server still holds the score", server.answered);
        server.answer.countDown();
        // hungUp counts down only when a read after the answer returns -1, meaning the game has
        // closed the connection.
        assertTrue("the game hangs up once the score is taken", server.hungUp.await(5, TimeUnit.SECONDS));
        ScoresTest.waitForTheSubmission();
        // The record is saved even though the form was cancelled.
        assertEquals("2%Cy&cy@example.org$Algeria+", ScoresTest.savedRecord());
        ScoreServerProcess.useNoServer();
    }

    static boolean whiteIn(int left, int top, int right, int bottom) {
        // The right and bottom bounds are exclusive.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if ((MidletHarness.screen().getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF)
                    return true;
        return false;
    }
}
