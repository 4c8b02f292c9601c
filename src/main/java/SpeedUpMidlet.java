/*
 * MIDlet entry point. startApp only requests a full-screen ad with the start placement.
 * constructorMainApp and startMainApp create a single GameView, and startMainApp puts it on the
 * display. The midlet also owns three sound players, created and prefetched lazily, which
 * playSound starts by index only when the screens' soundOn flag is set. Index 0 also vibrates,
 * subject to vibrateOn. exit runs destroyApp, whose body is empty, and then requests the
 * end-placement ad.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SpeedUpMidlet extends MIDlet implements Listener{
	private GameView   gameView;
	private Display    display;
	private Player     wrongPlayer;
	private Player     beepPlayer;
	private Player     miscPlayer;
    /**
     * Set by constructorMainApp. startMainApp passes it when it creates the view and when it gets
     * the display.
     */
    static      SpeedUpMidlet instance;
    public Displayable vservDisplayable;
    
    public SpeedUpMidlet() {
    }

    public void constructorMainApp()
    {
      instance = this;
      // The null check keeps one view across repeated calls, and startMainApp repeats the same
      // check.
      if (this.gameView == null) this.gameView = new GameView(this);
      this.display = Display.getDisplay(instance);
    }

    public void startMainApp()
    {
      if (this.gameView == null) this.gameView = new GameView(instance);
      this.display = Display.getDisplay(instance);
      this.display.setCurrent(this.gameView); 
    }

    public void resumeMainApp() {
        Display.getDisplay(this).setCurrent(this.gameView);
    }

    public void startApp()
    {
      // The main app is not shown here. Only the start-placement ad is requested.
      showFullScreenVservAd(0);
    }

    // placement: 0 = start, 1 = mid, 2 = end
    public void showFullScreenVservAd(int placement)
    {          
      Hashtable parameters = new Hashtable();
      parameters.put("zoneId", "YOUR_ZONE_ID");
      parameters.put("viewMandatory", "false");
      parameters.put("geoData", "true");

      // Any other placement value leaves showAt unset in the parameters.
      switch (placement)
      {
      case 0:
        parameters.put("showAt", "start");
        break;
      case 1:
        parameters.put("showAt", "mid");
        break;
      case 2:
        parameters.put("showAt", "end");
      }

      new AdLoader2(this, parameters);
    }

    public void destroyApp(boolean unconditional)
    {
    }

    protected void pauseApp(){ }

    public void exit()
    {
      destroyApp(true);
      showFullScreenVservAd(2);
    }

    /**
     * Realizing and prefetching acquires the players' resources ahead of time, so the first
     * playSound can start with less delay. Players that already exist are left untouched.
     */
    public void loadSounds()
    {
      try
      {
        if (this.wrongPlayer == null)
        {
          this.wrongPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Wrong-06.wav"), "audio/X-wav");

          if (this.wrongPlayer.getState() != Player.STARTED) {
            this.wrongPlayer.realize();
            this.wrongPlayer.prefetch();
          }
        }
        if (this.beepPlayer == null)
        {
          this.beepPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Beep-03.wav"), "audio/X-wav");

          if (this.beepPlayer.getState() != Player.STARTED) {
            this.beepPlayer.realize();
            this.beepPlayer.prefetch();
          }
        }
        if (this.miscPlayer == null)
        {
          this.miscPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Misc-06.wav"), "audio/X-wav");

          if (this.miscPlayer.getState() != Player.STARTED) {
            this.miscPlayer.realize();
            this.miscPlayer.prefetch();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void playSound(int sound)
    {
      // The vibration does not depend on soundOn. vibrate checks only the vibrate flag.
      if (sound == 0) { vibrate(); }

      if (this.gameView.screens.soundOn)
      {
        try {
          // 0 plays Wrong-06, 1 plays Beep-03 and 2 plays Misc-06. A player created here is
          // realized, prefetched and started in one call.
          switch (sound)
          {
          case 0:
            if (this.wrongPlayer == null)
            {
              this.wrongPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Wrong-06.wav"), "audio/X-wav");

              if (this.wrongPlayer.getState() != Player.STARTED) {
                this.wrongPlayer.realize();
                this.wrongPlayer.prefetch();
                this.wrongPlayer.start();
              }
            } else if (this.wrongPlayer.getState() != Player.STARTED) {
              this.wrongPlayer.stop();
              this.wrongPlayer.start();
            }
            break;
          case 1:
            if (this.beepPlayer == null)
            {
              this.beepPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Beep-03.wav"), "audio/X-wav");

              if (this.beepPlayer.getState() != Player.STARTED) {
                this.beepPlayer.realize();
                this.beepPlayer.prefetch();
                // The beep is set to volume level 100 each time before it starts, on both the
                // fresh path and the replay path.
                VolumeControl vc = (VolumeControl)this.beepPlayer.getControl("VolumeControl");
                vc.setLevel(100);
                this.beepPlayer.start();
              }
            } else if (this.beepPlayer.getState() != Player.STARTED) {
              this.beepPlayer.stop();
              VolumeControl vc = (VolumeControl)this.beepPlayer.getControl("VolumeControl");
              vc.setLevel(100);
              this.beepPlayer.start();
            }
            break;
          case 2:
            if (this.miscPlayer == null)
            {
              this.miscPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/sounds/Misc-06.wav"), "audio/X-wav");

              if (this.miscPlayer.getState() != Player.STARTED) {
                this.miscPlayer.realize();
                this.miscPlayer.prefetch();
                this.miscPlayer.start();
              }
            } else if (this.miscPlayer.getState() != Player.STARTED) {
              this.miscPlayer.stop();
              this.miscPlayer.start();
            }
          }
        }
        catch (Exception e) {
        }
      }
    }

    /**
     * Stops only the players that are currently playing. Players that were never created stay
     * null.
     */
    public void stopSound()
    {
      try
      {
        if ((this.wrongPlayer != null) && (this.wrongPlayer.getState() == Player.STARTED)) {
          this.wrongPlayer.stop();
        }
        if ((this.beepPlayer != null) && (this.beepPlayer.getState() == Player.STARTED)) {
          this.beepPlayer.stop();
        }
        if ((this.miscPlayer != null) && (this.miscPlayer.getState() == Player.STARTED))
          this.miscPlayer.stop();
      }
      catch (Exception e) {
      }
    }

    /**
     * Asks the display for a 250 ms vibration when vibrateOn is set.
     */
    public void vibrate() {
      if (this.gameView.screens.vibrateOn)
        try
        {
          this.display.vibrate(250);
        } catch (Exception e) {
          // fall back to the Nokia vibration API
          try { DeviceControl.startVibra(100, 1000L); } catch (Exception ex) {  }
        }
    }
}
