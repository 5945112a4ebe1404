/*
 * Form for choosing which folders are searched for .lrc and .lrd lyrics and whether title and
 * artist are shown. loadSettings sets the title and ticks the boxes from the masks and flag held
 * by app.playerScreen. On OK, commandAction packs the ticks back into masks and writes them to
 * playerScreen. Both commands then return to the app screen.
 */
package elsarex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Lyrics settings form. The .lrc and .lrd folder choices are stored in the player as bit masks.
 */
public final class SettingsForm2 extends Form implements CommandListener {

	private Command okCommand;
	private Command cancelCommand;
	private ChoiceGroup lrcFolders;
	private ChoiceGroup lrdFolders;
	private ChoiceGroup titleArtistGroup;
	private ElsaRex app;         // 应用程序引用，用于切换界面

	/**
	 * 歌词设置界面。
	 */
	public SettingsForm2(ElsaRex app) {
		super("");
		this.app = app;
		setCommandListener(this);

		// commandAction compares this object itself, so its ITEM type does not affect dispatch.
		okCommand = new Command(Strings.select, Command.ITEM, 1);
		addCommand(okCommand);

		cancelCommand = new Command(Strings.cancel, Command.BACK, 3);
		addCommand(cancelCommand);

		append(Strings.lrcFoldersLabel);
		lrcFolders = new ChoiceGroup("", Choice.MULTIPLE);
		lrcFolders.append(Strings.songFolderOption, null);
		// Folder labels are read once, here, so later path changes do not relabel the options.
		lrcFolders.append(this.app.getLyricsPath(), null);
		lrcFolders.append(this.app.getAltLyricsPath(), null);
		append(lrcFolders);


		append(Strings.lrdFoldersLabel);
		lrdFolders = new ChoiceGroup("", Choice.MULTIPLE);
		lrdFolders.append(this.app.getLyricsPath(), null);
		lrdFolders.append(this.app.getAltLyricsPath(), null);
		append(lrdFolders);

		titleArtistGroup = new ChoiceGroup(Strings.titleArtistLabel, Choice.MULTIPLE);
		titleArtistGroup.append(Strings.titleArtistOn, null);
		append(titleArtistGroup);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			boolean fromSongFolder = lrcFolders.isSelected(0);
			boolean fromLyricsFolder = lrcFolders.isSelected(1);

			boolean fromAltLyricsFolder = false;
			// .lrc folder bits: 1 for the first option, 2 for the second, 4 for the third; first
			// plus third gives 5. The third bit is read only when that option exists.
			if (lrcFolders.size() > 2) {
				fromAltLyricsFolder = lrcFolders.isSelected(2);
			}
			app.playerScreen.setLrcSources(
					(fromAltLyricsFolder ? 4 : 0) +
					(fromLyricsFolder ? 2 : 0) +
					(fromSongFolder ? 1 : 0));

			// Read without a size check, since this group has at least one option.
			boolean lrdFromLyricsFolder = lrdFolders.isSelected(0);
			boolean lrdFromAltLyricsFolder = false;
			if (lrdFolders.size() > 1) {
				lrdFromAltLyricsFolder = lrdFolders.isSelected(1);
			}
			// .lrd folder bits: 1 for the first option, 2 for the second, so both together give 3.
			app.playerScreen.setLrdSources(
					(lrdFromAltLyricsFolder ? 2 : 0) +
					(lrdFromLyricsFolder ? 1 : 0));
			boolean titleShown = titleArtistGroup.isSelected(0);
			app.playerScreen.setTitleShown(titleShown);
		}
		// Cancel skips every write, so the player keeps its previous settings.
		app.resumeScreen();
	}

	public final void loadSettings() {
		this.setTitle(Strings.lyricsSettingsTitle);
		int lrcSources = app.playerScreen.getLrcSources();
		// Each box follows its own bit: a mask of 5 ticks the first and third .lrc boxes and
		// clears the second.
		lrcFolders.setSelectedIndex(0, (lrcSources & 1) != 0);
		lrcFolders.setSelectedIndex(1, (lrcSources & 2) != 0);
		if (lrcFolders.size() > 2) {
			lrcFolders.setSelectedIndex(2, (lrcSources & 4) != 0);
		}

		int lrdSources = app.playerScreen.getLrdSources();
		// A mask of 2 ticks only the second .lrd box, when that box exists.
		lrdFolders.setSelectedIndex(0, (lrdSources&1) != 0);
		if (lrdFolders.size() > 1) {
			lrdFolders.setSelectedIndex(1, (lrdSources&2) != 0);
		}

		boolean titleShown = app.playerScreen.isTitleShown();
		titleArtistGroup.setSelectedIndex(0, titleShown);
	}
}
