import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the distance read-outs: drawText on the play screen, drawLabel larger on the result
 * screen. The anchor gives the horizontal placement (1 centres on x) and the text's top is at y.
 */
public final class TextRenderer {
  private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

  public final void drawText(String text, Graphics g, int x, int y, int anchor)
  {
    draw(text, g, x, y, anchor, this.textFont);
  }

  public final void drawLabel(String text, Graphics g, int x, int y, int anchor)
  {
    draw(text, g, x, y, anchor, this.labelFont);
  }

  private static void draw(String text, Graphics g, int x, int y, int anchor, Font font)
  {
    g.setFont(font);
    // Graphics keeps its last colour, so black is set on every call.
    g.setColor(0);
    // anchor must carry only a horizontal flag. A vertical one added to TOP makes an invalid
    // anchor, and drawString throws IllegalArgumentException.
    g.drawString(text, x, y, anchor | Graphics.TOP);
  }
}
