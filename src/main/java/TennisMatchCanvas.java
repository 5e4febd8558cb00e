/*
 * Runs the match screen of a tennis game on a 128x160 display: it loads court, player and popup
 * images, draws each frame, turns ball landings into points and walks the score through deuce,
 * game, match point and match end. A GameLoop on its own thread holds positions, timers and score.
 * The paint methods read that state and also write to it: they advance swing counters, start and
 * redirect the ball and award points, so the drawing order drives play. The static gameState
 * chooses what renderCurrentState does each frame and which keys handleKeyInput accepts.
 * loadResources must run before painting, and unloadResources releases everything before leaving
 * for the menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class TennisMatchCanvas extends Game
{

	/**
	 * Frame index for the player's run animation, kept in 0..3 by the mask after each step.
	 */
	private int effectFrame;

	/**
	 * Counts 0..7 for the opponent's run animation; halving it picks one of four frames, so each
	 * frame shows twice.
	 */
	private int animFrame;

	/**
	 * Set when either serve swing reaches its timer value 3 and the ball starts; it gates
	 * paintBallPath and is cleared only by restartMatch.
	 */
	private boolean ballInPlay = false;

	/**
	 * Chooses the popup drawn by paintPopup: 0 fault, 1 double fault, 3 out, 4 and 5 advantage to
	 * player and opponent, 6 deuce, 7 and 8 match point to opponent and player, 9 break point.
	 */
	private int popupState;

	/**
	 * Point lead behind a match or break point popup; it picks setIconImages[popupLevel - 1], so
	 * it must be 1 to 3, and a spark is added above 1.
	 */
	private int popupLevel;

	private Image sparkImage;

	private Image breakPointImage;

	private Image matchPointImage;

	private Image ballShadowImage;

	private Image ballShadowFrontImage;

	private Image playerShadowImage;

	private Image backgroundImage;

	private Image ballImage;

	private Image scorecardImage;

	private Image winImage;

	private Image loseImage;

	private Image popupBackgroundImage;

	private Image advantageImage;

	private Image deuceImage;

	private Image faultImage;

	private Image doubleFaultImage;

	private Image outImage;

	private Image[] setIconImages;

	/**
	 * Drawn for the opponent, not the player. Group 0 is standing, 1 the serve, 2 the high swing,
	 * 3 and 4 the side swings, and 5 and 6 the run cycle.
	 */
	private Image[][] ownSwingFrames;

	/**
	 * Same group layout as ownSwingFrames, drawn for the player.
	 */
	private Image[][] playerSwingFrames;

	private Image netImage;

	private Image refereeImage;

	/**
	 * Crowd overlays, loaded and drawn only for location 1.
	 */
	private Image[] fxFrames;

	private Image[] burstFrames;

	/**
	 * Frames left before a shown popup acts; setState(1) sets it to 15.
	 */
	public int popupTimer;

	/**
	 * Static screen state: 0 play, 1 popup, 2 scorecard, 3 point and game resolution, 4 match
	 * over, 5 match and break point check.
	 */
	public static int gameState = 0;

	/**
	 * Marks the first of the two passes state 3 takes.
	 */
	private boolean gameChecked = false;

	/**
	 * Marks the first of the two passes state 5 takes; state 1 also reads it to tell a state 5
	 * popup from the others.
	 */
	private boolean matchPointChecked = false;

	/**
	 * Indexed by GameMenuScreen.selectedPlayer for the player and by
	 * GameMenuScreen.opponents[GameLoop.round] for the opponent.
	 */
	private static final String[] playerNames = {"Vesuvius","Rockofella","Brutus","Rubble"};

	private Thread gameThread;

	/**
	 * Holds score, positions, swing timers and the ball, and runs as the Runnable of gameThread.
	 */
	private GameLoop match = new GameLoop();

	/**
	 * Counts 38 down to 0 and wraps; it times the crowd overlay on location 1.
	 */
	private int crowdTimer;

	/**
	 * Drives the sparkle burst: idle at 1 or below, started at 15 and stepped down once per frame.
	 */
	private int sparkleTimer;

	private int sparkleSlot;

	/**
	 * Four screen origins where a sparkle burst can appear, picked by sparkleSlot.
	 */
	private static final int[][] sparkleOrigins = { { -13, 10 }, { 7, -22 }, { 98, 172 }, { 118, 169 } };

	/**
	 * One offset per burst frame, added to the chosen origin so each frame of the burst lands in
	 * its own spot.
	 */
	private static final int[][] burstOffsets = { { 5, 16 }, { 3, 10 }, { 0, 5 }, { 11, 0 }, { 11, 7 }, { 7, 22 }, { 4, 27 } };

	private BitmapFont font;

	/**
	 * Two colour pages passed to BitmapFont.create; all text here uses page 1.
	 */
	private static final int[][] fontColors = { { 16711680, 16711680 }, { 16777215, 16777215 } };

	/**
	 * Key -6 or star leaves for the menu at any time, and -7 and pound are ignored. Other keys act
	 * by gameState: in play a fixed set goes to the match, on the scorecard FIRE starts the next
	 * point, and on the result screen FIRE records a win and returns to the menu.
	 */
	public final void handleKeyInput( int keyCode )
	{

		if ( keyCode == -6 || keyCode == Canvas.KEY_STAR )
		{
			// The frame is captured before unloadResources nulls the images, and its grayscale
			// copy becomes the loading screen background.
			Image img = snapshot();
			unloadResources();
			JurassicTennis_N40_128_160.loading.background = GameUtil.toGrayscale( img );
			JurassicTennis_N40_128_160.menu.state = 1;
			GameCanvas.setScreen( JurassicTennis_N40_128_160.menu, true, false, true );
		}
		else if ( keyCode != -7 && keyCode != Canvas.KEY_POUND )
		{

			if ( gameState == 0 )
			{
				// Only these constants reach the match; any other key is dropped during play.
				if ( keyCode == Canvas.UP || keyCode == Canvas.DOWN || keyCode == Canvas.FIRE || keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT || keyCode == Canvas.GAME_A || keyCode == Canvas.GAME_B || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 )
				{
					match.pressKey( keyCode );
				}
			}
			else if ( gameState == 2 )
			{

				if ( keyCode == Canvas.FIRE )
				{
					// Leaves the scorecard of state 2 and resumes play.
					match.nextPoint();
					gameState = 0;
				}

			}
			else if ( gameState == 4 )
			{

				if ( keyCode == Canvas.FIRE )
				{
					stopMatch();

					// lastWinner 1 means the player won. The win count is raised and saved through
					// the menu's score submitter before the screen is torn down.
					if ( match.lastWinner == 1 )
					{
						JurassicTennis_N40_128_160.winCount++;
						( ( GameMenuScreen ) JurassicTennis_N40_128_160.menu ).scoreSubmitter.setSubmission( false, JurassicTennis_N40_128_160.winCount );
						( ( GameMenuScreen ) JurassicTennis_N40_128_160.menu ).scoreSubmitter.saveScore();
					}

					Image image = snapshot();
					unloadResources();
					JurassicTennis_N40_128_160.loading.background = GameUtil.toGrayscale( image );

					// A player win in a round other than 2 moves on to the next opponent (menu
					// state 110 with its slide). A loss, or a win in round 2, goes to menu state
					// 107.
					if ( GameLoop.round != 2 && match.lastWinner != 0  )
					{
						GameLoop.round++;
						( ( GameMenuScreen ) JurassicTennis_N40_128_160.menu ).startSlide();
						JurassicTennis_N40_128_160.menu.state = 110;
					}
					else
					{
						JurassicTennis_N40_128_160.menu.state = 107;
					}

					GameCanvas.setScreen( JurassicTennis_N40_128_160.menu, true, false, true );
				}

			}

		}

	}

	public final void onKeyReleased( int keyCode )
	{
		// Every release is passed on whatever gameState is.
		match.releaseKey( keyCode );
	}

	/**
	 * Image choice depends on GameMenuScreen.selectedLocation: the background file name embeds it,
	 * and only location 1 gets the crowd and burst frames that paintBackground draws there.
	 */
	public final void loadResources()
	{
		netImage = GameUtil.loadImage( "/graphics/wang.png" );
		refereeImage = GameUtil.loadImage( "/graphics/refree.png" );

		if ( GameMenuScreen.selectedLocation == 1 )
		{
			fxFrames = new Image[5];
			for ( int i = 0; i < fxFrames.length; i++ )
				fxFrames[i] = GameUtil.loadImage( "/graphics/effect/f_" + i + ".png" );

			burstFrames = new Image[7];
			for ( int i = 0; i < burstFrames.length; i++ )
				burstFrames[i] = GameUtil.loadImage( "/graphics/effect/f" + i + ".png" );

		}

		// An IOException here is ignored, and font keeps its previous value, which is null after
		// unloadResources; every text draw below uses it.
		try
		{
			font = BitmapFont.create( "/text/text_N60.fnt", fontColors );
		}
		catch ( IOException e1 )
		{
		}

		// Group 0 holds one standing frame, groups 1 to 4 three frames each and groups 5 and 6
		// four run frames. The (6 - counter) >> 1 index in the paint methods gives only 0..2,
		// which fits the three-frame groups.
		ownSwingFrames = new Image[7][];
		playerSwingFrames = new Image[7][];
		ownSwingFrames[0] = new Image[1];
		playerSwingFrames[0] = new Image[1];
		ownSwingFrames[1] = new Image[3];
		playerSwingFrames[1] = new Image[3];
		ownSwingFrames[2] = new Image[3];
		playerSwingFrames[2] = new Image[3];
		ownSwingFrames[3] = new Image[3];
		playerSwingFrames[3] = new Image[3];
		ownSwingFrames[4] = new Image[3];
		playerSwingFrames[4] = new Image[3];
		ownSwingFrames[5] = new Image[4];
		playerSwingFrames[5] = new Image[4];
		ownSwingFrames[6] = new Image[4];
		playerSwingFrames[6] = new Image[4];
		setIconImages = new Image[3];
		sparkImage = GameUtil.loadImage( "/graphics/s.png" );
		breakPointImage = GameUtil.loadImage( "/graphics/breakpoint.png" );
		matchPointImage = GameUtil.loadImage( "/graphics/pop_matchpoint.png" );
		ballShadowImage = GameUtil.loadImage( "/graphics/ps.png" );
		scorecardImage = GameUtil.loadImage( "/graphics/scorecard.png" );
		winImage = GameUtil.loadImage( "/graphics/win.png" );
		loseImage = GameUtil.loadImage( "/graphics/lost.png" );
		popupBackgroundImage = GameUtil.loadImage( "/graphics/popbg.png" );
		advantageImage = GameUtil.loadImage( "/graphics/pop_advantage.png" );
		deuceImage = GameUtil.loadImage( "/graphics/pop_deuce.png" );
		faultImage = GameUtil.loadImage( "/graphics/pop_fault.png" );
		doubleFaultImage = GameUtil.loadImage( "/graphics/pop_dfault.png" );
		outImage = GameUtil.loadImage( "/graphics/pop_out.png" );
		playerShadowImage = GameUtil.loadImage( "/graphics/pshawoder.png" );
		backgroundImage = GameUtil.loadImage( "/graphics/gamebg" + GameMenuScreen.selectedLocation + ".png" );
		ballImage = GameUtil.loadImage( "/graphics/ball.png" );
		ballShadowFrontImage = GameUtil.loadImage( "/graphics/bshawoder.png" );
		ownSwingFrames[0][0] = GameUtil.loadImage( "/graphics/ostand.png" );
		playerSwingFrames[0][0] = GameUtil.loadImage( "/graphics/pstand.png" );
		// One loop bound serves eight arrays because each of groups 1 to 4 was sized to three
		// above.
		for ( int i = 0; i < ownSwingFrames[1].length; i++ )
		{
			ownSwingFrames[1][i] = GameUtil.loadImage( "/graphics/os" + i + ".png" );
			playerSwingFrames[1][i] = GameUtil.loadImage( "/graphics/ps" + i + ".png" );
			ownSwingFrames[2][i] = GameUtil.loadImage( "/graphics/oa" + i + ".png" );
			playerSwingFrames[2][i] = GameUtil.loadImage( "/graphics/pa" + i + ".png" );
			ownSwingFrames[3][i] = GameUtil.loadImage( "/graphics/of" + i + ".png" );
			playerSwingFrames[3][i] = GameUtil.loadImage( "/graphics/pb" + i + ".png" );
			ownSwingFrames[4][i] = GameUtil.loadImage( "/graphics/ob" + i + ".png" );
			playerSwingFrames[4][i] = GameUtil.loadImage( "/graphics/pf" + i + ".png" );
		}

		// Groups 5 and 6 share the four-frame bound in the same way.
		for ( int i = 0; i < ownSwingFrames[5].length; i++ )
		{
			ownSwingFrames[5][i] = GameUtil.loadImage( "/graphics/ogr" + i + ".png" );
			playerSwingFrames[5][i] = GameUtil.loadImage( "/graphics/pgl" + i + ".png" );
			ownSwingFrames[6][i] = GameUtil.loadImage( "/graphics/ogl" + i + ".png" );
			playerSwingFrames[6][i] = GameUtil.loadImage( "/graphics/pgr" + i + ".png" );
		}

		// Icons b1 to b3 match popupLevel values 1 to 3.
		for ( int i = 0; i < setIconImages.length; i++ )
			setIconImages[i] = GameUtil.loadImage( "/graphics/b" + ( i + 1 ) + ".png" );

		// The sound player is created only when sound is on; the current GameLoop.player is passed
		// in with the file.
		if ( JurassicTennis_N40_128_160.soundEnabled )
		{
			GameLoop.player = GameUtil.createPlayer( "/sound/tick.mid", GameLoop.player );
		}
	}

	/**
	 * Paints court, players and ball every frame, then moves the state machine one step. State 1
	 * holds a popup and then resumes play after a fault or moves to 3 or 2; state 3 settles deuce,
	 * advantage, game and match end; state 5 looks for match or break point; state 2 waits for
	 * FIRE; state 4 shows the result. States 3 and 5 each take two passes, so a popup can appear
	 * between a check and the next step.
	 */
	public final void renderCurrentState( Graphics g )
	{
		paintBackground( g );
		paintScene( g );

		// The score bar is left out on the result screen, so only the win or lose image shows over
		// the court.
		if ( gameState != 4 )
			paintScoreBar( g );

		switch ( gameState )
		{
		case 1:

			paintPopup( g, popupState );

			// setState(1) sets the timer to 15, so the popup is painted 16 times, with the timer
			// at 15 down to 0, and only the last paint goes on below.
			if ( popupTimer > 0 )
			{
				popupTimer--;
				return;
			}

			// A first-serve fault only replays the point, since awardPoint was not called for it.
			if ( popupState == 0 )
			{
				match.resetPoint();
				gameState = 0;
				return;
			}

			// A set flag means this popup came from state 5, so the checks are done and the
			// scorecard follows. Otherwise the popup came from a point or from a state 3 deuce
			// check, and state 3 runs next.
			if ( matchPointChecked )
			{
				// Clearing popupState keeps a 7, 8 or 9 from being seen again by the next state 5
				// check.
				popupState = 0;
				matchPointChecked = false;
				setState( 2 );
			}
			else
			{
				setState( 3 );
			}

			return;

		case 2:

			paintScorecard( g );
			break;

		case 3:

			// Second pass: any deuce popup has been shown or the game was settled last frame, so
			// move on to the match and break point check.
			if ( gameChecked )
			{
				gameChecked = false;
				setState( 5 );
			}
			else
			{
				gameChecked = true;

				// Deuce region: one side has more than 3 points and the lead is under two. For
				// example, 4-4 gives deuce (6), 4-5 opponent advantage (5) and 5-4 player
				// advantage (4).
				if ( Math.abs( match.opponentPoints - match.playerPoints ) < 2 && ( match.playerPoints > 3 || match.opponentPoints > 3 ) )
				{

					if ( match.playerPoints == match.opponentPoints )
					{
						popupState = 6;
					}
					else if ( match.playerPoints < match.opponentPoints )
					{
						popupState = 5;
					}
					else
					{
						popupState = 4;
					}

					setState( 1 );
					return;
				}

				// Reaching here with a side above 3 means it leads by two or more and wins the
				// game; for example, points 4-2 add a game to the player.
				if ( match.playerPoints > 3 || match.opponentPoints > 3 )
				{
					if ( match.playerPoints > match.opponentPoints )
					{
						match.playerGames++;
					}
					else
					{
						match.opponentGames++;
					}

					// The match ends when a side has more than 2 games and leads by at least 2:
					// 3-1 and 4-2 end it, 3-2 does not.
					if ( Math.abs( match.playerGames - match.opponentGames ) > 1 && ( match.playerGames > 2 || match.opponentGames > 2 ) )
					{

						gameState = 4;
						GameLoop.stopped = true;
						return;
					}

					// nextGame runs only after a game is won, not after a plain point.
					match.nextGame();

				}

			}

			// Without a popup the first pass ends here, and the next frame takes the second pass
			// into state 5.
			break;

		case 4:

			// lastWinner 0 means the opponent took the match.
			if ( match.lastWinner == 0 )
				g.drawImage( loseImage, 64, 80, 3 );
			else
				g.drawImage( winImage, 64, 80, 3 );

			break;

		case 5:

			// Reached only when the first pass raised no popup, since after a popup state 1 clears
			// this flag itself.
			if ( matchPointChecked )
			{
				matchPointChecked = false;
				setState( 2 );

			}
			else
			{
				matchPointChecked = true;

				// Match point needs a game lead with 2 or more games on either side, and the game
				// leader at 3 or more points and ahead in points. For example, games 2-1 and
				// points 3-0 for the player give popupLevel 3 and popupState 8.
				if ( Math.abs( match.playerGames - match.opponentGames ) >= 1 && ( match.playerGames >= 2 || match.opponentGames >= 2 ) )
				{
					if ( match.playerGames > match.opponentGames )
					{
						if ( match.playerPoints >= 3 && match.playerPoints > match.opponentPoints )
						{
							popupLevel = match.playerPoints - match.opponentPoints;
							popupState = 8;
						}
					}
					else if ( match.playerGames < match.opponentGames )
					{
						if ( match.opponentPoints >= 3 && match.playerPoints < match.opponentPoints )
						{
							popupLevel = match.opponentPoints - match.playerPoints;
							popupState = 7;
						}

					}
				}

				// Otherwise look for a break point: bit 2 of mode allows it for the player when
				// set and for the opponent when clear, again with the point lead as the level.
				if ( popupState == 7 || popupState == 8 )
				{
					setState( 1 );

				}
				else
				{
					if ( match.playerPoints >= 3 && match.playerPoints > match.opponentPoints && ( match.mode & 2 ) != 0 )
					{
						popupLevel = match.playerPoints - match.opponentPoints;
						popupState = 9;
					}

					if ( match.opponentPoints >= 3 && match.playerPoints < match.opponentPoints && ( match.mode & 2 ) == 0 )
					{
						popupLevel = match.opponentPoints - match.playerPoints;
						popupState = 9;
					}
				}

				if ( popupState == 9 )
				{
					setState( 1 );
					return;
				}

			}
			break;

		}

	}

	/**
	 * Drops every image and the font for collection, then stops and closes the shared sound
	 * player. Painting after this would reach null images until loadResources runs again.
	 */
	public final void unloadResources()
	{
		netImage = null;
		fxFrames = null;
		burstFrames = null;
		font = null;
		playerSwingFrames = null;
		ownSwingFrames = null;
		ballShadowFrontImage = null;
		ballImage = null;
		backgroundImage = null;
		playerShadowImage = null;
		outImage = null;
		doubleFaultImage = null;
		faultImage = null;
		deuceImage = null;
		advantageImage = null;
		popupBackgroundImage = null;
		loseImage = null;
		winImage = null;
		scorecardImage = null;
		ballShadowImage = null;
		matchPointImage = null;
		breakPointImage = null;
		sparkImage = null;
		refereeImage = null;
		setIconImages = null;

		if ( GameLoop.player != null )
		{

			// Only a started player is stopped; a failed stop is printed and close still runs.
			if ( GameLoop.player.getState() == Player.STARTED )
			{
				try
				{
					GameLoop.player.stop();
				}
				catch ( MediaException evt )
				{
					evt.printStackTrace();
				}
			}

			GameLoop.player.close();
			GameLoop.player = null;
		}

	}

	/**
	 * The opponent is drawn first and the player last, with the ball between them. These calls
	 * also advance swing timers and can start or redirect the ball, so their order within a frame
	 * is part of play.
	 */
	private void paintScene( Graphics g )
	{
		paintOpponent( g );

		if ( ballInPlay && match.ball.started )
			paintBallPath( g );

		paintPlayer( g );
	}

	/**
	 * Once the ball's first time segment has passed, it judges the shot and awards points or
	 * raises fault, double fault and out popups, then draws the ball and its shadow. Negative
	 * vertical speed heads to the upper, opponent half, and positive speed heads to the player.
	 * The hitter's state, match.state for the player and match.flags for the opponent, tells a
	 * serve (bit 4) from a rally shot (bit 16).
	 */
	private void paintBallPath( Graphics g )
	{

		if ( System.currentTimeMillis() - match.ball.startTime > match.ball.segmentTimes[0] )
		{
			if ( !match.ball.hitsNet )
			{

				// court width scale at this depth, blending the far (92) and near (122) widths
				int currentOwnHeight = ( 550 - ( 288 + match.ball.getTargetY() ) ) * 92 / 550 + ( 288 + match.ball.getTargetY() ) * 122 / 550;

				// The shadow marks the landing target. Example: target (66, 0) gives a scale of
				// 106, so x = 64 + 66*106*46/122/66 = 103 in integer steps, and y = 79.
				g.drawImage( ballShadowImage, 64 + match.ball.getTargetX() * currentOwnHeight * 46 / 122 / 66, 79 + match.ball.getTargetY() * 109 / 375, 3 );

				// No judgement is made while match.dirty is set.
				if ( !match.dirty )
				{

					if ( match.ball.getVerticalSpeed() < 0 )
					{

						if ( ( match.state & 4 ) != 0 )
						{

							if ( ( match.mode & 1 ) != 0 )
							{

								// A player serve from the side with mode bit 1 must land within x
								// -3..69 and no deeper than y -106; the mirror box is -69..3.
								// Outside it, a pending value of 2 makes it a fault to replay, and
								// otherwise awardPoint(false) comes with the double fault popup.
								if ( match.ball.getTargetX() < -3 || match.ball.getTargetX() > 69 || match.ball.getTargetY() < -106 )
								{

									if ( match.pending == 2 )
									{
										match.consumePending();
										popupState = 0;
									}
									else
									{
										// The argument is false where the player's shot erred and
										// true where the opponent's did, and this holds throughout
										// the method.
										match.awardPoint( false );
										popupState = 1;
									}

									setState( 1 );
								}

							}
							else if ( match.ball.getTargetX() > 3 || match.ball.getTargetX() < -69 || match.ball.getTargetY() < -106 )
							{

								if ( match.pending == 2 )
								{
									match.consumePending();
									popupState = 0;
								}
								else
								{
									match.awardPoint( false );
									popupState = 1;
								}

								setState( 1 );
							}

							// A good serve that runs past its second segment unreturned gives the
							// point to the player, going straight to state 3 with no popup.
							if ( !match.dirty )
								if ( System.currentTimeMillis() - match.ball.startTime > match.ball.segmentTimes[1] )
								{
									match.awardPoint( true );
									setState( 3 );
								}
						}
						else if ( ( match.state & 16 ) != 0 )
						{
							// A player rally shot is in when x is within ±69 and y reaches no
							// further than -180; otherwise the out popup (3) shows.
							if ( match.ball.getTargetX() >= -69 && match.ball.getTargetX() <= 69 && match.ball.getTargetY() >= -180 )
							{
								if ( System.currentTimeMillis() - match.ball.startTime > match.ball.segmentTimes[1] )
								{
									match.awardPoint( true );
									setState( 3 );
								}
							}
							else
							{
								match.awardPoint( false );
								popupState = 3;
								setState( 1 );
							}

						}
					}
					else if ( match.ball.getVerticalSpeed() <= 0 )
					{
						// Vertical speed of exactly zero: mode bit 2 decides which side is
						// charged, with the same fault and double fault handling.
						if ( ( match.mode & 2 ) != 0 )
						{

							if ( match.pending == 2 )
							{
								match.consumePending();
								popupState = 0;
							}
							else
							{
								match.awardPoint( true );
								popupState = 1;
							}

							setState( 1 );
						}
						else
						{
							if ( match.pending == 2 )
							{
								match.consumePending();
								popupState = 0;
							}
							else
							{
								match.awardPoint( false );
								popupState = 1;
							}

							setState( 1 );
						}
					}
					else if ( ( match.flags & 4 ) != 0 )
					{
						// Opponent serve toward the player: the same service box test, mirrored
						// with a y bound of 106 and the award flag swapped. Unreturned past the
						// second segment, it wins the point for the opponent.
						if ( !match.dirty )
							if ( ( match.mode & 1 ) != 0 )
							{
								if ( match.ball.getTargetX() < -3 || match.ball.getTargetX() > 69 || match.ball.getTargetY() > 106 )
								{
									if ( match.pending == 2 )
									{
										match.consumePending();
										popupState = 0;
									}
									else
									{
										match.awardPoint( true );
										popupState = 1;
									}

									setState( 1 );
								}

							}
							else if ( match.ball.getTargetX() > 3 || match.ball.getTargetX() < -69 || match.ball.getTargetY() > 106 )
							{

								if ( match.pending == 2 )
								{
									match.consumePending();
									popupState = 0;
								}
								else
								{
									match.awardPoint( true );
									popupState = 1;
								}

								setState( 1 );
							}

						if ( !match.dirty )
							if ( System.currentTimeMillis() - match.ball.startTime > match.ball.segmentTimes[1] )
							{
								match.awardPoint( false );
								setState( 3 );
							}
					}
					else if ( ( match.state & 16 ) != 0 )
					{
						// An opponent rally shot beyond ±69 or deeper than 180 gives the player
						// the point with the out popup.
						if ( match.ball.getTargetX() < -69 || match.ball.getTargetX() > 69 || match.ball.getTargetY() > 180 )
						{
							match.awardPoint( true );
							popupState = 3;
							setState( 1 );
						}
						else if ( System.currentTimeMillis() - match.ball.startTime > match.ball.segmentTimes[1] )
						{
							match.awardPoint( false );
							setState( 3 );
						}

					}
				}

			}
			else
			{

				// Net hit: the side that struck the ball loses, and a serve into the net counts as
				// a fault or a double fault depending on pending. Positive speed means the
				// opponent hit it.
				if ( !match.dirty )
					if ( match.ball.getVerticalSpeed() > 0 )
					{
						if ( match.flags == 4 )
						{
							if ( match.pending == 2 )
							{
								match.consumePending();
								popupState = 0;
							}
							else
							{
								match.awardPoint( true );
								popupState = 1;
							}

							setState( 1 );
						}
						else
						{
							match.awardPoint( true );
							setState( 3 );
						}
					}
					else if ( match.state == 4 )
					{
						if ( match.pending == 2 )
						{
							match.consumePending();
							popupState = 0;
						}
						else
						{
							match.awardPoint( false );
							popupState = 1;
						}

						setState( 1 );
					}
					else
					{
						match.awardPoint( false );
						setState( 3 );
					}

			}
		}

		if ( match.ball.started )
		{

			// Ball and shadow follow the ball's current position, and its height ballPosition[2],
			// scaled like x, lifts only the ball. Example: at y 0 the scale is 106*46/66 = 73, so
			// x 66 draws at 64 + 66*73/122 = 103.
			int currentOwnHeight = ( ( 550 - ( 288 + match.ballPosition[1] ) ) * 92 / 550 + ( 288 + match.ballPosition[1] ) * 122 / 550 ) * 46 / 66;
			g.drawImage( ballShadowFrontImage, 64 + match.ballPosition[0] * currentOwnHeight / 122, 79 + match.ballPosition[1] * 109 / 375, 3 );
			g.drawImage( ballImage, 64 + match.ballPosition[0] * currentOwnHeight / 122, 76 + ( match.ballPosition[1] - match.ballPosition[2] * currentOwnHeight / 122 ) * 109 / 375, 3 );
		}
	}

	private void paintBackground( Graphics g )
	{
		// Anchor 20 is TOP|LEFT, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT and 3 HCENTER|VCENTER, as in
		// the other paint methods.
		g.drawImage( backgroundImage, 0, 0, 20 );
		g.drawImage( netImage, 64, 80, 33 );
		g.drawImage( refereeImage, 108, 84, 36 );

		if ( GameMenuScreen.selectedLocation == 1 )
		{
			// crowdTimer runs a 39-frame cycle from 38 to 0, and the overlay shows while it is 21
			// to 38, 18 frames of each cycle.
			if ( crowdTimer > 20 )
			{
				g.drawImage( fxFrames[0], 81, 188, 20 );
				g.drawImage( fxFrames[1], 159, 96, 20 );
				g.drawImage( fxFrames[2], 0, 111, 20 );
				g.drawImage( fxFrames[3], 86, 19, 20 );
				g.drawImage( fxFrames[4], 0, 3, 20 );
			}

			// A timer of 1 or less means idle, so the initial 0 starts idle.
			if ( sparkleTimer <= 1 )
			{

				// start a new burst at a random spot roughly one frame in sixteen
				if ( ( GameUtil.random.nextInt() & 15 ) == 0 )
				{
					// Masking with 3 keeps the slot in 0..3 even when nextInt is negative.
					sparkleSlot = GameUtil.random.nextInt() & 3;
					sparkleTimer = 15;
				}

			}
			else
			{
				// Frame index 7 - (timer >> 1): timers 15 and 14 give frame 0, 13 and 12 frame 1,
				// and so on down to 3 and 2 for frame 6. Each of the seven frames shows twice,
				// drawn at the slot origin plus that frame's offset, and the burst ends at 1.
				g.drawImage( burstFrames[7 - ( sparkleTimer >> 1 )], sparkleOrigins[sparkleSlot][0] + burstOffsets[7 - ( sparkleTimer >> 1 )][0],
						sparkleOrigins[sparkleSlot][1] + burstOffsets[7 - ( sparkleTimer >> 1 )][1], 20 );

				if ( sparkleTimer > 1 )
					sparkleTimer--;

			}

			if ( crowdTimer == 0 )
			{
				crowdTimer = 38;
			}
			else
			{
				crowdTimer--;
			}
		}
	}

	/**
	 * Draws the popup panel and the image for state. States 4 and 5 add the advantaged name, 7 and
	 * 8 a set icon and the name around the match point image, and 9 an icon beside the break point
	 * image. A value with no case, such as 2, shows only the panel.
	 */
	private void paintPopup( Graphics g, int state )
	{
		g.drawImage( popupBackgroundImage, 64, 80, 3 );

		switch ( state )
		{
		case 0:
			g.drawImage( faultImage, 64, 80, 3 );
			break;

		case 3:
			g.drawImage( outImage, 64, 80, 3 );
			break;

		case 4:
			g.drawImage( advantageImage, 64, 75, 3 );
			font.setPage( 1 );
			font.drawString( g, playerNames[GameMenuScreen.selectedPlayer], 64, 85, 3 );
			break;

		case 5:
			g.drawImage( advantageImage, 64, 75, 3 );
			font.setPage( 1 );
			font.drawString( g, playerNames[GameMenuScreen.opponents[GameLoop.round]], 64, 85, 3 );
			break;

		case 6:
			g.drawImage( deuceImage, 64, 80, 3 );
			break;

		case 1:
			g.drawImage( doubleFaultImage, 64, 80, 3 );
			break;

		case 8:
			// The icon's right edge sits 2 pixels left of the centred match point image. A spark
			// marks the right edge when the lead is above 1.
			g.drawImage( setIconImages[popupLevel - 1], 64 - ( matchPointImage.getWidth() >> 1 ) - 2, 75, 10 );
			g.drawImage( matchPointImage, 64, 75, 3 );
			font.setPage( 1 );
			font.drawString( g, playerNames[GameMenuScreen.selectedPlayer], 64, 85, 3 );

			if ( popupLevel > 1 )
				g.drawImage( sparkImage, 64 + ( matchPointImage.getWidth() >> 1 ), 75, 6 );

			break;

		case 7:
			g.drawImage( setIconImages[popupLevel - 1], 64 - ( matchPointImage.getWidth() >> 1 ) - 2, 75, 10 );
			g.drawImage( matchPointImage, 64, 75, 3 );
			font.setPage( 1 );
			font.drawString( g, playerNames[GameMenuScreen.opponents[GameLoop.round]], 64, 85, 3 );

			if ( popupLevel > 1 )
				g.drawImage( sparkImage, 64 + ( matchPointImage.getWidth() >> 1 ), 75, 6 );

			break;

		case 9:
			g.drawImage( setIconImages[popupLevel - 1], 64 - ( breakPointImage.getWidth() >> 1 ) - 2, 80, 10 );
			g.drawImage( breakPointImage, 64, 80, 3 );

			if ( popupLevel > 1 )
			{
				g.drawImage( sparkImage, 64 + ( breakPointImage.getWidth() >> 1 ), 80, 6 );
			}
			break;

		}

	}

	/**
	 * Draws the opponent from match.flags and steps its counter. Each swing counts down, showing
	 * frame (6 - counter) >> 1, and acts on the ball when the counter reaches 3. Flags 1 then 2
	 * make the serve, bit 4 a hit aimed at service targets, bit 16 a rally hit, and values above
	 * 31 while idle a run cycle.
	 */
	private void paintOpponent( Graphics g )
	{
		// court width scale at this depth, blending the far (92) and near (122) widths
		int currentOwnHeight = ( 550 - ( 288 + match.opponentY ) ) * 92 / 550 + ( 288 + match.opponentY ) * 122 / 550;

		// The opponent's x is scaled only by depth, without the 46/66 factor paintPlayer applies.
		int currentOwnXCoord = match.opponentX * currentOwnHeight / 122;
		int currentOwnYCoord = match.opponentY * 109 / 375;

		int yOfs = currentOwnYCoord - 14;

		// Serve swing: counter 6 gives frame 0, 4 gives frame 1 and 2 gives frame 2. The ball
		// starts at counter 3, and the counter then holds at 1.
		if ( match.flags == 2 )
		{
			g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 92 + yOfs, 33 );
			g.drawImage( ownSwingFrames[1][6 - match.counter >> 1], 64 + currentOwnXCoord + ( ownSwingFrames[1][0].getWidth() >> 1 ), 94 + yOfs, 40 );

			if ( match.counter == 3 )
			{
				match.ball.start( System.currentTimeMillis() );
				ballInPlay = true;
			}

			if ( match.counter > 1 )
			{
				match.counter--;
				return;
			}
		}
		else if ( ( match.flags & 4 ) != 0 )
		{

			if ( match.counter <= 0 )
			{
				g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 92 + yOfs, 33 );
				g.drawImage( ownSwingFrames[0][0], 64 + currentOwnXCoord, 94 + yOfs, 33 );

			}
			else
			{
				// A hit point higher than 80 uses the high swing, a hit point left of the opponent
				// uses group 3, and anything else uses group 4, whose anchor turns from
				// BOTTOM|HCENTER to BOTTOM|RIGHT once the counter is under 5.
				if ( match.opponentHitPoint[2] > 80 )
				{
					g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 92 + yOfs, 33 );
					g.drawImage( ownSwingFrames[2][6 - match.counter >> 1], 64 + currentOwnXCoord + 10 - ( ownSwingFrames[2][0].getWidth() >> 1 ), 94 + yOfs, 33 );

				}
				else if ( match.opponentHitPoint[0] < match.opponentX )
				{
					g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 92 + yOfs, 33 );
					g.drawImage( ownSwingFrames[3][6 - match.counter >> 1], 64 + currentOwnXCoord + 10 - ( ownSwingFrames[3][0].getWidth() >> 1 ), 94 + yOfs, 33 );
				}
				else
				{
					g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 85 + yOfs, 33 );

					if ( match.counter < 5 )
					{
						g.drawImage( ownSwingFrames[4][6 - match.counter >> 1], 64 + currentOwnXCoord + 10, 94 + yOfs, 40 );
					}
					else
					{
						g.drawImage( ownSwingFrames[4][6 - match.counter >> 1], 64 + currentOwnXCoord + 10, 94 + yOfs, 33 );
					}
				}

				match.counter--;

				// At counter 3 the ball is hit only within reach: an x gap under 20 (scaled by
				// 46/66) for a high ball or under 40 for a low one, and a y gap under 60. The
				// target is one of three service targets with up to 31 jitter per axis, y negated
				// toward the player's half.
				if ( match.counter == 3 )
				{
					// Masking the sign bit keeps the remainder non-negative, so the index is 0..2.
					int random = ( match.random.nextInt() & 0x7fffffff ) % 3;

					if ( match.opponentHitPoint[2] > 80 )
					{
						if ( Math.abs( match.ballPosition[0] * 46 / 66 - match.opponentX * 46 / 66 ) < 20 && Math.abs( match.ballPosition[1] - match.opponentY ) < 60 )
						{
							if ( match.mode == 2 )
							{
								match.ball.redirect( GameLoop.leftServiceTargets[random][0] + ( match.random.nextInt() & 31 ), -GameLoop.leftServiceTargets[random][1]
										+ ( match.random.nextInt() & 31 ), 40, System.currentTimeMillis() );
							}
							else
							{
								match.ball.redirect( GameLoop.rightServiceTargets[random][0] + ( match.random.nextInt() & 31 ), -GameLoop.rightServiceTargets[random][1] + ( match.random.nextInt() & 31 ), 40,
										System.currentTimeMillis() );
							}

							match.ball.start( System.currentTimeMillis() );
						}
					}
					else
					{
						// A ball at height 10 or less is not hit by the low swing.
						if ( match.opponentHitPoint[2] <= 10 )
							return;

						if ( Math.abs( match.ballPosition[0] * 46 / 66 - match.opponentX * 46 / 66 ) < 40 && Math.abs( match.ballPosition[1] - match.opponentY ) < 60 )
						{
							if ( match.mode == 3 )
							{
								match.ball.redirect( GameLoop.rightServiceTargets[random][0] + ( match.random.nextInt() & 31 ), -GameLoop.rightServiceTargets[random][1] + ( match.random.nextInt() & 31 ), ( match.random.nextInt() & 127 )
										+ Math.abs( match.opponentY << 1 ), System.currentTimeMillis() );
							}
							else
							{
								match.ball.redirect( GameLoop.leftServiceTargets[random][0] + ( match.random.nextInt() & 31 ), -GameLoop.leftServiceTargets[random][1]
										+ ( match.random.nextInt() & 31 ), ( match.random.nextInt() & 127 ) + Math.abs( match.opponentY << 1 ), System.currentTimeMillis() );
							}

							match.ball.start( System.currentTimeMillis() );
						}
					}
				}
			}
		}
		else if ( ( match.flags & 16 ) != 0 )
		{

			// Idle once the counter is spent: values above 31 run the four-frame cycle, with bit
			// 32 choosing the direction, and flag 16 alone stands still. Any other value draws
			// nothing.
			if ( match.counter <= 0 )
			{
				if ( match.flags > 31 )
				{
					if ( ( match.flags & 32 ) != 0 )
					{
						g.drawImage( playerShadowImage, 64 + currentOwnXCoord - 4, 92 + yOfs, 33 );
						g.drawImage( ownSwingFrames[5][animFrame >> 1], 64 + currentOwnXCoord + 4, 68 + yOfs, 24 );
					}
					else
					{
						g.drawImage( playerShadowImage, 64 + currentOwnXCoord + 4, 92 + yOfs, 33 );
						g.drawImage( ownSwingFrames[6][animFrame >> 1], 64 + currentOwnXCoord - 4, 68 + yOfs, 20 );
					}

					animFrame++;
					animFrame &= 7;
				}
				else
				{
					switch ( match.flags )
					{
					case 16:
						g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 92 + yOfs, 33 );
						g.drawImage( ownSwingFrames[0][0], 64 + currentOwnXCoord, 94 + yOfs, 33 );
						break;
					}
				}

				return;
			}

			if ( match.opponentHitPoint[2] > 80 )
			{
				g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 92 + yOfs, 33 );
				g.drawImage( ownSwingFrames[2][6 - match.counter >> 1], 64 + currentOwnXCoord + 10 - ( ownSwingFrames[2][0].getWidth() >> 1 ), 94 + yOfs, 33 );
			}
			else if ( match.opponentHitPoint[0] < match.opponentX )
			{
				g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 97 + yOfs, 33 );
				g.drawImage( ownSwingFrames[3][6 - match.counter >> 1], 64 + currentOwnXCoord + 10 - ( ownSwingFrames[3][0].getWidth() >> 1 ), 94 + yOfs, 33 );
			}
			else
			{
				g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 92 + yOfs, 33 );

				if ( match.counter < 5 )
				{
					g.drawImage( ownSwingFrames[4][6 - match.counter >> 1], 64 + currentOwnXCoord + 10, 94 + yOfs, 40 );
				}
				else
				{
					g.drawImage( ownSwingFrames[4][6 - match.counter >> 1], 64 + currentOwnXCoord + 10, 94 + yOfs, 33 );
				}
			}

			match.counter--;

			// Rally hits skip the reach test: the ball always goes to one of three rally targets
			// with up to 31 of x jitter and 127 of y jitter, and match.state becomes 16 so the
			// player's rally handling takes over.
			if ( match.counter == 3 )
			{
				int random = ( match.random.nextInt() & 0x7fffffff ) % 3;

				if ( match.opponentHitPoint[2] > 80 )
				{
					match.ball.redirect( GameLoop.rallyTargets[random][0] + ( match.random.nextInt() & 31 ), -GameLoop.rallyTargets[random][1] + ( match.random.nextInt() & 0x7f ), 40,
							System.currentTimeMillis() );
				}
				else
				{
					match.ball.redirect( GameLoop.rallyTargets[random][0] + ( match.random.nextInt() & 31 ), -GameLoop.rallyTargets[random][1] + ( match.random.nextInt() & 0x7f ),
							( match.random.nextInt() & 0x7f ) + Math.abs( match.opponentY << 1 ), System.currentTimeMillis() );
				}

				match.ball.start( System.currentTimeMillis() );
				match.state = 16;

			}
			else if ( match.counter == 0 )
			{
				// At the end of the swing the opponent's target is cleared and flags return to
				// plain 16.
				match.opponentTarget = null;
				match.flags = 16;
			}

		}
		else if ( match.flags == 1 )
		{
			// Serve wait: the first serve frame is held while the counter runs to 0, then the
			// swing begins with flags 2 and counter 6.
			g.drawImage( playerShadowImage, 64 + currentOwnXCoord, 92 + yOfs, 33 );
			g.drawImage( ownSwingFrames[1][0], 64 + currentOwnXCoord, 94 + yOfs, 33 );

			if ( match.counter > 0 )
			{
				match.counter--;
				return;
			}

			match.flags = 2;
			match.counter = 6;
		}

	}

	/**
	 * Draws the player from match.state, mirroring paintOpponent with playerSwingFrames and
	 * stateTimer. State 1 waits to serve, 2 swings the serve, 4 hits at service targets and 16
	 * hits rally shots. With no swing running, inputMask picks a run animation or the stand frame.
	 * Hits aim at match.direction rather than a random pick.
	 */
	private void paintPlayer( Graphics g )
	{
		// court width scale at this depth, blending the far (92) and near (122) widths
		int currentOwnHeight = ( 550 - ( 288 + match.playerY ) ) * 92 / 550 + ( 288 + match.playerY ) * 122 / 550;

		// x takes the 46/66 factor after the depth scale; for example, at y 0 the scale is 106, so
		// x 66 maps to 66*106/122*46/66 = 39 pixels right of centre.
		int currentAdvXCoord = match.playerX * currentOwnHeight / 122 * 46 / 66;
		int currentAdvYCoord = match.playerY * 109 / 375;
		int yOfs = currentAdvYCoord - 14;

		switch ( match.state )
		{
		case 1:
			// ANDing with 0 clears stateTimer while the serve waits.
			match.stateTimer &= 0;
			g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );
			g.drawImage( playerSwingFrames[1][0], 64 + currentAdvXCoord, 94 + yOfs, 33 );
			break;

		case 2:
			g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );
			g.drawImage( playerSwingFrames[1][6 - match.stateTimer >> 1], 64 + currentAdvXCoord - ( playerSwingFrames[1][0].getWidth() >> 1 ), 94 + yOfs, 36 );

			// As with the opponent's serve, the ball starts at timer 3, and the timer then holds
			// at 1.
			if ( match.stateTimer == 3 )
			{
				match.ball.start( System.currentTimeMillis() );
				ballInPlay = true;
			}

			if ( match.stateTimer > 1 )
			{
				match.stateTimer--;
				return;
			}
			break;

		case 4:

			if ( match.stateTimer > 0 )
			{

				if ( match.playerHitPoint[2] > 80 )
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );
					g.drawImage( playerSwingFrames[2][6 - match.stateTimer >> 1], 64 + currentAdvXCoord + 10 - ( playerSwingFrames[2][0].getWidth() >> 1 ), 94 + yOfs, 33 );
				}
				else if ( match.playerHitPoint[0] < match.playerX )
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );
					g.drawImage( playerSwingFrames[3][6 - match.stateTimer >> 1], 64 + currentAdvXCoord + 10 - ( playerSwingFrames[3][0].getWidth() >> 1 ), 94 + yOfs, 33 );
				}
				else
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );

					if ( match.stateTimer < 5 )
					{
						g.drawImage( playerSwingFrames[4][6 - match.stateTimer >> 1], 64 + currentAdvXCoord + 10, 94 + yOfs, 40 );
					}
					else
					{
						g.drawImage( playerSwingFrames[4][6 - match.stateTimer >> 1], 64 + currentAdvXCoord + 10, 94 + yOfs, 33 );
					}
				}

				match.stateTimer--;

				if ( match.stateTimer == 3 )
				{

					if ( match.playerHitPoint[2] > 80 )
					{
						// Reach uses the scaled x gap, under 20 here and under 40 for low balls.
						// Mode 0 picks the first service table and any other mode the second,
						// indexed by match.direction, with the jitter subtracted from y.
						if ( Math.abs( match.ballPosition[0] * 46 / 66 - match.playerX * 46 / 66 ) < 20 && Math.abs( match.ballPosition[1] - match.playerY ) < 60 )
						{
							if ( match.mode == 0 )
							{
								match.ball.redirect( GameLoop.leftServiceTargets[match.direction][0] + ( match.random.nextInt() & 31 ), GameLoop.leftServiceTargets[match.direction][1] - ( match.random.nextInt() & 31 ), 40, System.currentTimeMillis() );
							}
							else
							{
								match.ball.redirect( GameLoop.rightServiceTargets[match.direction][0] + ( match.random.nextInt() & 31 ), GameLoop.rightServiceTargets[match.direction][1] - ( match.random.nextInt() & 31 ), 40, System.currentTimeMillis() );
							}

							match.ball.start( System.currentTimeMillis() );
						}

					}
					else
					{
						// Balls at height 2 or less are not hit.
						if ( match.playerHitPoint[2] <= 2 )
							return;

						if ( Math.abs( match.ballPosition[0] * 46 / 66 - match.playerX * 46 / 66 ) < 40 && Math.abs( match.ballPosition[1] - match.playerY ) < 60 )
						{
							if ( match.mode == 0 )
							{
								match.ball.redirect( GameLoop.leftServiceTargets[match.direction][0] + ( match.random.nextInt() & 31 ), GameLoop.leftServiceTargets[match.direction][1] - ( match.random.nextInt() & 31 ), ( match.random.nextInt() & 0x7f )
										+ Math.abs( match.playerY << 1 ), System.currentTimeMillis() );
							}
							else
							{
								match.ball.redirect( GameLoop.rightServiceTargets[match.direction][0] + ( match.random.nextInt() & 31 ), GameLoop.rightServiceTargets[match.direction][1] - ( match.random.nextInt() & 31 ),
										( match.random.nextInt() & 0x7f ) + Math.abs( match.playerY << 1 ), System.currentTimeMillis() );
							}

							match.ball.start( System.currentTimeMillis() );
						}
					}

				}

			}
			else if ( match.inputMask != 0 )
			{
				// Bit 1 of inputMask selects group 5 and its absence group 6; effectFrame wraps at
				// 4 to fit those four frames.
				if ( ( match.inputMask & 1 ) != 0 )
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord - 4, 97 + yOfs, 33 );
					g.drawImage( playerSwingFrames[5][effectFrame], 64 + currentAdvXCoord + 4, 68 + yOfs, 24 );
				}
				else
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord + 4, 97 + yOfs, 33 );
					g.drawImage( playerSwingFrames[6][effectFrame], 64 + currentAdvXCoord - 4, 68 + yOfs, 20 );
				}

				effectFrame++;
				effectFrame &= 3;
			}
			else
			{
				g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );
				g.drawImage( playerSwingFrames[0][0], 64 + currentAdvXCoord, 94 + yOfs, 33 );
			}
			break;

		case 16:

			if ( match.stateTimer > 0 )
			{

				if ( match.playerHitPoint[2] > 80 )
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );
					g.drawImage( playerSwingFrames[2][6 - match.stateTimer >> 1], 64 + currentAdvXCoord + 10 - ( playerSwingFrames[2][0].getWidth() >> 1 ), 94 + yOfs, 33 );

				}
				else if ( match.playerHitPoint[0] < match.playerX )
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );
					g.drawImage( playerSwingFrames[3][6 - match.stateTimer >> 1], 64 + currentAdvXCoord + 10 - ( playerSwingFrames[3][0].getWidth() >> 1 ), 94 + yOfs, 33 );
				}
				else
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );

					if ( match.stateTimer < 5 )
					{
						g.drawImage( playerSwingFrames[4][6 - match.stateTimer >> 1], 64 + currentAdvXCoord + 10, 94 + yOfs, 40 );
					}
					else
					{
						g.drawImage( playerSwingFrames[4][6 - match.stateTimer >> 1], 64 + currentAdvXCoord + 10, 94 + yOfs, 33 );
					}

				}

				match.stateTimer--;

				if ( match.stateTimer == 3 )
				{
					if ( match.playerHitPoint[2] > 80 )
					{

						// In rally state the reach test uses the raw x gap, unlike the scaled gap
						// in state 4, with the same limits of 20 and 40.
						if ( Math.abs( match.ballPosition[0] - match.playerX ) < 20 && Math.abs( match.ballPosition[1] - match.playerY ) < 60 )
						{
							// Hitting an opponent serve before its first segment has passed loses
							// the point, though the ball is still redirected below.
							if ( match.flags == 4 )
							{

								if ( System.currentTimeMillis() - match.ball.startTime < match.ball.segmentTimes[0] )
								{
									match.awardPoint( false );
									setState( 3 );
								}

							}

							match.ball.redirect( GameLoop.rallyTargets[match.direction][0] + ( match.random.nextInt() & 31 ), GameLoop.rallyTargets[match.direction][1] - ( match.random.nextInt() & 0x7f ), 40, System.currentTimeMillis() );
							match.ball.start( System.currentTimeMillis() );

							// Flags 16 puts the opponent into its rally handling.
							match.flags = 16;
						}
					}
					else
					{
						// Low balls at height 8 or less are not hit in a rally.
						if ( match.playerHitPoint[2] <= 8 )
							return;

						if ( Math.abs( match.ballPosition[0] - match.playerX ) < 40 && Math.abs( match.ballPosition[1] - match.playerY ) < 60 )
						{
							if ( match.flags == 4 )
								if ( System.currentTimeMillis() - match.ball.startTime < match.ball.segmentTimes[0] )
								{
									match.awardPoint( false );
									setState( 3 );
								}

							match.ball.redirect( GameLoop.rallyTargets[match.direction][0] + ( match.random.nextInt() & 31 ), GameLoop.rallyTargets[match.direction][1] - ( match.random.nextInt() & 0x7f ),
									( match.random.nextInt() & 0x7f ) + Math.abs( match.playerY << 1 ), System.currentTimeMillis() );
							match.ball.start( System.currentTimeMillis() );

							match.flags = 16;
						}
					}

				}

			}
			else if ( match.inputMask != 0 )
			{
				if ( ( match.inputMask & 1 ) != 0 )
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord - 4, 97 + yOfs, 33 );
					g.drawImage( playerSwingFrames[5][effectFrame], 64 + currentAdvXCoord + 4, 72 + yOfs, 24 );
				}
				else
				{
					g.drawImage( playerShadowImage, 64 + currentAdvXCoord + 4, 97 + yOfs, 33 );
					g.drawImage( playerSwingFrames[6][effectFrame], 64 + currentAdvXCoord - 4, 72 + yOfs, 20 );
				}

				effectFrame++;
				effectFrame &= 3;
			}
			else
			{
				g.drawImage( playerShadowImage, 64 + currentAdvXCoord, 97 + yOfs, 33 );
				g.drawImage( playerSwingFrames[0][0], 64 + currentAdvXCoord, 94 + yOfs, 33 );
			}

			break;
		}

	}

	/**
	 * In the deuce region it draws the deuce image, or the advantage image with the leader's name,
	 * on a black box at the bottom left sized to fit them. Otherwise it draws one centred line of
	 * both names and scores on a full-width black strip.
	 */
	private void paintScoreBar( Graphics g )
	{
		if ( Math.abs( match.opponentPoints - match.playerPoints ) < 2 && ( match.playerPoints > 3 || match.opponentPoints > 3 ) )
		{

			if ( match.playerPoints == match.opponentPoints )
			{
				g.setColor( 0 );
				g.fillRect( 5, 160 - deuceImage.getHeight() - 3, deuceImage.getWidth(), deuceImage.getHeight() );
				g.drawImage( deuceImage, 5, 157, 36 );
			}
			else if ( match.playerPoints < match.opponentPoints )
			{
				g.setColor( 0 );
				g.fillRect( 5, 160 - advantageImage.getHeight() - 3, advantageImage.getWidth() + 5 + 3 + font.measureWidth( playerNames[GameMenuScreen.opponents[GameLoop.round]] ), advantageImage.getHeight() );
				g.drawImage( advantageImage, 5, 157, 36 );
				font.setPage( 1 );
				font.drawString( g, playerNames[GameMenuScreen.opponents[GameLoop.round]], 8 + advantageImage.getWidth(), 157, 36 );
			}
			else
			{
				g.setColor( 0 );
				g.fillRect( 5, 160 - advantageImage.getHeight() - 3, advantageImage.getWidth() + 5 + 3 + font.measureWidth( playerNames[GameMenuScreen.selectedPlayer] ), advantageImage.getHeight() );
				g.drawImage( advantageImage, 5, 157, 36 );
				font.setPage( 1 );
				font.drawString( g, playerNames[GameMenuScreen.selectedPlayer], 8 + advantageImage.getWidth(), 157, 36 );
			}

		}
		else
		{
			// A side with 4 or more points is left out, since scoreText has no text for it.
			// Example: points 2 to 1 read as the player's name, 30, a dash, then the opponent's
			// name and 15.
			String ss = "";

			if ( match.playerPoints < 4 )
				ss += ( playerNames[GameMenuScreen.selectedPlayer] + " " + scoreText( match.playerPoints ) + " - " );

			if ( match.opponentPoints < 4 )
				ss += ( playerNames[GameMenuScreen.opponents[GameLoop.round]] + " " + scoreText( match.opponentPoints ) );

			font.setPage( 1 );
			g.setColor( 0 );
			g.fillRect( 0, 155 - font.lineHeight, 128, font.lineHeight + 2 );
			font.drawString( g, ss, 64, 157, 33 );
		}

	}

	/**
	 * Shows the opponent row at y 88 and the player row at y 115, games at x 85, points at x 114,
	 * and the last winner's name above. Games get a leading tens digit, so 3 shows as 03.
	 */
	private void paintScorecard( Graphics g )
	{
		g.drawImage( scorecardImage, 64, 80, 3 );
		font.setPage( 1 );
		font.drawString( g, playerNames[GameMenuScreen.opponents[GameLoop.round]], 34, 88, 17 );
		font.drawString( g, playerNames[GameMenuScreen.selectedPlayer], 34, 115, 17 );
		font.drawString( g, match.playerGames / 10 + "" + match.playerGames, 85, 115, 17 );
		font.drawString( g, match.opponentGames / 10 + "" + match.opponentGames, 85, 88, 17 );

		if ( match.lastWinner == 0 )
			font.drawString( g, playerNames[GameMenuScreen.opponents[GameLoop.round]], 64, 30 + ( 160 - scorecardImage.getHeight() >> 1 ), 17 );
		else
			font.drawString( g, playerNames[GameMenuScreen.selectedPlayer], 64, 30 + ( 160 - scorecardImage.getHeight() >> 1 ), 17 );

		// In the deuce region both rows show 40 unless one side leads, which then shows AD.
		if ( Math.abs( match.opponentPoints - match.playerPoints ) < 2 && ( match.playerPoints > 3 || match.opponentPoints > 3 ) )
		{

			if ( match.playerPoints == match.opponentPoints )
			{
				font.drawString( g, scoreText( 3 ), 114, 88, 17 );
				font.drawString( g, scoreText( 3 ), 114, 115, 17 );
			}
			else if ( match.playerPoints < match.opponentPoints )
			{
				font.drawString( g, "AD", 114, 88, 17 );
				font.drawString( g, scoreText( 3 ), 114, 115, 17 );
			}
			else
			{
				font.drawString( g, scoreText( 3 ), 114, 88, 17 );
				font.drawString( g, "AD", 114, 115, 17 );
			}

		}
		else
		{

			if ( match.playerPoints < 4 )
				font.drawString( g, scoreText( match.playerPoints ), 114, 115, 17 );

			if ( match.opponentPoints < 4 )
				font.drawString( g, scoreText( match.opponentPoints ), 114, 88, 17 );

		}

	}

	/**
	 * Entering state 1 restarts the 15-frame popup countdown; other states leave popupTimer as it
	 * is.
	 */
	private void setState( int state )
	{
		gameState = state;

		if ( gameState == 1 )
			popupTimer = 15;
	}

	public final void stopMatch()
	{
		match.stop();
	}

	/**
	 * Resets games, the swing counter, ballInPlay, the popup timer and gameState, then runs the
	 * GameLoop on a fresh thread.
	 */
	public final void restartMatch()
	{
		match.playerGames = 0;
		match.opponentGames = 0;
		match.counter = 0;
		ballInPlay = false;
		popupTimer = 0;
		gameState = 0;
		GameLoop.stopped = true;

		// Busy-waits until the previous thread has ended, so two threads never run the same match
		// at once; the caller is blocked meanwhile.
		if ( gameThread != null )
		{
			// wait for the previous match thread to finish
			while ( gameThread.isAlive() )
				;

			gameThread = null;
		}

		gameThread = new Thread( match );
		// match.start() runs on the calling thread before the new thread begins.
		match.start();
		gameThread.start();
	}

	/**
	 * Maps 0 to 3 points to 00, 15, 30 and 40 and returns null for any other count, so callers
	 * pass only values under 4.
	 */
	private static String scoreText( int points )
	{
		String ss = null;

		switch ( points )
		{
		case 0:
			ss = "00";
			break;

		case 1:
			ss = "15";
			break;

		case 2:
			ss = "30";
			break;

		case 3:
			ss = "40";
			break;
		default:
			break;
		}

		return ss;
	}
}
