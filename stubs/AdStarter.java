import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's start-up call, which registers the application with the ad service.
 * There is no ad service here, so it does nothing.
 */
public class AdStarter {
    public AdStarter(MIDlet midlet, Hashtable properties) {
    }
}
