/*
 * Checks Device's static helpers, after Emulator.start has booted the environment once for the
 * class: placeholder formatting, the record store, and the mapping of key codes to digit actions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTest {
  @BeforeClass
  public static void boot() {
    Emulator.start();
  }

  @Test
  public void formatFillsEachPlaceholderWithItsArgumentAsItIs() {
    assertEquals("2 of 9", Device.format("{0} of {1}", new String[] {"2", "9"}));
    // Arguments are inserted literally, so braces or backslashes inside them are not formatted
    // again.
    assertEquals("a{1}\\nb!", Device.format("{0}{1}!", new String[] {"a{1}", "\\nb"}));
    assertEquals("Hints left: ", Device.format(Device.getText(22), new String[] {""}));
    // A placeholder that isn't a number, or an unclosed brace, stays as it is.
    assertEquals("{x} {", Device.format("{x} {", new String[] {"1"}));
  }

  @Test
  public void recordsAreReplacedAndNullDeletesThem() {
    assertNull(Device.readRecord("test"));
    Device.writeRecord("test", new byte[] {1, 2, 3});
    Device.writeRecord("test", new byte[] {4});
    assertArrayEquals(new byte[] {4}, Device.readRecord("test"));
    Device.writeRecord("test", null);
    assertNull(Device.readRecord("test"));
  }

  @Test
  public void digitAndArrowKeysMapToTheDigitActions() {
    assertEquals('2', Device.mapKey('2'));
    // Codes -1 to -5 map to the digit actions 2, 8, 4, 6 and 5; a code with no action, such as 5,
    // gives 0.
    assertEquals('2', Device.mapKey(-1));
    assertEquals('8', Device.mapKey(-2));
    assertEquals('4', Device.mapKey(-3));
    assertEquals('6', Device.mapKey(-4));
    assertEquals('5', Device.mapKey(-5));
    assertEquals(0, Device.mapKey(5));
    assertEquals(7, Device.getDigit('7'));
    assertEquals(-1, Device.getDigit(-5));
  }
}
