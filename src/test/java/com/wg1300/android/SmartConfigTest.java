/*
 * Covers the settings path from Launcher to Smartcfg and smart config itself, with the network set
 * up through Robolectric shadows and a DeviceStandIn answering the config. wifi() makes a
 * connected Wi-Fi network the active one, with the given SSID and a loopback address. Methods run
 * in the order of their name prefixes. tearDown closes the static Smartcfg.udpSocket so that a
 * later test can bind again.
 */
package com.wg1300.android;

import static com.wg1300.android.TestSupport.MAC;
import static com.wg1300.android.TestSupport.app;
import static com.wg1300.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.DeviceStandIn;

/**
 * Settings and smart config. Ordered by name: a stopped config's receive task reads the static
 * Smartcfg.udpSocket again after its 5 s wait, so that test runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmartConfigTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.useThisTestsApplication();
	}

	@After
	public void tearDown() {
		if (Smartcfg.udpSocket != null) {
			// Closing here frees the socket's port even when a test fails before its config stops.
			Smartcfg.udpSocket.close();
		}
	}

	private static void wifi(String ssid) throws Exception {
		// The arguments are detailed state, type, subtype, availability and state, in that order.
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	private static Button start(Smartcfg smartcfg, String password) {
		((EditText) smartcfg.findViewById(R.id.config_passwd_input)).setText(password);
		Button button = smartcfg.findViewById(R.id.config_start_button);
		button.performClick();
		return button;
	}

	@Test
	public void a_setupOpensPreconfigWhoseSmartConfigEntryOpensSmartcfg() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		launcher.findViewById(R.id.btnSetup).performClick();
		Intent settings = shadowOf(launcher).getNextStartedActivity();
		Preconfig preconfig = Robolectric.buildActivity(Preconfig.class, settings).setup().get();

		preconfig.getPreferenceScreen().onItemClick(null, null, 0, 0);
		assertEquals(Smartcfg.class.getName(),
				shadowOf(preconfig).getNextStartedActivity().getComponent().getClassName());
		assertTrue(preconfig.isFinishing());
	}

	@Test
	public void b_smartConfigOnWifiSavesTheDevicesMacAndTheNextSearchFindsIt() throws Exception {
		// The SSID is given in quotes, the form WifiInfo reports it in; the field must show it
		// without them and must not be editable.
		wifi("\"HomeNet\"");
		ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
		// try-with-resources closes the device even when an await fails.
		try (DeviceStandIn device = new DeviceStandIn(MAC, 0, 1)) {
			Smartcfg smartcfg = Robolectric.buildActivity(Smartcfg.class).setup().get();
			EditText ssid = smartcfg.findViewById(R.id.config_ssid_input);
			assertEquals("HomeNet", ssid.getText().toString());
			assertFalse(ssid.isEnabled());

			start(smartcfg, "secret123");
			// The toast text is matched exactly, including its full-width punctuation. The 15 s
			// limit is three times await's default.
			await("配置成功！", () -> "配置成功！".equals(ShadowToast.getTextOfLatestToast()), 15000);
			assertEquals(MAC, Preconfig.getMac(app()));
			assertTrue(smartcfg.isFinishing());

			// Pausing and resuming Launcher must start a new search, which must now find the MAC
			// that was just saved.
			launcher.pause().resume();
			await("the device's IP", () -> "127.0.0.1".equals(Preconfig.getDeviceIp(app())));
		}
	}

	@Test
	public void c_offWifiStartSendsNothing() throws Exception {
		// Binds 6000 to catch any datagram. No Wi-Fi is set up in this test, so nothing may arrive
		// within 500 ms.
		try (DatagramSocket device = new DatagramSocket(6000)) {
			Smartcfg smartcfg = Robolectric.buildActivity(Smartcfg.class).setup().get();
			start(smartcfg, "secret123");
			device.setSoTimeout(500);
			try {
				device.receive(new DatagramPacket(new byte[255], 255));
				throw new AssertionError("sent off Wi-Fi");
			} catch (SocketTimeoutException expected) {
				// nothing sent
			}
		}
	}

	@Test
	public void d_stopBeforeAnAnswerFailsAndGivesStartBackAndAStartWhilePort6001IsTakenFails()
			throws Exception {
		wifi("\"HomeNet\"");
		Smartcfg smartcfg = Robolectric.buildActivity(Smartcfg.class).setup().get();
		Button button = start(smartcfg, "secret123");
		assertEquals(smartcfg.getString(R.string.stop_label), button.getText().toString());
		button.performClick();
		await("配置失败！", () -> "配置失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(smartcfg.getString(R.string.start_label), button.getText().toString());
		// A failed config must leave no MAC saved and keep the screen open for another try.
		assertEquals("", Preconfig.getMac(app()));
		assertFalse(smartcfg.isFinishing());

		// Binding 5001 succeeds only if the stop closed its receive socket; otherwise this line
		// throws.
		new DatagramSocket(5001).close(); // Stop let go of the receive port
		// While 6001 is held here, the next start must fail and give the start label back.
		try (DatagramSocket lastRound = new DatagramSocket(6001)) {
			int toasts = ShadowToast.shownToastCount();
			button.performClick();
			// The count of shown toasts proves that a new failure toast appeared, rather than the
			// one left from the stop above.
			await("配置失败！ again", () -> ShadowToast.shownToastCount() > toasts
					&& "配置失败！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(smartcfg.getString(R.string.start_label), button.getText().toString());
		}
	}
}
