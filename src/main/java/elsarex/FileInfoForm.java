/*
 * Shows a file or folder's path, editable name, size, modification time, writable and hidden flags
 * and free space, and saves edits. Save hands the name and flags to FileUtils.updateFileInfo; on
 * success a rename moves the entry in the owning browser's cache and refreshes its list, while
 * Back returns to the screen given as previous.
 */
package elsarex;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final class FileInfoForm extends Form implements CommandListener
{
	private MIDlet midlet;
	private Displayable previous;
	private FileInfo info;
	private TextField nameField;
	private ChoiceGroup optionsGroup;
	private FileBrowser2 owner;
	
	
	public FileInfoForm(FileBrowser2 owner, MIDlet loader, Displayable previous, FileInfo fileInfo)
	{
		super(fileInfo.isDirectory() ? Labels.folderInfoTitle : Labels.fileInfoTitle);
		this.owner = owner;
		this.midlet = loader;
		this.previous = previous;
		this.info = fileInfo;
		setCommandListener(this);
		addCommand(new Command(Labels.save, Command.OK, 1));
		addCommand(new Command(Labels.back, Command.BACK, 99));
		{
			String path = info.getParent();
			// Parent paths may start with '/', which is dropped for display.
			if(path.startsWith("/"))
				path = path.substring(1);
			append(new StringItem(info.isDirectory() ? Labels.folderPath : Labels.filePath, path));
		}
		{
			String name = info.getName();
			// Folder names carry a trailing '/', removed for editing and added back on save.
			if(name.endsWith("/"))
				name = name.substring(0, name.length() - 1);
			nameField = new TextField(info.isDirectory() ? Labels.folderName : Labels.fileName, name, 60, TextField.ANY);
			append(nameField);
		}
		{
			long size = info.getSize();
			append(new StringItem(info.isDirectory() ? Labels.folderSize : Labels.fileSize, FileBrowser2.formatSizeFrom(owner, size)));
		}
		{
			long timestamp = info.getModified();
			// 一天内的时分秒
			char[] clock = new char[8];
			// Time of day comes from the epoch value with no zone offset. Example: 3723000 ms is
			// 3723 s, shown as 01:02:03.
			long secondsOfDay = timestamp / 1000 % 86400;
			int hour = (int) (secondsOfDay / 3600 % 60);
			int minute = (int) (secondsOfDay / 60 % 60);
			int second = (int) (secondsOfDay % 60);
			clock[0] = (char) ('0' + hour / 10);
			clock[1] = (char) ('0' + hour % 10);
			clock[2] = ':';
			clock[3] = (char) ('0' + minute / 10);
			clock[4] = (char) ('0' + minute % 10);
			clock[5] = ':';
			clock[6] = (char) ('0' + second / 10);
			clock[7] = (char) ('0' + second % 10);
			String time = DisplayUtil.formatDate(timestamp);
			time += " ";
			time += String.valueOf(clock);
			append(new StringItem(Labels.modifiedTime, time));
		}
		{
			// commandAction reads the flags by index, so writable must stay at 0 and hidden at 1.
			optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			optionsGroup.append(Labels.writable, null);
			// Index 0 is "writable", so it shows the inverse of read-only.
			optionsGroup.setSelectedIndex(0, !info.isReadOnly());
			optionsGroup.append(Labels.hidden, null);
			optionsGroup.setSelectedIndex(1, info.isHidden());
			append(optionsGroup);
		}
		{
			long total = info.getTotalSize();
			long available = info.getFreeSize();
			String space = FileBrowser2.formatSizeFrom(owner, available) + "/" + FileBrowser2.formatSizeFrom(owner, total);
			append(new StringItem(Labels.freeSpace, space));
		}
	}
	
	
	public final void commandAction(Command c, Displayable s)
	{
		// BACK and OK are tested separately; a command of any other type does nothing.
		if(c.getCommandType() == Command.BACK)
			Display.getDisplay(midlet).setCurrent(previous);
		if(c.getCommandType() == Command.OK)
		{
			// The old parent and name are taken before the update so the cache entry can be found
			// under the old name.
			String oldPath = info.getParent();
			String oldName = info.getName();
			String newName = nameField.getString();
			// Readability stays as it was; the entry is writable exactly when "writable" is checked.
			boolean succeeded = FileUtils.updateFileInfo(info, newName, info.canRead(),
			                optionsGroup.isSelected(0), optionsGroup.isSelected(1));
			if(succeeded)
			{
				// Adding the folder's '/' makes the name match the cached form, so an unchanged
				// folder name skips the cache update.
				if(info.isDirectory())
					newName += "/";
				if(!newName.equals(oldName))
				{
					FileBrowser2.addCachedItemFrom(owner, oldPath, newName);
					FileBrowser2.removeCachedItemFrom(owner, oldPath, oldName);
					FileBrowser2.refreshItemsFrom(owner);
				}
				FileBrowser2.showTimedInfoFrom(owner, Labels.saved, previous);
			}
			else
			{
				// The error is given this form as its next screen, so the typed values stay for
				// another try.
				FileBrowser2.showErrorFrom(owner, Labels.saveFailed, this);
			}
		}
	}
	
}
