/*
 * Implicit list of 25 blank rows used to pick a lyrics time offset. The select command turns the
 * chosen row into an offset for ReaderCanvas, and either command then returns to the app screen.
 */
package elsarex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SelectionList extends List implements CommandListener {

	private Command selectCommand;
	private Command backCommand;
	private ElsaRex app;

	/**
	 * 歌词界面“设置偏移”子菜单。
	 */
	public SelectionList(ElsaRex app) {
		super("", List.IMPLICIT);
		this.app = app;
		setCommandListener(this);

		selectCommand = new Command(Strings.select, Command.SCREEN, 1);
		addCommand(selectCommand);

		backCommand = new Command(Strings.cancel, Command.BACK, 3);
		addCommand(backCommand);

		for (int i=0; i <= 24; i++) {
			append("", null);
		}
	}

	/**
	 * 监听菜单的按钮触发事件，如“选择”、“取消”。
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.SCREEN) {

			int selectedIndex = getSelectedIndex();
			// Rows 0 to 12 give offsets 0 to 12, rows 13 to 24 give -12 to -1: row 20 gives 20 -
			// 25 = -5.
			int newTimeOffset = selectedIndex <= 12 ? selectedIndex : selectedIndex - 25; // 以12为分界正向或负向偏移
			ReaderCanvas.setTimeOffset(newTimeOffset);

		}
		app.resumeScreen();
	}
}
