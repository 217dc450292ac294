/*
 * Stand-in for the network audio receiver (a device), not part of the program. It is written from
 * this program's own packet formats alone, so the RTP stream, the BARP handshake and the
 * channel-list announcement can be tried on one machine. Run it without a build:
 *
 *   java stubs/BarixStandIn.java <IP> <port> [<BARP IP> <BARP port> <channel N>]
 *
 * It receives on IP:port (joining the group when the address is multicast) and prints once a
 * second how many RTP audio packets (payload type 14) arrived and the last title (payload type
 * 19). With the BARP arguments it sends a BARP status message for channel N every 30 s. A
 * channel-list packet ("BAu", version 1) is printed record by record.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BarixStandIn {
	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 5) {
			System.out.println("Usage: java stubs/BarixStandIn.java <IP> <port> [<BARP IP> <BARP port> <channel N>]");
			return;
		}
		InetAddress ip = InetAddress.getByName(args[0]);
		MulticastSocket in = new MulticastSocket(Integer.parseInt(args[1]));
		if (ip.isMulticastAddress())
			in.joinGroup(ip);
		in.setSoTimeout(100);

		DatagramSocket out = new DatagramSocket();
		byte[] status = new byte[38];
		status[0] = 'B';
		status[1] = 'A';
		status[2] = 'R';
		ByteBuffer.wrap(status).order(ByteOrder.LITTLE_ENDIAN).putShort(22, (short) 1)
				.putShort(36, (short) -(args.length == 5 ? Integer.parseInt(args[4]) : 0));

		byte[] buf = new byte[65536];
		DatagramPacket pk = new DatagramPacket(buf, buf.length);
		int audio = 0;
		String title = "";
		long nextPrint = System.currentTimeMillis() + 1000, nextStatus = 0;
		for (;;) {
			long now = System.currentTimeMillis();
			if (args.length == 5 && now >= nextStatus) {
				out.send(new DatagramPacket(status, status.length, InetAddress.getByName(args[2]),
						Integer.parseInt(args[3])));
				System.out.println("sent BARP status for channel " + args[4]);
				nextStatus = now + 30000;
			}
			if (now >= nextPrint) {
				System.out.println("audio packets: " + audio + ", title: " + title);
				audio = 0;
				nextPrint = now + 1000;
			}
			try {
				in.receive(pk);
			} catch (SocketTimeoutException e) {
				continue;
			}
			int len = pk.getLength();
			if (len >= 4 && buf[0] == 'B' && buf[1] == 'A' && buf[2] == 'u' && buf[3] == 1) {
				System.out.println("channel list:");
				for (int z = 4; z + 24 <= len; z += 24) {
					int n = 0;
					while (n < 16 && buf[z + n] != 0)
						n++;
					ByteBuffer r = ByteBuffer.wrap(buf, z + 16, 8);
					System.out.println("  " + new String(buf, z, n) + " ports " + (r.getShort() & 0xffff) + ", "
							+ (r.getShort() & 0xffff) + " IP " + (buf[z + 20] & 0xff) + "." + (buf[z + 21] & 0xff)
							+ "." + (buf[z + 22] & 0xff) + "." + (buf[z + 23] & 0xff));
				}
			} else if (len >= 12 && (buf[1] & 0x7f) == 14) {
				audio++;
			} else if (len >= 12 && (buf[1] & 0x7f) == 19) {
				int n = 12;
				while (n < len && buf[n] != 0)
					n++;
				title = new String(buf, 12, n - 12);
			}
		}
	}
}
