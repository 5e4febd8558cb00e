/*
 * Shows a loading screen with a filling progress bar for twenty renders, starts the looping intro
 * music near the end of that run, and then shows the intro picture. loadResources, which
 * Game.refresh triggers through activate, arms the frame counter, loads the images and music, and
 * raises the ready flag that Trajectory checks before playing its sound. Each renderCurrentState
 * call then advances the sequence by one frame. FIRE leads to the menu only once the counter has
 * reached zero.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
* A slightly unorganized intro sequence.
*/
public final class IntroScreen extends Game {
    /**
     * Renders left in the loading phase; 21 on load, so the twentieth render leaves 1 and the
     * twenty-first leaves 0.
     */
    private int frames;
    private Image loadingImage;
    private Image introImage;
    public static Player introMusic;
    
    public final void handleKeyInput(int keyCode) {
        if (keyCode == Canvas.FIRE &&
                frames == 0)
            GameCanvas.setScreen(JurassicTennis_N40_128_160.menu, false, true, true);
    }
    
    public final void onKeyReleased(int keyCode) {
    }
    
    public final void loadResources() {
        frames = 21;
        try {
            loadingImage = Image.createImage("/graphics/loading.png");
            introImage = Image.createImage("/graphics/intro.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // The previous player is passed in, and the result is kept in the shared static field.
        introMusic = GameUtil.createPlayer("/sound/intro.mid", introMusic);
        
        JurassicTennis_N40_128_160.ready = true;
    }
    
    public final void renderCurrentState(Graphics graphics) {
        if (frames > 0) {
            // Counting down first means the first render sees 20 and draws an empty bar.
            frames--;
            
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 128, 160);
            
            graphics.drawImage(loadingImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            
            graphics.setColor(0x000000);
            graphics.drawRect(13, 149, 101, 9);
            
            graphics.setColor(0xFF0000);
            // The bar grows 5 pixels per render; at frames 0 it is 5 * 20 = 100 wide and fills the
            // 101-pixel outline from x = 14.
            graphics.fillRect(14, 150, 5 * (20 - frames), 8);
            
            // frames is 1 only on the twentieth render, so the start is attempted once, and only
            // if the player is prefetched; -1 loops it without end.
            if (frames == 1 && introMusic != null &&
                introMusic.getState() == Player.PREFETCHED) {
                introMusic.setLoopCount(-1);
                try {
                    introMusic.start();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
            }
        } else {
            graphics.drawImage(introImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    public final void unloadResources() {
        loadingImage = null;
        introImage = null;
    }
}
