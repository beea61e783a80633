/*
 * Checks how the app starts from the manifest's launcher entry. launch() builds WSplashScreen from
 * the package manager's launch intent and advances the main looper 1500 ms so the splash timer
 * fires. It then builds Launcher from the intent the splash started. start() runs launch() with
 * the device and relay up and prints Launcher's button labels and the IP that was found. The other
 * tests pin the splash's timing and key handling, and Launcher's buttons after a rotation.
 */
package com.wg1300.android;

import static com.wg1300.android.TestSupport.MAC;
import static com.wg1300.android.TestSupport.app;
import static com.wg1300.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.DeviceStandIn;
import standin.RelayServerStandIn;

/**
 * The splash job and the app's start. The README's start command runs start(): it opens the
 * manifest's launcher activity as a phone does and prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The device and relay server stand-ins run beside the app, the server setting points at
	 * this machine, and the device's MAC is saved as Smartcfg saves it.
	 */
	@Test
	public void start() throws Exception {
		TestSupport.useThisTestsApplication();
		WProtocol.sServer_ip = "127.0.0.1";
		try (DeviceStandIn device = new DeviceStandIn(MAC, 1, 0);
				RelayServerStandIn relay = new RelayServerStandIn(MAC + "=127.0.0.1")) {
			Preconfig.setMac(app(), MAC);
			Launcher launcher = launch();
			// The search must find the MAC saved above, and the IP must be loopback because the
			// device answers on this machine.
			await("Launcher's search", () -> "127.0.0.1".equals(Preconfig.getDeviceIp(app())));
			StringBuilder screen = new StringBuilder("screen: " + launcher.getClass().getSimpleName());
			for (int id : new int[] { R.id.btnLocal, R.id.btnRemote, R.id.btnSetup }) {
				screen.append(" [").append(((Button) launcher.findViewById(id)).getText()).append(']');
			}
			System.out.println(screen + ", device " + MAC + " found at " + Preconfig.getDeviceIp(app()));
			assertFalse(launcher.isFinishing());
		}
	}

	/** Opens the manifest's launcher entry and runs the splash timer; returns the next screen. */
	static Launcher launch() {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(WSplashScreen.class, main).setup().get();
		// Robolectric's package manager builds the launch intent from the manifest, so this checks
		// that WSplashScreen is the manifest's launcher entry.
		assertEquals(WSplashScreen.class.getName(), main.getComponent().getClassName());
		// The main looper runs delayed messages only as its clock is advanced; 1500 ms matches the
		// delay pinned by the splash test below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(Launcher.class, next).setup().get();
	}

	@Test
	public void splashSwallowsKeysThenOpensLauncherAfter1500ms() {
		// create() alone: setup() would advance the clock by its frames.
		WSplashScreen splash = Robolectric.buildActivity(WSplashScreen.class).create().get();
		// Returning true means BACK was consumed, so the splash must stay open.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(splash.isFinishing());

		// Nothing has started at 1499 ms, and one more millisecond starts Launcher, which pins the
		// delay at exactly 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(Launcher.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void launcherButtonsStillWorkAfterRotation() {
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
		Button before = controller.get().findViewById(R.id.btnSetup);
		// setQualifiers changes the resources' configuration. configurationChange then either
		// recreates Launcher or calls onConfigurationChanged.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = new Configuration(controller.get().getResources().getConfiguration());
		controller.configurationChange(land);
		Launcher launcher = controller.get();
		// The same instance holding a new button means Launcher handled the rotation itself and
		// rebuilt its layout. The click below then proves that the new button got a listener.
		assertSame(before.getContext(), launcher);
		Button after = launcher.findViewById(R.id.btnSetup);
		assertTrue(before != after);

		after.performClick();
		assertEquals(Preconfig.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
