package elsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ToolsTest {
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

	@Test
	public void theLyricLineIsSentAsAnSmsToTheNumberGiven() throws Exception {
		Phone.write("e/a.wav", Phone.wav(30));
		Phone.write("e/a.lrc", "[00:00.00]sing along\n".getBytes("UTF-8"));
		player.addFiles("e", new String[] { "a.wav" }, 1);
		// Waits up to 5 s for the lyric file beside the audio file to supply its only line.
		for (int i = 0; i < 100 && !"sing along".equals(player.getLyricLine()); i++) {
			Thread.sleep(50);
		}
		Phone.pressAll(new int[] { MenuNavigator.keyLeftSoft, '3' });
		SearchBox text = (SearchBox) Phone.waitFor(SearchBox.class);
		assertEquals("sing along", text.getString());
		Phone.command(Command.OK);
		SmsForm form = (SmsForm) Phone.waitFor(SmsForm.class);
		// OK with no number gives an alert; the number is then set and the form's command is
		// called directly.
		Phone.command(Command.OK);
		assertEquals(Texts.phoneEmptyMsg, ((Alert) Phone.current()).getString());
		((TextField) form.get(0)).setString("5550123");
		form.commandAction(new Command("", Command.OK, 1), form);
		Phone.settle();
		assertEquals(Texts.smsSentMsg, ((Alert) Phone.current()).getString());
		File outbox = new File(System.getProperty("user.home"), ".microemulator/sms-outbox.txt");
		byte[] data = new byte[(int) outbox.length()];
		FileInputStream in = new FileInputStream(outbox);
		in.read(data);
		in.close();
		assertTrue(new String(data, "UTF-8").endsWith("SMS to 5550123: sing along\n"));
	}

	@Test
	public void theUrlBoxOpensTheAddressAndRefusesAnEmptyOne() throws Exception {
		Phone.app.showUrlBox();
		UrlInputBox box = (UrlInputBox) Phone.waitFor(UrlInputBox.class);
		box.setString("");
		Phone.command(Command.OK);
		assertEquals(Labels.inputEmpty, ((Alert) Phone.current()).getString());
		box.setString("http://localhost/page");
		box.commandAction(new Command("", Command.OK, 1), box);
		// The address that was opened is read back from this property.
		assertEquals("http://localhost/page", System.getProperty("phone.request"));
	}

	@Test
	public void theClockShowsAfterTheIdleTimeAndAKeyReturns() throws Exception {
		// An idle time of 1 brings up the clock, which is a LanguageCanvas.
		player.setIdleTime(1);
		LanguageCanvas clock = (LanguageCanvas) Phone.waitFor(LanguageCanvas.class);
		player.setIdleTime(0); // shown once
		while (!((Boolean) Phone.get(clock, "active")).booleanValue()) {
			Thread.sleep(50); // the player thread shows the clock, then activates it
		}
		Phone.paint();
		// Once the clock is active, any key (5 here) returns to the player.
		Phone.press('5');
		assertTrue(Phone.current() == player);

		Phone.app.showSettings(); // Settings, then Screen off
		SettingsForm form = (SettingsForm) Phone.waitFor(SettingsForm.class);
		// Screen off shows a blank canvas, which a key press also leaves.
		form.commandAction((Command) Phone.get(form, "screenOffCommand"), form);
		Phone.waitFor(BlankCanvas.class);
		Phone.press('5');
		assertTrue(Phone.current() == player);
	}
}
