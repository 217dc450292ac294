/*
 * Starts the program once with six channels on ports 5701–5706, built from generated MP3 files and
 * M3U lists. The tests then check packet format and pace, title packets, playlist end with and
 * without repeat, a song with damaged frames, shuffle, and the watchdog replacing a destroyed
 * channel. The tests take channel indexes in the order the channels are added: Long 0, Once 1,
 * Watched 2, Again 3, Shuffled 4, Damaged 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Local MP3 files streamed as RTP, and the watchdog that rebuilds a channel. */
public class StreamTest {
	static Harness.Receiver once;

	@BeforeClass
	public static void start() throws Exception {
		File dir = Harness.dir(), lib = new File(dir, "lib");
		lib.mkdir();
		Harness.mp3(dir, "a.mp3", 10);
		Harness.mp3(dir, "b.mp3", 5);
		Harness.mp3(dir, "long.mp3", 30);
		Harness.write(new File(lib, "two.m3u"), dir + "/a.mp3\n" + dir + "/b.mp3\n");
		Harness.write(new File(lib, "long.m3u"), dir + "/long.mp3\n");
		Properties p = Harness.config(lib);
		Harness.channel(p, "Long", 5701, "long.m3u");
		String k = Harness.channel(p, "Once", 5702, "two.m3u");
		p.setProperty(k + "repeat", "false");
		Harness.channel(p, "Watched", 5703, "long.m3u");
		Harness.mp3(dir, "c.mp3", 3);
		Harness.mp3(dir, "d.mp3", 3);
		Harness.write(new File(lib, "short.m3u"), dir + "/c.mp3\n" + dir + "/d.mp3\n");
		Harness.channel(p, "Again", 5704, "short.m3u");
		String many = "";
		for (int i = 0; i < 10; i++)
			many += Harness.mp3(dir, i + ".mp3", 3) + "\n";
		Harness.write(new File(lib, "many.m3u"), many);
		p.setProperty(Harness.channel(p, "Shuffled", 5705, "many.m3u") + "shuffle", "true");
		// At byte 417 × 115, about three seconds in, ten copies of a header with a reserved
		// bitrate overwrite the frame data; RulesTest shows such a header gives -3.
		try (RandomAccessFile f = new RandomAccessFile(Harness.mp3(dir, "damaged.mp3", 13), "rw")) {
			f.seek(417 * 115);
			for (int i = 0; i < 10; i++)
				f.write(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0xF0, 0x64 });
		}
		Harness.write(new File(lib, "damaged.m3u"), dir + "/damaged.mp3\n");
		p.setProperty(Harness.channel(p, "Damaged", 5706, "damaged.m3u") + "repeat", "false");
		// Opened before start-up so that the Once channel's packets are caught from its first
		// song.
		once = new Harness.Receiver(5702);
		MP3_RTP_Streamer.main(new String[] { Harness.save(p, new File(dir, "stream.cfg")).getPath() });
	}

	static int seq(byte[] b) {
		return ByteBuffer.wrap(b).getShort(2) & 0xffff;
	}

	static int timestamp(byte[] b) {
		return ByteBuffer.wrap(b).getInt(4);
	}

	@Test
	public void framesGoOutAsRtpAtTheirOwnPaceWithTitlePackets() throws Exception {
		try (Harness.Receiver r = new Harness.Receiver(5701)) {
			r.awaitAudio(10000);
			long t0 = System.nanoTime();
			int n0 = r.audio();
			Thread.sleep(4500);
			double seconds = (System.nanoTime() - t0) / 1e9;
			List<byte[]> audio = r.of(14);
			// Measured packets per second divided by the expected 44100/1152 (about 38.3) must lie
			// within 10%.
			double rate = (audio.size() - n0) / seconds / (44100 / 1152.0);
			assertTrue("rate ratio " + rate, rate > 0.9 && rate < 1.1);
			for (int i = 1; i < audio.size(); i++) {
				byte[] p = audio.get(i), q = audio.get(i - 1);
				// A 12-byte RTP header plus 4 more bytes come before each 417-byte frame, so the
				// frame's own header starts at offset 16.
				assertEquals(16 + 417, p.length);
				assertEquals((byte) 0x80, p[0]);
				assertEquals(14, p[1]);
				assertEquals((seq(q) + 1) & 0xffff, seq(p));
				// Each frame moves the timestamp on by 2350 ticks, and sequence numbers wrap at
				// 65536.
				assertEquals(2350, timestamp(p) - timestamp(q));
				assertEquals(ByteBuffer.wrap(Harness.HEADER).getInt(), ByteBuffer.wrap(p).getInt(16));
			}
			int titles = 0, gap = 0;
			// Locks the packet list while iterating, since it is shared with the receiving side.
			synchronized (r.packets) {
				for (byte[] b : r.packets)
					if ((b[1] & 0x7f) == 14)
						gap++;
					else {
						// Counts the audio packets since the last title and multiplies by
						// 1152/44100 s; every title after the first must come 1.6 to 2.4 s later,
						// and 77 packets, for example, make 2.01 s.
						double spacing = gap * 1152 / 44100.0;
						assertTrue("seconds between title packets " + spacing, titles++ == 0 || spacing > 1.6 && spacing < 2.4);
						gap = 0;
					}
			}
			assertTrue("title packets " + titles, titles >= 2);
			assertEquals("long.mp3 (#1)", r.title());
		}
	}

	@Test
	public void theNextSongFollowsAndWithoutRepeatThePlaylistEndStops() throws Exception {
		MusicChannel c = MP3_RTP_Streamer.getChannelByIdx(1);
		Harness.waitFor("the playlist end", 30000, () -> (c.getStatus() + " " + c.getReason()).equals("Stopped by playlist end"));
		// The titles must show both songs in order with their playlist positions, and no packets
		// may follow the stop.
		assertEquals(Arrays.asList("a.mp3 (#1)", "b.mp3 (#2)"), titles(once));
		Thread.sleep(200);
		assertEquals(0, once.count(1500));
	}

	@Test
	public void damagedFramesInTheLastSongEndThePlaylistToo() throws Exception {
		MusicChannel c = MP3_RTP_Streamer.getChannelByIdx(5);
		// The damaged song is the only one in its list, so its end is the playlist end, and one
		// second later the status must not have changed.
		Harness.waitFor("the playlist end", 15000, () -> (c.getStatus() + " " + c.getReason()).equals("Stopped by playlist end"));
		Thread.sleep(1000);
		assertEquals("Stopped by playlist end", c.getStatus() + " " + c.getReason());
	}

	@Test
	public void theWatchdogRebuildsAChannelWhoseThreadEnded() throws Exception {
		MusicChannel old = MP3_RTP_Streamer.getChannelByIdx(2);
		try (Harness.Receiver r = new Harness.Receiver(5703)) {
			r.awaitAudio(10000);
			// Once the thread is destroyed and joined, the watchdog must put a new MusicChannel at
			// index 2 that sends again.
			old.destroyThread();
			old.join(5000);
			Harness.waitFor("the rebuilt channel", 5000, () -> MP3_RTP_Streamer.getChannelByIdx(2) != old);
			r.awaitAudio(10000);
		}
		MusicChannel rebuilt = MP3_RTP_Streamer.getChannelByIdx(2);
		// The rebuilt channel has its own settings object with the same name.
		assertNotSame(old.settings, rebuilt.settings);
		assertEquals("Watched", rebuilt.settings.nameCh);
	}

	/** Titles in the order received, each change once. */
	static List<String> titles(Harness.Receiver r) {
		List<String> t = new ArrayList<>();
		for (byte[] b : r.of(19)) {
			String s = Harness.Receiver.title(b);
			if (!s.isEmpty() && (t.isEmpty() || !t.get(t.size() - 1).equals(s)))
				t.add(s);
		}
		return t;
	}

	@Test
	public void withRepeatTheFirstSongFollowsTheLastAndTheChannelKeepsSending() throws Exception {
		try (Harness.Receiver r = new Harness.Receiver(5704)) {
			// d.mp3 followed directly by c.mp3 shows that the list started over.
			Harness.waitFor("c.mp3 after d.mp3", 20000,
					() -> Collections.indexOfSubList(titles(r), Arrays.asList("d.mp3 (#2)", "c.mp3 (#1)")) >= 0);
			r.awaitAudio(10000);
		}
	}

	@Test
	public void aShuffledChannelHoldsThePlaylistsSongsInAnotherOrder() throws Exception {
		List<String> listed = MP3_RTP_Streamer.getDefaultMusicLibrary().getPlaylistByName("many.m3u").m_vFiles;
		List<String> shuffled = MP3_RTP_Streamer.getChannelByIdx(4).getPlaylist().m_vFiles;
		assertEquals(new HashSet<>(listed), new HashSet<>(shuffled));
		// With ten songs, a uniform shuffle keeps the listed order only once in 3628800 times.
		assertNotEquals(listed, shuffled);
	}
}
