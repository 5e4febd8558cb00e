/*
 * Runs the game's front-end menus as one state machine. The inherited state field picks both the
 * drawing routine in renderCurrentState and the key handler in handleKeyInput, and each handler
 * moves on by assigning state. States 0 and 1 are the main and pause menus, whose rows in
 * menuOrder map cursor positions to action codes. Sub-screens save previousState so that their
 * header can repeat the chosen label. A new game runs history page, location select, player
 * select, versus screen, then the match canvas, while the win count screen leads to score
 * submission and a country picker. loadResources must run before any drawing or sound toggle, and
 * unloadResources releases images and the shared intro music before the match takes over.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Screen object handed to GameCanvas; the choices it gathers (player, location, opponents) are
 * published through public static fields.
 */
public final class GameMenuScreen extends Game {
	/**
	 * The index in this array is the action code handled by handleMenuAction. Entry 2 is rewritten
	 * by updateSoundState, so the contents change at run time even though the reference is final.
	 */
	private static final String[] menuLabels = new String[]
		{"Start Game", "Instructions", "Sound OFF", "Top Score", "Global Scorecard", "About Brightplay", "Continue", "Main Menu", "Exit"};
	/**
	 * Row 0 holds the main menu actions and row 1 the pause menu. The row is chosen by state, so
	 * only states 0 and 1 may index it; for example, main menu cursor 3 maps to action 4, Global
	 * Scorecard.
	 */
	private int[][] menuOrder = new int[][] 
		{/* Main Menu */new int[] {0, 1, 2, 4, 5, 8}, /* Pause */new int[] {6, 2, 7, 8}};
	/**
	 * Three pages for the instructions screen, indexed by subPage 0 to 2. A page break can fall
	 * mid-sentence, as between pages 0 and 1.
	 */
	private static final String[] helpTexts = new String[]
		{"To serve, press Joystick/5 to toss the ball in the air, then\n" +
				"-Press Joystick/5 to serve the ball towards the center of the court.\n" +
				"-Press 1 to serve towards the left", "sideline\n" + 				"-Press 3 to serve towards the right sideline", "To play shots-\n" +
				"-Press Joystick/5 to hit towards the center of the court.\n" +
				"-Press 1 to hit towards the left sideline.\n" +
				"-Press 3 to hit towards the right sideline."
		};
	private Image background; // Background for the main menu
	private Image buttonImage; // Button graphic for menu items
	private Image[] playerNameImages; // Player name graphics used in different menus
	private Image[] playerNameHighlights; // Player name highlight versions of the graphics
	private Image[] locationSelectImages; // Location graphics shown during location selection
	private Image[] setImages; // Set (round) label graphics for locations
	private Image arrowLeft; // Left arrow used on selection screens
	private Image arrowRight; // Right arrow used on selection screens
	private Image choosePlayerTitle; // Header for player selection
	private Image selectLocationTitle; // Header for location selection
	private Image quarterFinalBadge; // Badge for quarterfinal stage
	private Image semiFinalBadge; // Badge for semifinal stage
	private Image finalBadge; // Badge for final stage
	private Image vsImage; // "VS." intro graphic
	private Image arrowImage; // Scrolling arrow used for text navigation
	private Label[] menuItems; // Menu item labels for the active screen
	/**
	 * Only slots 0 and 1 are read, indexed by state in the menus or by previousState in
	 * drawHeader, so each menu keeps its own cursor.
	 */
	private int[] cursorPositions; // Current cursor index for each menu page
	private int previousState; // Previous state before entering a sub-screen
	/**
	 * Shared by the instructions, history and global score screens. Each resets it to 0 when left
	 * with FIRE, so the next of these screens starts on its first page.
	 */
	private int subPage; // Current page indicator within sub-screens
	/**
	 * Index into locationSelectImages and setImages. It is static, so the choice survives
	 * unloadResources and carries over to the next game.
	 */
	public static int selectedLocation; // Selected tournament location
	/**
	 * Index into both player name image arrays. It is static, so it persists across unloads.
	 */
	public static int selectedPlayer; // Selected player profile
	private BitmapFont font; // Primary bitmap font
	private JurassicTennis_N40_128_160 midlet; // Reference to the MIDlet
	private boolean busy; // Guard flag used during transitions
	/**
	 * Two color pairs passed to BitmapFont. The code uses page 0 for headings and the highlighted
	 * menu item, and page 1 for body text.
	 */
	private static final int[][] fontColors = new int[][] {new int[] {0xff0000, 0xff0000}, new int[] {0xffffff, 0xffffff}}; // Font palette colors
	/**
	 * Three opponents, one per round, read with GameLoop.round as index on the versus screen.
	 */
	public static int[] opponents; // Random opponent indices for VS screen
	/**
	 * Written by the fetch thread started in handleRetrieveInput. While it is null or empty,
	 * statusLines are drawn instead of a table.
	 */
	private String[] onlineScores; // Fetched top scores from the server
	private String[] statusLines; // Status lines while loading scores
	public ScoreSubmitForm scoreSubmitter; // Form for submitting scores
	private int countryIndex; // Current country group index in submit flow
	private int countryOptionIndex; // Selected country within the group
	/**
	 * Pixel shift of the animated row. While it is nonzero, selection keys are ignored, and each
	 * draw halves it toward 0.
	 */
	private int slideOffset; // Animated sliding offset for selections
	/**
	 * Countries grouped by initial letter, one group per LEFT or RIGHT step. Every group ends with
	 * "other", so each group has at least one choice.
	 */
	private static final String[][] countries = new String[][] 
		{new String[] {"Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other"}, 
		 new String[] {"Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other"}, 
		 new String[] {"Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other"}, new String[] {"Denmark", "other"},
		 new String[] {"Ecuador", "Egypt", "Estonia", "Ethiopia", "other"}, new String[] {"Finland", "France", "other"},
		 new String[] {"Germany", "Ghana", "Greece", "other"}, new String[] {"Hong Kong", "Hungary", "other"},
		 new String[] {"India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other"}, new String[] {"Jamaica", "Japan", "Jordan", "other"},
		 new String[] {"Kazakhstan", "Kenya", "Kuwait", "other"}, new String[] {"Latvia", "Lebanon", "Libya", "Lithuania", "other"},
		 new String[] {"Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other"},
		 new String[] {"Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other"}, new String[] {"Oman", "other"},
		 new String[] {"Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other"}, new String[] {"Qatar", "other"},
		 new String[] {"Romania", "Russia", "other"}, new String[] {"Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other"},
		 new String[] {"Taiwan", "Tanzania", "Thailand", "Turkey", "other"}, new String[] {"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other"},
		 new String[] {"Venezuela", "Vietnam", "other"}, new String[] {"other"}, new String[] {"other"}, new String[] {"Yemen", "other"}, new String[] {"Zambia", "Zimbabwe", "other"}};
	private WrappedText textBox; // Wrapped text renderer for paragraphs

	/**
	 * Only helpers are built here. Images, labels and the font arrive in loadResources, which must
	 * run before any draw.
	 */
	public GameMenuScreen(JurassicTennis_N40_128_160 midlet) {
		scoreSubmitter = new ScoreSubmitForm(midlet);
		this.midlet = midlet;
		textBox = WrappedText.create(118);
	}

	@Override
	public final void renderCurrentState(Graphics g) {
		// The background is drawn first for every state, so each screen paints over it.
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (state) {
			case 1 :
			case 0 :
				drawMainMenu(g);
				break;
			case 20 :
				drawGlobalScores(g);
				break;
			case 21 :
				drawSubmitPrompt(g);
				break;
			case 22 :
				drawCountryPicker(g);
				break;
			case 102 :
				drawInstructions(g);
				break;
			case 104 :
				drawTopScores(g);
				break;
			case 105 :
				drawScorecardNotice(g);
				break;
			case 106 :
				drawFuguInfo(g);
				break;
			case 107 :
				drawWinCount(g);
				break;
			case 108 :
				drawLocationSelect(g);
				break;
			case 109 :
				drawPlayerSelect(g);
				break;
			case 110 :
				drawVersusScreen(g);
				break;
			case 111 :
				drawHistoryPage(g);
			default :
		}
	}

	@Override
	public final void handleKeyInput(int key) {
		switch (state) {
			case 1 :
			case 0 :
				moveMenuCursor(key);
				break;
			case 20 :
				handleGlobalScorePaging(key);
				break;
			case 21 :
				handleSubmitChoice(key);
				break;
			case 22 :
				handleCountryInput(key);
				break;
			case 102 :
				handleInstructionsInput(key);
				break;
			case 104 :
				handleTopScoreInput(key);
				break;
			case 105 :
				handleRetrieveInput(key);
				break;
			case 106 :
				handleBackKey(key);
				break;
			case 107 :
				handleWinInput(key);
				break;
			case 108 :
				handleLocationSelectInput(key);
				break;
			case 109 :
				handlePlayerSelectInput(key);
				break;
			case 110 :
				handleStartGame(key);
				break;
			case 111 :
				handleConfirmInput(key);
			default :
		}
	}

	@Override
	public final void onKeyReleased(int key) {
	}

	@Override
	public final void loadResources() {
		cursorPositions = new int[4];
		menuItems = new Label[menuLabels.length];
		// Labels are built in menuLabels order, so a menuItems index equals its action code.
		for (int i = 0; i < menuItems.length; i++ )
			menuItems[i] = new Label(menuLabels[i]);
		arrowLeft = GameUtil.loadImage("/graphics/arr-l.png");
		arrowRight = GameUtil.loadImage("/graphics/arr-r.png");
		background = GameUtil.loadImage("/graphics/menubg.png");
		buttonImage = GameUtil.loadImage("/graphics/btn.png");
		quarterFinalBadge = GameUtil.loadImage("/graphics/qtr.png");
		semiFinalBadge = GameUtil.loadImage("/graphics/semi.png");
		finalBadge = GameUtil.loadImage("/graphics/final.png");
		setImages = new Image[3];
		for (int i = 0; i < setImages.length; i++ )
			setImages[i] = GameUtil.loadImage("/graphics/s" + (i + 1) + ".png");
		playerNameImages = new Image[4];
		playerNameHighlights = new Image[4];
		locationSelectImages = new Image[3];
		for (int i = 1; i <= locationSelectImages.length; i++ )
			locationSelectImages[i - 1] = GameUtil.loadImage("/graphics/L" + i + "_select.png");

		// Index i-1 matches selectedPlayer. The a-suffixed file fills playerNameImages, and the
		// other file fills the highlight array.
		for (int i = 1; i <= playerNameImages.length; i++ ) {
			playerNameImages[i - 1] = GameUtil.loadImage("/graphics/name/n_0" + i + "a.png");
			playerNameHighlights[i - 1] = GameUtil.loadImage("/graphics/name/n_0" + i + ".png");
		}

		vsImage = GameUtil.loadImage("/graphics/vs.png");
		selectLocationTitle = GameUtil.loadImage("/graphics/select_location.png");
		choosePlayerTitle = GameUtil.loadImage("/graphics/choose_player.png");
		arrowImage = GameUtil.loadImage("/text/arrow.png");
		// On failure the exception is only printed and font stays null.
		try {
			font = BitmapFont.create("/text/text_N60.fnt", fontColors);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// The intro music player is shared with IntroScreen and created only when absent, so a
		// track already playing keeps going. Loop count -1 repeats it indefinitely.
		if (IntroScreen.introMusic == null) {
			IntroScreen.introMusic = GameUtil.createPlayer("/sound/intro.mid", IntroScreen.introMusic);
			IntroScreen.introMusic.setLoopCount(-1);
		}
		// Called last because it writes menuItems[2], which must already exist.
		updateSoundState();
	}

	@Override
	public final void unloadResources() {
		cursorPositions = null;
		background = null;
		buttonImage = null;
		arrowImage = null;
		playerNameHighlights = null;
		playerNameImages = null;
		locationSelectImages = null;
		setImages = null;
		choosePlayerTitle = null;
		selectLocationTitle = null;
		arrowLeft = null;
		arrowRight = null;
		vsImage = null;
		finalBadge = null;
		semiFinalBadge = null;
		quarterFinalBadge = null;
		menuItems = null;
		font = null;
		// The player is stopped only if started, then closed. Clearing the static lets the next
		// loadResources or sound toggle build a fresh player.
		if (IntroScreen.introMusic != null) {
			if (IntroScreen.introMusic.getState() == Player.STARTED) {
				try {
					IntroScreen.introMusic.stop();
				} catch (MediaException ex) {
					ex.printStackTrace();
				}
			}
			IntroScreen.introMusic.close();
			IntroScreen.introMusic = null;
		}
	}

	/**
	 * Every branch that opens a sub-screen first saves previousState, so drawHeader can show the
	 * label that was picked.
	 */
	private void handleMenuAction(int action) {
		switch (action) {
			case 6 :
				// The screen is captured before unloadResources nulls the images. Its gray copy
				// becomes the loading screen backdrop while the match resumes without restarting.
				Image screenshot = snapshot();
				unloadResources();
				JurassicTennis_N40_128_160.loading.background = GameUtil.toGrayscale(screenshot);
				GameCanvas.setScreen(JurassicTennis_N40_128_160.match, true, false, true);
				break;
			case 5 :
				previousState = state;
				state = 106;
				break;
			// Main Menu from the pause menu stops the match and returns to state 0, whose cursor
			// slot keeps its old position.
			case 7 :
				((TennisMatchCanvas)JurassicTennis_N40_128_160.match).stopMatch();
				state = 0;
				break;
			case 2 :
				toggleSound();
				break;
			case 8 :
				try {
					midlet.destroyApp(true);
				} catch (MIDletStateChangeException ex) {
					ex.printStackTrace();
				}
				break;
			case 1 :
				previousState = state;
				textBox.wrap(null, font, helpTexts[0]);
				state = 102;
				break;
			// Start Game goes first to the history page (111), whose FIRE leads on to location
			// select.
			case 0 :
				state = 111;
				break;
			case 4 :
				previousState = state;
				state = 105;
				break;
			case 3 :
				previousState = state;
				state = 104;
				break;
		}
	}

	private void moveMenuCursor(int key) {
		if (key == Canvas.DOWN || key == Canvas.UP) {
			// The old item is disarmed before the cursor moves and the new one armed after, so
			// exactly one item is armed.
			menuItems[menuOrder[state][cursorPositions[state]]].arm(false, 4);
			// The length is added before stepping so the modulo stays non-negative: with 6 items
			// at 0, UP gives (0+6-1)%6 = 5, the last item.
			cursorPositions[state] += menuOrder[state].length;
			cursorPositions[state] = (cursorPositions[state] + (key == Canvas.DOWN ? 1 : -1)) % menuOrder[state].length;
			menuItems[menuOrder[state][cursorPositions[state]]].arm(true, 4);
		} else if (key == Canvas.FIRE)
			handleMenuAction(menuOrder[state][cursorPositions[state]]);
	}

	private void drawMainMenu(Graphics g) {
		// The pause menu (state 1) is drawn 35 pixels lower than the main menu.
		int offset = state == 1 ? 35 : 0;
		for (int i = 0; i < menuOrder[state].length; i++ ) {
			if (i != cursorPositions[state])
				font.setPage(1);
			else
				font.setPage(0);
			// Rows are 20 px apart from y 10, with the button image 2 px above its text; the
			// cursor row alone uses font page 0.
			g.drawImage(buttonImage, 64, offset + 10 + i * 20 - 2, Graphics.TOP | Graphics.HCENTER);
			menuItems[menuOrder[state][i]].draw(g, font, 64, offset + 10 + i * 20, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawHeader(Graphics g) {
		g.drawImage(buttonImage, 64, 8, Graphics.TOP | Graphics.HCENTER);
		font.setPage(0);
		// Requires previousState to be 0 or 1. It reads that menu's cursor to repeat the chosen
		// label, for example Instructions.
		font.drawStringWithSpacing(g, menuLabels[menuOrder[previousState][cursorPositions[previousState]]], 64, 10, Graphics.TOP | Graphics.HCENTER, 1);
	}

	private void handleCountryInput(int key) {
		switch (key) {
			case Canvas.LEFT :
				// LEFT from the first group wraps to the last. The option resets because groups
				// differ in length, and an old index could run past a shorter group.
				countryIndex = countryIndex <= 0 ? countryIndex + (countries.length - 1) : countryIndex - 1;
				countryOptionIndex = 0;
				break;
			case Canvas.RIGHT :
				countryIndex = countryIndex >= countries.length - 1 ? 0 : countryIndex + 1;
				countryOptionIndex = 0;
				break;
			case Canvas.FIRE :
				// The chosen name is stored globally and copied into the form's country field, and
				// the form replaces this canvas on the display. State 0 means the menu shows
				// whenever this canvas is displayed again.
				JurassicTennis_N40_128_160.playerCountry = countries[countryIndex][countryOptionIndex];
				scoreSubmitter.countryField.setString(JurassicTennis_N40_128_160.playerCountry);
				Display.getDisplay(midlet).setCurrent(scoreSubmitter);
				state = 0;
				break;
			case Canvas.UP :
				// UP at option 0 of a 7-entry group moves to 6, that group's "other".
				countryOptionIndex = countryOptionIndex <= 0 ? countryOptionIndex + (countries[countryIndex].length - 1) : countryOptionIndex - 1;
				break;
			case Canvas.DOWN :
				countryOptionIndex = countryOptionIndex >= countries[countryIndex].length - 1 ? 0 : countryOptionIndex + 1;
				break;
		}
	}

	private void drawCountryPicker(Graphics g) {
		font.setPage(0);
		font.drawString(g, "Country", 64, 10, Graphics.TOP | Graphics.HCENTER);
		font.setPage(1);
		font.drawString(g, countries[countryIndex][countryOptionIndex], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(arrowLeft, 4, 80, Graphics.VCENTER | Graphics.LEFT);
		g.drawImage(arrowRight, 124, 80, Graphics.VCENTER | Graphics.RIGHT);
		// The two calls pass frames 0 and 1 of arrowImage, above and below the centred country
		// name.
		GameUtil.drawImageAnchored(g, 64, 66, Graphics.BOTTOM | Graphics.HCENTER, 0, arrowImage);
		GameUtil.drawImageAnchored(g, 64, 94, Graphics.TOP | Graphics.HCENTER, 1, arrowImage);
	}

	private void toggleSound() {
		JurassicTennis_N40_128_160.soundEnabled = !JurassicTennis_N40_128_160.soundEnabled;
		updateSoundState();
	}

	private void updateSoundState() {
		if (JurassicTennis_N40_128_160.soundEnabled) {
			// The label names the action the item would perform, so with sound on it reads SOUND
			// OFF. menuLabels is also updated because drawHeader reads it.
			menuItems[2].text = "Sound OFF".toUpperCase();
			menuLabels[2] = "Sound OFF".toUpperCase();
			if (IntroScreen.introMusic == null) {
				IntroScreen.introMusic = GameUtil.createPlayer("/sound/intro.mid", IntroScreen.introMusic);
				IntroScreen.introMusic.setLoopCount(-1);
			}
			// Playback starts only from PREFETCHED. Since stop returns a Player to PREFETCHED,
			// toggling sound off and on resumes the same track.
			if (IntroScreen.introMusic.getState() == Player.PREFETCHED) {
				try {
					IntroScreen.introMusic.start();
				} catch (MediaException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			menuItems[2].text = "Sound ON".toUpperCase();
			menuLabels[2] = "Sound ON".toUpperCase();
			// A null check is needed because unloadResources may have cleared the shared player.
			if (IntroScreen.introMusic != null && IntroScreen.introMusic.getState() == Player.STARTED) {
				try {
					IntroScreen.introMusic.stop();
				} catch (MediaException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void drawInstructions(Graphics g) {
		drawHeader(g);
		font.setPage(1);
		textBox.draw(g, font, 64, 30, Graphics.TOP | Graphics.HCENTER, 1);
		// the middle page shows both arrows
		if (subPage == 1)
			GameUtil.drawImageAnchored(g, 96, 140, Graphics.TOP | Graphics.HCENTER, 1, arrowImage);
		else if (subPage == 0) {
			// On the first page only the lower arrow is drawn, since there is nothing before it.
			GameUtil.drawImageAnchored(g, 96, 140, Graphics.TOP | Graphics.HCENTER, 1, arrowImage);
			return;
		}
		// Reached for pages 1 and 2; the last page shows only this upper arrow.
		GameUtil.drawImageAnchored(g, 96, 138, Graphics.BOTTOM | Graphics.HCENTER, 0, arrowImage);
	}

	/**
	 * UP and DOWN keep subPage within 0 to 2, the range of helpTexts, and re-wrap the new page on
	 * each step. FIRE resets subPage to 0 to match the page 0 wrap done on the next visit.
	 */
	private void handleInstructionsInput(int key) {
		if (key == Canvas.FIRE) {
			state = 0;
			subPage &= 0;
		} else if (key == Canvas.UP) {
			if (subPage > 0) {
				subPage-- ;
				textBox.wrap(null, font, helpTexts[subPage]);
			}
		} else if (key == Canvas.DOWN) {
			if (subPage < 2) {
				subPage++ ;
				textBox.wrap(null, font, helpTexts[subPage]);
			}
		}
	}

	private void drawFuguInfo(Graphics g) {
		drawHeader(g);
		font.setPage(1);
		font.drawString(g, "Did you know that Fugu", 64, 22, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "is a delicacy? Now ", 64, 31, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "experience the same", 64, 42, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "heart pounding but yet", 64, 53, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "deliciously prepared", 64, 64, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "menu of games", 64, 75, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "@ www.brightplay.example. ", 64, 86, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "What r u waiting for?", 64, 97, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "Get Hooked!", 64, 108, Graphics.TOP | Graphics.HCENTER);
	}

	private void handleBackKey(int key) {
		if (key == Canvas.FIRE)
			state = 0;
	}

	/**
	 * Two pages selected by subPage 0 or 1. Page 0 draws its arrow below at y 147, and page 1
	 * draws it above.
	 */
	private void drawHistoryPage(Graphics g) {
		font.setPage(1);
		if (subPage == 0) {
			font.drawString(g, "Unknown to most, tennis", 64, 10, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "traces back its roots", 64, 20, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "to a prehistoric age.", 64, 30, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "Our early ancestors,", 64, 40, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "not known for their", 64, 50, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "table manners, played", 64, 60, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "tennis to settle", 64, 70, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "disputes involving", 64, 80, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "dinner, with the", 64, 90, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "winner being awarded", 64, 100, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "a giant T-Rex steak.", 64, 110, Graphics.TOP | Graphics.HCENTER);
			GameUtil.drawImageAnchored(g, 100, 147, Graphics.TOP | Graphics.HCENTER, 1, arrowImage);
		} else if (subPage == 1) {
			font.drawString(g, "Matches were tough and", 64, 10, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "played under extreme", 64, 20, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "conditions and disputes", 64, 30, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "with the match referee", 64, 40, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "generally ending with", 64, 50, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "the player being eaten", 64, 60, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "(the referee's were", 64, 70, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "meat eating dinosaurs)", 64, 80, Graphics.TOP | Graphics.HCENTER);
			GameUtil.drawImageAnchored(g, 100, 145, Graphics.BOTTOM | Graphics.HCENTER, 0, arrowImage);
		}
	}

	/**
	 * FIRE moves on to location select and resets subPage; DOWN and UP only switch between pages 0
	 * and 1.
	 */
	private void handleConfirmInput(int key) {
		if (key == Canvas.FIRE) {
			state = 108;
			subPage &= 0;
		} else if (key == Canvas.DOWN) {
			if (subPage == 0)
				subPage |= 1;
		} else if (key == Canvas.UP) {
			if (subPage == 1)
				subPage &= 0;
		}
	}

	private void drawScorecardNotice(Graphics g) {
		drawHeader(g);
		font.setPage(1);
		font.drawString(g, "Retrieval of Global", 64, 45, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "Scorecard will depend", 64, 55, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "carrier networks and", 64, 65, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "handset compatibility.", 64, 75, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "Continue(*)", 10, 115, Graphics.TOP | Graphics.LEFT);
		font.drawString(g, "Back(#)", 118, 115, Graphics.TOP | Graphics.RIGHT);
	}

	private void handleRetrieveInput(int key) {
		// The star key or key code -6 matches the "Continue(*)" hint drawn on this screen.
		if (key == Canvas.KEY_STAR || key == -6) {
			// Status text is set before switching to state 20, so the first frame already has
			// lines to show.
			statusLines = new String[]
				{"Please wait while ", "retrieving online scores..."};
			// Cleared so that results from an earlier visit are not shown while the new fetch
			// runs.
			onlineScores = null;
			state = 20;
			// the fetch blocks, so it runs beside the screen that shows the wait
			new Thread() {
				public void run() {
					// The player name and email are encoded with ScoreSubmitForm.encode before
					// they go into the query string.
					onlineScores = GameUtil.fetchLines("http://www.brightplay.example/backend/highscore.asp?game=JurassicTennis&name_uni=" + ScoreSubmitForm.encode(JurassicTennis_N40_128_160.playerName) + "&email="
							+ ScoreSubmitForm.encode(JurassicTennis_N40_128_160.playerEmail), "~~");
					// Set after the fetch whatever its result. drawGlobalScores shows these lines
					// only when onlineScores is null or empty, so they appear only if the fetch
					// yielded no lines.
					statusLines = new String[]
						{"Couldn't retrieve", "data from the server."};
				}
			}.start();
		} else if (key == Canvas.KEY_POUND || key == -7)
			state = 0;
	}

	private void drawTopScores(Graphics g) {
		// A white rectangle with a black one inset by 2 px leaves a 2-pixel white frame, and the
		// table lines are drawn in white.
		g.setColor(0xffffff);
		g.fillRect(9, 40, 110, 95);
		g.setColor(0x0);
		g.fillRect(11, 42, 106, 91);
		g.setColor(0xffffff);

		font.setPage(1);
		for (int i = 0; i < 5; i++ ) {
			font.drawString(g, "" + (i + 1), 22, 60 + 20 * i, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "" + JurassicTennis_N40_128_160.winCount, 74, 60 + 20 * i, Graphics.TOP | Graphics.HCENTER);
			g.drawLine(13, 56 + 20 * i, 114, 56 + 20 * i);
		}
		font.drawString(g, "Score", 74, 47, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "Top 5", 22, 47, Graphics.TOP | Graphics.HCENTER);

		font.setPage(0);
		font.drawString(g, "Top Score", 64, 10, Graphics.TOP | Graphics.HCENTER);
	}

	private void handleTopScoreInput(int key) {
		if (key == Canvas.FIRE)
			state = 0;
	}

	private void drawGlobalScores(Graphics g) {
		// This branch covers both the wait while fetching and a fetch that returned nothing.
		if (onlineScores == null || onlineScores.length == 0) {
			for (int i = 0; i < statusLines.length; i++ )
				font.drawString(g, statusLines[i], 64, 50 + i * 15, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		drawHeader(g);
		font.setPage(1);
		int lineY = 0;

		g.setColor(0xffffff);
		g.fillRect(9, 30, 110, 82);
		g.setColor(0x0);
		g.fillRect(11, 32, 106, 78);
		g.setColor(0xffffff);
		for (int i = 0; i < 5; i++ ) {
			// subPage is the first score line shown. Rows past the end of the list stay blank, but
			// their separators are still drawn.
			if (subPage + i < onlineScores.length)
				font.drawString(g, onlineScores[subPage + i], 64, 50 + 12 * i, Graphics.TOP | Graphics.HCENTER);
			g.drawLine(13, 46 + 12 * i, 114, 46 + 12 * i);
		}
		font.drawString(g, "Name", 49, 37, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "Score", 91, 37, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "No", 22, 37, Graphics.TOP | Graphics.HCENTER);
	}

	private void handleGlobalScorePaging(int key) {
		if (key == Canvas.FIRE) {
			state = 0;
			subPage &= 0;
		} else if (key == Canvas.UP) {
			if (subPage > 0)
				subPage-- ;
		} else if (key == Canvas.DOWN) {
			// The cap is 5 whatever the list length, so short lists can scroll to blank rows.
			if (subPage < 5)
				subPage++ ;
		}
	}

	private void drawSubmitPrompt(Graphics g) {
		font.setPage(0);
		font.drawString(g, "Submit Score", 64, 10, Graphics.TOP | Graphics.HCENTER);
		font.setPage(1);
		font.drawString(g, "Submit your score to", 64, 35, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "compete with gamers all", 64, 50, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "round the globe. (This", 64, 65, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "feature will depend on", 64, 80, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "carrier networks and", 64, 95, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "handset compatibility.", 64, 110, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, "Yes(*)", 10, 115, Graphics.TOP | Graphics.LEFT);
		font.drawString(g, "No(#)", 118, 115, Graphics.TOP | Graphics.RIGHT);
	}

	private void handleSubmitChoice(int key) {
		if (key == Canvas.KEY_POUND || key == -7) {
			// No: the score is kept unsubmitted through saveScore and the menu returns.
			scoreSubmitter.setSubmission(false, JurassicTennis_N40_128_160.winCount);
			scoreSubmitter.saveScore();
			state = 0;
		} else if (key == Canvas.KEY_STAR || key == -6) {
			// Yes: the score is marked for submission, and the country picker comes next, which
			// later shows the form.
			scoreSubmitter.setSubmission(true, JurassicTennis_N40_128_160.winCount);
			state = 22;
		}
	}

	/**
	 * While slideOffset is nonzero, the previous, current and next names slide inside a clip
	 * frame. Once it reaches 0, the current name is drawn with its highlight on a button below.
	 */
	private void drawPlayerSelect(Graphics g) {
		g.drawImage(choosePlayerTitle, 64, 10, Graphics.TOP | Graphics.HCENTER);
		if (slideOffset != 0) {
			drawSlidingImages(g, pickAdjacentImages(playerNameImages, selectedPlayer), (128 - playerNameImages[selectedPlayer].getWidth()) >> 1, 50, playerNameImages[selectedPlayer].getWidth(),
					playerNameImages[selectedPlayer].getHeight(), 20);
			// Halving reaches 0 in both directions: 60 gives 30, 15, 8, 4, 2, 1, 0. Negative
			// values use an arithmetic shift, so -3 gives -1 and then 0.
			if ((slideOffset >> 1) != 0)
				slideOffset -= (slideOffset >> 1);
			else
				slideOffset &= 0;
		} else {
			g.drawImage(playerNameImages[selectedPlayer], 64, 50, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(buttonImage, 64, 63 + playerNameImages[selectedPlayer].getHeight(), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(playerNameHighlights[selectedPlayer], 64, 63 + playerNameImages[selectedPlayer].getHeight(), Graphics.VCENTER | Graphics.HCENTER);
		}
		// The arrows jitter by 0 or 1 pixel each frame from a random bit.
		g.drawImage(arrowLeft, 54 - (playerNameImages[selectedPlayer].getWidth() >> 1) - (GameUtil.random.nextInt() & 1), 50 + (playerNameImages[selectedPlayer].getHeight() >> 1), Graphics.VCENTER | Graphics.RIGHT);
		g.drawImage(arrowRight, 74 + (playerNameImages[selectedPlayer].getWidth() >> 1) + (GameUtil.random.nextInt() & 1), 50 + (playerNameImages[selectedPlayer].getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
	}

	private void handlePlayerSelectInput(int key) {
		if (key == Canvas.LEFT) {
			if (slideOffset == 0) {
				// The offset comes from the old image's width before the selection changes. The
				// slide therefore starts with the old name in the frame and eases to the new one.
				slideOffset = -playerNameImages[selectedPlayer].getWidth() - 20;
				// Adding the length before the modulo keeps the index non-negative: from 0 with 4
				// players it gives 3.
				selectedPlayer = (selectedPlayer + playerNameImages.length - 1) % playerNameImages.length;
			}
		} else if (key == Canvas.RIGHT) {
			if (slideOffset == 0) {
				slideOffset = playerNameImages[selectedPlayer].getWidth() + 20;
				selectedPlayer = (selectedPlayer + 1) % playerNameImages.length;
			}
		} else if (key == Canvas.FIRE) {
			if (slideOffset == 0) {
				// Round 0 makes the versus screen show the quarterfinal stage and the first
				// opponent.
				GameLoop.round = 0;
				// Every player except the selected one is collected. With four names, exactly
				// three remain to fill opponents.
				Vector free = new Vector();
				for (int i = 0; i < playerNameHighlights.length; i++ )
					if (i != selectedPlayer)
						free.addElement(new Integer(i));
				opponents = new int[3];
				GameUtil.pickRandom(opponents, free);
				startSlide();
				state = 110;
			}
		}
	}

	/**
	 * A full 128-pixel shift starts both versus rows off their resting places.
	 */
	public final void startSlide() {
		slideOffset = 128;
	}

	private void drawLocationSelect(Graphics g) {
		g.drawImage(selectLocationTitle, 64, 10, Graphics.TOP | Graphics.HCENTER);
		if (slideOffset != 0) {
			drawSlidingImages(g, pickAdjacentImages(locationSelectImages, selectedLocation), (128 - locationSelectImages[selectedLocation].getWidth()) >> 1, 40,
					locationSelectImages[selectedLocation].getWidth(), locationSelectImages[selectedLocation].getHeight(), 20);
			if ((slideOffset >> 1) != 0)
				slideOffset -= (slideOffset >> 1);
			else
				slideOffset &= 0;
		} else {
			g.drawImage(locationSelectImages[selectedLocation], 64, 40, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(buttonImage, 64, 50 + locationSelectImages[selectedLocation].getHeight(), Graphics.TOP | Graphics.HCENTER);
			g.drawImage(setImages[selectedLocation], 64, 50 + locationSelectImages[selectedLocation].getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
		g.drawImage(arrowLeft, 54 - (locationSelectImages[selectedLocation].getWidth() >> 1) - (GameUtil.random.nextInt() & 1), 40 + (locationSelectImages[selectedLocation].getHeight() >> 1),
				Graphics.VCENTER | Graphics.RIGHT);
		g.drawImage(arrowRight, 74 + (locationSelectImages[selectedLocation].getWidth() >> 1) + (GameUtil.random.nextInt() & 1), 40 + (locationSelectImages[selectedLocation].getHeight() >> 1),
				Graphics.VCENTER | Graphics.LEFT);
	}

	private void handleLocationSelectInput(int key) {
		if (key == Canvas.FIRE) {
			// FIRE is ignored while the row is still sliding.
			if (slideOffset == 0)
				state = 109;
		} else if (key == Canvas.LEFT) {
			if (slideOffset == 0) {
				slideOffset = -locationSelectImages[selectedLocation].getWidth() - 20;
				selectedLocation = (selectedLocation + locationSelectImages.length - 1) % locationSelectImages.length;
			}
		} else if (key == Canvas.RIGHT) {
			if (slideOffset == 0) {
				slideOffset = locationSelectImages[selectedLocation].getWidth() + 20;
				selectedLocation = (selectedLocation + 1) % locationSelectImages.length;
			}
		}
	}

	private void drawVersusScreen(Graphics g) {
		// Round 0 shows the quarterfinal badge beside the final badge, round 1 the semifinal with
		// the final, and round 2 the final alone.
		switch (GameLoop.round) {
			case 0 :
				g.drawImage(quarterFinalBadge, 66, 20, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(finalBadge, 73, 20, Graphics.TOP | Graphics.LEFT);
				break;
			case 1 :
				g.drawImage(semiFinalBadge, 59, 20, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(finalBadge, 69, 20, Graphics.TOP | Graphics.LEFT);
				break;
			case 2 :
				g.drawImage(finalBadge, 64, 20, Graphics.TOP | Graphics.HCENTER);
				break;
		}
		g.drawImage(vsImage, 64, 90, Graphics.VCENTER | Graphics.HCENTER);
		Image[] playerRow = new Image[]
			{playerNameImages[selectedPlayer], playerNameHighlights[selectedPlayer]};
		// The opponent row puts the highlight image first, while the player row puts the name
		// image first.
		Image[] opponentRow = new Image[]
			{playerNameHighlights[opponents[GameLoop.round]], playerNameImages[opponents[GameLoop.round]]};

		if (slideOffset != 0) {
			// The opponent row rests right-aligned at x 125 and is shifted left by slideOffset,
			// while the player row is shifted right. Starting at 128, they enter from opposite
			// sides and settle as the offset halves.
			drawImageRow(g, opponentRow, 125 - opponentRow[0].getWidth() - opponentRow[1].getWidth() - 3 - slideOffset, 115, 3, Graphics.VCENTER);
			drawImageRow(g, playerRow, 3 + slideOffset, 65, 3, Graphics.VCENTER);
			if ((slideOffset >> 1) != 0)
				slideOffset -= (slideOffset >> 1);
			else
				slideOffset &= 0;
		} else {
			drawImageRow(g, playerRow, 3, 65, 3, Graphics.VCENTER);
			drawImageRow(g, opponentRow, 125 - opponentRow[0].getWidth() - opponentRow[1].getWidth() - 3, 115, 3, Graphics.VCENTER);
		}
	}

	private void handleStartGame(int key) {
		// Keys are ignored until the versus animation ends, and busy blocks a repeated FIRE during
		// the transition.
		if (slideOffset == 0)
			if (!busy && key == Canvas.FIRE) {
				busy = true;
				Image screenshot = snapshot();
				unloadResources();
				JurassicTennis_N40_128_160.loading.background = GameUtil.toGrayscale(screenshot);
				busy = false;
				((TennisMatchCanvas)JurassicTennis_N40_128_160.match).restartMatch();
				GameCanvas.setScreen(JurassicTennis_N40_128_160.match, true, false, true);
			}
	}

	private void drawWinCount(Graphics g) {
		font.drawString(g, "Wins", 64, 10, Graphics.TOP | Graphics.HCENTER);
		font.setPage(1);
		font.drawString(g, JurassicTennis_N40_128_160.winCount + "", 64, 90, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * FIRE leads to the submit prompt.
	 */
	private void handleWinInput(int key) {
		if (key == Canvas.FIRE)
			state = 21;
	}

	/**
	 * Clips to one image-sized frame so only the part of the row inside it shows. The previous
	 * clip is saved and restored so later drawing is unaffected.
	 */
	private void drawSlidingImages(Graphics g, Image[] images, int frameX, int frameY, int frameW, int frameH, int gap) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.setClip(frameX, frameY, frameW, frameH);
		// With slideOffset 0 the middle image lands exactly at frameX: the base is frameX - w0 -
		// gap, and the middle image adds w0 + gap.
		drawImageRow(g, images, frameX - images[0].getWidth() - gap + slideOffset, frameY, gap, Graphics.TOP);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Image i is drawn at baseX plus the widths of earlier images plus i gaps. LEFT is OR'd into
	 * the anchor, so callers pass only its vertical part.
	 */
	private static void drawImageRow(Graphics g, Image[] images, int baseX, int baseY, int gap, int anchor) {
		int offset = 0;
		for (int i = 0; i < images.length; i++ ) {
			g.drawImage(images[i], baseX + offset + i * gap, baseY, anchor | Graphics.LEFT);
			offset += images[i].getWidth();
		}
	}

	/**
	 * Returns the previous, current and next images with wraparound: center 0 of 3 gives indexes
	 * 2, 0, 1.
	 */
	private static Image[] pickAdjacentImages(Image[] row, int center) {
		return new Image[]
			{row[(center + row.length - 1) % row.length], row[center], row[(center + 1) % row.length]};
	}
}
