import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's full-screen ad. It shows no ad and hands control back at once, as the
 * "showAt" parameter asks: "start" builds and shows the application, "mid" resumes it and "end"
 * ends the MIDlet.
 */
public class AdLoader2 {
    public AdLoader2(MIDlet midlet, Hashtable parameters) {
        Listener listener = (Listener) midlet;
        Object showAt = parameters.get("showAt");
        if ("start".equals(showAt)) {
            listener.constructorMainApp();
            listener.startMainApp();
        } else if ("mid".equals(showAt)) {
            listener.resumeMainApp();
        } else if ("end".equals(showAt)) {
            midlet.notifyDestroyed();
        }
    }
}
