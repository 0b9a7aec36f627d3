/*
 * Stand-in for the phone network behind the Wireless Messaging API: MicroEmulator's Connector
 * opens "sms://number" through this class. Sending delivers nowhere; each message is recorded in
 * SENT as {number, text} and printed, so a test and a person can read what was sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static final Vector SENT = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return address;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String data) {
                text = data;
            }
        };
    }

    public void send(Message message) throws IOException {
        String number = address.substring("sms://".length());
        String text = ((TextMessage) message).getPayloadText();
        SENT.addElement(new String[] { number, text });
        System.out.println("SMS to " + number + ": " + text);
    }

    public void close() {
    }
}
