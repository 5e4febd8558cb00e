import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for each screen. While sized is false, the getters report a 128x160 area at 0,0 anchored
 * top-left, and snapshot uses the same size.
 */
public abstract class Game {
    public boolean active;
    private boolean sized = false;
    private int originX, originY;
    private int width, height;
    private int anchor;
    public int state;
    private Image image;
    
    public final int getX() {
        if (sized)
            return originX;
        return 0;
    }

    public final int getY() {
        if (sized)
            return originY;
        return 0;
    }
    
    public final int getWidth() {
        if (sized)
            return width;
        return 128;
    }

    public final int getHeight() {
        if (sized)
            return height;
        return 160;
    }   
    
    public final int getAnchor() {
        if (sized)
            return anchor;
        return Graphics.LEFT | Graphics.TOP;
    }
        
    /**
    * Loads the resources and marks this game active.
    */
    public final void activate() {
        loadResources();
        active = true;
    }
    
    public final void deactivate() {
        unloadResources();
        active = false;
    }
    
    /**
    * Makes a snapshot of the current state.
    */
    public final Image snapshot() {
        // Each call makes a new image and runs renderCurrentState again, so per-frame state in a
        // subclass advances once per call.
        Image img = null;
        
        if (sized)
            img = Image.createImage(width, height);
        else
            img = Image.createImage(128, 160);
        
        renderCurrentState(img.getGraphics());
        
        return img;
    }
    
    /**
    * Renders the current state into the image that getImage() returns,
    * loading the resources first if they are not loaded.
    */
    public final void refresh() {
        // Activating first loads the resources renderCurrentState draws with.
        if (!active)
            activate();
        image = snapshot();
    }

    public final Image getImage() {
        return image;
    }

    /**
    * Loads or unloads the resources of this game.
    */
    public abstract void loadResources();
    public abstract void unloadResources();
    public abstract void renderCurrentState(Graphics graphics);
    public abstract void handleKeyInput(int keyCode);
    public abstract void onKeyReleased(int keyCode);
}
