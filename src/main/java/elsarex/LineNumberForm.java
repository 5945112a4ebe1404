/*
 * Collects a line number in a numeric text field and, on OK, moves the reader canvas to it and
 * then shows the reader. An empty entry raises an info alert over this form instead, and BACK
 * returns through resumeScreen without moving.
 */
package elsarex;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
 * Asks for a line number and jumps there.
 */
public final class LineNumberForm extends Form implements CommandListener {
	private ReaderCanvas reader;
	private ElsaRex elsaRex;
	private TextField lineNumberField;

	public LineNumberForm(ElsaRex elsaRex, ReaderCanvas reader) {
		super(Texts.lineNumberTitle);
		this.elsaRex = elsaRex;
		this.reader = reader;
		setCommandListener(this);
		addCommand (new Command(Texts.okLabel, Command.OK, 1));
		addCommand (new Command(Texts.backLabel, Command.BACK, 2));
		lineNumberField = new TextField ("", "", 12, TextField.NUMERIC);
		append (lineNumberField);
	}

	public final void commandAction (Command cmd, Displayable s) {
		String text;
		if (cmd.getCommandType() == Command.OK) {
			text = lineNumberField.getString();
			if (text != null && text.length() > 0) {
				// Entered numbers start at 1 and gotoLine starts at 0, so "5" goes to 4. Text that
				// does not parse becomes 0, which gives -1.
				reader.gotoLine (parseIntOrZero(text) - 1);
				// Shown only after gotoLine, so the reader opens at the new position.
				elsaRex.showReaderAtCurrent();
			}
			else {
				elsaRex.showAlert 
				(
					Texts.invalidLineMsg,
					s,
					AlertType.INFO
				);
			}
		}
		else if (cmd.getCommandType() == Command.BACK) {	
			elsaRex.resumeScreen();
		}
	}

	/**
	 * Twelve digits fit the field but can exceed the int range, so 999999999999 makes parseInt
	 * throw and falls back to 0.
	 */
	private static int parseIntOrZero (String s) {
		int result;
		try {
			result = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}
}
