/*
 * Runs the packaged JAD in a headless MicroEmulator against a local licence server that refuses,
 * and checks that the game never unlocks. The port comes from the JAD's MCF-License-URL attribute.
 * The test polls that port until it accepts connections, starts the emulator, and waits for the
 * checker before reading its flags and the MIDlet's canvas by reflection. The server process is
 * destroyed in finally, so a failed assertion does not leave it running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Job 1: the JAD's MIDlet asks the licence stand-in, which refuses, so the game stays locked. */
public class LicenseIT {

    @Test
    public void refusedLicenceKeepsTheGameLocked() throws Exception {
        File jad = new File("target/poker-1.0.0.jad");
        Properties attributes = new Properties();
        attributes.load(new FileInputStream(jad));
        URL address = new URL(attributes.getProperty("MCF-License-URL"));
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/LicenseServer.java", "" + address.getPort()).inheritIO().start();
        try {
            // Polls every 100 ms and fails at i 300, giving the server about 30 seconds to bind.
            for (int i = 0; !listening(address); i++) {
                assertTrue("licence stand-in not listening", i < 300);
                Thread.sleep(100);
            }
            Headless.main(new String[] {jad.getPath()});
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            assertEquals("MCF_LicenseMidlet", midlet.getClass().getName());
            Object checker = Phone.get(midlet, "checker");
            assertTrue((Boolean) Phone.get(checker, "started"));
            // Gives the checker time to get its answer, so licensed is not read before the request
            // was made.
            Thread.sleep(3000);
            assertFalse((Boolean) Phone.get(checker, "licensed"));
            // canvas is declared on the MIDlet's superclass, so the lookup must name that class;
            // getDeclaredField on the runtime class would not find it.
            assertNull(Phone.get(midlet.getClass().getSuperclass(), midlet, "canvas"));
            assertNull(Display.getDisplay(midlet).getCurrent());
        } finally {
            server.destroy();
        }
    }

    /**
     * A refused or failed connection counts as not listening yet.
     */
    private static boolean listening(URL address) {
        try {
            new Socket(address.getHost(), address.getPort()).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
