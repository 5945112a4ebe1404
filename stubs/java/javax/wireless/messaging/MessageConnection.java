/*
 * Stand-in for the JSR-120 (Wireless Messaging API) MessageConnection interface, which no package
 * registry serves. It holds only what ElsaRex's SmsForm uses; see README.md, "Stand-ins".
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
