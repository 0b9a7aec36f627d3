/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120, javax.wireless.messaging), which no
 * registry serves: a message carrying text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
