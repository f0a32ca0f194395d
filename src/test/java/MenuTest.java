/*
 * Drives the menu screens of the shared emulated phone through Phone. Each test saves a reached
 * level, switches to the menu (screen 3) and waits for it to slide in. It then presses keys, each
 * press painting one frame, and reads the current screen's fields by reflection. The screen ids
 * waited on are 5 for a started game, 6 for the gallery, 7 for help and 9 for the question asked
 * when there is progress. GameMidlet's static fields and the phone carry over between tests, so
 * each test sets the level it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2-6, 11 and 12: the start, the menu and the screens behind it. */
public class MenuTest {
    private Phone phone;

    @Before
    public void startPhone() throws Exception {
        // Phone.get starts the emulator only once per JVM, so the screens seen here may already
        // have been used by earlier tests.
        phone = Phone.get();
    }

    // Shows the menu with this progress and waits until it has slid in.
    private void menu(int level) throws Exception {
        // saveProgress also recomputes levelCount from startLevel, so the menu sees the new number
        // of reached levels.
        GameMidlet.startLevel = level;
        GameMidlet.saveProgress();
        phone.show(3);
        // Keys are pressed only once animState is 2, so that no press lands while the menu is
        // still sliding in.
        phone.until("animState", 2);
    }

    /**
     * Moves with UP or DOWN until selectedItem equals item, then confirms with FIRE.
     */
    private void choose(int item) throws Exception {
        while (phone.intField("selectedItem") > item) {
            phone.press(Phone.UP);
        }
        while (phone.intField("selectedItem") < item) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    @Test
    public void startShowsBackdropSplashTitleAndMenu() throws Exception {
        // Builds a separate canvas that paints into its own image, so the start sequence from
        // screen 0 can be watched from its first frame.
        MainCanvas canvas = new MainCanvas(0);
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Phone start = new Phone();
        start.canvas = canvas;
        start.screen = screen;
        start.frames(1);
        // the margin shows the transition backdrop, the field the splash
        int top = (canvas.getHeight() - 208) / 2;
        assertEquals(0x1E2878, start.pixel(0, top - 1));
        assertEquals(0x004000, start.pixel(2, top + 2));
        // Screen 2 is expected to move on to the menu, screen 3, only after FIRE.
        start.until(2);
        start.press(Phone.FIRE);
        start.until(3);
        start.until("animState", 2);
    }

    @Test
    public void menuMovesClampedAndSkipsGreyedItems() throws Exception {
        menu(1);
        choose(0);
        // UP at the first item leaves selectedItem at 0, because movement is clamped and does not
        // wrap.
        phone.press(Phone.UP);
        assertEquals(0, phone.intField("selectedItem"));
        // Continue is greyed with one level reached: FIRE does nothing
        assertEquals(2, phone.intField("animState"));
        // Six DOWN presses from item 0 stop at 4, the last item.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(4, phone.intField("selectedItem"));
        // With one level reached the gallery, item 2, is inert too, while help, item 3, opens
        // screen 7.
        choose(2);
        assertEquals(2, phone.intField("animState"));
        choose(3);
        phone.until(7);
        // the choice is remembered
        phone.show(3);
        assertEquals(3, phone.intField("selectedItem"));
    }

    @Test
    public void cheatCodeFlashesWhite() throws Exception {
        // cheatUnlocked is static and an earlier test may have set it, so it is cleared first.
        ScreenCanvas.cheatUnlocked = false;
        menu(1);
        // MIDP key codes 42 and 54 to 57 are '*' and the digits 6 to 9, so this sends *6969; the
        // code is complete only with the final * below.
        phone.press(42, 54, 57, 54, 57);
        assertFalse(ScreenCanvas.cheatUnlocked);
        phone.press(42);
        assertTrue(ScreenCanvas.cheatUnlocked);
        int top = (phone.canvas.getHeight() - 208) / 2;
        // x 88 is the middle of the 176-pixel field; the white flash lasts a single painted frame.
        assertEquals(0xFFFFFF, phone.pixel(88, top + 100));
        phone.frames(1);
        assertTrue(phone.pixel(88, top + 100) != 0xFFFFFF);
    }

    @Test
    public void newGameAsksWithProgressAndResets() throws Exception {
        menu(1);
        // With only level 1 reached, New Game goes straight to the game, screen 5; with level 3 it
        // first asks on screen 9.
        choose(1);
        phone.until(5);
        menu(3);
        choose(1);
        phone.until(9);
        // SOFT_RIGHT declines the question and returns to the menu.
        phone.press(Phone.SOFT_RIGHT);
        phone.until(3);
        // Non-default saved values, so that the test can see that confirming resets them.
        GameMidlet.savedBet = 20;
        GameMidlet.savedCredits = 400;
        phone.until("animState", 2);
        choose(1);
        phone.until(9);
        // Confirming resets to level 1, bet 5 and 50 credits, GameMidlet's initial values, and
        // levelCount drops to 1.
        phone.press(Phone.FIRE);
        phone.until(5);
        assertEquals(1, GameMidlet.startLevel);
        assertEquals(1, GameMidlet.levelCount);
        assertEquals(5, phone.intField("bet"));
        assertEquals(50, phone.intField("credits"));
    }

    @Test
    public void continuePlaysTheSavedLevelBetAndCredits() throws Exception {
        // Set before menu, whose saveProgress stores them together with level 2.
        GameMidlet.savedBet = 20;
        GameMidlet.savedCredits = 300;
        menu(2);
        choose(0);
        phone.until(5);
        assertEquals(2, phone.intField("level"));
        assertEquals(20, phone.intField("bet"));
        assertEquals(300, phone.intField("credits"));
    }

    @Test
    public void galleryPagesThroughFinishedLevels() throws Exception {
        menu(3);
        choose(2);
        phone.until(6);
        // images[0] holds the sheet shown for selectedLevel, so a RIGHT press must replace it.
        SpriteSheet first = ((SpriteSheet[]) phone.field("images"))[0];
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.intField("selectedLevel"));
        assertTrue(((SpriteSheet[]) phone.field("images"))[0] != first);
        // With level 3 reached, two levels are finished: RIGHT from 2 wraps to 1, and LEFT from 1
        // wraps back to 2.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.intField("selectedLevel"));
        phone.press(Phone.LEFT);
        assertEquals(2, phone.intField("selectedLevel"));
        phone.press(Phone.SOFT_LEFT);
        phone.until(3);
    }

    @Test
    public void helpTextScrollsWhileHeld() throws Exception {
        menu(1);
        choose(3);
        phone.until(7);
        phone.until("animState", 2);
        // A positive scrollRange means the help text is longer than its area, so it can scroll.
        assertTrue(phone.intField("scrollRange") > 0);
        // Press and release are sent separately, 20 frames apart, to hold the key, which
        // Phone.press cannot do.
        phone.canvas.keyPressed(Phone.DOWN);
        phone.frames(20);
        phone.canvas.keyReleased(Phone.DOWN);
        int target = phone.intField("scrollTarget");
        // Scrolling down makes the target and the position negative, shifting the text up.
        assertTrue(target < 0 && phone.intField("scrollPos") < 0);
        phone.frames(20);
        // After the release the target no longer moves: scrolling goes on only while the key is
        // held.
        assertEquals(target, phone.intField("scrollTarget"));
        phone.press(Phone.FIRE);
        phone.until(3);
    }
}
