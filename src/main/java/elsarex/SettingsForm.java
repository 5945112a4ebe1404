package elsarex;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsForm extends Form implements CommandListener 
{
	private ElsaRex elsaRex;
	private ReaderCanvas settings;
	private PlayerScreen store;
	
	private ChoiceGroup languageGroup;
	private ChoiceGroup showLyricsGroup;
	private ChoiceGroup highlightGroup;
	private ChoiceGroup autoScrollGroup;
	private ChoiceGroup linesGroup;
	private ChoiceGroup colorGroup;
	private ChoiceGroup offsetGroup;
	private ChoiceGroup intervalGroup;
	private ChoiceGroup durationGroup;
	private ChoiceGroup wrapGroup;
	private ChoiceGroup repeatGroup;
	private ChoiceGroup delayGroup;
	private ChoiceGroup modeGroup;
	private ChoiceGroup optionGroup;
	
	private Command okCommand;
	private Command backCommand;
	private Command resetCommand;
	private Command helpCommand;
	private Command applyCommand;
	
	/**
	 * Each group's selected index is the value read in commandAction and written in loadSettings.
	 * Appending in a different order changes what is stored.
	 */
	public SettingsForm(ElsaRex midlet, PlayerScreen owner, 
			ReaderCanvas settings) {
		super(Texts.settingsTitle);
		elsaRex = midlet;
		store = owner;
		this.settings = settings;
		
		setCommandListener(this);

		okCommand = new Command(Texts.okLabel, Command.OK, 1);
		addCommand(okCommand);
		applyCommand = new Command(Texts.lyricsSettingsLabel, Command.ITEM, 3);
		addCommand(applyCommand);
		helpCommand = new Command(Texts.screenOffLabel, Command.ITEM, 5);
		addCommand(helpCommand);
		resetCommand = new Command(Texts.makeFoldersLabel, Command.ITEM, 6);
		addCommand(resetCommand);
		backCommand = new Command(Texts.backLabel, Command.BACK, 98);
		addCommand(backCommand);

		languageGroup = new ChoiceGroup (Texts.languageTitle, ChoiceGroup.POPUP);
		try
		{
			for (int i = 0; i < Texts.languageCount; i++) {
				languageGroup.append(Texts.languageNames[i], null);
			}
		} catch (Exception e) {
		}
		append(languageGroup);

		showLyricsGroup = new ChoiceGroup (Texts.askLanguageTitle, ChoiceGroup.MULTIPLE);
		showLyricsGroup.append(Texts.askLanguageOn, null);
		append(showLyricsGroup);

		highlightGroup = new ChoiceGroup(Texts.backlightTitle, ChoiceGroup.MULTIPLE);
		highlightGroup.append(Texts.backlightOn, null);
		append(highlightGroup);

		autoScrollGroup = new ChoiceGroup(Texts.autoScrollTitle, ChoiceGroup.MULTIPLE);
		autoScrollGroup.append(Texts.autoScrollOn, null);
		append(autoScrollGroup);

		linesGroup = new ChoiceGroup (Texts.linesTitle, ChoiceGroup.POPUP);
			// The stored value is the index 0 to 3, not the line count. loadSettings accepts only
			// that range.
			int[] numbers = {4, 8, 12, 16}; // Index < 4
			for (int i = 0; i < numbers.length; i++) {
				linesGroup.append (String.valueOf(numbers[i]) + Texts.linesSuffix, null);
			}
		append(linesGroup);

		colorGroup = new ChoiceGroup(Texts.bookTextTitle, ChoiceGroup.MULTIPLE);
		colorGroup.append(Texts.joinLinesOption, null);
		colorGroup.append(Texts.keepBlankLinesOption, null);
		colorGroup.append(Texts.pageAtATimeOption, null);
		append(colorGroup);

		// Index 0 means no offset and index n means 2n seconds, giving 11 entries with indices 0
		// to 10.
		offsetGroup = new ChoiceGroup(Texts.pageTurnTitle, ChoiceGroup.POPUP);
			offsetGroup.append (Texts.pageTurnOff, null);
			for (int i = 2; i <= 20; i += 2) {
				offsetGroup.append (String.valueOf(i) + Texts.secondsSuffix, null);
			}
		append(offsetGroup);

		intervalGroup = new ChoiceGroup(Texts.seekStepTitle, ChoiceGroup.POPUP);
			intervalGroup.append ("10" + Texts.secondsSuffix, null);
			intervalGroup.append ("15" + Texts.secondsSuffix, null);
			intervalGroup.append ("30" + Texts.secondsSuffix, null);
			intervalGroup.append ("60" + Texts.secondsSuffix, null);
		append(intervalGroup);

		durationGroup = new ChoiceGroup (Texts.idleClockTitle, ChoiceGroup.POPUP);
			// Index 0 means off, and indices 1 to 7 follow durationList.
			int[] durationList = {1, 2, 5, 10, 20, 30, 60};
			durationGroup.append (Texts.idleClockOff, null);
			for (int i = 0; i < durationList.length; i++) {
				durationGroup.append (String.valueOf(durationList[i]) + Texts.minutesSuffix, null);
		}
		append (durationGroup);

		wrapGroup = new ChoiceGroup(Texts.wrapTitle, ChoiceGroup.MULTIPLE);
		wrapGroup.append(Texts.wrapOn, null);
		append(wrapGroup);

		repeatGroup = new ChoiceGroup(Texts.repeatTitle, ChoiceGroup.MULTIPLE);
		repeatGroup.append(Texts.playOnOption, null);
		repeatGroup.append(Texts.startAgainOption, null);
		append(repeatGroup);

		delayGroup = new ChoiceGroup (Texts.sleepTimerTitle, ChoiceGroup.POPUP);
			int[] delayList = {1, 2, 3, 5, 10, 20, 30};
			delayGroup.append (Texts.sleepTimerOff, null);
			for (int i = 0; i < delayList.length; i++) {
				delayGroup.append (String.valueOf(delayList[i]) + Texts.minutesSuffix, null);
		}
		append (delayGroup);

		modeGroup = new ChoiceGroup (Texts.storageTitle, ChoiceGroup.POPUP);
		modeGroup.append(Texts.storagePhone, null);
		modeGroup.append(Texts.storageCard, null); 
		append(modeGroup);

		optionGroup = new ChoiceGroup(Texts.numbersTitle, ChoiceGroup.MULTIPLE);
		optionGroup.append(Texts.numbersOn, null);
		append(optionGroup);
	}

	public final void commandAction(Command c, Displayable s) {
		int index;
		if (c.getCommandType() == Command.OK) {
			// Settings
			boolean option = showLyricsGroup.isSelected(0);
			elsaRex.setLanguageAsked(option); // showLyricsGroup
			option = highlightGroup.isSelected(0);
			elsaRex.setBacklightKept(option); // highlightGroup
			// A checked box means auto-scroll is on, so the value is stored inverted as
			// "disabled".
			option = !autoScrollGroup.isSelected(0);
			store.setAutoScrollDisabled(option); // autoScrollGroup
			index = linesGroup.getSelectedIndex();
			store.setLinesIndex(index); // linesGroup
			boolean joinFlag = colorGroup.isSelected(0);
			boolean keepHyphen = colorGroup.isSelected(1);
			settings.setOptions(joinFlag, keepHyphen);
			boolean bookModeFlag = colorGroup.isSelected(2);
			settings.setBookMode(bookModeFlag);
			index = offsetGroup.getSelectedIndex();
			// The value is stored in milliseconds, for example index 3 gives 6000.
			settings.setPageTurnDelay(index * 2000);
			int x0, duration;
			index = x0 = intervalGroup.getSelectedIndex();
			// Maps index 0 to 3 to 10, 15, 30 or 60 seconds. loadSettings reverses this, and any
			// other stored value shows as index 0.
			duration = (x0 == 3) ? 60 : (x0 == 2) ? 30 : 
				(x0 == 1) ? 15 : 10;
			store.setSeekStep(duration); // intervalGroup
			index = x0 = durationGroup.getSelectedIndex(); 
			// Converts minutes to seconds, for example index 4 gives 600. Index 0 gives 0, meaning
			// off.
			int interval = (x0 == 7) ? 60 * 60 
				: (x0 == 6) ? 30 * 60
				: (x0 == 5) ? 20 * 60
				: (x0 == 4) ? 10 * 60
				: (x0 == 3) ? 5 * 60
				: (x0 == 2) ? 2 * 60
				: (x0 == 1) ? 1 * 60
				: 0;
			store.setIdleTime(interval); // durationGroup
			settings.setIdleTime(interval); // durationGroup		
			option = wrapGroup.isSelected(0); // wrapGroup
			store.setWrap (option);
			// Adds 1 when the first option is unchecked and 2 when the second is checked, giving 0
			// to 3. For example, both checked gives 2.
			index = (repeatGroup.isSelected(0)) ? 0 : 1;
			index += (repeatGroup.isSelected(1)) ? 2 : 0;
			store.setRepeatFlags (index); // repeatGroup
			settings.setRepeatFlags (index); // repeatGroup
			index = x0 = delayGroup.getSelectedIndex();
			// Maps the index to seconds, for example index 3 gives 180. loadSettings uses the same
			// table, so the value round-trips.
			int delay = (x0 == 7) ? 30 * 60
				: (x0 == 6) ? 20 * 60
				: (x0 == 5) ? 10 * 60
				: (x0 == 4) ? 5 * 60
				: (x0 == 3) ? 3 * 60
				: (x0 == 2) ? 2 * 60
				: (x0 == 1) ? 1 * 60
				: 0;
			store.setSleepTime (delay); // delayGroup
			settings.setSleepTime (delay); // delayGroup			
			index = modeGroup.getSelectedIndex(); // modeGroup			
			// Index 0 enables lyrics and index 1 disables them.
			elsaRex.setRecordStoreUsed(index == 0);
			option = (optionGroup.isSelected(0)) ? true : false;
			elsaRex.setShowNumbers(option);
			index = languageGroup.getSelectedIndex(); // languageGroup
			elsaRex.selectLanguage(index, false); 
		}
		else if (c.getCommandType() == Command.BACK) {
			elsaRex.resumeScreen();
		}
		else if (c == helpCommand) {
			elsaRex.showBlankScreen();
		}
		else if (c == resetCommand) {
			elsaRex.initStorage();
		}
		else if (c == applyCommand) {
			elsaRex.showLyricsSettings();
		}
		else if (c == null) {
			elsaRex.showOffsetList();
		}
	}
	
	/**
	 * Sets each control from the stored values. An out-of-range language, line or offset value
	 * keeps the previous selection, and an unknown interval, duration or delay selects index 0.
	 */
	public final void loadSettings() {
		int index = elsaRex.getLanguageType(); // languageGroup
		if (index >= 0 && index < languageGroup.size()) {
			languageGroup.setSelectedIndex(index, true);
		}
		showLyricsGroup.setSelectedIndex (0, elsaRex.isLanguageAsked());
		highlightGroup.setSelectedIndex (0, elsaRex.isBacklightKept());
		index = (store.isAutoScrollDisabled()) ? 0 : 1; // autoScrollGroup
		autoScrollGroup.setSelectedIndex (0, (index != 0)); 
		colorGroup.setSelectedIndex (0, settings.isJoinLines() ? true : false);
		colorGroup.setSelectedIndex (1, settings.isKeepBreaks() ? true : false);
		colorGroup.setSelectedIndex (2, settings.isBookMode() ? true : false);
		index = store.getLinesIndex();
		if (index >= 0 && index <= 3) { // linesGroup
			linesGroup.setSelectedIndex (index, true);
		}
		// Milliseconds are converted back to an index, for example 6000 gives 3. Integer division
		// drops any remainder below 2000.
		index = settings.getPageTurnDelay() / 2000;
		if (index >= 0 && index <= 10) {
			offsetGroup.setSelectedIndex (index, true); // offsetGroup			
		}
		index = store.getSeekStep();
		index = (index == 60) ? 3 
			: (index == 30) ? 2 
			: (index == 15) ? 1 : 0; // Else index = 0
		intervalGroup.setSelectedIndex(index, true); // intervalGroup
		index = store.getIdleTime(); 
		index = (index == 60 * 60) ? 7 
			: (index == 30 * 60) ? 6
			: (index == 20 * 60) ? 5
			: (index == 10 * 60) ? 4
			: (index == 5 * 60) ? 3
			: (index == 2 * 60) ? 2
			: (index == 1 * 60) ? 1 : 0; // Else index = 0
		durationGroup.setSelectedIndex(index, true); // durationGroup
		index = (store.isWrap()) ? 1 : 0;
		wrapGroup.setSelectedIndex (0, (index != 0)); // wrapGroup
		// This reverses the repeat flags from commandAction. An even value checks the first
		// option, and 2 or more checks the second.
		index = (store.getRepeatFlags() % 2 == 0) ? 1 : 0;
		repeatGroup.setSelectedIndex (0, (index != 0));
		index = (store.getRepeatFlags() >= 2) ? 1 : 0;
		repeatGroup.setSelectedIndex (1, (index != 0));		
		index = store.getSleepTime(); // delayGroup
		index = (index == 30 * 60) ? 7 
			: (index == 20 * 60) ? 6
			: (index == 10 * 60) ? 5
			: (index == 5 * 60) ? 4
			: (index == 3 * 60) ? 3
			: (index == 2 * 60) ? 2
			: (index == 1 * 60) ? 1 : 0; // Else index = 0
		delayGroup.setSelectedIndex(index, true);
		index = (elsaRex.isRecordStoreUsed()) ? 0 : 1;
		modeGroup.setSelectedIndex(index, true);
		index = (elsaRex.isShowNumbers()) ? 1 : 0;
		optionGroup.setSelectedIndex(0, (index != 0)); // optionGroup		
	}
}
