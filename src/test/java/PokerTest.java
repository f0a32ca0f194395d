/*
 * Plays video poker on the shared emulated phone and scripts the deck with Phone.deck, so each
 * nextRandom call returns the next chosen card. Each test starts from the setup's level 1 game
 * with bet 5 and 50 credits, where the first FIRE moves to screenState 2 and phase 1. The tests
 * then drive the fields phase, subState and screenState with key presses, or set fields directly
 * to reach a case. The payouts checked here are the bet times 250, 100, 10 and 1 for royal flush,
 * straight flush, flush and jacks or better.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 7-10 and the rules they rest on, played in PokerScreen through MainCanvas. */
public class PokerTest {
    private Phone phone;

    // card = suit * 13 + rank; rank 0 is a two, 9 a jack, 12 an ace
    private static int c(int suit, int rank) {
        // For example, the queen of suit 2 is 2 * 13 + 10 = 36.
        return suit * 13 + rank;
    }

    @Before
    public void play() throws Exception {
        phone = Phone.get();
        // The phone is shared, so the static fields are reset here; show(5) then starts the game
        // from these values.
        ScreenCanvas.cheatUnlocked = false;
        GameMidlet.startLevel = 1;
        GameMidlet.savedBet = 5;
        GameMidlet.savedCredits = 50;
        phone.show(5);
        assertEquals(0, phone.intField("screenState"));
        phone.press(Phone.FIRE);
        phone.frames(1);
        assertEquals(2, phone.intField("screenState"));
        assertEquals(1, phone.intField("phase"));
    }

    // Deals the scripted cards, replaces those at the given places with the rest, and waits for the ranking.
    private void hand(int[] dealt, int[] replaced, int... places) throws Exception {
        // Dealt cards come first and replacement cards after them, matching the order in which the
        // deal and the draw ask for random values.
        int[] deck = new int[dealt.length + replaced.length];
        System.arraycopy(dealt, 0, deck, 0, dealt.length);
        System.arraycopy(replaced, 0, deck, dealt.length, replaced.length);
        Phone.deck(deck);
        // UP then FIRE deals; subState 2 with phase 5 is where the cards are picked.
        phone.press(Phone.UP, Phone.FIRE);
        phone.until("subState", 2);
        assertEquals(5, phone.intField("phase"));
        int at = 0;
        // at tracks the cursor from place 0, so each place is reached with RIGHT presses and
        // marked with FIRE; places must be ascending.
        for (int place : places) {
            for (; at < place; at++) {
                phone.press(Phone.RIGHT);
            }
            phone.press(Phone.FIRE);
        }
        // DOWN leaves card picking for phase 2, where FIRE draws the replacements.
        phone.press(Phone.DOWN);
        assertEquals(2, phone.intField("phase"));
        phone.press(Phone.FIRE);
        // Paints until subState leaves 3 and 17, the ranking state used by rank, and gives up
        // after 300 frames.
        for (int i = 0; i < 300 && (phone.intField("subState") == 3 || phone.intField("subState") == 17); i++) {
            phone.frames(1);
            Thread.sleep(10);
        }
    }

    // Ranks five cards by PokerScreen's own ranking step; returns the message, or null for a loss.
    private String rank(int... cards) throws Exception {
        // field returns the screen's own array, so these writes change the hand it ranks.
        byte[] hand = (byte[]) phone.field("handCards");
        for (int i = 0; i < 5; i++) {
            hand[i] = (byte) cards[i];
        }
        // Clears what an earlier hand left behind before subState 17 starts the ranking.
        phone.setField("heldCards", new boolean[5]);
        phone.setField("dealStep", 0);
        phone.setField("stateDeadline", 0L);
        phone.setField("subState", 17);
        phone.frames(6);
        return (String) phone.field("message");
    }

    @Test
    public void playAHand() throws Exception {
        // Two RIGHT presses raise the bet from 5 to 15, in steps of 5.
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(15, phone.intField("bet"));
        // a jack pair dealt; the last three cards are replaced by a three, a seven and an ace
        hand(new int[] {c(0, 9), c(1, 9), c(2, 2), c(3, 4), c(0, 6)}, new int[] {c(1, 1), c(2, 5), c(3, 12)}, 2, 3, 4);
        byte[] cards = (byte[]) phone.field("handCards");
        assertEquals(c(1, 9), cards[1]);
        assertEquals(c(3, 12), cards[4]);
        assertEquals("JACKS OR BETTER", phone.field("message"));
        // 50 credits minus the bet of 15 gives 35, and the win of 15 (1 times the bet) is still
        // held in winAmount with subState 5.
        assertEquals(35, phone.intField("credits"));
        assertEquals(15, phone.intField("winAmount"));
        assertEquals(5, phone.intField("subState"));
    }

    @Test
    public void betStaysWithinFiveToFiftyAndCredits() throws Exception {
        // LEFT at the minimum bet of 5 leaves it unchanged.
        phone.press(Phone.LEFT);
        assertEquals(5, phone.intField("bet"));
        // Twelve steps of 5 would take the bet from 5 to 65; it stops at 50.
        for (int i = 0; i < 12; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(50, phone.intField("bet"));
        phone.setField("credits", 20);
        phone.setField("bet", 15);
        // With 20 credits, the bet stops at 20, although two steps from 15 would give 25.
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(20, phone.intField("bet"));
        // a losing hand with 20 bet from 30 credits leaves 10, and the bet is clamped to them
        phone.setField("credits", 30);
        // Two, four, six, eight and king with no flush or straight is not a winner; with no
        // places, nothing is replaced.
        hand(new int[] {c(0, 0), c(1, 2), c(2, 4), c(3, 6), c(0, 11)}, new int[0]);
        assertEquals(10, phone.intField("credits"));
        assertEquals(10, phone.intField("bet"));
        assertEquals(0, phone.intField("subState"));
        assertEquals(2, phone.intField("phase"));
    }

    @Test
    public void handsAreRankedAndPaid() throws Exception {
        // With a bet of 10, winAmount reads as ten times each multiplier.
        phone.setField("bet", 10);
        assertEquals("ROYAL FLUSH", rank(c(2, 8), c(2, 9), c(2, 10), c(2, 11), c(2, 12)));
        assertEquals(2500, phone.intField("winAmount"));
        // Ace, two, three, four, five counts as a straight, with the ace played low.
        assertEquals("STRAIGHT FLUSH", rank(c(1, 12), c(1, 0), c(1, 1), c(1, 2), c(1, 3)));
        assertEquals(1000, phone.intField("winAmount"));
        assertEquals("FOUR OF A KIND", rank(c(0, 3), c(1, 3), c(2, 3), c(3, 3), c(0, 7)));
        assertEquals("FULLHOUSE", rank(c(0, 3), c(1, 3), c(2, 3), c(3, 7), c(0, 7)));
        assertEquals("FLUSH", rank(c(3, 0), c(3, 4), c(3, 6), c(3, 9), c(3, 11)));
        assertEquals(100, phone.intField("winAmount"));
        assertEquals("STRAIGHT", rank(c(0, 4), c(1, 5), c(2, 6), c(3, 7), c(0, 8)));
        assertEquals("THREE OF A KIND", rank(c(0, 1), c(1, 1), c(2, 1), c(3, 7), c(0, 8)));
        assertEquals("TWO PAIR", rank(c(0, 1), c(1, 1), c(2, 7), c(3, 7), c(0, 8)));
        // A pair of aces counts as jacks or better.
        assertEquals("JACKS OR BETTER", rank(c(0, 12), c(1, 12), c(2, 7), c(3, 5), c(0, 8)));
        assertEquals(10, phone.intField("winAmount"));
        // message is cleared first, so the previous hand's text cannot be read back.
        phone.setField("message", null);
        // A pair of tens is below jacks, so the hand loses and subState goes back to 0.
        assertNull(rank(c(0, 8), c(1, 8), c(2, 7), c(3, 5), c(0, 2)));
        assertEquals(0, phone.intField("subState"));
    }

    @Test
    public void collectCountsTheWinIntoTheCredits() throws Exception {
        // A pair of jacks with bet 5: credits go from 50 to 45 with 5 pending, and FIRE in phase 3
        // collects it back to 50.
        hand(new int[] {c(0, 9), c(1, 9), c(2, 2), c(3, 4), c(0, 6)}, new int[0]);
        assertEquals(45, phone.intField("credits"));
        assertEquals(3, phone.intField("phase"));
        phone.press(Phone.FIRE);
        phone.until("subState", 0);
        assertEquals(50, phone.intField("credits"));
        assertEquals(2, phone.intField("phase"));
    }

    @Test
    public void doubleUpDoublesOnEqualOrHigherAndLosesOnLower() throws Exception {
        // Cards after the first five feed the double-ups: each double deals five new scripted
        // cards, card 0 being the one to beat.
        hand(new int[] {c(0, 9), c(1, 9), c(2, 2), c(3, 4), c(0, 6), c(0, 5), c(1, 5), c(2, 1), c(3, 2), c(0, 3),
                c(0, 7), c(1, 2), c(2, 9), c(3, 10), c(0, 11)}, new int[0]);
        assertEquals(5, phone.intField("winAmount"));
        // double: card 0 is a seven, the pick an equal seven
        phone.press(Phone.LEFT);
        assertEquals(4, phone.intField("phase"));
        phone.press(Phone.FIRE);
        phone.until("subState", 10);
        assertFalse(((boolean[]) phone.field("heldCards"))[0]);
        assertEquals(6, phone.intField("phase"));
        phone.press(Phone.FIRE);
        phone.frames(1);
        // An equal rank doubles the win from 5 to 10.
        assertEquals(10, phone.intField("winAmount"));
        assertEquals(5, phone.intField("subState"));
        // double again: card 0 is a nine, the pick a four, so the win is lost
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.until("subState", 10);
        phone.press(Phone.FIRE);
        phone.frames(1);
        // A lower pick loses the whole win of 10, leaving the 45 credits left after the bet.
        assertEquals(0, phone.intField("subState"));
        assertEquals(45, phone.intField("credits"));
    }

    @Test
    public void noCreditsLeftEndsTheGameAndFireRestarts() throws Exception {
        // With 5 credits, the losing bet of 5 leaves none.
        phone.setField("credits", 5);
        hand(new int[] {c(0, 0), c(1, 2), c(2, 4), c(3, 6), c(0, 11)}, new int[0]);
        phone.until("screenState", 8);
        // The saved values are still the setup's, not the empty credits.
        assertEquals(5, GameMidlet.savedBet);
        assertEquals(50, GameMidlet.savedCredits);
        phone.press(Phone.FIRE);
        phone.frames(1);
        assertEquals(0, phone.intField("screenState"));
        // FIRE restarts with 50 credits.
        assertEquals(50, phone.intField("credits"));
    }

    @Test
    public void nextLevelIsBoughtWithCreditsAndRefusedWithout() throws Exception {
        // At level 1 the next level costs 100: 50 credits are refused, and 130 leave 30.
        phone.press(Phone.DOWN);
        assertEquals(10, phone.intField("phase"));
        phone.press(Phone.FIRE);
        assertEquals("NOT ENOUGH", phone.field("message"));
        phone.setField("credits", 130);
        phone.press(Phone.FIRE);
        phone.frames(1);
        assertEquals(4, phone.intField("screenState"));
        assertEquals(30, phone.intField("credits"));
        // startLevel is raised as soon as the level is bought.
        assertEquals(2, GameMidlet.startLevel);
        // FIRE shows the finished level's picture, FIRE again loads the next level
        phone.press(Phone.FIRE);
        assertEquals(5, phone.intField("screenState"));
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertEquals(2, phone.intField("screenState"));
        assertEquals(2, phone.intField("level"));
        // The price at level 2 is 200.
        assertEquals(200, phone.intField("levelCost"));
    }

    @Test
    public void cheatBuysTheNextLevelFree() throws Exception {
        // Key 42 is '*'; while the cheat is locked, it does nothing.
        phone.press(42);
        assertEquals(2, phone.intField("screenState"));
        ScreenCanvas.cheatUnlocked = true;
        phone.press(42);
        assertEquals(4, phone.intField("screenState"));
        // The level is free, so the credits stay at 50.
        assertEquals(50, phone.intField("credits"));
        assertEquals(2, GameMidlet.startLevel);
    }

    @Test
    public void pauseShowsThePayTableAndResumesOrSavesToTheMenu() throws Exception {
        // SOFT_RIGHT opens the pause screen, state 3, and SOFT_LEFT resumes play.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, phone.intField("screenState"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, phone.intField("screenState"));
        // hiding the app asks for a pause too
        phone.canvas.hideNotify();
        // The pause request takes effect on the next painted frame.
        phone.frames(1);
        assertEquals(3, phone.intField("screenState"));
        // Bet 40 is above the 35 credits, so saving from pause stores a bet clamped to 35.
        phone.setField("credits", 35);
        phone.setField("bet", 40);
        phone.press(Phone.SOFT_RIGHT);
        phone.until(3);
        assertEquals(35, GameMidlet.savedBet);
        assertEquals(35, GameMidlet.savedCredits);
    }
}
