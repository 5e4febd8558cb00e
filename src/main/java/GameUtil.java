/*
 * Static helpers for a phone game: building preloaded sound players, drawing distinct random
 * values from a vector, integer powers, projecting a point onto a line, fetching separated text
 * lines over HTTP with backslash-u escapes decoded, drawing one half of an image, and loading or
 * graying images. The only shared state is the random generator.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameUtil {

	public static Random random = new Random();

	// Midi and wav sounds Player
	public static Player createPlayer(final String sound, final Player p) {

		// Any previous player is closed first, so callers must replace their reference with the
		// returned one; on IOException or MediaException the trace is printed and whatever player
		// exists so far is returned.
		Player player = p; // original player variable

		// if player is not null, then player is closed so that the memory can
		// be released for other purposes
		if (player != null) {
			player.close();
			player = null;
		}

		// return null if there is no sound
		if (sound == null)
			return null;

		else {
			InputStream soundStream = new Object().getClass().getResourceAsStream(sound);

			try {
				// The type comes from the last four characters of the path: ".mid" gives MIDI and
				// ".wav" gives WAV.
				if (sound.substring(sound.length() - 4, sound.length()).equals(".mid")) {
					player = Manager.createPlayer(soundStream, "audio/midi");
				}

				else if (sound.substring(sound.length() - 4, sound.length())
						.equals(".wav")) {
					player = Manager.createPlayer(soundStream, "audio/x-wav");
				}

				player.realize();
				player.prefetch();
			} catch(final IOException e) {
				//Error occured while reading the file.
				e.printStackTrace();
			} catch(final MediaException m) {
				//Either file type not supported
				m.printStackTrace();
			}

		}

		return player;

	}
	
	// fill the array with randomly picked elements, removing them from the vector
	public static Vector pickRandom(int[] picked, Vector item) {

		for (int i = 0; i < picked.length; i++) {
			// Clearing the sign bit keeps the remainder non-negative, and removing each pick keeps
			// positions from repeating, so the vector must hold at least picked.length Integer
			// elements; it is returned with those gone.
			int ran = (random.nextInt() & 0x7FFFFFFF) % item.size();
			picked[i] = ((Integer) item.elementAt(ran)).intValue();
			item.removeElementAt(ran);
		}
		return item;

	}
    
	public static float pow(float base,int exponent)
	{
		float output=1; 
		// Repeated multiplication; an exponent of zero or less returns 1, and pow(2, 3) gives 8.
		for(int i=0;i<exponent;i++)
			{
				output=output*base;
			}
		return output;
		}
	
	
	
	// projects the point (px, py) onto the line through (x, y) with slope speed / z
	public static float[] projectOntoLine(int x,int y,int z,int speed,int px,int py ) throws ArithmeticException{
		float[] t=new float[2];
		// The line is y = (speed/z)x + intercept, computed in long integer arithmetic, so a z of
		// zero throws ArithmeticException.
		long intercept=y-((long)x*(long)speed/(long)z);
		// The foot of the perpendicular has x = (px + m(py - b))·z² / (z² + speed²), computed in
		// integers before becoming a float; for z = speed = 1 through (0,0) and point (2,0), x =
		// 2/2 = 1 and y = 1.
		t[0]=((px-(intercept*(long)speed/z)+(py*speed/z))*z*z)/(z*z+speed*speed)	;
		t[1]=(t[0]*speed/z+intercept);
		
	return t;}
    
	// load lines from given url, the parameter separator will indicate the end
	// of the line
	public static String[] fetchLines(final String url, final String separator) {
		HttpConnection connection = null;
		InputStream str = null;
		Vector lines = new Vector();
		
		System.out.println(url);
		
		StringBuffer tempString = new StringBuffer();
		int tempIn;
		
		try {
			connection = (HttpConnection) Connector.open(url);
			str = connection.openInputStream();
			
			// Each byte becomes one char; when the buffer ends with the separator that suffix is
			// cut and the line stored, and a trailing piece without a separator becomes the last
			// line.
			while ((tempIn = str.read()) != -1) {
				tempString.append((char)tempIn);
				if (tempString.toString().endsWith(separator)) {
					tempString.delete(tempString.length() - separator.length(), tempString.length());
					lines.addElement(tempString);
					tempString = new StringBuffer();
				}
			}
			if (tempString.length() != 0)
				lines.addElement(tempString);
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (str != null)
					str.close();
				connection.close();
                System.gc();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		
		String[] data = new String[lines.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = unescapeUnicode(((StringBuffer)lines.elementAt(i)).toString());
		}
		
		return data;
		
	}
	
	
	public static void drawImageAnchored(Graphics g,final int x,final int y,final int anchor,final int frm, final Image img) 
	{
		int fx=0, fy=0;
		int dx=0, dy=0;
		int w=img.getWidth(), h=img.getHeight();
		
		// determine which half of the image to draw and compute its size
		switch (frm) 
		{
			// Cases 0 and 2 keep the top or left half plus one extra row or column, 1 and 3 the
			// bottom or right half, any other value the whole image; for a height of 21, case 0
			// gives 11 rows and case 1 starts at row 10 with 11 rows.
			case 0:
				h = (img.getHeight()>>1) + 1;
				break;
			case 1:
				fy = img.getHeight()>>1;
				h -= fy;
				break;
			case 2:
				w = (img.getWidth()>>1) + 1;
				break;
			case 3:
				fx = img.getWidth()>>1;
				w -= fx;
				break;
			default:
				break;
		}
		
		// figure out where to draw (in the image)
		if ((anchor & Graphics.RIGHT) != 0) 
			dx = -w;
		else if ((anchor & Graphics.HCENTER) != 0) 
			dx = -(w>>1);
		if ((anchor & Graphics.BOTTOM) != 0) 
			dy = -h;
		else if ((anchor & Graphics.VCENTER) != 0) 
			dy = -(h>>1);
		int[] clipInfo = new int[4];
		clipInfo[0] = g.getClipX();
		clipInfo[1] = g.getClipY();
		clipInfo[2] = g.getClipWidth();
		clipInfo[3] = g.getClipHeight();
		// The clip is replaced, not intersected, to show only the chosen half, and the image is
		// shifted by fx and fy so that half lands at the anchored spot.
		g.setClip(x + dx, y + dy, w, h);
		g.drawImage(img, x - fx + dx, y - fy + dy, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipInfo[0], clipInfo[1], clipInfo[2], clipInfo[3]);
	}
	
	private static String unescapeUnicode(String text) {
		final StringBuffer buff = new StringBuffer();
		int lastIndex = -2;
		int index = text.indexOf("\\u", lastIndex);
		
		while (lastIndex != index) {		
			if (index == -1) {
				buff.append(text);
				break;
			}
			
			if (lastIndex < 0)
				lastIndex = 0;
			
			if (index == 0)
				index = text.indexOf("\\u", lastIndex + 2);
			if (index == -1)
				index = 0;
			appendUnescaped(text.substring(lastIndex, index), buff);
			
			lastIndex = index;
			index = text.indexOf("\\u", lastIndex + 2);
			if (index == -1)
				index = text.length();
		}
		
		return buff.toString();
	}
	
	
	private static void appendUnescaped(String text, StringBuffer buff) {
		
                // An escape is taken to open the segment: its four hex digits become one char and
                // the rest is copied unchanged.
                if (text.indexOf("\\u") >= 0) {
                    String hex = text.substring(2,6);
                    String remainder = text.substring(6,text.length());
                    char c = (char)Integer.parseInt(hex,16); 
                    buff.append(new Character(c).toString());
                    buff.append(remainder);
                } else
                    buff.append(text);
                  }		

    public static Image loadImage(String resource) {
    	try {
            return Image.createImage(resource);
        } catch( IOException e ) {
            System.out.println( resource );
        }
        return null;
    }
     public static Image toGrayscale(Image img) {
        int[] RGB = new int[img.getWidth() * img.getHeight()];
        img.getRGB(RGB, 0,  img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        for (int i = 0; i < RGB.length; i++) {
            int blue = (RGB[i]      ) & 0xff;
            int green = (RGB[i] >> 8) & 0xff;
            int red = (RGB[i] >> 16) & 0xff;

            // Channels are averaged with alpha kept, so 0x80FF0000 becomes 0x80555555.
            int gray = (blue + green + red) / 3;
            RGB[i] = (RGB[i] & 0xff000000) | (gray << 16) | (gray << 8) | gray;
        }

        return Image.createRGBImage(RGB, img.getWidth(), img.getHeight(), true);
    }
}
