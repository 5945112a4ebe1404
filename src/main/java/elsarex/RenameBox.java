/*
 * Lets the user edit the name of a file or folder in a text box limited to 60 characters,
 * prefilled with the old name. OK renames the file through FileUtils. Folder paths get a trailing
 * "/", and on success the owner browser's cache gains the new name and drops the old one, then
 * refreshes. BACK returns to the screen given as back.
 */
package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final class RenameBox extends TextBox implements CommandListener
{
	private MIDlet midlet;
	private Displayable back;
	private String folder, oldName;
	private boolean isDir;
	
	private FileBrowser2 owner;
	
	public RenameBox(FileBrowser2 owner, MIDlet midlet, Displayable back,
										String folder, String oldName, boolean isDir)
	{
		super(Labels.renameTitle, "", 60, TextField.ANY);
		
		this.owner = owner;
		this.midlet = midlet;
		this.back = back;
		this.folder = folder;
		this.oldName = oldName;
		this.isDir = isDir;
		
		setString(oldName);
		
		setCommandListener(this);
		addCommand(new Command(Labels.ok, Command.OK, 1));
		addCommand(new Command(Labels.back, Command.BACK, 99));
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.BACK)
		{
			Display.getDisplay(midlet).setCurrent(back);
		}
		
		if (c.getCommandType() == Command.OK)
		{
			String newName = getString();
			
			if (oldName.equals(newName))
			{
				// Passing this as the return screen leaves the user in the box to keep editing.
				FileBrowser2.showErrorFrom(owner, Labels.nameUnchanged, this);
				return;
			}
			
			boolean succeeded = FileUtils.renameFile(folder + oldName + (isDir ? "/" : ""),
																								folder + newName + (isDir ? "/" : ""));
			
			if (succeeded)
			{
				// The trailing "/" marks a folder, so cache entries must carry the same suffix
				// that was used for the rename.
				FileBrowser2.addCachedItemFrom(owner, folder, newName + (isDir ? "/" : ""));
				FileBrowser2.removeCachedItemFrom(owner, folder, oldName + (isDir ? "/" : ""));
			}
			else
			{
				String msg = Labels.renameFailed;
				msg += "\n" + Labels.oldNameLabel;
				msg += oldName;
				msg += "\n" + Labels.newNameLabel;
				msg += newName;
				// The failure message returns to back instead of this box, listing the old and new
				// names on separate lines.
				FileBrowser2.showErrorFrom(owner, msg, back);
			}
			
			FileBrowser2.refreshItemsFrom(owner);
		}
	}
}
