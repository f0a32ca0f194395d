/**
 * Gates the game's lifecycle behind a LicenseChecker. The first startApp call marks the checker
 * started and runs it on its own thread. startApp, pauseApp and destroyApp pass through to
 * GameMidlet only while the checker's licensed flag is set, and they discard any exception the
 * superclass throws.
 */
public class MCF_LicenseMidlet extends GameMidlet {

    private LicenseChecker checker;

    public MCF_LicenseMidlet() {
        checker = new LicenseChecker(this);
    }

    public void startApp() {
        if (!checker.started) {
            checker.started = true;
            new Thread(checker).start();
        }
        if (checker.licensed) {
            try {
                super.startApp();
            } catch (Exception e) {
            }
        }
    }

    public void pauseApp() {
        if (checker.licensed) {
            try {
                super.pauseApp();
            } catch (Exception e) {
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        if (checker.licensed) {
            try {
                super.destroyApp(unconditional);
            } catch (Exception e) {
            }
        }
    }
}
