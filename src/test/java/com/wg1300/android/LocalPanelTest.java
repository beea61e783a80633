package com.wg1300.android;

import static com.wg1300.android.TestSupport.MAC;
import static com.wg1300.android.TestSupport.app;
import static com.wg1300.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

/** Launcher's device search, the local panel and TextMsgActivity, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalPanelTest {

	private DeviceStandIn device;

	@Before
	public void setUp() throws Exception {
		TestSupport.useThisTestsApplication();
		device = new DeviceStandIn(MAC, 1, 0);
	}

	@After
	public void tearDown() {
		device.close();
	}

	@Test
	public void searchStoresTheIpOfTheDeviceWhoseMacIsSaved() throws Exception {
		Preconfig.setMac(app(), MAC);
		Robolectric.buildActivity(Launcher.class).setup();
		// await runs the main looper between polls, so results posted there can land. It fails the
		// test if the IP is not saved within 5 s.
		await("the device's IP", () -> "127.0.0.1".equals(Preconfig.getDeviceIp(app())));
	}

	@Test
	public void localPanelFromLauncher() throws Exception {
		Preconfig.setMac(app(), MAC);
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		await("the device's IP", () -> "127.0.0.1".equals(Preconfig.getDeviceIp(app())));

		View btnLocal = launcher.findViewById(R.id.btnLocal);
		btnLocal.performClick();
		PopupWindow panel = shadowOf(app()).getLatestPopupWindow();
		assertTrue(panel instanceof TextMsgWindow);
		PanelCheck.run(panel.getContentView(), device);

		// btnB must close the panel, and the click on btnLocal below shows that a closed panel can
		// be opened again.
		panel.getContentView().findViewById(R.id.btnB).performClick();
		assertFalse(panel.isShowing());

		btnLocal.performClick();
		PopupWindow again = shadowOf(app()).getLatestPopupWindow();
		assertTrue(again.isShowing());
		View root = again.getContentView().getRootView();
		// The BACK events are sent only after the popup's root view is attached to a window; the
		// await waits for that.
		await("the panel attached", root::isAttachedToWindow);
		// A full DOWN and UP pair, as a key press sends, must dismiss the popup.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(again.isShowing());
	}

	@Test
	public void textMsgActivityByExplicitIntent() throws Exception {
		Preconfig.setMac(app(), MAC);
		Preconfig.setDeviceIp(app(), "127.0.0.1");
		TextMsgActivity activity = Robolectric.buildActivity(TextMsgActivity.class).setup().get();
		PanelCheck.run(activity.findViewById(android.R.id.content), device);

		activity.findViewById(R.id.btnB).performClick();
		assertTrue(activity.isFinishing());
		// PanelCheck turned LED2 on and then off, so leds() must be 0 when the activity finishes.
		assertEquals(0, device.leds());

		// With the device closed, nothing answers the new activity's read, so its dialog stays up
		// until recreate. recreate must close that dialog along with the old activity.
		device.close();
		ActivityController<TextMsgActivity> rotated = Robolectric.buildActivity(TextMsgActivity.class).setup();
		Dialog reading = ShadowDialog.getLatestDialog();
		assertTrue(reading.isShowing());
		rotated.recreate();
		assertFalse(reading.isShowing());
	}
}
