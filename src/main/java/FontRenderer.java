import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a device font in the caller's colour. A backslash followed by n inside a text
 * starts a new line one font height further down.
 */
public class FontRenderer {
  private final Font font;

  public FontRenderer(Font font) throws IOException {
    this.font = font;
  }

  public void drawString(Graphics g, String s, int x, int y, int anchor) {
    g.setFont(font);
    int start = 0;
    // The marker is the two characters backslash and n, not a newline, so the next line starts two
    // characters after it.
    for (int end; (end = s.indexOf("\\n", start)) >= 0; start = end + 2) {
      g.drawString(s.substring(start, end), x, y, anchor);
      y += font.getHeight();
    }
    // The text after the last marker is always drawn, even when empty.
    g.drawString(s.substring(start), x, y, anchor);
  }

  public int getHeight() {
    return font.getHeight();
  }

  public int stringWidth(String s) {
    return font.stringWidth(s);
  }
}
