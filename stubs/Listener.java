/**
 * Stand-in for the ad SDK's listener: what a MIDlet implements so that a full-screen ad can hand
 * control back to the application.
 */
public interface Listener {
    void constructorMainApp();
    void startMainApp();
    void resumeMainApp();
}
