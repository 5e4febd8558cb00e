/**
* This class can be used to modify the palette
* in a PNG file.
*/
public final class PngPaletteCodec
  {
  /**
  * This method recalculates the CRC values for the byte
  * array passed as a parameter.
  * @param data a byte array containing the data of a PNG file
  * @param offset the start of the chunk data
  * @param length the length of the chunk data
  */
  private static byte[] writeCrc(final byte[] data, final int offset, final int length)
    {
    // The PNG chunk CRC covers the 4-byte type before the data plus the data itself. It is stored
    // big-endian in the 4 bytes after the data.
    int crc = crc(data, offset-4, length+4);
    data[offset+length    ] = (byte)(crc>>24&0xFF);
    data[offset+length + 1] = (byte)(crc>>16&0xFF);
    data[offset+length + 2] = (byte)(crc>> 8&0xFF);
    data[offset+length + 3] = (byte)(crc&0xFF);
    return data;
    }

  /**
  * Calculates the CRC sum of the current chunk.
  * Returns the complement of rawCrc().
  * @param data a byte array containing the data of a PNG file
  * @param offset the start of the checked bytes
  * @param length the number of checked bytes
  */
  private static int crc(byte[] data, int offset, int length)
    {
    // Complementing the register is the final step of CRC-32 as PNG uses it.
    return ~rawCrc(data, offset, length);
    }

  /**
  * This method calculates the actual CRC value.
  * @param data a byte array containing the data of a PNG file
  * @param offset the start of the checked bytes
  * @param length the number of checked bytes
  */
  private static int rawCrc(byte[] data, int offset, int length)
    {
    int n;
    int rawCrc = -1;

    if (crcTable == null)
        initCrcTable();

    for(n=offset; n<length+offset; n++)
      rawCrc = crcTable[(rawCrc ^ (data[n]&0xFF)) & 0xff] ^ (rawCrc >>> 8);

    return rawCrc;
    }

  public static int[] crcTable;
  private static void initCrcTable()
    {
    int n, k, c;
    crcTable = new int[256];

    for(n=0; n<256; n++)
      {
      c = n;
      for (k=0; k<8; k++) {
          if ((c&1) == 1)
              c = (0xedb88320 ^ (c >>> 1));
          else
              c = c >>> 1;
      }
      crcTable[n] = c;
      }
    }

  /**
  * Sets a custom palette for the PNG file passed
  * as the first parameter.
  * @param data a byte array containing the data of a PNG file
  * @param palette an array of ints that contain the RGB
  * values of the PNG palette. The high byte of the
  * integers is used as the 'r' component, the middle
  * byte as the 'g' component, and the low byte as the
  * 'b' component.<br>
  * Example: the palette value of a red color (r=255,g=0,
  * b=0) would be 0xFF0000.<br><code>
  * <pre>
  * <b>byte[] data = IOUtil.readFully("/graphics/image.png");
  * data = PngPaletteCodec.applyPalette(data, new int[] {
  *                                                     0xFF0000,
  *								    0x00FF00,
  *								    0x0000FF });
  * Image.createImage(data, 0, data.length);
  * </b></pre></code>
  * @return the modified data, or null if the palette
  * already matches.
  */
  public static byte[] applyPalette(byte[] data, int[] palette)
    throws IndexOutOfBoundsException
    {
    byte[] result = null;
    int dataOffset = 0x00;
    int chunkLength = 0;
    int n;

    /* This block finds the palette chunk. */
    for(n=0; n<data.length; n++)
      if (((data[n]&255) == 0x50) && ((data[n+1]&255) == 0x4C)
      && ((data[n+2]&255) == 0x54) && ((data[n+3]&255) == 0x45))
        {
        // dataOffset is just past the "PLTE" type. With no match it stays 0, and reading the
        // length at index -5 throws. A match test near the array end can also read past it and
        // throw.
        dataOffset = n+4;
        break;
        }

    // The big-endian length sits 8 bytes before the data. Bytes 00 00 00 09 give 9, which is 3
    // colors.
    for(n=3; n>=0; n--)
      chunkLength |= (((data[dataOffset-5 - n])&0xFF) << (n<<0x03));

    if (chunkLength / 3 != palette.length)
       throw new IndexOutOfBoundsException();

    /* See if we need to sustitute palette colors at all */
    int[] colors = new int[palette.length];
    for(n=0; n<palette.length; n++)
      colors[n] = (((data[dataOffset + n * 3])&0xFF) << 16) |
                 (((data[dataOffset + n * 3 + 1])&0xFF) << 8) |
		    ((data[dataOffset + n * 3 + 2])&0xFF);

    // state stays 1 only if every entry matches. In that case nothing is written and null is
    // returned.
    int state = 1;
    for(n=0; n<palette.length; n++)
      state &= colors[n] == palette[n] ? 1 : 0;

    /* Substitute all palette colors. These are stored as RGB. */
    if (state == 0)
      for(n=0; n<palette.length; n++)
        {
        // Writes into the caller's array, and the same array is returned.
        data[dataOffset + n * 3    ] = (byte) ((palette[n] >> 16) & 0xFF);
        data[dataOffset + n * 3 + 1] = (byte) ((palette[n] >>  8) & 0xFF);
        data[dataOffset + n * 3 + 2] = (byte) ((palette[n]      ) & 0xFF);
        }
    else return result;

    return writeCrc(data, dataOffset, chunkLength);
    }
  }
