/*
 * Checks how SpriteSheet turns its constructor flag into pixel colours, transparency and mirrored
 * frame offsets, reading single pixels back from the built frames. Each test builds fresh sheets
 * from bundled resources, so no state passes between tests except the Phone started once
 * beforehand.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sheet flags the screens load with: tint, grey, replacement palette, mirrors, transparency. */
public class SpriteSheetTest {

    /**
     * Runs once before any test, so it must be static.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.get();
    }

    /**
     * Reads one pixel as a packed ARGB int; a scan length of 1 with a 1x1 region fills only
     * rgb[0].
     */
    private static int argb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void coloursAreTintedGreyedOrReplaced() throws Exception {
        // /k05 is one colour, 30 110 50
        assertEquals(0xFF1E6E32, argb(new SpriteSheet(64, "/k05.hex").frames[0], 5, 5));
        // the settings table tints half-way toward 255 255 128
        assertEquals(0xFF8EB659, argb(new SpriteSheet(80, "/k05.hex").frames[0], 5, 5));
        // grey is (38 r + 75 g + 14 b) / 256
        assertEquals(0xFF272727, argb(new SpriteSheet(320, "/k05.hex").frames[0], 5, 5));
        // the greyed font takes /k42's palette
        assertEquals(0xFFFFFFFF, argb(new SpriteSheet(0, "/k13.hex").frames[33], 0, 0));
        assertEquals(0xFF808080, argb(new SpriteSheet(512, "/k13.hex").frames[33], 0, 0));
    }

    @Test
    public void paletteIndexZeroIsTransparentUnlessFlag64() throws Exception {
        // Shifting right by 24 keeps just the alpha byte, so 0 means fully transparent.
        assertEquals(0, argb(new SpriteSheet(0, "/k22.hex").frames[10], 1, 1) >>> 24);
        assertEquals(0xFF000000, argb(new SpriteSheet(64, "/k22.hex").frames[10], 1, 1));
    }

    @Test
    public void mirroredFramesMoveTheirOffsets() throws Exception {
        SpriteSheet plain = new SpriteSheet(0, "/k81.hex");
        // 1056 is 1024 plus 32, combining the flags that move the Y and X offsets in the next
        // checks.
        SpriteSheet both = new SpriteSheet(1056, "/k81.hex");
        assertEquals(4, plain.offsetsX[1]);
        assertEquals(4, ((byte[]) Phone.get(plain, "offsetsY"))[1]);
        assertEquals(0, new SpriteSheet(32, "/k81.hex").offsetsX[1]);
        // The & 255 reads the byte as unsigned, so the stored -103 compares as 153.
        assertEquals(153, ((byte[]) Phone.get(new SpriteSheet(1024, "/k81.hex"), "offsetsY"))[1] & 255);
        assertEquals(0, both.offsetsX[1]);
        assertEquals(153, ((byte[]) Phone.get(both, "offsetsY"))[1] & 255);
        assertEquals(116, both.frames[1].getWidth());
    }
}
