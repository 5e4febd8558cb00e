/*
 * Drives the display: a timer repaints every 60 ms, and each paint either advances a background
 * task screen or refreshes the active game, then draws one of them, with a transition shown while
 * switching. Static flags shared by all instances track whether the task screen is up and whether
 * a transition is pending. Key presses and releases reach the game only while both flags are
 * false.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

	private static Transition transition;
	private static BackgroundTask currentScreen;
	private static boolean screenActive;
	private static boolean transitioning;
	private static Game game;
	public GameCanvas(Game currentGame, BackgroundTask currentScreen)
	{
		transition = new Transition();
		GameCanvas.currentScreen = currentScreen;
		setFullScreenMode(true);
		Timer timer = new Timer();
		RepaintTask task = new RepaintTask(this);
		timer.schedule(task, 60, 60);

		game = currentGame;
	}
	
	public final void keyPressed(int keyCode) {
		if (isInputAllowed())
		{
			int gameKeyCode = getGameAction(keyCode);
			// Direction and fire keys pass the portable game action code; any other key passes its
			// raw key code.
			if (gameKeyCode == UP 
				|| gameKeyCode == DOWN 
				|| gameKeyCode == LEFT 
				|| gameKeyCode == RIGHT 
				|| gameKeyCode == FIRE) 
			{
				game.handleKeyInput(gameKeyCode);
			}
			else 
			{
				game.handleKeyInput(keyCode);
			}
		}

	}
	
	public final void keyReleased(final int keyCode) {
		if (isInputAllowed()) {
			int gameKeyCode = getGameAction(keyCode);
			
			if (gameKeyCode == UP 
				|| gameKeyCode == DOWN 
				|| gameKeyCode == LEFT 
				|| gameKeyCode == RIGHT 
				|| gameKeyCode == FIRE) 
			{
				game.onKeyReleased(gameKeyCode);
			}
			else 
			{
				game.onKeyReleased(keyCode);
			}
		}
		
	}
	
	public final void paint(final Graphics g) 
	{
		g.setClip(0, 0, 128, 160);
		if (!GameLoop.paused) 
		{
			if (screenActive) 
			{
				// The task runs on the game only once the task is idle and the game is inactive,
				// and then a transition toward the task is started.
				if (!currentScreen.busy && !game.active) 
				{
					currentScreen.execute(game);
					currentScreen.refresh();
					updateTransition(currentScreen);
				}
			}
			else 
			{
				game.refresh();
				updateTransition(game);
			}
		}
		
		// A pending transition is drawn until it reports inactive; after that the flag stays set
		// while the task screen is up and is cleared otherwise.
		if (transitioning) 
		{
			if (transition.isActive()) {
				transition.draw(g);
				transitioning = transition.isActive();
			}
			else if (screenActive) 
			{
				drawCurrent(g);
			}
			else 
				transitioning = false;
		}
		else if (screenActive) 
		{
			drawCurrent(g);
		}		
		else 
		{
			g.drawImage(game.getImage(), game.getX(), game.getY(), game.getAnchor());
		}
		System.gc();
	}

	private void drawCurrent(Graphics g) {
		// Once the task is no longer busy, control returns to the game and a transition to it
		// begins.
		if (!currentScreen.busy)
		{
			exitScreen();
			updateTransition(game);
		}
		else 
		{
			g.drawImage(currentScreen.getImage(), currentScreen.getX(), currentScreen.getY(), currentScreen.getAnchor());
		}
		
	}
	
	public static void setScreen(Game nextScreen, boolean cScreen, boolean fade, boolean willDestroy) {
		// Passing the game that is already current changes nothing, flags included.
		if (nextScreen != game) 
		{
			if (willDestroy)
			{
				game.deactivate();
			}
			game = nextScreen;
			screenActive = cScreen;
			transitioning = fade;
		}
		System.gc();
	}
	
	private static void updateTransition(Game state) {
		if (transitioning && !transition.isActive()) 
		{
			transition.start(state);
		}
	}
	
	public static boolean isInputAllowed() {
		return !(screenActive | transitioning);
	}
	
	private static void exitScreen() {
		currentScreen.deactivate();
		screenActive = false;
	}

	
}
