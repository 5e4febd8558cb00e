/*
 * Drives the game through its score flow: the end-of-tournament Wins screen, the submit prompt,
 * the country picker, the submit form and the online scorecard. The tests run in name order and
 * share one game, one form, the record store and the server's scores. Each test starts where the
 * previous one left off. For example, c needs the form left showing by b, e lists the score
 * submitted in d, and f reuses the name, email and country from earlier tests.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The submit prompt, the country picker, the form and the Global Scorecard, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {
    static GameMenuScreen menu;
    static ScoreSubmitForm form;

    @BeforeClass
    public static void startGame() throws Exception {
        // The server is started before the game, so the game's requests have somewhere to go.
        ScoreServerProcess.start();
        MidletHarness.startAtMenu();
        menu = (GameMenuScreen) JurassicTennis_N40_128_160.menu;
        // The menu's one form instance; b and f check with assertSame that this same object is
        // shown.
        form = menu.scoreSubmitter;
    }

    @AfterClass
    public static void stopServer() {
        ScoreServerProcess.stop();
    }

    /** The Wins screen that ends a tournament, then FIRE: Submit Score. */
    static void reachSubmitPrompt(int wins) throws Exception {
        JurassicTennis_N40_128_160.winCount = wins;
        // Sets the wins and jumps straight to state 107, the Wins screen; SELECT then leads to
        // state 21, the prompt.
        JurassicTennis_N40_128_160.menu.state = 107;
        MidletHarness.press("SELECT");
        assertEquals(21, JurassicTennis_N40_128_160.menu.state);
    }

    /**
     * Reads record 1 as one UTF string, laid out as wins%name&email$country+, for example "2%&$+"
     * when nothing was submitted.
     */
    static String savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("_JurassicTennis", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Waits for the form's online submission, which runs in a thread of its own, to end. */
    static void waitForTheSubmission() throws Exception {
        // Looks for a submitOnline frame on the stack of every live thread, so no handle to that
        // thread is needed.
        MidletHarness.waitFor("the submission to end", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("submitOnline"))));
    }

    @Test
    public void a_noSavesTheWinsAndReturnsToTheMenu() throws Exception {
        reachSubmitPrompt(2);
        // POUND answers no, which saves the wins with empty name, email and country.
        MidletHarness.press("POUND");
        assertEquals(0, menu.state);
        assertEquals("2%&$+", savedRecord());
        // Parsing the saved string back must restore the same win count.
        JurassicTennis_N40_128_160.parseSettings(savedRecord());
        assertEquals("the wins read back", 2, JurassicTennis_N40_128_160.winCount);
    }

    @Test
    public void b_countryPickerChoosesTheFormsCountry() throws Exception {
        reachSubmitPrompt(3);
        // ASTERISK answers yes and opens the country picker, state 22.
        MidletHarness.press("ASTERISK");
        assertEquals(22, menu.state);
        // The pixel at (6, 80) turns yellow once the picker's arrows are drawn, so key presses
        // before then could be lost.
        MidletHarness.waitFor("the picker's arrows", () -> (MidletHarness.screen().getRGB(6, 80) & 0xFFFFFF) == 0xFFFF00);
        MidletHarness.press("UP");
        assertEquals("UP wraps to the group's last", "other", countryShown());
        MidletHarness.press("LEFT");
        assertEquals("LEFT wraps to the last group", "Zambia", countryShown());
        MidletHarness.press("RIGHT");
        MidletHarness.press("RIGHT");
        MidletHarness.press("RIGHT");
        MidletHarness.press("DOWN");
        assertEquals("Canada", countryShown());
        MidletHarness.press("SELECT");
        assertSame(form, MidletHarness.display().getCurrent());
        assertEquals("Canada", form.countryField.getString());
        assertEquals("the canvas comes back at the main menu", 0, menu.state);
    }

    static String countryShown() throws Exception {
        // Reads the private picker table and its two indexes through reflection.
        String[][] countries = (String[][]) MidletHarness.field(GameMenuScreen.class, "countries");
        return countries[(Integer) MidletHarness.field(menu, "countryIndex")][(Integer) MidletHarness.field(menu, "countryOptionIndex")];
    }

    @Test
    public void c_okWithoutANameAlertsAndStaysOnTheForm() throws Exception {
        // SOFT2 is the form's OK; the name and email are still empty here.
        MidletHarness.press("SOFT2");
        Alert alert = (Alert) MidletHarness.display().getCurrent();
        assertEquals("Name and email can not be null", alert.getString());
        // Passes once the alert has gone and the form is current again.
        MidletHarness.waitFor("the form again", () -> MidletHarness.display().getCurrent() == form);
    }

    @Test
    public void d_okSubmitsTheScoreAndReturnsToTheMenu() throws Exception {
        form.nameField.setString("Ann Lee");
        form.emailField.setString("ann@example.org");
        MidletHarness.press("SOFT2");
        MidletHarness.waitFor("the game at the main menu", () -> MidletHarness.display().getCurrent() == ((JurassicTennis_N40_128_160) org.microemu.MIDletBridge.getCurrentMIDlet()).canvas);
        // The record is read only after the submission thread has ended.
        waitForTheSubmission();
        assertEquals("3%Ann Lee&ann@example.org$Canada+", savedRecord());
    }

    @Test
    public void e_globalScorecardListsTheSubmittedScore() throws Exception {
        MainMenuTest.highlight(3);
        MidletHarness.press("SELECT");
        assertEquals(105, menu.state);
        MidletHarness.press("POUND");
        assertEquals("# goes back", 0, menu.state);
        MidletHarness.press("SELECT");
        MidletHarness.press("ASTERISK");
        assertEquals(20, menu.state);
        // Ten rows come back even with one score; the empty places read "rank - 0".
        String[] rows = (String[]) MidletHarness.field(menu, "onlineScores");
        assertEquals(10, rows.length);
        // The space in the submitted name shows as an underscore in the row.
        assertEquals("1 Ann_Lee 3", rows[0]);
        assertEquals("10 - 0", rows[9]);
        for (int i = 0; i < 6; i++)
            MidletHarness.press("DOWN");
        // Six DOWN presses leave subPage at 5, so it stops there.
        assertEquals("paged down five rows at most", 5, MidletHarness.field(menu, "subPage"));
        MidletHarness.press("SELECT");
        assertEquals(0, menu.state);
    }

    @Test
    public void f_aSecondScoreIsSubmittedThroughTheSameForm() throws Exception {
        reachSubmitPrompt(4);
        MidletHarness.press("ASTERISK");
        // The picker still holds Canada from b, so SELECT fills that in again.
        MidletHarness.press("SELECT");
        assertSame(form, MidletHarness.display().getCurrent());
        // The name field is again the form's first item.
        assertSame("the fields are back", form.nameField, form.get(0));
        // The name and email kept from d let OK submit without an alert.
        MidletHarness.press("SOFT2");
        MidletHarness.waitFor("the game", () -> MidletHarness.display().getCurrent() instanceof GameCanvas);
        waitForTheSubmission();
        assertEquals("4%Ann Lee&ann@example.org$Canada+", savedRecord());
    }
}
