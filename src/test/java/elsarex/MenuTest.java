/*
 * Drives the player's and the reader's main menus with the left soft key and digit keys, checking
 * that each entry opens its screen and that Back or the right soft key returns to the screen the
 * menu came from. Each test starts from a wiped phone with language index 2, and teardown quits
 * the app only if it is still running. A two-digit string presses both keys in turn, the second
 * picking within the entry the first opened.
 */
package elsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MenuTest {
	@Before
	public void start() throws Exception {
		Phone.startWithLanguage(2);
	}

	@After
	public void exit() {
		Phone.exit();
	}

	/** Opens the main menu with the left soft key and picks entries by their numbers. */
	private static void menu(String digits) throws InterruptedException {
		Phone.press(MenuNavigator.keyLeftSoft);
		for (int i = 0; i < digits.length(); i++) {
			// A char widens to its own code, which is the code MIDP gives the matching number key.
			Phone.press(digits.charAt(i));
		}
	}

	@Test
	public void eachPlayerEntryReachesItsScreenAndBackReturns() throws Exception {
		PlayerScreen player = (PlayerScreen) Phone.current();
		menu("1");
		Phone.waitFor(PlaylistCanvas.class);
		Phone.press(MenuNavigator.keyRightSoft);
		assertTrue(Phone.current() == player);
		menu("2");
		Phone.waitFor(FileBrowser.class);
		// The file browser is left by calling the app directly, so the next menu opens on the
		// player again.
		Phone.app.resumeScreen();
		menu("3");
		Phone.waitFor(SearchBox.class);
		Phone.command(Command.BACK);
		assertTrue(Phone.current() == player);
		menu("61");
		Phone.waitFor(SettingsForm.class);
		Phone.command(Command.BACK);
		menu("62");
		Phone.waitFor(SelectionList.class);
		Phone.command(Command.BACK);
		menu("63");
		Phone.waitFor(UrlInputBox.class);
		Phone.command(Command.BACK);
		menu("64");
		// The runner's emulator context opens nothing and keeps the requested URL in this
		// property; the value is the Download-URL from the runner's JAD.
		assertEquals("http://localhost/elsarex", System.getProperty("phone.request"));
		assertTrue(Phone.current() == player);
		menu("5");
		Phone.waitFor(ReaderCanvas.class);
		menu("8");
		// Entry 8 quits, clearing the static instance field, so exit in teardown finds nothing
		// left to quit.
		assertEquals(null, Phone.get(ElsaRex.class, "instance"));
	}

	@Test
	public void eachReaderEntryReachesItsScreenAndBackReturns() throws Exception {
		// A three-line book in the e root, opened directly with openFile by folder and file name.
		Phone.write("e/book.txt", "one\ntwo\nthree\n".getBytes("UTF-8"));
		Phone.app.showHome();
		ReaderCanvas reader = (ReaderCanvas) Phone.waitFor(ReaderCanvas.class);
		reader.openFile("e", "book.txt");
		menu("1");
		Phone.waitFor(EbookBrowser.class);
		Phone.app.resumeScreen();
		menu("2");
		Phone.waitFor(LineNumberForm.class);
		Phone.command(Command.BACK);
		menu("3");
		Phone.waitFor(LyricEditBox.class);
		Phone.command(Command.BACK);
		assertTrue(Phone.current() == reader);
		menu("4");
		// Entry 4 stores one bookmark, so exactly one title is listed.
		assertEquals(1, reader.bookmarkTitleList().length);
		menu("5");
		Phone.waitFor(MenuCanvas.class);
		Phone.press(MenuNavigator.keyRightSoft);
		assertTrue(Phone.current() == reader);
		menu("71");
		// helpShown is private and read by reflection; entry 71 sets it and the 5 key clears it
		// again.
		assertTrue(((Boolean) Phone.get(reader, "helpShown")).booleanValue());
		Phone.press('5');
		assertFalse(((Boolean) Phone.get(reader, "helpShown")).booleanValue());
		menu("6");
		Phone.waitFor(PlayerScreen.class);
	}

	@Test
	public void theSoftKeysCloseTheMenuAndTheJadReplacesAKeyCode() throws Exception {
		// The runner's JAD gives Key-SoftRight the code TEST_KEY, and keyClear holds that code
		// instead of a built-in one.
		assertEquals(Phone.TEST_KEY, MenuNavigator.keyClear);
		PlayerScreen player = (PlayerScreen) Phone.current();
		// An empty digit string only opens the menu.
		menu("");
		assertTrue(((Boolean) Phone.get(player, "menuShown")).booleanValue());
		Phone.press(MenuNavigator.keyRightSoft);
		assertFalse(((Boolean) Phone.get(player, "menuShown")).booleanValue());
		menu("6");
		// With the nested entry 6 open, one clear key still leaves menuShown false.
		Phone.press(MenuNavigator.keyClear);
		assertFalse(((Boolean) Phone.get(player, "menuShown")).booleanValue());
	}
}
