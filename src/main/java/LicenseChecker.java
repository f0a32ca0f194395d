import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asks the licence server named by the JAD attribute MCF-License-URL. Only an HTTP 200 sets
 * licensed and starts the game; any other answer, or none, leaves it locked.
 */
public class LicenseChecker implements Runnable {

    public boolean started;

    public boolean licensed;

    private final GameMidlet midlet;

    public LicenseChecker(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(midlet.getAppProperty("MCF-License-URL"));
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                licensed = true;
                midlet.startApp();
            }
        } catch (Exception e) {
        }
        try {
            c.close();
        } catch (Exception e) {
        }
    }
}
