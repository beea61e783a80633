/*
 * Stand-in for the controller device, which can't be had here. It answers on UDP 5000 as the
 * app's code expects: the search (50 EC A5) with 50 EB A5 + its MAC + its IPv4 address, "AT+G"
 * with its state, "AT+O<n>:<v>" by setting LED n+1 to v, and it sends any other datagram back
 * as the device's serial side would. Each reply goes to the request's sender and ends with the
 * low byte of the sum of the bytes before it. It prints one line for each request it answers.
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
import java.util.Arrays;

public class DeviceStandIn implements Closeable {

	private final byte[] mac = new byte[6];
	private final int di;
	private volatile int leds;
	private final DatagramSocket lan;

	public DeviceStandIn(String macHex, int di0, int di1) throws SocketException {
		for (int i = 0; i < 6; i++) {
			mac[i] = (byte) Integer.parseInt(macHex.substring(2 * i, 2 * i + 2), 16);
		}
		di = (di0 & 1) | (di1 & 1) << 1;
		lan = new DatagramSocket(5000);
		serve(lan);
	}

	/** LED bits: LED1 bit 0, LED2 bit 1, LED3 bit 2. */
	public int leds() {
		return leds;
	}

	private void serve(DatagramSocket socket) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[512];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					byte[] reply = answer(Arrays.copyOf(buf, p.getLength()));
					socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				} catch (Exception e) {
					// closed
				}
			}
		}, "device-stand-in");
		t.setDaemon(true);
		t.start();
	}

	byte[] answer(byte[] d) {
		String s = new String(d, StandardCharsets.ISO_8859_1);
		if (d.length >= 3 && d[0] == 0x50 && d[1] == (byte) 0xEC && d[2] == (byte) 0xA5) {
			System.out.println("device: search");
			byte[] r = Arrays.copyOf(new byte[] { 0x50, (byte) 0xEB, (byte) 0xA5 }, 13);
			System.arraycopy(mac, 0, r, 3, 6);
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
	}

	public static void main(String[] args) throws Exception {
		new DeviceStandIn(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("device stand-in " + args[0] + " on UDP 5000");
		Thread.currentThread().join();
	}
}
