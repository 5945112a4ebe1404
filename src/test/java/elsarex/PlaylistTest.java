/*
 * Exercises playlists through the playlists screen, the playlist editor and the player: making,
 * renaming, loading, opening, deleting, editing and saving list files, and keeping the player's
 * list across a restart in the record store or in a file. Each test starts from a wiped phone with
 * language index 2 and four 30 s WAVs, three in e/music and one in e/more. run moves the playlists
 * screen's cursor to a named file and presses a menu digit; name fills the save box and confirms
 * it.
 */
package elsarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PlaylistTest {
	private PlayerScreen player;

	@Before
	public void start() throws Exception {
		Phone.startWithLanguage(2);
		player = (PlayerScreen) Phone.current();
		Phone.write("e/music/a.wav", Phone.wav(30));
		Phone.write("e/music/b.wav", Phone.wav(30));
		Phone.write("e/music/c.wav", Phone.wav(30));
		Phone.write("e/more/d.wav", Phone.wav(30));
	}

	@After
	public void exit() {
		Phone.exit();
	}

	private static String[] playlists() {
		PlaylistCanvas lists = (PlaylistCanvas) Phone.current();
		String[] names = lists.getFiles();
		// Names are sorted, so the checks do not depend on the order getFiles returns.
		Arrays.sort(names);
		return names;
	}

	/** Moves the playlists screen's cursor to name and runs its menu entry number digit. */
	static void run(String name, char digit) throws InterruptedException {
		PlaylistCanvas lists = (PlaylistCanvas) Phone.waitFor(PlaylistCanvas.class);
		// Reads the private cursor by reflection and presses Down until the row under it holds
		// name.
		while (!name.equals(lists.getFiles()[((Integer) Phone.get(lists, "cursor")).intValue()])) {
			Phone.press(MenuNavigator.keyDown);
		}
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press(digit);
	}

	private static void name(String name) throws InterruptedException {
		PlaylistSaveBox box = (PlaylistSaveBox) Phone.waitFor(PlaylistSaveBox.class);
		// OK on the filled box saves and must lead back to the playlists screen.
		box.setString(name);
		Phone.command(Command.OK);
		Phone.waitFor(PlaylistCanvas.class);
	}

	@Test
	public void thePlaylistsScreenMakesRenamesLoadsOpensAndDeletesPlaylists() throws Exception {
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('1');
		// Entry 3 makes a new list from default.pl under the typed name and entry 4 renames one:
		// rock.pl becomes jazz.pl, leaving default, jazz and pop.
		run("default.pl", '3');
		name("rock");
		run("rock.pl", '4');
		name("jazz");
		run("default.pl", '3');
		name("pop");
		assertArrayEquals(new String[] { "default.pl", "jazz.pl", "pop.pl" }, playlists());
		// Entry 2 loads jazz.pl into the player, and entry 1 then opens in the editor the same
		// path the player plays.
		run("jazz.pl", '2');
		assertTrue(player.getPlaylistPath().endsWith("/jazz.pl"));
		run("jazz.pl", '1');
		LyricCanvas editor = (LyricCanvas) Phone.waitFor(LyricCanvas.class);
		assertEquals(player.getPlaylistPath(), editor.getPlaylistPath());
		Phone.press(MenuNavigator.keyRightSoft);
		// Entry 5 removes pop.pl; entry 6 removes jazz.pl, the player's list, which sends the
		// player back to default.pl.
		run("pop.pl", '5');
		assertArrayEquals(new String[] { "default.pl", "jazz.pl" }, playlists());
		run("jazz.pl", '6');
		assertArrayEquals(new String[] { "default.pl" }, playlists());
		assertTrue(player.getPlaylistPath().endsWith("/default.pl"));
	}

	@Test
	public void theEditorPlaysAddsDeletesMovesClearsAndSaves() throws Exception {
		player.addFiles("e/music", new String[] { "a.wav", "b.wav", "c.wav" }, 3);
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('1');
		run("default.pl", '1');
		LyricCanvas editor = (LyricCanvas) Phone.waitFor(LyricCanvas.class);
		// After the move down the list reads a, c, b; the next Down and entry 4 bring b back to
		// row 1, and entry 1 then plays row 2.
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keyLeftSoft, '5' }); // move b down
		assertEquals("c.wav", player.getFileNames()[1]);
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keyLeftSoft, '4' }); // and up again
		assertEquals("b.wav", player.getFileNames()[1]);
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '1' }); // play the row under the cursor
		assertEquals(2, player.getCursor());
		// Deleting the row that plays leaves two entries.
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '3' }); // delete it
		assertEquals(2, player.getItemCount());
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '2' }); // add e/more/d.wav
		Phone.waitFor(FileBrowser.class);
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keySelect, MenuNavigator.keyDown,
				MenuNavigator.keySelect, MenuNavigator.keyDown, MenuNavigator.keySelect });
		Phone.waitFor(LyricCanvas.class);
		assertEquals(3, player.getItemCount());
		assertEquals("d.wav", player.getFileNames()[2]);
		// Entry 6 clears the list, so entry 7 saves an empty default.pl.
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '6' }); // clear
		assertEquals(0, player.getItemCount());
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '7' }); // save
		Phone.waitFor(PlaylistCanvas.class);

		// a playlist the player does not play is saved by Save alone
		run("default.pl", '3');
		name("rock");
		run("rock.pl", '1');
		editor = (LyricCanvas) Phone.waitFor(LyricCanvas.class);
		// The editor shows rock.pl while the player plays default.pl, so these files go into
		// rock.pl only.
		editor.addFiles("e/music", new String[] { "a.wav", "b.wav" }, 2);
		Phone.press(MenuNavigator.keyRightSoft);
		Phone.waitFor(PlaylistCanvas.class);
		String[] folders = new String[PlayerScreen.maxItems];
		String[] files = new String[PlayerScreen.maxItems];
		// loadEntries fills arrays sized to maxItems from the file and returns how many it read,
		// 2, while the player's own list stays empty.
		assertEquals(2, player.loadEntries(folders, files, Phone.app.getPlaylistsPath() + "rock.pl"));
		assertEquals("b.wav", files[1]);
		assertEquals(0, player.getItemCount());
	}

	@Test
	public void theListIsKeptInTheRecordStoreOrInAFileAndIsBackAfterRestart() throws Exception {
		player.addFiles("e/music", new String[] { "a.wav", "b.wav" }, 2);
		player = restart();
		assertEquals(2, player.getItemCount());
		assertEquals("e/music", player.getFolders()[1]);
		assertEquals("b.wav", player.getFileNames()[1]);

		// From here the list lives in files; reloading the player's path reads a file that has
		// nothing in it yet.
		Phone.app.setRecordStoreUsed(false); // files on the memory card
		Phone.app.initStorage();
		player.loadPlaylist(player.getPlaylistPath());
		assertEquals(0, player.getItemCount());
		player.addFiles("e/more", new String[] { "d.wav" }, 1);
		// A non-zero length shows that addFiles wrote the list to the file at once.
		assertTrue(Phone.root("c/elsarex/playlists/default.pl").length() > 0);
		player = restart();
		assertEquals(1, player.getItemCount());
		assertEquals("d.wav", player.getFileNames()[0]);
	}

	/**
	 * Restarts on the same stored data and passes the start screen with Select; the screen
	 * returned belongs to the new instance, not the one that exited.
	 */
	private static PlayerScreen restart() throws Exception {
		Phone.exit();
		Phone.start();
		Phone.waitFor(LanguageCanvas.class);
		Phone.press(MenuNavigator.keySelect);
		return (PlayerScreen) Phone.waitFor(PlayerScreen.class);
	}

	@Test
	public void deletingInTheEditorLeavesOneEntryFewerAndNoBlankOne() throws Exception {
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('1');
		run("default.pl", '3');
		name("rock");
		run("rock.pl", '1');
		LyricCanvas editor = (LyricCanvas) Phone.waitFor(LyricCanvas.class);
		editor.keyPressed(MenuNavigator.keyLeftSoft); // delete on the empty list, by hand: the phone would print a fault
		editor.keyPressed('3');
		// With a, b, c, two Downs reach c and delete leaves a, b; the second delete leaves a
		// single entry.
		editor.addFiles("e/music", new String[] { "a.wav", "b.wav", "c.wav" }, 3);
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keyDown, MenuNavigator.keyLeftSoft, '3' });
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '3' }); // the cursor stays on a row
		assertEquals(1, ((Integer) Phone.get(editor, "itemCount")).intValue());
		Phone.press(MenuNavigator.keyRightSoft);
		String[] folders = new String[PlayerScreen.maxItems];
		String[] files = new String[PlayerScreen.maxItems];
		// The saved file holds that one entry, a.wav, with no blank entry counted after it.
		assertEquals(1, player.loadEntries(folders, files, Phone.app.getPlaylistsPath() + "rock.pl"));
		assertEquals("a.wav", files[0]);
	}
}
