package elsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SettingsTest {
	private PlayerScreen player;

	@Before
	public void start() throws Exception {
		Phone.startWithLanguage(2);
		player = (PlayerScreen) Phone.current();
	}

	@After
	public void exit() {
		Phone.exit();
	}

	private static ChoiceGroup group(Object form, String name) {
		return (ChoiceGroup) Phone.get(form, name);
	}

	@Test
	public void theSettingsFormSetsThePlayerAndTheReaderAndShowsWhatIsSet() throws Exception {
		Phone.app.showSettings();
		SettingsForm form = (SettingsForm) Phone.waitFor(SettingsForm.class);
		// Clearing the first auto-scroll choice disables auto-scroll.
		group(form, "autoScrollGroup").setSelectedIndex(0, false);
		group(form, "linesGroup").setSelectedIndex(3, true);
		group(form, "bookTextGroup").setSelectedFlags(new boolean[] { true, true, true });
		group(form, "pageTurnGroup").setSelectedIndex(2, true);
		group(form, "seekStepGroup").setSelectedIndex(2, true);
		group(form, "idleClockGroup").setSelectedIndex(1, true);
		group(form, "wrapGroup").setSelectedIndex(0, false);
		group(form, "repeatGroup").setSelectedFlags(new boolean[] { false, true });
		group(form, "sleepTimerGroup").setSelectedIndex(3, true);
		group(form, "storageGroup").setSelectedIndex(1, true);
		// OK applies every group at once. The asserts below show the mapping: page-turn index 2
		// gives 4000 ms, seek index 2 gives 30, idle index 1 gives 60, and storage index 1 selects
		// files over the record store.
		Phone.command(Command.OK);
		ReaderCanvas reader = Phone.app.reader;
		assertTrue(player.isAutoScrollDisabled());
		assertEquals(3, player.getLinesIndex());
		assertTrue(reader.isJoinLines() && reader.isKeepBreaks() && reader.isBookMode());
		assertEquals(4000, reader.getPageTurnDelay());
		assertEquals(30, player.getSeekStep());
		assertEquals(60, player.getIdleTime());
		assertFalse(player.isWrap());
		assertEquals(3, player.getRepeatFlags());
		assertEquals(3 * 60, player.getSleepTime()); // 3 minutes, as listed
		assertFalse(Phone.app.isRecordStoreUsed());

		// loadSettings must pick the same indices again from the stored values.
		form.loadSettings();
		assertEquals(3, group(form, "sleepTimerGroup").getSelectedIndex());
		assertEquals(2, group(form, "seekStepGroup").getSelectedIndex());
		assertEquals(1, group(form, "storageGroup").getSelectedIndex());
	}

	@Test
	public void theLyricsSettingsSetTheLyricSourcesTheDatabaseFoldersAndTheTitle() throws Exception {
		Phone.app.showLyricsSettings();
		SettingsForm2 form = (SettingsForm2) Phone.waitFor(SettingsForm2.class);
		// Folder choices become bit masks: the second and third lrc boxes give 2 + 4 = 6, and both
		// lrd boxes give 1 + 2 = 3.
		group(form, "lrcFolders").setSelectedFlags(new boolean[] { false, true, true });
		group(form, "lrdFolders").setSelectedFlags(new boolean[] { true, true });
		group(form, "titleArtistGroup").setSelectedIndex(0, false);
		form.commandAction((Command) Phone.get(form, "okCommand"), form);
		assertEquals(6, player.getLrcSources());
		assertEquals(3, player.getLrdSources());
		// Changing the database folders asks for a reload. The player may already have started
		// loading, so either flag passes.
		assertTrue(((Boolean) Phone.get(player, "databaseWanted")).booleanValue()
				|| ((Boolean) Phone.get(player, "loading")).booleanValue());
		assertFalse(player.isTitleShown());
		Phone.app.showLyricsSettings();
		form.loadSettings();
		assertFalse(group(form, "lrcFolders").isSelected(0));
		assertTrue(group(form, "lrdFolders").isSelected(1));
	}

	@Test
	public void theTitleBoxShowsTheStoredValueAgainAfterCancel() throws Exception {
		player.setTitleShown(false);
		Phone.app.showLyricsSettings();
		SettingsForm2 form = (SettingsForm2) Phone.waitFor(SettingsForm2.class);
		group(form, "titleArtistGroup").setSelectedIndex(0, true);
		// Cancel keeps the stored false, and showing the form again sets the box from it.
		Phone.command(Command.BACK); // Cancel
		Phone.app.showLyricsSettings();
		assertFalse(group(form, "titleArtistGroup").isSelected(0));
	}

	@Test
	public void makeFoldersMakesElsaRexsFoldersAgainAndLeavesNoFileConnectionOpen() throws Exception {
		// MicroEmulator's file implementation keeps a list of open connections; equal sizes before
		// and after making the folders show each connection was closed.
		java.util.List open = (java.util.List) Phone.get(
				org.microemu.microedition.ImplFactory.getCGFImplementation("file:///"), "openConnection");
		Phone.app.showSettings();
		SettingsForm form = (SettingsForm) Phone.waitFor(SettingsForm.class);
		int before = open.size();
		form.commandAction((Command) Phone.get(form, "makeFoldersCommand"), form); // the folders are there
		assertEquals(before, open.size());
		// With skins deleted, the command makes it again along with the default playlist file.
		Phone.root("c/elsarex/skins").delete();
		form.commandAction((Command) Phone.get(form, "makeFoldersCommand"), form);
		assertTrue(Phone.root("c/elsarex/skins").isDirectory());
		assertTrue(Phone.root("c/elsarex/playlists/default.pl").isFile());
	}

	@Test
	public void theSleepTimerStopsPlaybackWhenItsTimeIsUp() throws Exception {
		Phone.write("e/a.wav", Phone.wav(30));
		player.addFiles("e", new String[] { "a.wav" }, 1);
		assertTrue(Phone.get(player, "player") != null);
		// Sleep time is in seconds (180 for three minutes above), so playback should stop within
		// the 5 s poll.
		player.setSleepTime(1);
		for (int i = 0; i < 100 && Phone.get(player, "player") != null; i++) {
			Thread.sleep(50);
		}
		assertTrue(Phone.get(player, "player") == null);
	}

	@Test
	public void keepingTheBacklightOnTurnsItOnAboutEveryTenSeconds() throws Exception {
		// read through reflection: MicroEmulator redirects a MIDlet's own System.out
		PrintStream out = (PrintStream) System.class.getField("out").get(null);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Turning it off and then on starts the keeping from scratch; the poll allows up to 20
			// s for the first message.
			Phone.app.setBacklightKept(false);
			Phone.app.setBacklightKept(true);
			for (int i = 0; i < 400 && printed.toString().indexOf("Backlight on") < 0; i++) {
				Thread.sleep(50);
			}
			assertTrue(printed.toString().indexOf("Backlight on") >= 0);
			Phone.app.setBacklightKept(false);
			printed.reset();
			// Eleven seconds without a message, longer than the ten-second period, show that the
			// keeping stopped.
			Thread.sleep(11000);
			assertFalse(printed.toString().indexOf("Backlight on") >= 0);
		} finally {
			System.setOut(out);
		}
	}
}
