import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The phone behind one static face: texts, application properties, record stores, resources, the
 * soft-key commands, key codes, audio and the screen. A resource id is (pack << 16) | index and
 * names the class resource "/res/pack/index".
 */
public final class Device {
  /** JAD attribute behind each numbered property; null entries are never set. */
  private static final String[] PROPERTIES = {null, "DChoc-Client-Version", "DChoc-Protocol-Version",
      null, null, "DChoc-Rewards-URL", "DChoc-Extra", "DChoc-Profile", "DChoc-Phone-Number", null,
      "DChoc-Trial-URL", "DChoc-Trial-Seconds", "DChoc-Trial-Starts", "DChoc-Cafe-URL"};
  /** The languages shipped, as {name, code}; each has its text table in /lang/code.txt. */
  private static final String[][] LANGUAGES = {{"English", "en"}};
  private static final int COMMANDS = 103;

  private static int language;
  private static Hashtable texts;
  static String[] labels = new String[COMMANDS];
  static Image[] icons = new Image[COMMANDS];
  private static int[] types = new int[COMMANDS];
  /** The command shown on the left (0) and right (1) soft key, or -1. */
  static int[] shown = {-1, -1};
  /** False while a native screen has the display; true asks for the canvas back. */
  static boolean softKeys = true;
  static int lastKey;
  static int lastKeyType;
  private static int audioState;
  private static int musicState;
  private static Hashtable players = new Hashtable();
  static Player music;
  static TrialController trial;

  private Device() {}

  /** The text of id in the selected language; "" when it has none. */
  public static String getText(int id) {
    // The text table is loaded on first use, in the selected language.
    if (texts == null) setLevel(0, LANGUAGES[language][1]);
    String s = (String) texts.get(new Integer(id));
    return s == null ? "" : s;
  }

  /** Fills {0}, {1} ... in template with args, copied as they are. */
  public static String format(String template, String[] args) {
    StringBuffer out = new StringBuffer();
    int from = 0;
    int at;
    // A '{' without a number that indexes args, or without a closing '}', is copied as it is and
    // the scan goes on after it. For example, "{0} of {1}" with {"3", "9"} gives "3 of 9".
    while ((at = template.indexOf('{', from)) >= 0) {
      int end = template.indexOf('}', at);
      out.append(template.substring(from, at));
      from = at + 1;
      try {
        out.append(args[Integer.parseInt(template.substring(at + 1, end))]);
        from = end + 1;
      } catch (RuntimeException e) {
        out.append('{');
      }
    }
    return out.append(template.substring(from)).toString();
  }

  public static String[][] getLevelNames() {
    return LANGUAGES;
  }

  public static int getSelectedLevel() {
    return language;
  }

  public static void setSelectedLevel(int i) {
    language = i;
    setLevel(0, LANGUAGES[i][1]);
  }

  /** Loads the text table of the language code; the first argument is not used here. */
  public static void setLevel(int kind, String code) {
    // The table is replaced before reading, so a missing file leaves it empty and getText returns
    // "".
    texts = new Hashtable();
    InputStream in = Device.class.getResourceAsStream("/lang/" + code + ".txt");
    if (in == null) return;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) bytes.write(b);
      in.close();
      String all = new String(bytes.toByteArray(), "UTF-8");
      // Lines split at '\n' with a trailing '\r' removed. Lines starting with '#' and lines
      // without '=' are skipped.
      for (int start = 0, end; start < all.length(); start = end + 1) {
        if ((end = all.indexOf('\n', start)) < 0) end = all.length();
        String line = all.substring(start, end);
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        int eq = line.indexOf('=');
        if (line.startsWith("#") || eq < 0) continue;
        // The key must be an integer; a bad key stops loading and keeps the lines read so far. The
        // value is everything after the first '=', untrimmed.
        texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
      }
    } catch (Exception e) {
      // what was read so far stays
    }
  }

  /** Code of the selected language. */
  public static String getLanguage() {
    return LANGUAGES[language][1];
  }

  /** Numbered application property n from the JAD, or null when it is not set. */
  public static String getProperty(int n) {
    // Numbers beyond the table give null rather than an exception.
    if (n >= PROPERTIES.length || PROPERTIES[n] == null) return null;
    return AppMidlet.getInstance().getAppProperty(PROPERTIES[n]);
  }

  /** The record kept in the record store name, or null when there is none. */
  public static byte[] readRecord(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      // Each store holds one record, written by writeRecord as the first record of a new store.
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  /** Replaces the record kept in the store name; null deletes the store. */
  public static void writeRecord(String name, byte[] data) {
    try {
      // Deleting first means the new store's first record is read back as record 1.
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
      // there was none
    }
    if (data == null) return;
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      // the record is lost, as on a full phone
    }
  }

  private static String path(int id) {
    // For example, (2 << 16) | 7 gives "/res/2/7".
    return "/res/" + (id >> 16) + "/" + (id & 0xFFFF);
  }

  /** The image of resource id, or a blank 16x16 image when it is missing. */
  public static Image getImage(int id) {
    try {
      return Image.createImage(path(id) + ".png");
    } catch (Exception e) {
      // A blank image instead of null spares callers a null check.
      return Image.createImage(16, 16);
    }
  }

  /** The data of resource id, or null when it is missing. */
  public static DataInputStream openStream(int id) {
    InputStream in = Device.class.getResourceAsStream(path(id));
    return in == null ? null : new DataInputStream(in);
  }

  /**
   * Gives command cmd its soft-key label (text textId), icon and type: 0 positive, 1 option, 2 back,
   * 3 exit, 4 other.
   */
  public static void registerIcon(int cmd, int textId, Image icon, int type) {
    labels[cmd] = getText(textId);
    icons[cmd] = icon;
    types[cmd] = type;
  }

  public static void setLabel(int cmd, String label) {
    labels[cmd] = label;
  }

  /** Shows cmd on the left soft key if it is positive or item-level (type 0 or 1), else on the right one. */
  public static void showCommand(int cmd, int unused) {
    // Types 0 and 1 go left, all others right. A later command on the same side replaces the
    // earlier one.
    shown[types[cmd] <= 1 ? 0 : 1] = cmd;
  }

  /** Clears both soft keys. */
  public static void resetFrame() {
    shown[0] = shown[1] = -1;
  }

  /** The registered type of command cmd. */
  public static int getKeyState(int cmd) {
    return types[cmd];
  }

  /** Label on soft key side (0 left, 1 right), or null when none is shown; keyCode is not used. */
  public static String getKeyLabel(int keyCode, int side) {
    return shown[side] == -1 ? null : labels[shown[side]];
  }

  /** Drops the soft keys and the last key, before another screen or module takes over. */
  public static void releaseInput() {
    resetFrame();
    lastKey = 0;
    lastKeyType = 0;
  }

  /** Gives the display back to the game canvas. */
  public static void resumeInput() {
    softKeys = true;
    AppMidlet.checkDisplay();
  }

  /** False before a native screen takes the display; true asks for the canvas back. */
  public static void setSoftKeys(boolean on) {
    softKeys = on;
  }

  /** Drops the key events not yet handed to the game. */
  public static void flushPending() {
    AppMidlet.events.removeAllElements();
  }

  /** The game action of keyCode as its digit key: '2' up, '4' left, '5' fire, '6' right, '8' down. */
  public static int mapKey(int keyCode) {
    // Digit keys pass through unchanged, so the keypad's 2, 4, 5, 6 and 8 keys and the game
    // actions give the same codes.
    if (getDigit(keyCode) != -1) return keyCode;
    int action = 0;
    try {
      // An unknown key code leaves action 0, and the method then returns 0.
      action = AppMidlet.canvas.getGameAction(keyCode);
    } catch (Exception e) {
      // not a key of this phone
    }
    switch (action) {
    case Canvas.UP: return '2';
    case Canvas.LEFT: return '4';
    case Canvas.FIRE: return '5';
    case Canvas.RIGHT: return '6';
    case Canvas.DOWN: return '8';
    }
    return 0;
  }

  /** 0..9 for the digit keys, else -1. */
  public static int getDigit(int keyCode) {
    return keyCode >= '0' && keyCode <= '9' ? keyCode - '0' : -1;
  }

  public static int getLastKey() {
    return lastKey;
  }

  public static int getLastKeyType() {
    return lastKeyType;
  }

  /** Taps are not handed to the game, so it runs as on a keypad phone. */
  public static boolean supportsPointer() {
    return false;
  }

  public static int getWidth() {
    return AppMidlet.canvas.getWidth();
  }

  public static int getHeight() {
    return AppMidlet.canvas.getHeight();
  }

  /** Height of the soft-key bar at the bottom of the screen. */
  public static int getFontHeight() {
    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
  }

  /** Sound effects: 0 off, 3 on. */
  public static int getAudioState() {
    return audioState;
  }

  public static void setAudioState(int state) {
    audioState = state;
  }

  /** Music: 0 off, 3 on. */
  public static void saveAudioState(int state) {
    musicState = state;
    if (state == 0) AppMidlet.pauseAudio();
  }

  /** Loads sound resource id ahead of its first play; null when it is missing. */
  public static Player markLoaded(int id) {
    // One prefetched Player per sound id, kept and reused on later plays.
    Player p = (Player) players.get(new Integer(id));
    InputStream in;
    if (p == null && (in = Device.class.getResourceAsStream(path(id) + ".mid")) != null) {
      try {
        p = Manager.createPlayer(in, "audio/midi");
        p.prefetch();
        players.put(new Integer(id), p);
      } catch (Exception e) {
        p = null;
      }
    }
    return p;
  }

  /** Plays sound resource id once: channel 1 as the music, -1 as an effect. */
  public static void playTone(int id, int channel) {
    // A state of 0 silences its channel, and the sound is then not even loaded.
    if ((channel == 1 ? musicState : audioState) == 0) return;
    Player p = markLoaded(id);
    if (p == null) return;
    if (channel == 1) {
      // New music stops the previous music before replacing it.
      AppMidlet.pauseAudio();
      music = p;
    }
    try {
      // Rewinds, so a replayed sound starts from the beginning.
      p.setMediaTime(0);
      p.start();
    } catch (Exception e) {
      // silent
    }
  }

  /** The one trial controller; making it counts a start. */
  public static TrialController createTrialController() {
    // Only the first call creates the controller; later calls return the same one.
    if (trial == null) trial = new TrialController();
    return trial;
  }

  /** The store account of the phone. */
  public static Account getAccount() {
    return new Account();
  }
}
