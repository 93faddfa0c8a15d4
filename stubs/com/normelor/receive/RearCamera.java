package com.normelor.receive;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the rear camera, a device: about ten times a second it sends a 12-byte heartbeat
 * (0x0F at byte 0, 0x40 at byte 6) to the heartbeat port, and a JPEG that it makes, a numbered
 * picture, as image datagrams to the image port of a host on this machine, until halted.
 */
public class RearCamera extends Thread {

	private final String host;
	private final int imagePort;
	private final int heartbeatPort;
	private volatile boolean running = true;

	public RearCamera(String host, int imagePort, int heartbeatPort) {
		super("RearCamera");
		this.host = host;
		this.imagePort = imagePort;
		this.heartbeatPort = heartbeatPort;
	}

	@Override
	public void run() {
		try (DatagramSocket socket = new DatagramSocket()) {
			InetAddress address = InetAddress.getByName(host);
			byte[] heartbeat = new byte[12];
			heartbeat[0] = 0x0F;
			heartbeat[6] = 0x40;
			for (int number = 1; running; number++) {
				socket.send(new DatagramPacket(heartbeat, heartbeat.length, address, heartbeatPort));
				for (byte[] datagram : datagrams(picture(number))) {
					socket.send(new DatagramPacket(datagram, datagram.length, address, imagePort));
				}
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void halt() throws InterruptedException {
		running = false;
		join();
	}

	/** A picture of the number, as JPEG. */
	public static byte[] picture(int number) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x1E, 0x3A, 0x5F));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 120));
		g.drawString(String.valueOf(number), 30, 170);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The JPEG as image datagrams of at most 2048 bytes: 0x0F at byte 0, the index at byte 2, the
	 * count at byte 3, 0x40 at byte 6, and the JPEG's bytes from byte 8 on.
	 */
	public static List<byte[]> datagrams(byte[] jpeg) {
		int chunk = 2048 - 8;
		int count = (jpeg.length + chunk - 1) / chunk;
		List<byte[]> datagrams = new ArrayList<byte[]>();
		for (int i = 0; i < count; i++) {
			int length = Math.min(chunk, jpeg.length - i * chunk);
			byte[] datagram = new byte[8 + length];
			datagram[0] = 0x0F;
			datagram[2] = (byte) i;
			datagram[3] = (byte) count;
			datagram[6] = 0x40;
			System.arraycopy(jpeg, i * chunk, datagram, 8, length);
			datagrams.add(datagram);
		}
		return datagrams;
	}
}
