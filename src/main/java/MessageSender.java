import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages through the Wireless Messaging API.
 */
public final class MessageSender
{
	/**
	 * Send a text message to a phone number.
	 * @param number The phone number to send the message to.
	 * @param text The text of the message.
	 * @throws SecurityException If the user or the device does not allow sending.
	 * @throws Exception If the message could not be sent.
	 */
	public static final void send(String number, String text) throws Exception
	{
		MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);

		try
		{
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
		}
		finally
		{
			connection.close();
		}
	}
}
