/*
 * Sends raw datagrams from a throwaway socket to ServiceManager's UDP 5100 and records each
 * callback as a line of text. The order and the content of the calls can then be compared with a
 * list. setUp saves MAC first, because only a search reply that names this MAC may produce a
 * callback.
 */
package com.wg1300.android;

import static com.wg1300.android.TestSupport.MAC;
import static com.wg1300.android.TestSupport.app;
import static com.wg1300.android.TestSupport.await;
import static org.junit.Assert.assertEquals;

import com.wg1300.android.utils.ServiceManager;
import com.wg1300.android.utils.ServiceManagerCallBack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How ServiceManager sorts the datagrams that reach its socket (UDP 5100). */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

	/**
	 * The asserts compare the whole list, so both the order and the number of callbacks matter.
	 */
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.useThisTestsApplication();
		Preconfig.setMac(app(), MAC);
		ServiceManager.getServiceManager(app()).setServiceManagerCallBack(new ServiceManagerCallBack() {
			public void onSearchedDevice(String mac, String ip) {
				calls.add("search " + mac + " " + ip);
			}

			public void onReadLedState(String result, String leds, String di) {
				calls.add("read " + result + " " + leds + " " + di);
			}

			public void onControllState(String result, String leds) {
				calls.add("control " + result + " " + leds);
			}

			public void onReadDIState(String result, String di) {
				calls.add("di " + result + " " + di);
			}

			public void onRecvData(byte[] data, int length) {
				calls.add("data " + new String(data, 0, length));
			}
		});
	}

	private void receive(int... bytes) throws Exception {
		byte[] data = TestSupport.bytes(bytes);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 5100));
		}
	}

	@Test
	public void repliesAreSortedByHeaderThenLength() throws Exception {
		// This search reply carries a MAC ending 0x60 rather than the saved 5F, so it must be
		// ignored. The next reply matches, and its last four bytes give 127.0.0.1.
		receive(0x50, 0xEB, 0xA5, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x60, 127, 0, 0, 2);
		receive(0x50, 0xEB, 0xA5, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 127, 0, 0, 1);
		// Replies starting with OK are told apart by length: four bytes give a control reply, and
		// five give a read reply with an extra DI byte.
		receive('O', 'K', 5, 0);
		receive('O', 'K', 6, 2, 0);
		// Anything else comes through as data, whatever its length.
		receive('h', 'e', 'l', 'l', 'o', '!');
		receive('h', 'i', '!', '!');
		receive('h', 'e', 'l', 'l', 'o');
		await("six callbacks", () -> calls.size() >= 6);
		assertEquals(Arrays.asList("search " + MAC + " 127.0.0.1", "control OK 101", "read OK 110 10",
				"data hello!", "data hi!!", "data hello"), calls);
		assertEquals("127.0.0.1", Preconfig.getDeviceIp(app()));
	}

	@Test
	public void ledAndDiBitsBecomeDigitStringsLed3AndDi1First() throws Exception {
		List<String> expected = new ArrayList<>();
		for (int bits = 0; bits < 8; bits++) {
			receive('O', 'K', bits, bits & 3, 0);
			// The expected text lists LED3, LED2 and LED1 from the LED byte, then DI-1 and DI-0
			// from the DI byte (bits & 3). For example, bits 6 gives "110 10".
			expected.add(String.format("read OK %d%d%d %d%d", bits >> 2 & 1, bits >> 1 & 1, bits & 1,
					bits >> 1 & 1, bits & 1));
		}
		await("eight replies", () -> calls.size() == 8);
		assertEquals(expected, calls);
	}
}
