package elsarex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * Runs a test class inside MicroEmulator's headless phone in this JVM (memory record stores, the
 * FileConnection roots under a temporary user.home). The test class is loaded, like ElsaRex, by
 * one MIDlet class loader over target/classes and target/test-classes, as MicroEmulator loads a
 * MIDlet from its jar; so resources resolve as on the phone and the tests reach package members.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
	private static ClassLoader loader;

	public PhoneRunner(Class test) throws InitializationError {
		super(load(test));
	}

	private static synchronized Class load(Class test) throws InitializationError {
		try {
			if (loader == null) {
				loader = boot();
			}
			return loader.loadClass(test.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	private static ClassLoader boot() throws Exception {
		File home = File.createTempFile("elsarex-home", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod inputMethod = new J2SEInputMethod();
		final FontManager fontManager = new J2SEFontManager();
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display[0];
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			/** Nothing is opened: the last URL asked for is kept in the property phone.request. */
			public boolean platformRequest(String url) {
				System.setProperty("phone.request", url);
				return false;
			}
		};
		display[0] = new J2SEDeviceDisplay(context);
		Common common = new Common(context);
		List args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		args.add("--impl");
		args.add("org.microemu.cldc.file.FileSystem");
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
				true, false), J2SEDevice.class);
		// The JAD: a key code in place of its default, and the download page on this machine
		Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		((JadProperties) jad.get(common)).read(new ByteArrayInputStream(("MIDlet-1: ElsaRex, , elsarex.ElsaRex\n"
				+ "Key-SoftRight: " + Phone.TEST_KEY + "\nDownload-URL: http://localhost/elsarex\n").getBytes("UTF-8")));

		// ElsaRex and its tests are the MIDlet; JUnit and the emulator stay with the test JVM's loader.
		MIDletClassLoader midletLoader = new MIDletClassLoader(PhoneRunner.class.getClassLoader()) {
			public boolean classLoadByParent(String name) {
				return !name.startsWith("elsarex.") || name.equals(PhoneRunner.class.getName());
			}
		};
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		config.setDelegationType("delegating");
		config.addAppClassPath(new File("target/classes").getAbsolutePath());
		config.addAppClassPath(new File("target/test-classes").getAbsolutePath());
		midletLoader.configure(config, false);
		MIDletResourceLoader.classLoader = midletLoader;
		return midletLoader;
	}
}
