import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the ad SDK's banner ad. It fetches nothing: load makes a plain blank banner image
 * and hands it to the callback. There is no advertiser to open, so dismiss only says so.
 */
public class AdLoader {
    private static final int BANNER_WIDTH = 216;
    private static final int BANNER_HEIGHT = 36;

    public boolean ready;
    private GameCallback callback;
    private Image banner;

    public AdLoader(GameCallback callback) {
        this.callback = callback;
    }

    public void load() {
        banner = Image.createImage(BANNER_WIDTH, BANNER_HEIGHT);
        Graphics g = banner.getGraphics();
        g.setColor(0xDDDDDD);
        g.fillRect(0, 0, BANNER_WIDTH, BANNER_HEIGHT);
        ready = true;
        callback.onResult(this);
    }

    public String getType() {
        return "image";
    }

    public Object getContent() {
        return banner;
    }

    public void dismiss() {
        System.out.println("AdLoader: no ad to open for this banner");
    }
}
