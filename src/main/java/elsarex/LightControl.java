/*
 * Picks a backlight API once, at class load, by looking for the Siemens Light class and then the
 * Nokia DeviceControl class. lightOn and lightOff then call whichever API was found and do nothing
 * when neither is present.
 */
package elsarex;

import com.nokia.mid.ui.DeviceControl;
import com.siemens.mp.game.Light;

public final class LightControl {
	private final static int UNKNOWN = 0;
	private final static int NOKIA = 1;
	private final static int SIEMENS = 2;
	private static int lightType = UNKNOWN;

	static {
		lightType = detectLightType();
	}

	/**
	 * Siemens is tried first, so a device offering both classes uses Siemens.
	 */
	private static int detectLightType() {
		try {
			Class.forName("com.siemens.mp.game.Light");
			System.out.println("LightType is SIEMENS");
			return SIEMENS;
		} catch (Exception ex) {
			try {
				Class.forName("com.nokia.mid.ui.DeviceControl");
				System.out.println("LightType is NOKIA");
				return NOKIA;
			} catch (Exception ex1) {
				System.out.println("LightType is UNKOWN");
				return UNKNOWN;
			}
		}

	}
	public static void lightOn() {
		switch(lightType)
		{
		case NOKIA:
			DeviceControl.setLights(0,100);
			break;
		case SIEMENS:
			Light.setLightOn();
			break;
		case UNKNOWN:
		default:
			break;
		}
	}
	public static void lightOff() {
		switch(lightType)
		{
		case NOKIA:
			DeviceControl.setLights(0,0);
			break;
		case SIEMENS:
			Light.setLightOff();
			break;
		case UNKNOWN:
		default:
			break;
		}
	}
}
