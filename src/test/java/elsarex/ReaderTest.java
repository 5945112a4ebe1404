/*
 * Drives the e-book reader on the emulated phone. Each test starts with language 2 chosen and the
 * reader canvas reached from home, and exits the phone afterwards. Books are written as bytes
 * under e/ and opened through the menu and file browser by open, while top reads private fields to
 * get the text of the line now at the top. The tests cover encodings, scrolling and key repeat,
 * going to a line, search, bookmarks, the clock offset, storage across restarts, line joining and
 * decoding, wrapping and the automatic page turn.
 */
package elsarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ReaderTest {
	private static final String BOOK = "第一行中文\n第二行\n\n第四行 word\n第五行\n第六行\n第七行\n第八行\n第九行\n第十行\n"
			+ "11\n12\n13\n14\n15\n16\n17\n18\n19\n20\n21 needle\n22\n23\n24\n25\n";
	/**
	 * Set in start; the restart test replaces it with the reader of each new run.
	 */
	private ReaderCanvas reader;

	@Before
	public void start() throws Exception {
		Phone.startWithLanguage(2);
		Phone.app.showHome();
		reader = (ReaderCanvas) Phone.waitFor(ReaderCanvas.class);
	}

	@After
	public void exit() {
		Phone.exit();
	}

	private static String top(ReaderCanvas reader) {
		String shown = (String) Phone.get(reader, "shown");
		int[] starts = (int[]) Phone.get(reader, "lineStarts");
		int line = reader.getTopLine();
		int end = shown.indexOf('\n', starts[line]);
		return shown.substring(starts[line], end < 0 ? shown.length() : end);
	}

	/** Open book, then (the first time) e/, and the file at position index of its listing. */
	private void open(int index) throws InterruptedException {
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('1');
		EbookBrowser books = (EbookBrowser) Phone.waitFor(EbookBrowser.class);
		// The first time, the browser lists roots with "c/" first; Down and Select then enter the
		// next root, e/ per the doc above. Later calls find the browser already inside e/ and skip
		// this.
		if (((String[]) Phone.get(books, "items"))[0].equals("c/")) {
			Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keySelect });
		}
		// Index counts Down presses from the first entry of the listing.
		for (int i = 0; i < index; i++) {
			Phone.press(MenuNavigator.keyDown);
		}
		Phone.press(MenuNavigator.keySelect);
		Phone.waitFor(ReaderCanvas.class);
	}

	@Test
	public void opensGb2312Utf8AndUtf16BooksAndMovesWithTheKeys() throws Exception {
		// The GB2312 copy has no byte-order mark, while the UTF-8 and UTF-16LE copies each start
		// with one; all three must show the same first line.
		Phone.write("e/a-gb.txt", BOOK.getBytes("GB2312"));
		Phone.write("e/b-utf8.txt", ("\ufeff" + BOOK).getBytes("UTF-8"));
		Phone.write("e/c-utf16.txt", ("\ufeff" + BOOK).getBytes("UTF-16LE"));
		// Positions 1 to 3 open the files in name order, so the reader ends on c-utf16.txt.
		for (int i = 1; i <= 3; i++) {
			open(i);
			assertEquals("第一行中文", top(reader));
		}
		assertEquals("c-utf16.txt", reader.getFileName());
		assertEquals("e", reader.getFolder());
		// the scroll mark runs from below the title down to the page's last line
		javax.microedition.lcdui.Font font = MenuNavigator.plainFont;
		int y = font.getHeight() + 5;
		// Room between the title and the bottom bar, rounded down to whole rows of font height
		// plus 2. With a font height of 16 and a canvas 320 high, (320 - 40) / 18 = 15 rows, so
		// length is 270.
		int length = (reader.getHeight() - 2 * (font.getHeight() + 4)) / (font.getHeight() + 2) * (font.getHeight() + 2);
		int[] pixel = new int[1];
		// Reads one pixel on the mark's bottom row. The column is width - 3 or width - 2, by that
		// row's parity; in the example 269 % 2 = 1 gives width - 2.
		Phone.paint().getRGB(pixel, 0, 1, reader.getWidth() - 3 + (length - 1) % 2, y + length - 1, 1, 1);
		assertEquals(0x791E79, pixel[0] & 0xFFFFFF);
		Phone.press(MenuNavigator.keyDown);
		assertEquals("第二行", top(reader));
		Phone.press(MenuNavigator.keyUp);
		Phone.press(MenuNavigator.keyRight);
		int page = reader.getTopLine();
		assertTrue(page > 1);
		reader.setBookMode(true);
		Phone.press(MenuNavigator.keyUp);
		assertEquals(0, reader.getTopLine());

		// a held key repeats
		org.microemu.MIDletBridge.getMIDletAccess(Phone.app).getDisplayAccess().keyPressed(MenuNavigator.keyDown);
		Thread.sleep(1500);
		org.microemu.MIDletBridge.getMIDletAccess(Phone.app).getDisplayAccess().keyReleased(MenuNavigator.keyDown);
		Phone.settle();
		assertTrue(reader.getTopLine() > page);
	}

	@Test
	public void goesToALineAndRefusesAnEmptyOne() throws Exception {
		Phone.write("e/a.txt", BOOK.getBytes("GB2312"));
		open(1);
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('2');
		LineNumberForm form = (LineNumberForm) Phone.waitFor(LineNumberForm.class);
		// OK on the empty field must raise an alert instead of moving.
		Phone.command(Command.OK);
		assertTrue(Phone.current() instanceof Alert);
		((javax.microedition.lcdui.TextField) form.get(0)).setString("5");
		// The typed line number counts from 1, so 5 gives top line index 4.
		form.commandAction(new Command("", Command.OK, 1), form);
		Phone.settle();
		Phone.waitFor(ReaderCanvas.class);
		assertEquals(4, reader.getTopLine());
		assertEquals("第五行", top(reader));
	}

	@Test
	public void searchFindsALaterWordAndSaysSoForAMissingOne() throws Exception {
		Phone.write("e/a.txt", BOOK.getBytes("GB2312"));
		open(1);
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('3');
		LyricEditBox box = (LyricEditBox) Phone.waitFor(LyricEditBox.class);
		box.setString("needle");
		// The search moves the view so that the line holding the match is on top.
		Phone.command(Command.OK);
		Phone.waitFor(ReaderCanvas.class);
		assertEquals("21 needle", top(reader));
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('3');
		Phone.waitFor(LyricEditBox.class);
		box.setString("word");
		Phone.command(Command.OK);
		assertEquals(Labels.notFoundMessage, ((Alert) Phone.current()).getString());
	}

	@Test
	public void bookmarksAreAddedListedGoneToRenamedMovedRemovedAndCleared() throws Exception {
		Phone.write("e/a.txt", BOOK.getBytes("GB2312"));
		open(1);
		// Each bookmark takes the top line's text as its title: index 1 gives the second line and
		// index 4 the fifth.
		reader.gotoLine(1);
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '4' });
		reader.gotoLine(4);
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '4' });
		assertArrayEquals(new String[] { "第二行", "第五行" }, reader.bookmarkTitleList());
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '5' });
		MenuCanvas list = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '1' }); // go to the first
		Phone.waitFor(ReaderCanvas.class);
		assertEquals(1, reader.getTopLine());
		Phone.app.showBookmarks();
		// Down selects the second bookmark before Rename.
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keyLeftSoft, '2' }); // rename the second
		TimeEditBox box = (TimeEditBox) Phone.waitFor(TimeEditBox.class);
		box.setString("five");
		Phone.command(Command.OK);
		Phone.waitFor(MenuCanvas.class);
		// Move Up and Move Down act on the selection, which follows the moved item, so the second
		// move swaps the pair back.
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '5' }); // move "five" up
		assertArrayEquals(new String[] { "five", "第二行" }, reader.bookmarkTitleList());
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '6' }); // and down again
		assertArrayEquals(new String[] { "第二行", "five" }, reader.bookmarkTitleList());
		// Remove drops the selected bookmark, and Clear then empties the rest.
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '3' }); // remove
		assertEquals(1, reader.bookmarkTitleList().length);
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '4' }); // clear
		assertEquals(0, reader.bookmarkTitleList().length);
	}

	@Test
	public void theClockOffsetListChangesTheTimeShown() throws Exception {
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.pressAll(new int[] { '7', '3' });
		List offsets = (List) Phone.waitFor(SelectionList.class);
		// Entry 0 is the current clock with no offset.
		assertEquals(ReaderCanvas.formatClock(0) + "(+0)", offsets.getString(0));
		offsets.setSelectedIndex(22, true); // -3
		Phone.command(Command.SCREEN);
		assertEquals(-3, ReaderCanvas.getTimeOffset());
		assertEquals(ReaderCanvas.formatClock(-3), ReaderCanvas.currentTimeText());
		assertTrue(Phone.app.formatBarTitle(0).startsWith(ReaderCanvas.formatClock(-3)));
		// Builds the expected hour from the system clock shifted back three hours, padded to two
		// digits, so 4 a.m. gives "01".
		java.util.Calendar now = java.util.Calendar.getInstance();
		now.add(java.util.Calendar.HOUR_OF_DAY, -3);
		String hour = (now.get(java.util.Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + now.get(java.util.Calendar.HOUR_OF_DAY);
		assertTrue(ReaderCanvas.currentTimeText().startsWith(hour + ":"));
	}

	@Test
	public void theBookThePlaceTheBookmarksAndTheSettingsAreBackAfterRestartInBothStorageModes() throws Exception {
		Phone.write("e/a.txt", BOOK.getBytes("GB2312"));
		open(1);
		for (int mode = 0; mode < 2; mode++) {
			// Each round switches storage, then sets the place, one bookmark, the join setting and
			// the clock offset, restarts the phone and checks that all of them come back.
			Phone.app.setRecordStoreUsed(mode == 0); // the record store, then files
			Phone.app.initStorage();
			// The first flag is the join setting that isJoinLines is checked against after the
			// restart.
			reader.setOptions(mode == 0, true);
			reader.gotoLine(3 + mode);
			reader.addBookmark();
			String top = top(reader);
			ReaderCanvas.setTimeOffset(2 + mode);
			Phone.exit();
			// After the restart the language screen shows again and Select brings up the player;
			// the reader is then taken from the app, because the old one belongs to the closed
			// run.
			Phone.start();
			Phone.waitFor(LanguageCanvas.class);
			Phone.press(MenuNavigator.keySelect);
			Phone.waitFor(PlayerScreen.class);
			reader = Phone.app.reader;
			assertEquals("a.txt", reader.getFileName());
			assertEquals(top, top(reader));
			assertEquals(mode == 0, reader.isJoinLines());
			assertEquals(2 + mode, ReaderCanvas.getTimeOffset());
			// Only one bookmark is listed each round, so the one added under the other storage
			// mode is not seen.
			assertEquals(1, reader.bookmarkTitleList().length);
			reader.goToBookmark(0);
			assertEquals(top, top(reader));
		}
		// File mode keeps the bookmarks in a file named after the book.
		assertTrue(Phone.root("c/elsarex/bookmarks/a.txt.bm").length() > 0);
	}

	@Test
	public void joiningRunsALinesParagraphTogetherAndKeepingBreaksStartsANewOneAtABlankLine() {
		int[] index = new int[10];
		// With keepBreaks set, a paragraph's lines run together and the run of blank lines becomes
		// one break; index maps each result position to its place in the source text.
		assertEquals("ab\ncd", ReaderCanvas.joinLines("a\nb\n\n\ncd", true, index));
		assertEquals(6, index[3]); // "c" stands at 6 in the book's text
		// Without keepBreaks every break goes, blank lines included.
		assertEquals("abcd", ReaderCanvas.joinLines("a\nb\n\ncd", false, index));
		// Bytes with no byte-order mark are read as GB2312; a UTF-8 mark is dropped and CRLF
		// becomes one newline; FF FE is read as UTF-16LE.
		assertEquals("中文 A", ReaderCanvas.decode(new byte[] { (byte) 0xD6, (byte) 0xD0, (byte) 0xCE, (byte) 0xC4, ' ', 'A' }));
		assertEquals("A\nB", ReaderCanvas.decode(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'A', '\r', '\n', 'B' }));
		assertEquals("中", ReaderCanvas.decode(new byte[] { (byte) 0xFF, (byte) 0xFE, 0x2D, 0x4E }));
	}

	@Test(timeout = 10000)
	public void aCharacterWiderThanTheLineStandsOnALineOfItsOwn() {
		// At width 1 no character fits, yet each one still gets a line of its own, starting at 0,
		// 1 and 2. The timeout fails a wrap that never advances.
		assertArrayEquals(new int[] { 0, 1, 2 }, DisplayUtil.wrapText("abc", 1, MenuNavigator.plainFont));
	}

	@Test
	public void theAutoPageTurnTurnsPagesAndStartsAgainAtTheEndWhenAskedTo() throws Exception {
		Phone.write("e/a.txt", BOOK.getBytes("GB2312"));
		open(1);
		// With a 100 ms delay, each wait below polls every 20 ms for at most 2 s.
		reader.setPageTurnDelay(100);
		for (int i = 0; i < 100 && reader.getTopLine() == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(reader.getTopLine() > 0);
		reader.setRepeatFlags(2);
		for (int i = 0; i < 100 && reader.getTopLine() != 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, reader.getTopLine());
		// With repeat off, the reader must reach the end and stop there: the top line stays the
		// same across a further 300 ms.
		reader.setRepeatFlags(0);
		Thread.sleep(1500);
		int end = reader.getTopLine();
		Thread.sleep(300);
		assertEquals(end, reader.getTopLine());
		assertTrue(end > 0);
	}
}
