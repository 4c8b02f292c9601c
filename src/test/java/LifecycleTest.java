/*
 * Checks both ends of the MIDlet's life, with tests run in name order. The first test sees the
 * host show the splash, then the main menu with Play selected and a banner. The last test chooses
 * Exit and waits for the MIDlet's context to go.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

// By name: the start is seen first, and the exit, which ends the MIDlet, last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest extends GameHost {

  @Test
  public void hostStartsMidletThroughStartAdIntoSplashThenMenuWithBanner() {
    waitUntil("the game view on the screen", () -> view.isShown());
    assertEquals(STATE_MENU, view.state);
    assertEquals(0, view.screens.state);
    // Paints while the splash, screen 0, is up, so a splash image that fails to load throws here.
    paint();
    waitUntil("the main menu", () -> onMenu(1));
    assertNull(view.screens.splashImage);
    assertEquals(1, view.screens.selectedItem);
    waitUntil("a banner", () -> view.adBanner != null);
  }

  @Test
  public void menuExitEndsMidletThroughEndAd() {
    toMenu();
    selectRow(5);
    assertNotNull(MIDletBridge.getMIDletContext(midlet));
    press('5');
    waitUntil("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
  }
}
