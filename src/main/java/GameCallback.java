/**
 * Declares a hook taking a result of any type and a completion hook.
 */
public interface GameCallback {
    void onResult(Object object);
    void onDone();
}
