/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120, javax.wireless.messaging), which no
 * registry serves: the connection Connector.open("sms://number") answers.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
