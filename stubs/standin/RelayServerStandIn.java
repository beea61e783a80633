/*
 * Stand-in for the relay server, which can't be had here. It takes frames on UDP 45001 and
 * TCP 35100: 51 A1 01 00, the device MAC (6 bytes), the payload from offset 10 and the payload's
 * length in the frame's last byte. It hands the payload to the device with that MAC (UDP 5000
 * at the address it was given) and sends the device's reply back to the frame's sender (UDP) or
 * on the connection (TCP). A frame for a MAC it does not know gets no reply. It prints one line
 * for each frame.
 *
 * Run it in the app's network namespace:  java stubs/standin/RelayServerStandIn.java MAC=IP ...
 * (for example 0A1B2C3D4E5F=127.0.0.1).
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RelayServerStandIn implements Closeable {

	private final Map<String, InetAddress> devices = new HashMap<>();
	private final DatagramSocket udp = new DatagramSocket(45001);
	private final ServerSocket tcp = new ServerSocket(35100);
	private final Thread tcpThread;

	public RelayServerStandIn(String... devicesMacToIp) throws IOException {
		for (String d : devicesMacToIp) {
			String[] macAndIp = d.split("=");
			devices.put(macAndIp[0].toUpperCase(), InetAddress.getByName(macAndIp[1]));
		}
		start(this::serveUdp);
		tcpThread = start(this::serveTcp);
	}

	private static Thread start(Runnable loop) {
		Thread t = new Thread(loop, "relay-stand-in");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void serveUdp() {
		byte[] buf = new byte[512];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				byte[] reply = relay("UDP", Arrays.copyOf(buf, p.getLength()));
				if (reply != null) {
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serveTcp() {
		while (!tcp.isClosed()) {
			try (Socket s = tcp.accept()) {
				byte[] frame = new byte[266];
				new DataInputStream(s.getInputStream()).readFully(frame);
				byte[] reply = relay("TCP", frame);
				if (reply != null) {
					s.getOutputStream().write(reply);
				}
			} catch (IOException e) {
				// closed, or a short frame
			}
		}
	}

	/** Hands the frame's payload to its device and returns the device's reply, or null. */
	private byte[] relay(String how, byte[] frame) throws IOException {
		StringBuilder mac = new StringBuilder();
		for (int i = 4; i < 10; i++) {
			mac.append(String.format("%02X", frame[i] & 0xFF));
		}
		byte[] payload = Arrays.copyOfRange(frame, 10, 10 + (frame[frame.length - 1] & 0xFF));
		InetAddress device = devices.get(mac.toString());
		System.out.println("relay: " + how + " frame for " + mac + ", " + payload.length + " bytes"
				+ (device == null ? ", unknown device" : ""));
		if (device == null) {
			return null;
		}
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(2000);
			s.send(new DatagramPacket(payload, payload.length, device, 5000));
			DatagramPacket reply = new DatagramPacket(new byte[512], 512);
			s.receive(reply);
			return Arrays.copyOf(reply.getData(), reply.getLength());
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void close() throws IOException {
		udp.close();
		tcp.close();
		try {
			// The port is let go only once the thread blocked in accept() has left it.
			tcpThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		new RelayServerStandIn(args);
		System.out.println("relay server stand-in on UDP 45001 and TCP 35100");
		Thread.currentThread().join();
	}
}
