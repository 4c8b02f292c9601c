import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs on its own thread while the loading screen shows: loads the images of the play and START
 * screens, makes the play screen's menu button, starts a fresh run unless a run is continued, and
 * then opens the START screen.
 */
public final class ResetTask implements Runnable {
  private GameView gameView;

  public ResetTask(GameView gameView)
  {
    this.gameView = gameView;
  }

  // Frames are named prefix0.png, prefix1.png and so on.
  private static Image[] loadFrames(String prefix, int count) throws java.io.IOException
  {
    Image[] frames = new Image[count];
    for (int i = 0; i < count; i++) {
      // A missing frame throws IOException out of loadFrames, so the array is not assigned.
      frames[i] = Image.createImage(prefix + i + ".png");
    }
    return frames;
  }

  public final void run()
  {
    GameView game = this.gameView;
    // One try covers every load. A failing image skips the loads after it, but the task still
    // makes the button and leaves the loading screen.
    try {
      game.background = Image.createImage("/res/gameBg.png");
      game.scoreFrame = Image.createImage("/res/scoreFrame.png");
      game.scoreSuffix = Image.createImage("/res/kms.png");
      game.normalImage = Image.createImage("/res/start0.png");
      game.pressedImage = Image.createImage("/res/start1.png");
      game.energyIcon = Image.createImage("/res/energy.png");
      game.livesIcon = Image.createImage("/res/lives.png");
      game.emptyCell = Image.createImage("/res/cell0.png");
      game.filledCell = Image.createImage("/res/cell1.png");
      game.playerImage = Image.createImage("/res/player.png");
      // Frames grow with depth: the play loop picks one by the object's height on the screen.
      game.enemyFrames = loadFrames("/res/enemy", 4);
      game.bombFrames = loadFrames("/res/bomb", 4);
      game.toolFrames = loadFrames("/res/tool", 4);
      game.coinFrames = loadFrames("/res/coin", 4);
      game.pickupFrames = loadFrames("/res/pickup", 3);
      game.hitFrames = loadFrames("/res/hit", 3);
      game.leftWheelFrames = loadFrames("/res/leftWheel", 2);
      game.rightWheelFrames = loadFrames("/res/rightWheel", 2);
      game.wheelFrames = loadFrames("/res/wheel", 2);
      game.propellerFrames = loadFrames("/res/propeller", 3);
      // Collisions test this opaque box, which the play loop places 20, 30 px into the plane.
      game.playerSprite = new Sprite(Image.createImage("/res/playerBox.png"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The button is made once and kept across runs and replays.
    if (game.menuButton == null) {
      // The button sits 103 px from the right edge and 25 px from the bottom, e.g. x 217 on a
      // canvas 320 wide.
      game.menuButton = new ImageButton(game.canvasWidth - 103, game.canvasHeight - 25, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
    }

    // Play from the menu, or Replay while the result screen (state 4) is still up, starts a fresh
    // run. Continue keeps distance, lives and energy.
    if (game.screens.newGameStarted || game.state == 4) {
      // Only these paths reset the run. Continue keeps distance, lives and energy.
      game.initLevel(game.levelIndex);
    }

    // START (5) is set before transitioning ends, so no frame sees the result screen with its
    // buttons already freed.
    game.state = 5;
    game.transitioning = false;
  }
}
