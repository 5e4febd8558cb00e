import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class JurassicTennis_N40_128_160 extends MIDlet {
    public GameCanvas canvas;
    
    public static Game intro;
    public static Game menu;
    public static Game match;
    public static LoadingScreen loading;
    
    public static boolean ready;
    
    // Game settings
    public static int winCount = 0;
    public static String playerName = "";
    public static String playerEmail = "";
    public static String playerCountry = "";
    public static boolean soundEnabled = true;
    
    /**
    * Loads resources common to all Canvas objects and sets up the
    * game environment.
    */
    public JurassicTennis_N40_128_160() {
        // Delete all game records and thus reset the game.
        try {RecordStore.deleteRecordStore("_JurassicTennis");}
        catch (RecordStoreNotFoundException e)
            {e.printStackTrace();}
        catch (RecordStoreException e)
            {e.printStackTrace();}
        
        // The screens must exist before the canvas, which takes intro and loading.
        intro = new IntroScreen();
        menu = new GameMenuScreen(this);
        match = new TennisMatchCanvas();
        loading = new LoadingScreen();

        // Create the main canvas
        canvas = new GameCanvas(intro, loading);
        
        // Load the scores and game settings
        ScoreSubmitForm.loadScore();
        
        // Runs after loadScore because it reads scoreData. The record store was already deleted
        // above, before the score is loaded.
        parseSettings(ScoreSubmitForm.scoreData);
    }
    
    /**
    * Terminates the game.
    */
    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {
            if(unconditional){
               notifyDestroyed(); 
            }
	}
	
	/**
    * Does not support this optional MIDlet event.
    */
	public void pauseApp(){
	}

	public void startApp() throws MIDletStateChangeException {
		Display.getDisplay(JurassicTennis_N40_128_160.this).setCurrent(canvas);
	}

    /**
    * Reads the settings string in the form "wins%name&email$".
    */
    public static void parseSettings(String temp){
        System.out.println("temp "+temp);
    
        try{
        // Example: "3%Rex&mail$" gives winCount 3, playerName "Rex" and playerEmail "mail". A
        // missing marker or null input throws and is only logged. Fields set before the failure
        // keep their new values, and later ones keep their old values. playerCountry is not read
        // here.
        winCount = Integer.parseInt(temp.substring(0,temp.indexOf('%'))); 
        playerName = (temp.substring(temp.indexOf('%')+1,temp.indexOf('&')));
        playerEmail = (temp.substring(temp.indexOf('&')+1,temp.indexOf('$')));
        }
        catch(Exception ex){
            ex.printStackTrace();
            System.out.println("Here is an exception in reading Game settings"+ex);
        }
    }
}
