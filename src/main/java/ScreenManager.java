/*
 * Runs the menu-side screens (splash, main menu, options, help and about), keyed by the int state
 * field. setState loads each screen's images on first use, records the state and has the view lay
 * out its ad banner. handlePointer and handleKey then read state to move the selection, toggle
 * sound and vibration, scroll the help text or return to the menu. The sound and vibrate flags and
 * the view's best scores persist as record 1 of the "setting" record store: loadSettings reads
 * them from the constructor, and saveSettings writes them. Starting a game frees the menu's images
 * and buttons, so buildMenu recreates them the next time the menu is entered.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ScreenManager {
  GameView gameView;
  /**
   * Screen id read by both input handlers. setState assigns it after loading images, but the back
   * paths assign 1 directly and skip buildMenu, because the menu buttons still exist then. State 2
   * appears only in the handlers, where it does nothing.
   */
  int state;
  /**
   * Copied once from the view. Every menu and options position is an offset from the right edge or
   * the bottom.
   */
  int screenWidth;
  int screenHeight;
  Image loadingImage;
  Image logoImage;
  Image splashImage;
  Image menuBackground;
  Image aboutScreen;
  Image upArrow;
  Image downArrow;
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  /**
   * False until Play is first chosen. Once true, the menu gains a Continue item at index 0, uses
   * 25 px spacing instead of 30, and key wraparound includes index 0.
   */
  boolean showContinue;
  /**
   * Persisted flags. The midlet's playSound and vibrate read them before making any sound or
   * vibration.
   */
  boolean soundOn = true; boolean vibrateOn = true;
  ImageButton continueItem;
  ImageButton playItem;
  ImageButton optionsItem;
  ImageButton helpItem;
  ImageButton aboutItem;
  ImageButton exitItem;
  ImageButton soundOnItem;
  ImageButton soundOffItem;
  ImageButton vibrateOnItem;
  ImageButton vibrateOffItem;
  /**
   * Help text box. Its scrollY holds the text's top edge and is kept between y and y minus the
   * text's overflow height.
   */
  ImageButton helpScroller;
  ImageButton homeItem;
  Image helpHeading;
  Image optionsHeading;
  Image aboutHeading;
  /**
   * Wrapped line count of the help text at the box width. It is used with TextUtil.lineHeight to
   * find the scroll limit.
   */
  int helpLineCount;
  /**
   * Menu index as activateItem reads it: 0 continue, 1 play, 2 options, 3 help, 4 about, 5 exit, 6
   * dismiss ad. The start value of 1 skips Continue, which is absent at first.
   */
  int selectedItem = 1;
  /**
   * Options row: 0 sound, 1 vibrate, and 2 dismiss ad, which is reachable only while the view has
   * an ad banner.
   */
  byte optionCursor;
  /**
   * Set by activateItem just before startGame: true for Play and false for Continue.
   */
  boolean newGameStarted;
  // Set on Replay. The START screen then draws its pressed image.
  boolean pressed;
  Image menuBox;
  Image optionsBox;
  Image helpBox;
  Image backgroundImage;
  /**
   * Opened and closed again within each loadSettings and saveSettings call.
   */
  private RecordStore db;

  /**
   * gameView must be assigned before loadSettings, which writes the stored scores into it. The
   * size copied here feeds the layout done later in buildMenu.
   */
  public ScreenManager(GameView gameView, TextRenderer dialogRenderer)
  {
    this.gameView = gameView;

    this.screenWidth = gameView.canvasWidth;
    this.screenHeight = gameView.canvasHeight;

    loadSettings();
  }

  // Reads sound/vibrate flags and best scores, writing defaults on first run.
  public final void loadSettings()
  {
    try
    {
      // Passing true creates the store if it does not exist, so the first run reaches the empty
      // branch below.
      this.db = RecordStore.openRecordStore("setting", true);

      if (this.db.getNumRecords() == 0)
      {
        // Record layout: two booleans followed by three ints, 14 bytes in all. The read branch and
        // saveSettings use the same field order, so any new field must be added in the same place
        // in all three.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(60);
        DataOutputStream dos = new DataOutputStream(baos);
        this.soundOn = true;
        this.vibrateOn = true;
        dos.writeBoolean(this.soundOn);
        dos.writeBoolean(this.vibrateOn);
        dos.writeInt(this.gameView.bestKm);
        dos.writeInt(this.gameView.bestM);
        dos.writeInt(this.gameView.scoreTick);

        dos.flush();
        dos.close();
        byte[] outData = baos.toByteArray();

        baos.close();
        // On a fresh store the first record gets id 1. This is the id that the read branch and
        // saveSettings address.
        this.db.addRecord(outData, 0, outData.length);
      }
      else
      {
        // The fields are read in the order they were written. A record shorter than 14 bytes
        // throws, and the catch below then leaves the field defaults in place.
        byte[] backup = this.db.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(backup, 0, backup.length);

        DataInputStream dis = new DataInputStream(bais);
        this.soundOn = dis.readBoolean();
        this.vibrateOn = dis.readBoolean();
        this.gameView.bestKm = dis.readInt();
        this.gameView.bestM = dis.readInt();
        this.gameView.scoreTick = dis.readInt();

        dis.close();
      }

      this.db.closeRecordStore();
    } catch (Exception e) {
      // Any failure only logs. The sound and vibrate flags stay at their initial true, and the
      // view's scores stay as they were.
      System.out.println(" ERROR  :" + e);
    }
  }

  /**
   * Overwrites record 1, which relies on loadSettings having created it. Exceptions are swallowed,
   * so a failed write leaves the previous record.
   */
  public final void saveSettings()
  {
    try
    {
      this.db = RecordStore.openRecordStore("setting", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream(60);
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(this.soundOn);
      dos.writeBoolean(this.vibrateOn);
      dos.writeInt(this.gameView.bestKm);
      dos.writeInt(this.gameView.bestM);
      dos.writeInt(this.gameView.scoreTick);

      dos.flush();
      dos.close();
      byte[] outData = baos.toByteArray();

      baos.close();
      this.db.setRecord(1, outData, 0, outData.length);
      this.db.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Each image is loaded inside one try block, so a missing logo also skips the splash image. The
   * state becomes 0 either way.
   */
  public final void loadImages() {
    try {
      this.loadingImage = Image.createImage("/res/menu/loading.png");
      this.logoImage = Image.createImage("/res/menu/logo.png");
      this.splashImage = Image.createImage("/res/menu/splash.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.state = 0;
  }

  /**
   * Prepares the main menu and sets state 1. Buttons are created only when continueItem is null,
   * so buttons that survive from an earlier call keep their images.
   */
  public final void buildMenu() {
    // Frees the view's menu button images before the menu images are loaded.
    if (this.gameView.menuButton != null) {
      this.gameView.menuButton.images[0] = null;
      this.gameView.menuButton.images[1] = null;
      this.gameView.menuButton = null;
    }

    // The background is never cleared by releaseMenu, so it loads at most once per successful
    // attempt. A failed load stays null.
    if (this.menuBackground == null) {
      try {
        this.menuBackground = Image.createImage("/res/menu/menuBg.png");
      }
      catch (Exception e)
      {
      }

    }

    if (this.menuBox == null) {
      try {
        this.menuBox = Image.createImage("/res/menu/menubox.png");
      }
      catch (Exception e)
      {
      }

    }

    if (this.continueItem == null)
    {
      this.continueItem = new ImageButton(0, 0, "/res/menu/continue0.png", "/res/menu/continue1.png");
      this.playItem = new ImageButton(0, 0, "/res/menu/play0.png", "/res/menu/play1.png");
      this.optionsItem = new ImageButton(0, 0, "/res/menu/option0.png", "/res/menu/option1.png");
      this.helpItem = new ImageButton(0, 0, "/res/menu/help0.png", "/res/menu/help1.png");
      this.aboutItem = new ImageButton(0, 0, "/res/menu/about0.png", "/res/menu/about1.png");
      // The exit position set here is replaced by the column layout below.
      this.exitItem = new ImageButton(this.screenWidth - 45, 10, "/res/menu/exit0.png", "/res/menu/exit1.png");
      // The sound toggles sit at x = screenWidth - 165: for example 155 on a 320 px wide screen.
      // The on and off images share a spot, because handlePointer tests only the one matching the
      // current flag.
      this.soundOnItem = new ImageButton(this.screenWidth - 177 + 12, 120, "/res/menu/soundon0.png", "/res/menu/soundon1.png");

      this.soundOffItem = new ImageButton(this.screenWidth - 177 + 12, this.soundOnItem.y, "/res/menu/soundoff0.png", "/res/menu/soundoff1.png");

      // The vibrate pair sits 35 px below the sound pair, at y 155.
      this.vibrateOnItem = new ImageButton(this.screenWidth - 177 + 12, this.soundOnItem.y + 35, "/res/menu/vibrateon0.png", "/res/menu/vibrateon1.png");

      this.vibrateOffItem = new ImageButton(this.screenWidth - 177 + 12, this.vibrateOnItem.y, "/res/menu/vibrateoff0.png", "/res/menu/vibrateoff1.png");

      // Shared by options, help and about as the tap target for returning to the menu.
      this.homeItem = new ImageButton(this.screenWidth - 103, this.screenHeight - 25, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
    }

    // center the items in the 137px wide menu column
    if (this.showContinue)
    {
      // Because shift binds looser than minus, this is screenWidth - 166 + ((137 - width) / 2).
      // For example, screenWidth 320 and width 81 give 154 + 28 = 182. With Continue shown, the
      // six items are spaced 25 px apart from y 80 down to 205.
      this.continueItem.setPosition(this.screenWidth - 166 + (137 - this.continueItem.width >> 1), 80);
      this.playItem.setPosition(this.screenWidth - 166 + (137 - this.playItem.width >> 1), this.continueItem.y + 25);
      this.optionsItem.setPosition(this.screenWidth - 166 + (137 - this.optionsItem.width >> 1), this.playItem.y + 25);
      this.helpItem.setPosition(this.screenWidth - 166 + (137 - this.helpItem.width >> 1), this.optionsItem.y + 25);
      this.aboutItem.setPosition(this.screenWidth - 166 + (137 - this.aboutItem.width >> 1), this.helpItem.y + 25);
      this.exitItem.setPosition(this.screenWidth - 166 + (137 - this.exitItem.width >> 1), this.aboutItem.y + 25);
    }
    else {
      // Without Continue, the five items are spaced 30 px apart, from y 80 to 200.
      this.playItem.setPosition(this.screenWidth - 166 + (137 - this.playItem.width >> 1), 80);
      this.optionsItem.setPosition(this.screenWidth - 166 + (137 - this.optionsItem.width >> 1), this.playItem.y + 30);
      this.helpItem.setPosition(this.screenWidth - 166 + (137 - this.helpItem.width >> 1), this.optionsItem.y + 30);
      this.aboutItem.setPosition(this.screenWidth - 166 + (137 - this.aboutItem.width >> 1), this.helpItem.y + 30);
      this.exitItem.setPosition(this.screenWidth - 166 + (137 - this.exitItem.width >> 1), this.aboutItem.y + 30);
    }

    this.state = 1;
  }

  // Begins with the splash screen.
  public final void init()
  {
    setState(0);
  }

  // Back to the main menu.
  public final void reset()
  {
    setState(1);
  }

  // The result screen's choice starts on replay.
  public final void enterResult()
  {
    this.optionCursor = 0;
  }

  // States: 0 splash, 1 menu, 3 options, 4 help, 5 about
  public final void setState(int id)
  {
    switch (id)
    {
    case 0:
      loadImages();
      break;
    case 1:
      buildMenu();
      break;
    case 3:
      // The heading and the box are loaded together, so a failure on the heading also skips the
      // box.
      if (this.optionsHeading == null)
      {
        try
        {
          this.optionsHeading = Image.createImage("/res/menu/optionsHeading.png");

          this.optionsBox = Image.createImage("/res/menu/optionsbox.png");
        }
        catch (Exception e) {
        }
      }
      // A separate retry, so the box is present even when the heading load threw, or when the
      // heading was already loaded.
      if (this.optionsBox == null)
      {
        try {
          this.optionsBox = Image.createImage("/res/menu/optionsbox.png");
        }
        catch (Exception e)
        {
        }
      }

      break;
    case 4:
      if (this.helpScroller == null)
      {
        try {
          if (this.helpScroller == null)
          {
            // A box 40 px in from each side and 100 px tall, starting at y 90. It is created only
            // once and then reused until releaseMenu drops it.
            this.helpScroller = new ImageButton(40, 90, this.screenWidth - 80, 100, -1, -1);
            this.helpScroller.scrollable = true;
            this.helpScroller.originX = this.helpScroller.x;
            this.helpScroller.scrollY = this.helpScroller.y;
            this.helpScroller.text = "Use the keys 4 & 6 to control you car.\n\nAvoid hurdles and ensure to collect fuel to keep going and the tools to control the damage.";

            // countLines wraps at the box width with TextUtil's default font. This is the same
            // font whose height is lineHeight, so count times lineHeight gives the text's height.
            this.helpLineCount = TextUtil.countLines(this.helpScroller.text, TextUtil.defaultFont, this.helpScroller.width);

            // text fits the box, no scrolling needed
            if (this.helpLineCount * TextUtil.lineHeight - this.helpScroller.height < 0)
            {
              // For example, with a lineHeight of 16, five lines take 80 px, which is less than
              // 100, so the arrow keys leave scrollY alone.
              this.helpScroller.scrollable = false;
            }

            this.upArrow = Image.createImage("/res/menu/upArrow.png");
            this.downArrow = Image.createImage("/res/menu/downArrow.png");
          }
        }
        catch (Exception e)
        {
        }
      }
      // These three images are keyed on backgroundImage because the back key nulls all three
      // together, which makes them reload on the next visit.
      if (this.backgroundImage == null) {
        try
        {
          this.helpHeading = Image.createImage("/res/menu/helpHeading.png");
          this.helpBox = Image.createImage("/res/menu/helpbox.png");
          this.backgroundImage = Image.createImage("/res/bg.png");
        }
        catch (Exception e)
        {
        }
      }

      // Every visit starts with the text scrolled to the top.
      this.helpScroller.scrollY = this.helpScroller.y;
      break;
    case 5:
      if (this.aboutScreen == null)
      {
        try {
          this.aboutScreen = Image.createImage("/res/menu/aboutScreen.png");

          this.aboutHeading = Image.createImage("/res/menu/aboutHeading.png");
        }
        catch (Exception e) {
        }
      }
      if (this.optionsBox == null)
      {
        try {
          this.optionsBox = Image.createImage("/res/menu/optionsbox.png");
        }
        catch (Exception e)
        {
        }
      }

    }

    this.state = id;
    // Runs after state is updated, so the banner layout sees the new screen.
    this.gameView.layoutAdBanner();
  }

  protected final void handlePointer(int pressX, int pressY)
  {
    boolean handled = false;

    switch (this.state)
    {
    case 0:
    case 2:
      break;
    case 1:
      // Exit is tested first and returns at once.
      handled = this.exitItem.hit(pressX, pressY);
      if (handled) { this.selectedItem = 5; activateItem(); return; }

      // A Continue hit does not return, but handled stays true, so the block below skips the other
      // items.
      if (this.showContinue) {
        handled = this.continueItem.hit(pressX, pressY);
        if (handled) { this.selectedItem = 0; activateItem(); }
      }

      if (!handled) {
        handled = this.playItem.hit(pressX, pressY);
        if (handled) { this.selectedItem = 1; activateItem(); return; }

        handled = this.optionsItem.hit(pressX, pressY);
        if (handled) { this.selectedItem = 2; activateItem(); return; }

        handled = this.helpItem.hit(pressX, pressY);
        if (handled) { this.selectedItem = 3; activateItem(); return; }

        handled = this.aboutItem.hit(pressX, pressY);
        if (handled) { this.selectedItem = 4; activateItem(); return; }
      }

      break;
    case 3:
      // Only the image that is currently shown is hit-tested, and a hit flips the flag. Nothing is
      // saved until the screen is left.
      if (this.soundOn) {
        handled = this.soundOnItem.hit(pressX, pressY);
        if (handled)
          this.soundOn = false;
      }
      else {
        handled = this.soundOffItem.hit(pressX, pressY);
        if (handled)
          this.soundOn = true;
      }

      if (this.vibrateOn) {
        handled = this.vibrateOnItem.hit(pressX, pressY);
        if (handled)
          this.vibrateOn = false;
      }
      else {
        handled = this.vibrateOffItem.hit(pressX, pressY);
        if (handled)
          this.vibrateOn = true;
      }

      // handled here holds only the vibrate result. Home returns to the menu and saves the flags.
      if (!handled && this.homeItem.hit(pressX, pressY))
      {
        this.state = 1;
        saveSettings();
        return;
      }
      break;
    // About and help return to the menu on Home without calling saveSettings.
    case 5:
      handled = this.homeItem.hit(pressX, pressY);
      if (!handled) {
        break;
      }
      this.state = 1;
      break;
    case 4:
      handled = this.homeItem.hit(pressX, pressY);
      if (handled) { this.state = 1; return; }

      // Taps that miss Home go to the scroller, and their result is ignored.
      this.helpScroller.hit(pressX, pressY);
    }
  }

  /**
   * Acts on selectedItem, which handlePointer sets just before the call and the arrow keys move
   * beforehand.
   */
  private void activateItem()
  {
    switch (this.selectedItem) {
    case 0:
      // Menu resources are released before the game starts. This is why buildMenu has to recreate
      // the buttons later.
      releaseMenu();
      this.newGameStarted = false;
      this.gameView.startGame();
      break;
    case 1:
      releaseMenu();
      this.newGameStarted = true;
      this.gameView.startGame();
      // Set after startGame, so the next menu built includes Continue.
      this.showContinue = true;
      break;
    case 2:
      setState(3);
      break;
    case 3:
      setState(4);
      break;
    case 4:
      setState(5);
      break;
    case 5:
      // Leaving goes through the midlet's exit, which shows the end-placement ad.
      this.gameView.midlet.exit();
      break;
    case 6:
      this.gameView.dismissAd();
    }
  }

  // Drops menu images and buttons so they can be garbage collected.
  private void releaseMenu()
  {
    this.aboutScreen = null;
    this.aboutHeading = null;
    this.upArrow = null;
    this.downArrow = null;

    if (this.helpScroller != null)
    {
      if (this.helpScroller.images != null)
      {
        this.helpScroller.images[0] = null;
        this.helpScroller.images[1] = null;
      }
      this.helpScroller.images = null;
      this.helpScroller.text = null;
      this.helpScroller = null;
    }

    // Every button field is dereferenced here, so these buttons must exist, as they do once
    // buildMenu has run. The help scroller alone is null-checked.
    this.continueItem.images[0] = null;
    this.continueItem.images[1] = null;
    this.continueItem = null;
    this.playItem.images[0] = null;
    this.playItem.images[1] = null;
    this.playItem = null;
    this.optionsItem.images[0] = null;
    this.optionsItem.images[1] = null;
    this.optionsItem = null;
    this.helpItem.images[0] = null;
    this.helpItem.images[1] = null;
    this.helpItem = null;
    this.aboutItem.images[0] = null;
    this.aboutItem.images[1] = null;
    this.aboutItem = null;
    this.exitItem.images[0] = null;
    this.exitItem.images[1] = null;
    this.exitItem = null;
    this.soundOnItem.images[0] = null;
    this.soundOnItem.images[1] = null;
    this.soundOnItem = null;
    this.soundOffItem.images[0] = null;
    this.soundOffItem.images[1] = null;
    this.soundOffItem = null;
    this.vibrateOnItem.images[0] = null;
    this.vibrateOnItem.images[1] = null;
    this.vibrateOnItem = null;
    this.vibrateOffItem.images[0] = null;
    this.vibrateOffItem.images[1] = null;
    this.vibrateOffItem = null;

    this.homeItem.images[0] = null;
    this.homeItem.images[1] = null;
    this.homeItem = null;

    this.optionsHeading = null;
    this.optionsBox = null;
    this.helpHeading = null;
    this.helpBox = null;
    this.backgroundImage = null;
    this.menuBox = null;
    // Asks the VM to reclaim the dropped images before the game loads its own.
    System.gc();
  }

  // Keys: '2' up, '8' down, '5' select
  public final void handleKey(int keyCode)
  {
    // Confirm and star only clear the pending key. They do not select anything.
    if ((keyCode == this.gameView.keyConfirm) || (keyCode == Canvas.KEY_STAR)) {
      this.gameView.pendingKey = 0;
    } else if ((keyCode == this.gameView.keyCancel) || (keyCode == Canvas.KEY_POUND))
    {
      // Back from options, help or about drops the help images and saves the settings, whichever
      // of the three screens was open.
      switch (this.state)
      {
      case 3:
      case 4:
      case 5:
        this.backgroundImage = null;
        this.helpHeading = null;
        this.helpBox = null;

        this.state = 1;
        saveSettings();
        break;
      case 1:
      case 2:
      }
    } else if (keyCode == Canvas.KEY_NUM2)
    {
      switch (this.state)
      {
      case 1:
        // The menu has 6 slots, or 7 with the ad item. Adding count - 1 modulo count steps back
        // one with wraparound: with no ad, index 0 goes to (0 + 5) % 6 = 5, which is exit.
        if (this.showContinue)
          this.selectedItem = ((this.selectedItem + (this.gameView.adBanner != null ? 6 : 5)) % (this.gameView.adBanner != null ? 7 : 6));
        else {
          // Without Continue the range is 1 to 5, or 1 to 6 with the ad. Stepping up from 1 lands
          // on 0, which is then replaced by the last index.
          this.selectedItem -= 1;

          if (this.selectedItem == 0)
            this.selectedItem = (this.gameView.adBanner != null ? 6 : 5);
        }
        break;
      // Wraps from sound to the last row: row 2 when an ad banner exists, otherwise row 1.
      case 3:
        if (this.optionCursor > 0)
          this.optionCursor--;
        else {
          this.optionCursor = ((byte)(this.gameView.adBanner != null ? 2 : 1));
        }
        break;
      case 4:
        // Up moves the text down by one line to show earlier lines. It is clamped so the top never
        // goes below the box top.
        if (this.helpScroller.scrollable) {
          this.helpScroller.scrollY += TextUtil.lineHeight;
          if (this.helpScroller.scrollY > this.helpScroller.y)
            this.helpScroller.scrollY = this.helpScroller.y;
        }
        break;
      case 2: } this.gameView.pendingKey = 0;
    } else if (keyCode == Canvas.KEY_NUM8)
    {
      switch (this.state)
      {
      case 1:
        // Down with wraparound: with no ad, (5 + 1) % 6 = 0, which is Continue.
        if (this.showContinue)
          this.selectedItem = ((this.selectedItem + 1) % (this.gameView.adBanner != null ? 7 : 6));
        else {
          // Past the last index wraps back to Play at 1, because index 0 does not exist yet.
          this.selectedItem += 1;
          if (this.selectedItem == (this.gameView.adBanner != null ? 7 : 6)) {
            this.selectedItem = 1;
          }
        }
        break;
      case 3:
        if (this.optionCursor < (this.gameView.adBanner != null ? 2 : 1))
          this.optionCursor++;
        else {
          this.optionCursor = 0;
        }
        break;
      case 4:
        if (this.helpScroller.scrollable) {
          this.helpScroller.scrollY -= TextUtil.lineHeight;
          // The lowest allowed value is y minus the overflow. For example, 10 lines at 16 px in a
          // 100 px box overflow by 60, so scrollY stays within y - 60 to y.
          if (this.helpScroller.scrollY - this.helpScroller.y < -(this.helpLineCount * TextUtil.lineHeight - this.helpScroller.height))
          {
            this.helpScroller.scrollY = (this.helpScroller.y - (this.helpLineCount * TextUtil.lineHeight - this.helpScroller.height));
          }
        }

        break;
      case 2:
      }
    } else if (keyCode == Canvas.KEY_NUM5)
    {
      switch (this.state) {
      case 1:
        activateItem();
        this.gameView.pendingKey = 0;
        break;
      case 3:
        // Five acts on the highlighted row. Row 2 dismisses the ad only while a banner still
        // exists.
        if (this.optionCursor == 0)
          this.soundOn = (!this.soundOn);
        else {
          if (this.optionCursor == 1) {
            this.vibrateOn = (!this.vibrateOn);
          }
          else if ((this.optionCursor == 2) && (this.gameView.adBanner != null)) {
            this.gameView.dismissAd();
          }
        }
        break;
      // On help and about, five dismisses the ad instead of selecting anything.
      case 4:
        this.gameView.dismissAd();
        break;
      case 5:
        this.gameView.dismissAd();
      }
    }
    // The pending key is cleared after every key, whatever branch ran.
    this.gameView.pendingKey = 0;
  }
}
