package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SearchBox extends TextBox implements CommandListener
{
	private ElsaRex owner;
	
	
	public SearchBox(ElsaRex elsaRex)
	{
		// Accepts up to 760 characters of any text and starts empty.
		super(Labels.enterTextTitle, "", 760, TextField.ANY);
		this.owner = elsaRex;
		setCommandListener(this);
		addCommand(new Command(Labels.smsCommand, Command.OK, 1));
		addCommand(new Command(Labels.back, Command.BACK, 98));
	}
	
	
	public final void commandAction(Command c, Displayable s)
	{
		// The entered text goes to showSmsForm with an empty second argument. Empty input is
		// passed on unchanged.
		if(c.getCommandType() == Command.OK)
			owner.showSmsForm(getString(), "");
		else if(c.getCommandType() == Command.BACK)
			owner.resumeScreen();
	}
	
}
