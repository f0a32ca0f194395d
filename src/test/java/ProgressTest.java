/*
 * Checks that progress survives an exit and a fresh start, using file-backed record stores under a
 * new temporary home directory. The test reaches level 3 with 240 credits and bet 30, saves
 * through the pause screen and exits from the menu. It then resets GameMidlet's static fields and
 * starts again, so the values can only come back from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 13 and 14: Exit ends the MIDlet, and a new start brings the saved progress back. */
public class ProgressTest {

    @Test
    public void progressComesBackOnANewStart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone phone = Phone.start("file");
        GameMidlet first = GameMidlet.midlet;
        GameMidlet.startLevel = 3;
        phone.show(5);
        phone.press(Phone.FIRE);
        phone.frames(1);
        phone.setField("credits", 240);
        phone.setField("bet", 30);
        // SOFT_LEFT resumes from the pause that playing starts in, and SOFT_RIGHT then saves and
        // returns to the menu.
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        phone.until(3);
        // Exit, the menu's last item
        phone.until("animState", 2);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        // Allows up to 200 frames for the exit to replace the current MIDlet.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == first; i++) {
            phone.frames(1);
        }
        assertNotSame(first, MIDletBridge.getCurrentMIDlet());

        // a new start, with the class fields back at their first values
        GameMidlet.startLevel = 1;
        GameMidlet.savedBet = 5;
        GameMidlet.savedCredits = 50;
        Phone again = Phone.start("file");
        assertNotSame(first, GameMidlet.midlet);
        assertEquals(3, GameMidlet.startLevel);
        // levelCount is min(startLevel, backdropCount + 1), so 3 here also requires at least two
        // backdrops.
        assertEquals(3, GameMidlet.levelCount);
        assertEquals(30, GameMidlet.savedBet);
        assertEquals(240, GameMidlet.savedCredits);
        again.show(5);
        assertEquals(240, again.intField("credits"));
    }
}
