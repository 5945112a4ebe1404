/*
 * Starts the app with no saved language and passes the language screen, then checks that pausing
 * and resuming keep the player current and that exit clears the app's static instance.
 */
package elsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {
	@After
	public void exit() {
		Phone.exit();
	}

	@Test
	public void startsOnTheLanguageScreenAndShowsThePlayerOnceOneIsPicked() throws Exception {
		Phone.startNew();
		Phone.waitFor(LanguageCanvas.class);
		Phone.paint();
		Phone.press(MenuNavigator.keySelect);
		PlayerScreen player = (PlayerScreen) Phone.waitFor(PlayerScreen.class);
		Phone.paint();

		// pause, resume and exit
		Phone.app.pauseApp();
		Phone.app.startApp();
		assertTrue(Phone.current() == player);
		Phone.exit();
		assertEquals(null, Phone.get(ElsaRex.class, "instance"));
	}
}
