package elsarex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;

/**
 * Starts, drives and stops ElsaRex in the phone PhoneRunner set up, through the screens' own key
 * and command handlers, and reaches the FileConnection roots on disk.
 */
final class Phone {
	/** The code the test JAD gives Key-SoftRight, in place of its default -8. */
	static final int TEST_KEY = -18;

	static ElsaRex app;

	/** Starts ElsaRex as MicroEmulator starts a MIDlet; record stores and files stay as they are. */
	static ElsaRex start() throws Exception {
		// Each start on a phone is a new VM: the run state kept in static fields starts afresh.
		field(FileBrowser2.class, "cache").set(null, null);
		field(FileBrowser2.class, "clipboardItems").set(null, null);
		field(ReaderCanvas.class, "timeOffset").setInt(null, 0);
		field(LanguageCanvas.class, "backlightKept").setBoolean(null, false);
		Common common = (Common) field(Common.class, "instance").get(null);
		Method start = Common.class.getDeclaredMethod("startMidlet", new Class[] { Class.class, MIDletAccess.class });
		start.setAccessible(true);
		MIDletContext context = (MIDletContext) start.invoke(common, new Object[] { ElsaRex.class, null });
		app = (ElsaRex) context.getMIDlet();
		return app;
	}

	/** Starts ElsaRex as on a new phone: no record stores, empty roots c/ and e/. */
	static ElsaRex startNew() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		delete(root("c"));
		delete(root("e"));
		return start();
	}

	/** Starts ElsaRex and picks language type lang on the start screen; returns on the player. */
	static ElsaRex startWithLanguage(int lang) throws Exception {
		startNew();
		waitFor(LanguageCanvas.class);
		for (int i = 0; i < lang; i++) {
			press(MenuNavigator.keyDown);
		}
		press(MenuNavigator.keySelect);
		waitFor(PlayerScreen.class);
		while (get(app, "initThread") != null) { // it shows the first screen twice, then ends
			Thread.sleep(50);
		}
		return app;
	}

	/** Exits as the Exit entry does, if still running. */
	static void exit() {
		if (app != null && field(ElsaRex.class, "instance") != null && get(ElsaRex.class, "instance") == app) {
			ElsaRex.quitApp();
		}
		app = null;
	}

	static Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	/** Waits up to 10 s for a screen of that class to show; returns it. */
	static Displayable waitFor(Class screen) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (screen.isInstance(current())) {
				return current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + screen.getName() + " but " + current());
	}

	/** Presses and releases a key as the phone does, and waits until the screen has handled it. */
	static void press(int keyCode) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		settle();
		settle();
	}

	/** Waits until the events queued so far (a screen change among them) are handled. */
	static void settle() throws InterruptedException {
		Display display;
		try {
			display = Display.getDisplay(app);
		} catch (NullPointerException e) {
			return; // ElsaRex has exited, perhaps by the key just pressed
		}
		final boolean[] done = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			if (!done[0]) {
				done.wait(5000);
			}
		}
	}

	static void pressAll(int[] keyCodes) throws InterruptedException {
		for (int i = 0; i < keyCodes.length; i++) {
			press(keyCodes[i]);
		}
	}

	/** Runs a command of that type on the form or box shown. */
	static void command(int type) throws InterruptedException {
		Displayable shown = current();
		((CommandListener) shown).commandAction(new Command("", type, 1), shown);
		settle();
	}

	/** Paints the canvas shown into an image as the phone would, and returns it. */
	static Image paint() {
		Canvas canvas = (Canvas) current();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		MIDletBridge.getMIDletAccess(app).getDisplayAccess().paint(image.getGraphics());
		return image;
	}

	// files

	/** The file at path below the FileConnection roots ("e/song.wav"). */
	static File root(String path) {
		return new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path);
	}

	static File write(String path, byte[] data) throws IOException {
		File file = root(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** A silent mono WAV of that many seconds. */
	static byte[] wav(int seconds) throws IOException {
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		byte[] samples = new byte[8000 * 2 * seconds];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2),
				AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
			children[i].delete();
		}
	}

	// private state of ElsaRex's classes, for the checks only

	static Field field(Class type, String name) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	static Object get(Object owner, String name) {
		try {
			return owner instanceof Class ? field((Class) owner, name).get(null) : field(owner.getClass(), name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
