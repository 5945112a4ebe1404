/*
 * Stand-in for Nokia's backlight API, which no package registry serves: it has no light to
 * drive, so it reports the state asked for on standard output. See README.md, "Stand-ins".
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("Backlight " + num + (level > 0 ? " on (level " + level + ")" : " off"));
	}
}
