import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's MIDlet: resources, the sprite sheet cache, text drawing and the saved progress.
 */
public class GameMidlet extends MIDlet {

    public static GameMidlet midlet;

    private MainCanvas canvas;

    // Sheet cache, one slot per path and flag set; SpriteSheet.getCached fills it.
    public static String[] keys = new String[0];
    public static SpriteSheet[] sheets = new SpriteSheet[0];
    public static int[] sheetKinds = new int[0];

    /**
     * Image template copied by SpriteSheet: signature and IHDR of an 8-bit palette image (0-28), a
     * tRNS chunk making palette index 0 transparent (29-41), the IDAT tag with the zlib header and
     * the stored-block byte (42-48), the IEND chunk (49-60), the PLTE length and tag (61-68).
     */
    public static final byte[] header = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0,
            0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102,
            73, 68, 65, 84, 120, 1, 1,
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126,
            0, 0, 0, 0, 80, 76, 84, 69};

    // Text
    public static SpriteSheet currentFont;
    public static int fontId = 6;
    private static int loadedFontId;
    public static int letterSpacing = 0;
    private static String[] texts;

    // Play state, kept in the record store
    public static int startLevel = 1;
    public static int savedBet = 5;
    public static int savedCredits = 50;
    public static int levelCount;
    public static int newLevel, newBet, newCredits;
    public static boolean pauseRequested;

    private static Random random = new Random();

    public GameMidlet() {
        midlet = this;
    }

    public void startApp() {
        if (canvas == null) {
            loadProgress();
            loadFont();
            canvas = new MainCanvas(0);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    public void pauseApp() {
        canvas.stop();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    public static void exitGame() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // Returns the bytes of a resource; the flag is not used.
    public static byte[] readResource(String path, boolean flag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream is = midlet.getClass().getResourceAsStream(path);
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            is.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }

    public static byte[] loadHex(String path) {
        return readResource(path, false);
    }

    // The settings table: layout, colours and delays (see MainCanvas.getTableByte).
    public static byte[] loadTable() {
        return loadHex("/settings.hex");
    }

    public static SpriteSheet lookupSheet(String path, int flags) {
        for (int i = 0; i < keys.length; i++) {
            if (sheetKinds[i] == flags && path.equals(keys[i])) {
                return sheets[i];
            }
        }
        return null;
    }

    // Grows the cache arrays so that index slot exists.
    public static void ensureCapacity(int slot) {
        if (slot < keys.length) {
            return;
        }
        String[] k = new String[slot + 1];
        SpriteSheet[] s = new SpriteSheet[slot + 1];
        int[] f = new int[slot + 1];
        System.arraycopy(keys, 0, k, 0, keys.length);
        System.arraycopy(sheets, 0, s, 0, sheets.length);
        System.arraycopy(sheetKinds, 0, f, 0, sheetKinds.length);
        keys = k;
        sheets = s;
        sheetKinds = f;
    }

    // PNG's CRC-32 over buf[from..to).
    public static int checksum(int from, int to, byte[] buf) {
        int c = -1;
        for (int i = from; i < to; i++) {
            c ^= buf[i] & 255;
            for (int k = 0; k < 8; k++) {
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return ~c;
    }

    // String n of the strings resource, one a line.
    public static String getText(int n) {
        if (texts == null) {
            Vector lines = new Vector();
            try {
                String all = new String(readResource("/strings.txt", false), "UTF-8");
                int start = 0;
                int end;
                while ((end = all.indexOf('\n', start)) >= 0) {
                    lines.addElement(all.substring(start, end));
                    start = end + 1;
                }
            } catch (Exception e) {
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        return texts[n];
    }

    private static void loadFont() {
        loadedFontId = fontId;
        currentFont = SpriteSheet.get("/k0" + fontId + ".hex");
    }

    /**
     * Draws s with currentFont, one frame per character from code 32, and returns its width. With
     * g null it only measures; x 10000 centres the text in the field.
     */
    public static int drawText(Graphics g, String s, int x, int y) {
        if (fontId != loadedFontId) {
            loadFont();
        }
        int advance = currentFont.width + letterSpacing;
        int width = s.length() * advance;
        if (g != null) {
            if (x == 10000) {
                x = (176 - width) / 2;
            }
            for (int i = 0; i < s.length(); i++) {
                currentFont.drawFrame(g, s.charAt(i) - 32, x, y);
                x += advance;
            }
        }
        return width;
    }

    // Breaks text at spaces into lines no wider than width.
    public static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && drawText(null, joined, 0, 0) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Applies the new-game values and saves them.
    public static void startPlaying() {
        startLevel = newLevel;
        savedBet = newBet;
        savedCredits = newCredits;
        saveProgress();
    }

    public static void requestPause() {
        pauseRequested = true;
    }

    public static int nextRandom(int n) {
        return random.nextInt(n);
    }

    private static void countLevels() {
        levelCount = Math.min(startLevel, MainCanvas.backdropCount + 1);
    }

    private static void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                startLevel = in.readInt();
                savedBet = in.readInt();
                savedCredits = in.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        countLevels();
    }

    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(startLevel);
            out.writeInt(savedBet);
            out.writeInt(savedCredits);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        countLevels();
    }
}
