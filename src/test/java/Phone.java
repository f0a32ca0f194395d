import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Test helper: runs GameMidlet in MicroEmulator's headless device and drives its canvas frame by frame. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public MainCanvas canvas;
    public Image screen;

    private static Phone phone;

    /** The phone of this test JVM, started on first use with in-memory record stores. */
    public static Phone get() throws Exception {
        if (phone == null) {
            phone = start("memory");
        }
        return phone;
    }

    public static Phone start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMidlet"});
        Phone p = new Phone();
        long end = System.currentTimeMillis() + 10000;
        // startApp makes the canvas current, then starts its frame loop, which the tests drive instead;
        // the first paint builds the first screen
        while (!(Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof MainCanvas)
                || get(Display.getDisplay(GameMidlet.midlet).getCurrent(), "thread") == null
                || get(Display.getDisplay(GameMidlet.midlet).getCurrent(), "gameScreen") == null) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no canvas");
            Thread.sleep(20);
        }
        p.canvas = (MainCanvas) Display.getDisplay(GameMidlet.midlet).getCurrent();
        Thread loop = (Thread) get(p.canvas, "thread");
        p.canvas.stop();
        loop.join(10000);
        Thread.sleep(200);
        p.screen = Image.createImage(p.canvas.getWidth(), p.canvas.getHeight());
        return p;
    }

    public void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            canvas.paint(screen.getGraphics());
            Thread.sleep(5);
        }
    }

    public void press(int... codes) throws Exception {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            frames(1);
        }
    }

    /** Makes the canvas switch to a screen, as a screen's exit code does. */
    public void show(int screenId) throws Exception {
        Method m = MainCanvas.class.getDeclaredMethod("switchScreen", int.class);
        m.setAccessible(true);
        m.invoke(canvas, screenId);
        frames(1);
    }

    /** Makes GameMidlet.nextRandom return these values, in order. */
    public static void deck(final int... cards) throws Exception {
        Field f = GameMidlet.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            int next;

            public int nextInt(int n) {
                return cards[next++];
            }
        });
    }

    public Object screen() throws Exception {
        Object s = get(canvas, "gameScreen");
        return s != null ? s : get(canvas, "pokerScreen");
    }

    public int screenId() throws Exception {
        return (Integer) get(canvas, "screenId");
    }

    public Object field(String name) throws Exception {
        return get(screen(), name);
    }

    public int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    public void setField(String name, Object value) throws Exception {
        set(screen(), name, value);
    }

    /** Paints until the screen's int field has the value, or fails after a while. */
    public void until(String name, int value) throws Exception {
        for (int i = 0; i < 600 && intField(name) != value; i++) {
            frames(1);
            Thread.sleep(10);
        }
        if (intField(name) != value) throw new AssertionError(name + " " + intField(name) + ", wanted " + value);
    }

    /** Paints until the current screen is the given one, or fails. */
    public void until(int screenId) throws Exception {
        for (int i = 0; i < 400 && screenId() != screenId; i++) {
            frames(1);
            Thread.sleep(10);
        }
        if (screenId() != screenId) throw new AssertionError("screen " + screenId() + ", wanted " + screenId);
    }

    public static Object get(Object o, String name) throws Exception {
        return get(o.getClass(), o, name);
    }

    public static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
