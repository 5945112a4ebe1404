/*
 * Plays the songs of a playing list held in two parallel arrays of folder and file name, up to
 * maxItems entries, through an MMAPI Player opened on a file stream. At END_OF_MEDIA the next song
 * starts, or playback stops, as repeatFlags decide. The song's lyrics come from a LyricStore. A
 * background thread makes a pass every 200 ms: it loads the lyrics database once after each
 * refresh, feeds the lyrics from the media time, fires the sleep timer and the idle clock, and
 * repaints. Methods that change the player or the lyrics synchronize on this screen; paint draws
 * into an offscreen buffer, and only once loading is done. release writes the settings and the
 * playlist path to a record, and loadState reads them back in the same order.
 */
package elsarex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The music player: the playing list and its playlists, playback, and the lyrics of the song,
 * synchronised through LyricStore. A thread feeds the lyrics while the screen is active and runs
 * the idle clock and the sleep timer.
 */
public final class PlayerScreen extends Canvas implements PlayerListener, Runnable {
	/**
	 * Sets the size of folders and fileNames; append refuses entries beyond it.
	 */
	public static final int maxItems = 200;
	/** Name of the lyrics database that is looked for in the lyrics folders. */
	public static final String LYRICS_DATABASE = "lyrics.lrd";
	private static final String STATE_STORE = "ELSAREXPLAYER";
	/**
	 * Indexed by FileUtils.getMediaType; slot 0 is null and append only accepts types 1 to 9, so
	 * every song in the list has a content type here.
	 */
	private static final String[] CONTENT_TYPES = { null, "audio/aac", "audio/amr", "audio/imelody",
			"audio/midi", "audio/mpeg", "audio/x-wav", "audio/x-ms-wma", "video/mp4", "video/3gpp" };

	private ElsaRex app;
	private MenuNavigator navigator;
	private FileStore fileStore = new FileStore();
	private LyricStore lyrics;
	private Font font = MenuNavigator.plainFont;
	private int width, height;
	/**
	 * loadDatabase paints the loading progress into this image, and draw paints the player into
	 * it; paint only copies it to the screen.
	 */
	private Image buffer;

	// the playing list: folder and file name of each entry
	private String[] folders = new String[maxItems];
	private String[] fileNames = new String[maxItems];
	private int itemCount;
	/**
	 * Index of the current song; the list methods keep it below itemCount, or at 0 when the list
	 * is empty.
	 */
	private int cursor;
	private String playlistPath;

	private Player player;
	private boolean paused;
	/**
	 * Media time in microseconds at which pause closed the player; stop resets it to 0.
	 */
	private long pausedAt;
	private int lyricLines;
	/**
	 * Milliseconds of the last lyrics update; a smaller media time than this means a backward
	 * seek.
	 */
	private long lyricTime;

	// settings
	private int lrcSources = 7;
	private int lrdSources = 1;
	private boolean titleShown = true;
	private boolean autoScrollDisabled;
	private int linesIndex = 1;
	private boolean wrap = true;
	private int seekStep = 10;
	private int idleTime;
	private int repeatFlags;
	private int sleepTime;
	/**
	 * Absolute time in milliseconds when the sleep timer stops playback; 0 when it is off.
	 */
	private long sleepAt;

	/** Songs' lyrics wait while the lyrics database is (to be) loaded, which may hold them. */
	private boolean active, menuShown, running = true, databaseWanted = true, loading = true;
	/**
	 * The time of the last key; the idle clock counts from here.
	 */
	private long lastKeyTime = System.currentTimeMillis();

	public PlayerScreen(ElsaRex app, MenuNavigator navigator) {
		setFullScreenMode(true);
		this.app = app;
		this.navigator = navigator;
		width = getWidth();
		height = getHeight();
		// The buffer is created once, at the size the screen had when this was built.
		buffer = Image.createImage(width, height);
		lyrics = new LyricStore(app, fileStore, font, width - 4);
		playlistPath = app.getDefaultPlaylistPath();
		// loadState must come before loadEntries: the saved playlist path and the record store
		// flag decide where the entries are read from.
		loadState();
		itemCount = loadEntries(folders, fileNames, playlistPath);
		// The saved cursor may point past the end if the playlist has become shorter.
		if (cursor >= itemCount) {
			cursor = 0;
		}
		// The thread starts last, once every field it reads has been set.
		new Thread(this).start();
	}

	// state kept across starts

	private void loadState() {
		// With no saved state, the defaults of the fields stay.
		byte[] data = RecordStorage.readRecord(STATE_STORE);
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The read order must match the write order in release exactly; a new field has to be
			// added at the same place in both.
			app.setRecordStoreUsed(in.readBoolean());
			playlistPath = in.readUTF();
			cursor = in.readInt();
			lrcSources = in.readInt();
			lrdSources = in.readInt();
			titleShown = in.readBoolean();
			autoScrollDisabled = in.readBoolean();
			linesIndex = in.readInt();
			wrap = in.readBoolean();
			seekStep = in.readInt();
			idleTime = in.readInt();
			repeatFlags = in.readInt();
			// The timer starts again from now, so a saved 600 stops playback ten minutes after
			// this start.
			setSleepTime(in.readInt());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops playback and the thread, and keeps the settings, the playlist and the song. */
	public final void release() {
		// Playback is closed first; clearing running ends the thread after its current pass.
		stop();
		running = false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(app.isRecordStoreUsed());
			out.writeUTF(playlistPath);
			out.writeInt(cursor);
			out.writeInt(lrcSources);
			out.writeInt(lrdSources);
			out.writeBoolean(titleShown);
			out.writeBoolean(autoScrollDisabled);
			out.writeInt(linesIndex);
			out.writeBoolean(wrap);
			out.writeInt(seekStep);
			out.writeInt(idleTime);
			out.writeInt(repeatFlags);
			out.writeInt(sleepTime);
			out.flush();
			byte[] data = bytes.toByteArray();
			RecordStorage.writeRecord(STATE_STORE, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// playlists

	/**
	 * Reads a playlist into folders and fileNames; returns the count read.
	 */
	public final int loadEntries(String[] folders, String[] fileNames, String path) {
		// The playlist is read from the record store or from a file, depending on the app's
		// setting, and decoded into pairs.
		return decodePairs(app.isRecordStoreUsed() ? RecordStorage.loadPlaylist(path) : fileStore.readFile(path),
				folders, fileNames);
	}

	public final void saveEntries(String[] folders, String[] fileNames, int count, String path) {
		byte[] data = encodePairs(folders, fileNames, count);
		if (app.isRecordStoreUsed()) {
			RecordStorage.savePlaylist(path, data, 0, data.length);
		} else {
			fileStore.writeFile(path, data, 0, data.length);
		}
	}

	/** Each pair as two RecordStorage.encodeString, as playlists and bookmarks are kept. */
	static byte[] encodePairs(String[] first, String[] second, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			byte[] a = RecordStorage.encodeString(first[i]);
			byte[] b = RecordStorage.encodeString(second[i]);
			out.write(a, 0, a.length);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** Reads the pairs of data (null: none) into first and second; returns the count read. */
	static int decodePairs(byte[] data, String[] first, String[] second) {
		int count = 0;
		int pos = 0;
		try {
			// Each string takes 2 bytes plus 2 per character, so a pair needs at least 4 bytes;
			// reading also stops once the arrays are full. Example: 10 bytes holding "ab" (6) and
			// "" (2) give one pair, then 8 + 4 > 10 ends the loop.
			while (data != null && pos + 4 <= data.length && count < first.length) {
				first[count] = RecordStorage.decodeString(data, pos);
				pos += 2 + first[count].length() * 2;
				second[count] = RecordStorage.decodeString(data, pos);
				pos += 2 + second[count].length() * 2;
				count++;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return count;
	}

	private void saveList() {
		// Every change to the list writes the whole list back to playlistPath.
		saveEntries(folders, fileNames, itemCount, playlistPath);
	}

	public final String getPlaylistPath() {
		return playlistPath;
	}

	/** Only renames the current playlist; its entries stay. */
	public final void setPlaylistPath(String path) {
		// Later saves of the list go to the new path.
		playlistPath = path;
	}

	/** Loads playlist path and makes it current; no song starts. */
	public final void loadPlaylist(String path) {
		// Playback stops before the arrays are replaced, and the cursor is reset so it cannot
		// point into the old list.
		stop();
		lyricLines = 0;
		playlistPath = path;
		itemCount = loadEntries(folders, fileNames, path);
		cursor = 0;
		repaint();
	}

	// the playing list

	public final String[] getFolders() {
		return folders;
	}

	public final String[] getFileNames() {
		return fileNames;
	}

	public final int getItemCount() {
		return itemCount;
	}

	public final int getCursor() {
		return cursor;
	}

	private boolean append(String folder, String name) {
		// Entries past maxItems and names that are not a media type 1 to 9 are rejected.
		int type = FileUtils.getMediaType(name);
		if (itemCount >= maxItems || type < 1 || type > 9) {
			return false;
		}
		folders[itemCount] = folder;
		fileNames[itemCount] = name;
		itemCount++;
		return true;
	}

	public final void addFile(String folder, String name) {
		addFiles(folder, new String[] { name }, 1);
	}

	/** Appends the media files among names and starts the first one when nothing plays. */
	public final void addFiles(String folder, String[] names, int count) {
		// first is the index of the first entry added; when nothing was appended, itemCount still
		// equals first and no song starts. A paused song is not replaced.
		int first = itemCount;
		for (int i = 0; i < count; i++) {
			// Names that cannot be added are skipped without notice.
			append(folder, names[i]);
		}
		saveList();
		if (player == null && !paused && itemCount > first) {
			play(first);
		}
	}

	public final void playAt(int index) {
		play(index);
	}

	public final void removeAt(int index) {
		if (index < 0 || index >= itemCount) {
			return;
		}
		// Removing the current song stops it; removing an earlier one moves the cursor down so it
		// stays on the same song, for example cursor 3 becomes 2 when entry 1 is removed.
		if (index == cursor) {
			stop();
		} else if (index < cursor) {
			cursor--;
		}
		itemCount--;
		for (int i = index; i < itemCount; i++) {
			folders[i] = folders[i + 1];
			fileNames[i] = fileNames[i + 1];
		}
		// Happens when the removed entry was the last one and held the cursor, or when the list is
		// now empty.
		if (cursor >= itemCount) {
			cursor = 0;
		}
		saveList();
	}

	public final void moveUp(int index) {
		if (index > 0 && index < itemCount) {
			swap(index - 1, index);
		}
	}

	public final void moveDown(int index) {
		if (index >= 0 && index + 1 < itemCount) {
			swap(index, index + 1);
		}
	}

	private void swap(int a, int b) {
		String folder = folders[a];
		String name = fileNames[a];
		folders[a] = folders[b];
		fileNames[a] = fileNames[b];
		folders[b] = folder;
		fileNames[b] = name;
		// The cursor follows the song it was on, so moving the current song keeps it current.
		cursor = (cursor == a) ? b : (cursor == b) ? a : cursor;
		saveList();
	}

	public final void clearAll() {
		stop();
		lyricLines = 0;
		itemCount = 0;
		cursor = 0;
		saveList();
	}

	// playback

	private synchronized void play(int index) {
		// The old player is closed first so its END_OF_MEDIA cannot start a song; paused is
		// cleared so the old pause position is not used.
		closePlayer();
		paused = false;
		if (index < 0 || index >= itemCount) {
			return;
		}
		cursor = index;
		loadSongLyrics();
		startPlayer(0);
		repaint();
	}

	private void loadSongLyrics() {
		lyricLines = 0;
		lyricTime = 0;
		// While the database loads, loadDatabase calls this method again once it is done.
		if (loading) {
			return; // the thread loads them once the database is in
		}
		String name = fileNames[cursor];
		// dot > 0 keeps names that start with their only dot whole: "song.mp3" looks for
		// "song.lrc", ".mp3" for ".mp3.lrc".
		int dot = name.lastIndexOf('.');
		lyricLines = lyrics.loadLyric(folders[cursor], (dot > 0 ? name.substring(0, dot) : name) + ".lrc",
				lrcSources);
	}

	private void startPlayer(long time) {
		try {
			FileConnection file = (FileConnection) Connector.open("file:///" + folders[cursor] + "/" + fileNames[cursor],
					Connector.READ);
			InputStream in = file.openInputStream();
			// .m4a gets its own content type rather than the CONTENT_TYPES entry of its media
			// type.
			String type = fileNames[cursor].toLowerCase().endsWith(".m4a") ? "audio/mp4"
					: CONTENT_TYPES[FileUtils.getMediaType(fileNames[cursor])];
			Player p = Manager.createPlayer(in, type);
			file.close();
			if (p == null) {
				throw new MediaException(type); // no player for this type
			}
			p.addPlayerListener(this);
			p.realize();
			p.prefetch();
			// A time above 0 resumes a paused song where it stopped.
			if (time > 0) {
				p.setMediaTime(time);
			}
			// player is set before start, so playerUpdate's p == player check matches this
			// player's events.
			player = p;
			p.start();
		} catch (Exception e) {
			e.printStackTrace();
			player = null;
			showError(Labels.playFailed + "\n" + fileNames[cursor]);
		}
	}

	/** Shows the message once the current event is handled, over whatever screen is then shown. */
	private void showError(final String msg) {
		final Display display = Display.getDisplay(app);
		// callSerially defers the alert until the current event has been handled.
		display.callSerially(new Runnable() {
			public void run() {
				Displayable next = display.getCurrent();
				// When no screen or an alert is showing, the alert returns to this screen rather
				// than to another alert.
				app.showAlert(msg, (next == null || next instanceof Alert) ? PlayerScreen.this : next, AlertType.ERROR);
			}
		});
	}

	/** Closes the player; its END_OF_MEDIA is then not taken for the song's end. */
	private synchronized void closePlayer() {
		// player is cleared before the close, so an END_OF_MEDIA from the closing player fails the
		// p == player check.
		Player p = player;
		player = null;
		if (p != null) {
			p.removePlayerListener(this);
			p.close();
		}
	}

	public final void playerUpdate(Player p, String event, Object data) {
		// Events of closed or replaced players are ignored.
		if (END_OF_MEDIA.equals(event) && p == player) {
			player = null;
			// Bit 0 is checked first, so it wins: with flags 3 playback stops after the song.
			if ((repeatFlags & 1) != 0) {
				stop();
			} else if (cursor + 1 < itemCount) {
				play(cursor + 1);
			} else if ((repeatFlags & 2) != 0) {
				// Bit 1 wraps from the last song back to the first.
				play(0);
			} else {
				stop();
			}
		}
	}

	private long mediaTime() {
		Player p = player;
		// Without a player, this is the pause position, or 0 after stop.
		return p != null ? p.getMediaTime() : pausedAt;
	}

	private synchronized void togglePause() {
		// pause closed the player, so resuming opens a new one at pausedAt.
		if (paused) {
			paused = false;
			if (cursor < itemCount) {
				startPlayer(pausedAt);
			}
		} else if (player != null) {
			pause();
		} else {
			// When nothing plays and nothing is paused, the current song starts from the
			// beginning.
			play(cursor);
		}
	}

	private synchronized void pause() {
		if (player != null) {
			// The position is taken before closePlayer discards the player.
			pausedAt = player.getMediaTime();
			closePlayer();
			paused = true;
		}
	}

	/** Pauses playback (the MIDlet is paused). */
	public final void pauseMedia() {
		pause();
	}

	/** Ends the current song. */
	public final synchronized void stop() {
		closePlayer();
		paused = false;
		pausedAt = 0;
		repaint();
	}

	private synchronized void seek(int seconds) {
		Player p = player;
		if (p == null) {
			return;
		}
		// The long factor turns seconds into microseconds without int overflow; a negative result
		// is clamped to the start.
		long time = p.getMediaTime() + seconds * 1000000L;
		try {
			p.setMediaTime(time < 0 ? 0 : time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// lyrics

	/** Reloads the lyrics of the current song, the lyrics database first. */
	public final synchronized void refresh() {
		// A new store throws away the loaded database; with loading true, paint keeps the buffer
		// and the thread loads it again once the screen is active.
		lyrics = new LyricStore(app, fileStore, font, width - 4);
		lyricLines = 0;
		loading = true;
		databaseWanted = true;
	}

	/** The current lyric line, or the song's name when it has no lyrics. */
	public final synchronized String getLyricLine() {
		// Without lyrics the song's file name is returned, or an empty string when the list is
		// empty.
		if (lyricLines <= 0) {
			return itemCount > 0 ? fileNames[cursor] : "";
		}
		String[] parts = lyrics.getCurrentSegments();
		// The four segments of the current line are joined into one string.
		return parts[0] + parts[1] + parts[2] + parts[3];
	}

	/**
	 * Loads the lyrics database, painting its progress, without holding this screen's lock: the
	 * progress waits for paint. Then the current song's lyrics, which may be in it.
	 */
	private void loadDatabase() {
		LyricStore store;
		// The store is read under the lock because refresh may replace it; the loading itself runs
		// outside the lock, since paint needs the lock to let the progress show.
		synchronized (this) {
			store = lyrics;
		}
		Graphics g = buffer.getGraphics();
		g.setFont(font);
		store.loadWithProgress(this, g, height, width, app.getLyricsPath(), LYRICS_DATABASE, lrdSources);
		synchronized (this) {
			loading = false;
			// The song's lyrics are loaded only when a song is playing or paused.
			if (itemCount > 0 && (player != null || paused)) {
				loadSongLyrics();
			}
		}
	}

	/** Feeds the lyrics every time from the media time, catching up after a seek. */
	private void updateLyrics() {
		// Media time is in microseconds and is turned into milliseconds; an unknown (negative)
		// duration gives a length of 0.
		long time = mediaTime() / 1000;
		Player p = player;
		long length = p != null ? p.getDuration() / 1000 : 0;
		if (lyricLines <= 0 || time < 0) {
			return;
		}
		// After a backward seek the store is rewound to 0 and then replayed forward to the new
		// time.
		if (time < lyricTime) {
			lyrics.update(0, 0);
		}
		int line;
		// update is repeated until the line index stops changing, so a jump over several lines
		// catches up in one pass.
		do {
			line = lyrics.getLineIndex();
			lyrics.update(time, length > 0 ? length : 0);
		} while (line != lyrics.getLineIndex());
		lyricTime = time;
	}

	public final void run() {
		while (running) {
			long now = System.currentTimeMillis();
			// The flag is cleared before the load, so each refresh loads the database once, and
			// only while the screen is active.
			if (active && databaseWanted) {
				databaseWanted = false;
				loadDatabase();
			}
			// Under the lock, so play, refresh and the loading of a song's lyrics cannot change
			// the store in the middle of an update.
			synchronized (this) {
				updateLyrics();
			}
			// The timer fires once and clears itself; setSleepTime sets it again.
			if (sleepAt > 0 && now >= sleepAt) {
				sleepAt = 0;
				stop();
			}
			if (isShown()) {
				// lastKeyTime is reset so the clock is not shown again on every pass of the loop.
				if (idleTime > 0 && now - lastKeyTime > idleTime * 1000L) {
					lastKeyTime = now;
					app.showClock(3);
				}
				repaint();
			}
			try {
				// 200 ms between passes, so about five lyric updates and repaints a second.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}

	// screen

	public final void activate() {
		active = true;
		// Activating the screen restarts the idle count.
		lastKeyTime = System.currentTimeMillis();
		repaint();
	}

	public final void deactivate() {
		active = false;
	}

	public final void showMenu(boolean flag) {
		menuShown = flag;
		repaint();
	}

	public final FileStore getFileStore() {
		return fileStore;
	}

	protected final void keyPressed(int keyCode) {
		// Every key counts as activity for the idle clock, menu keys included.
		lastKeyTime = System.currentTimeMillis();
		// While the menu is open it takes every key.
		if (menuShown) {
			navigator.keyPressed(keyCode);
		} else if (keyCode == MenuNavigator.keyLeftSoft) {
			navigator.open();
		} else if (keyCode == MenuNavigator.keySelect) {
			togglePause();
		} else if (keyCode == MenuNavigator.keyUp && itemCount > 0) {
			// Up and down wrap around: with 5 songs, up from song 0 plays song 4.
			play((cursor - 1 + itemCount) % itemCount);
		} else if (keyCode == MenuNavigator.keyDown && itemCount > 0) {
			play((cursor + 1) % itemCount);
		} else if (keyCode == MenuNavigator.keyLeft) {
			seek(-seekStep);
		} else if (keyCode == MenuNavigator.keyRight) {
			seek(seekStep);
		}
		repaint();
	}

	protected final void paint(Graphics g) {
		synchronized (this) {
			// While loading, the buffer holds the progress painted by loadDatabase, so it is not
			// drawn over.
			if (!loading) {
				draw(buffer.getGraphics());
			}
		}
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void draw(Graphics g) {
		// Each line gets 2 pixels of gap; bottom is the last y above the bottom bar.
		int lineHeight = font.getHeight() + 2;
		int bottom = height - lineHeight - 2;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		int y = 2;
		// The title and artist come from the lyrics only when titles are shown and lyrics are
		// loaded; otherwise the file name is shown, or the empty-list text.
		String title = (titleShown && lyricLines > 0) ? lyrics.getTitle() : null;
		String song = title != null ? title : itemCount > 0 ? fileNames[cursor] : Texts.emptyListText;
		if (paused) {
			song = "|| " + song;
		}
		g.drawString(song, width / 2, y, Graphics.HCENTER | Graphics.TOP);
		y += lineHeight;
		String artist = (titleShown && lyricLines > 0) ? lyrics.getArtist() : null;
		if (artist != null) {
			g.drawString(artist, width / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight;
		}
		if (lyricLines <= 0) {
			// The no-lyrics text shows only when the list has a song.
			g.drawString(itemCount > 0 ? Labels.noLyrics : "", width / 2, (y + bottom) / 2, Graphics.HCENTER | Graphics.TOP);
		} else if (!autoScrollDisabled) {
			// The band holds (linesIndex + 1) × 4 lines, so the default 1 gives 8, capped to the
			// room between the title and the bar.
			int band = Math.min((linesIndex + 1) * 4 * lineHeight, bottom - y);
			int top = (y + bottom - band) / 2;
			int[] positions = new int[3];
			String[] lines = lyrics.getLines(lyricTime, positions, width - 4, band);
			// The clip hides lines that stick out of the band.
			g.setClip(0, top, width, band);
			for (int i = 0; i < lines.length; i++) {
				// Lines from positions[1] up to positions[2] are the current ones and are drawn
				// red; positions[0] is the vertical offset inside the band.
				g.setColor(i >= positions[1] && i < positions[2] ? 0xC00000 : 0);
				g.drawString(lines[i], width / 2, top + positions[0] + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
			}
			g.setClip(0, 0, width, height);
		} else if (wrap) {
			String[] current = lyrics.getCurrentSegments();
			String[] next = lyrics.getNextSegments();
			// Eight lines centred between the title and the bar: the current line's four segments
			// in red, then the next line's four in black.
			int top = (y + bottom) / 2 - 4 * lineHeight;
			for (int i = 0; i < 4; i++) {
				g.setColor(0xC00000);
				g.drawString(current[i], width / 2, top + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0);
				g.drawString(next[i], width / 2, top + (i + 4) * lineHeight, Graphics.HCENTER | Graphics.TOP);
			}
		} else {
			int[] positions = new int[2];
			// The three texts sit on one row: the previous text ends at positions[0], the current
			// red text starts there, and the next text starts at positions[1].
			String[] lines = lyrics.getScrollLines(font, width, font.charWidth(' ') * 2, positions);
			int top = (y + bottom - lineHeight) / 2;
			g.setColor(0);
			if (lines[0] != null) {
				g.drawString(lines[0], positions[0], top, Graphics.RIGHT | Graphics.TOP);
			}
			if (lines[2] != null) {
				g.drawString(lines[2], positions[1], top, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(0xC00000);
			if (lines[1] != null) {
				g.drawString(lines[1], positions[0], top, Graphics.LEFT | Graphics.TOP);
			}
		}
		// The bar's title comes from the app's formatting of the cursor.
		Drawing.drawBottomBar(g, width, height, Labels.menuLabel, null, app.formatBarTitle(cursor));
		// The menu is painted last, so it lies over everything else.
		if (menuShown) {
			navigator.paint(g, width, height);
		}
	}

	// settings

	public final int getLrcSources() {
		return lrcSources;
	}

	public final void setLrcSources(int options) {
		lrcSources = options;
	}

	public final int getLrdSources() {
		return lrdSources;
	}

	/** A change loads the lyrics database again, from the folders now chosen. */
	public final void setLrdSources(int options) {
		// Only a real change reloads the database.
		if (options != lrdSources) {
			lrdSources = options;
			refresh();
		}
	}

	public final boolean isTitleShown() {
		return titleShown;
	}

	public final void setTitleShown(boolean flag) {
		titleShown = flag;
	}

	public final boolean isAutoScrollDisabled() {
		return autoScrollDisabled;
	}

	public final void setAutoScrollDisabled(boolean flag) {
		autoScrollDisabled = flag;
	}

	public final int getLinesIndex() {
		return linesIndex;
	}

	public final void setLinesIndex(int index) {
		linesIndex = index;
	}

	public final boolean isWrap() {
		return wrap;
	}

	public final void setWrap(boolean flag) {
		wrap = flag;
	}

	/** Seek step of left and right, in seconds. */
	public final int getSeekStep() {
		return seekStep;
	}

	public final void setSeekStep(int seconds) {
		seekStep = seconds;
	}

	/** Idle seconds before the clock screen; 0 never. */
	public final int getIdleTime() {
		return idleTime;
	}

	public final void setIdleTime(int seconds) {
		idleTime = seconds;
	}

	/** Bit 0: stop after the song; bit 1: after the last song start again at the first. */
	public final int getRepeatFlags() {
		return repeatFlags;
	}

	public final void setRepeatFlags(int flags) {
		repeatFlags = flags;
	}

	/** Sleep timer in seconds: playback stops that long after it was set; 0 off. */
	public final int getSleepTime() {
		return sleepTime;
	}

	public final void setSleepTime(int seconds) {
		sleepTime = seconds;
		// Counted from the call, so setting the timer again restarts it; 600 stops playback ten
		// minutes later.
		sleepAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
	}
}
