import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from one PNG strip of glyphs; each glyph sits at its own x-position and row, with
 * rows lineHeight pixels apart.
 */
public final class BitmapFont extends BaseFont {

	/**The height of the character line, in pixels.*/
	public final int lineHeight;

	/**The X-position of the character within the image, its width in pixels, and its row, in that order.*/
	private final int[][] fontData;
	
	/**
	 * There is one image per palette, or a single uncoloured image; currentPage selects which one
	 * drawing uses.
	 */
	private Image[] pages;
	private int currentPage;
	private int[][] palettes;
	/**The default spacing between characters, in pixels.*/
	public int defaultSpacing;

	/**This loads a font image and font information from a single resource.
	 * 
	 * The first byte is the line height of a character.
	 * This is followed by entries of 4 bytes, composed of a character, its X-position within the image, its width and its row, in that order.
	 * The entries end where the PNG font image begins; the rest of the resource is that image.
	 * 
	 * @param location: The path of the font resource.
	 * @param palettes: The palettes to color the image, or null.
	 * 
	 * */

private BitmapFont(final String location, int[][] palettes) throws IOException {
		
		int  maxChar = 0;
		
		//open stream
		InputStream in = getClass().getResourceAsStream(location);
		if (in == null) 
		{
			throw new IOException();
		}
		
		// get all contents of art, to the end of the stream
		ByteArrayOutputStream art = new ByteArrayOutputStream();
		try 
		{
			// A read failure is only printed, so the font is built from whatever bytes arrived.
			for (int read = in.read(); read != -1; read = in.read())
				art.write(read);
		} catch (IOException ioe) {ioe.printStackTrace();}
		byte[] artArray = art.toByteArray();
		maxChar = artArray.length;
		
		//close stream
		if (in != null) {
			try {in.close();} catch (IOException ioe) {ioe.printStackTrace();}
		}
		
		lineHeight = artArray[0];
		
		fontData = new int[255][];
		//counter for the appropriate index value of artArray; stops at the PNG signature
		int shortCor = 0;
		// Entries are read four bytes at a time from offset 1, so the image must start at 1 + 4n;
		// two entries put it at byte 9. A repeated character keeps its last entry.
		for(shortCor = 1 ; (artArray[shortCor] & 0xff) != 137 || (artArray[shortCor + 1] & 0xff) != 80 || (artArray[shortCor + 2] & 0xff) != 78 || (artArray[shortCor + 3] & 0xff) != 71 ; shortCor += 4)
		{
			fontData[artArray[shortCor]] = new int[3];
			fontData[artArray[shortCor]][0] = artArray[shortCor + 1] & 0xff;//x position
			fontData[artArray[shortCor]][1] = artArray[shortCor + 2] & 0xff;//width
			fontData[artArray[shortCor]][2] = artArray[shortCor + 3] & 0xff;//row
		}
		// Everything from the PNG signature on is the image.
		byte[] imageArray = new byte[maxChar - shortCor];
		System.arraycopy(artArray,shortCor,imageArray,0, maxChar-shortCor);		
		
		if(palettes != null)
		{
			pages = new Image[palettes.length];
			this.palettes = palettes;
			for(int index = 0; index < pages.length; index++)
			{
				// Every page is built from the same image bytes with its own palette.
				pages[index] = recolorImage(imageArray, palettes[index]);
			}
		}
		else
		{
			pages = new Image[1];
			pages[0] = Image.createImage(imageArray,0,imageArray.length);
		}

		//initialize default member
		defaultSpacing = 0x000001;
	}

	
	public static BitmapFont create(final String path, int[][] palettes) throws IOException {
			return new BitmapFont(path,palettes);
	}
	
	private static Image recolorImage(byte[] image, int[] palette)
	{
		// An IndexOutOfBoundsException from the palette step is swallowed and the image is still
		// created.
		try 
		{
			PngPaletteCodec.applyPalette(image, palette);
		}catch (IndexOutOfBoundsException e) {}
	
		Image recolored = Image.createImage(image, 0, image.length);
		return recolored;
	}
	
	public final void setPage(int page)
	{
		// Valid pages are 0 to pages.length - 1.
		if (page < pages.length && page >= 0)
			currentPage = page;
		else 
			throw new IndexOutOfBoundsException();
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawStringWithSpacing(g, text, x, y, anchor, defaultSpacing);
	}

	
	public final void drawStringWithSpacing(Graphics g,String text, int x, int y, int anchor,int spacing) {
		BaseFont.validateAnchor(anchor);
		
		// The whole string width is needed before drawing so the anchor can shift the start.
		x += BaseFont.offsetX(measureWidth(text,spacing), anchor);

		y += BaseFont.offsetY(lineHeight, anchor);
		drawGlyphs(g, text, x, y, spacing);
	}

	
	private void drawGlyphs(Graphics g, String text, int x, int y, int spacing) throws NullPointerException 
	{

		//get current clip box, used to reset clip box
		int cx,cy,cw,ch;
		
		// The clip is saved so each glyph's clip is cut from it and restored at the end.
		cx = g.getClipX();
		cy = g.getClipY();
		cw = g.getClipWidth();
		ch = g.getClipHeight();

		//for every character see if it needs to be drawn
		int length = 0;
		
		// Each glyph is drawn by clipping to its cell and offsetting the whole image so the glyph
		// lands there. A glyph at x-position 10, row 2, with lineHeight 8, drawn at (50, 20) puts
		// the image at (40, 4) with the clip from y 20 to 28. Anchor 20 is TOP | LEFT.
		for (int index = 0; index < text.length() ; index++) {
			
			try 
			{
				//clip to the current character within the current clip box
				BaseFont.applyClip(g,BaseFont.clipRect(cx,cy,cw,ch,x+ length,y,fontData[text.charAt(index) & 0x7FFFFFFF][1],lineHeight));
				
				//positioning before drawing
				g.drawImage(pages[currentPage], x+ length - fontData[text.charAt(index) & 0x7FFFFFFF][0], y - fontData[text.charAt(index) & 0x7FFFFFFF][2] * (lineHeight), 20);
				// Characters with no entry are logged and skipped without advancing the pen.
				length += fontData[text.charAt(index) & 0x7FFFFFFF][1] + spacing;
			} 
			catch (NullPointerException | ArrayIndexOutOfBoundsException e) 
			{
				/*respond to the charater does not exist in the font image*/
				System.out.println("'" + text.charAt(index) + "'" + "(" + index + ")" + " cannot be found in the font.");
			}
		}
			
		//reset clip because incorrect/used clip causes images to get loopy ;)
			g.setClip(cx, cy, cw, ch);
		}

	

	/**
	 * Sums width plus spacing for each known character, minus one trailing spacing: widths 5 and 6
	 * with spacing 1 give 12. An empty string gives -spacing.
	 */
	private int measureWidth(String str, int spacing) {
		int length = 0;

		// dertermine the string length based on what the function should use
		for (int index = 0; index < str.length(); index++) {
			try {
				length += fontData[str.charAt(index)& 0x7FFFFFFF][1] + spacing;
			} catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
				System.out.println("'" + str.charAt(index) + "'"
						+ " cannot be found in the font.");
			}
		}

		// no spacing after the last character
		length -= spacing;

		return length;

	}
	
	public final int measureWidth(String str)
	{
		return measureWidth(str, defaultSpacing);
	}
}
