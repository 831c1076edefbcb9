package com.draratro.pwsmanager;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this host (not part of the test run): Robolectric stands for the phone. The phone is on the
 * device's Wi-Fi with address app.phone (127.0.0.1: its mDNS stays on loopback), so the gateway the app probes is the stand-in on 127.0.0.1.
 * app.taps lists texts to tap in turn, separated by "|". Prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Screen.joinWifi(System.getProperty("app.phone", "127.0.0.1"));
		Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		Screen.settle();
		String taps = System.getProperty("app.taps", "");
		for (String text : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
			System.out.println("== tap: " + text);
			Screen.tap(top, text);
			// the clock runs on between taps, so the app's delayed posts (500 ms list unlock, ...) run as on a phone
			Screen.idle();
			Screen.settle();
		}
		System.out.println("== screen:");
		for (String text : Screen.texts(top)) System.out.println("  " + text);
		Screen.screenshot(top, new File("target/screen.png"));
		System.out.println("== screenshot: target/screen.png");
	}
}
