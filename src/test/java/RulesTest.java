/*
 * Checks game rules: how the best distance is compared, the sine table, text wrapping, and the
 * speed and enemy count at km marks. The best-score and km checks play a live run and read
 * GameView's fields by reflection; the sine and wrap checks call the code directly.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest extends GameHost {

  /**
   * Starts at the START prompt with the given best, ends the run at km:m and returns whether the
   * game saw a new record. The best must then hold the run's distance after a record and be
   * unchanged otherwise. Replay leaves the game at START again, so calls can follow each other.
   */
  private static boolean isRecord(int bestKm, int bestM, int km, int m) {
    press('5');
    waitUntil("play", () -> view.state == STATE_PLAY);
    view.bestKm = bestKm;
    view.bestM = bestM;
    endRunAt(km, m);
    boolean record = ((Boolean) get(view, "newRecord")).booleanValue();
    assertEquals(record ? km : bestKm, view.bestKm);
    assertEquals(record ? m : bestM, view.bestM);
    // Replay, the result screen's first choice.
    press('5');
    waitForStart();
    return record;
  }

  @Test
  public void bestScoreComparesKmFirstThenMetresAndAnEqualRunIsNoRecord() {
    // A first run ends at 0:0 and is replayed, so that isRecord begins at START as it needs.
    startRun();
    endRunAt(0, 0);
    press('5');
    waitForStart();
    // 4:100 beats 3:500 on km despite fewer metres, 3:600 wins on metres, and 3:500 (equal) and
    // 2:900 (lower) lose.
    assertTrue(isRecord(3, 500, 4, 100));
    assertTrue(isRecord(3, 500, 3, 600));
    assertFalse(isRecord(3, 500, 3, 500));
    assertFalse(isRecord(3, 500, 2, 900));
  }

  @Test
  public void lookupSineCoversAllQuadrantsAndNegativeAngles() throws Exception {
    Method sine = GameView.class.getDeclaredMethod("lookupSine", int.class);
    sine.setAccessible(true);
    // The sine of 90 is 16384, so sin 30 is half of it, 8192. The angles 450, -30, -90 and -360
    // check the wrap outside 0 to 360 and the sign of negative angles.
    int[][] angleAndSine = {
      {30, 8192}, {90, 16384}, {150, 8192}, {180, 0}, {210, -8192}, {270, -16384},
      {330, -8192}, {360, 0}, {450, 16384}, {-30, -8192}, {-90, -16384}, {-360, 0}
    };
    for (int[] pair : angleAndSine) {
      assertEquals("sine of " + pair[0], pair[1], ((Integer) sine.invoke(null, pair[0])).intValue());
    }
  }

  // A wrap that never ends fails here instead of hanging the suite.
  @Test(timeout = 10000)
  public void countLinesAgreesWithDrawWrapped() {
    final Font font = TextUtil.defaultFont;
    final int[] drawn = new int[1];
    final StringBuffer shown = new StringBuffer();
    // Draws nothing: it counts each drawSubstring call as one line and collects the characters
    // drawn, with a clip from 0 down 10000 px.
    Graphics counter = new Graphics() {
      public Font getFont() { return font; }
      public int getClipY() { return 0; }
      public int getClipHeight() { return 10000; }
      public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
        drawn[0]++;
        shown.append(text.substring(offset, offset + length));
      }
    };
    String[] texts = {
      "Use the keys 4 & 6 to control you car.\n\nAvoid hurdles and ensure to collect fuel to keep going.",
      "A word longer than the line: Supercalifragilisticexpialidocious fits on no line of it.",
      "Supercalifragilisticexpialidocious\nstarts it, and then: Supercalifragilisticexpialidocious\nends a line.",
    };
    // This width forces breaks in each text, and the long word is wider than a line, placed
    // mid-line, at a line's start and at its end.
    int width = font.stringWidth("Avoid hurdles and");
    for (String text : texts) {
      drawn[0] = 0;
      shown.setLength(0);
      TextUtil.drawWrapped(text, counter, 0, 0, width, 0);
      // Spaces and newlines may be dropped at breaks, so only the other characters must match.
      assertEquals("every letter drawn once", text.replaceAll("[ \n]", ""), shown.toString().replace(" ", ""));
      assertEquals(text, drawn[0], TextUtil.countLines(text, font, width));
    }
  }

  @Test
  public void speedAndEnemyCountChangeAtKmMarks() {
    startRun();
    // Each row is a km mark, then the enemy count and speed expected from it.
    int[][] kmCountSpeed = {{5, 3, 3}, {25, 8, 2}, {60, 15, 2}};
    for (final int[] mark : kmCountSpeed) {
      set("distanceKm", mark[0] - 1);
      set("distanceM", 999);
      waitUntil("km " + mark[0], () -> getInt("distanceKm") == mark[0]);
      assertEquals("enemies at km " + mark[0], mark[1], getInt("enemyCount"));
      assertEquals("speed at km " + mark[0], mark[2], getInt("speed"));
    }
  }
}
