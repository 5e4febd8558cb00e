/*
 * Collects a player's name, email and country for a score, then saves it locally or submits it
 * online. OK requires a name and email and copies the fields into static player fields; a local
 * save then returns to the game canvas, while an online submission shows a summary and runs the
 * HTTP request on a new thread, which saves locally afterwards. The store keeps one UTF string,
 * score%name&email$country+, in record 1; loadScore must run first, since it creates that record
 * in an empty store and saveScore only overwrites it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreSubmitForm extends Form implements CommandListener {
	public JurassicTennis_N40_128_160 game;
	public boolean submitOnline;
	public int score;
	public HttpConnection connection;

	public static RecordStore recordStore;
	public static String scoreData;

	public TextField nameField;
	public TextField emailField;

	public TextField countryField;
	public Command cancelCommand;
	public Command okCommand;
	
	
	public ScoreSubmitForm(final JurassicTennis_N40_128_160 game) {
		super("Submit Your Score");
		this.game = game;
		okCommand = new Command("OK", Command.SCREEN, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		nameField = new TextField("Your name:", "", 15, TextField.ANY);
		emailField = new TextField("Email:", "", 30, TextField.ANY);
		countryField=new TextField("Country:", "", 15, TextField.ANY);
		// Fields start from the static player values, so earlier entries are prefilled.
		nameField.setString(JurassicTennis_N40_128_160.playerName);
		emailField.setString(JurassicTennis_N40_128_160.playerEmail);
		countryField.setString(JurassicTennis_N40_128_160.playerCountry);
		addCommand(okCommand);
		addCommand(cancelCommand);
		append(nameField);
		append(emailField);
		append(countryField);
		setCommandListener(this);
		
	}
	
	/**
	 * Clears status text left by an earlier online submission and restores the OK command that a
	 * successful one removes.
	 */
	public final void setSubmission(final boolean submitOnline, final int score) {
		this.submitOnline = submitOnline;
		this.score = score;
		// a past online submission left only its outcome on the form
		deleteAll();
		append(nameField);
		append(emailField);
		append(countryField);
		addCommand(okCommand);
	}
	
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == okCommand) {
		
			// Country may be empty; the alert shows for three seconds, after which the display
			// returns to the form.
			if(nameField.getString().length()==0||emailField.getString().length()==0)
			{ //prompt error when name or email is empty
				Alert alert = new Alert("ERROR");
        		alert.setString("Name and email can not be null");
				alert.setType(AlertType.ERROR);
				alert.setTimeout(3000);
				Display.getDisplay(game).setCurrent(alert);
			}
			else{
				
			JurassicTennis_N40_128_160.playerName = nameField.getString();
			JurassicTennis_N40_128_160.playerEmail = emailField.getString();
			JurassicTennis_N40_128_160.playerCountry = countryField.getString();
			
			if (!submitOnline) {
				saveScore();
				Display.getDisplay(game).setCurrent(game.canvas);
			} else {
				//show all information in the form
				JurassicTennis_N40_128_160.playerName = nameField.getString();
				JurassicTennis_N40_128_160.playerEmail = emailField.getString();
		
				
	
				append ("Name:" + JurassicTennis_N40_128_160.playerName + "\n" 
						+ "Email: " + JurassicTennis_N40_128_160.playerEmail + "\n"
						+ "Contrystr: " + JurassicTennis_N40_128_160.playerCountry + "\n"
						+ "Score: "+ score + "\n" 
				           );

				// the submission blocks, so it runs beside the form that shows the wait
				new Thread() {
					public void run() {
						submitOnline();
					}
				}.start();
			}
			}
		} else if (command == cancelCommand) {
			Display.getDisplay(game).setCurrent(game.canvas);
		}
	}
	
	public final void saveScore()  {
		scoreData = "" + score + "%" + JurassicTennis_N40_128_160.playerName + "&" + JurassicTennis_N40_128_160.playerEmail + "$" + JurassicTennis_N40_128_160.playerCountry + "+";
		
		System.out.println(scoreData);
		try
		{
		byte[] bkup;
		// An encoding failure is turned into RecordStoreException so one handler covers both
		// steps, and the store is closed afterwards either way.
		try {
			//obtain the bytes of the current high score string
			final ByteArrayOutputStream o = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(o);
			dout.writeUTF(scoreData);
			
			bkup = o.toByteArray();
			dout.close();
		}catch (final IOException e) {
			throw new RecordStoreException();
			}	
			
			//store the high scores to the record store in byte form
			recordStore = RecordStore.openRecordStore("_JurassicTennis", true);
			recordStore.setRecord(1, bkup, 0, bkup.length);
		}
		catch (final RecordStoreException e) {System.out.println("xxxxxxxxx");}
		closeStore();
	}
	
	private void submitOnline() {
		
		//informing user the connection status, results of submission or failure
		append("Please wait while retrieving online scores...");
		
		
		try {
			// Spaces in the name become underscores before encoding; email and country are encoded
			// as they are.
			connection = (HttpConnection)Connector.open( "http://scores.example/backend/scoresubmission.asp?game=JurassicTennis&name="
					+ encode(JurassicTennis_N40_128_160.playerName.replace(' ', '_')) + "&score=" + score + "&series=N40_128_160" +
					"&email=" +encode(JurassicTennis_N40_128_160.playerEmail)+"&country="+encode(JurassicTennis_N40_128_160.playerCountry));

			// Asking for the response code sends the request; the response body is not read.
			connection.getResponseCode();
			
			// On success the form is emptied, OK removed and the canvas shown; on failure the form
			// keeps only the failure message.
			while (size() > 0) {
				delete(size() - 1);
			}

			removeCommand(okCommand);
			Display.getDisplay(game).setCurrent(game.canvas);
		}
		catch (final Exception e) {
			e.printStackTrace();
			
			while (size() >= 1) {
				delete(size() - 1);
			}
			append("Connection Failed\n");

		}
		finally {
			try {
				if (connection != null)
					connection.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		// The score is saved locally whether or not the submission succeeded.
		saveScore();
	}
	
	// percent-encodes a query parameter value
	static String encode(final String value) {
		// Letters, digits, '-', '_', '.' and '@' are copied; every other UTF-8 byte becomes %XX in
		// uppercase hex, so a space gives %20 and é gives %C3%A9. The platform default encoding is
		// used if UTF-8 is unsupported.
		final StringBuffer out = new StringBuffer();
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (final UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		for (int index = 0; index < bytes.length; index++) {
			final int ch = bytes[index] & 0xff;
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == '-' || ch == '_' || ch == '.' || ch == '@') {
				out.append((char) ch);
			} else {
				out.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 0xf));
			}
		}
		return out.toString();
	}
	
	private static void createDefaultRecord() {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();
		final DataOutputStream dout = new DataOutputStream(o);
		byte[] bkup;
		
		try {
			// Score 0 with empty name, email and country; in an empty store the first added record
			// gets ID 1, the one saveScore overwrites. The store must already be open.
			scoreData = "0%&$+";
			
			try {
				dout.writeUTF(scoreData);
				bkup = o.toByteArray();	
				dout.close();
			}catch (final IOException e) {
				System.out.println(e);
				throw new RecordStoreException();
				}
			recordStore.addRecord(bkup, 0,bkup.length);
			
		}
		catch (final RecordStoreException re) {closeStore();System.out.println(re);}
	}

	/**Load the saved score from record store*/
	public static void loadScore() {
		try {
			recordStore = RecordStore.openRecordStore("_JurassicTennis", true);
			
			if (recordStore.getNumRecords() == 0) {
				createDefaultRecord();
			}else {
					byte[] rawHighScores;
					if ((rawHighScores = recordStore.getRecord(1)) != null) {
						try {
							ByteArrayInputStream i = new ByteArrayInputStream(rawHighScores);
							DataInputStream din = new DataInputStream(i);
							
							scoreData = din.readUTF();
							din.close();
							
							// A stored empty string is replaced with the same default.
							if (scoreData.equals(""))
							scoreData = "0%&$+";
							}
							catch (final IOException ignore) {}
							}
				}
		}
		catch (final RecordStoreException re) {System.out.println(re);}
		closeStore();
	}
	
	
	private static void closeStore() {
		// Errors on close are ignored and the reference cleared, so each operation opens the store
		// afresh.
		if (recordStore != null) {
			try {recordStore.closeRecordStore();}
			catch (final RecordStoreException ignore) {}
			recordStore = null;
			}
		}
}
