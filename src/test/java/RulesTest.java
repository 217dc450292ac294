/*
 * Calls the program's building blocks directly. They are MP3 header parsing, reached by reflection
 * on a private method, and the byte ring buffer, alone and fed by a writer thread. They also
 * include descriptor counts after loading a library, the channel-list packet, PLS entry counting,
 * RTP header bytes, and port and name allocation. The descriptor checks list /proc/self/fd, so
 * they only work on Linux.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on: frame headers, the ring buffer, the library files, PLS counts, RTP
 * headers, ports and the channel-list announcement.
 */
public class RulesTest {
	static Mp3FrameHeader header(int... b) throws Exception {
		Method m = Mp3File.class.getDeclaredMethod("GetMPEGFrameInfo", byte[].class, int.class);
		m.setAccessible(true);
		byte[] buf = new byte[8];
		for (int i = 0; i < b.length; i++)
			buf[i] = (byte) b[i];
		return (Mp3FrameHeader) m.invoke(new Mp3File("-"), buf, 0);
	}

	@Test
	public void mpegFrameHeaders() throws Exception {
		Mp3FrameHeader h = header(0xFF, 0xFB, 0x90, 0x64);
		assertEquals(0, h.ok);
		assertEquals(417, h.iFrameSize);
		// At 44100 Hz a frame of 1152 samples lasts 26122 µs; at the 90 kHz clock that is 2350.98
		// ticks, which the int cast makes 2350.
		assertEquals(26122, h.iFrameTimeUs);
		assertEquals(2350, (int) h.d90hz);
		// 0x92 differs from 0x90 in the padding bit, which makes the frame one byte longer.
		assertEquals(418, header(0xFF, 0xFB, 0x92, 0x64).iFrameSize);
		// At the lower sample rates a frame has 576 samples, so 576/22050 s gives 26122 µs and
		// 576/11025 s gives 52244 µs.
		h = header(0xFF, 0xF3, 0x80, 0x64);
		assertEquals(22050, h.iSamplerate);
		assertEquals(208, h.iFrameSize);
		assertEquals(26122, h.iFrameTimeUs);
		h = header(0xFF, 0xE3, 0x40, 0x64);
		assertEquals(11025, h.iSamplerate);
		assertEquals(208, h.iFrameSize);
		assertEquals(52244, h.iFrameTimeUs);
		// Reserved bitrate and sample-rate values give -3, and a missing sync byte gives -1.
		assertEquals(-3, header(0xFF, 0xFB, 0xF0, 0x64).ok);
		assertEquals(-3, header(0xFF, 0xFB, 0x9C, 0x64).ok);
		assertEquals(-1, header(0x00, 0xFB, 0x90, 0x64).ok);

		// The text in front of the two frames must be skipped before the 417-byte frame is found.
		File f = File.createTempFile("garbage", ".mp3");
		f.deleteOnExit();
		byte[] frame = Arrays.copyOf(Harness.HEADER, 417);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("ID3 and other garbage".getBytes());
			out.write(frame);
			out.write(frame);
		}
		assertEquals(417, Mp3File.getFileInfo(f.getPath()).iFrameSize);
	}

	@Test
	public void aReaderOnAnotherThreadTakesOnlyWrittenBytes() throws Exception {
		// Five million bytes pass through in 417-byte reads while another thread writes; each byte
		// is its stream position modulo 256, so a lost, repeated or reordered byte fails the
		// check.
		RingInputStream ring = new RingInputStream(7205, "-");
		int total = 5000000;
		Thread writer = new Thread(() -> {
			byte[] b = new byte[4096];
			for (int n = 0; n < total;) {
				int len = Math.min(Math.min(b.length, ring.free_in_buf() - 4), total - n);
				for (int i = 0; i < len; i++)
					b[i] = (byte) (n + i);
				if (len > 0)
					n += ring.write(b, 0, len);
			}
		});
		writer.start();
		byte[] b = new byte[417];
		for (int n = 0; n < total;) {
			int r = ring.read(b, 0, b.length);
			for (int i = 0; i < r; i++)
				assertEquals("byte " + (n + i), (byte) (n + i), b[i]);
			n += Math.max(r, 0);
		}
	}

	static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void readingALibraryLeavesNoFileOpen() throws Exception {
		File dir = Harness.dir();
		Harness.mp3(dir, "a.mp3", 1);
		Harness.write(new File(dir, "list.m3u"), dir + "/a.mp3\n");
		Harness.write(new File(dir, "list.pls"), "[playlist]\nFile1=" + dir + "/a.mp3\n");
		// Fifty loads with fewer than 10 new descriptors means that leaking even one file per load
		// would fail.
		int open = openFiles();
		for (int i = 0; i < 50; i++)
			assertEquals(2, new MusicLibrary(dir).m_vPlaylists.size());
		assertTrue("files left open " + (openFiles() - open), openFiles() - open < 10);
	}

	@Test
	public void theAnnouncementHolds32RecordsSendsOtherAddressesAs0AndKeepsNoSocket() throws Exception {
		ChannelManager m = new ChannelManager();
		// Stops the manager's own thread first, so only the calls below send the list.
		m.stopThread = true;
		m.join();
		// 33 channels, one more than the packet holds; the first names a host, the rest give a
		// literal address.
		for (int i = 0; i < 33; i++) {
			ChannelSetings s = new ChannelSetings();
			s.nameCh = "C" + i;
			s.port = "" + (6000 + i);
			s.multicastIP = i == 0 ? "localhost" : "127.0.0.1";
			m.pushChannel(new MusicChannel(null, s));
		}
		try (Harness.Receiver r = new Harness.Receiver(12299)) {
			int open = openFiles();
			for (int i = 0; i < 50; i++)
				m.send_channel_list();
			assertTrue("sockets left open " + (openFiles() - open), openFiles() - open < 10);
			Harness.waitFor("the announcement", 5000, () -> r.packets.size() >= 50);
			byte[] b = r.packets.get(0);
			// Each record is 24 bytes after a 4-byte prefix, so 32 records make 772 bytes and the
			// 33rd is dropped.
			assertEquals(4 + 32 * 24, b.length);
			// A record's address is its last four bytes: bytes 24–27 of the first record (the
			// host-name channel) are zero, and bytes 48–51 of the second hold 127.0.0.1.
			assertArrayEquals(new byte[4], Arrays.copyOfRange(b, 24, 28));
			assertArrayEquals(new byte[] { 127, 0, 0, 1 }, Arrays.copyOfRange(b, 48, 52));
		}
	}

	@Test
	public void theRingBufferKeepsItsBytesInOrderAcrossTheWrap() {
		// Writing 5000, reading 5000 and writing 5000 again moves both positions past the middle,
		// so filling the last 2205 bytes and the reads after it cross the wrap.
		RingInputStream ring = new RingInputStream(7205, "-");
		byte[] in = new byte[5000], out = new byte[5000];
		for (int i = 0; i < in.length; i++)
			in[i] = (byte) i;
		assertEquals(5000, ring.write(in, 0, 5000));
		assertEquals(5000, ring.read(out));
		assertEquals(5000, ring.write(in, 0, 5000));
		assertEquals(5000, ring.available());
		assertEquals(2205, ring.free_in_buf());
		assertEquals(2205, ring.write(in, 0, 5000));
		assertEquals(7205, ring.available());
		Arrays.fill(out, (byte) 0);
		assertEquals(5000, ring.read(out, 0, 5000));
		assertArrayEquals(in, out);
		assertEquals(2205, ring.read(out, 0, 5000));
		assertArrayEquals(Arrays.copyOf(in, 2205), Arrays.copyOf(out, 2205));
		assertEquals(-1, ring.read());
	}

	static int pls(String text) throws Exception {
		PlsFormat p = new PlsFormat();
		File f = File.createTempFile("list", ".pls");
		f.deleteOnExit();
		assertEquals(0, p.load(Harness.write(f, "[playlist]\n" + text).getPath()));
		return p.files.size();
	}

	@Test
	public void plsEntryCounts() throws Exception {
		assertEquals(2, pls("NumberOfEntries=2\nFile1=a\nFile2=b\nFile3=c\n"));
		// The key matches in either case, and the later value 3 replaces 1.
		assertEquals(3, pls("NumberOfEntries=1\nnumberofentries=3\nFile1=a\nFile2=b\nFile3=c\n"));
		assertEquals(1, pls("File1=a\nFile2=b\n"));
		// With a count of 3 but no File2, only the two entries present are taken.
		assertEquals(2, pls("NumberOfEntries=3\nFile1=a\nFile3=c\n"));
		assertEquals(-2, new PlsFormat().load("/no/such/list.pls"));
	}

	@Test
	public void rtpHeaderBytes() {
		RTPHeader h = new RTPHeader();
		h.timestamp = 0x01020304;
		h.ssrc = 0x0A0B0C0D;
		byte[] b = new byte[16];
		// 0x80 is RTP version 2 and 0x8E adds the marker bit to payload type 14; the timestamp and
		// SSRC follow big-endian.
		h.fillFirstArray(b);
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x8E, 0, 0, 1, 2, 3, 4, 10, 11, 12, 13, 0, 0, 0, 0 }, b);
		h.seq = 0x1234;
		Arrays.fill(b, (byte) 0x55);
		// Passing 19 sets that payload type with no marker, h.seq fills bytes 2–3, and bytes 12–15
		// after the 12-byte header keep their 0x55.
		h.fillFirstArray(b, (short) 19);
		assertArrayEquals(new byte[] { (byte) 0x80, 0x13, 0x12, 0x34, 1, 2, 3, 4, 10, 11, 12, 13, 0x55, 0x55, 0x55, 0x55 }, b);
	}

	@Test
	public void portValidationAndTheNextFreeNameAndPort() {
		ChannelManager m = new ChannelManager();
		for (String bad : new String[] { "0", "65536", "" })
			assertFalse(bad, m.checkValidPort(bad));
		assertTrue(m.checkValidPort("1"));
		assertTrue(m.checkValidPort("65535"));
		for (String port : new String[] { "5004", "5005" }) {
			ChannelSetings s = new ChannelSetings();
			s.nameCh = "Channel_" + (port.equals("5004") ? 1 : 3);
			s.port = port;
			m.pushChannel(new MusicChannel(null, s));
		}
		// 5004 and 5005 are taken, so the search moves on to 5006; a free 5003 comes back as
		// given, and 70000 is returned without a range check.
		assertEquals("5006", m.getNextUniquePort("5004"));
		assertEquals("5003", m.getNextUniquePort("5003"));
		assertEquals("70000", m.getNextUniquePort("70000"));
		// Channel_1 and Channel_3 exist, so the first unused number from 1 is 2.
		assertEquals(2, m.getNextUniqueName(1));
	}
}
