import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the host does, in-process and with no display, and drives it as a user does:
 * keys held across a frame, touches on the buttons' own positions, and waits on the game's state
 * with a time limit. Each test class runs in a JVM of its own (see pom.xml).
 */
public abstract class GameHost {
  /**
   * The test feeds this code to keyPressed as the back key.
   */
  static final int KEY_BACK = -7; // the right soft key
  static final int STATE_MENU = 0, STATE_PLAY = 1, STATE_RESULT = 4, STATE_START = 5;
  static SpeedUpMidlet midlet;
  static GameView view;
  // Lines the ad stand-in prints when the banner is chosen.
  static volatile int dismissals;

  @BeforeClass
  public static void startHost() throws Exception {
    // The host starts once per JVM. Later @BeforeClass calls reuse the running MIDlet.
    if (midlet != null) return;
    // The wrapper must be in place before the MIDlet starts so that no dismiss line is missed.
    // true makes every println flush.
    System.setOut(new PrintStream(System.out, true) {
      public void println(String line) {
        if (line != null && line.indexOf("no ad to open") >= 0) dismissals++;
        super.println(line);
      }
    });
    // The record store is kept in memory, so saved options and best scores last only as long as
    // this JVM.
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "SpeedUpMidlet"});
    waitUntil("the MIDlet to start", () -> SpeedUpMidlet.instance != null);
    midlet = SpeedUpMidlet.instance;
    waitUntil("the game view", () -> get(midlet, "gameView") != null);
    view = (GameView) get(midlet, "gameView");
  }

  static void waitUntil(String what, BooleanSupplier condition) {
    // Each wait allows 8 s, checked every 5 ms. The condition is always tested once before the
    // deadline counts.
    long end = System.currentTimeMillis() + 8000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      sleep(5);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static Object get(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static int getInt(String name) {
    // Going through Number lets byte fields such as lives and energy read the same as int ones.
    return ((Number) get(view, name)).intValue();
  }

  // Only to shorten a run: energy, lives, distance. Written between two frames, never amid one.
  static void set(String name, Object value) {
    betweenFrames();
    try {
      Field field = GameView.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(view, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Waits until the game has begun n more frames, or until done holds.
  static void waitFrames(int n, BooleanSupplier done) {
    // seen[0] is the last frameCounter observed and seen[1] the number of changes. Frames that
    // pass within one poll count as one, so at least n frames have run.
    int[] seen = {view.frameCounter, 0};
    waitUntil(n + " frames", () -> {
      if (view.frameCounter != seen[0]) {
        seen[0] = view.frameCounter;
        seen[1]++;
      }
      return seen[1] >= n || done.getAsBoolean();
    });
  }

  // Holds the key until the game has taken it: cleared it, or run whole frames with it held.
  static void press(int key) {
    view.keyPressed(key);
    // The key stays held until the game clears pendingKey or 3 frames pass.
    waitFrames(3, () -> view.pendingKey == 0);
    view.keyReleased(key);
  }

  // Waits for the game thread's sleep after a frame, so that the writes that follow land in none.
  static void betweenFrames() {
    waitUntil("a pause between frames", () -> (Long) get(view, "lastFrameTime") < 1000);
  }

  static void tap(ImageButton button) {
    // +1 keeps the point inside the left and top edges. Press and release on the same point give a
    // hit.
    view.pointerPressed(button.x + 1, button.y + 1);
    view.pointerReleased(button.x + 1, button.y + 1);
  }

  // Draws the current screen off the display, as the host would; a missing image throws here.
  static void paint() {
    view.paint(Image.createImage(view.canvasWidth, view.canvasHeight).getGraphics());
  }

  static boolean onMenu(int screen) {
    return view.state == STATE_MENU && view.screens.state == screen && !view.transitioning;
  }

  static void selectRow(int row) {
    // '8' moves down and the rows wrap. At most 8 presses stop a missing row from looping forever.
    for (int i = 0; i < 8 && view.screens.selectedItem != row; i++) press('8');
  }

  // Chooses a main menu row by key and waits for the screen it opens.
  static void openRow(int row, int screen) {
    selectRow(row);
    press('5');
    waitUntil("menu screen " + screen, () -> onMenu(screen));
  }

  static void backToMenu() {
    press(KEY_BACK);
    waitUntil("the main menu", () -> onMenu(1));
  }

  static void waitForResultKeys() {
    waitUntil("the result screen", () -> view.state == STATE_RESULT && !view.transitioning);
    // The result screen takes no keys until frameCounter passes 10.
    waitUntil("the result screen's keys", () -> view.frameCounter > 10);
  }

  // Brings the game to the main menu from wherever a test left it.
  static void toMenu() {
    waitUntil("the splash to end", () -> view.screens.state != 0 && !view.transitioning);
    if (view.state == STATE_START) press('5');
    if (view.state == STATE_PLAY) press(KEY_BACK);
    if (view.state == STATE_RESULT) {
      waitForResultKeys();
      // On the result screen, cursor 1 is the menu choice and 0 is Replay.
      for (int i = 0; i < 4 && view.screens.optionCursor != 1; i++) press('8');
      press('5');
    }
    // Back leaves any other menu screen, such as options or help.
    if (view.state == STATE_MENU && view.screens.state != 1) press(KEY_BACK);
    waitUntil("the main menu", () -> onMenu(1));
  }

  static void waitForStart() {
    waitUntil("the START prompt", () -> view.state == STATE_START && !view.transitioning);
  }

  // Play from the main menu, past the START prompt.
  static void startRun() {
    toMenu();
    selectRow(1);
    press('5');
    waitForStart();
    press('5');
    waitUntil("play", () -> view.state == STATE_PLAY);
    waitFrames(2, () -> false);
    clearSky();
  }

  // Ends the run by its last energy point at the given distance, with the drain due next frame.
  static void endRunAt(int km, int m) {
    betweenFrames();
    // The counter is set away from the drain frame first, so no drain falls between the writes
    // that follow.
    view.frameCounter = 10;
    set("energy", (byte) 1);
    set("distanceKm", km);
    set("distanceM", m);
    // 63 puts the energy drain on the next frame. That frame takes the last point and ends the
    // run.
    view.frameCounter = 63;
    waitForResultKeys();
  }

  // Puts every hazard and pickup far above the horizon, where it only descends, so that none of
  // the run's own reaches the player while a test counts lives or energy.
  static void clearSky() {
    betweenFrames();
    for (String kind : new String[] {"enemy", "bomb", "tool", "coin"}) {
      // The angle array's length gives the number of slots for this kind.
      int[] angle = (int[]) get(view, kind + "Angle");
      for (int i = 0; i < angle.length; i++) {
        ((int[]) get(view, kind + "Y"))[i] = -100000;
        ((int[]) get(view, kind + "BaseY"))[i] = -100000;
        ((int[]) get(view, kind + "Frame"))[i] = 0;
        angle[i] = 90;
      }
    }
  }

  // Clears the sky, then puts slot 0 of a hazard or pickup ("enemy", "bomb", "tool", "coin") on the
  // box that collisions test.
  static void placeOnPlayer(String kind) {
    clearSky();
    Sprite box = view.playerSprite;
    int x = box.getX() + box.getWidth() / 2;
    int y = box.getY() + box.getHeight() / 2;
    // frameCounter is set to 1 so that no drain or spawn frame comes before the hit.
    view.frameCounter = 1;
    ((int[]) get(view, kind + "BaseX"))[0] = x - getInt("playerX");
    ((int[]) get(view, kind + "BaseY"))[0] = y;
    ((int[]) get(view, kind + "X"))[0] = x;
    ((int[]) get(view, kind + "Y"))[0] = y;
    ((int[]) get(view, kind + "Velocity"))[0] = 0;
    ((int[]) get(view, kind + "Frame"))[0] = 0;
    ((int[]) get(view, kind + "Angle"))[0] = 90;
  }
}
