/*
 * Plays silent WAV files written into the e root and checks song order, key handling, lyric
 * display and sources, repeat flags and the alert on a file that will not play. Each test starts
 * from a wiped phone with language index 2 and keeps the player screen shown after start. Private
 * fields such as player and lyricTime are read by reflection to see the media player and the lyric
 * clock. lrd builds a lyrics database in memory, and size writes the big-endian lengths that chain
 * its records.
 */
package elsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PlayerTest {
	/**
	 * The player screen shown after start; tests call its methods directly as well as sending it
	 * keys.
	 */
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

	/** Waits up to 15 s for the lyric line shown to be text. */
	private void waitForLyric(String text) throws InterruptedException {
		// 300 polls of 50 ms make the 15 s; the assert after the loop reports the last line seen
		// if it never matched.
		for (int i = 0; i < 300 && !text.equals(player.getLyricLine()); i++) {
			Thread.sleep(50);
		}
		assertEquals(text, player.getLyricLine());
	}

	@Test
	public void addFilesPlaysTheFirstSongWithItsLyricsInTimeAndTheNextFollows() throws Exception {
		// a.wav lasts 3 s with lyrics at 0.1 s and 1.5 s, b.wav lasts 2 s with no lyric file, so b
		// starts by itself a few seconds in.
		Phone.write("e/music/a.wav", Phone.wav(3));
		Phone.write("e/music/a.lrc", "[ti:Song A]\n[00:00.10]first line\n[00:01.50]second line\n".getBytes("UTF-8"));
		Phone.write("e/music/b.wav", Phone.wav(2));
		// Add files, then e/, music/ and Open all in the browser's menu
		Phone.press(MenuNavigator.keyLeftSoft);
		Phone.press('2');
		Phone.waitFor(FileBrowser.class);
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keySelect, MenuNavigator.keyDown,
				MenuNavigator.keySelect, MenuNavigator.keyLeftSoft, '3' });
		Phone.waitFor(PlayerScreen.class);
		assertEquals(2, player.getItemCount());
		assertEquals("a.wav", player.getFileNames()[player.getCursor()]);
		waitForLyric("first line");
		waitForLyric("second line");
		Phone.paint(); // the lines scroll
		player.setAutoScrollDisabled(true);
		Phone.paint(); // the current and the next line
		player.setWrap(false);
		Phone.paint(); // the ticker
		// Up to 400 polls of 50 ms, 20 s, for the cursor to leave the first song once a.wav ends.
		for (int i = 0; i < 400 && player.getCursor() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("b.wav", player.getFileNames()[player.getCursor()]);
		// With no lyric file the lyric line falls back to the file name.
		assertEquals("b.wav", player.getLyricLine()); // no lyrics
		Phone.paint();
	}

	@Test
	public void keysPauseAndResumeChangeSongsAndSeek() throws Exception {
		Phone.write("e/music/a.wav", Phone.wav(30));
		Phone.write("e/music/b.wav", Phone.wav(30));
		// Three names are passed but only the two WAVs end up in the list, so notes.txt is left
		// out.
		player.addFiles("e/music", new String[] { "a.wav", "b.wav", "notes.txt" }, 3);
		assertEquals(2, player.getItemCount());
		// The first Select leaves the private player field null and the second fills it again.
		Phone.press(MenuNavigator.keySelect);
		assertTrue(Phone.get(player, "player") == null);
		Phone.press(MenuNavigator.keySelect);
		assertTrue(Phone.get(player, "player") != null);
		Phone.press(MenuNavigator.keyDown);
		assertEquals(1, player.getCursor());
		Phone.press(MenuNavigator.keyUp);
		assertEquals(0, player.getCursor());
		Phone.press(MenuNavigator.keyRight);
		javax.microedition.media.Player media = (javax.microedition.media.Player) Phone.get(player, "player");
		// getSeekStep is in seconds while getMediaTime is in microseconds, hence the factor
		// 1000000; one Right must move at least one step.
		assertTrue(media.getMediaTime() >= player.getSeekStep() * 1000000L);
	}

	@Test
	public void scrollingLyricsStillPaintPastTheirClosingBlank() throws Exception {
		Phone.write("e/music/a.wav", Phone.wav(30));
		// Two copies of words in one timed line make a lyric far longer than a screen row.
		String words = "a long lyric line that wraps into four pieces on the screen of this phone and then more";
		Phone.write("e/music/a.lrc", ("[00:00.10]" + words + " " + words + "\n").getBytes("UTF-8"));
		player.addFiles("e/music", new String[] { "a.wav" }, 1);
		Phone.pressAll(new int[] { MenuNavigator.keyRight, MenuNavigator.keyRight }); // 20 s: past 0.1 + 12 s
		// Up to 10 s for the private lyricTime to reach 13000, past the point the seek comment
		// names.
		for (int i = 0; i < 200 && ((Long) Phone.get(player, "lyricTime")).longValue() < 13000; i++) {
			Thread.sleep(50);
		}
		assertTrue(((Long) Phone.get(player, "lyricTime")).longValue() >= 13000);
		// painted directly: the phone's paint would print a fault and go on
		player.paint(javax.microedition.lcdui.Image.createImage(player.getWidth(), player.getHeight()).getGraphics());
	}

	@Test
	public void aSongThatWillNotPlayGivesAnAlert() throws Exception {
		// 100 zero bytes under an .amr name make a file that cannot be played.
		Phone.write("e/music/a.amr", new byte[100]);
		player.addFiles("e/music", new String[] { "a.amr" }, 1);
		// Two settles let the failed start and then the alert it shows be handled.
		Phone.settle();
		Phone.settle();
		assertTrue(((javax.microedition.lcdui.Alert) Phone.current()).getString().startsWith(Labels.playFailed));
	}

	@Test
	public void loadIntoPlayerEndsTheOldSongAndTheLoadedListPlaysFromItsFirst() throws Exception {
		Phone.write("e/music/s1.wav", Phone.wav(30));
		Phone.write("e/music/s2.wav", Phone.wav(30));
		Phone.write("e/music/s3.wav", Phone.wav(1));
		// q.pl holds s1 and s2, while the player itself is left playing only s3.
		player.saveEntries(new String[] { "e/music", "e/music" }, new String[] { "s1.wav", "s2.wav" }, 2,
				Phone.app.getPlaylistsPath() + "q.pl");
		player.addFiles("e/music", new String[] { "s3.wav" }, 1);
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '1' }); // Playlists
		// Entry 2 on the playlists screen loads q.pl into the player.
		PlaylistTest.run("q.pl", '2'); // Load into player
		Phone.press(MenuNavigator.keyClear);
		Phone.waitFor(PlayerScreen.class);
		Thread.sleep(2000); // past the end of s3.wav
		// As s3 lasts 1 s it has ended by now, so the check is not made while an old song still
		// plays.
		Phone.press(MenuNavigator.keySelect);
		assertEquals("s1.wav", player.getFileNames()[player.getCursor()]);
		assertTrue(Phone.get(player, "player") != null);
	}

	@Test
	public void theSongEndsAsTheRepeatFlagsSay() throws Exception {
		Phone.write("e/music/a.wav", Phone.wav(30));
		Phone.write("e/music/b.wav", Phone.wav(30));
		player.addFiles("e/music", new String[] { "a.wav", "b.wav" }, 2);
		// Each row is run on its own by setting the flags and playing the song that will end; for
		// example flags 2 with song 1 ending must start a new player on song 0.
		int[][] cases = { // flags, song that ends, song that plays after it (-1: none)
				{ 0, 0, 1 }, { 0, 1, -1 }, { 2, 1, 0 }, { 1, 0, -1 }, { 3, 1, -1 } };
		for (int i = 0; i < cases.length; i++) {
			player.setRepeatFlags(cases[i][0]);
			player.playAt(cases[i][1]);
			javax.microedition.media.Player media = (javax.microedition.media.Player) Phone.get(player, "player");
			// END_OF_MEDIA is sent by hand, so no case waits out a 30 s song.
			player.playerUpdate(media, javax.microedition.media.PlayerListener.END_OF_MEDIA, null);
			Object next = Phone.get(player, "player");
			// A next song counts only if the player field holds a new Player, neither null nor the
			// one that ended.
			assertEquals("case " + i, cases[i][2] >= 0, next != null && next != media);
			// The cursor is checked whenever the field is not null, so a -1 row passes only with
			// the field null.
			if (next != null) {
				assertEquals("case " + i, cases[i][2], player.getCursor());
			}
		}
	}

	@Test
	public void lyricsComeFromTheSourcesTheLyricsSettingsChooseInTheirOrder() throws Exception {
		Phone.write("e/music/a.wav", Phone.wav(30));
		Phone.write("e/music/a.lrc", "[00:00.00]from the song's folder\n".getBytes("UTF-8"));
		Phone.write("c/elsarex/lyrics/a.lrc", "[00:00.00]from the lyrics folder\n".getBytes("UTF-8"));
		player.addFiles("e/music", new String[] { "a.wav" }, 1);
		waitForLyric("from the song's folder");
		// Each options value pairs with the line expected after refresh; with 4 neither lyric file
		// is used and the file name shows.
		int[] options = { 6, 1, 4 };
		String[] lines = { "from the lyrics folder", "from the song's folder", "a.wav" };
		for (int i = 0; i < options.length; i++) {
			player.setLrcSources(options[i]);
			// refresh makes the player look its lyrics up again under the new sources.
			player.refresh();
			waitForLyric(lines[i]);
		}
	}

	@Test
	public void aLyricsDatabaseInTheLyricsFolderSuppliesLyrics() throws Exception {
		Phone.write("e/music/db.wav", Phone.wav(30));
		// db.lrc is the second of two keys, so the lookup must step over the first record.
		Phone.write("c/elsarex/lyrics/" + PlayerScreen.LYRICS_DATABASE,
				lrd(new String[] { "other.lrc", "db.lrc" }, new String[] { "[00:00.00]not this\n",
						"[ti:From the database]\n[00:00.00]line from the database\n" }));
		player.refresh();
		player.addFiles("e/music", new String[] { "db.wav" }, 1);
		waitForLyric("line from the database");
	}

	/** A lyrics database: a 132-byte header, then per record its key and its text, each record
	 * ending with the size of the next one. */
	private static byte[] lrd(String[] keys, String[] texts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] header = new byte[132];
		// Byte 17 of the header holds the record count, here 2.
		header[17] = (byte) keys.length;
		byte[][] records = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String text = texts[i];
			// A record is 2 length bytes, key and text at 2 bytes per char, then 4 size bytes;
			// "other.lrc" with "[00:00.00]not this\n" gives 2 + 18 + 38 + 4 = 62 bytes.
			records[i] = new byte[2 + key.length() * 2 + text.length() * 2 + 4];
			// The second byte holds the key's length in bytes, twice its char count; the first
			// stays zero.
			records[i][1] = (byte) (key.length() * 2);
			for (int k = 0; k < key.length(); k++) {
				// Each char's low 8 bits go in the first byte of its pair and the second stays
				// zero, so only chars up to 255 keep their value.
				records[i][2 + k * 2] = (byte) key.charAt(k);
			}
			for (int k = 0; k < text.length(); k++) {
				records[i][2 + key.length() * 2 + k * 2] = (byte) text.charAt(k);
			}
		}
		// The header's last 4 bytes carry the first record's size; each record's last 4 carry the
		// next one's, and 0 after the last.
		size(header, records[0].length);
		out.write(header, 0, header.length);
		for (int i = 0; i < records.length; i++) {
			size(records[i], i + 1 < records.length ? records[i + 1].length : 0);
			out.write(records[i], 0, records[i].length);
		}
		return out.toByteArray();
	}

	private static void size(byte[] record, int size) {
		int end = record.length;
		// Big-endian: a size of 62 is written as 0, 0, 0, 62.
		record[end - 4] = (byte) (size >>> 24);
		record[end - 3] = (byte) (size >>> 16);
		record[end - 2] = (byte) (size >>> 8);
		record[end - 1] = (byte) size;
	}
}
