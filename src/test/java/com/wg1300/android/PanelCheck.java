/*
 * Shared body of the local and remote panel tests. Each step clicks a panel view, then awaits the
 * view's background drawable and, where possible, the device's own state. A step therefore passes
 * only if the click reached the device and the reply came back to the view. Order matters: LED2
 * ends off, and the clear button is checked only after text was typed.
 */
package com.wg1300.android;

import static com.wg1300.android.TestSupport.await;
import static com.wg1300.android.TestSupport.background;
import static com.wg1300.android.TestSupport.latestMessage;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import standin.DeviceStandIn;

/**
 * The panel's jobs (panel_lyfypopwindow1) against a device stand-in with DI-0 on and DI-1 off:
 * the LED state read on open, an LED toggled on and off, the DI dialog, text sent with btnA and
 * btnC coming back, and the clear button. The same for the local and the remote panel.
 */
final class PanelCheck {

	static void run(View panel, DeviceStandIn device) throws Exception {
		View led2 = panel.findViewById(R.id.led2_btn);
		await("the LED state read on open", () -> background(led2) == R.drawable.btn_normal);

		led2.performClick();
		// leds() is a bitmask with LED1 as 1, LED2 as 2 and LED3 as 4, as the state byte 5 in
		// PanelRulesTest shows, so 2 means LED2 alone.
		await("LED2 on", () -> device.leds() == 2 && background(led2) == R.drawable.btn_pressed);
		led2.performClick();
		await("LED2 off", () -> device.leds() == 0 && background(led2) == R.drawable.btn_normal);

		panel.findViewById(R.id.DI_btn).performClick();
		await("the DI dialog", () -> "DI-0:1 , DI-1:0".equals(latestMessage()));

		EditText edtMsg = panel.findViewById(R.id.edtMsg);
		EditText received = panel.findViewById(R.id.edtMsg1);
		View clear = panel.findViewById(R.id.search_clear_bt);
		edtMsg.setText("hello device");
		panel.findViewById(R.id.btnA).performClick();
		await("text sent with btnA back", () -> "hello device".equals(received.getText().toString()));
		edtMsg.setText("and with btnC");
		panel.findViewById(R.id.btnC).performClick();
		await("text sent with btnC back", () -> "and with btnC".equals(received.getText().toString()));

		// The clear button must be visible while edtMsg holds text. Clearing must both empty the
		// field and hide the button.
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", edtMsg.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
	}
}
