import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button drawn from two images, [0] normal and [1] pressed, chosen by state. Without images it is
 * only a touch area, as the help text box is, which also keeps its scroll position and text.
 */
public final class ImageButton {
  /**
   * Left edge of the touch area; contains counts x itself but not x + width.
   */
  int x;
  int y;
  int width;
  int height;
  Image[] images = new Image[2];
  // 0 normal, 1 pressed
  int state;
  boolean scrollable;
  int originX;
  int scrollY;
  int dragStartY;
  String text;

  // A missing image leaves its slot null instead of throwing, and the size comes from the normal one.
  public ImageButton(int x, int y, String normalPath, String pressedPath)
  {
    this(x, y, loadImage(normalPath), loadImage(pressedPath));
  }

  public ImageButton(int x, int y, Image normal, Image pressed)
  {
    this.x = x;
    this.y = y;
    this.images[0] = normal;
    this.images[1] = pressed;
    if (normal != null) {
      // With no normal image, width and height stay 0, so contains is false for every point.
      this.width = normal.getWidth();
      this.height = normal.getHeight();
    }
  }

  // An area with no images. The two image ids are -1 for none.
  public ImageButton(int x, int y, int width, int height, int normalId, int pressedId)
  {
    this.x = x;
    this.y = y;
    // Size must be given here because no image supplies it.
    this.width = width;
    this.height = height;
  }

  private static Image loadImage(String path)
  {
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public final void draw(Graphics g)
  {
    // 20 is Graphics.TOP | Graphics.LEFT, so x, y is the image's top-left corner.
    g.drawImage(this.images[this.state], this.x, this.y, 20);
  }

  private boolean contains(int pointX, int pointY)
  {
    // Right and bottom edges are excluded: x 10 and width 5 take 10 to 14.
    return pointX >= this.x && pointX < this.x + this.width && pointY >= this.y && pointY < this.y + this.height;
  }

  // A touch going down: inside, the button shows pressed, and a scrollable box starts a drag at pointY.
  public final boolean pressedAt(int pointX, int pointY)
  {
    if (!contains(pointX, pointY)) return false;
    this.state = 1;
    if (this.scrollable) this.dragStartY = pointY;
    return true;
  }

  // The touch coming up: a hit only when the button was pressed and the point is still inside.
  public final boolean hit(int pointX, int pointY)
  {
    boolean hit = this.state == 1 && contains(pointX, pointY);
    // Every release clears the pressed look, hit or not, so the button never stays drawn pressed.
    this.state = 0;
    return hit;
  }
}
