/*
 * Stand-in for Siemens' backlight API, which no package registry serves: it has no light to
 * drive, so it reports the state asked for on standard output. See README.md, "Stand-ins".
 */
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
		System.out.println("Backlight on");
	}

	public static void setLightOff() {
		System.out.println("Backlight off");
	}
}
