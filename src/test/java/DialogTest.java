/*
 * Checks Dialog's key handling, option cycling, one-shot results, text input and text wrapping
 * inside the emulator booted once for the class. Each test builds its dialog with setLayout, the
 * row setters and setPosition, then calls reset before any key. update gives a pair: 1 and a row
 * id for a chosen or changed row, or 0 and a command number; it gives null once the pair has been
 * read. Because the dialogs bind their commands to the soft keys, Device.shown is saved before
 * each test and restored after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest {
  /**
   * Keypad key codes: 50, 52, 53, 54 and 56 are the characters '2', '4', '5', '6' and '8'.
   */
  private static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

  private int[] softKeys;

  @BeforeClass
  public static void boot() {
    Emulator.start();
  }

  /** The dialogs here put their commands on the running game's soft keys; the game gets its own back. */
  @Before
  public void saveSoftKeys() {
    // Cloned so that later writes to Device.shown cannot change the saved values.
    softKeys = (int[]) Device.shown.clone();
  }

  @After
  public void restoreSoftKeys() {
    // Copies into the existing array, so any code holding Device.shown sees the restored keys.
    System.arraycopy(softKeys, 0, Device.shown, 0, softKeys.length);
  }

  /** Rows 0 shown, 1 selectable, 2 unset, 3 option (On/Off, id 16), 4 shown, 5 one-choice option. */
  private static Dialog menu() {
    Dialog d = new Dialog();
    d.setLayout(0, 6, 0);
    d.addTitle("Menu", null, 1);
    d.setItem(0, 1, "text", (Image[]) null, 0);
    d.setItem(1, 0, "play", (Image[]) null, 7);
    d.addOption(3, "sound", (Image[]) null, new String[] {"On", "Off"}, (Image[]) null, 16);
    d.setItem(4, 1, "more text", (Image[]) null, 0);
    d.addOption(5, "easy", (Image[]) null, new String[] {"90 pts"}, (Image[]) null, 2);
    d.setAlign(0, 0);
    d.setAlign(5, 1);
    d.setPosition(200, 300);
    // Called after every row is set; it selects the first selectable row, row 1 here, as the first
    // test checks.
    d.reset();
    return d;
  }

  @Test
  public void upAndDownSkipUnsetAndShownRowsAndWrap() {
    Dialog d = menu();
    assertEquals(1, d.selected);
    // Down from row 1 skips unset row 2 to reach row 3, then skips shown row 4 to reach row 5.
    d.handleKey(DOWN, 0);
    assertEquals(3, d.selected);
    d.handleKey(DOWN, 0);
    assertEquals(5, d.selected);
    // Past the last selectable row it wraps to row 1; event type 2 moves like type 0, while type 1
    // is ignored below.
    d.handleKey(DOWN, 2);
    assertEquals(1, d.selected);
    d.handleKey(UP, 0);
    assertEquals(5, d.selected);
    d.handleKey(UP, 1);
    assertEquals("a release does nothing", 5, d.selected);
  }

  @Test
  public void optionChangesAreReportedOnceAndWrap() {
    Dialog d = menu();
    d.setSelection(3);
    d.handleKey(RIGHT, 0);
    assertEquals(1, d.getValue(3));
    // The option change is reported as row id 16 and then cleared, so the next update gives null.
    assertArrayEquals(new int[] {1, 16}, d.update(10));
    assertNull(d.update(10));
    d.handleKey(RIGHT, 0);
    assertEquals(0, d.getValue(3));
    // The previous change is still unread, so this LEFT is dropped and the value stays 0.
    d.handleKey(LEFT, 0);
    assertEquals("no second change before the first is read", 0, d.getValue(3));
    assertArrayEquals(new int[] {1, 16}, d.update(10));
    d.handleKey(LEFT, 0);
    assertEquals(1, d.getValue(3));
    d.update(10);
    // Event type 3 is a command, the same form Emulator.command uses; command 4 cycles the focused
    // option from 1 back to 0.
    d.handleKey(4, 3);
    assertEquals("command 4 changes the focused option", 0, d.getValue(3));
    assertArrayEquals(new int[] {1, 16}, d.update(10));

    d.setSelection(5);
    d.handleKey(RIGHT, 0);
    assertNull("a one-choice option does not change", d.update(10));
    d.handleKey(FIRE, 0);
    assertArrayEquals(new int[] {1, 2}, d.update(10));
  }

  @Test
  public void resultsAreCommandsOrChosenRowsAndOneShot() {
    Dialog d = menu();
    d.handleKey(FIRE, 0);
    assertArrayEquals(new int[] {1, 7}, d.update(10));
    assertNull(d.update(10));
    // Command 0 acts like FIRE on the selected row 1 and reports its id 7.
    d.handleKey(0, 3);
    assertArrayEquals("command 0 selects the row", new int[] {1, 7}, d.update(10));
    // Any other bound command reports itself with a leading 0.
    d.handleKey(5, 3);
    assertArrayEquals(new int[] {0, 5}, d.update(10));
    d.handleKey(9, 3);
    assertNull("an unbound command is not reported", d.update(10));

    Dialog text = new Dialog();
    text.setLayout(1, 1, 0);
    text.setItem(0, 1, "message", (Image[]) null, 0);
    text.setAlign(1, 0);
    text.setPosition(200, 300);
    text.reset();
    text.handleKey(FIRE, 0);
    assertArrayEquals("fire with no selectable row gives the slot-0 command", new int[] {0, 1}, text.update(10));
  }

  @Test
  public void textInputKeepsTextAndEditsInATextBox() throws Exception {
    Dialog d = new Dialog();
    d.setLayout(0, 3, 0);
    d.setInput(0, 0, null, "name", null, 12, 0);
    d.setInput(1, 0, "1234", "code", null, 4, 0);
    d.setItem(2, 0, "send", (Image[]) null, 509);
    d.setPosition(200, 300);
    d.reset();
    assertEquals("", d.getText(0));
    assertEquals("1234", d.getText(1));

    Display display = Display.getDisplay(AppMidlet.getInstance());
    Displayable game = display.getCurrent();
    // Down moves to input row 1; command 3 then opens a TextBox for it, limited to the row's 4
    // characters.
    d.handleKey(DOWN, 0);
    d.handleKey(3, 3);
    TextBox box = (TextBox) current(display, true);
    assertEquals(4, box.getMaxSize());
    assertEquals("1234", box.getString());
    box.setString("98");
    // OK copies the box text into the row and shows the game's screen again, without producing a
    // result.
    d.commandAction(new Command("OK", Command.OK, 0), box);
    assertEquals("98", d.getText(1));
    assertTrue(current(display, false) == game);
    assertNull("editing reports nothing", d.update(10));
  }

  @Test
  public void wrapTextBreaksAtMarkersSpacesAndLongWords() {
    Font f = Font.getDefaultFont();
    int w = f.stringWidth("aaaa bbbb");
    // A real newline and the two-character marker backslash-n both break lines, and two markers in
    // a row give an empty line. The width fits exactly "aaaa bbbb", so "cccc" starts the next
    // line, and the 24-character word is split into pieces no wider than w.
    String[] lines = Dialog.wrapText("aaaa bbbb cccc\\n\\ndd\nxxxxxxxxxxxxxxxxxxxxxxxx", f, w);
    assertEquals("aaaa bbbb", lines[0]);
    assertEquals("cccc", lines[1]);
    assertEquals("", lines[2]);
    assertEquals("dd", lines[3]);
    assertTrue(lines.length > 5);
    for (int i = 4; i < lines.length; i++) {
      assertTrue(f.stringWidth(lines[i]) <= w);
    }
  }

  /** Waits until the display shows a TextBox (or, with box false, something else). */
  private static Displayable current(Display display, boolean box) {
    // Polls at most 100 times, 20 ms apart; on a timeout it returns whatever is current, so the
    // caller's assertion then fails.
    for (int i = 0; i < 100 && (display.getCurrent() instanceof TextBox) != box; i++) {
      Emulator.sleep(20);
    }
    return display.getCurrent();
  }
}
