package elsarex;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class UrlInputBox extends TextBox implements CommandListener
{
	private ElsaRex owner;
	
	
	public UrlInputBox(ElsaRex elsaRex)
	{
		super(Labels.urlTitle, "http://", 50, TextField.URL);
		owner = elsaRex;
		setCommandListener(this);
		addCommand(new Command(Labels.ok, Command.OK, 1));
		addCommand(new Command(Labels.back, Command.BACK, 99));
	}
	
	
	public final void commandAction(Command c, Displayable s)
	{
		int type = c.getCommandType();
		if(type == Command.BACK)
			owner.resumeScreen();
		else if(type == Command.OK)
		{
			String url = getString();
			// Empty input shows an info alert that returns to this box.
			if(url == null || url.length() <= 0)
				owner.showAlert(Labels.inputEmpty, s, AlertType.INFO);
			else
			{
				try
				{
					// Any exception from the request shows an error alert and leaves the box open.
					owner.platformRequest(url);
				}
				catch(Exception e)
				{
					owner.showAlert(Labels.urlOpenFailed, s, AlertType.ERROR);
				}
			}
		}
	}
	
}
