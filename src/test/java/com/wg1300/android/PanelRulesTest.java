/*
 * Binds UDP 5000 itself, so the panel's datagrams arrive here and the test chooses the replies.
 * next() skips datagrams whose first byte is 0x50 and keeps the last packet, so a reply can go
 * back to its sender. The tests pin the exact commands that LED clicks send and check that nothing
 * is sent when no MAC is saved.
 */
package com.wg1300.android;

import static com.wg1300.android.TestSupport.MAC;
import static com.wg1300.android.TestSupport.app;
import static com.wg1300.android.TestSupport.await;
import static com.wg1300.android.TestSupport.background;
import static com.wg1300.android.TestSupport.openPanel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the local panel sends, seen from a plain socket on the device's port (UDP 5000). */
@RunWith(RobolectricTestRunner.class)
public class PanelRulesTest {

	private DatagramSocket device;
	private DatagramPacket last;

	@Before
	public void setUp() throws Exception {
		TestSupport.useThisTestsApplication();
		device = new DatagramSocket(5000);
	}

	@After
	public void tearDown() {
		device.close();
	}

	/** The next datagram that is not Launcher's search, or null when none comes in the time. */
	private String next(int millis) throws Exception {
		device.setSoTimeout(millis);
		while (true) {
			// A new 300-byte buffer on each pass; receive cuts longer datagrams to 300 bytes.
			last = new DatagramPacket(new byte[300], 300);
			try {
				device.receive(last);
			} catch (SocketTimeoutException e) {
				return null;
			}
			// & 0xFF turns the signed byte into 0..255 before it is compared with 0x50.
			if ((last.getData()[0] & 0xFF) != 0x50) {
				return new String(last.getData(), 0, last.getLength(), StandardCharsets.UTF_8);
			}
		}
	}

	@Test
	public void eachLedClickSendsTheInverseOfTheStateLastReported() throws Exception {
		Preconfig.setMac(app(), MAC);
		Preconfig.setDeviceIp(app(), "127.0.0.1");
		View panel = openPanel(R.id.btnLocal).getContentView();
		// A condition that is always true makes await idle the main looper once, so the work
		// posted when the panel opened can run.
		await("the panel's read", () -> true);
		assertEquals("AT+G", next(2000));
		// Each click must send the inverse of this state: LED1 is on, giving AT+O0:0; LED2 is off,
		// giving AT+O1:1; LED3 is on, giving AT+O2:0.
		byte[] state = { 'O', 'K', 5, 0, 0 }; // LED1 and LED3 on, LED2 off
		device.send(new DatagramPacket(state, state.length, last.getSocketAddress()));
		await("the LED buttons", () -> background(panel.findViewById(R.id.led1_btn)) == R.drawable.btn_pressed);

		panel.findViewById(R.id.led1_btn).performClick();
		panel.findViewById(R.id.led2_btn).performClick();
		panel.findViewById(R.id.led3_btn).performClick();
		StringBuilder sent = new StringBuilder();
		// One await per expected datagram lets each click's task run before next() waits up to 2 s
		// for it.
		for (int i = 0; i < 3; i++) {
			await("a click's task", () -> true);
			sent.append(next(2000)).append(' ');
		}
		assertEquals("AT+O0:0 AT+O1:1 AT+O2:0 ", sent.toString());
	}

	@Test
	public void withNoMacSavedThePanelSendsNothing() throws Exception {
		Preconfig.setDeviceIp(app(), "127.0.0.1");
		View panel = openPanel(R.id.btnLocal).getContentView();
		((EditText) panel.findViewById(R.id.edtMsg)).setText("hello device");
		for (int id : new int[] { R.id.led1_btn, R.id.DI_btn, R.id.btnA, R.id.btnC }) {
			panel.findViewById(id).performClick();
			await("the click's task", () -> true);
		}
		// The sleep and the extra await give any late task time to send before next() checks that
		// nothing arrives within 500 ms.
		Thread.sleep(300);
		await("the tasks", () -> true);
		assertNull(next(500));
	}
}
