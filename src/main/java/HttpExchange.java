/*
 * Serializes a table of named values into a typed binary body, POSTs it over an HttpConnection,
 * and decodes the binary response back into a Hashtable. The constructor attaches any cookies
 * remembered for the current domain, setRequestValues supplies the payload while status is 0, run
 * performs the whole round trip and moves status through 1 to 2 on success or to 3 on failure, and
 * getResponseValues returns the decoded table only once status is 2. encode and decode mirror each
 * other and recurse for nested tables and for vectors of tables, with typeCodeOf choosing the tag
 * written before each value. The version, language and cookie state are static and shared by all
 * exchanges.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

// Class to handle client / server serialization
public final class HttpExchange implements Runnable {
    // type codes written in front of each serialized value
    private static final byte TYPE_BYTE = 1;
    private static final byte TYPE_INTEGER = 2;
    private static final byte TYPE_LONG = 3;
    private static final byte TYPE_SHORT = 4;
    private static final byte TYPE_BOOL = 5;
    private static final byte TYPE_STRING = 6;
    private static final byte TYPE_BYTE_ARRAY = 7;
    private static final byte TYPE_INTEGER_ARRAY = 8;
    private static final byte TYPE_LONG_ARRAY = 9;
    private static final byte TYPE_SHORT_ARRAY = 10;
    private static final byte TYPE_BOOL_ARRAY = 11;
    private static final byte TYPE_STRING_ARRAY = 12;
    /**
     * A nested Hashtable, sent as an int byte length followed by its own encoding.
     */
    private static final byte TYPE_RECORDED_DATA = 14;
    /**
     * A Vector whose elements are each encoded as a length-prefixed Hashtable.
     */
    private static final byte TYPE_DATA_VECTOR = 15;
    /**
     * Given to any class not matched in typeCodeOf; encode writes only this tag and no payload
     * after it.
     */
    private static final byte TYPE_RAW_DATA = 16;

    private static final Class byteClass = new Byte((byte)0).getClass();
    private static final Class integerClass = new Integer(0).getClass();
    private static final Class longClass = new Long(0L).getClass();
    private static final Class shortClass = new Short((short)0).getClass();
    private static final Class booleanClass = new Boolean(false).getClass();
    private static final Class stringClass = new String("").getClass();

    /**
     * Boxed arrays only: a primitive array such as byte[] or int[] does not match these classes
     * and is tagged TYPE_RAW_DATA.
     */
    private static final Class byteArrayClass = (new Byte[0]).getClass();
    private static final Class integerArrayClass = (new Integer[0]).getClass();
    private static final Class longArrayClass = (new Long[0]).getClass();
    private static final Class shortArrayClass = (new Short[0]).getClass();
    private static final Class booleanArrayClass = (new Boolean[0]).getClass();
    private static final Class stringArrayClass = (new String[0]).getClass();
    /**
     * Matched by exact class in typeCodeOf, so a subclass of Hashtable or Vector is also tagged
     * TYPE_RAW_DATA.
     */
    private static final Class hashtableClass = (new Hashtable()).getClass();
    private static final Class vectorClass = (new Vector()).getClass();

    public HttpConnection connection = null;
    public DataOutputStream outputStream = null;
    public DataInputStream inputStream = null;
    private Hashtable responseValues = null;
    private Hashtable requestValues = null;
    /**
     * 0 before run, 1 while the response is being read, 2 after a completed round trip, 3 after
     * any failure; setRequestValues and getResponseValues both gate on it.
     */
    public int status = 0;
    /**
     * Filled by initStatics, which the constructor calls when no exchange has initialized them
     * yet.
     */
    public static int protocolVersion;
    public static int clientVersion;
    public static int appId;
    public static String language;
    public static String countryCode;
    private static boolean initialized = false;
    /**
     * Checked once in run, just before the response is decoded; setting it after that point does
     * not stop a decode already under way.
     */
    private boolean cancelled;
    /**
     * Maps an upper-cased domain to its cookie table; the constructor hands that same table to
     * later exchanges for the domain, so cookies they receive are added to it directly.
     */
    private static Hashtable cookieJar = new Hashtable();
    private Hashtable cookies;
    /**
     * Must be set before any exchange is constructed, because the constructor and storeCookies
     * both call toUpperCase on it.
     */
    public static String domain;

    public HttpExchange (HttpConnection connection,
            DataOutputStream outputStream,
            DataInputStream inputStream) {

        this.connection = connection;
        this.outputStream = outputStream;
        this.inputStream = inputStream;

        if ( ! initialized ) { initStatics(); }

        cookies = (Hashtable)cookieJar.get(domain.toUpperCase());
        if (cookies != null) {
            String cookieHeader = "";
            Enumeration keys = cookies.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // Each pair becomes name=value followed by ';', so a table holding sid=abc and
                // lang=en gives a header such as sid=abc;lang=en; in enumeration order.
                cookieHeader += key + "=" +
                       cookies.get(key) + ";";
            }
            if (cookieHeader.length() > 0) {
                try {
                    this.connection.setRequestProperty("Cookie", cookieHeader);
                } catch (java.io.IOException ioe) {}
            }
        } else {
            // No cookies yet for this domain: start an empty table that storeCookies fills and
            // files under the domain.
            cookies = new Hashtable();
        }
        responseValues = new Hashtable();
        requestValues = new Hashtable();
    }

    /**
     * Reads the protocol and client versions as decimal integers, so a non-numeric device property
     * makes parseInt throw out of the constructor. The device language "xx" is reported as "en".
     * The country comes from the MIDlet-CountryCode application property, then the
     * microedition-locale system property, and is "US" when both are null.
     */
    public static void initStatics() {
        protocolVersion = Integer.parseInt(Device.getProperty(2));
        clientVersion = Integer.parseInt(Device.getProperty(1));
        appId = Integer.parseInt("1016");
        if (Device.getLanguage().equals("xx")) {
            language = "en";
        } else {
            language = Device.getLanguage();
        }
	String country;
	if ((country = AppMidlet.getInstance().getAppProperty("MIDlet-CountryCode")) == null) {
	    if ((country = System.getProperty("microedition-locale")) == null) {
		country = "US";
	    }
	}
	countryCode = country;
        initialized = true;
    }

    // Convert from a Hashtable to a byte array for use in a DataOutputStream
    private byte[] encode(Hashtable requestValues) {
        // Writes the format decode reads: a version byte of 1, an int entry count, then for each
        // entry a UTF key, a one-byte type tag and its payload. Arrays carry an int length and
        // then their elements. Any exception, such as a key that is not a String, makes the whole
        // call return null rather than partial bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // For a table holding only "n" mapped to Integer 7, the output is 01, then 00 00 00
            // 01, the UTF key 00 01 6E, tag 02 and 00 00 00 07, which is thirteen bytes in all.
            dos.writeByte(1);
            dos.writeInt(requestValues.size());
            Object key;
            Object value;
            Enumeration keys = requestValues.keys();
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                dos.writeUTF((String)key);
                value = requestValues.get(key);
                byte type = typeCodeOf(value);
                dos.writeByte(type);
                switch (type) {
                    case TYPE_BYTE:
                        dos.writeByte(((Byte)value).byteValue());
                        break;
                    case TYPE_INTEGER:
                        dos.writeInt(((Integer)value).intValue());
                        break;
                    case TYPE_LONG:
                        dos.writeLong(((Long)value).longValue());
                        break;
                    case TYPE_SHORT:
                        dos.writeShort(((Short)value).shortValue());
                        break;
                    case TYPE_BOOL:
                        dos.writeBoolean(((Boolean)value).booleanValue());
                        break;
                    case TYPE_STRING:
                        if (value == null) {
                            dos.writeUTF("");
                        } else {
                            dos.writeUTF((String)value);
                        }
                        break;
                    case TYPE_BYTE_ARRAY:
                        Byte[] bytes = (Byte[])value;
                        dos.writeInt(bytes.length);
                        for (int j = 0; j < bytes.length; j++) { dos.writeByte(bytes[j].byteValue()); }
                        break;
                    case TYPE_INTEGER_ARRAY:
                        Integer[] ints = (Integer[])value;
                        dos.writeInt(ints.length);
                        for (int j = 0; j < ints.length; j++) { dos.writeInt(ints[j].intValue()); }
                        break;
                    case TYPE_LONG_ARRAY:
                        Long[] longs = (Long[])value;
                        dos.writeInt(longs.length);
                        for (int j = 0; j < longs.length; j++) { dos.writeLong(longs[j].longValue()); }
                        break;
                    case TYPE_SHORT_ARRAY:
                        Short[] shorts = (Short[])value;
                        dos.writeInt(shorts.length);
                        for (int j = 0; j < shorts.length; j++) { dos.writeShort(shorts[j].shortValue()); }
                        break;
                    case TYPE_BOOL_ARRAY:
                        Boolean[] bools = (Boolean[])value;
                        dos.writeInt(bools.length);
                        for (int j = 0; j < bools.length; j++) { dos.writeBoolean(bools[j].booleanValue()); }
                        break;
                    case TYPE_STRING_ARRAY:
                        String[] strings = (String[])value;
                        dos.writeInt(strings.length);
                        for (int j = 0; j < strings.length; j++) { dos.writeUTF(strings[j]); }
                        break;
                    case TYPE_RECORDED_DATA:
                        // The inner table is encoded on its own first, so its byte length can be
                        // written ahead of it; if that inner encoding returns null, the resulting
                        // exception makes this outer call return null as well.
                        byte[] recordBytes = encode((Hashtable)value);
                        dos.writeInt(recordBytes.length);
                        for (int j = 0; j < recordBytes.length; j++) { dos.writeByte(recordBytes[j]); }
                        break;
                    case TYPE_DATA_VECTOR:
                        Vector vector = (Vector)value;
                        // Element count, then each element as its own length-prefixed encoding;
                        // every element must be a Hashtable, or the cast fails and encode returns
                        // null.
                        dos.writeInt(vector.size());
                        for (int j = 0; j < vector.size(); j++) {
                            byte[] vectorBytes = encode((Hashtable)vector.elementAt(j));
                            dos.writeInt(vectorBytes.length);
                            for (int k = 0; k < vectorBytes.length; k++) { dos.writeByte(vectorBytes[k]); }
                        }
                        break;
                    // TYPE_RAW_DATA lands here, so only the tag is written.
                    default:
                        break;
                }
            }
            // Closing flushes the DataOutputStream, so toByteArray below sees every byte.
            dos.close();
        } catch (Exception e) {
	    return null;
        }
        byte[] returnable = baos.toByteArray();
        return returnable;
    }

    /**
     * Compares the exact runtime class against each known class in turn; anything unmatched,
     * including subclasses and primitive arrays, gets TYPE_RAW_DATA. A null argument throws
     * NullPointerException from getClass.
     */
    public static byte typeCodeOf(Object obj) {
        Class clazz = obj.getClass();
        byte returnable;
        if (clazz.equals(byteClass)) {
            returnable = TYPE_BYTE;
        } else if (clazz.equals(integerClass)) {
            returnable = TYPE_INTEGER;
        } else if (clazz.equals(longClass)) {
            returnable = TYPE_LONG;
        } else if (clazz.equals(shortClass)) {
            returnable = TYPE_SHORT;
        } else if (clazz.equals(booleanClass)) {
            returnable = TYPE_BOOL;
        } else if (clazz.equals(stringClass)) {
            returnable = TYPE_STRING;
        } else if (clazz.equals(byteArrayClass)) {
            returnable = TYPE_BYTE_ARRAY;
        } else if (clazz.equals(integerArrayClass)) {
            returnable = TYPE_INTEGER_ARRAY;
        } else if (clazz.equals(longArrayClass)) {
            returnable = TYPE_LONG_ARRAY;
        } else if (clazz.equals(shortArrayClass)) {
            returnable = TYPE_SHORT_ARRAY;
        } else if (clazz.equals(booleanArrayClass)) {
            returnable = TYPE_BOOL_ARRAY;
        } else if (clazz.equals(stringArrayClass)) {
            returnable = TYPE_STRING_ARRAY;
        } else if (clazz.equals(hashtableClass)) {
            returnable = TYPE_RECORDED_DATA;
        } else if (clazz.equals(vectorClass)) {
            returnable = TYPE_DATA_VECTOR;
        } else {
            returnable = TYPE_RAW_DATA;
        }
        return returnable;
    }

    // Convert data read from a DataInputStream back into a Hashtable
    private Hashtable decode(DataInputStream input) {
        // Reads the format that encode writes. Any read error or malformed data stops decoding,
        // and the entries already read are returned, so a truncated response yields a partial
        // table instead of an exception.
        Hashtable returnable = new Hashtable();
        try {
            input.available();
            // Version byte, read and discarded without checking.
            input.readByte();
            int numRecords = input.readInt();
            for (int x = 0; x < numRecords; x++) {
                String key = input.readUTF();
                byte dataType = input.readByte();
                Object newObject = null;
                switch (dataType) {
                    case TYPE_BYTE:
                        newObject = new Byte(input.readByte());
                        break;
                    case TYPE_INTEGER:
                        newObject = new Integer(input.readInt());
                        break;
                    case TYPE_LONG:
                        newObject = new Long(input.readLong());
                        break;
                    case TYPE_SHORT:
                        newObject = new Short(input.readShort());
                        break;
                    case TYPE_BOOL:
                        newObject = new Boolean(input.readBoolean());
                        break;
                    case TYPE_STRING:
                        newObject = input.readUTF();
                        break;
                    case TYPE_BYTE_ARRAY:
                        // readCount rejects a negative length before the loop; the items are
                        // gathered in a Vector and then copied into the same boxed array type that
                        // encode accepts.
                        int byteCount = readCount(input);
                        Vector byteItems = new Vector();
                        for (int y = 0; y < byteCount; y++) {
                             byteItems.addElement(new Byte(input.readByte()));
                        }
                        Byte[] byteArr = new Byte[byteItems.size()];
                        byteItems.copyInto(byteArr);
                        newObject = byteArr;
                        break;
                    case TYPE_INTEGER_ARRAY:
                        int intCount = readCount(input);
                        Vector intItems = new Vector();
                        for (int y = 0; y < intCount; y++) {
                             intItems.addElement(new Integer(input.readInt()));
                        }
                        Integer[] intArr = new Integer[intItems.size()];
                        intItems.copyInto(intArr);
                        newObject = intArr;
                        break;
                    case TYPE_LONG_ARRAY:
                        int longCount = readCount(input);
                        Vector longItems = new Vector();
                        for (int y = 0; y < longCount; y++) {
                             longItems.addElement(new Long(input.readLong()));
                        }
                        Long[] longArr = new Long[longItems.size()];
                        longItems.copyInto(longArr);
                        newObject = longArr;
                        break;
                    case TYPE_SHORT_ARRAY:
                        int shortCount = readCount(input);
                        Vector shortItems = new Vector();
                        for (int y = 0; y < shortCount; y++) {
                             shortItems.addElement(new Short(input.readShort()));
                        }
                        Short[] shortArr = new Short[shortItems.size()];
                        shortItems.copyInto(shortArr);
                        newObject = shortArr;
                        break;
                    case TYPE_BOOL_ARRAY:
                        int boolCount = readCount(input);
                        Vector boolItems = new Vector();
                        for (int y = 0; y < boolCount; y++) {
                             boolItems.addElement(new Boolean(input.readBoolean()));
                        }
                        Boolean[] boolArr = new Boolean[boolItems.size()];
                        boolItems.copyInto(boolArr);
                        newObject = boolArr;
                        break;
                    case TYPE_STRING_ARRAY:
                        int stringCount = readCount(input);
                        Vector stringItems = new Vector();
                        for (int y = 0; y < stringCount; y++) {
                             stringItems.addElement(input.readUTF());
                        }
                        String[] stringArr = new String[stringItems.size()];
                        stringItems.copyInto(stringArr);
                        newObject = stringArr;
                        break;
                    case TYPE_RECORDED_DATA:
                        // The block length is read first and exactly that many bytes are taken off
                        // the stream, so the nested table is decoded from its own buffer and
                        // cannot read past it into the outer entries.
                        byte[] recordedData = readBlock(input, input.readInt());
                        ByteArrayInputStream bis = new ByteArrayInputStream(recordedData);
                        DataInputStream dis = new DataInputStream(bis);
                        newObject = decode(dis);
                        break;
                    case TYPE_DATA_VECTOR:
                        // Read without readCount, so a negative size skips the loop and yields an
                        // empty Vector.
                        int vectorSize = input.readInt();
                        Vector nVector = new Vector();
                        for (int y = 0; y < vectorSize; y++) {
                            byte[] byteData = readBlock(input, input.readInt());
                            ByteArrayInputStream itemBytes = new ByteArrayInputStream(byteData);
                            DataInputStream itemInput = new DataInputStream(itemBytes);
                            nVector.addElement(decode(itemInput));
                        }
                        newObject = nVector;
                        break;
                    default:
                        break;
                }
                returnable.put(key, newObject);
            }
        } catch (Exception e) {
        }
        return returnable;
    }

    /**
     * Reads an int element count; a negative count throws IOException, which ends decode with the
     * entries it already has.
     */
    private static int readCount(DataInputStream input) throws IOException {
        int count = input.readInt();
        if (count < 0) {
            throw new IOException();
        }
        return count;
    }

    /**
     * Returns exactly length bytes, reading at most 256 per call and looping over short reads; for
     * a length of 600 with full reads it takes 256, 256, then 88. A negative length throws
     * IOException, and an early end of stream throws EOFException.
     */
    private static byte[] readBlock(DataInputStream input, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        while (length > 0) {
            int n = input.read(buf, 0, Math.min(buf.length, length));
            if (n < 0) {
                throw new java.io.EOFException();
            }
            out.write(buf, 0, n);
            length -= n;
        }
        return out.toByteArray();
    }

    /**
     * Performs one blocking round trip and records the outcome in status; as a Runnable it can run
     * on a separate thread while callers poll status. It goes straight to status 2 only when
     * setRequestValues was given null. A failure while sending sets status 3, and a failure while
     * receiving also calls ServiceClient.flagError.
     */
    public final void run() {
        if (requestValues != null) {
            try {
                connection.setRequestMethod(HttpConnection.POST);
                // Same "xx" to "en" substitution as initStatics, applied here to the request
                // header.
                if (Device.getLanguage().equals("xx")) {
                    connection.setRequestProperty("Accept-Language", "en");
                } else {
                    connection.setRequestProperty("Accept-Language", Device.getLanguage());
                }
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // The body is encoded in full first, so Content-Length can be set before the
                // output stream is opened.
                byte[] data = encode(requestValues);
                connection.setRequestProperty("Content-Length", data.length+"");
                outputStream = connection.openDataOutputStream();
                outputStream.write(data);
            } catch (Exception e) {
                status = 3;
                return;
            }
            try {
                // 1 marks that the request was written and the response is now being read.
                status = 1;
                inputStream = connection.openDataInputStream();
                // A cancelled exchange still opens the response stream but leaves responseValues
                // null.
                if (!cancelled) {
                    responseValues = decode(inputStream);
                } else {
                    responseValues = null;
                }
                try { if (outputStream != null) outputStream.close(); } catch (Exception e) {}
                outputStream = null;
                try { if (inputStream != null) inputStream.close(); } catch (Exception e) {}
                inputStream = null;
                // Must run before the connection is closed and nulled, because it reads the
                // response headers from connection.
                storeCookies();
                try { if (connection != null) connection.close(); } catch (Exception e) {}
                connection = null;
            } catch (InterruptedIOException iioe) {
                ServiceClient.flagError();
                status = 3;
                return;
            } catch (Exception e3) {
                ServiceClient.flagError();
                status = 3;
                return;
            }
        }
        // Reached only after a full round trip, or when there was nothing to send.
        status = 2;
    }

    /**
     * Copies each Set-Cookie header's name and value into this exchange's cookie table, which the
     * next exchange for the same domain turns into a Cookie header. Attributes after the first ';'
     * are dropped, so "sid=abc; Path=/" becomes key sid with value abc.
     */
    private void storeCookies() {
	try {
	    int count = 0;
	    // When index 0 has a null key the scan starts at 1; after that it stops at the first null
	    // key.
	    if (connection.getHeaderFieldKey(count) == null) {
		count++;
	    }
	    while (connection.getHeaderFieldKey(count) != null) {
		String headerKey = connection.getHeaderFieldKey(count);
		String headerVal = connection.getHeaderField(count);
		// Header names are compared case-insensitively.
		if (headerKey.toLowerCase().equals("set-cookie")) {
		    int where;
		    if ((where = headerVal.indexOf(";")) == -1) {
			where = headerVal.length();
		    }
		    headerVal = headerVal.substring(0, where);
		    where = headerVal.indexOf("=");
		    // Splits at the first '=', so a value may itself contain '='.
		    cookies.put(headerVal.substring(0, where), headerVal.substring(where + 1));
		}
		count++;
	    }
	    // Only a non-empty table is filed, so a domain that never set a cookie gets no entry in
	    // the jar.
	    if (cookies.size() > 0) {
		// same key as the lookup in the constructor
		cookieJar.put(domain.toUpperCase(), cookies);
	    }
	} catch (IOException ioe) {
	}
    }

    /**
     * Accepted only before run starts; later calls are ignored.
     */
    public final void setRequestValues(Hashtable values) {
        if (status == 0) {
            requestValues = values;
        }
    }

    /**
     * Null until run has finished successfully, and still null for a cancelled exchange.
     */
    public final Hashtable getResponseValues() {
        if (status == 2) {
            return responseValues;
        }
        return null;
    }

    public final void cancel() {
        cancelled = true;
    }
}
