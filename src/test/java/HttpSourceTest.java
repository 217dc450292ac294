import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** HTTP radio sources relayed as RTP, through an in-test server on 127.0.0.1. */
public class HttpSourceTest {
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static String base;

	/**
	 * Answers /Radio with ICY MP3 and metadata, /moved with a 302, /list with a playlist, /bare
	 * with MP3 after a status line without reason phrase, /split with a first metadata block of
	 * 2064 bytes sent in two parts and empty ones after it, else 404.
	 */
	static void serve(Socket s) {
		// The header is read byte by byte until the blank line. The path is the second token of
		// the request line.
		try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = new BufferedOutputStream(c.getOutputStream())) {
			String req = "";
			while (!req.endsWith("\r\n\r\n"))
				req += (char) in.read();
			requests.add(req);
			String path = req.split(" ")[1];
			if (path.equals("/moved"))
				out.write(("HTTP/1.1 302 Found\r\nLocation: " + base + "/Radio\r\n\r\n").getBytes());
			else if (path.equals("/list"))
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/x-mpegurl\r\nContent-Length: " + (base.length() + 7)
						+ "\r\n\r\n" + base + "/Radio\n").getBytes());
			else if (path.equals("/bare")) {
				// The status line has no reason phrase. Frames are written until the write fails,
				// and the empty catch then ends the connection.
				out.write("HTTP/1.1 200\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes());
				byte[] frame = new byte[417];
				System.arraycopy(Harness.HEADER, 0, frame, 0, 4);
				for (;;)
					out.write(frame);
			} else if (!path.equals("/Radio") && !path.equals("/split"))
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
			else {
				// Every 4096 audio bytes, one metadata block follows. Its first byte times 16
				// gives the length of the text. Normally that byte is 2, giving 32 bytes that hold
				// the 24-byte title padded with zeros. In /split it is 129, giving 2064 bytes.
				out.write("ICY 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 4096\r\n\r\n".getBytes());
				boolean split = path.equals("/split");
				byte[] meta = new byte[split ? 1 + 129 * 16 : 33], frame = new byte[417];
				meta[0] = (byte) (split ? 129 : 2);
				String title = split ? "StreamTitle='Long Song';" : "StreamTitle='Live Song';";
				System.arraycopy(title.getBytes(), 0, meta, 1, 24);
				System.arraycopy(Harness.HEADER, 0, frame, 0, 4);
				// sent counts audio bytes only. Blocks therefore fall every 4096 audio bytes, even
				// in the middle of a 417-byte frame.
				for (long sent = 0;;)
					for (byte b : frame) {
						out.write(b);
						if (++sent % 4096 != 0)
							continue;
						if (!split)
							out.write(meta);
						else if (sent > 4096)
							out.write(0);
						else {
							// The first split block goes out as 14 bytes, a flush and 300 ms, then
							// the rest. Later blocks are a single 0 byte, meaning no text.
							out.write(meta, 0, 14);
							out.flush();
							Thread.sleep(300);
							out.write(meta, 14, meta.length - 14);
						}
					}
			}
		} catch (Exception e) {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and base records it for the playlists.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + server.getLocalPort();
		Thread t = new Thread(() -> {
			for (;;)
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
					return;
				}
		});
		t.setDaemon(true);
		t.start();
		File dir = Harness.dir(), lib = new File(dir, "lib");
		lib.mkdir();
		Properties p = Harness.config(lib);
		// Channel i is named paths[i] and uses port 5901 + i. "missing" falls through to the 404
		// branch.
		String[] paths = { "Radio", "moved", "list", "missing", "bare", "split" };
		for (int i = 0; i < paths.length; i++) {
			Harness.write(new File(lib, paths[i] + ".m3u"), base + "/" + paths[i] + "\n");
			Harness.channel(p, paths[i], 5901 + i, paths[i] + ".m3u");
		}
		MP3_RTP_Streamer.main(new String[] { Harness.save(p, new File(dir, "http.cfg")).getPath() });
	}

	@Test
	public void anIcyRadioIsRelayedWithItsStreamTitleAndTheUserAgent() throws Exception {
		try (Harness.Receiver r = new Harness.Receiver(5901)) {
			r.awaitAudio(15000);
			Harness.waitFor("the title", 5000, () -> "Live Song".equals(r.title()));
			// Each audio packet must carry one 417-byte frame plus 16 bytes ahead of it.
			for (byte[] b : r.of(14))
				assertEquals(16 + 417, b.length);
		}
		// Every recorded request, from any channel, must carry the agent set by Harness.config.
		for (String req : requests)
			assertTrue(req, req.contains("\r\nUser-Agent: TestAgent/1.0\r\n"));
	}

	@Test
	public void aRedirectAndAnMpegurlAreFollowedAndARefusalShowsTheAnswer() throws Exception {
		// /moved and /list both end up at /Radio and must deliver audio.
		for (int port = 5902; port <= 5903; port++)
			try (Harness.Receiver r = new Harness.Receiver(port)) {
				r.awaitAudio(15000);
			}
		// "missing" is the fourth channel, port 5904, so it is index 3.
		MusicChannel missing = MP3_RTP_Streamer.getChannelByIdx(3);
		Harness.waitFor("the error", 10000, () -> "err:".equals(missing.getStatus()));
		assertEquals("Server answer:HTTP/1.0 404 Not Found", missing.getReason());
	}

	@Test
	public void aStatusLineWithoutReasonAndALongMetadataBlockInTwoPartsAreRead() throws Exception {
		try (Harness.Receiver r = new Harness.Receiver(5905)) {
			r.awaitAudio(15000);
		}
		try (Harness.Receiver r = new Harness.Receiver(5906)) {
			// The title arrives only after the first metadata block is read across the 300 ms gap.
			Harness.waitFor("the title", 10000, () -> "Long Song".equals(r.title()));
		}
	}
}
