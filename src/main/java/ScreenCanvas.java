/*
 * Runs the menu-side screens as a state machine keyed by screenId: splash (1), title (2), main
 * menu (3), image browser (6), scrolling text (7) and soft-key text page (9). initScreen loads
 * sprites and layout for one screen, onKeyPressed and onKeyReleased change state from input, and
 * paint both draws and advances each animation by one step per call. Animated positions are kept
 * in fixed point with five fractional bits (pixels << 5) and ease toward targets every frame.
 * getNextScreen reports the screen to switch to, or 0 to stay. The static waiting and wakeupTime
 * carry a delay from one instance into the next, so the next screen paints nothing until it
 * expires.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas {

    /**
     * Read here only, never incremented; it sets the blink phases and the bounce phase of the menu
     * highlight.
     */
    public int frameCounter = 0;
    private static int screenWidth = 176;
    private static int screenHeight;
    private int screenId;
    /**
     * 0 means stay on this screen; otherwise it holds the id of the screen to show next.
     */
    private int nextScreen = 0;

    // Key codes of the sequence * 6 9 6 9 *
    private static int[] cheatCode;
    /**
     * Number of consecutive cheatCode keys matched so far on the menu; any other key resets it to
     * 0.
     */
    private int cheatIndex;
    /**
     * Static, so the unlock survives later screen instances; once it is set, the menu stops
     * matching keys.
     */
    public static boolean cheatUnlocked;

    public final int getNextScreen() {
        return nextScreen;
    }

    private SpriteSheet[] images;
    private SpriteSheet[] scrollArrows;
    private SpriteSheet logoSprite;

    /**
     * Table units are tenths of a second: a table byte of 15 gives 1500 ms.
     */
    private static long introDelayMs;
    private static long outroDelayMs;

    private static int initialOffset;
    private static int defaultTitleStartY;
    private static int backgroundColor;
    private String loadingText;
    private SpriteSheet titleSprite;
    /**
     * titleY, titleTargetY, titleStartY, logoY and logoTargetY are all in 1/32-pixel units; paint
     * shifts them right by 5 to get pixels.
     */
    private int titleY;
    private int titleTargetY;
    private int titleStartY;
    private int logoY;
    private int logoTargetY;
    private SpriteSheet hintSprite;

    private static int headerHeight;
    public static final int itemHeight;
    public static final int itemSpacing;
    private static int spareParam;
    private static int marginX;
    private static int marginY;
    private static int marginX2;
    private static int marginY2;
    private static int rowOffset;
    private static int topPad;
    private static int lineStep;
    private static int gap;
    private static int offscreenPad;
    private static int logoMargin;
    private int menuY;
    private int selectedTop;

    /**
     * Image browser index, kept in 1..levelCount-1 by the wrap-around in onKeyPressed, so level 0
     * is never browsed.
     */
    private int selectedLevel;
    private String leftLabel;
    private String rightLabel;

    private boolean pendingClear;
    private static int scrollStep;
    private String[] wrappedLines;
    private int[] lineX;
    /**
     * Greatest upward scroll of the text page in fixed point; it is 0 when the text fits the
     * window.
     */
    private int scrollRange;
    private static int lineTopOffset;
    private static int scrollMargin;
    private static int lineBottomOffset;
    /**
     * Fixed-point vertical offset of the first text line; while scrolling, scrollTarget stays
     * within -scrollRange..0 and scrollPos eases toward it.
     */
    private int scrollPos;
    private int scrollTarget;
    private boolean upHeld;
    private boolean downHeld;
    /**
     * Slide-out speed of the text page: it starts at 32 (one pixel per frame) and grows by 33 each
     * frame, so the page accelerates off to the right.
     */
    private int slideSpeed;

    // Shared state
    private static int[] bounceTable;
    private int selectedItem;
    /**
     * Because it is added once before the first row and again between every pair of rows, row i
     * sits (i+1)*slideOffset below its rest place, so the rows fan out while sliding in or out.
     */
    private int slideOffset;
    private int slideX;
    /**
     * Fixed-point scroll of the menu rows, eased in animState 2 to keep the selected row inside
     * the menu area.
     */
    private int scrollOffset;
    private int selectedBottom;
    /**
     * menuTop lies under the header and title sprite plus gap; menuHeight runs from there to the
     * logo's rest position minus another gap.
     */
    private int menuTop() { return headerHeight + titleSprite.height + gap; }
    private int menuHeight() { return logoRestY() - menuTop() - gap; }
    private int maxScrollY() { return menuTop() + menuHeight() - topPad; }
    private int menuTopInset() { return menuTop() + topPad; }
    private int logoRestY() { return screenHeight - logoSprite.height - logoMargin; }
    /**
     * Shift binds looser than subtraction, so the whole pixel value is shifted: a 40-pixel title
     * with offscreenPad 8 gives -48 << 5 = -1536.
     */
    private int titleOffscreenY() { return 0 - titleSprite.height - offscreenPad << 5; }
    /**
     * Likewise (screenHeight + offscreenPad) << 5; with pad 8 that is 216 << 5 = 6912, just below
     * the screen.
     */
    private static int logoOffscreenY() { return screenHeight + offscreenPad << 5; }

    // Menu data
    private boolean blinkState;
    /**
     * Menu labels; screen 9 reuses this array for its two soft-key labels.
     */
    private String[] menuItems;
    private int[] itemWidths;
    /**
     * Disabled rows are drawn in normalFont and ignore FIRE.
     */
    private boolean[] itemEnabled;
    /**
     * Captures GameMidlet.currentFont on entering the menu. paint swaps currentFont row by row,
     * and because row 4 is always enabled it ends each frame set back to this font.
     */
    private SpriteSheet selectedFont;
    private SpriteSheet normalFont;

    /**
     * Menu and text page phases: 0 sliding in, 1 sliding out, 2 idle and interactive, 3 finished
     * (menu only).
     */
    private int animState;
    /**
     * Built from sizeIndex and zero-padded to two digits: sizeIndex 7 gives "/k07.hex" and 12
     * gives "/k12.hex".
     */
    private static String resourcePath;
    /**
     * Set by the title screen so the following menu starts the title and logo where the title
     * animation left them instead of flying them in.
     */
    private static boolean firstEnter;
    /**
     * Static, so the menu cursor comes back on the last chosen item when the menu is rebuilt.
     */
    private static int savedSelection;
    private static boolean waiting;
    private static long wakeupTime;

    static {
        screenHeight = 208;
        bounceTable = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
        cheatCode = new int[]{42, 54, 57, 54, 57, 42};
        // Stored in fixed point, like every title and logo position.
        defaultTitleStartY = MainCanvas.getTableByte(0) << 5;
        headerHeight = MainCanvas.getTableByte(1);
        itemHeight = MainCanvas.getTableByte(2);
        itemSpacing = MainCanvas.getTableByte(3);
        spareParam = MainCanvas.getTableByte(4);
        marginX = MainCanvas.getTableByte(5);
        marginY = MainCanvas.getTableByte(6);
        marginX2 = marginX + marginX;
        marginY2 = marginY + marginY;
        rowOffset = MainCanvas.getTableByte(7);
        topPad = MainCanvas.getTableByte(8);
        lineTopOffset = MainCanvas.getTableByte(9);
        lineBottomOffset = MainCanvas.getTableByte(10);
        // Pixel height of one text line, used as the line pitch on screens 7 and 9.
        lineStep = lineTopOffset + lineBottomOffset;
        // Held-key scrolling moves the target one whole line per frame.
        scrollStep = lineStep << 5;
        scrollMargin = MainCanvas.getTableByte(11);
        offscreenPad = MainCanvas.getTableByte(12);
        logoMargin = MainCanvas.getTableByte(13);
        gap = MainCanvas.getTableByte(14);
        // Packs table bytes 15, 16 and 17 as red, green and blue into 0xRRGGBB for
        // Graphics.setColor.
        backgroundColor = (MainCanvas.getTableByte(15) << 16) + (MainCanvas.getTableByte(16) << 8) + MainCanvas.getTableByte(17);
        introDelayMs = MainCanvas.getTableByte(18) * 100;
        outroDelayMs = MainCanvas.getTableByte(19) * 100;
        initialOffset = MainCanvas.getTableByte(28) << 5;
        firstEnter = false;
        savedSelection = 0;
        cheatUnlocked = false;
        String suffix = MainCanvas.sizeIndex < 10 ? "0" : "";
        resourcePath = "/k" + suffix + MainCanvas.sizeIndex + ".hex";
        waiting = false;
        wakeupTime = 0L;
    }

    public ScreenCanvas(int screenId) {
        images = new SpriteSheet[2];
        scrollArrows = new SpriteSheet[2];
        selectedItem = 0;
        selectedLevel = 0;
        scrollOffset = 0;
        // 1000 lies far below the 208-pixel screen, which keeps the highlight and scroll logic
        // away from a real row until the first menu paint records the selected row's top.
        selectedTop = 1000;
        titleStartY = defaultTitleStartY;
        cheatIndex = 0;
        pendingClear = false;
        slideX = 0;
        scrollPos = 0;
        scrollTarget = 0;
        slideSpeed = 32;
        upHeld = false;
        downHeld = false;
        blinkState = false;
        initScreen(screenId);
    }

    private void initScreen(int id) {
        screenId = id;
        scrollOffset = 0;
        loadingText = GameMidlet.getText(9);

        switch (id) {
            case 1: // splash
                // Falls back to the plain logo sheet when the splash sheet yields no frames.
                logoSprite = SpriteSheet.get("/k50.hex");
                if (logoSprite.frames == null) {
                    logoSprite = SpriteSheet.get("/k14.hex");
                }
                break;

            case 2: // title screen animation
                firstEnter = true;
                titleSprite = SpriteSheet.get("/k16.hex");
                logoSprite = SpriteSheet.get("/k14.hex");
                hintSprite = SpriteSheet.get("/k12.hex");
                images[0] = SpriteSheet.getCached(resourcePath, 64);
                // Title and logo both begin at the screen bottom and ease up to their targets.
                logoY = screenHeight << 5;
                logoTargetY = logoRestY() << 5;
                // A nonzero offset places the title so its bottom sits initialOffset above the
                // logo's resting top, instead of at the table's default start.
                if (initialOffset != 0) {
                    titleStartY = logoTargetY - initialOffset - (titleSprite.height << 5);
                }
                titleY = screenHeight << 5;
                titleTargetY = titleStartY;
                break;

            case 3: // main menu
                animState = 0; // slide in
                if (images[0] == null) {
                    images[0] = SpriteSheet.getCached(resourcePath, 80);
                }
                if (images[1] == null) {
                    images[1] = loadResourceImage();
                }
                selectedItem = savedSelection;
                menuItems = new String[5];
                itemWidths = new int[5];
                itemEnabled = new boolean[5];
                selectedFont = GameMidlet.currentFont;
                normalFont = SpriteSheet.getCached("/k13.hex", 512);
                titleSprite = SpriteSheet.get("/k16.hex");
                logoSprite = SpriteSheet.get("/k14.hex");
                for (int i = 0; i <= 4; i++) {
                    menuItems[i] = GameMidlet.getText(i);
                    // drawText returns the width of the text
                    itemWidths[i] = GameMidlet.drawText(null, menuItems[i], 0, 0);
                    itemEnabled[i] = true;
                }
                // With fewer than two levels, items 0 and 2 become unselectable.
                if (GameMidlet.levelCount < 2) {
                    itemEnabled[2] = false;
                    itemEnabled[0] = false;
                }
                // Rows of itemHeight with itemSpacing between them, plus topPad at both ends: 5
                // rows of 16 with spacing 4 and topPad 6 give 5*20-4+12 = 108. A block that fits
                // is centred in the menu area; a taller one is pinned to the top inset.
                int totalHeight = menuItems.length * (itemHeight + itemSpacing) - itemSpacing + topPad + topPad;
                if (totalHeight < menuHeight()) {
                    menuY = menuTopInset() + (menuHeight() - totalHeight) / 2;
                } else {
                    menuY = menuTopInset();
                }
                // The whole pixel distance is shifted, so row 0 starts rowOffset pixels below the
                // screen bottom and slides up as slideOffset shrinks.
                slideOffset = screenHeight - menuY + rowOffset << 5;
                titleTargetY = headerHeight << 5;
                logoTargetY = logoRestY() << 5;
                // Coming from the title screen, the menu keeps the title and logo where they are;
                // otherwise both fly in from off-screen, with the title aimed one pixel (32 units)
                // lower.
                if (firstEnter) {
                    titleY = titleStartY;
                    logoY = logoRestY() << 5;
                } else {
                    titleY = titleOffscreenY();
                    logoY = logoOffscreenY();
                    titleTargetY += 32;
                }
                firstEnter = false;
                break;

            case 6: // image browser
                MainCanvas.setFrameDelay(200);
                selectedLevel = 1;
                // images[0] is the image shown; images[1] holds a newly chosen image until paint
                // swaps it in, and null means no change is pending.
                images[0] = SpriteSheet.forIndex(1, 64);
                images[1] = null;
                leftLabel = GameMidlet.getText(12);
                rightLabel = GameMidlet.getText(13);
                break;

            case 7: // scrolling text page
                animState = 0;
                scrollArrows[0] = SpriteSheet.get("/k15.hex");
                scrollArrows[1] = SpriteSheet.getCached("/k15.hex", 1024);
                images[1] = loadResourceImage();
                // Wraps 8 pixels narrower than the screen, then centres each line from its
                // measured width.
                wrappedLines = GameMidlet.wrapText(GameMidlet.getText(19), screenWidth - 8);
                lineX = new int[wrappedLines.length];
                for (int i = 0; i < wrappedLines.length; i++) {
                    lineX[i] = (screenWidth - GameMidlet.drawText(null, wrappedLines[i], 0, 0)) / 2;
                }
                // Text height (the last line's bottom offset left off) minus the visible window
                // between the two margins, in fixed point. Example: 20 lines at lineStep 12 with
                // bottom offset 2 is 238 pixels; a window of 208-20 = 188 leaves 50 pixels, or
                // 1600 units. When the text is shorter, half the shortfall becomes a positive
                // scrollPos that centres it, and scrolling is disabled.
                scrollRange = (wrappedLines.length * lineStep - lineBottomOffset - (screenHeight - scrollMargin - scrollMargin)) << 5;
                // The page starts one screen width to the right and slides in.
                slideX = screenWidth << 5;
                if (scrollRange < 0) {
                    scrollPos = 0 - (scrollRange >> 1);
                    scrollRange = 0;
                } else {
                    scrollPos = 0;
                }
                break;

            case 9: // text page with soft-key options
                MainCanvas.setFrameDelay(200);
                images[1] = loadResourceImage();
                menuItems = new String[2];
                menuItems[0] = GameMidlet.getText(15);
                menuItems[1] = GameMidlet.getText(16);
                wrappedLines = GameMidlet.wrapText(GameMidlet.getText(17), screenWidth - 8);
                lineX = new int[wrappedLines.length];
                for (int i = 0; i < wrappedLines.length; i++) {
                    // Parsed as (screenWidth - width) >> 1, the same centring as on the scrolling
                    // page.
                    lineX[i] = screenWidth - GameMidlet.drawText(null, wrappedLines[i], 0, 0) >> 1;
                }
                break;
        }
    }

    public final void onKeyPressed(int keyCode, int action) {
        switch (screenId) {
            case 2:
                if (action == Canvas.FIRE) {
                    nextScreen = 3;
                }
                break;

            case 3:
                // The cheat check runs before the action switch, so a key in the sequence can also
                // move the cursor.
                if (!cheatUnlocked) {
                    if (cheatCode[cheatIndex] == keyCode) {
                        cheatIndex++;
                        if (cheatIndex == cheatCode.length) {
                            cheatUnlocked = true;
                            pendingClear = true;
                        }
                    } else {
                        cheatIndex = 0;
                    }
                }
                switch (action) {
                    case Canvas.UP:
                    case Canvas.DOWN:
                        // The cursor moves only while sliding in or idle, and it clamps at both
                        // ends without wrapping.
                        if (animState != 2 && animState != 0) {
                            break;
                        }
                        int item;
                        if (action == Canvas.UP) {
                            item = Math.max(selectedItem - 1, 0);
                        } else {
                            item = Math.min(selectedItem + 1, menuItems.length - 1);
                        }
                        selectedItem = item;
                        break;
                    case Canvas.FIRE:
                        if (itemEnabled[selectedItem]) {
                            animState = 1;
                            // Slide-out grows slideOffset by a quarter of itself each frame, so
                            // from 0 it would never move; 32 seeds it with one pixel.
                            if (slideOffset == 0) {
                                slideOffset = 32;
                            }
                            // Title and logo leave the screen together with the menu rows.
                            titleTargetY = titleOffscreenY();
                            logoTargetY = logoOffscreenY();
                        }
                        break;
                }
                break;

            case 6:
                if (isConfirmKey(keyCode, action)) {
                    nextScreen = 3;
                } else {
                    boolean changed = false;
                    // LEFT steps back, wrapping from 1 to levelCount-1; RIGHT or keyCode -7 (via
                    // isBackKey) steps forward, wrapping past the last level to 1.
                    if (action == Canvas.LEFT) {
                        changed = true;
                        selectedLevel--;
                        if (selectedLevel < 1) {
                            selectedLevel = GameMidlet.levelCount - 1;
                        }
                    }
                    if (isBackKey(keyCode, action)) {
                        changed = true;
                        selectedLevel++;
                        if (selectedLevel >= GameMidlet.levelCount) {
                            selectedLevel = 1;
                        }
                    }
                    if (changed) {
                        images[1] = SpriteSheet.forIndex(selectedLevel, 64);
                    }
                }
                break;

            case 7:
                switch (action) {
                    case Canvas.UP:
                        upHeld = true;
                        break;
                    case Canvas.DOWN:
                        downHeld = true;
                        break;
                    case Canvas.FIRE:
                        // FIRE starts the slide-out only once the page has finished sliding in.
                        if (animState == 2) {
                            animState = 1;
                        }
                        break;
                }
                break;

            case 9:
                if (isConfirmKey(keyCode, action)) {
                    // Seeds a new game with level 1, bet 5 and 50 credits before starting play on
                    // screen 5.
                    GameMidlet.newLevel = 1;
                    GameMidlet.newBet = 5;
                    GameMidlet.newCredits = 50;
                    GameMidlet.startPlaying();
                    nextScreen = 5;
                }
                if (isBackKey(keyCode, action)) {
                    nextScreen = 3;
                }
                break;
        }
    }

    /**
     * True for keyCode -6 or the FIRE action, except when keyCode is -7.
     */
    private static boolean isConfirmKey(int keyCode, int action) {
        if (keyCode != -6 && action != Canvas.FIRE) return false;
        return keyCode != -7;
    }

    private static boolean isBackKey(int keyCode, int action) {
        return keyCode == -7 || action == Canvas.RIGHT;
    }

    /**
     * Only the text page tracks key releases; its held flags keep the scroll moving once per frame
     * until release.
     */
    public final void onKeyReleased(int action) {
        switch (screenId) {
            case 7:
                switch (action) {
                    case Canvas.UP:
                        upHeld = false;
                        break;
                    case Canvas.DOWN:
                        downHeld = false;
                        break;
                }
                break;
        }
    }

    private static SpriteSheet loadResourceImage() {
        return SpriteSheet.getCached(resourcePath, 320);
    }

    /**
     * Each call draws the current screen and advances its animation by one step, so animation
     * speed follows the caller's frame rate.
     */
    public final void paint(Graphics g) {
        switch (screenId) {
            case 1: // splash
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                logoSprite.drawFrame(g, 0, (screenWidth - logoSprite.width) / 2, (screenHeight - logoSprite.height) / 2);
                // The splash is drawn once, then asks for the title screen and arms the intro
                // delay that holds off the title's drawing.
                nextScreen = 2;
                waiting = true;
                wakeupTime = System.currentTimeMillis() + introDelayMs;
                return;

            case 2: // title, drawn below together with the menu
                // The title is drawn by the shared title-and-logo code after this switch.
                break;

            case 3: // menu
                // During a pending delay the menu draws nothing at all, not even its background.
                if (waiting && System.currentTimeMillis() < wakeupTime) {
                    return;
                }
                waiting = false;
                images[1].drawFrame(g, 0, 0, 0);

                // animate
                switch (animState) {
                    case 0: // slide in
                        // Each frame removes a quarter of the remaining offset, for example 6400,
                        // 4800, 3600, 2700 and so on, until it falls below one pixel.
                        if (slideOffset >> 5 > 0) {
                            slideOffset -= slideOffset / 4;
                        } else {
                            animState = 2;
                        }
                        break;
                    case 1: // slide out
                        // Grows by a quarter per frame (32, 40, 50, 62, ...) until row 0 has
                        // passed the screen bottom by rowOffset, taking the current scroll into
                        // account.
                        if (slideOffset >> 5 < screenHeight - menuY - (scrollOffset >> 5) + rowOffset) {
                            slideOffset += slideOffset / 4;
                        } else {
                            animState = 3;
                        }
                        break;
                    case 2: // scroll selected item into view
                        // Closes a fifth of the gap per frame to bring the selected row back
                        // inside the top inset or above maxScrollY.
                        if (selectedTop < menuTopInset()) {
                            scrollOffset += (menuTopInset() - selectedTop << 5) / 5;
                        }
                        if (selectedBottom > maxScrollY()) {
                            scrollOffset -= (selectedBottom - maxScrollY() << 5) / 5;
                        }
                        break;
                    case 3: // navigate to selected
                        if (screenId == 3) {
                            savedSelection = selectedItem;
                            switch (selectedItem) {
                                case 0:
                                    nextScreen = 5;
                                    break;
                                case 1:
                                    nextScreen = 9;
                                    // Item 1 leads to the text page on screen 9, or goes straight
                                    // to screen 5 when there are fewer than two levels; item 4
                                    // exits the game.
                                    if (GameMidlet.levelCount < 2) {
                                        nextScreen = 5;
                                    }
                                    break;
                                case 2:
                                    nextScreen = 6;
                                    break;
                                case 3:
                                    nextScreen = 7;
                                    break;
                                case 4:
                                    GameMidlet.exitGame();
                                    break;
                            }
                            // Parsed as (screenHeight - font height) >> 1, which centres the
                            // loading text vertically.
                            int textY = screenHeight - GameMidlet.currentFont.height >> 1;
                            GameMidlet.drawText(g, loadingText, 10000, textY - (itemHeight >> 1));
                        }
                        break;
                }

                int itemY = slideOffset + (menuY << 5) + scrollOffset;
                g.setClip(0, menuTop(), screenWidth, menuHeight());

                // The two lookups are 2 entries apart in the 8-entry table, so the highlight box
                // swells in x and y out of step; at frame 0 xOff is 1 and yOff is 2.
                int xOff = bounceTable[frameCounter % bounceTable.length];
                int yOff = bounceTable[(frameCounter + bounceTable.length / 4) % bounceTable.length];
                int selY = selectedTop - marginY - yOff;
                if (selY < screenHeight) {
                    // The clip narrows to the selected row plus its bouncing margins, so the
                    // full-screen images[0] shows only as a highlight box; the menu clip is then
                    // restored.
                    g.clipRect(marginX - xOff, selY, screenWidth - marginX2 + xOff + xOff, itemHeight + marginY2 + yOff + yOff);
                    images[0].drawFrame(g, 0, 0, 0);
                    g.setClip(0, menuTop(), screenWidth, menuHeight());
                }

                for (int i = 0; i < menuItems.length; i++) {
                    String text = menuItems[i];
                    int itemScreenY = itemY >> 5;
                    if (selectedItem == i) {
                        // The selected row's bounds are recorded while drawing, so the highlight
                        // and the scroll correction use the previous frame's position.
                        selectedTop = itemScreenY;
                        selectedBottom = itemScreenY + itemHeight;
                    }
                    GameMidlet.currentFont = itemEnabled[i] ? selectedFont : normalFont;
                    GameMidlet.drawText(g, text, (screenWidth - itemWidths[i]) / 2, itemScreenY);
                    itemY += slideOffset + (itemHeight + itemSpacing << 5);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                break;

            case 6: // image browser
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // A level picked by a key is swapped in here, so changing images never happens in
                // the middle of a paint.
                if (images[1] != null) {
                    images[0] = images[1];
                    images[1] = null;
                }
                images[0].drawFrame(g, 0, 0, 0);
                int textWidth = 0;
                // Labels blink on odd frames. The right label appears only when there is more than
                // one image to step through.
                if ((frameCounter & 1) == 1) {
                    GameMidlet.drawText(g, leftLabel, 1, screenHeight - itemHeight - 1);
                    if (GameMidlet.levelCount > 2) {
                        GameMidlet.drawText(g, rightLabel, screenWidth - GameMidlet.drawText(null, rightLabel, 0, 0) - 1, screenHeight - itemHeight - 1);
                    }
                }
                return;

            case 7: // scrolling text page
                images[1].drawFrame(g, 0, 0, 0);
                switch (animState) {
                    case 0: // slide in
                        // Slides left by a fifth of the remaining distance each frame.
                        if (slideX >> 5 > 0) {
                            slideX -= slideX / 5;
                        } else {
                            animState = 2;
                        }
                        break;
                    case 1: // slide out
                        // Moves 32, then 65, then 98 units and so on, until the page is a full
                        // width off-screen; then it returns to the menu.
                        if (slideX < screenWidth << 5) {
                            slideX += slideSpeed;
                            slideSpeed += 33;
                        } else {
                            nextScreen = 3;
                        }
                        break;
                    case 2: // scrolling
                        if (scrollRange > 0) {
                            // Adding 3 before dividing makes every step at least one unit, so
                            // scrollPos reaches scrollTarget exactly rather than stalling short of
                            // it.
                            if (scrollPos < scrollTarget) {
                                scrollPos += (scrollTarget - scrollPos + 3) / 4;
                            }
                            if (scrollPos > scrollTarget) {
                                scrollPos -= (scrollPos - scrollTarget + 3) / 4;
                            }
                        }
                        break;
                }

                // Clips to the window between the top and bottom margins and translates so line y
                // counts from the window top. Drawing stops at the window bottom or the last line,
                // and lines scrolled above the window are skipped.
                g.setClip(0, scrollMargin, screenWidth, screenHeight - (scrollMargin << 1));
                int lineIdx = 0;
                int ly = scrollPos >> 5;
                int lx = slideX >> 5;
                g.translate(0, scrollMargin);
                for (; ly < screenHeight - scrollMargin - scrollMargin && lineIdx < wrappedLines.length; ly += lineStep, lineIdx++) {
                    if (ly + lineTopOffset >= 0) {
                        GameMidlet.drawText(g, wrappedLines[lineIdx], lineX[lineIdx] + lx, ly);
                    }
                }
                g.translate(0, -scrollMargin);
                g.setClip(0, 0, screenWidth, screenHeight);

                // scroll arrows
                if (animState == 2 && scrollRange > 0) {
                    if (upHeld) {
                        scrollTarget = Math.min(scrollTarget + scrollStep, 0);
                    }
                    if (downHeld) {
                        scrollTarget = Math.max(scrollTarget - scrollStep, -scrollRange);
                    }
                    // The arrows show for 4 frames out of every 8. Up appears while the target is
                    // above the top, down while it is above the bottom limit; both arrows are
                    // placed using the first arrow's size.
                    if ((frameCounter & 7) > 3) {
                        if (scrollTarget >> 5 < 0) {
                            scrollArrows[0].drawFrame(g, 0, (screenWidth - scrollArrows[0].width) / 2, 3);
                        }
                        if (scrollTarget > -scrollRange) {
                            scrollArrows[1].drawFrame(g, 0, (screenWidth - scrollArrows[0].width) / 2, screenHeight - 3 - scrollArrows[0].height);
                        }
                    }
                }
                return;

            case 9: // text page with soft-key options
                images[1].drawFrame(g, 0, 0, 0);
                // Parsed as (screenHeight - block height) >> 1, which centres the wrapped block
                // vertically.
                int creditY = screenHeight - lineStep * wrappedLines.length >> 1;
                for (int i = 0; i < wrappedLines.length; i++) {
                    GameMidlet.drawText(g, wrappedLines[i], lineX[i], creditY);
                    creditY += lineStep;
                }
                if (blinkState) {
                    GameMidlet.drawText(g, menuItems[0], 1, screenHeight - itemHeight - 1);
                    GameMidlet.drawText(g, menuItems[1], screenWidth - GameMidlet.drawText(null, menuItems[1], 0, 0) - 1, screenHeight - itemHeight - 1);
                }
                // Toggles once per paint, so the soft-key labels blink on alternate frames,
                // independent of frameCounter.
                blinkState = !blinkState;
                return;

            default:
                return;
        }

        // Only screens 2 and 3 reach this point. The title screen first waits out any pending
        // delay, then draws its background and a hint overlay when that sheet has frames.
        if (screenId == 2) {
            if (waiting && System.currentTimeMillis() < wakeupTime) {
                return;
            }
            waiting = false;
            images[0].drawFrame(g, 0, 0, 0);
            if (hintSprite.frames != null) {
                hintSprite.drawFrame(g, 0, 0, 0);
            }
        }
        // slide title and logo towards their targets
        titleY += (titleTargetY - titleY) / 5;
        logoY += (logoTargetY - logoY) / 5;
        titleSprite.drawFrame(g, 0, (screenWidth - titleSprite.width) / 2, titleY >> 5);
        logoSprite.drawFrame(g, 0, (screenWidth - logoSprite.width) / 2, logoY >> 5);
        // Once both sprites have arrived, the title asks for the menu and arms the outro delay.
        if (screenId == 2 && titleY >> 5 == titleTargetY >> 5 && logoY >> 5 == logoTargetY >> 5) {
            nextScreen = 3;
            waiting = true;
            wakeupTime = System.currentTimeMillis() + outroDelayMs;
        }
        // After the cheat sequence completes, one frame is covered in white as a flash.
        if (pendingClear) {
            pendingClear = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }
}
