/*
 * Drives the main menu and its Options, Help and About screens by keys and by touches on the
 * items' own positions, starting each test at the main menu with a banner. Keys 2 and 8 move a
 * cursor that wraps at both ends, 5 chooses the row under it, and back returns to the menu. Saved
 * options are proved by overwriting the flags in memory and reading them back with loadSettings.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest extends GameHost {

  @Before
  public void atMenu() {
    toMenu();
    waitUntil("a banner", () -> view.adBanner != null);
  }

  @Test
  public void menuRowsWrapOpenByKeyAndByTouch() {
    ScreenManager screens = view.screens;
    paint();
    // Without Continue (no run in this class yet) the rows are 1 play ... 5 exit, and 6 the banner.
    assertFalse(screens.showContinue);
    selectRow(1);
    // Up from Play wraps past the top to the banner row 6, and down from 6 wraps back to 1.
    press('2');
    assertEquals(6, screens.selectedItem);
    press('8');
    assertEquals(1, screens.selectedItem);
    press('2');
    press('2');
    assertEquals(5, screens.selectedItem);
    // A run started and left gives the menu something to continue, which adds row 0.
    startRun();
    backToMenu();
    // With Continue, row 0 is on top.
    assertTrue(screens.showContinue);
    assertEquals(0, screens.selectedItem);
    assertTrue(screens.continueItem.y < screens.playItem.y);
    press('2');
    assertEquals(6, screens.selectedItem);
    press('8');
    assertEquals(0, screens.selectedItem);

    openRow(2, 3);
    paint();
    backToMenu();
    // A touch selects Help's row 3 at once, but screen 4 opens only after the transition, so it is
    // waited for.
    tap(screens.helpItem);
    assertEquals(3, screens.selectedItem);
    waitUntil("help by touch", () -> onMenu(4));
  }

  @Test
  public void optionsToggleByKeyAndTouchAndBackSavesThem() {
    ScreenManager screens = view.screens;
    openRow(2, 3);
    assertTrue(screens.soundOn && screens.vibrateOn);

    tap(screens.soundOnItem);
    assertFalse(screens.soundOn);
    tap(screens.vibrateOnItem);
    assertFalse(screens.vibrateOn);
    assertEquals(1, screens.optionCursor);
    // Home saves them as the key back does.
    tap(screens.homeItem);
    assertTrue(onMenu(1));
    // Both flags are set on in memory, so only stored values can turn them off again in
    // loadSettings.
    screens.soundOn = true;
    screens.vibrateOn = true;
    screens.loadSettings();
    assertFalse(screens.soundOn || screens.vibrateOn);

    openRow(2, 3);
    press('2');
    assertEquals(0, screens.optionCursor);
    // Key 5 toggles the option under the cursor.
    press('5');
    assertTrue(screens.soundOn);
    press('8');
    press('5');
    assertTrue(screens.vibrateOn);
    // Row 2 is the banner; then the cursor wraps to sound.
    press('8');
    assertEquals(2, screens.optionCursor);
    press('8');
    assertEquals(0, screens.optionCursor);
    tap(screens.soundOnItem);
    assertFalse(screens.soundOn);

    backToMenu();
    screens.soundOn = true;
    screens.vibrateOn = false;
    screens.loadSettings();
    assertFalse(screens.soundOn);
    assertTrue(screens.vibrateOn);
  }

  @Test
  public void helpScrollsByKeyAndDragWithinItsText() {
    ScreenManager screens = view.screens;
    openRow(3, 4);
    paint();
    ImageButton box = screens.helpScroller;
    assertTrue("the help text is taller than its box", box.scrollable);
    // scrollY is where the text's top is drawn, and it may rise above box.y by the text's height
    // less the box's. For example, with box.y 60, 20 lines of 15 px and a 200 px box, the last
    // reachable top is 60 - (300 - 200) = -40.
    int lastLine = box.y - (screens.helpLineCount * TextUtil.lineHeight - box.height);
    assertEquals(box.y, box.scrollY);

    // Up at the top stays at box.y; each 8 scrolls one line, and more presses than lines stop at
    // lastLine.
    press('2');
    assertEquals(box.y, box.scrollY);
    press('8');
    assertEquals(box.y - TextUtil.lineHeight, box.scrollY);
    for (int i = 0; i < screens.helpLineCount + 2; i++) press('8');
    assertEquals(lastLine, box.scrollY);
    press('2');
    assertEquals(lastLine + TextUtil.lineHeight, box.scrollY);

    int x = box.x + 5, y = box.y + 50;
    // A press inside the box starts a drag, and a 4 px drag down moves the text 4 px down.
    view.pointerPressed(x, y);
    view.pointerDragged(x, y + 4);
    assertEquals(lastLine + TextUtil.lineHeight + 4, box.scrollY);
    // Drags past either end are clamped to box.y and lastLine.
    view.pointerDragged(x, y + 1000);
    assertEquals(box.y, box.scrollY);
    view.pointerDragged(x, y - 1000);
    assertEquals(lastLine, box.scrollY);
    view.pointerReleased(x, y - 1000);
    view.pointerDragged(x, y);
    assertEquals("a drag scrolls only while the box is pressed", lastLine, box.scrollY);

    backToMenu();
  }

  @Test
  public void aboutOpensAndBackReturnsToMenu() {
    openRow(4, 5);
    paint();
    backToMenu();
  }
}
