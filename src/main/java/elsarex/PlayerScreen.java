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
	public static final int maxItems = 200;
	/** Name of the lyrics database that is looked for in the lyrics folders. */
	public static final String LYRICS_DATABASE = "lyrics.lrd";
	private static final String STATE_STORE = "ELSAREXPLAYER";
	private static final String[] CONTENT_TYPES = { null, "audio/aac", "audio/amr", "audio/imelody",
			"audio/midi", "audio/mpeg", "audio/x-wav", "audio/x-ms-wma", "video/mp4", "video/3gpp" };

	private ElsaRex app;
	private MenuNavigator navigator;
	private FileStore fileStore = new FileStore();
	private LyricStore lyrics;
	private Font font = MenuNavigator.plainFont;
	private int width, height;
	private Image buffer;

	// the playing list: folder and file name of each entry
	private String[] names = new String[maxItems];
	private String[] paths = new String[maxItems];
	private int itemCount;
	private int cursor;
	private String playlistPath;

	private Player player;
	private boolean paused;
	private long pausedAt;
	private int lyricLines;
	private long lyricTime;

	// settings
	private int subtitleOptions = 7;
	private int soundOptions = 1;
	private boolean extraEnabled = true;
	private boolean autoScrollDisabled;
	private int linesIndex = 1;
	private boolean wrap = true;
	private int duration = 10;
	private int interval;
	private int repeatFlags;
	private int delay;
	private long sleepAt;

	/** Songs' lyrics wait while the lyrics database is (to be) loaded, which may hold them. */
	private boolean active, menuShown, running = true, databaseWanted = true, loading = true;
	private long lastKeyTime = System.currentTimeMillis();

	public PlayerScreen(ElsaRex app, MenuNavigator navigator) {
		setFullScreenMode(true);
		this.app = app;
		this.navigator = navigator;
		width = getWidth();
		height = getHeight();
		buffer = Image.createImage(width, height);
		lyrics = new LyricStore(app, fileStore, font, width - 4);
		playlistPath = app.getDefaultPlaylistPath();
		loadState();
		itemCount = loadEntries(names, paths, playlistPath);
		if (cursor >= itemCount) {
			cursor = 0;
		}
		new Thread(this).start();
	}

	// state kept across starts

	private void loadState() {
		byte[] data = RecordStorage.readRecord(STATE_STORE);
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			app.setRecordStoreUsed(in.readBoolean());
			playlistPath = in.readUTF();
			cursor = in.readInt();
			subtitleOptions = in.readInt();
			soundOptions = in.readInt();
			extraEnabled = in.readBoolean();
			autoScrollDisabled = in.readBoolean();
			linesIndex = in.readInt();
			wrap = in.readBoolean();
			duration = in.readInt();
			interval = in.readInt();
			repeatFlags = in.readInt();
			setDelay(in.readInt());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops playback and the thread, and keeps the settings, the playlist and the song. */
	public final void release() {
		stop();
		running = false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(app.isRecordStoreUsed());
			out.writeUTF(playlistPath);
			out.writeInt(cursor);
			out.writeInt(subtitleOptions);
			out.writeInt(soundOptions);
			out.writeBoolean(extraEnabled);
			out.writeBoolean(autoScrollDisabled);
			out.writeInt(linesIndex);
			out.writeBoolean(wrap);
			out.writeInt(duration);
			out.writeInt(interval);
			out.writeInt(repeatFlags);
			out.writeInt(delay);
			out.flush();
			byte[] data = bytes.toByteArray();
			RecordStorage.writeRecord(STATE_STORE, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// playlists

	/**
	 * Reads a playlist into names (folders) and paths (file names); returns the count read.
	 */
	public final int loadEntries(String[] names, String[] paths, String path) {
		return decodePairs(app.isRecordStoreUsed() ? RecordStorage.loadPlaylist(path) : fileStore.readFile(path),
				names, paths);
	}

	public final void saveEntries(String[] names, String[] paths, int count, String path) {
		byte[] data = encodePairs(names, paths, count);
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
		saveEntries(names, paths, itemCount, playlistPath);
	}

	public final String getCurrentPath() {
		return playlistPath;
	}

	public final String getPlaylistPath() {
		return playlistPath;
	}

	/** Only renames the current playlist; its entries stay. */
	public final void setPlaylistPath(String path) {
		playlistPath = path;
	}

	/** Loads playlist path and makes it current; no song starts. */
	public final void setFile(String path) {
		stop();
		lyricLines = 0;
		playlistPath = path;
		itemCount = loadEntries(names, paths, path);
		cursor = 0;
		repaint();
	}

	// the playing list

	public final String[] getNames() {
		return names;
	}

	public final String[] getPaths() {
		return paths;
	}

	public final int getItemCount() {
		return itemCount;
	}

	public final int getCursor() {
		return cursor;
	}

	private boolean append(String folder, String name) {
		int type = FileUtils.getMediaType(name);
		if (itemCount >= maxItems || type < 1 || type > 9) {
			return false;
		}
		names[itemCount] = folder;
		paths[itemCount] = name;
		itemCount++;
		return true;
	}

	public final void addFile(String folder, String name) {
		addFiles(folder, new String[] { name }, 1);
	}

	/** Appends the media files among names and starts the first one when nothing plays. */
	public final void addFiles(String folder, String[] names, int count) {
		int first = itemCount;
		for (int i = 0; i < count; i++) {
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
		if (index == cursor) {
			stop();
		} else if (index < cursor) {
			cursor--;
		}
		itemCount--;
		for (int i = index; i < itemCount; i++) {
			names[i] = names[i + 1];
			paths[i] = paths[i + 1];
		}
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
		String name = names[a];
		String path = paths[a];
		names[a] = names[b];
		paths[a] = paths[b];
		names[b] = name;
		paths[b] = path;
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
		if (loading) {
			return; // the thread loads them once the database is in
		}
		String name = paths[cursor];
		int dot = name.lastIndexOf('.');
		lyricLines = lyrics.loadLyric(names[cursor], (dot > 0 ? name.substring(0, dot) : name) + ".lrc",
				subtitleOptions);
	}

	private void startPlayer(long time) {
		try {
			FileConnection file = (FileConnection) Connector.open("file:///" + names[cursor] + "/" + paths[cursor],
					Connector.READ);
			InputStream in = file.openInputStream();
			String type = paths[cursor].toLowerCase().endsWith(".m4a") ? "audio/mp4"
					: CONTENT_TYPES[FileUtils.getMediaType(paths[cursor])];
			Player p = Manager.createPlayer(in, type);
			file.close();
			if (p == null) {
				throw new MediaException(type); // no player for this type
			}
			p.addPlayerListener(this);
			p.realize();
			p.prefetch();
			if (time > 0) {
				p.setMediaTime(time);
			}
			player = p;
			p.start();
		} catch (Exception e) {
			e.printStackTrace();
			player = null;
			showError(Labels.playFailed + "\n" + paths[cursor]);
		}
	}

	/** Shows the message once the current event is handled, over whatever screen is then shown. */
	private void showError(final String msg) {
		final Display display = Display.getDisplay(app);
		display.callSerially(new Runnable() {
			public void run() {
				Displayable next = display.getCurrent();
				app.showAlert(msg, (next == null || next instanceof Alert) ? PlayerScreen.this : next, AlertType.ERROR);
			}
		});
	}

	/** Closes the player; its END_OF_MEDIA is then not taken for the song's end. */
	private synchronized void closePlayer() {
		Player p = player;
		player = null;
		if (p != null) {
			p.removePlayerListener(this);
			p.close();
		}
	}

	public final void playerUpdate(Player p, String event, Object data) {
		if (END_OF_MEDIA.equals(event) && p == player) {
			player = null;
			if ((repeatFlags & 1) != 0) {
				stop();
			} else if (cursor + 1 < itemCount) {
				play(cursor + 1);
			} else if ((repeatFlags & 2) != 0) {
				play(0);
			} else {
				stop();
			}
		}
	}

	private long mediaTime() {
		Player p = player;
		return p != null ? p.getMediaTime() : pausedAt;
	}

	private synchronized void togglePause() {
		if (paused) {
			paused = false;
			if (cursor < itemCount) {
				startPlayer(pausedAt);
			}
		} else if (player != null) {
			pause();
		} else {
			play(cursor);
		}
	}

	private synchronized void pause() {
		if (player != null) {
			pausedAt = player.getMediaTime();
			closePlayer();
			paused = true;
		}
	}

	/** Pauses playback (the MIDlet is paused). */
	public final void stopMedia() {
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
		lyrics = new LyricStore(app, fileStore, font, width - 4);
		lyricLines = 0;
		loading = true;
		databaseWanted = true;
	}

	/** The current lyric line, or the song's name when it has no lyrics. */
	public final synchronized String getLyricLine() {
		if (lyricLines <= 0) {
			return itemCount > 0 ? paths[cursor] : "";
		}
		String[] parts = lyrics.getCurrentSegments();
		return parts[0] + parts[1] + parts[2] + parts[3];
	}

	/**
	 * Loads the lyrics database, painting its progress, without holding this screen's lock: the
	 * progress waits for paint. Then the current song's lyrics, which may be in it.
	 */
	private void loadDatabase() {
		LyricStore store;
		synchronized (this) {
			store = lyrics;
		}
		Graphics g = buffer.getGraphics();
		g.setFont(font);
		store.loadWithProgress(this, g, height, width, app.getLyricsPath(), LYRICS_DATABASE, soundOptions);
		synchronized (this) {
			loading = false;
			if (itemCount > 0 && (player != null || paused)) {
				loadSongLyrics();
			}
		}
	}

	/** Feeds the lyrics every time from the media time, catching up after a seek. */
	private void updateLyrics() {
		long time = mediaTime() / 1000;
		Player p = player;
		long length = p != null ? p.getDuration() / 1000 : 0;
		if (lyricLines <= 0 || time < 0) {
			return;
		}
		if (time < lyricTime) {
			lyrics.update(0, 0);
		}
		int line;
		do {
			line = lyrics.getLineIndex();
			lyrics.update(time, length > 0 ? length : 0);
		} while (line != lyrics.getLineIndex());
		lyricTime = time;
	}

	public final void run() {
		while (running) {
			long now = System.currentTimeMillis();
			if (active && databaseWanted) {
				databaseWanted = false;
				loadDatabase();
			}
			synchronized (this) {
				updateLyrics();
			}
			if (sleepAt > 0 && now >= sleepAt) {
				sleepAt = 0;
				stop();
			}
			if (isShown()) {
				if (interval > 0 && now - lastKeyTime > interval * 1000L) {
					lastKeyTime = now;
					app.showClock(3);
				}
				repaint();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}

	// screen

	public final void activate() {
		active = true;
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

	public final FileStore getPaginator() {
		return fileStore;
	}

	protected final void keyPressed(int keyCode) {
		lastKeyTime = System.currentTimeMillis();
		if (menuShown) {
			navigator.keyPressed(keyCode);
		} else if (keyCode == MenuNavigator.keyLeftSoft) {
			navigator.open();
		} else if (keyCode == MenuNavigator.keySelect) {
			togglePause();
		} else if (keyCode == MenuNavigator.keyUp && itemCount > 0) {
			play((cursor - 1 + itemCount) % itemCount);
		} else if (keyCode == MenuNavigator.keyDown && itemCount > 0) {
			play((cursor + 1) % itemCount);
		} else if (keyCode == MenuNavigator.keyLeft) {
			seek(-duration);
		} else if (keyCode == MenuNavigator.keyRight) {
			seek(duration);
		}
		repaint();
	}

	protected final void paint(Graphics g) {
		synchronized (this) {
			if (!loading) {
				draw(buffer.getGraphics());
			}
		}
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void draw(Graphics g) {
		int lineHeight = font.getHeight() + 2;
		int bottom = height - lineHeight - 2;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		int y = 2;
		String title = (extraEnabled && lyricLines > 0) ? lyrics.getTitle() : null;
		String song = title != null ? title : itemCount > 0 ? paths[cursor] : Texts.emptyListText;
		if (paused) {
			song = "|| " + song;
		}
		g.drawString(song, width / 2, y, Graphics.HCENTER | Graphics.TOP);
		y += lineHeight;
		String artist = (extraEnabled && lyricLines > 0) ? lyrics.getArtist() : null;
		if (artist != null) {
			g.drawString(artist, width / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight;
		}
		if (lyricLines <= 0) {
			g.drawString(itemCount > 0 ? Labels.noLyrics : "", width / 2, (y + bottom) / 2, Graphics.HCENTER | Graphics.TOP);
		} else if (!autoScrollDisabled) {
			int band = Math.min((linesIndex + 1) * 4 * lineHeight, bottom - y);
			int top = (y + bottom - band) / 2;
			int[] positions = new int[3];
			String[] lines = lyrics.getLines(lyricTime, positions, width - 4, band);
			g.setClip(0, top, width, band);
			for (int i = 0; i < lines.length; i++) {
				g.setColor(i >= positions[1] && i < positions[2] ? 0xC00000 : 0);
				g.drawString(lines[i], width / 2, top + positions[0] + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
			}
			g.setClip(0, 0, width, height);
		} else if (wrap) {
			String[] current = lyrics.getCurrentSegments();
			String[] next = lyrics.getNextSegments();
			int top = (y + bottom) / 2 - 4 * lineHeight;
			for (int i = 0; i < 4; i++) {
				g.setColor(0xC00000);
				g.drawString(current[i], width / 2, top + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0);
				g.drawString(next[i], width / 2, top + (i + 4) * lineHeight, Graphics.HCENTER | Graphics.TOP);
			}
		} else {
			int[] positions = new int[2];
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
		Drawing.drawBottomBar(g, width, height, Labels.menuLabel, null, app.formatBarTitle(cursor));
		if (menuShown) {
			navigator.paint(g, width, height);
		}
	}

	// settings

	public final int getSubtitleOptions() {
		return subtitleOptions;
	}

	public final void setSubtitleOptions(int options) {
		subtitleOptions = options;
	}

	public final int getSoundOptions() {
		return soundOptions;
	}

	/** A change loads the lyrics database again, from the folders now chosen. */
	public final void setSoundOptions(int options) {
		if (options != soundOptions) {
			soundOptions = options;
			refresh();
		}
	}

	public final boolean isExtraEnabled() {
		return extraEnabled;
	}

	public final void setExtraEnabled(boolean flag) {
		extraEnabled = flag;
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
	public final int getDuration() {
		return duration;
	}

	public final void setDuration(int seconds) {
		duration = seconds;
	}

	/** Idle seconds before the clock screen; 0 never. */
	public final int getInterval() {
		return interval;
	}

	public final void setInterval(int seconds) {
		interval = seconds;
	}

	/** Bit 0: stop after the song; bit 1: after the last song start again at the first. */
	public final int getRepeatFlags() {
		return repeatFlags;
	}

	public final void setRepeatFlags(int flags) {
		repeatFlags = flags;
	}

	/** Sleep timer in seconds: playback stops that long after it was set; 0 off. */
	public final int getDelay() {
		return delay;
	}

	public final void setDelay(int seconds) {
		delay = seconds;
		sleepAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
	}
}
