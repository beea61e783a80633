/*
 * Checks WProtocol's static helpers on fixed bytes. It also checks the frames the remote panel
 * sends, using a socket on UDP 45001 and sServer_ip set to loopback. The expected frame is a fixed
 * 10-byte header that ends in the six MAC bytes, then the payload, with the payload length in the
 * frame's last byte.
 */
package com.wg1300.android;

import static com.wg1300.android.TestSupport.MAC;
import static com.wg1300.android.TestSupport.app;
import static com.wg1300.android.TestSupport.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WProtocol's rules, and the remote frames as a plain socket on the server's port sees them. */
@RunWith(RobolectricTestRunner.class)
public class WProtocolTest {

	@Test
	public void byte2HexStrGivesTwoUpperCaseDigitsPerByte() {
		// 0x80 and 0xFF show that negative bytes are printed as unsigned.
		assertEquals("0AFF7F80", WProtocol.byte2HexStr(bytes(0x0A, 0xFF, 0x7F, 0x80)));
		assertEquals("", WProtocol.byte2HexStr(new byte[0]));
	}

	@Test
	public void utf8ToUnicodeDecodesOneToFourByteSequencesLittleEndian() {
		byte[] utf8 = "Aé中\uD83D\uDE00".getBytes(StandardCharsets.UTF_8);
		// Each UTF-16 code unit comes out as two bytes, low byte first, so the 4-byte emoji
		// becomes the surrogate pair D83D DE00.
		assertArrayEquals(bytes(0x41, 0, 0xE9, 0, 0x2D, 0x4E, 0x3D, 0xD8, 0x00, 0xDE),
				WProtocol.UTF8_TO_UNICODE(utf8));
	}

	@Test
	public void broadcastFirstPackageSendsNothingWhilePort5000IsTaken() throws Exception {
		try (DatagramSocket taken = new DatagramSocket(5000)) {
			// With 5000 already bound, the call must return null rather than throw.
			assertNull(WProtocol.BroadcastFirstPackage(0x7F000001));
		}
	}

	@Test
	public void getCrcIsTheLowByteOfTheSumOfTheFirstLenBytes() {
		// 0x01 + 0xFF = 0x100, whose low byte is 0, and the third byte lies outside len. In the
		// second case 0x80 + 0x02 + 0x01 = 0x83, compared as a byte.
		assertEquals(0, WProtocol.GetCrc(bytes(0x01, 0xFF, 0x05), 2));
		assertEquals((byte) 0x83, WProtocol.GetCrc(bytes(0x80, 0x02, 0x01), 3));
	}

	@Test
	public void remoteFramesCarryMacPayloadAndLengthInTheLastByte() throws Exception {
		WProtocol.sServer_ip = "127.0.0.1";
		TestSupport.useThisTestsApplication();
		Preconfig.setMac(app(), MAC);
		try (DatagramSocket server = new DatagramSocket(45001)) {
			server.setSoTimeout(3000);
			View panel = TestSupport.openPanel(R.id.btnRemote).getContentView();
			TestSupport.await("the panel's read", () -> true);
			byte[] header = bytes(0x51, 0xA1, 0x01, 0x00, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F);
			byte[] read = receive(server);
			assertEquals(15, read.length);
			assertArrayEquals(header, Arrays.copyOf(read, 10));
			assertEquals("AT+G", new String(read, 10, 4, StandardCharsets.US_ASCII));
			// 15 bytes: 10 of header, 4 of AT+G, then the length 4 last.
			assertEquals(4, read[14]);

			((EditText) panel.findViewById(R.id.edtMsg)).setText("hello device");
			panel.findViewById(R.id.btnA).performClick();
			TestSupport.await("the send", () -> true);
			byte[] text = receive(server);
			// A text frame is 266 bytes whatever the text: 10 of header, a fixed payload area, and
			// the text length 12 in byte 265.
			assertEquals(266, text.length);
			assertArrayEquals(header, Arrays.copyOf(text, 10));
			assertEquals("hello device", new String(text, 10, 12, StandardCharsets.UTF_8));
			assertEquals(12, text[265]);

			// SendP2pData must send a complete frame as given, so the server gets the read frame
			// back unchanged.
			WProtocol.SendP2pData(read);
			assertArrayEquals(read, receive(server));
		}
	}

	private static byte[] receive(DatagramSocket server) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[300], 300);
		server.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}
}
