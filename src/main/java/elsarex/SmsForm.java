/*
 * Sends a text as an SMS to a number the user types. setContent supplies the text and a prefilled
 * number and shows the text length. OK checks that the number is not empty, calls sendSms through
 * the Wireless Messaging API, then reports success or failure in an alert over this form. BACK
 * hands control back through showSmsText.
 */
package elsarex;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsForm extends Form implements CommandListener {
    private ElsaRex elsaRex;
    /**
     * Set only by setContent; OK sends whatever text was stored last.
     */
    private String lyricText;
    private TextField phoneField;
    private StringItem countItem;	
	
	public SmsForm(ElsaRex midlet) {
		super(Texts.smsTitle);
		this.elsaRex = midlet;
		
		setCommandListener(this);

		addCommand (new Command(Texts.okLabel, Command.OK, 1));
		addCommand (new Command(Texts.backLabel, Command.BACK, 98));

		phoneField = new TextField (Texts.phoneLabel, "", 30, TextField.PHONENUMBER);
		append (phoneField);
		
		countItem = new StringItem (Texts.countLabel, "");
		append (countItem);
				
		append (Texts.smsHint);
	}
	
	public final void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.OK) {
			// An empty number shows an alert and sends nothing. A failed send says so.
			if (phoneField.getString().equals ("")) {
				elsaRex.showAlert (
					Texts.phoneEmptyMsg, s, AlertType.INFO);
			}
			else {
				if (sendSms (phoneField.getString(), lyricText) == true) {
					elsaRex.showAlert (
						Texts.smsSentMsg, s, AlertType.INFO);
				} else {
					elsaRex.showAlert (
						Labels.errOperation, s, AlertType.ERROR);
				}
			}
		}
		else if (c.getCommandType() == Command.BACK) {
			elsaRex.showSmsText (null);
		}
	}
	
	/**
	 * text must not be null, since its length is shown as the character count.
	 */
	public final void setContent(String text, String number) {
		lyricText = text;
		countItem.setText (String.valueOf (text.length()));
		phoneField.setString (number);
	}

	/**
	 * Returns true only if opening, creating and sending all complete. Any exception yields false,
	 * which the form shows as an error.
	 */
	private static boolean sendSms(String number, String text) {
		boolean result;
		MessageConnection connection;
		TextMessage msg;
		String url;
		connection = null;
		result = false;
		try {
			url = "sms://" + number;
			connection = (MessageConnection)Connector.open (url);
			// Asking for the "text" type yields a TextMessage, so the cast holds.
			msg = (TextMessage)connection.newMessage ("text");
			msg.setPayloadText (text);
			connection.send (msg);
			result = true;
		}
		catch (Exception e) {
		}
		finally {
			try {	
				// Closing runs even after a failed send; errors while closing are ignored and
				// leave result unchanged.
				if (connection != null) {
					connection.close();
				}
			}
			catch (Exception e) {
			}
		}
		return result;
	}
}
