/*
 * Drives the file browser and the book browser through simulated key presses on a fake phone, then
 * checks both the real files under the fake roots and the browser's private fields. Each test
 * starts in English with e/src holding x.txt and y.wav and an empty e/dst, and the player's
 * browser already inside e/. Helpers move the cursor to an entry by name and open numbered menu
 * entries, so each test reads as a short key script. The menu digits are positional, so
 * renumbering a browser menu breaks these scripts.
 */
package elsarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class FileManagerTest {
	private FileBrowser browser;

	@Before
	public void start() throws Exception {
		// Type 2 is English in the language list.
		Phone.startWithLanguage(2);
		Phone.write("e/src/x.txt", "some text".getBytes("UTF-8"));
		Phone.write("e/src/y.wav", Phone.wav(30));
		Phone.root("e/dst").mkdirs();
		// The left soft key opens the main menu and entry 2 opens the song file browser.
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('2');
		browser = (FileBrowser) Phone.waitFor(FileBrowser.class);
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keySelect }); // e/
	}

	@After
	public void exit() {
		Phone.exit();
	}

	private String[] items() {
		// Reads the browser's private list of shown names through Phone.get.
		return (String[]) Phone.get(browser, "items");
	}

	/** Moves the cursor to the entry named name, and opens the browser's menu entries digits. */
	private void run(String name, String digits) throws InterruptedException {
		// Presses down until the cursor's row matches name; a name that is not listed makes this
		// loop forever, so callers must name an entry present in the current folder.
		while (!name.equals(items()[((Integer) Phone.get(browser, "cursor")).intValue()])) {
			Phone.press(MenuNavigator.keyDown);
		}
		if (digits.length() > 0) {
			// The soft key opens the browser menu, and each digit then picks an entry at its
			// level: "11" is File, then Copy.
			Phone.press(MenuNavigator.keyLeftSoft);
			for (int i = 0; i < digits.length(); i++) {
				Phone.press(digits.charAt(i));
			}
		}
	}

	private static String alert() {
		// Fails with a ClassCastException if the current screen is not an Alert.
		return ((Alert) Phone.current()).getString();
	}

	@Test
	public void copiesPastesRenamesAndDeletesAFile() throws Exception {
		run("src/", "");
		Phone.press(MenuNavigator.keySelect);
		run("x.txt", "11"); // File, Copy
		run("...", "");
		Phone.press(MenuNavigator.keySelect);
		run("dst/", "");
		Phone.press(MenuNavigator.keySelect);
		run("...", "13"); // Paste
		assertTrue(Phone.root("e/dst/x.txt").isFile());
		assertTrue(Phone.root("e/src/x.txt").isFile());
		assertArrayEquals(new String[] { "...", "x.txt" }, items());

		run("x.txt", "15"); // Rename
		RenameBox box = (RenameBox) Phone.waitFor(RenameBox.class);
		// OK with the name left as it was is refused with an alert and renames nothing.
		Phone.command(Command.OK);
		assertEquals(Labels.nameUnchanged, alert());
		box.setString("z.txt");
		// The commands go straight to the box, and settle then lets the browser reload before its
		// items are read.
		box.commandAction(new Command("", Command.OK, 1), box);
		box.commandAction(new Command("", Command.BACK, 1), box);
		Phone.settle();
		assertArrayEquals(new String[] { "...", "z.txt" }, items());
		assertTrue(Phone.root("e/dst/z.txt").isFile());
		assertFalse(Phone.root("e/dst/x.txt").exists());

		run("z.txt", "14"); // Delete
		assertFalse(Phone.root("e/dst/z.txt").exists());
		assertArrayEquals(new String[] { "..." }, items());
	}

	@Test
	public void pasteRefusesAnEmptyClipboardAndTheSameFolderAndMoveMovesTheFile() throws Exception {
		run("src/", "");
		Phone.press(MenuNavigator.keySelect);
		// Pasting before anything was copied or moved is refused; waitFor lets the alert hand back
		// to the browser before the next key.
		run("...", "13");
		assertEquals(Labels.errClipboardEmpty, alert());
		Phone.waitFor(FileBrowser.class);
		run("x.txt", "12"); // Move
		// Pasting a moved file into the folder it came from is refused too; the paste in dst later
		// removes the source.
		run("x.txt", "13");
		assertEquals(Labels.errSameDirectory, alert());
		Phone.waitFor(FileBrowser.class);
		run("...", "");
		Phone.press(MenuNavigator.keySelect);
		run("dst/", "");
		Phone.press(MenuNavigator.keySelect);
		run("...", "13");
		assertTrue(Phone.root("e/dst/x.txt").isFile());
		assertFalse(Phone.root("e/src/x.txt").exists());
		assertArrayEquals(new String[] { "...", "x.txt" }, items());
		run("...", "");
		Phone.press(MenuNavigator.keySelect);
		run("src/", "");
		Phone.press(MenuNavigator.keySelect);
		assertArrayEquals(new String[] { "...", "y.wav" }, items());
	}

	@Test
	public void withOneFileMarkedTheFileActionsTakeThatFile() throws Exception {
		run("src/", "");
		Phone.press(MenuNavigator.keySelect);
		run("x.txt", "21"); // Mark, Mark/unmark
		run("y.wav", "14"); // File, Delete
		assertFalse(Phone.root("e/src/x.txt").exists());
		assertTrue(Phone.root("e/src/y.wav").isFile());
	}

	@Test
	public void aFolderJustEnteredStartsOnItsFirstRowAndGoingUpReturnsToTheFolderLeft() throws Exception {
		Phone.root("e/src/sub").mkdirs();
		run("src/", "");
		Phone.press(MenuNavigator.keySelect);
		run("sub/", "");
		Phone.press(MenuNavigator.keySelect);
		Phone.press(MenuNavigator.keySelect); // ... : up to src/
		// Row 1 is sub/, just after "..." in src, showing that going up puts the cursor back on
		// the folder that was left.
		assertEquals(1, ((Integer) Phone.get(browser, "cursor")).intValue());
		run("...", "");
		Phone.press(MenuNavigator.keySelect);
		run("dst/", "");
		Phone.press(MenuNavigator.keySelect);
		// Refresh sets the cursor back to row 0, the "..." entry, so the next select climbs to e/.
		run("...", "17"); // File, Refresh
		assertEquals(0, ((Integer) Phone.get(browser, "cursor")).intValue());
		Phone.press(MenuNavigator.keySelect);
		assertEquals("e/", ((java.util.Vector) Phone.get(browser, "pathStack")).lastElement());
	}

	@Test
	public void thePropertiesFormSavesNameWritableAndHiddenAndADeviceShowsItsSpace() throws Exception {
		run("src/", "");
		Phone.press(MenuNavigator.keySelect);
		run("x.txt", "16"); // Properties
		FileInfoForm form = (FileInfoForm) Phone.waitFor(FileInfoForm.class);
		((TextField) form.get(1)).setString("w.txt");
		ChoiceGroup options = (ChoiceGroup) form.get(4);
		assertTrue(options.isSelected(0));
		options.setSelectedIndex(0, false);
		Phone.command(Command.OK);
		assertEquals(Labels.saved, alert());
		assertTrue(Phone.root("e/src/w.txt").isFile());
		java.util.Set permissions = java.nio.file.Files.getPosixFilePermissions(Phone.root("e/src/w.txt").toPath());
		assertFalse(permissions.contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
		assertTrue(permissions.contains(java.nio.file.attribute.PosixFilePermission.OWNER_READ));
		assertArrayEquals(new String[] { "...", "w.txt", "y.wav" }, items());

		Phone.waitFor(FileBrowser.class);
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.pressAll(new int[] { '5' }); // Devices
		// On the device list the same Properties entry shows the device's space instead of a form.
		run("e/", "16");
		assertTrue(alert().startsWith(Labels.infoTotal));
	}

	@Test
	public void devicesChosenAtTheDeviceListOfAOneCardPhoneStaysThere() throws Exception {
		// Sets the flag declared on FileBrowser2 through reflection on this browser, making the
		// phone behave as if it had a single card.
		Phone.field(FileBrowser2.class, "singleRoot").setBoolean(browser, true);
		run("...", "");
		Phone.press(MenuNavigator.keySelect); // up to the device list
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '5' }); // Devices
		assertEquals(1, ((java.util.Vector) Phone.get(browser, "pathStack")).size());
		assertArrayEquals(new String[] { "c/", "e/" }, items());
	}

	@Test
	public void marksOpenInThePlayerAndTheLastFolderIsBackAtTheNextStart() throws Exception {
		run("src/", "");
		Phone.press(MenuNavigator.keySelect);
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '2', '2' }); // Mark, Mark all
		// Mark all leaves row 0, the "..." entry, unmarked; only the two files are marked.
		assertArrayEquals(new boolean[] { false, true, true }, (boolean[]) Phone.get(browser, "selected"));
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '2', '4' }); // Invert
		assertArrayEquals(new boolean[] { false, false, false }, (boolean[]) Phone.get(browser, "selected"));
		run("y.wav", "21"); // toggle
		assertArrayEquals(new boolean[] { false, false, true }, (boolean[]) Phone.get(browser, "selected"));
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '2', '3' }); // Unmark all
		assertArrayEquals(new boolean[] { false, false, false }, (boolean[]) Phone.get(browser, "selected"));
		run("y.wav", "21");
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '4' }); // Open marked
		PlayerScreen player = (PlayerScreen) Phone.waitFor(PlayerScreen.class);
		assertEquals(1, player.getItemCount());
		assertEquals("y.wav", player.getFileNames()[0]);

		Phone.exit();
		// After a restart the language screen comes first; the browser then reopens in the folder
		// it last showed.
		Phone.start();
		Phone.waitFor(LanguageCanvas.class);
		Phone.press(MenuNavigator.keySelect);
		Phone.waitFor(PlayerScreen.class);
		Phone.app.showSongBrowser(Phone.current());
		browser = (FileBrowser) Phone.waitFor(FileBrowser.class);
		assertEquals("e/src/", ((java.util.Vector) Phone.get(browser, "pathStack")).lastElement());
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '6' }); // Close
		Phone.waitFor(PlayerScreen.class);
	}

	@Test
	public void theBookBrowserHasTheSameFileMenuItsDevicesAndClose() throws Exception {
		Phone.app.showHome();
		Phone.waitFor(ReaderCanvas.class);
		// The reader's menu entry 1 opens the book browser, whose menu has its own numbering: File
		// is 1, Devices 2, Close 3.
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '1' });
		EbookBrowser books = (EbookBrowser) Phone.waitFor(EbookBrowser.class);
		// Down and select enter e/, two downs reach src/, select enters it and one down lands on
		// x.txt.
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keySelect, MenuNavigator.keyDown,
				MenuNavigator.keyDown, MenuNavigator.keySelect, MenuNavigator.keyDown }); // e/src/x.txt
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '1', '4' }); // File, Delete
		assertFalse(Phone.root("e/src/x.txt").exists());
		assertArrayEquals(new String[] { "...", "y.wav" }, (String[]) Phone.get(books, "items"));
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '2' }); // Devices
		assertArrayEquals(new String[] { "c/", "e/" }, (String[]) Phone.get(books, "items"));
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '3' }); // Close
		Phone.waitFor(ReaderCanvas.class);
	}
}
