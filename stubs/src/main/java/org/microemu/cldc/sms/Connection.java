// Stand-in for the phone's SMS (MicroEmulator has none): "sms://[number]:port", a message sent to a port goes to its receiver.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static final Hashtable inboxes = new Hashtable();

    private Vector inbox;

    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        int colon = name.lastIndexOf(':');
        if (colon <= name.indexOf("://")) {
            throw new IllegalArgumentException("no port in " + name);
        }
        Connection connection = new Connection();
        connection.inbox = inbox(name.substring(colon + 1));
        return connection;
    }

    private static synchronized Vector inbox(String port) {
        Vector inbox = (Vector) inboxes.get(port);
        if (inbox == null) {
            inbox = new Vector();
            inboxes.put(port, inbox);
        }
        return inbox;
    }

    /**
     * This stub ignores type and always makes a text message, whereas the Wireless Messaging API
     * makes a binary message for the binary type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    /**
     * The message goes to this connection's own port inbox, and its address is ignored, unlike the
     * Wireless Messaging API, which sends to the address set in the message.
     */
    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        synchronized (inbox) {
            inbox.addElement(msg);
            inbox.notifyAll();
        }
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException(e.getMessage());
                }
            }
            Message msg = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return msg;
        }
    }

    public void close() {
        closed = true;
        if (inbox != null) {
            synchronized (inbox) {
                inbox.notifyAll();
            }
        }
    }

    static class Text implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
