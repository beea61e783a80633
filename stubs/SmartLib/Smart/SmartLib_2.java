/*
 * Stand-in for the Wi-Fi module maker's smart-config encoder library, which no registry serves.
 * Written here from its one caller, Smartcfg; the device stand-in (stubs/standin/DeviceStandIn)
 * decodes what it writes.
 *
 * Encoding: the bytes [SSID length, password length, SSID (UTF-8), password (UTF-8), IP (4 bytes,
 * low byte first), CRC-32 of all the bytes before it (4 bytes, low byte first)], each written as
 * two values, its high nibble then its low nibble. Every value is 0..15, so value + 10 is a short
 * datagram length that never equals the round marks 28 and 37. A 32-byte SSID with a 64-byte
 * password takes 212 values.
 */
package SmartLib.Smart;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class SmartLib_2 {

	/** Encodes ssid, pass and ip into buf and returns how many values of buf it used. */
	public static int getEncodeBuffer(String ssid, String pass, long ip, byte[] buf) {
		byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
		byte[] p = pass.getBytes(StandardCharsets.UTF_8);
		byte[] msg = new byte[2 + s.length + p.length + 8];
		msg[0] = (byte) s.length;
		msg[1] = (byte) p.length;
		System.arraycopy(s, 0, msg, 2, s.length);
		System.arraycopy(p, 0, msg, 2 + s.length, p.length);
		int n = 2 + s.length + p.length;
		for (int i = 0; i < 4; i++) {
			msg[n + i] = (byte) (ip >> (8 * i));
		}
		CRC32 crc = new CRC32();
		crc.update(msg, 0, n + 4);
		for (int i = 0; i < 4; i++) {
			msg[n + 4 + i] = (byte) (crc.getValue() >> (8 * i));
		}
		for (int i = 0; i < msg.length; i++) {
			buf[2 * i] = (byte) ((msg[i] >> 4) & 0x0F);
			buf[2 * i + 1] = (byte) (msg[i] & 0x0F);
		}
		return 2 * msg.length;
	}
}
