import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cafe: its name and code, its points and star level, the players in it and the map they sit
 * on. Player 0 is always the local DCCafeSudoku.progress; the others are numbered from 1. A cafe
 * without a name is the local one of an unregistered player.
 */
public final class Stage {
  /** Cafe name, null for the local cafe. */
  public String currentName;
  /** Join code that goes into the invitations. */
  public String playerLabel = "";
  /** Cafe points ("sc"). */
  public int baseTime;
  /** Stars, 1 to 5 ("le"). */
  public int level = 1;
  /** Count from the server ("nt"); above 0 picks the "invite more friends" tip. */
  public int hintCount;
  /** One-shot flags shown once after the reload: a new star, and entry into a cafe. */
  public boolean pendingExit;
  public boolean allowPause;
  /** Set by Config once its first-run online check has run. */
  public boolean loaded;
  private boolean online;

  /**
   * Counts player 0 too, so 1 means the local player alone. put only ever raises it.
   */
  public int count = 1;
  /**
   * Slot 0 stays null because getProgress answers index 0 with DCCafeSudoku.progress. put grows
   * the array to fit the highest index.
   */
  private PlayerProgress[] players = new PlayerProgress[1];

  /** Map size in cells of 24 by 12 px. */
  public int mapWidth;
  public int mapHeight;
  public Layer background;
  /** The map cells as {type, x, y}, x and y in map pixels; type 0 is empty. */
  public int[][] cells = new int[110][3];
  /** Two cup kinds per cell, for the tables (cell types 18 to 20). */
  public byte[] cellTypes = new byte[220];
  private int[] pointX = new int[12];
  private int[] pointY = new int[12];
  private int[] seats = new int[110];
  private int seatCount;
  private Sprite[] sprites;

  /** A local cafe with n other players. */
  public Stage(int n) {
    this(null, n);
  }

  public Stage(String name, int n) {
    currentName = name;
    resize(n + 1);
  }

  /**
   * Cell types 1 to 51 use sprites 4 to 54, the ids between the menu icon 3 and the first
   * avatar sprite 55.
   */
  public static int spriteIndexOf(int type) {
    // Type 1 gives sprite 4, and type 51 gives sprite 54.
    return type + 3;
  }

  public boolean hasSlots() {
    return currentName != null;
  }

  /** A cafe with all five stars has no level left to reach. */
  public boolean isGuest() {
    return level >= 5;
  }

  public void setOnline(boolean on) {
    online = on;
  }

  /**
   * With first set, whether there is a cafe to connect to; otherwise whether the session is online,
   * which shows sprite 260.
   */
  public boolean hasOverlay(boolean first) {
    return first ? hasSlots() : online;
  }

  /** The points each star takes: Config.timeLimits for an online cafe, levelCosts otherwise. */
  private int[] limits() {
    // Game mode 1 always uses levelCosts, even in a named cafe.
    return DCCafeSudoku.gameMode != 1 && hasSlots() ? Config.timeLimits : Config.levelCosts;
  }

  /** The points at which the current star began. */
  public int getFloor() {
    int[] limits = limits();
    int floor = 0;
    // Sums limits[1] up to limits[level - 1], so limits[0] is never counted. At level 3 the floor
    // is limits[1] + limits[2]. A level past the table stops at its end.
    for (int i = 1; i < level && i < limits.length; i++) {
      floor += limits[i];
    }
    return floor;
  }

  /** The points at which the next star is reached. */
  public int getTimeLeft() {
    int[] limits = limits();
    // Past the last entry nothing is added, so the next star sits at the floor itself.
    return getFloor() + (level < limits.length ? limits[level] : 0);
  }

  /** The points still missing to the next star. */
  public int getLives() {
    // Negative once the points have passed the next star.
    return getTimeLeft() - baseTime;
  }

  public boolean canRetry() {
    return baseTime >= getTimeLeft();
  }

  public void addTime(int points) {
    baseTime += points;
  }

  public PlayerProgress getProgress(int i) {
    return i == 0 ? DCCafeSudoku.progress : players[i];
  }

  public String getName(int i) {
    return getProgress(i).profileName;
  }

  private void put(int i, PlayerProgress p) {
    // Grows to exactly i + 1 slots. Slots below i that were never filled stay null.
    if (i >= players.length) {
      PlayerProgress[] grown = new PlayerProgress[i + 1];
      System.arraycopy(players, 0, grown, 0, players.length);
      players = grown;
    }
    players[i] = p;
    p.stage = this;
    count = Math.max(count, i + 1);
  }

  /** Drops the remote players. */
  public void clear() {
    // The old players stay in the array. Only count hides them until resize or put replaces them.
    count = 1;
  }

  public void addRemote(int index, String name, Hashtable props, Vector inv) {
    PlayerProgress p = new PlayerProgress(name, 0, true);
    put(index, p);
    // Filled only after put, so the player already links back to this cafe.
    p.fromTable(props, inv, true);
  }

  /** Sets the number of players, adding default ones as needed; call refresh to seat them. */
  public void resize(int n) {
    for (int i = count; i < n; i++) {
      put(i, new PlayerProgress());
    }
    count = n;
  }

  /** Gives every player the map sprites and a seat, in seat order; hintCount is the seat cell. */
  public void refresh() {
    // Without seats, before load or on a map with none, nobody is seated. This also keeps i %
    // seatCount from dividing by zero. Players beyond the seats share them: with 5 seats, player 7
    // gets seat 2.
    for (int i = 0; i < count && seatCount > 0; i++) {
      getProgress(i).sprites = sprites;
      // hintCount holds the index of the seat cell, not a count.
      getProgress(i).hintCount = seats[i % seatCount];
    }
  }

  /** Seats are cell types 1 to 3, and 45 to 47 for those facing left. */
  public boolean isPaused(int p) {
    // Valid only once refresh has seated the player.
    return cells[getProgress(p).hintCount][0] >= 45;
  }

  public int getScreenX(int p) {
    return cells[getProgress(p).hintCount][1];
  }

  public int getScreenY(int p) {
    return cells[getProgress(p).hintCount][2];
  }

  /** Map position of menu point i (0 to 11). */
  public int getX(int i) {
    return pointX[i];
  }

  public int getY(int i) {
    return pointY[i];
  }

  /** Moves every player's idle animation on. */
  public void tick(int delta) {
    for (int i = 0; i < count; i++) {
      getProgress(i).addTime(delta);
    }
  }

  /**
   * Reads the map file /map.txt: the size, the twelve menu points, then one line per cell of
   * type, x, y and the two cup kinds. The players are seated afterwards.
   */
  public void load(Sprite[] sprites, Image bg) {
    this.sprites = sprites;
    background = new Layer(bg);
    // Seats are counted afresh on every load.
    seatCount = 0;
    InputStream in = getClass().getResourceAsStream("/map.txt");
    try {
      mapWidth = readInt(in);
      mapHeight = readInt(in);
      for (int i = 0; i < 12; i++) {
        pointX[i] = readInt(in);
        pointY[i] = readInt(in);
      }
      int type;
      // Stops after 110 cells, at a type of 0, or at the end of the stream, where readInt gives
      // -1. Cells past that keep what they held.
      for (int i = 0; i < 110 && (type = readInt(in)) > 0; i++) {
        cells[i][0] = type;
        cells[i][1] = readInt(in);
        cells[i][2] = readInt(in);
        // Cell i keeps its two cup kinds at 2i and 2i + 1. The cast keeps only the low 8 bits.
        cellTypes[i << 1] = (byte) readInt(in);
        cellTypes[(i << 1) + 1] = (byte) readInt(in);
        if (type <= 3 || type >= 45 && type <= 47) {
          // seats has room for all 110 cells, so the index stays in range.
          seats[seatCount++] = i;
        }
      }
      in.close();
    } catch (IOException e) {
    }
    // Runs even after a read error, seating the players on whatever was read.
    refresh();
  }

  /** The next number in the stream, skipping text from # to the line end; -1 at the end. */
  private static int readInt(InputStream in) throws IOException {
    int c;
    // -1 means no digit has been read yet.
    int v = -1;
    while ((c = in.read()) != -1) {
      if (c == '#') {
        // After a comment c is the newline or -1. A newline then ends a number in progress, so
        // "12#x" gives 12.
        while ((c = in.read()) != -1 && c != '\n') {
        }
      }
      if (c >= '0' && c <= '9') {
        // Digits build up in base 10: "205" gives 2, then 20, then 205. A minus sign is only a
        // separator, so "-5" reads as 5.
        v = (v < 0 ? 0 : v * 10) + c - '0';
      } else if (v >= 0) {
        return v;
      }
    }
    // A number that runs into the end of the stream is still returned.
    return v;
  }

  /**
   * The cafe part of the "data" record. The remote players of a named cafe are kept, so they are
   * there after the reload that follows a sync.
   */
  public void writeTo(DataOutputStream out) throws IOException {
    // This field order is the record format, and readFrom reads the same order.
    out.writeInt(baseTime);
    out.writeInt(level);
    out.writeInt(hintCount);
    out.writeUTF(playerLabel);
    // The local cafe saves no players. A named one saves players 1 to count - 1.
    int n = hasSlots() ? count - 1 : 0;
    out.writeInt(n);
    for (int i = 1; i <= n; i++) {
      players[i].save(out);
    }
  }

  public void readFrom(DataInputStream in) throws IOException {
    baseTime = in.readInt();
    level = in.readInt();
    hintCount = in.readInt();
    playerLabel = in.readUTF();
    int n = in.readInt();
    // count is not lowered here. put raises it to at least n + 1.
    for (int i = 1; i <= n; i++) {
      PlayerProgress p = new PlayerProgress();
      p.load(in);
      put(i, p);
    }
  }

  /** The floor: the background image repeated over the map. */
  public static final class Layer {
    private final Image image;

    Layer(Image image) {
      this.image = image;
    }

    /** Fills (x, y, w, h) with the floor, map point (ox, oy) at (x, y). */
    public void draw(Graphics g, int x, int y, int w, int h, int ox, int oy) {
      int iw = image.getWidth();
      int ih = image.getHeight();
      // Starting at y - oy % ih lines the tiles up with map point oy. With ih 32 and oy 70, the
      // first row is drawn at y - 6, partly above the area. Columns work the same way.
      for (int ty = y - oy % ih; ty < y + h; ty += ih) {
        for (int tx = x - ox % iw; tx < x + w; tx += iw) {
          g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
}
