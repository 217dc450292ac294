import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The BARP handshake with the receivers and the channel-list announcement. */
public class BarpTest {
	@BeforeClass
	public static void start() throws Exception {
		// Harness.library returns the lib folder holding list.m3u, so the configuration is saved
		// beside lib in its parent directory.
		File lib = Harness.library(), dir = lib.getParentFile();
		Properties p = Harness.config(lib);
		Harness.channel(p, "One", 5602, "list.m3u");
		Harness.channel(p, "Two", 5603, "list.m3u");
		MP3_RTP_Streamer.main(new String[] { Harness.save(p, new File(dir, "barp.cfg")).getPath() });
	}

	/** Sets the BARP port through File > sEttings... */
	static void barp(String port) throws Exception {
		// Harness.edt uses invokeAndWait, so barp returns only after the Change click has run on
		// the event thread.
		GeneralSettings d = Harness.settings("127.0.0.1", port, MP3_RTP_Streamer.User_Agent);
		Harness.edt(() -> {
			d.button_Change.doClick();
			return null;
		});
	}

	/** A status message as a receiver sends it: magic, id at 22, channel at 36 as -N. */
	static void status(String magic, int length, int channel) throws Exception {
		// Only the first three bytes of magic are copied. The id 7 goes little-endian at offset
		// 22. The channel field needs bytes 36 and 37, so a 37-byte message carries none. For
		// example, channel 1 is stored as -1, bytes FF FF.
		byte[] b = new byte[length];
		System.arraycopy(magic.getBytes(), 0, b, 0, 3);
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putShort(22, (short) 7);
		if (length >= 38)
			ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putShort(36, (short) -channel);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, length, InetAddress.getByName("127.0.0.1"), 5601));
		}
	}

	@Test
	public void channelsWaitForTheirStatusMessageAndPort0ReleasesThem() throws Exception {
		// The port passes through 0 first, so BARP starts from off before it is turned on at 5601.
		barp("0");
		barp("5601");
		MusicChannel one = MP3_RTP_Streamer.getChannelByIdx(0), two = MP3_RTP_Streamer.getChannelByIdx(1);
		Harness.waitFor("both blocked", 5000, () -> one.getReason().equals("(BARP block)") && two.getReason().equals("(BARP block)"));
		try (Harness.Receiver r1 = new Harness.Receiver(5602); Harness.Receiver r2 = new Harness.Receiver(5603)) {
			// With no status message yet, One must send no audio for 1.5 seconds.
			assertEquals(0, r1.count(1500));
			status("BAR", 38, 1);
			r1.awaitAudio(10000);
			assertEquals("(BARP send)", one.getReason());

			// Two must stay blocked after a message with the wrong magic and one a byte too short
			// to hold the channel.
			status("BAX", 38, 2);
			status("BAR", 37, 2);
			assertEquals(0, r2.count(1500));
			assertEquals("(BARP block)", two.getReason());

			barp("0");
			r2.awaitAudio(10000);
			assertEquals("(sending)", two.getReason());
		}
	}

	/** Waits for the announcement of One and Two: magic, then name, ports and IP per channel. */
	static void announced(Harness.Receiver r, int barp) throws Exception {
		// The buffer is 52 bytes: 4 bytes of magic and version, then 24 per channel. Each record
		// has the name zero-padded to 16 bytes, a big-endian short, the channel's own port and
		// 127.0.0.1. The first short is the channel's own port when BARP is off and the BARP port
		// otherwise. With barp 5601, One's record holds 5601 and 5602.
		ByteBuffer want = ByteBuffer.allocate(4 + 2 * 24).put(new byte[] { 'B', 'A', 'u', 1 });
		for (int i = 0; i < 2; i++)
			want.put(Arrays.copyOf((i == 0 ? "One" : "Two").getBytes(), 16)).putShort((short) (barp == 0 ? 5602 + i : barp))
					.putShort((short) (5602 + i)).put(new byte[] { 127, 0, 0, 1 });
		Harness.waitFor("the announcement of One and Two with " + barp, 10000, () -> {
			// The receiver thread adds to packets, so the list is read under its lock.
			synchronized (r.packets) {
				return r.packets.stream().anyMatch(b -> Arrays.equals(b, want.array()));
			}
		});
	}

	@Test
	public void theChannelListIsAnnouncedWithOneRecordPerChannel() throws Exception {
		// The receiver opens before each port change, so it catches the announcement sent after
		// the change.
		try (Harness.Receiver r = new Harness.Receiver(12299)) {
			barp("0");
			announced(r, 0);
			barp("5601");
			announced(r, 5601);
		}
	}
}
