import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {

  // draw offset for the 176X208 playing field within the full-screen canvas
  private int offsetX;

  private int offsetY;

  private boolean compactLayout;

  private int screenId;

  // Current screen object: a ScreenCanvas, or a PokerScreen for screen 5
  private ScreenCanvas gameScreen;

  private PokerScreen pokerScreen;

  // One long-lived thread drives the frame loop via wait().
  private volatile Thread thread;

  // Frame timing bookkeeping used by the main loop
  private long frameTime;

  private long lastFrameTime;

  // True until the first paint/init has run (init happens inside paint)
  private boolean firstPaint;

  // Cached canvas size from getWidth()/getHeight()
  private int viewWidth, viewHeight;

  // Number of frames still to draw the transition backdrop (0 = none)
  public int introFrames;

  // Set to 0 at construction, otherwise unused
  private int pendingState;

  private SpriteSheet topLeftSheet;

  private SpriteSheet topRightSheet;

  private SpriteSheet bottomLeftSheet;

  private SpriteSheet bottomRightSheet;

  // Frame wait delay in ms; reset to 25 on each screen switch.
  private static int frameDelay = 25;

  public static final int sizeIndex = getTableByte(30);

  /**
   * This field has no initializer, and that matters. sizeIndex's initializer above already loads the
   * table through getTableByte, and an explicit "= null" here would run afterwards and discard
   * that load.
   */
  private static byte[] table;

  public static final int backdropCount = getTableByte(29);

  public MainCanvas(int introId) {
    this.gameScreen = null;
    this.pokerScreen = null;
    // Timestamp of the current frame and the previous one.
    this.frameTime = 0;
    this.lastFrameTime = 0;
    this.firstPaint = true;
    this.viewWidth = 0;
    this.viewHeight = 0;
    // Transition frame count.
    this.pendingState = 0;
    this.introFrames = 1;
    this.offsetX = 0;
    this.offsetY = 0;
    this.screenId = 1;
  }

  public final synchronized void start() {
    thread = new Thread(this);
    thread.start();
  }

  public final synchronized void stop() { thread = null; }

  public final void run() {
    try {
      // stop() sets thread to null, and volatile makes that visible here, so the loop ends after
      // its current frame. Calling start() again also makes the old loop exit.
      while (Thread.currentThread() == thread) {
        frameTime = System.currentTimeMillis();
        // If the clock went back by more than 3 seconds, request a pause
        if (this.lastFrameTime != 0 && this.lastFrameTime - this.frameTime > 3000L) {
          GameMidlet.requestPause();
        }
        this.lastFrameTime = this.frameTime;
        if (thread != null) {
          repaint();
          serviceRepaints();
        }
        // Targets frameDelay ms per frame, counted from frameTime. A frame taking 30 ms with delay
        // 25 gives -5, which is raised to a 2 ms minimum wait.
        long nap = frameTime + frameDelay - System.currentTimeMillis();
        if (nap <= 0) {
          nap = 2;
        }
        synchronized (this) {
          wait(nap);
        }

      }
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }
  }


  // Next frame delay
  public static final int getFrameDelay() { return frameDelay; }

  // One-time init on first paint: caches screen size and picks a layout.
  protected final void paint(Graphics g) {
    // One-time initialization performed on the first paint after canvas is ready.
    if (this.firstPaint) {
      this.firstPaint = false;
      this.viewWidth = getWidth();
      this.viewHeight = getHeight();
      this.topLeftSheet = new SpriteSheet(0, "/k81.hex");
      // Compact layout when the base sheet has fewer than three frames; the extra sheets load with matching flags
      this.compactLayout = this.topLeftSheet.frames.length < 3;
      this.topRightSheet = new SpriteSheet(this.compactLayout ? 32 : 0, "/k81.hex");
      this.bottomLeftSheet = new SpriteSheet(this.compactLayout ? 1024 : 0, "/k81.hex");
      this.bottomRightSheet = new SpriteSheet(this.compactLayout ? 1056 : 0, "/k81.hex");
      // Create the first screen
      switchScreen(this.screenId);
      // A 240-wide screen gives 32. The offsets go negative on screens smaller than the field.
      this.offsetX = (this.viewWidth - 176) >> 1;
      this.offsetY = (this.viewHeight - 208) >> 1;
    }
    // Centre the 176X208 playing field on screen.
    g.translate(this.offsetX, this.offsetY);
    try {
      int nextScreen = 0;

      if (this.gameScreen != null) {
        this.gameScreen.frameCounter++;
      }

      // Ask the current gameScreen whether it wants to hand off to another screen.
      if (this.gameScreen != null) {
        nextScreen = this.gameScreen.getNextScreen();
      }
      // Only one of the two screens exists at a time, so only one exit code applies. A code of 0
      // keeps the current screen.
      if (this.pokerScreen != null) {
        nextScreen = this.pokerScreen.getExitCode();
      }

      switchScreen(nextScreen);

      if (this.introFrames > 0) {
        this.introFrames -= 1;
        // The clip is widened to the full canvas in translated coordinates so the backdrop covers
        // the margins.
        g.setClip(-this.offsetX, -this.offsetY, this.viewWidth, this.viewHeight);
        g.setColor(0x000000);
        // Fill the enlarged area behind the field so the transition has a full backdrop
        g.fillRect(-this.offsetX, -this.offsetY, this.viewWidth + 128, this.viewHeight + 128);
        if (this.topLeftSheet.frames != null) {
          // Draw the four corners; in compact layout frames 0 and 1 come from the mirrored sheets.
          this.topLeftSheet.drawFrame(g, 0, -32, -56);
          this.topLeftSheet.drawFrame(g, 1, -32, -56);
          this.topRightSheet.drawFrame(g, this.compactLayout ? 0 : 2, 88, -56);
          this.topRightSheet.drawFrame(g, this.compactLayout ? 1 : 3, 88, -56);
          this.bottomLeftSheet.drawFrame(g, this.compactLayout ? 0 : 4, -32, 104);
          this.bottomLeftSheet.drawFrame(g, this.compactLayout ? 1 : 5, -32, 104);
          this.bottomRightSheet.drawFrame(g, this.compactLayout ? 0 : 6, 88, 104);
          this.bottomRightSheet.drawFrame(g, this.compactLayout ? 1 : 7, 88, 104);
        }
      }
      // Screens draw only inside the field.
      g.setClip(0, 0, 176, 208);

      if (this.gameScreen != null) {
        this.gameScreen.paint(g);
      }
      if (this.pokerScreen != null) {
        this.pokerScreen.paintScreen(g);
      }
    } catch (Exception ex) {
    }
    // translate accumulates on the Graphics object, so it must be undone here. Exceptions are
    // caught above, so this line always runs.
    g.translate(-offsetX, -offsetY);
  }

  // Forwards key presses to the active menu/game screen.
  private void handleKey(boolean pressed, int keyCode) {
    // Translate the raw keyCode to a game action, if the device can.
    int keyAction = 0;
    try {
      // getGameAction throws for invalid key codes; keyAction then stays 0.
      keyAction = getGameAction(keyCode);
    } catch (Exception e) {
    }
    // The poker screen receives only presses.
    if (this.pokerScreen != null && pressed) {
      this.pokerScreen.handleKey(keyCode, keyAction);
    }
    if (this.gameScreen != null) {
      // A press passes key code and action; a release passes only the action.
      if (pressed) {
        this.gameScreen.onKeyPressed(keyCode, keyAction);
      } else {
        this.gameScreen.onKeyReleased(keyAction);
      }
    }
  }
  protected final void hideNotify() { GameMidlet.requestPause(); }
  protected final void keyPressed(int keyCode) { handleKey(true, keyCode); }
  protected final void keyReleased(int keyCode) { handleKey(false, keyCode); }
  public static final void setFrameDelay(int delay) { frameDelay = delay; }
  public static final int getTableByte(int i) {
    if (table == null) {
      table = GameMidlet.loadTable();
    }
    return table[i];
  }
  private void switchScreen(int newId) {
    if (newId != 0) {
      // Tear down the outgoing screen and free its sprites.
      this.pokerScreen = null;
      this.gameScreen = null;
      System.gc();
      // Screens can change frameDelay through setFrameDelay, so every new screen starts back at
      // 25.
      frameDelay = 25;
      this.screenId = newId;
      if (this.screenId == 5) {
        this.pokerScreen = new PokerScreen();
      } else {
        this.gameScreen = new ScreenCanvas(this.screenId);
      }
      // Restarting the frame clock after building the screen stops its load time from cutting the
      // next wait down to the 2 ms minimum.
      this.frameTime = System.currentTimeMillis();
    }
  }
}
