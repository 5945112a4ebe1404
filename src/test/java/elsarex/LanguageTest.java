/*
 * Checks that the language index picked on the start screen sets the shared label texts at once,
 * while a language saved in the settings form takes effect only from the next start. Two fresh
 * starts use different indices; then a choice is saved, and the app exits and restarts without
 * wiping stored data, so the saved choice is read back.
 */
package elsarex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LanguageTest {
	@After
	public void exit() {
		Phone.exit();
	}

	@Test
	public void aLanguagePickedOrChosenInSettingsHoldsForTheScreensAfterIt() throws Exception {
		Phone.startWithLanguage(0);
		assertEquals("词单", Labels.navPlaylists);
		Phone.exit();

		Phone.startWithLanguage(2);
		assertEquals("Playlists", Labels.navPlaylists);
		Phone.app.showSettings();
		SettingsForm form = (SettingsForm) Phone.waitFor(SettingsForm.class);
		assertEquals("Settings", form.getTitle());

		// 繁體中文 chosen in the settings holds from the next start on
		((ChoiceGroup) Phone.get(form, "languageGroup")).setSelectedIndex(1, true);
		Phone.command(Command.OK);
		assertEquals("Settings", Texts.settingsTitle);
		Phone.exit();
		// Phone.start, unlike startWithLanguage, keeps record stores and files, so the saved
		// choice is still there.
		Phone.start();
		Phone.waitFor(LanguageCanvas.class);
		assertEquals("設定", Texts.settingsTitle);
		Phone.press(MenuNavigator.keySelect);
		Phone.waitFor(PlayerScreen.class);
		assertEquals("詞單", Labels.navPlaylists);
	}
}
