package elsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PlayerTest {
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
		for (int i = 0; i < 300 && !text.equals(player.getLyricLine()); i++) {
			Thread.sleep(50);
		}
		assertEquals(text, player.getLyricLine());
	}

	@Test
	public void addFilesPlaysTheFirstSongWithItsLyricsInTimeAndTheNextFollows() throws Exception {
		Phone.write("e/music/a.wav", Phone.wav(3));
		Phone.write("e/music/a.lrc", "[ti:Song A]\n[00:00.10]first line\n[00:01.50]second line\n".getBytes("UTF-8"));
		Phone.write("e/music/b.wav", Phone.wav(2));
		// Add files, then e/, music/ and Open all in the browser's menu
		Phone.press(MenuNavigator.keyBack);
		Phone.press('2');
		Phone.waitFor(FileBrowser.class);
		Phone.pressAll(new int[] { MenuNavigator.keyDown, MenuNavigator.keySelect, MenuNavigator.keyDown,
				MenuNavigator.keySelect, MenuNavigator.keyBack, '3' });
		Phone.waitFor(PlayerScreen.class);
		assertEquals(2, player.getItemCount());
		assertEquals("a.wav", player.getPaths()[player.getCursor()]);
		waitForLyric("first line");
		waitForLyric("second line");
		Phone.paint();
		for (int i = 0; i < 200 && player.getCursor() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("b.wav", player.getPaths()[player.getCursor()]);
		assertEquals("b.wav", player.getLyricLine()); // no lyrics
		Phone.paint();
	}

	@Test
	public void keysPauseAndResumeChangeSongsAndSeek() throws Exception {
		Phone.write("e/music/a.wav", Phone.wav(30));
		Phone.write("e/music/b.wav", Phone.wav(30));
		player.addFiles("e/music", new String[] { "a.wav", "b.wav", "notes.txt" }, 3);
		assertEquals(2, player.getItemCount());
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
		assertTrue(media.getMediaTime() >= player.getDuration() * 1000000L);
	}

	@Test
	public void theSongEndsAsTheRepeatFlagsSay() throws Exception {
		Phone.write("e/music/a.wav", Phone.wav(30));
		Phone.write("e/music/b.wav", Phone.wav(30));
		player.addFiles("e/music", new String[] { "a.wav", "b.wav" }, 2);
		int[][] cases = { // flags, song that ends, song that plays after it (-1: none)
				{ 0, 0, 1 }, { 0, 1, -1 }, { 2, 1, 0 }, { 1, 0, -1 }, { 3, 1, -1 } };
		for (int i = 0; i < cases.length; i++) {
			player.setRepeatFlags(cases[i][0]);
			player.playAt(cases[i][1]);
			javax.microedition.media.Player media = (javax.microedition.media.Player) Phone.get(player, "player");
			player.playerUpdate(media, javax.microedition.media.PlayerListener.END_OF_MEDIA, null);
			Object next = Phone.get(player, "player");
			assertEquals("case " + i, cases[i][2] >= 0, next != null && next != media);
			if (next != null) {
				assertEquals("case " + i, cases[i][2], player.getCursor());
			}
		}
	}
}
