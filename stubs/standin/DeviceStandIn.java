/*
 * Stand-in for the controller device, which can't be had here. It answers on UDP 5000 as the
 * app's code expects: the search (50 EC A5) with 50 EB A5 + its MAC + its IPv4 address, "AT+G"
 * with its state, "AT+O<n>:<v>" by setting LED n+1 to v, and it sends any other datagram back
 * as the device's serial side would. Each reply goes to the request's sender; the AT replies end
 * with the low byte of the sum of the bytes before it. It prints one line for each request it
 * answers.
 *
 * On UDP 6000 it takes smart config as the app sends it: each round is the datagram lengths
 * 10, 19, 28, 37, 10, then value + 10 for each value SmartLib_2 encoded. It decodes the SSID,
 * password and IP, checks the CRC-32, prints them, and for each whole, intact message replies
 * to the sender's address at port 5001 with 50 EB A5 + its MAC.
 *
 * Run it in the app's network namespace:  java stubs/standin/DeviceStandIn.java MAC DI0 DI1
 * (MAC: 12 hex digits; DI0, DI1: 0 or 1). Its LEDs start off.
 */
package standin;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class DeviceStandIn implements Closeable {

	private final byte[] mac = new byte[6];
	private final int di;
	private volatile int leds;
	private final DatagramSocket lan;
	private final DatagramSocket config;
	private final Thread[] threads;

	public DeviceStandIn(String macHex, int di0, int di1) throws SocketException {
		for (int i = 0; i < 6; i++) {
			mac[i] = (byte) Integer.parseInt(macHex.substring(2 * i, 2 * i + 2), 16);
		}
		di = (di0 & 1) | (di1 & 1) << 1;
		lan = new DatagramSocket(5000);
		config = new DatagramSocket(6000);
		threads = new Thread[] { start(this::serveLan), start(this::serveConfig) };
	}

	/** LED bits: LED1 bit 0, LED2 bit 1, LED3 bit 2. */
	public int leds() {
		return leds;
	}

	private static Thread start(Runnable loop) {
		Thread t = new Thread(loop, "device-stand-in");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void serveLan() {
		byte[] buf = new byte[512];
		while (!lan.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				lan.receive(p);
				byte[] reply = answer(Arrays.copyOf(buf, p.getLength()));
				lan.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void serveConfig() {
		List<Integer> roundMark = List.of(0, 9, 18, 27, 0);
		List<Integer> values = new ArrayList<>();
		boolean inRound = false;
		byte[] buf = new byte[255];
		while (!config.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				config.receive(p);
				values.add(p.getLength() - 10);
				int n = values.size();
				if (n >= 5 && values.subList(n - 5, n).equals(roundMark)) {
					values.clear();
					inRound = true;
				} else if (inRound && n >= 4 && n == 2 * (10 + (values.get(0) << 4 | values.get(1))
						+ (values.get(2) << 4 | values.get(3)))) {
					inRound = false;
					if (smartConfig(values)) {
						byte[] reply = macReply(9);
						config.send(new DatagramPacket(reply, reply.length, p.getAddress(), 5001));
					}
				}
			} catch (Exception e) {
				// closed
			}
		}
	}

	/** Decodes one round's values (two nibbles a byte); true when its CRC-32 holds. */
	private static boolean smartConfig(List<Integer> values) {
		byte[] b = new byte[values.size() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (values.get(2 * i) << 4 | values.get(2 * i + 1));
		}
		int ssidLength = b[0] & 0xFF;
		int passLength = b[1] & 0xFF;
		int end = 2 + ssidLength + passLength + 4;
		CRC32 crc = new CRC32();
		crc.update(b, 0, end);
		for (int i = 0; i < 4; i++) {
			if (b[end + i] != (byte) (crc.getValue() >> (8 * i))) {
				return false;
			}
		}
		System.out.println("device: smart config SSID \"" + new String(b, 2, ssidLength, StandardCharsets.UTF_8)
				+ "\", password \"" + new String(b, 2 + ssidLength, passLength, StandardCharsets.UTF_8)
				+ "\", IP " + (b[end - 4] & 0xFF) + "." + (b[end - 3] & 0xFF) + "." + (b[end - 2] & 0xFF)
				+ "." + (b[end - 1] & 0xFF));
		return true;
	}

	byte[] answer(byte[] d) {
		String s = new String(d, StandardCharsets.ISO_8859_1);
		if (d.length >= 3 && d[0] == 0x50 && d[1] == (byte) 0xEC && d[2] == (byte) 0xA5) {
			System.out.println("device: search");
			byte[] r = macReply(13);
			System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, r, 9, 4);
			return r;
		}
		if (s.equals("AT+G")) {
			System.out.println("device: AT+G -> LEDs " + leds + ", DI " + di);
			return withSum('O', 'K', leds, di);
		}
		if (s.matches("AT\\+O[0-2]:[01]")) {
			int bit = 1 << (s.charAt(4) - '0');
			leds = s.charAt(6) == '1' ? leds | bit : leds & ~bit;
		}
		if (s.startsWith("AT+O")) {
			System.out.println("device: " + s + " -> LEDs " + leds);
			return withSum('O', 'K', leds);
		}
		System.out.println("device: serial data \"" + new String(d, StandardCharsets.UTF_8) + "\"");
		return d;
	}

	/** 50 EB A5 + the MAC, in a reply of the given length. */
	private byte[] macReply(int length) {
		byte[] r = Arrays.copyOf(new byte[] { 0x50, (byte) 0xEB, (byte) 0xA5 }, length);
		System.arraycopy(mac, 0, r, 3, 6);
		return r;
	}

	private static byte[] withSum(int... values) {
		byte[] r = new byte[values.length + 1];
		for (int i = 0; i < values.length; i++) {
			r[i] = (byte) values[i];
			r[values.length] += r[i];
		}
		return r;
	}

	@Override
	public void close() {
		lan.close();
		config.close();
		try {
			// The ports are let go only once the threads blocked in receive() have left them.
			for (Thread t : threads) {
				t.join(2000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		new DeviceStandIn(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("device stand-in " + args[0] + " on UDP 5000 and 6000");
		Thread.currentThread().join();
	}
}
