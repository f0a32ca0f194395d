/*
 * Runs a five-card draw poker game screen. The host calls handleKey for each key press and
 * paintScreen for each frame; paintScreen both draws and advances the timed game steps.
 * screenState picks the screen, subState the step of a hand, and phase the focused control, which
 * arrow keys move through lookupTransition's rule table. Cards flip one per 200 ms through
 * stepReveal, and dealCards fills positions with distinct cards. A winning hand can be collected
 * by a timed count-up, or staked on a card comparison that doubles it or loses it. Credits pay for
 * bets and for buying the next level, after which advanceLevel and setupScreen(false) rebuild the
 * board.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold one game; bufferImage, bufferGraphics and cardWidth are static and shared
 * by all instances.
 */
public final class PokerScreen {
    private int level = GameMidlet.startLevel;   // play starts at the saved level
    /**
     * Stays 0 while playing and becomes 3 when the player quits from the pause screen with the
     * second soft key.
     */
    private int exitCode = 0;
    /**
     * Screen mode: 0 intro, 1 start, 2 play, 3 pause with pay table, 4 level-end text, 5 level
     * picture, 7 then 6 loading, 8 game over, 9 restart.
     */
    private int screenState;
    /**
     * Screen mode to return to when the pause screen is left with the first soft key.
     */
    private int prevState;
    /**
     * Step of the current hand on the play screen, e.g. 1 hide cards, 16 reveal, 2 choose, 3 draw,
     * 17 score, 5 win pending.
     */
    private int subState;
    /**
     * Focused control: 1 bet panel, 2 deal button, 4 and 3 the left and right split halves, 5 to 9
     * card columns 0 to 4, 10 credits panel, 0 none.
     */
    private byte phase;
    /**
     * Together with lastBetPhase, these are the subState and phase of the last frame; a change
     * restarts the blink cycle.
     */
    private int lastSubState;
    private int lastBetPhase;
    private long lastFrameTime;
    /**
     * Milliseconds into the current 500 ms blink cycle; the first 250 ms count as lit.
     */
    private long blinkElapsed;
    /**
     * Toggled once per frame on overlay screens to flash the hint text and soft key labels.
     */
    private boolean blinkOn;
    private static int screenWidth = 176, screenHeight = 208;
    /**
     * When true, the next board paint redraws the backdrop and every card, marker and panel
     * instead of only what changed.
     */
    private boolean needsRedraw = true;
    private int credits, bet;
    private int winAmount;
    /**
     * Values shown in the win and credits panels during the count-up of subState 13, which moves
     * winAmount into credits over time.
     */
    private int displayWin, displayCredits;
    /**
     * Text drawn above the top panel, such as a hand name or NOT ENOUGH; null draws nothing.
     */
    private String message;
    /**
     * Card codes of the five positions; card / 13 is the suit and card % 13 the rank.
     */
    private byte[] handCards = new byte[5];
    /**
     * backdrop holds the current level's sheet; advanceLevel sets it to null so setupScreen
     * creates the next one.
     */
    private SpriteSheet backdrop = null, activeBackdrop = null;
    private SpriteSheet cardFaces = null, holdMarker = null, digitsSmall = null, digitsBig = null;
    private SpriteSheet dealButton = null, halfButton = null, buttonLabels = null, cardImages = null;
    /**
     * Credits needed to buy the next level.
     */
    private int levelCost;
    /**
     * Frame delay in force before pausing, restored when play resumes.
     */
    private int savedFrameDelay;
    /**
     * A true entry shows that card face down; FIRE on a card column flips it, and dealCards(false)
     * replaces only true entries.
     */
    private boolean[] heldCards = new boolean[5];
    /**
     * Frame and card code last painted per column, so unchanged cards are not redrawn.
     */
    private int[] lastCardKinds = new int[5], lastCardValues = new int[5];
    private boolean[] lastHoldFlags = new boolean[5];
    /**
     * Next column stepReveal will flip; reaching 5 ends a flip run.
     */
    private int dealStep;
    /**
     * Time in ms after which the current timed step may proceed.
     */
    private long stateDeadline;
    /**
     * Index into delayTimes for the count-up: the winning hand rank, lowered by each double-up win
     * down to 2.
     */
    private int delayIndex;
    /**
     * Card phase remembered when DOWN leaves the cards for the deal button, restored by UP.
     */
    private byte savedPhase;
    /**
     * Picture of the finished level, shown on screens 5 and 7.
     */
    private SpriteSheet levelPicture;
    private static final String[] handNames = {"ROYAL FLUSH", "STRAIGHT FLUSH", "FOUR OF A KIND", "FULLHOUSE", "FLUSH", "STRAIGHT", "THREE OF A KIND", "TWO PAIR", "JACKS OR BETTER"};
    /**
     * Pay table layout: one row per hand name in a 140-pixel column, centred horizontally at listX
     * = (176 - 140) / 2 = 18, with the list plus one extra row height centred vertically.
     */
    private static final int listHeight = handNames.length * ScreenCanvas.itemHeight;
    private static final int listX = (screenWidth - 140) / 2, listY = (screenHeight - listHeight - ScreenCanvas.itemHeight) >> 1;
    /**
     * Pixel widths of the payout texts, used to right-align them in the pay table.
     */
    private int[] payoutWidths;
    private String loadingText, leftLabel, gameOverLabel, introLabel, pressLabel, rightLabel, introSub, endLabel;
    /**
     * Label, value and flag last drawn per panel row (0 level cost, 1 bet or win, 2 credits);
     * drawPanel skips a row when all three match.
     */
    private int[] lastLabels = new int[3], lastValues = new int[3];
    private boolean[] lastFlags = new boolean[3];
    /**
     * Set by setupScreen so the next board paint copies the backdrop strip into bufferImage.
     */
    private boolean backgroundDirty;
    /**
     * Two-pixel-wide copy of the backdrop at the join of the split buttons.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static final int[] payouts = {0, 250, 100, 50, 25, 10, 5, 4, 3, 1};  // payout multiplier per hand rank (index = rank)
    private static final long[] delayTimes = {0, 5000, 4000, 3000, 2000, 1500, 1000, 1000, 500, 500};  // count-up duration in ms per hand rank
    /**
     * randomCap is the number of card codes, 4 suits by 13 ranks; levels cycle through backdrop
     * sheet numbers 1 to sheetCount.
     */
    private static final int sheetCount = MainCanvas.backdropCount, randomCap = 52;
    /**
     * Width of the card row and panels: five card widths plus four 2-pixel gaps, computed on first
     * paint.
     */
    private static int cardWidth = 0;
    /**
     * Rank bitmasks of the ten straights: 31 is ranks 0 to 4, each next value moves up one rank
     * until 7936, ranks 8 to 12, and 4111 joins ranks 0 to 3 with rank 12.
     */
    private static final short[] straightMasks = {4111, 31, 62, 124, 248, 496, 992, 1984, 3968, 7936};
    // 4-byte rules: subState, current phase, direction, next phase; next phase 11 saves the phase and selects 2, 12 restores the saved one
    private static final byte[] transitionTable = {0, 1, 0, 2, 0, 2, 1, 1, 0, 10, 0, 1, 0, 1, 1, 10, 2, 2, 0, 12, 2, 5, 1, 11, 2, 6, 1, 11, 2, 7,
            1, 11, 2, 8, 1, 11, 2, 9, 1, 11, 2, 5, 3, 6, 2, 6, 3, 7, 2, 7, 3, 8, 2, 8, 3, 9, 2, 9, 3, 5, 2, 5, 2, 9,
            2, 6, 2, 5, 2, 7, 2, 6, 2, 8, 2, 7, 2, 9, 2, 8, 10, 6, 3, 7, 10, 7, 3, 8, 10, 8, 3, 9, 10, 9, 3, 6, 10,
            6, 2, 9, 10, 7, 2, 6, 10, 8, 2, 7, 10, 9, 2, 8, 5, 3, 2, 4, 5, 4, 3, 3, 0, 0, 0, 0};
    // per-level cost (in hundreds) of moving on to the next level, read from resource /k30.hex
    private static final byte[] levelCosts = GameMidlet.readResource("/k30.hex", false);

    /**
     * Starts a new game from the saved bet and credits at the saved level.
     */
    public PokerScreen() {
        setupScreen(true);
    }

    /**
     * Only an exact match counts, so a mask with a missing rank fails; a hand holding a pair has
     * at most four rank bits and never matches.
     */
    private static boolean isStraightMask(int mask) {
        for (int i = 0; i < straightMasks.length; i++)
            if (mask == straightMasks[i]) return true;

        return false;
    }

    /**
     * Advances a flip run by at most one card per call. Once stateDeadline has passed, column
     * dealStep is set face down when wanted is false or face up when it is true, and dealStep
     * moves on. The 200 ms wait is rearmed only if that card actually changed, so columns already
     * in the wanted state pass on consecutive frames. Returns true once all five are done; callers
     * reset dealStep to 0 before each run.
     */
    private boolean stepReveal(long now, boolean wanted) {
        if (now > stateDeadline) {              // hold/dealt card timer expired
            if (heldCards[dealStep] == wanted) stateDeadline = now + 200L;
            heldCards[dealStep] = !wanted;
            dealStep++;
        }
        if (dealStep == 5) return true;

        return false;
    }

    /**
     * Prepares the board for a new game (isFirst) or for the next level, reusing sheets, texts and
     * widths loaded before. A new game opens on the intro screen with the saved bet and credits; a
     * next level goes straight to play with the bet panel focused. Zero credits route to subState
     * 15, which ends on the game-over screen. All cards start face down.
     */
    private void setupScreen(boolean isFirst) {
        if (isFirst) {                    // fresh start from the saved bet and credits
            screenState = 0;
            phase = 0;
            bet = GameMidlet.savedBet;
            credits = GameMidlet.savedCredits;
        } else {                          // next level keeps bet and credits
            screenState = 2;
            phase = 1;
        }
        subState = 0;
        if (credits == 0) {
            subState = 15;
            phase = 0;
        }
        // levelCosts is indexed by level - 1, and levels past the table reuse its last entry; &
        // 255 reads the byte as 0..255, so an entry of 200 costs 20000 credits rather than a
        // negative amount.
        levelCost = (levelCosts[Math.min(level - 1, levelCosts.length - 1)] & 255) * 100;
        blinkOn = true;
        needsRedraw = true;
        message = null;
        // Dropping these references before System.gc lets the previous level's images be reclaimed
        // before a new backdrop sheet is created.
        levelPicture = null;
        activeBackdrop = null;
        System.gc();
        // A zero lastFrameTime makes the next paint start blink timing from that frame.
        lastFrameTime = 0L;
        lastBetPhase = 0;
        for (int i = 0; i < 5; i++) heldCards[i] = true;

        if (backdrop == null)
            backdrop = new SpriteSheet(320, 1 + (level - 1) % sheetCount);
        activeBackdrop = backdrop;
        backgroundDirty = true;

        if (cardImages == null) {         // sprite sheets are loaded once
            cardFaces = SpriteSheet.getCached("/k20.hex", 0);
            digitsSmall = SpriteSheet.getCached("/k22.hex", 64);
            digitsBig = SpriteSheet.getCached("/k23.hex", 64);
            holdMarker = SpriteSheet.getCached("/k21.hex", 0);
            dealButton = SpriteSheet.getCached("/k24.hex", 0);
            halfButton = SpriteSheet.getCached("/k27.hex", 0);
            cardImages = SpriteSheet.getCached("/k26.hex", 0);
            buttonLabels = SpriteSheet.getCached("/k25.hex", 64);
        }
        if (bufferImage == null) {        // strip of backdrop behind the split buttons
            // Created once with the split button's height; later levels only redraw its contents.
            bufferImage = Image.createImage(2, halfButton.height);
            bufferGraphics = bufferImage.getGraphics();
        }
        if (payoutWidths == null) {       // text widths of the payout column
            payoutWidths = new int[handNames.length];
            // drawText with a null Graphics is used here for its returned width.
            for (int n = 0; n < handNames.length; n++)
                payoutWidths[n] = GameMidlet.drawText(null, "" + payouts[n + 1], 0, 0);
        }
        if (pressLabel == null) {         // texts are fetched once
            loadingText = GameMidlet.getText(9);
            leftLabel = GameMidlet.getText(0);
            rightLabel = GameMidlet.getText(14);
            pressLabel = GameMidlet.getText(6);
        }
        if (introLabel == null) {
            endLabel = GameMidlet.getText(7);
            gameOverLabel = GameMidlet.getText(8);
            introSub = GameMidlet.getText(11);
            introLabel = GameMidlet.getText(10);
        }
        // Play frames run at a frame delay of 5; overlay screens switch to 200.
        MainCanvas.setFrameDelay(5);
    }

    /**
     * Handles one key: soft keys open or act on the pause screen, key 42 (the MIDP star key) is
     * the level cheat, and other keys are read as game actions for FIRE, bet changes and focus
     * moves. Soft keys are ignored on screens 4 and 5.
     */
    public final void handleKey(int keyCode, int action) {
        if (keyCode == -6) {           // first soft key
            if (screenState == 4 || screenState == 5) return;
            // On the pause screen the first soft key resumes prevState with the saved frame delay;
            // on other screens it pauses.
            if (screenState == 3) {
                MainCanvas.setFrameDelay(savedFrameDelay);
                screenState = prevState;
                needsRedraw = true;
            } else enterPause();

            return;
        }
        if (keyCode == -7) {           // second soft key
            if (screenState == 4 || screenState == 5) return;
            if (screenState == 3) {
                MainCanvas.setFrameDelay(savedFrameDelay);
                // Before quitting, the bet is clamped to the credits; with zero credits the saved
                // game is reset to a bet of 5 and 50 credits instead.
                if (bet > credits) bet = credits;
                if (credits > 0) {
                    GameMidlet.savedBet = bet;
                    GameMidlet.savedCredits = credits;
                } else {
                    GameMidlet.savedBet = 5;
                    GameMidlet.savedCredits = 50;
                }
                GameMidlet.saveProgress();
                exitCode = 3;
            } else enterPause();

            return;
        }
        switch (keyCode) {
            case 42: {                 // Cheat: skip level
                if (ScreenCanvas.cheatUnlocked) {
                    // levelCost is added first so advanceLevel's charge leaves credits unchanged;
                    // without the unlock flag the case falls to break and the key does nothing.
                    credits += levelCost;
                    advanceLevel();
                    return;
                }
            }
            break;
            default:
                switch (action) {
                    case Canvas.FIRE:
                        switch (screenState) {
                            case 0:
                                screenState = 1;
                                return;
                            case 2:
                                switch (phase) {
                                    case 2:
                                        // The deal button has two uses: in subState 2 the dealt
                                        // hand is waiting, so FIRE draws replacements; otherwise
                                        // it charges the bet and starts a hand with subState 1.
                                        if (subState == 2) {
                                            subState = 3;
                                            return;
                                        }
                                        // The bet is taken now; winnings are only added when the
                                        // count-up of subState 13 ends.
                                        credits -= bet;
                                        dealStep = 0;
                                        stateDeadline = System.currentTimeMillis() + 200L;
                                        phase = 0;
                                        subState = 1;
                                        return;
                                    case 3:
                                        // Phase 3 is the collect half: subState 6 leads to the
                                        // pause and count-up that add winAmount to credits.
                                        phase = 0;
                                        subState = 6;
                                        return;
                                    case 4:
                                        // Phase 4 starts the double-up: subState 7 turns every
                                        // card face down before a new deal.
                                        dealStep = 0;
                                        stateDeadline = System.currentTimeMillis() + 200L;
                                        phase = 0;
                                        subState = 7;
                                        return;
                                    case 10:
                                        // Buying the next level needs credits of at least levelCost;
                                        // an equal amount is enough.
                                        if (levelCost > credits) {
                                            message = "NOT ENOUGH";
                                            return;
                                        }
                                        phase = 0;
                                        subState = 14;
                                        return;
                                }
                                // On a card column FIRE flips that card; in subState 10 this picks
                                // the double-up card, and subState 11 scores it on the next frame.
                                if (phase >= 5 && phase <= 9) {
                                    int i = phase - 5;
                                    heldCards[i] = !heldCards[i];
                                    if (subState == 10) subState = 11;
                                    return;
                                }
                            break;
                            case 4:
                                // Screen 4 is the level-end text. advanceLevel already raised
                                // level, so level - 2 gives the same sheet number the finished
                                // level's backdrop used.
                                levelPicture = null;
                                System.gc();
                                levelPicture = SpriteSheet.forIndex(1 + (level - 2) % sheetCount, 64);
                                screenState = 5;
                                return;
                            case 5:
                                // Screen 7 paints the loading text for one frame before screen 6
                                // rebuilds the board.
                                screenState = 7;
                                return;
                            case 8:
                                // Screen 9 restarts from the saved values on the next paint.
                                screenState = 9;
                                return;
                        }
                    break;
                    case Canvas.RIGHT:
                        // With the bet panel focused, LEFT and RIGHT change the bet by 5 on the
                        // play screen, down to 5 and up to 50, rising only while the bet is below
                        // the credits; otherwise they move the focus.
                        if (phase == 1) {
                            if (screenState == 2 && bet < credits && bet < 50) bet += 5;
                            return;
                        }
                        // Direction codes for lookupTransition are UP 0, DOWN 1, LEFT 2 and RIGHT
                        // 3.
                        phase = lookupTransition(3);
                        return;
                    case Canvas.DOWN:
                        phase = lookupTransition(1);
                        return;
                    case Canvas.LEFT:
                        if (phase == 1) {
                            if (screenState == 2 && bet > 5) bet -= 5;
                            return;
                        }
                        phase = lookupTransition(2);
                        return;
                    case Canvas.UP:
                        phase = lookupTransition(0);
                        return;
                }
                break;
        }
    }

    /**
     * Draws one frame and, on the play screen, runs that frame's game step, so game timing
     * advances only as paint calls arrive. Screens 5 to 7 return before any board is drawn, screen
     * 3 draws the pay table, and the others draw the board, repainting only changed parts unless
     * needsRedraw is set, before their own logic or overlay.
     */
    public final void paintScreen(Graphics gfx) {
        if (screenState == 7) {
            levelPicture.drawFrame(gfx, 0, 0, 0);
            GameMidlet.drawText(gfx, loadingText, 10000, (screenHeight - GameMidlet.currentFont.height >> 1) - (ScreenCanvas.itemHeight >> 1));
            // Switching to 6 only after this frame keeps the loading text on screen while
            // setupScreen(false) loads sheets on the next call.
            screenState = 6;
            return;
        }
        if (screenState == 6) {
            setupScreen(false);
            return;
        }
        if (screenState == 5) {
            levelPicture.drawFrame(gfx, 0, 0, 0);
            // isWarning true puts the blinking hint at the bottom edge over the picture.
            drawMessage(gfx, "", null, true);
            blinkOn = !blinkOn;
            return;
        }
        if (screenState == 3) {
            activeBackdrop.drawFrame(gfx, 0, 0, 0);   // pay table over the backdrop
            gfx.setColor(0x606060);
            // A gray band from 15 pixels above the list to 13 below it, edged by black 1-pixel
            // lines, holds the names and payouts.
            gfx.fillRect(0, listY - 15, screenWidth, listHeight + 30 - 2);
            gfx.setColor(0);
            gfx.fillRect(0, listY - 15, screenWidth, 1);
            gfx.fillRect(0, listY + listHeight + 15 - 2, screenWidth, 1);
            int rank;
            for (rank = 0; rank < handNames.length; rank++)
                GameMidlet.drawText(gfx, handNames[rank], listX, listY + rank * ScreenCanvas.itemHeight);

            // Each payout is right-aligned to end at listX + 139, using the widths measured in
            // setupScreen.
            for (rank = 0; rank < handNames.length; rank++)
                GameMidlet.drawText(gfx, "" + payouts[rank + 1], listX + 140 - payoutWidths[rank] - 1, listY + rank * ScreenCanvas.itemHeight);
        } else {
            long now;
            int btnY;
            int val;
            if (needsRedraw) activeBackdrop.drawFrame(gfx, 0, 0, 0);   // draw backdrop only when needed

            boolean blinkNow;
            now = System.currentTimeMillis();
            int split = 0;
            boolean glowNow;

            // Computed on first use because cardFaces is only loaded in setupScreen.
            if (cardWidth == 0) cardWidth = cardFaces.width * 5 + 8;

            int panelX = screenWidth - cardWidth >> 1;
            // baseY centres the whole stack vertically: top panel, cards, hold markers, button and
            // the two lower panels, then shifts it down by 4.
            int baseX = panelX, baseY = (screenHeight - ((cardFaces.height + holdMarker.height) + 12 + dealButton.height + 54 + 2)) >> 1;

            baseY += 4;
            if (lastFrameTime == 0L) lastFrameTime = now;

            // The cycle restarts every 500 ms and whenever subState or phase changes, so a newly
            // focused control starts in its lit 250 ms.
            if (blinkElapsed >= 500L || lastSubState != subState || lastBetPhase != phase) {
                blinkElapsed = 0L;
                lastSubState = subState;
                lastBetPhase = phase;
            }
            blinkElapsed += now - lastFrameTime;
            lastFrameTime = now;
            if (blinkElapsed < 250L) blinkNow = true;
            else blinkNow = false;

            if (message != null) {
                // The message uses font 4 with tighter spacing; font 6 and spacing 0 are restored
                // for all other text.
                GameMidlet.fontId = 4;
                GameMidlet.letterSpacing = -1;
                GameMidlet.drawText(gfx, message, 10000, baseY - ScreenCanvas.itemHeight - 1);
                GameMidlet.fontId = 6;
                GameMidlet.letterSpacing = 0;
            }
            // The top panel shows levelCost and blinks only while no hand is running and the
            // credits can pay for the next level.
            drawPanel(gfx, panelX, baseY, 0, levelCost, subState == 0 && levelCost <= credits ? blinkNow : true, 0);
            baseY += 18 + 3;
            int cardRow2 = baseY;
            for (int col = 0; col < 5; col++) {
                // A face-down card uses frame 4 of cardImages; a face-up card uses its suit frame
                // card / 13 with its own cardFaces frame on top.
                val = heldCards[col] ? 4 : handCards[col] / 13;
                glowNow = (phase == col + 5 && blinkNow);
                // Only changed cards and markers are repainted unless needsRedraw is set.
                if (needsRedraw || lastCardKinds[col] != val || lastCardValues[col] != handCards[col]) {
                    lastCardKinds[col] = val;
                    lastCardValues[col] = handCards[col];
                    cardImages.drawFrame(gfx, val, panelX, cardRow2);
                    if (val < 4) cardFaces.drawFrame(gfx, handCards[col], panelX, cardRow2);
                }
                if (needsRedraw || lastHoldFlags[col] != glowNow) {
                    lastHoldFlags[col] = glowNow;
                    // Marker frame 0 shows the focused column during the lit half of the blink,
                    // frame 1 otherwise.
                    holdMarker.drawFrame(gfx, glowNow ? 0 : 1, panelX, cardRow2 + cardFaces.height + 2);
                }
                panelX += cardFaces.width + 2;
            }
            btnY = baseY + holdMarker.height + 2 + cardFaces.height + 3;
            if (backgroundDirty) {
                backgroundDirty = false;
                // Buffer x 0 matches screen x baseX + halfButton.width - 1, the join of the two
                // split buttons.
                activeBackdrop.drawFrame(bufferGraphics, 0, 1 - halfButton.width - baseX, 0 - btnY);
            }
            // Phase 2 lights the single button, phase 4 the left half and phase 3 the right half.
            boolean btn0Glow = (phase == 2 && blinkNow);
            boolean btn1Glow = (phase == 4 && blinkNow);
            boolean btn2Glow = (phase == 3 && blinkNow);
            // These are the subStates from a winning score through the double-up deal and the
            // collect count-up.
            if (subState == 5 || subState == 6 || subState == 7 || subState == 8 || subState == 9 || subState == 10 || subState == 13 || subState == 12) {
                split = 1;                    // the single button is split in two while a win is pending
                // The strip restores the backdrop in the gap between the
                // split buttons, and the left button then repaints its own last column.
                gfx.drawImage(bufferImage, baseX + halfButton.width - 1, btnY, Graphics.TOP | Graphics.LEFT);
                halfButton.drawFrame(gfx, btn1Glow ? 1 : 0, baseX, btnY);
                buttonLabels.drawFrame(gfx, btn1Glow ? 5 : 4, baseX + (halfButton.width - buttonLabels.width >> 1), btnY);
                // The right half starts one pixel past the gap column at baseX + halfButton.width.
                int rightX = baseX + (halfButton.width + 2 - 1);
                halfButton.drawFrame(gfx, btn2Glow ? 1 : 0, rightX, btnY);
                buttonLabels.drawFrame(gfx, btn2Glow ? 3 : 2, rightX + (halfButton.width - buttonLabels.width >> 1), btnY);
            } else {
                dealButton.drawFrame(gfx, btn0Glow ? 1 : 0, baseX, btnY);
                buttonLabels.drawFrame(gfx, btn0Glow ? 1 : 0, baseX + (dealButton.width - buttonLabels.width >> 1), btnY);
            }
            cardRow2 = btnY + (dealButton.height + 3);
            // In split mode the middle panel shows label 3 and the win, counting down in subState
            // 13; otherwise label 1 and the bet, blinking while the bet is focused except on the
            // intro screen.
            drawPanel(gfx, baseX, cardRow2, split != 0 ? 3 : 1, subState == 13 ? displayWin : split != 0 ? winAmount : bet, phase != 1 || blinkNow || screenState == 0, 1);
            cardRow2 += 18 + 3;
            // The credits panel shows the rising total during subState 13 and blinks while phase
            // 10 is focused.
            drawPanel(gfx, baseX, cardRow2, 2, subState == 13 ? displayCredits : credits, phase != 10 || blinkNow, 2);
            needsRedraw = false;
        }
        switch (screenState) {
            case 0:
                // Intro overlay: slow frames, and needsRedraw so the board underneath is fully
                // repainted each frame before the text.
                MainCanvas.setFrameDelay(200);
                drawMessage(gfx, introLabel, introSub, false);
                blinkOn = !blinkOn;
                needsRedraw = true;
                return;
            case 1:
                MainCanvas.setFrameDelay(5);
                // A pause request raised before play starts is discarded.
                GameMidlet.pauseRequested = false;
                screenState = 2;
                phase = 1;
                return;
            case 2:
                long now = System.currentTimeMillis();
                switch (subState) {
                    case 1:
                        // subState 1 flips all cards face down, then deals five distinct cards,
                        // which subState 16 reveals.
                        boolean done = stepReveal(now, false);
                        if (done) {
                            dealCards(true);
                            subState = 16;
                            phase = 0;
                            dealStep = 0;
                            stateDeadline = now + 200L;
                        }
                        break;
                    case 3:
                        // Draw: new cards only in face-down columns, then subState 17 reveals them
                        // before scoring.
                        dealCards(false);
                        subState = 17;
                        phase = 0;
                        dealStep = 0;
                        stateDeadline = now + 200L;

                        break;
                    case 6:
                        // Collect: subState 12 waits 1000 ms before the count-up begins.
                        subState = 12;
                        stateDeadline = now + 1000L;
                        break;
                    case 7:
                        // Double-up: all cards go face down, then after 400 ms five new cards are
                        // dealt and only column 0 is turned up.
                        if (stepReveal(now, false)) {
                            subState = 8;
                            stateDeadline = now + 400L;
                        }
                        break;
                    case 8:
                        if (now > stateDeadline) {
                            dealCards(true);
                            heldCards[0] = false;
                            subState = 9;
                            stateDeadline = now + 400L;
                        }
                        break;
                    case 9:
                        if (now > stateDeadline) {
                            // After another 400 ms the player picks one of columns 1 to 4; phase 6
                            // focuses column 1, and the subState 10 rules keep focus on phases 6
                            // to 9.
                            subState = 10;
                            message = null;
                            needsRedraw = true;
                            phase = 6;
                        }
                        break;
                    case 11:
                        // Column 0 beats the chosen card only with a strictly higher rank: ranks
                        // 10 against 4 lose the stake, while equal ranks win. A loss forfeits
                        // winAmount, which was never added to credits.
                        if (handCards[0] % 13 > handCards[phase - 5] % 13) {
                            if (bet > credits) bet = credits;
                            if (credits == 0) {
                                subState = 15;
                                phase = 0;
                            } else {
                                phase = 2;
                                subState = 0;
                            }
                        } else {
                            // A win doubles winAmount and lowers delayIndex toward 2, giving a
                            // longer count-up: two pair at bet 10 wins 30 over 500 ms, and one
                            // double-up makes 60 over 1000 ms.
                            if (delayIndex > 2) delayIndex--;
                            winAmount <<= 1;
                            // Back to subState 5 with collect focused, so the player may collect
                            // or double again.
                            subState = 5;
                            phase = 3;
                        }
                        break;
                    case 12:
                        if (now > stateDeadline) {
                            subState = 13;
                            // The count-up lasts delayTimes[delayIndex] ms and starts with the
                            // full win in the win panel.
                            stateDeadline = now + delayTimes[delayIndex];
                            displayWin = winAmount;
                            displayCredits = credits;
                        }
                        break;
                    case 13:
                        if (now > stateDeadline) {
                            credits += winAmount;
                            subState = 0;
                            phase = 2;
                            message = null;
                            needsRedraw = true;
                        } else {
                            // The win panel shows the share of winAmount matching the time left,
                            // computed in long before the cast: with winAmount 30, a 500 ms
                            // count-up and 250 ms left, it shows 15 and credits plus 15.
                            int remaining = (int) ((stateDeadline - now) * winAmount / delayTimes[delayIndex]);
                            displayWin = remaining;
                            displayCredits = credits + winAmount - remaining;
                        }
                        break;
                    case 14:
                        // subState 14 lasts one frame, because advanceLevel switches to screen 4.
                        advanceLevel();
                        break;
                    case 15:
                        // Game over: the saved game is reset to bet 5 and 50 credits before the
                        // game-over screen, which FIRE turns into a restart.
                        GameMidlet.savedBet = 5;
                        GameMidlet.savedCredits = 50;
                        GameMidlet.saveProgress();
                        screenState = 8;
                        break;
                    case 16:
                        // Once all cards are face up, phase 5 focuses column 0 for choosing which
                        // cards to replace.
                        done = stepReveal(now, true);
                        if (done) {
                            subState = 2;
                            phase = 5;
                        }
                        break;
                    case 17:
                        done = stepReveal(now, true);
                        if (done) {
                            // Scoring: rankMask holds one rank bitmask per suit, suitCount the
                            // cards per suit, and rankCount the cards per rank.
                            short[] rankMask = new short[4];
                            byte[] suitCount = new byte[4];
                            byte[] rankCount = new byte[13];
                            int pairCount = 0;
                            boolean hasTrip = false;
                            boolean hasHighPair = false;

                            for (int i = 0; i < 5; i++) {
                                byte card = handCards[i];
                                int suit = card / 13;
                                int rank = card % 13;

                                rankCount[rank]++;
                                rankMask[suit] |= 1 << rank;
                                suitCount[suit]++;
                            }
                            int handType = 0;

                            // A straight within one suit is a straight flush, and the top five
                            // ranks (7936) make it handType 1.
                            for (int s = 0; s < 4; s++) {
                                if (isStraightMask(rankMask[s])) {
                                    handType = rankMask[s] == 7936 ? 1 : 2;
                                    break;
                                }
                            }
                            if (handType == 0) {
                                // Pairs are counted, with ranks 9 to 12 making a pair high enough
                                // to pay; four of a kind stops the scan.
                                for (int r = 0; r < 13; r++) {
                                    if (rankCount[r] == 2) {
                                        pairCount++;
                                        if (r > 8) hasHighPair = true;
                                    }
                                    if (rankCount[r] == 3) hasTrip = true;
                                    if (rankCount[r] == 4) {
                                        handType = 3;
                                        break;
                                    }
                                }
                                if (handType == 0) {
                                    // The remaining checks run in payout order: full house 4,
                                    // flush 5, straight 6 over all suits, three of a kind 7, two
                                    // pair 8, high pair 9; no match leaves 0, which pays nothing.
                                    if (hasTrip && pairCount > 0) {
                                        handType = 4;
                                    } else {
                                        for (int s = 0; s < 4; s++) {
                                            if (suitCount[s] == 5) {
                                                handType = 5;
                                                break;
                                            }
                                        }
                                        if (handType == 0) {
                                            if (isStraightMask(rankMask[0] | rankMask[1] | rankMask[2] | rankMask[3]))
                                                handType = 6;
                                            else if (hasTrip) handType = 7;
                                            else if (pairCount == 2) handType = 8;
                                            else if (hasHighPair) handType = 9;
                                        }
                                    }
                                }
                            }
                            int payout = payouts[handType];

                            // A win shows the hand name and pays payout times bet, e.g. a full
                            // house (25) at bet 10 pays 250, with delayIndex 4 giving a 2000 ms
                            // count-up.
                            if (payout > 0) {
                                // handType 1..9 maps to handNames index handType - 1.
                                message = handNames[handType - 1];
                                winAmount = payout * bet;
                                delayIndex = handType;
                                subState = 5;
                                phase = 3;
                            } else {
                                // A losing hand ends here: the bet is clamped to the credits left,
                                // and zero credits mean game over.
                                if (bet > credits) bet = credits;
                                if (credits == 0) {
                                    subState = 15;
                                    phase = 0;
                                } else {
                                    phase = 2;
                                    subState = 0;
                                }
                            }
                        }
                }
                // An outside pause request takes effect only on the play screen, after this
                // frame's step.
                if (GameMidlet.pauseRequested) {
                    GameMidlet.pauseRequested = false;
                    prevState = screenState;
                    savedFrameDelay = MainCanvas.getFrameDelay();
                    screenState = 3;
                }
                return;
            case 3:
                MainCanvas.setFrameDelay(200);
                // Pause screen: soft key labels flash in the bottom corners, the right one
                // right-aligned by its measured width.
                if (blinkOn) {
                    GameMidlet.drawText(gfx, leftLabel, 1, screenHeight - ScreenCanvas.itemHeight - 1);
                    GameMidlet.drawText(gfx, rightLabel, screenWidth - GameMidlet.drawText(null, rightLabel, 0, 0) - 1, screenHeight - ScreenCanvas.itemHeight - 1);
                }
                blinkOn = !blinkOn;
                needsRedraw = true;
                return;
            case 4:
                MainCanvas.setFrameDelay(200);
                // The level-end and game-over screens overlay one text line plus the blinking hint
                // and wait for FIRE.
                drawMessage(gfx, endLabel, null, false);
                blinkOn = !blinkOn;
                needsRedraw = true;
                return;
            case 8:
                MainCanvas.setFrameDelay(200);
                drawMessage(gfx, gameOverLabel, null, false);
                blinkOn = !blinkOn;
                needsRedraw = true;
                return;
            case 9:
                setupScreen(true);
                return;
            default:
        }
    }

    /**
     * Draws one 17-pixel-high black panel with a gray one-pixel shadow: a label frame from
     * digitsBig, then nine small digits. Unless needsRedraw is set, it returns early when label,
     * value and revealDigits match the last call for rowIndex, so each row must keep its own
     * rowIndex. With revealDigits false, frame 10 stands in for the label and every digit, which
     * is how panels blink.
     */
    private void drawPanel(Graphics gfx, int x, int y, int label, int value, boolean revealDigits, int rowIndex) {
        if (needsRedraw) {
            gfx.setColor(0);
            gfx.fillRect(x, y, cardWidth, 17);
            gfx.setColor(0x404040);
            gfx.fillRect(x + cardWidth, y + 1, 1, 17);
            gfx.fillRect(x + 1, y + 17, cardWidth - 1, 1);
        } else if (lastLabels[rowIndex] == label && lastValues[rowIndex] == value && lastFlags[rowIndex] == revealDigits) {
            return;
        }
        lastLabels[rowIndex] = label;
        lastValues[rowIndex] = value;
        lastFlags[rowIndex] = revealDigits;
        x += 2;
        y += 2;
        if (!revealDigits) {
            for (int col = 0; col < 5; col++) {
                digitsSmall.drawFrame(gfx, 10, x, y);
                x += digitsSmall.width + 2;
            }
        } else {
            digitsBig.drawFrame(gfx, label, x, y);
            x += digitsBig.width;
        }
        int place = 100000000;
        boolean skipZero = true;

        // Leading zeros are drawn as frame 10 and the ones digit always shows: 250 gives six
        // frame-10 places and then 2, 5, 0, while 0 gives eight frame-10 places and a 0.
        while (place > 0) {
            int digit = value / place;

            if (digit > 0 || place == 1) skipZero = false;
            digitsSmall.drawFrame(gfx, revealDigits && (digit != 0 || !skipZero) ? digit : 10, x, y);
            x += digitsSmall.width + 2;
            value -= digit * place;
            place /= 10;
        }
    }

    /**
     * Centres up to two lines around the screen middle, with a blinking press hint. With one line,
     * gap is half a row step, so line1 and the hint sit evenly above and below the middle. With
     * two lines, line1 is one full step up and line2 is on the middle. isWarning moves the hint to
     * the bottom edge.
     */
    private void drawMessage(Graphics gfx, String line1, String line2, boolean isWarning) {
        int gap = (ScreenCanvas.itemHeight + ScreenCanvas.itemSpacing) / (line2 == null ? 2 : 1);
        int y = screenHeight - ScreenCanvas.itemHeight >> 1;

        GameMidlet.drawText(gfx, line1, 10000, y - gap);
        if (line2 != null) GameMidlet.drawText(gfx, line2, 10000, y);
        if (blinkOn) {
            int hintTop = isWarning ? screenHeight - ScreenCanvas.itemHeight - 1 : y + gap;

            GameMidlet.drawText(gfx, pressLabel, 10000, hintTop);
        }
    }

    /**
     * Returns false if card already sits at a position that will keep its card: positions before
     * pos, already filled in this deal, and face-up positions after it. Face-down positions after
     * pos are skipped because dealCards overwrites them later.
     */
    private boolean isCardUnused(byte card, int pos) {
        for (int i = 0; i < 5; i++) {
            // compare with the cards already dealt before pos and the kept cards after it
            if (i != pos && (i < pos || !heldCards[i]) && handCards[i] == card) return false;
        }
        return true;
    }

    /**
     * Fills each face-down position, or every position when dealAll is set, with a card from
     * nextRandom(randomCap), retrying until isCardUnused accepts it. dealAll is called only after
     * every card was turned face down, so all five end distinct.
     */
    private void dealCards(boolean dealAll) {
        for (int i = 0; i < 5; i++) {
            if (dealAll || heldCards[i]) {
                byte card;
                do {
                    card = (byte) GameMidlet.nextRandom(randomCap);
                } while (!isCardUnused(card, i));
                handCards[i] = card;
            }
        }
    }

    /**
     * Remembers the screen and frame delay so the pause screen can resume them; an outside pause
     * request in paintScreen does the same.
     */
    private void enterPause() {
        prevState = screenState;
        savedFrameDelay = MainCanvas.getFrameDelay();
        screenState = 3;
    }

    /**
     * Scans transitionTable four bytes at a time for the first rule matching subState, phase and
     * key, and returns the new phase; with no match the phase stays. Example: in subState 2, DOWN
     * on phase 7 saves 7 and focuses the deal button, and UP there returns 7. Target 1 also clears
     * the message and forces a full redraw before falling into default.
     */
    private byte lookupTransition(int key) {
        for (int i = 0; i < transitionTable.length; i += 4) {
            if (transitionTable[i] == subState && transitionTable[i + 1] == phase && transitionTable[i + 2] == key) {
                switch (transitionTable[i + 3]) {
                    case 11:
                        savedPhase = phase;
                        return 2;
                    case 12:
                        return savedPhase;
                    case 1:
                        message = null;
                        needsRedraw = true;
                    default:
                        return transitionTable[i + 3];
                }
            }
        }
        return phase;
    }

    /**
     * 0 until the player quits from the pause screen, then 3.
     */
    public final int getExitCode() {
        return exitCode;
    }

    /**
     * Moves to the next level: GameMidlet.startLevel and level rise together, credits pay
     * levelCost, and screen 4 shows the level-end text. Buying with exactly levelCost credits
     * leaves 0, so the following setupScreen(false) routes to subState 15 and the game-over
     * screen.
     */
    private void advanceLevel() {
        GameMidlet.startLevel++;
        level++;
        // The raised level is saved, then the bet is clamped to what remains after paying levelCost.
        GameMidlet.saveProgress();
        credits -= levelCost;
        if (bet > credits) bet = credits;
        screenState = 4;
        // Cleared so setupScreen(false) creates the next level's backdrop.
        backdrop = null;
    }

}
