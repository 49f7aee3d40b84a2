import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the cafe server of property 13 (DChoc-Cafe-URL), which cannot be had: a small HTTP
 * server on the loopback address of this machine only. It answers the POSTs of ServiceClient to
 * services/adapter/1016/(service path) in HttpExchange's table format, keeps its accounts, cafes and
 * scores in memory and works every answer out from the requests it got. A request it cannot serve
 * is answered with a non-zero "retc" and a "msg". main starts it on the port of the JAD's
 * DChoc-Cafe-URL and then MicroEmulator with the same arguments.
 */
public final class CafeServer implements HttpHandler {
  /** Element classes of the array type codes 7 to 12, which are those of the value codes 1 to 6. */
  private static final Class[] TYPES = {null, Byte.class, Integer.class, Long.class, Short.class,
      Boolean.class, String.class};
  /** Points at which a cafe gets its second to fifth star (the game's Config.timeLimits summed). */
  private static final int[] STARS = {28500, 76500, 136500, 256500};

  /**
   * Accounts by token: un, pin, tok, props, inv, scr, cafe (its cafeid), fph (a phone number waiting
   * for its PIN) and phone (the number verified).
   */
  private final Hashtable accounts = new Hashtable();
  /** Cafes in the order made, cafeid 1 first: cafeid, name, passcode and members (their tokens). */
  private final Vector cafes = new Vector();
  /** Leaderboards by the table name reported in reportStats: token to points. */
  private final Hashtable boards = new Hashtable();
  private final Vector boardNames = new Vector();
  private final Random random = new Random();

  /** A request that cannot be served, answered with retc and msg. */
  private static final class Refusal extends Exception {
    final int code;

    Refusal(int code, String msg) {
      super(msg);
      this.code = code;
    }
  }

  /** Starts a stand-in on the loopback port given (0 for any free one). */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/services/adapter/1016/", new CafeServer());
    server.start();
    return server;
  }

  /** Starts the stand-in on the port of the JAD given after --propertiesjad, then MicroEmulator. */
  public static void main(String[] args) throws Exception {
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("--propertiesjad")) {
        BufferedReader in = new BufferedReader(new FileReader(args[i + 1]));
        for (String line; (line = in.readLine()) != null;) {
          if (line.startsWith("DChoc-Cafe-URL:")) {
            start(new URL(line.substring(15).trim()).getPort());
          }
        }
        in.close();
      }
    }
    org.microemu.app.Main.main(args);
  }

  public synchronized void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
    Hashtable request = read(new DataInputStream(exchange.getRequestBody()));
    Hashtable reply = new Hashtable();
    try {
      String[] chain = (String[]) request.get("*chain*");
      if (chain == null) {
        reply = serve(path, request);
      }
      for (int i = 0; chain != null && i < chain.length; i++) {
        reply.put(chain[i], serve(chain[i].substring(1), request));
      }
      reply.put("retc", new Integer(0));
    } catch (Refusal r) {
      reply.clear();
      reply.put("retc", new Integer(r.code));
      reply.put("msg", r.getMessage());
    }
    byte[] body = encode(reply);
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** The answer of one service to the request values q. */
  private Hashtable serve(String path, Hashtable q) throws Refusal {
    Hashtable out = new Hashtable();
    if (path.equals("reg/newAccount")) {
      String name = (String) q.get("accountName");
      String un = name;
      for (int n = 1; un == null || un.length() == 0 || named(un) != null; n++) {
        un = (name == null || name.length() == 0 ? "Player" : name) + n;
      }
      Hashtable a = new Hashtable();
      a.put("un", un);
      a.put("pin", "" + (1000 + random.nextInt(9000)));
      a.put("tok", Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
      a.put("props", new Hashtable());
      a.put("inv", new Vector());
      a.put("scr", new Integer(0));
      accounts.put(a.get("tok"), a);
      out.put("tok", a.get("tok"));
      if (!un.equals(name)) {
        out.put("un", un); // the name asked for was taken
      }
    } else if (path.equals("account/login")) {
      Hashtable a = named((String) q.get("un"));
      if (a == null) {
        throw new Refusal(100, "There is no player of that name.");
      } else if (!a.get("pin").equals(q.get("pin"))) {
        throw new Refusal(102, "Wrong PIN.");
      }
      if (a.containsKey("fph")) {
        a.put("phone", a.remove("fph")); // the PIN sent to the phone was typed in: verified
      }
      out.put("tok", a.get("tok"));
    } else if (path.equals("cafe/getTrophyNames")) {
      Vector tro = new Vector();
      String[] names = {"Regular guest", "Expert solver", "Speed solver", "Mind reader", "Messenger"};
      int[] tags = {20100, 20101, 20102, 20203, 20204};
      for (int i = 0; i < tags.length; i++) {
        tro.addElement(table(new Object[] {"tag", new Integer(tags[i]), "name", names[i], "desc", "" + i}));
      }
      out.put("tro", tro);
    } else {
      Hashtable a = (Hashtable) accounts.get("" + q.get("tok"));
      if (a == null) {
        throw new Refusal(11, "Please log in again.");
      }
      Hashtable cafe = a.containsKey("cafe") ? (Hashtable) cafes.elementAt(((Integer) a.get("cafe")).intValue() - 1) : null;
      if (path.equals("account/validateAccountWithPhoneNumber")) {
        a.put("fph", q.get("fph")); // verified once the PIN sent there is given to account/login
        System.out.println("SMS to " + q.get("fph") + ": Your PIN is " + a.get("pin"));
        out.put("vm", "ingame");
      } else if (path.equals("account/isAccountValidated")) {
        out.put("val", new Boolean(a.containsKey("phone")));
        if (a.containsKey("phone")) {
          out.put("pin", a.get("pin"));
        }
      } else if (path.equals("avatar/getAvatar")) {
        out.put("prof", table(new Object[] {"props", props(a), "inv", a.get("inv")}));
      } else if (path.equals("avatar/createAvatar") || path.equals("avatar/updateAvatar")) {
        Hashtable prof = (Hashtable) q.get("prof");
        if (prof.containsKey("change")) {
          prof = (Hashtable) prof.get("change");
        } else {
          a.put("props", new Hashtable()); // a new avatar replaces the old one
        }
        ((Hashtable) a.get("props")).putAll((Hashtable) prof.get("props")); // keeps what is not sent
        a.put("inv", prof.get("inv"));
      } else if (path.equals("stats/reportStats")) {
        a.put("scr", new Integer(((Integer) a.get("scr")).intValue() + ((Integer) q.get("chips")).intValue()));
        Hashtable data = (Hashtable) q.get("data");
        for (Enumeration e = data.keys(); e.hasMoreElements();) {
          String name = (String) e.nextElement();
          Hashtable row = (Hashtable) ((Vector) ((Hashtable) data.get(name)).get("table")).elementAt(0);
          if (!boards.containsKey(name)) {
            boards.put(name, new Hashtable());
            boardNames.addElement(name);
          }
          Hashtable board = (Hashtable) boards.get(name);
          Integer old = (Integer) board.get(a.get("tok"));
          int points = ((Integer[]) row.elements().nextElement())[0].intValue();
          board.put(a.get("tok"), new Integer(points + (old == null ? 0 : old.intValue())));
        }
      } else if (path.equals("cafe/createCafe")) {
        String name = (String) q.get("name");
        for (int i = 0; i < cafes.size(); i++) {
          if (((String) ((Hashtable) cafes.elementAt(i)).get("name")).equalsIgnoreCase(name)) {
            throw new Refusal(1201, "There is already a cafe of that name.");
          }
        }
        cafe = newCafe(name);
      } else if (path.equals("cafe/joinCafe")) {
        String passcode = (String) q.get("passcode");
        cafe = null;
        for (int i = 0; i < cafes.size() && cafe == null; i++) {
          Hashtable c = (Hashtable) cafes.elementAt(i);
          if (passcode == null || c.get("passcode").equals(passcode)) {
            cafe = c;
          }
        }
        if (cafe == null && passcode != null) {
          throw new Refusal(1204, "No cafe has that code.");
        } else if (cafe == null) {
          cafe = newCafe(a.get("un") + "'s Cafe");
        }
      } else if (path.equals("misc/getHotChocolate")) {
        Hashtable top = null;
        for (int i = 0; i < cafes.size(); i++) {
          if (top == null || points((Hashtable) cafes.elementAt(i)) > points(top)) {
            top = (Hashtable) cafes.elementAt(i);
          }
        }
        if (top != null) {
          // the news shown once it changes, the label of its soft key and the link that key opens
          out.put("hotc", "Top cafe: " + top.get("name") + ", " + points(top) + " points");
          out.put("hclabel", "Visit");
          out.put("hclink", "http://127.0.0.1/cafe/" + top.get("cafeid"));
        }
      } else if (path.equals("stats/getLeaderBoardList")) {
        Vector lb = new Vector();
        for (int i = 0; i < boardNames.size(); i++) {
          lb.addElement(table(new Object[] {"nm", boardNames.elementAt(i), "tl", boardNames.elementAt(i),
              "gid", new Integer(i + 1)}));
        }
        out.put("lb", lb);
      } else if (path.equals("stats/getLeaderBoard")) {
        Hashtable tables = new Hashtable();
        String names = (String) q.get("table") + ",";
        for (int at = 0, end; (end = names.indexOf(',', at)) >= 0; at = end + 1) {
          String name = names.substring(at, end);
          if (boards.containsKey(name)) {
            tables.put(name, leaderBoard((Hashtable) boards.get(name), a.get("tok"), ((Integer) q.get("maxtop")).intValue(),
                ((Integer) q.get("maxadj")).intValue()));
          }
        }
        out.put("tables", tables);
      } else if (!path.equals("cafe/getCafe")) {
        throw new Refusal(404, "Unknown service " + path);
      }
      if (path.startsWith("cafe/") && cafe == null) {
        throw new Refusal(1208, "You are not in a cafe yet.");
      } else if (path.startsWith("cafe/")) {
        join(a, cafe);
        out = cafeTable(cafe, Boolean.TRUE.equals(q.get("ia")));
      }
    }
    return out;
  }

  private Hashtable named(String un) {
    for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
      Hashtable a = (Hashtable) e.nextElement();
      if (((String) a.get("un")).equalsIgnoreCase(un)) {
        return a;
      }
    }
    return null;
  }

  private Hashtable newCafe(String name) {
    Integer cafeid = new Integer(cafes.size() + 1);
    Hashtable cafe = table(new Object[] {"cafeid", cafeid, "name", name,
        "passcode", cafeid + "" + (1000 + random.nextInt(9000)), "members", new Vector()});
    cafes.addElement(cafe);
    return cafe;
  }

  /** Moves the account a from its cafe, if any, into cafe. */
  private void join(Hashtable a, Hashtable cafe) {
    if (!cafe.get("cafeid").equals(a.get("cafe"))) {
      if (a.containsKey("cafe")) {
        ((Vector) ((Hashtable) cafes.elementAt(((Integer) a.get("cafe")).intValue() - 1)).get("members"))
            .removeElement(a.get("tok"));
      }
      ((Vector) cafe.get("members")).addElement(a.get("tok"));
      a.put("cafe", cafe.get("cafeid"));
    }
  }

  /** The points its players reported ("sc"). */
  private int points(Hashtable cafe) {
    int sc = 0;
    Vector members = (Vector) cafe.get("members");
    for (int i = 0; i < members.size(); i++) {
      sc += ((Integer) ((Hashtable) accounts.get(members.elementAt(i))).get("scr")).intValue();
    }
    return sc;
  }

  /** The cafe as handleResponse reads it, with its players ("ava") when withPlayers is set. */
  private Hashtable cafeTable(Hashtable cafe, boolean withPlayers) {
    int sc = points(cafe);
    int le = 1;
    while (le <= STARS.length && sc >= STARS[le - 1]) {
      le++;
    }
    Vector members = (Vector) cafe.get("members");
    Hashtable out = table(new Object[] {"cafeid", cafe.get("cafeid"), "name", cafe.get("name"),
        "passcode", cafe.get("passcode"), "pr", table(new Object[] {"sc", new Integer(sc), "le", new Integer(le),
        "nt", new Integer(members.size() - 1)})});
    Vector ava = new Vector();
    for (int i = 0; i < members.size(); i++) {
      Hashtable a = (Hashtable) accounts.get(members.elementAt(i));
      if (!((Hashtable) a.get("props")).isEmpty()) { // a player without an avatar is not shown
        ava.addElement(table(new Object[] {"name", a.get("un"), "props", props(a), "inv", a.get("inv")}));
      }
    }
    if (withPlayers) {
      out.put("ava", ava);
    }
    return out;
  }

  /** The avatar as the game sent it, with the points reported so far ("scr"). */
  private static Hashtable props(Hashtable a) {
    Hashtable props = (Hashtable) ((Hashtable) a.get("props")).clone();
    props.put("scr", a.get("scr"));
    return props;
  }

  /**
   * Columns rank, name and points of the best maxtop players and of up to maxadj around the asking
   * player a, as parseTables reads them.
   */
  private Hashtable leaderBoard(Hashtable board, Object tok, int maxtop, int maxadj) {
    Vector order = new Vector();
    for (Enumeration e = board.keys(); e.hasMoreElements();) {
      Object p = e.nextElement();
      int i = 0;
      while (i < order.size() && ((Integer) board.get(order.elementAt(i))).intValue() >= ((Integer) board.get(p)).intValue()) {
        i++;
      }
      order.insertElementAt(p, i);
    }
    int me = order.indexOf(tok);
    Vector rows = new Vector();
    for (int i = 0; i < order.size(); i++) {
      if (i < maxtop || (me >= 0 && Math.abs(i - me) <= maxadj / 2)) {
        rows.addElement(new Integer(i));
      }
    }
    Integer[] rank = new Integer[rows.size()];
    String[] name = new String[rows.size()];
    Integer[] score = new Integer[rows.size()];
    for (int r = 0; r < rank.length; r++) {
      int i = ((Integer) rows.elementAt(r)).intValue();
      rank[r] = new Integer(i + 1);
      name[r] = (String) ((Hashtable) accounts.get(order.elementAt(i))).get("un");
      score[r] = (Integer) board.get(order.elementAt(i));
    }
    Vector columns = new Vector();
    columns.addElement(table(new Object[] {"rank", rank}));
    columns.addElement(table(new Object[] {"name", name}));
    columns.addElement(table(new Object[] {"score", score}));
    return table(new Object[] {"cols", new Integer(3), "rows", new Integer(rank.length), "table", columns});
  }

  private static Hashtable table(Object[] keysAndValues) {
    Hashtable t = new Hashtable();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      t.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return t;
  }

  /** Reads a table: a leading byte, an entry count, then per entry a key, a type byte and the value. */
  private static Hashtable read(DataInputStream in) throws IOException {
    Hashtable t = new Hashtable();
    in.readByte();
    for (int n = in.readInt(); n > 0; n--) {
      String key = in.readUTF();
      t.put(key, readValue(in, in.readByte()));
    }
    return t;
  }

  private static Object readValue(DataInputStream in, int type) throws IOException {
    switch (type) {
      case 1: return new Byte(in.readByte());
      case 2: return new Integer(in.readInt());
      case 3: return new Long(in.readLong());
      case 4: return new Short(in.readShort());
      case 5: return new Boolean(in.readBoolean());
      case 6: return in.readUTF();
      case 14:
        in.readInt(); // the length of the nested table, read whole anyway
        return read(in);
      case 15:
        Vector v = new Vector();
        for (int n = in.readInt(); n > 0; n--) {
          in.readInt();
          v.addElement(read(in));
        }
        return v;
      default:
        if (type < 7 || type > 12) {
          throw new IOException("type " + type);
        }
        Object[] a = (Object[]) Array.newInstance(TYPES[type - 6], in.readInt());
        for (int i = 0; i < a.length; i++) {
          a[i] = readValue(in, type - 6);
        }
        return a;
    }
  }

  private static byte[] encode(Hashtable t) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(1);
    out.writeInt(t.size());
    for (Enumeration e = t.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      out.writeUTF((String) key);
      writeValue(out, t.get(key));
    }
    return bytes.toByteArray();
  }

  private static void writeValue(DataOutputStream out, Object value) throws IOException {
    int type = value.getClass().isArray() ? 6 + typeOf(value.getClass().getComponentType()) : typeOf(value.getClass());
    out.writeByte(type);
    if (type == 14) {
      writeTable(out, (Hashtable) value);
    } else if (type == 15) {
      Vector v = (Vector) value;
      out.writeInt(v.size());
      for (int i = 0; i < v.size(); i++) {
        writeTable(out, (Hashtable) v.elementAt(i));
      }
    } else if (type > 6) {
      Object[] a = (Object[]) value;
      out.writeInt(a.length);
      for (int i = 0; i < a.length; i++) {
        writeItem(out, type - 6, a[i]);
      }
    } else {
      writeItem(out, type, value);
    }
  }

  /** A nested table, after its length. */
  private static void writeTable(DataOutputStream out, Hashtable t) throws IOException {
    byte[] nested = encode(t);
    out.writeInt(nested.length);
    out.write(nested);
  }

  private static void writeItem(DataOutputStream out, int type, Object value) throws IOException {
    switch (type) {
      case 1: out.writeByte(((Byte) value).byteValue()); break;
      case 2: out.writeInt(((Integer) value).intValue()); break;
      case 3: out.writeLong(((Long) value).longValue()); break;
      case 4: out.writeShort(((Short) value).shortValue()); break;
      case 5: out.writeBoolean(((Boolean) value).booleanValue()); break;
      default: out.writeUTF((String) value); break;
    }
  }

  private static int typeOf(Class c) {
    return c == Hashtable.class ? 14 : c == Vector.class ? 15 : java.util.Arrays.asList(TYPES).indexOf(c);
  }
}
