/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120, javax.wireless.messaging), which no
 * registry serves: a message to be sent.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
