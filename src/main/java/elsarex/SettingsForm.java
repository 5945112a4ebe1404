/*
 * Edits options held by the midlet, the player screen and the reader canvas. The constructor
 * builds one choice group per option plus the commands. loadSettings copies the current values
 * into the groups, and OK reads every group back and pushes the values to their owners, mapping
 * list indices to milliseconds, seconds or flag bits. The index tables in commandAction and
 * loadSettings must stay in step with the entries appended in the constructor. The remaining
 * commands open further screens or set up storage folders.
 */
package elsarex;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form implements CommandListener 
{
	private ElsaRex elsaRex;
	private ReaderCanvas reader;
	private PlayerScreen player;
	
	private ChoiceGroup languageGroup;
	private ChoiceGroup askLanguageGroup;
	private ChoiceGroup backlightGroup;
	private ChoiceGroup autoScrollGroup;
	private ChoiceGroup linesGroup;
	private ChoiceGroup bookTextGroup;
	private ChoiceGroup pageTurnGroup;
	private ChoiceGroup seekStepGroup;
	private ChoiceGroup idleClockGroup;
	private ChoiceGroup wrapGroup;
	private ChoiceGroup repeatGroup;
	private ChoiceGroup sleepTimerGroup;
	private ChoiceGroup storageGroup;
	private ChoiceGroup numbersGroup;
	
	private Command okCommand;
	private Command backCommand;
	/**
	 * The ITEM commands are told apart by identity in commandAction, so they are kept as fields.
	 */
	private Command makeFoldersCommand;
	private Command screenOffCommand;
	private Command lyricsSettingsCommand;
	
	public SettingsForm(ElsaRex midlet, PlayerScreen owner, 
			ReaderCanvas reader) {
		super(Texts.settingsTitle);
		elsaRex = midlet;
		player = owner;
		this.reader = reader;
		
		setCommandListener(this);

		okCommand = new Command(Texts.okLabel, Command.OK, 1);
		addCommand(okCommand);
		lyricsSettingsCommand = new Command(Texts.lyricsSettingsLabel, Command.ITEM, 3);
		addCommand(lyricsSettingsCommand);
		screenOffCommand = new Command(Texts.screenOffLabel, Command.ITEM, 5);
		addCommand(screenOffCommand);
		makeFoldersCommand = new Command(Texts.makeFoldersLabel, Command.ITEM, 6);
		addCommand(makeFoldersCommand);
		backCommand = new Command(Texts.backLabel, Command.BACK, 98);
		addCommand(backCommand);

		languageGroup = new ChoiceGroup (Texts.languageTitle, ChoiceGroup.POPUP);
		// If languageNames holds fewer than languageCount entries, the exception is swallowed and
		// the list ends early; loadSettings checks its index against size() before selecting.
		try
		{
			for (int i = 0; i < Texts.languageCount; i++) {
				languageGroup.append(Texts.languageNames[i], null);
			}
		} catch (Exception e) {
		}
		append(languageGroup);

		askLanguageGroup = new ChoiceGroup (Texts.askLanguageTitle, ChoiceGroup.MULTIPLE);
		askLanguageGroup.append(Texts.askLanguageOn, null);
		append(askLanguageGroup);

		backlightGroup = new ChoiceGroup(Texts.backlightTitle, ChoiceGroup.MULTIPLE);
		backlightGroup.append(Texts.backlightOn, null);
		append(backlightGroup);

		autoScrollGroup = new ChoiceGroup(Texts.autoScrollTitle, ChoiceGroup.MULTIPLE);
		autoScrollGroup.append(Texts.autoScrollOn, null);
		append(autoScrollGroup);

		linesGroup = new ChoiceGroup (Texts.linesTitle, ChoiceGroup.POPUP);
			// Indices 0 to 3 stand for 4, 8, 12 and 16 lines; the player receives the index, not
			// the count.
			int[] lineCounts = {4, 8, 12, 16}; // Index < 4
			for (int i = 0; i < lineCounts.length; i++) {
				linesGroup.append (String.valueOf(lineCounts[i]) + Texts.linesSuffix, null);
			}
		append(linesGroup);

		bookTextGroup = new ChoiceGroup(Texts.bookTextTitle, ChoiceGroup.MULTIPLE);
		bookTextGroup.append(Texts.joinLinesOption, null);
		bookTextGroup.append(Texts.keepBlankLinesOption, null);
		bookTextGroup.append(Texts.pageAtATimeOption, null);
		append(bookTextGroup);

		pageTurnGroup = new ChoiceGroup(Texts.pageTurnTitle, ChoiceGroup.POPUP);
			pageTurnGroup.append (Texts.pageTurnOff, null);
			// Index 0 is off and index n is 2n seconds, giving entries 0 to 10; commandAction
			// multiplies the index by 2000 ms.
			for (int i = 2; i <= 20; i += 2) {
				pageTurnGroup.append (String.valueOf(i) + Texts.secondsSuffix, null);
			}
		append(pageTurnGroup);

		seekStepGroup = new ChoiceGroup(Texts.seekStepTitle, ChoiceGroup.POPUP);
			// The order matters: commandAction maps indices 0 to 3 back to 10, 15, 30 and 60
			// seconds.
			seekStepGroup.append ("10" + Texts.secondsSuffix, null);
			seekStepGroup.append ("15" + Texts.secondsSuffix, null);
			seekStepGroup.append ("30" + Texts.secondsSuffix, null);
			seekStepGroup.append ("60" + Texts.secondsSuffix, null);
		append(seekStepGroup);

		idleClockGroup = new ChoiceGroup (Texts.idleClockTitle, ChoiceGroup.POPUP);
			// Index 0 means off, and indices 1 to 7 follow idleMinutes.
			int[] idleMinutes = {1, 2, 5, 10, 20, 30, 60};
			idleClockGroup.append (Texts.idleClockOff, null);
			for (int i = 0; i < idleMinutes.length; i++) {
				idleClockGroup.append (String.valueOf(idleMinutes[i]) + Texts.minutesSuffix, null);
		}
		append (idleClockGroup);

		wrapGroup = new ChoiceGroup(Texts.wrapTitle, ChoiceGroup.MULTIPLE);
		wrapGroup.append(Texts.wrapOn, null);
		append(wrapGroup);

		repeatGroup = new ChoiceGroup(Texts.repeatTitle, ChoiceGroup.MULTIPLE);
		repeatGroup.append(Texts.playOnOption, null);
		repeatGroup.append(Texts.startAgainOption, null);
		append(repeatGroup);

		sleepTimerGroup = new ChoiceGroup (Texts.sleepTimerTitle, ChoiceGroup.POPUP);
			// Index 0 is off, and indices 1 to 7 follow sleepMinutes, matching the sleep tables in
			// commandAction and loadSettings.
			int[] sleepMinutes = {1, 2, 3, 5, 10, 20, 30};
			sleepTimerGroup.append (Texts.sleepTimerOff, null);
			for (int i = 0; i < sleepMinutes.length; i++) {
				sleepTimerGroup.append (String.valueOf(sleepMinutes[i]) + Texts.minutesSuffix, null);
		}
		append (sleepTimerGroup);

		storageGroup = new ChoiceGroup (Texts.storageTitle, ChoiceGroup.POPUP);
		storageGroup.append(Texts.storagePhone, null);
		storageGroup.append(Texts.storageCard, null); 
		append(storageGroup);

		numbersGroup = new ChoiceGroup(Texts.numbersTitle, ChoiceGroup.MULTIPLE);
		numbersGroup.append(Texts.numbersOn, null);
		append(numbersGroup);
	}

	/**
	 * OK applies every group in one pass and selects the language last; BACK leaves without
	 * applying anything.
	 */
	public final void commandAction(Command c, Displayable s) {
		int index;
		if (c.getCommandType() == Command.OK) {
			// Settings
			boolean option = askLanguageGroup.isSelected(0);
			elsaRex.setLanguageAsked(option); // askLanguageGroup
			option = backlightGroup.isSelected(0);
			elsaRex.setBacklightKept(option); // backlightGroup
			// The ticked box means auto-scroll is on, so its inverse is stored as the disabled
			// flag.
			option = !autoScrollGroup.isSelected(0);
			player.setAutoScrollDisabled(option); // autoScrollGroup
			index = linesGroup.getSelectedIndex();
			player.setLinesIndex(index); // linesGroup
			boolean joinLines = bookTextGroup.isSelected(0);
			boolean keepBreaks = bookTextGroup.isSelected(1);
			reader.setOptions(joinLines, keepBreaks);
			boolean bookMode = bookTextGroup.isSelected(2);
			reader.setBookMode(bookMode);
			index = pageTurnGroup.getSelectedIndex();
			// Index 3 gives 6000 ms; index 0 gives 0, the off entry.
			reader.setPageTurnDelay(index * 2000);
			index = seekStepGroup.getSelectedIndex();
			// Any index other than 1, 2 or 3 falls back to 10 seconds.
			int seekStep = (index == 3) ? 60 : (index == 2) ? 30 : 
				(index == 1) ? 15 : 10;
			player.setSeekStep(seekStep); // seekStepGroup
			index = idleClockGroup.getSelectedIndex(); 
			// Maps the index to seconds, for example index 4 gives 600, with 0 meaning off; the
			// player and the reader get the same value.
			int idleTime = (index == 7) ? 60 * 60 
				: (index == 6) ? 30 * 60
				: (index == 5) ? 20 * 60
				: (index == 4) ? 10 * 60
				: (index == 3) ? 5 * 60
				: (index == 2) ? 2 * 60
				: (index == 1) ? 1 * 60
				: 0;
			player.setIdleTime(idleTime); // idleClockGroup
			reader.setIdleTime(idleTime); // idleClockGroup		
			option = wrapGroup.isSelected(0); // wrapGroup
			player.setWrap (option);
			// Bit 0 is set when play-on is not ticked and bit 1 when start-again is ticked; both
			// ticked gives 0 + 2 = 2, neither gives 1.
			index = (repeatGroup.isSelected(0)) ? 0 : 1;
			index += (repeatGroup.isSelected(1)) ? 2 : 0;
			player.setRepeatFlags (index); // repeatGroup
			reader.setRepeatFlags (index); // repeatGroup
			index = sleepTimerGroup.getSelectedIndex();
			// Maps the index to seconds, for example index 3 gives 180. loadSettings uses the same
			// table, so the value round-trips.
			int sleepTime = (index == 7) ? 30 * 60
				: (index == 6) ? 20 * 60
				: (index == 5) ? 10 * 60
				: (index == 4) ? 5 * 60
				: (index == 3) ? 3 * 60
				: (index == 2) ? 2 * 60
				: (index == 1) ? 1 * 60
				: 0;
			player.setSleepTime (sleepTime); // sleepTimerGroup
			reader.setSleepTime (sleepTime); // sleepTimerGroup			
			index = storageGroup.getSelectedIndex(); // storageGroup			
			// Index 0 keeps playlists and bookmarks in the record store, index 1 in files.
			elsaRex.setRecordStoreUsed(index == 0);
			option = numbersGroup.isSelected(0);
			elsaRex.setShowNumbers(option);
			index = languageGroup.getSelectedIndex(); // languageGroup
			// Applied after all other settings have been stored.
			elsaRex.selectLanguage(index, false); 
		}
		else if (c.getCommandType() == Command.BACK) {
			elsaRex.resumeScreen();
		}
		else if (c == screenOffCommand) {
			elsaRex.showBlankScreen();
		}
		else if (c == makeFoldersCommand) {
			elsaRex.initStorage();
		}
		else if (c == lyricsSettingsCommand) {
			elsaRex.showLyricsSettings();
		}
		else if (c == null) {
			elsaRex.showOffsetList();
		}
	}
	
	/**
	 * Copies the current values into the groups, inverting each table from commandAction; without
	 * this call the groups keep whatever was last selected.
	 */
	public final void loadSettings() {
		int index = elsaRex.getLanguageType(); // languageGroup
		// An out-of-range language index leaves the current selection unchanged.
		if (index >= 0 && index < languageGroup.size()) {
			languageGroup.setSelectedIndex(index, true);
		}
		askLanguageGroup.setSelectedIndex (0, elsaRex.isLanguageAsked());
		backlightGroup.setSelectedIndex (0, elsaRex.isBacklightKept());
		index = (player.isAutoScrollDisabled()) ? 0 : 1; // autoScrollGroup
		// index is 1 when auto-scroll is enabled, which ticks the box.
		autoScrollGroup.setSelectedIndex (0, (index != 0)); 
		bookTextGroup.setSelectedIndex (0, reader.isJoinLines());
		bookTextGroup.setSelectedIndex (1, reader.isKeepBreaks());
		bookTextGroup.setSelectedIndex (2, reader.isBookMode());
		index = player.getLinesIndex();
		if (index >= 0 && index <= 3) { // linesGroup
			linesGroup.setSelectedIndex (index, true);
		}
		// 6000 ms gives index 3; a delay that is not a multiple of 2000 rounds down, and anything
		// above 20000 keeps the old selection.
		index = reader.getPageTurnDelay() / 2000;
		if (index >= 0 && index <= 10) {
			pageTurnGroup.setSelectedIndex (index, true); // pageTurnGroup			
		}
		index = player.getSeekStep();
		// Step values not in the list fall back to the 10-second entry.
		index = (index == 60) ? 3 
			: (index == 30) ? 2 
			: (index == 15) ? 1 : 0; // Else index = 0
		seekStepGroup.setSelectedIndex(index, true); // seekStepGroup
		index = player.getIdleTime(); 
		// Seconds that match no entry select off; for example 300 gives index 3.
		index = (index == 60 * 60) ? 7 
			: (index == 30 * 60) ? 6
			: (index == 20 * 60) ? 5
			: (index == 10 * 60) ? 4
			: (index == 5 * 60) ? 3
			: (index == 2 * 60) ? 2
			: (index == 1 * 60) ? 1 : 0; // Else index = 0
		idleClockGroup.setSelectedIndex(index, true); // idleClockGroup
		index = (player.isWrap()) ? 1 : 0;
		wrapGroup.setSelectedIndex (0, (index != 0)); // wrapGroup
		// An even value means bit 0 is clear, so play-on is ticked; flags of 2 or more tick
		// start-again.
		index = (player.getRepeatFlags() % 2 == 0) ? 1 : 0;
		repeatGroup.setSelectedIndex (0, (index != 0));
		index = (player.getRepeatFlags() >= 2) ? 1 : 0;
		repeatGroup.setSelectedIndex (1, (index != 0));		
		index = player.getSleepTime(); // sleepTimerGroup
		index = (index == 30 * 60) ? 7 
			: (index == 20 * 60) ? 6
			: (index == 10 * 60) ? 5
			: (index == 5 * 60) ? 4
			: (index == 3 * 60) ? 3
			: (index == 2 * 60) ? 2
			: (index == 1 * 60) ? 1 : 0; // Else index = 0
		sleepTimerGroup.setSelectedIndex(index, true);
		// The record store shows as index 0 and files as index 1.
		index = (elsaRex.isRecordStoreUsed()) ? 0 : 1;
		storageGroup.setSelectedIndex(index, true);
		index = (elsaRex.isShowNumbers()) ? 1 : 0;
		numbersGroup.setSelectedIndex(0, (index != 0)); // numbersGroup		
	}
}
