/*
 * Stand-in for a phone's SMS service: MicroEmulator opens "sms://" URLs through a class of this
 * name, and none is served. Each message sent is recorded, number and text, on standard output
 * and at the end of the outbox file ~/.microemulator/sms-outbox.txt; nothing is sent anywhere.
 * See README.md, "Stand-ins".
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private String number;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.number = name.substring(name.indexOf("://") + 3);
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) throws IOException {
		String line = "SMS to " + number + ": " + ((Text) msg).text;
		System.out.println(line);
		File outbox = new File(System.getProperty("user.home"), ".microemulator/sms-outbox.txt");
		outbox.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8")) {
			out.write(line + "\n");
		}
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
