/*
 * Starts the streamer once on sorted.cfg, whose three channels are written out of port order. Each
 * test first loads or opens its own configuration, either with loadConfig directly or through the
 * File menu and a FileDialog. The tests check that channels come back sorted by port and
 * streaming, and that Save configuration as writes equal channel fields. They also check that a
 * missing playlist gives a message and a broken channel while the rest stream, and that replacing
 * ten running channels with one silences every old port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Load a configuration, open one over running channels, save it as another file. */
public class ConfigTest {
	static File dir, lib, sorted;

	@BeforeClass
	public static void start() throws Exception {
		dir = Harness.dir();
		lib = new File(dir, "lib");
		lib.mkdir();
		Harness.mp3(dir, "a.mp3", 10);
		Harness.mp3(dir, "b.mp3", 10);
		Harness.write(new File(lib, "list1.m3u"), dir + "/a.mp3\n" + dir + "/b.mp3\n");
		Properties p = Harness.config(lib);
		// Zeta 5303 comes before Alpha 5301 in the file, so a sorted load must reorder them.
		Harness.channel(p, "Zeta", 5303, "list1.m3u");
		Harness.channel(p, "Alpha", 5301, "list1.m3u");
		String mid = Harness.channel(p, "Mid", 5302, "list1.m3u");
		// Mid gets values that differ from Harness.channel's defaults, so load and save must carry
		// each field through.
		p.setProperty(mid + "shuffle", "true");
		p.setProperty(mid + "buffer", "64k");
		p.setProperty(mid + "daystart", "2");
		p.setProperty(mid + "daystop", "2");
		sorted = Harness.save(p, new File(dir, "sorted.cfg"));
		MP3_RTP_Streamer.main(new String[] { sorted.getPath() });
	}

	static void load(File cfg) {
		MP3_RTP_Streamer.rrf.getChannelManager().loadConfig(cfg.getPath());
	}

	static List<String> names() {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < MP3_RTP_Streamer.getChannelCount(); i++)
			r.add(MP3_RTP_Streamer.getChannelByIdx(i).settings.nameCh);
		return r;
	}

	/** Each channel's saved fields, by name. */
	static Map<String, String> channels(Properties p) {
		Map<String, String> r = new HashMap<>();
		for (int i = 1; i <= Integer.parseInt(p.getProperty("channels.count")); i++) {
			String v = "";
			for (String k : new String[] { "IP", "port", "starttime", "stoptime", "shuffle", "repeat", "playlist", "buffer", "daystart", "daystop" })
				v += p.getProperty("channel." + i + "." + k) + " ";
			r.put(p.getProperty("channel." + i + ".name"), v);
		}
		return r;
	}

	@Test
	public void aConfigLoadsItsChannelsSortedByPortAndStreaming() throws Exception {
		load(sorted);
		// Sorted by port, the file order Zeta, Alpha, Mid becomes Alpha 5301, Mid 5302, Zeta 5303.
		assertEquals(Arrays.asList("Alpha", "Mid", "Zeta"), names());
		for (int port = 5301; port <= 5303; port++)
			try (Harness.Receiver r = new Harness.Receiver(port)) {
				r.awaitAudio(10000);
			}
		assertEquals("TestAgent/1.0", MP3_RTP_Streamer.User_Agent);
		assertEquals("127.0.0.1", MP3_RTP_Streamer.get_BARP_IP());
		assertEquals(lib.getPath(), MP3_RTP_Streamer.getDefaultMusicLibrary().getPlaylistPath());
		// After sorting, index 1 is Mid.
		ChannelSetings mid = MP3_RTP_Streamer.getChannelByIdx(1).settings;
		assertEquals(true, mid.shufle);
		assertEquals("64k", mid.bufferSize);
		assertEquals(2, mid.dayOfWeekStart);
	}

	@Test
	public void saveConfigurationAsWritesAFileThatLoadsBackToTheSameChannels() throws Exception {
		load(sorted);
		File copy = new File(dir, "copy.cfg");
		// menu clicks without waiting. choose then fills the FileDialog and hides it, as the
		// user's OK does.
		Harness.menu("Save configuration as ...");
		Harness.choose(copy);
		Harness.waitFor("the saved file", 5000, copy::exists);
		// The file exists from the moment it is created, so a short pause comes before reading it.
		Thread.sleep(200);
		assertEquals(channels(Harness.read(sorted)), channels(Harness.read(copy)));
		load(copy);
		assertEquals(Arrays.asList("Alpha", "Mid", "Zeta"), names());
		assertEquals("TestAgent/1.0", Harness.read(copy).getProperty("user.agent"));
	}

	@Test
	public void openingAConfigWithAMissingPlaylistDisablesThatChannel() throws Exception {
		Properties p = Harness.config(lib);
		Harness.channel(p, "Gone", 5304, "gone.m3u");
		Harness.channel(p, "Here", 5305, "list1.m3u");
		File gone = Harness.save(p, new File(dir, "gone.cfg"));
		Harness.menu("Open configuration");
		Harness.choose(gone);
		// The missing-playlist box appears while the file opens, and answer returns its message.
		String message = Harness.answer("OK");
		assertTrue(message, message.startsWith("Playlist not exist: gone.m3u"));
		// After the box is closed, the title must end with the file name in parentheses.
		Harness.waitFor("the title", 5000, () -> MP3_RTP_Streamer.rrf.getTitle().endsWith(" (gone.cfg)"));
		Harness.waitFor("both channels", 5000, () -> names().equals(Arrays.asList("Gone", "Here")));
		try (Harness.Receiver gonePort = new Harness.Receiver(5304); Harness.Receiver here = new Harness.Receiver(5305)) {
			here.awaitAudio(10000);
			// audio() counts from the receiver's start without clearing, so Gone must send nothing
			// while Here is awaited.
			assertEquals(0, gonePort.audio());
		}
		// Gone has the lower port, 5304, so it is index 0.
		assertEquals("(channel brocken)", MP3_RTP_Streamer.getChannelByIdx(0).getReason());
	}

	@Test
	public void reopeningOverTenRunningChannelsSilencesEveryOldPort() throws Exception {
		Properties ten = Harness.config(lib);
		for (int i = 0; i < 10; i++)
			Harness.channel(ten, "C" + i, 5310 + i, "list1.m3u");
		load(Harness.save(ten, new File(dir, "ten.cfg")));
		ChannelGrid g = MP3_RTP_Streamer.getGrid();
		// The grid's parent must grow tall enough for 11 rows, the ten channels plus one more.
		Harness.waitFor("the window fitting 11 rows", 5000, () -> g.getParent().getHeight() >= 11 * g.getRowHeight());
		List<Harness.Receiver> old = new ArrayList<>();
		// The receiver for New opens before the load, so its first packets are caught.
		try (Harness.Receiver fresh = new Harness.Receiver(5320)) {
			for (int i = 0; i < 10; i++) {
				old.add(new Harness.Receiver(5310 + i));
				old.get(i).awaitAudio(10000);
			}
			Properties one = Harness.config(lib);
			Harness.channel(one, "New", 5320, "list1.m3u");
			load(Harness.save(one, new File(dir, "one.cfg")));
			fresh.awaitAudio(10000);
			for (Harness.Receiver r : old)
				assertEquals("port " + r.socket.getLocalPort(), 0, r.count(300));
		} finally {
			// The old receivers are outside the try-with-resources, so they are closed here.
			for (Harness.Receiver r : old)
				r.close();
		}
	}
}
