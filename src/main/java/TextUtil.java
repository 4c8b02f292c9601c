/*
 * Word-wrapping helpers built on the LCDUI Font. drawWrapped extends a line one space-separated
 * word at a time while the text still fits breakWidth, ends it early at '\n', and splits a word
 * wider than the line by characters. Lines are drawn one font height apart, and drawing stops
 * after the clip bottom is passed. countLines repeats the same break rules without drawing, so a
 * caller can size a scroll range before any drawing happens.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil
{
  private static Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
  public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  private static Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

  /**
   * Pixel height of defaultFont. It is the only height the static block keeps, and callers use it
   * as the line pitch.
   */
  public static int lineHeight;

  static {
    smallBoldFont.getHeight();
    lineHeight = defaultFont.getHeight();
    largeFont.getHeight();
    largeBoldFont.getHeight();
  }

	// Draws text word-wrapped to breakWidth, stopping once below the clip area.
	public static void drawWrapped(String text, Graphics g, int x, int y, int breakWidth, int linePad) {
		// maxY is the bottom edge of the current clip. Lines below it are not drawn.
		int oriClipY = g.getClipY();
		int maxY = oriClipY + g.getClipHeight();
		int startWord = 0;
		int endWord = 0;
		Font font = g.getFont();
                
                while (true) {
			if ((text != null) && (text.length() > 0) && (startWord < text.length())) {

				int newWord = startWord;

				// BreakWord keeps the end of the previous run that fitted, so a run that overflows
				// falls back to it.
				while (endWord < text.length()) {
					int BreakWord = endWord;
					endWord = text.indexOf(' ', newWord);

					if (endWord == -1) endWord = text.length();

					// A newline inside the candidate run ends the line at that newline, provided
					// the text before it fits.
					int nextLine = text.substring(startWord, endWord).indexOf('\n');

					int nextSpace = text.substring(startWord, endWord).indexOf(' ');
					if (nextLine != -1) {
						endWord = startWord + nextLine;

						if (font.substringWidth(text, startWord, endWord - startWord) <= breakWidth) break;
						// Too wide: end at the last word that fitted or, with none on the line,
						// split the word by characters below.
						if (nextSpace != -1) {
							endWord = BreakWord;
							break;
						}
					}

					// The run still fits, so the next word is tried. For example, "Use the keys"
					// fits, then "Use the keys 4" is measured.
					if (font.substringWidth(text, startWord, endWord - startWord) <= breakWidth) {
						newWord = endWord + 1;
						continue;
                                                }

					// An earlier space exists, so the line ends after the last word that fitted.
					if (nextSpace != -1)
                                        {
						endWord = BreakWord;

						break;
					}

					// a single word wider than the line: break it by characters
					int i = 1;

					// Finds the first prefix at least as wide as breakWidth, then keeps one
					// character fewer. For example, with 10 px characters and a breakWidth of 45,
					// i stops at 5 and 4 characters (40 px) are drawn.
					while (font.substringWidth(text, startWord, i) < breakWidth) {
						++i;
					}

					endWord = startWord + i - 1;

					g.drawSubstring(text, startWord, endWord - startWord, x, y, 0);

					startWord = endWord;

					y += font.getHeight();

					newWord = startWord;

					continue;
                                    }

				// Anchor 0 places the text's top-left corner at (x, y).
				g.drawSubstring(text, startWord, endWord - startWord, x, y, 0);
                                // Skips the space or newline that ended the line.
                                startWord = endWord + 1;

				y += font.getHeight();

				// The line that crosses maxY is still drawn before the method returns.
				if (y > maxY) return;

				continue;
                        }

			return;
                }
        }

 // Counts the lines drawWrapped would produce for the given width.
 public static byte countLines(String text, Font font, int breakWidth)
 {
   // The count is a byte, so more than 127 lines wrap around to negative values.
   byte lines = 0;

   int startWord = 0;
   int endWord = 0;

   while ((text != null) && (text.length() > 0) && (startWord < text.length()))
   {
     int newWord = startWord;

     while (endWord < text.length())
     {
       int BreakWord = endWord;
       endWord = text.indexOf(' ', newWord);

       if (endWord == -1) endWord = text.length();

       int nextLine = text.substring(startWord, endWord).indexOf('\n');

       int nextSpace = text.substring(startWord, endWord).indexOf(' ');

       if (nextLine != -1)
       {
         endWord = startWord + nextLine;

         if (font.substringWidth(text, startWord, endWord - startWord) <= breakWidth) break;
         // As in drawWrapped, a too-wide word alone on the line is split by characters below.
         if (nextSpace != -1) {
           endWord = BreakWord;
           break;
         }
       }

       if (font.substringWidth(text, startWord, endWord - startWord) <= breakWidth) {
         newWord = endWord + 1;
       }
       else {
         if (nextSpace != -1)
         {
           endWord = BreakWord;

           break;
         }

         int i = 1;

         while (font.substringWidth(text, startWord, i) < breakWidth) {
           ++i;
         }

         // After a character split, the start and the search point both move to the split, and the
         // part already cut off is counted as one line.
         endWord = newWord = startWord = startWord + i - 1;

         ++lines;
       }
     }

     // As in drawWrapped, the separator after each finished line is skipped before the line is
     // counted.
     startWord = endWord + 1;

     ++lines;
   }

   return lines;
 }
}
