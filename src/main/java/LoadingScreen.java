/*
 * Draws the background image, a black box with a two-pixel yellow border, and the word LOADING
 * centered in it; loadResources must run and background be set before drawing, and unloadResources
 * drops both.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BackgroundTask {

	private BitmapFont font;
	public Image background;
	
	public LoadingScreen() 
	{
	}
	
	public final void loadResources() 
	{
		try {
			font 
            = BitmapFont.create("/text/a_font.fnt",null);
		} catch (IOException e) {e.printStackTrace();}
	}

	public final void onKeyReleased(final int keyCode) 
	{
	}

	public final void renderCurrentState(final Graphics g) {
	     g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		int x=4,y=60,width=120,height=40,borderwidth=2,yellow=0xFFE2AB;
		g.setColor(0);
		g.fillRect(x,y,width,height);
		g.setColor(yellow);
		g.fillRect(x,y,width,borderwidth);
		g.fillRect(x,y,borderwidth,height);
		g.fillRect(x+width-borderwidth,y,borderwidth,height);
		g.fillRect(x,y+height-borderwidth,width,borderwidth);
		// The point (64, 80) is the box center (4 + 120/2, 60 + 40/2), and spacing -1 overlaps
		// glyphs by one pixel.
		font.drawStringWithSpacing(g, "LOADING", 64, 80, Graphics.HCENTER | Graphics.VCENTER, -1);
		
	}

	public final void handleKeyInput(final int keyCode) {

	}
	
	public final void unloadResources() 
	{
		background = null;
		font = null;
	}

}
