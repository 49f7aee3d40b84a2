package org.microemu.cldc.sms;

import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Stand-in for the phone's SMS service. MicroEmulator's Connector opens "sms://..." with the class
 * org.microemu.cldc.sms.Connection; this one comes before microemu-jsr-120's empty one on the
 * classpath. It sends nothing: each text message sent is printed on standard output and kept in
 * {@link #sent}.
 */
public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection {
  /** Every message sent since start, as String[] {number, text}. */
  public static final Vector sent = new Vector();

  public javax.microedition.io.Connection open(String name) {
    return this;
  }

  public Message newMessage(String type) {
    return new Text();
  }

  public void send(Message message) {
    Text m = (Text) message;
    sent.addElement(new String[] {m.number, m.text});
    System.out.println("SMS to " + m.number + ": " + m.text);
  }

  public void close() {
  }

  // The rest is what the interfaces ask for; the game does not call it.

  public Message newMessage(String type, String address) {
    return null;
  }

  public int numberOfSegments(Message message) {
    return 0;
  }

  public Message receive() {
    return null;
  }

  public void setMessageListener(MessageListener listener) {
  }

  /** A text message; the number is its address without "sms://". */
  static final class Text implements TextMessage {
    String number;
    String text;

    public void setAddress(String address) {
      number = address.substring(address.indexOf("://") + 3);
    }

    public void setPayloadText(String data) {
      text = data;
    }

    // The rest is what the interface asks for; the game does not call it.

    public String getAddress() {
      return null;
    }

    public Date getTimestamp() {
      return null;
    }

    /**
     * Gives null even after setPayloadText, unlike JSR 120, where it returns the text that was
     * set.
     */
    public String getPayloadText() {
      return null;
    }
  }
}
