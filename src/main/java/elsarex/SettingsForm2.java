package elsarex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Lyrics settings form. Subtitle and sound choices are stored in the player as bit masks.
 */
public final class SettingsForm2 extends Form implements CommandListener {

	private Command okCommand;
	private Command cancelCommand;
	private ChoiceGroup subtitleOptions;
	private ChoiceGroup soundOptions;
	private ChoiceGroup extraOptions;
	private ElsaRex app;         // 应用程序引用，用于切换界面

	/**
	 * 歌词设置界面。
	 */
	public SettingsForm2(ElsaRex app) {
		super("");
		this.app = app;
		setCommandListener(this);

		okCommand = new Command(Strings.select, Command.ITEM, 1);
		addCommand(okCommand);

		cancelCommand = new Command(Strings.cancel, Command.BACK, 3);
		addCommand(cancelCommand);

		append(Strings.lrcFoldersLabel);
		subtitleOptions = new ChoiceGroup("", Choice.MULTIPLE);
		subtitleOptions.append(Strings.songFolderOption, null);
		subtitleOptions.append(this.app.getLyricsPath(), null);
		subtitleOptions.append(this.app.getAltLyricsPath(), null);
		append(subtitleOptions);


		append(Strings.lrdFoldersLabel);
		soundOptions = new ChoiceGroup("", Choice.MULTIPLE);
		soundOptions.append(this.app.getLyricsPath(), null);
		soundOptions.append(this.app.getAltLyricsPath(), null);
		append(soundOptions);

		extraOptions = new ChoiceGroup(Strings.titleArtistLabel, Choice.MULTIPLE);
		extraOptions.append(Strings.titleArtistOn, null);
		append(extraOptions);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			boolean showCnCaption = subtitleOptions.isSelected(0);
			boolean showEnCaption = subtitleOptions.isSelected(1);

			boolean showHkCaption = false;
			// Subtitle bits: 1 for the first option, 2 for the second, 4 for the third; first plus
			// third gives 5. The third bit is read only when that option exists.
			if (subtitleOptions.size() > 2) {
				showHkCaption = subtitleOptions.isSelected(2);
			}
			app.playerScreen.setLrcSources(
					(showHkCaption ? 4 : 0) +
					(showEnCaption ? 2 : 0) +
					(showCnCaption ? 1 : 0));

			boolean showCnSound = soundOptions.isSelected(0);
			boolean showEnSound = false;
			if (soundOptions.size() > 1) {
				showEnSound = soundOptions.isSelected(1);
			}
			// Sound bits: 1 for the first option, 2 for the second, so both together give 3.
			app.playerScreen.setLrdSources(
					(showEnSound ? 2 : 0) +
					(showCnSound ? 1 : 0));
			boolean extra = extraOptions.isSelected(0);
			app.playerScreen.setTitleShown(extra);
		}
		app.resumeScreen();
	}

	public final void loadSettings() {
		this.setTitle(Strings.lyricsSettingsTitle);
		int selectedSubOpts = app.playerScreen.getLrcSources();
		// Uses the same bit layout as commandAction, so saved values show up as the same
		// checkboxes.
		subtitleOptions.setSelectedIndex(0, (selectedSubOpts & 1) != 0);
		subtitleOptions.setSelectedIndex(1, (selectedSubOpts & 2) != 0);
		if (subtitleOptions.size() > 2) {
			subtitleOptions.setSelectedIndex(2, (selectedSubOpts & 4) != 0);
		}

		int selectedSoundOpts = app.playerScreen.getLrdSources();
		soundOptions.setSelectedIndex(0, (selectedSoundOpts&1) != 0);
		if (soundOptions.size() > 1) {
			soundOptions.setSelectedIndex(1, (selectedSoundOpts&2) != 0);
		}

		boolean extra = app.playerScreen.isTitleShown();
		extraOptions.setSelectedIndex(0, extra);
	}
}
