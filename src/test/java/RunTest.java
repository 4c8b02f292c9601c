/*
 * Plays whole runs along a user's paths: loading and the START prompt, steering and collisions,
 * the result screen and best score, the result choices, leaving and continuing a run, the ad
 * banner, and a run ended by a hit. Fields are written through GameHost's helpers only to shorten
 * a run, and outcomes are read back from GameView by reflection.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;

public class RunTest extends GameHost {

  @Test
  public void playFromMenuLoadsThenWaitsForFiveAtStart() {
    toMenu();
    selectRow(1);
    press('5');
    // Just after the key, the loading screen may be up, or loading may already be done.
    assertTrue("the loading screen", view.transitioning || view.state == STATE_START);
    waitForStart();
    assertNotNull(view.playerSprite);
    assertNotNull(view.menuButton);
    assertEquals(20, getInt("lives"));
    assertEquals(40, getInt("energy"));
    paint();
    // Five frames later the game still waits at START; only key 5 starts play.
    waitFrames(5, () -> false);
    assertEquals(STATE_START, view.state);
    press('5');
    waitUntil("play", () -> view.state == STATE_PLAY);
    paint();
  }

  @Test
  public void playSteersAndCountsHitsPickupsEnergyAndDistance() {
    startRun();
    int x = getInt("playerDrawX");
    press('4');
    assertTrue(getInt("playerDrawX") < x);
    x = getInt("playerDrawX");
    press('6');
    assertTrue(getInt("playerDrawX") > x);

    set("lives", (byte) 10);
    placeOnPlayer("enemy");
    waitUntil("an enemy hit", () -> getInt("lives") != 10);
    assertEquals(9, getInt("lives"));
    placeOnPlayer("coin");
    waitUntil("a coin", () -> getInt("lives") != 9);
    assertEquals(10, getInt("lives"));
    set("distanceKm", 5);
    placeOnPlayer("bomb");
    waitUntil("a bomb hit", () -> getInt("lives") != 10);
    assertEquals(9, getInt("lives"));

    set("energy", (byte) 20);
    placeOnPlayer("tool");
    waitUntil("a tool", () -> getInt("energy") != 20);
    // A tool adds 4 energy: 20 becomes 24.
    assertEquals(24, getInt("energy"));
    // Moving frameCounter to 60 brings the energy drain close, and it takes one point: 24 to 23.
    view.frameCounter = 60;
    waitUntil("the energy to drain", () -> getInt("energy") == 23);

    int metres = getInt("distanceM");
    waitUntil("the distance to count", () -> getInt("distanceM") > metres + 2);
  }

  @Test
  public void gameOverShowsDistanceAndSavesNewBest() {
    startRun();
    view.bestKm = 0;
    view.bestM = 0;
    // With the best at 0:0 the run at 2:301 is a record, and the result screen shows it as 02:301,
    // with km padded to two digits.
    endRunAt(2, 301);
    assertEquals(2, getInt("resultKm"));
    assertEquals(301, getInt("resultM"));
    assertEquals(Boolean.TRUE, get(view, "newRecord"));
    paint();
    waitUntil("the distance on the result screen", () -> "02:301".equals(get(view, "timeText")));

    // Clearing the best in memory and reloading shows that the record was stored.
    view.bestKm = 0;
    view.bestM = 0;
    view.screens.loadSettings();
    assertEquals(2, view.bestKm);
    assertEquals(301, view.bestM);
  }

  @Test
  public void resultChoicesReplayOrGoToMenuByKeyAndTouch() {
    startRun();
    endRunAt(1, 0);
    // Cursor rows are 0 Replay, 1 Menu and 2 the banner; 8 wraps from 2 back to 0, and 2 followed
    // by 8 returns to 0.
    assertEquals(0, view.screens.optionCursor);
    press('8');
    assertEquals(1, view.screens.optionCursor);
    press('8');
    assertEquals("the banner", 2, view.screens.optionCursor);
    press('8');
    assertEquals(0, view.screens.optionCursor);
    press('2');
    press('8');
    assertEquals(0, view.screens.optionCursor);
    press('5');
    waitForStart();
    assertTrue(view.screens.pressed);
    // Replay starts a fresh run: distance 0 and full energy.
    assertEquals("a fresh run", 0, getInt("distanceKm"));
    assertEquals(40, getInt("energy"));

    press('5');
    endRunAt(1, 0);
    press('8');
    press('5');
    waitUntil("the main menu", () -> onMenu(1));
    // Menu on the result screen ends the run, so the main menu offers no Continue.
    assertFalse(view.screens.showContinue);

    startRun();
    endRunAt(1, 0);
    assertEquals("the choice starts on replay", 0, view.screens.optionCursor);
    tap((ImageButton) get(view, "replayButton"));
    waitForStart();
    assertEquals(0, getInt("distanceKm"));

    press('5');
    endRunAt(1, 0);
    tap(view.menuButton);
    // A touch on the menu button moves the cursor to Menu before the main menu opens.
    assertEquals(1, view.screens.optionCursor);
    waitUntil("the main menu", () -> onMenu(1));
  }

  @Test
  public void leavingPlayByBackTouchOrHidingKeepsTheRunForContinue() {
    startRun();
    set("lives", (byte) 7);
    backToMenu();
    assertTrue(view.screens.showContinue);
    assertEquals("Continue on top", 0, view.screens.selectedItem);
    int metres = getInt("distanceM");
    press('5');
    waitForStart();
    assertEquals(7, getInt("lives"));
    assertEquals(metres, getInt("distanceM"));

    press('5');
    waitUntil("play", () -> view.state == STATE_PLAY);
    tap(view.menuButton);
    waitUntil("the main menu", () -> onMenu(1));
    tap(view.screens.continueItem);
    waitForStart();
    assertEquals(7, getInt("lives"));

    press('5');
    waitUntil("play", () -> view.state == STATE_PLAY);
    // Another screen shown over the game, as a call does, sends it to the main menu with the run
    // kept.
    Display.getDisplay(midlet).setCurrent(new Form("call"));
    waitUntil("the main menu", () -> onMenu(1));
    // Hidden for a while, as by a call; then the game runs frames again.
    sleep(3000);
    Display.getDisplay(midlet).setCurrent(view);
    waitUntil("the game view back", () -> view.isShown());
    waitFrames(2, () -> false);
    assertEquals(0, view.screens.selectedItem);
    press('5');
    waitForStart();
    assertEquals(7, getInt("lives"));
  }

  @Test
  public void bannerIsCentredAtTopAndChoosingItDismissesTheAd() {
    toMenu();
    waitUntil("a banner", () -> view.adBanner != null);
    ImageButton banner = view.adBanner;
    // The banner is centred on a 320 px width, 1 px from the top.
    assertEquals((320 - banner.width) / 2, banner.x);
    assertEquals(1, banner.y);
    int dismissed = dismissals;
    // Choosing the banner by key, by touch, from the Options row 2 and from the result screen each
    // dismisses the ad once, counted by the line it prints.
    selectRow(6);
    press('5');
    assertEquals(dismissed + 1, dismissals);
    tap(banner);
    assertEquals(dismissed + 2, dismissals);
    openRow(2, 3);
    for (int i = 0; i < 3 && view.screens.optionCursor != 2; i++) press('8');
    press('5');
    assertEquals(dismissed + 3, dismissals);
    press(KEY_BACK);

    startRun();
    // Moved away here, the banner is put back in its place when the result screen opens.
    banner.setPosition(0, 100);
    endRunAt(1, 0);
    assertEquals((320 - banner.width) / 2, banner.x);
    assertEquals(1, banner.y);
    // Up from Replay wraps to the banner.
    press('2');
    press('5');
    assertEquals(dismissed + 4, dismissals);
  }

  @Test
  public void hitTakingLastLifeWithLastEnergyEntersAWorkingResultOnce() {
    startRun();
    set("lives", (byte) 1);
    set("energy", (byte) 1);
    // One hit with one life and one energy left ends the run; twice over, the result screen must
    // open with its background and Replay button, and its buttons must work.
    placeOnPlayer("enemy");
    waitForResultKeys();
    assertNotNull(get(view, "menuBackground"));
    assertNotNull(get(view, "replayButton"));
    tap((ImageButton) get(view, "replayButton"));
    waitForStart();
    press('5');
    set("lives", (byte) 1);
    set("energy", (byte) 1);
    placeOnPlayer("enemy");
    waitForResultKeys();
    tap(view.menuButton);
    waitUntil("the main menu", () -> onMenu(1));
  }
}
