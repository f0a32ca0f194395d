import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds MIDP images from a sheet of one-byte-per-pixel frames by wrapping each frame's scanlines
 * in PNG chunks. Flag bits: 0x10 tint, 0x20 mirror horizontally, 0x40 leave out the 13-byte
 * template chunk, 0x100 grey, 0x200 replacement palette, 0x400 mirror vertically.
 */
public final class SpriteSheet {

  // colour-remap factors used by remapPalette mode 16
  private static int redScale = MainCanvas.getTableByte(22) & 255;
  private static int greenScale = MainCanvas.getTableByte(23) & 255;
  private static int blueScale = MainCanvas.getTableByte(24) & 255;
  /**
   * Multiplication binds tighter than the shift. After the shifts in remapPalette each channel
   * becomes (c*scale + (256-scale)*target) / 256, so scale 128 with target 255 turns a black
   * channel into 127.
   */
  private static int redBias = (256 - redScale) * (MainCanvas.getTableByte(25) & 255) << 8;
  private static int greenBias = (256 - greenScale) * (MainCanvas.getTableByte(26) & 255) << 8;
  private static int blueBias = (256 - blueScale) * (MainCanvas.getTableByte(27) & 255) << 8;

  // sheet size, read from the file header
  public int height;
  // the decoded frames
  public Image[] frames;
  // per-frame draw offsets, in source pixels
  public byte[] offsetsX;
  private byte[] offsetsY;
  public int width;

  /**
   * Loads a numbered {@code /kNN.hex} asset, always with flags 320; the
   * {@code flags} argument is ignored.
   */
  public SpriteSheet(int flags, int id) {
    this(320, new StringBuffer().append("/k").append(id < 10 ? "0" : "").append(id).append(".hex").toString());
  }

  /**
   * Loads the sprite sheet at {@code path} and builds one {@link Image} per
   * frame by wrapping the frame's pixel rows in image chunks taken from
   * {@link GameMidlet#header}. The file starts with a 16-bit length, then
   * header flags, width, height and colour count. Errors are swallowed;
   * frames not built stay null.
   */
  public SpriteSheet(int flags, String path) {
    try {
      byte[] paletteRemap = null;
      // open and read the sheet file
      InputStream is = GameMidlet.midlet.getClass().getResourceAsStream(path);
      // The length is little-endian: bytes 0x10 then 0x02 give 528. Java evaluates the left read
      // first, so the two reads must keep this order.
      byte[] sheetData = new byte[is.read() & 255 | is.read() << 8];
      readFully(is, sheetData);
      is.close();
      // read the header flags
      byte headerFlags = sheetData[0];
      // 1 when the file carries checksums for horizontally mirrored frames
      int flipX = (headerFlags & 0x20) == 32 ? 1 : 0;
      width = sheetData[1] & 255;
      height = sheetData[2] & 255;
      // 1 when the file carries checksums for vertically mirrored frames
      int flipY = (headerFlags & 0x40) == 64 ? 1 : 0;
      // Apply colour transformation (tint, grey) or load a replacement palette
      if ((flags & 256) > 0) {
        paletteRemap = remapPalette(256, sheetData);
      }
      if ((flags & 16) > 0) {
        paletteRemap = remapPalette(16, sheetData);
      }
      if ((flags & 512) > 0) {
        paletteRemap = GameMidlet.loadHex("/k42.hex");
      }
      // does the source keep its palette block in front of the frames?
      int hasPalette = (headerFlags & ~0x7f) == -128 ? 1 : 0;
      // palette length: 3 bytes per colour or the replacement's length
      int paletteLen;
      if (paletteRemap == null) {
        // A colour count of 0 means 256 colours, which is 768 bytes.
        if ((paletteLen = (sheetData[3] & 255) * 3) == 0) {
          paletteLen = 768;
        }
      } else {
        paletteLen = paletteRemap.length;
      }
      // palette chunk: 8 header bytes from the template, colours, checksum
      byte[] paletteBlock = new byte[paletteLen + 12];
      System.arraycopy(GameMidlet.header, 61, paletteBlock, 0, 8);
      paletteBlock[2] = (byte) (paletteLen >> 8);
      paletteBlock[3] = (byte) paletteLen;
      if (paletteRemap == null) {
        // The extra 4 bytes are the palette checksum stored in the file. A remapped palette gets a
        // freshly computed one instead.
        System.arraycopy(sheetData, 4, paletteBlock, 8, paletteLen + 4);
      } else {
        System.arraycopy(paletteRemap, 0, paletteBlock, 8, paletteLen);
        writeInt(paletteBlock, paletteLen + 8, GameMidlet.checksum(4, paletteLen + 8, paletteBlock));
      }
      // frame count, then the frame records
      int pos = 4 + (hasPalette != 0 ? paletteLen + 4 : 0);
      // allocate frames and per-frame offset tables
      this.frames = new Image[sheetData[pos++] & 255];
      offsetsX = new byte[this.frames.length];
      offsetsY = new byte[this.frames.length];
      for (int frameIdx = 0; frameIdx < this.frames.length; frameIdx++) {
        // per-frame offsets relative to the sheet origin
        offsetsX[frameIdx] = sheetData[pos++];
        int cols = sheetData[pos++] & 255;
        if (cols == 0) {
          // For an empty frame, skip its y offset and row count. The frame stays null and its y
          // offset stays 0.
          pos += 2;
        } else {
          offsetsY[frameIdx] = sheetData[pos++];
          int rows = sheetData[pos++] & 255;
          // pixel data: (cols + 1) bytes per scanline
          int embedded = (cols + 1) * rows;
          if (rows != 0) {
            // The 68 fixed bytes are the signature and IHDR (33), the IDAT length, its 7 template
            // bytes and LEN/NLEN (15), the 8-byte trailer and the 12-byte closing chunk.
            byte[] tmp = new byte[68 + paletteBlock.length + embedded + ((flags & 0x40) == 0 ? 13 : 0)];
            int out = 33 + paletteBlock.length;
            System.arraycopy(GameMidlet.header, 0, tmp, 0, 29);
            // Only the low 16 bits of the IHDR width and height are written, so the header
            // checksum must be recomputed afterwards.
            tmp[18] = (byte) (cols >> 8);
            tmp[19] = (byte) cols;
            tmp[22] = (byte) (rows >> 8);
            tmp[23] = (byte) rows;
            writeInt(tmp, 29, GameMidlet.checksum(12, 29, tmp));
            System.arraycopy(paletteBlock, 0, tmp, 33, paletteBlock.length);
            if ((flags & 0x40) == 0) {
              System.arraycopy(GameMidlet.header, 29, tmp, out, 13);
              out += 13;
            }
            // The chunk length leaves out the tag and the final checksum. That gives 3 template
            // bytes, 4 LEN/NLEN bytes and 4 trailer bytes, plus the pixels.
            writeInt(tmp, out, embedded + 11);
            out += 4;
            System.arraycopy(GameMidlet.header, 42, tmp, out, 7);
            out += 7;
            // stored block length and its complement, low byte first
            tmp[out++] = (byte) embedded;
            tmp[out++] = (byte) (embedded >> 8);
            int complement = 65535 - embedded;
            tmp[out++] = (byte) complement;
            tmp[out++] = (byte) (complement >> 8);
            System.arraycopy(sheetData, pos, tmp, out, embedded);
            int dataEnd = pos + embedded;
            // the 8-byte trailer blocks after the pixel data: one per stored variant
            int trailerSkip = 0;
            int trailerTotal = 8;
            if (flipX != 0) {
              trailerTotal += 8;
              if ((flags & 0x20) != 0) {
                // mirror each scanline horizontally, leaving its leading byte
                int lineStart = out + 1;
                // The loop runs cols/2 times, so an odd middle pixel stays in place.
                int half = cols / 2 - 1;
                for (int row = rows - 1; row >= 0; row--) {
                  int right = lineStart - 1 + cols;
                  int left = lineStart;
                  for (int col = half; col >= 0; col--) {
                    byte swap = tmp[left];
                    tmp[left++] = tmp[right];
                    tmp[right--] = swap;
                  }
                  lineStart += cols + 1;
                }
                trailerSkip = 8;
                // Mirrors the offset within the sheet: width 100, x 10 and cols 30 give 60.
                offsetsX[frameIdx] = (byte) (width - offsetsX[frameIdx] - cols);
              }
            }
            if (flipY != 0) {
              trailerTotal += 8;
              if ((flags & 0x400) != 0) {
                // swap scanlines top-to-bottom
                int upper = out + 1;
                int lower = upper + (cols + 1) * (rows - 1);
                for (int row = rows / 2 - 1; row >= 0; row--) {
                  int upperIdx = upper;
                  int lowerIdx = lower;
                  for (int col = cols - 1; col >= 0; col--) {
                    byte swap = tmp[upperIdx];
                    tmp[upperIdx++] = tmp[lowerIdx];
                    tmp[lowerIdx++] = swap;
                  }
                  upper += cols + 1;
                  lower -= cols + 1;
                }
                trailerSkip = trailerSkip + 8 + (flipX != 0 ? 8 : 0);
                offsetsY[frameIdx] = (byte) (height - offsetsY[frameIdx] - rows);
              }
              if (flipX != 0) {
                trailerTotal += 8;
              }
            }
            // copy the trailer matching the chosen variant, then the closing chunk
            int trailerOut = out + embedded;
            int trailerIn = dataEnd + trailerSkip;
            System.arraycopy(sheetData, trailerIn, tmp, trailerOut, 8);
            // This equals dataEnd + trailerTotal, so the next record is reached whichever trailer
            // was copied.
            pos = trailerIn + (trailerTotal - trailerSkip);
            trailerOut += 8;
            System.arraycopy(GameMidlet.header, 49, tmp, trailerOut, 12);
            this.frames[frameIdx] = Image.createImage(tmp, 0, tmp.length);
          }
        }
      }
    } catch (Exception e) {
    }
    System.gc();
  }

  //
  // Returns a copy of the sheet's palette, tinted with the scale/bias
  // factors (mode 16) or turned to grey (mode 256).
  //
  private static byte[] remapPalette(int mode, byte[] pal)
  {
    int colors = (pal[3] & 0xFF);
    // 0 means 256 colours, as in the constructor.
    if (colors == 0) colors = 256;
    byte[] temp = new byte[colors * 3];

    System.arraycopy(pal, 4, temp, 0, temp.length);
    int i = 0;
    for ( ; i < (temp.length / 3); i++)
    {
      int r = (temp[i * 3] & 0xFF) << 8;
      int g = (temp[i * 3 + 1] & 0xFF) << 8;
      int b = (temp[i * 3 + 2] & 0xFF) << 8;
      switch(mode)
      {
        case 16:
        {
          r *= redScale;
          g *= greenScale;
          b *= blueScale;
          r += redBias;
          g += greenBias;
          b += blueBias;
          temp[i * 3] = (byte)(r >> 16);
          temp[i * 3 + 1] = (byte)(g >> 16);
          temp[i * 3 + 2] = (byte)(b >> 16);
          break;
        }
        case 256:
        {
          // The weights sum to 127, so after >>16 the grey comes out at about half brightness:
          // white 255 gives 126.
          int l = (r * 38) + (g * 75) + (b * 14);
          temp[i * 3] = (byte)(l >> 16);
          temp[i * 3 + 1] = (byte)(l >> 16);
          temp[i * 3 + 2] = (byte)(l >> 16);
          break;
        }
      }
    }

    return temp;
  }

  // Reads up to buf.length bytes from the stream, looping over short
  // reads until the buffer is full or the stream ends.
  public static final void readFully(InputStream is, byte[] buf) {
    int off = 0;
    int len = buf.length;
    try {
      int n;
      do {
        n = is.read(buf, off, len);
        off += n;
        len -= n;
      } while (n != -1 && len > 0);
    } catch (Exception e) {
    }
  }

  // Writes a 32-bit value into buf[pos..pos+3], most significant byte first.
  private static void writeInt(byte[] buf, int pos, int value) {
    buf[pos++] = (byte) (value >> 24);
    buf[pos++] = (byte) (value >> 16);
    buf[pos++] = (byte) (value >> 8);
    buf[pos] = (byte) value;
  }

  // Draws one sprite frame, shifted right by its horizontal offset and down by its vertical offset.
  public final void drawFrame(Graphics g, int frame, int x, int y) {
    // frame must not be negative. Only the upper bound and a missing frame are checked.
    if (frame < this.frames.length && this.frames[frame] != null) {
      // The X offset is read unsigned (0..255) and the Y offset signed (-128..127).
      x += (this.offsetsX[frame] & 255);
      y += this.offsetsY[frame];
      g.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  // Returns the SpriteSheet for path, loading and caching it under flags
  // on first use.
  public static final SpriteSheet getCached(String path, int flags) {
    SpriteSheet ss = null;
    try {
      // Both the lookup and the load use the lower-cased path. The cache key includes flags, so
      // one file can be cached once per flag set.
      String lower = path.toLowerCase();
      ss = GameMidlet.lookupSheet(lower, flags);
      if (ss == null) {
        // A new entry goes at index keys.length, after ensureCapacity has grown the arrays.
        int slot = GameMidlet.keys.length;
        GameMidlet.ensureCapacity(slot);
        GameMidlet.keys[slot] = lower;
        ss = new SpriteSheet(flags, lower);
        GameMidlet.sheets[slot] = ss;
        GameMidlet.sheetKinds[slot] = flags;
      }
    } catch (Exception e) {
    }
    return ss;
  }

  // Same as getCached with no special flags.
  public static final SpriteSheet get(String path) { return getCached(path, 0); }

  // Builds the path for numbered asset id and returns the cached
  // SpriteSheet; format is not used.
  public static final SpriteSheet forIndex(int id, int format) {
    // Ids below 10 get a leading zero, so 7 gives "/k07.hex". Flag 0x40 leaves out the optional
    // template chunk.
    String path = new StringBuffer().append("/k").append(id < 10 ? "0" : "").append(id).append(".hex").toString();
    return getCached(path, 0x40);
  }
}
