package com.wg1300.android;

import static com.wg1300.android.TestSupport.MAC;
import static com.wg1300.android.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;
import standin.RelayServerStandIn;

/** The remote panel and WProtocol's TCP call, through the relay server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemotePanelTest {

	private DeviceStandIn device;
	private RelayServerStandIn relay;

	@Before
	public void setUp() throws Exception {
		TestSupport.useThisTestsApplication();
		WProtocol.sServer_ip = "127.0.0.1";
		device = new DeviceStandIn(MAC, 1, 0);
		relay = new RelayServerStandIn(MAC + "=127.0.0.1");
	}

	@After
	public void tearDown() throws Exception {
		device.close();
		relay.close();
	}

	@Test
	public void remotePanelFromLauncher() throws Exception {
		Preconfig.setMac(app(), MAC);
		PopupWindow panel = TestSupport.openPanel(R.id.btnRemote);
		assertTrue(panel instanceof TextMsgWindow1);
		PanelCheck.run(panel.getContentView(), device);

		panel.getContentView().findViewById(R.id.btnB).performClick();
		assertFalse(panel.isShowing());
	}

	@Test
	public void tcpP2pSendCodeReturnsTheDevicesReplyOrNullWithNoServerOrNoAnswer() throws Exception {
		// The reply must be 18 bytes long; only its first four are checked, OK followed by two
		// state bytes.
		byte[] reply = WProtocol.TcpP2pSendCode(MAC, "AT+G".getBytes());
		assertEquals(18, reply.length);
		assertArrayEquals(new byte[] { 'O', 'K', 0, 1 }, Arrays.copyOf(reply, 4));

		// With the relay closed, the call must return null rather than throw.
		relay.close();
		assertNull(WProtocol.TcpP2pSendCode(MAC, "AT+G".getBytes()));

		// A ServerSocket on 35100 accepts connections but never answers, so the call must give up
		// by itself and return null. The 15 s bound on the future fails the test if the call hangs
		// instead.
		try (ServerSocket silent = new ServerSocket(35100)) {
			assertNull(CompletableFuture.supplyAsync(() -> WProtocol.TcpP2pSendCode(MAC, "AT+G".getBytes()))
					.get(15, TimeUnit.SECONDS));
		}
	}
}
