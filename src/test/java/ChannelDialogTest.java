/*
 * The tests run in name order against one streamer, started on base.cfg with one shuffled channel,
 * First, on 5501 with list1.m3u. Before each test, list1.m3u and base.cfg get their first bytes
 * back and the configuration is reloaded, so nothing a test saved carries over. After each test, a
 * dialog still showing is cancelled. The helpers open the channel dialog by double-clicking a grid
 * row, pick a library in a JFileChooser, and fill and press fields on the event thread. Clicks
 * that open modal boxes go through invokeLater, and Harness.answer closes those boxes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The channel dialog, the grid's actions and the grid itself. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelDialogTest {
	/**
	 * dir holds the MP3 files, lib and other are two playlist folders, and base is the
	 * configuration under test.
	 */
	static File dir, lib, other, base, list1;
	static byte[] baseText;
	/**
	 * %s is dir and %<s reuses it. The list names a.mp3 absolutely, b.mp3 relative to lib, then a
	 * blank line, then c.mp3. The tests count this as three entries.
	 */
	static final String LIST1 = "#EXTM3U\r\n#EXTINF:10,A\r\n%s/a.mp3\r\n../b.mp3\r\n\r\n%<s/c.mp3\r\n";

	@BeforeClass
	public static void start() throws Exception {
		dir = Harness.dir();
		lib = new File(dir, "lib");
		other = new File(dir, "other");
		lib.mkdir();
		other.mkdir();
		// The three 10-second files sit in dir, one level above lib, so ../b.mp3 from lib reaches
		// b.mp3.
		for (String n : new String[] { "a.mp3", "b.mp3", "c.mp3" })
			Harness.mp3(dir, n, 10);
		list1 = Harness.write(new File(lib, "list1.m3u"), String.format(LIST1, dir));
		Harness.write(new File(lib, "list2.pls"), "[playlist]\nNumberOfEntries=2\nFile1=" + dir + "/a.mp3\nFile2=" + dir + "/b.mp3\n");
		Harness.write(new File(lib, "empty.m3u"), "#EXTM3U\n");
		// The other folder gives the library button a second place to switch to, with one entry in
		// each playlist.
		Harness.write(new File(other, "solo.m3u"), dir + "/a.mp3\n");
		Harness.write(new File(other, "more.pls"), "[playlist]\nFile1=" + dir + "/b.mp3\n");
		Properties p = Harness.config(lib);
		String first = Harness.channel(p, "First", 5501, "list1.m3u");
		p.setProperty(first + "shuffle", "true");
		base = Harness.save(p, new File(dir, "base.cfg"));
		// These bytes are kept so that reset can restore base.cfg exactly before each test.
		baseText = Files.readAllBytes(base.toPath());
		MP3_RTP_Streamer.main(new String[] { base.getPath() });
	}

	@Before
	public void reset() throws Exception {
		Harness.write(list1, String.format(LIST1, dir));
		Files.write(base.toPath(), baseText);
		MP3_RTP_Streamer.rrf.getChannelManager().loadConfig(base.getPath());
	}

	@After
	public void close() throws Exception {
		Harness.edt(() -> {
			// A test may already have closed the dialog by creating a channel, so Cancel is
			// pressed only while it shows.
			if (dlg().isShowing())
				dlg().button_Cancel.doClick();
			return null;
		});
	}

	static NewChannelDialog dlg() {
		return MP3_RTP_Streamer.rrf.m_dlgCreateModifyChannel;
	}

	static NewChannelDialog open(int row) throws Exception {
		// The double-click runs later on the event thread, so the helper polls until the dialog
		// shows. As the tests use it, row 0 opens First for modifying and row 1, past the only
		// channel, opens a new one.
		Harness.doubleClick(row, 0);
		Harness.waitFor("the channel dialog", 5000, () -> dlg().isShowing());
		return dlg();
	}

	static List<String> items() {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < dlg().cb_playList.getItemCount(); i++)
			r.add((String) dlg().cb_playList.getItemAt(i));
		return r;
	}

	static void library(File f) throws Exception {
		Harness.click(dlg().b_musicLibrary);
		// Any showing file chooser is taken. approveSelection acts as the user's OK.
		JFileChooser fc = Harness.await(JFileChooser.class, x -> true);
		Harness.edt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
			return null;
		});
	}

	/** Fills the dialog; a null playlist selects none. */
	static void fill(String name, String port, String playlist) throws Exception {
		// The entries are read before the event-thread task. Index -1 clears the choice, and the
		// prefix name plus "(" selects only that exact name, so "list1.m3u" matches
		// "list1.m3u(3)". A null playlist leaves nothing selected.
		List<String> items = items();
		Harness.edt(() -> {
			dlg().f_channelName.setText(name);
			dlg().f_IPAddress.setText("127.0.0.1");
			dlg().f_port.setText(port);
			dlg().cb_playList.setSelectedIndex(-1);
			for (int i = 0; i < items.size(); i++)
				if (playlist != null && items.get(i).startsWith(playlist + "("))
					dlg().cb_playList.setSelectedIndex(i);
			return null;
		});
	}

	static void press(javax.swing.JButton b) throws Exception {
		Harness.edt(() -> {
			b.doClick();
			return null;
		});
	}

	@Test
	public void theLibraryButtonFillsThePlaylistListAsNameAndCount() throws Exception {
		open(1);
		library(lib);
		Harness.waitFor("the folder's playlists", 5000, () -> items().size() == 3);
		// Each entry shows the playlist name and its entry count. empty.m3u holds only its header
		// and counts 0.
		assertEquals(new HashSet<>(Arrays.asList("list1.m3u(3)", "list2.pls(2)", "empty.m3u(0)")), new HashSet<>(items()));
		// The relative entry, index 1, is kept as the lib path joined with "/../b.mp3", not
		// resolved.
		assertEquals(lib + "/../b.mp3", MP3_RTP_Streamer.getDefaultMusicLibrary().getPlaylistByName("list1.m3u").m_vFiles.get(1));

		// Choosing a file instead of a folder lists the playlists of that file's folder.
		library(new File(other, "solo.m3u"));
		Harness.waitFor("the file's folder", 5000, () -> new HashSet<>(items()).equals(new HashSet<>(Arrays.asList("solo.m3u(1)", "more.pls(1)"))));
	}

	@Test
	public void createAddsARowSavesTheConfigAndStreams() throws Exception {
		try (Harness.Receiver r = new Harness.Receiver(5502)) {
			open(1);
			fill("Created", "5502", "list2.pls");
			press(dlg().button_CreateChannel);
			assertTrue(!dlg().isShowing());
			// Two channels give three rows, as with one channel, where row 1 opened the dialog for
			// a new channel.
			assertEquals(3, MP3_RTP_Streamer.getGrid().getRowCount());
			assertEquals("Created", MP3_RTP_Streamer.getGrid().getValueAt(1, 0));
			// Creating writes the new channel into base.cfg, the file the configuration was loaded
			// from.
			Properties saved = Harness.read(base);
			assertEquals("2", saved.getProperty("channels.count"));
			assertEquals("Created", saved.getProperty("channel.2.name"));
			r.awaitAudio(10000);
			open(0);
			// A width above zero shows the Delete button is laid out when an existing channel is
			// opened.
			assertTrue(dlg().button_Delete.getWidth() > 0);
		}
	}

	@Test
	public void createRefusesABadPortADuplicateNameAnEmptyPlaylistAndNoPlaylist() throws Exception {
		open(1);
		// Each case should raise a message box. answer presses OK and returns its text. The cases
		// are a port of 70000, the existing name First, and empty.m3u with 0 entries.
		String[][] cases = { { "Bad", "70000", "list2.pls", "Invalid port number!" },
				{ "First", "5503", "list2.pls", "Warning: the channel name is not unique." },
				{ "Empty", "5503", "empty.m3u", "Empty playlist" } };
		for (String[] c : cases) {
			fill(c[0], c[1], c[2]);
			Harness.click(dlg().button_CreateChannel);
			assertEquals(c[3], Harness.answer("OK"));
		}
		// Without a playlist no box appears, the dialog stays open and no channel is added.
		fill("None", "5503", null);
		press(dlg().button_CreateChannel);
		assertTrue(dlg().isShowing());
		assertEquals(1, MP3_RTP_Streamer.getChannelCount());
	}

	@Test
	public void modifyMovesTheStreamAndDeleteRemovesTheRowAfterYes() throws Exception {
		try (Harness.Receiver old = new Harness.Receiver(5501); Harness.Receiver moved = new Harness.Receiver(5504)) {
			// Audio must first arrive on the old port, so the move below is seen as a change.
			old.awaitAudio(10000);
			open(0);
			assertEquals("Modify", dlg().button_CreateChannel.getText());
			Harness.edt(() -> {
				dlg().f_port.setText("5504");
				return null;
			});
			press(dlg().button_CreateChannel);
			moved.awaitAudio(10000);
			// After Modify, 5501 must fall silent and the saved port must read 5504.
			assertEquals(0, old.count(500));
			assertEquals("5504", Harness.read(base).getProperty("channel.1.port"));

			open(0);
			// The confirmation box is modal, so the click goes through invokeLater. No keeps the
			// channel and Yes removes it.
			Harness.click(dlg().button_Delete);
			Harness.answer("No");
			assertEquals(1, MP3_RTP_Streamer.getChannelCount());
			Harness.click(dlg().button_Delete);
			Harness.answer("Yes");
			Harness.waitFor("the row removed", 5000, () -> MP3_RTP_Streamer.getChannelCount() == 0);
			Thread.sleep(300);
			// After the pause, the saved count must be 0 and the moved port silent.
			assertEquals("0", Harness.read(base).getProperty("channels.count"));
			assertEquals(0, moved.count(500));
		}
	}

	@Test
	public void theStatusCellStopsPausesResumesAndStartsTheChannel() throws Exception {
		MusicChannel c = MP3_RTP_Streamer.getChannelByIdx(0);
		try (Harness.Receiver r = new Harness.Receiver(5501)) {
			r.awaitAudio(10000);
			// Each double-click on column 6 opens a box whose option is answered, and status plus
			// reason must reach the paired text. Play steps need audio again. The other steps wait
			// 200 ms, then expect no audio for 500 ms.
			String[][] steps = { { "Stop", "Stopped by user" }, { "Start", "Play (sending)" }, { "Pause", "Pause by user" },
					{ "Resume", "Play (sending)" } };
			for (String[] s : steps) {
				Harness.doubleClick(0, 6);
				Harness.answer(s[0]);
				Harness.waitFor(s[1], 5000, () -> (c.getStatus() + " " + c.getReason()).equals(s[1]));
				if (s[1].startsWith("Play"))
					r.awaitAudio(10000);
				else {
					Thread.sleep(200);
					assertEquals(s[0], 0, r.count(500));
				}
			}
		}
	}

	@Test
	public void updateLibraryReadsAChangedPlaylistAgain() throws Exception {
		open(0);
		// Appending b.mp3 makes four entries. The time is set 2 seconds ahead so the file is newer
		// than when it was last read.
		Harness.write(list1, String.format(LIST1, dir) + dir + "/b.mp3\r\n");
		list1.setLastModified(System.currentTimeMillis() + 2000);
		press(dlg().button_UpdateLibrary);
		// Update library reads the playlist again, and the combo box entry changes to
		// list1.m3u(4).
		assertEquals(4, MP3_RTP_Streamer.getDefaultMusicLibrary().getPlaylistByName("list1.m3u").m_vFiles.size());
		assertTrue(items().toString(), items().contains("list1.m3u(4)"));
	}

	@Test
	public void theGridShowsEachChannelAndSizesItsRowsToItsFont() throws Exception {
		ChannelGrid g = MP3_RTP_Streamer.getGrid();
		// Columns 0 to 4 hold name, address, time, playlist and current file. Column 6 holds
		// status and reason.
		Harness.waitFor("the channel sending", 10000, () -> "Play (sending)".equals(g.getValueAt(0, 6)));
		assertEquals("First", g.getValueAt(0, 0));
		assertEquals("127.0.0.1:5501", g.getValueAt(0, 1));
		assertEquals("00:00/00:00", g.getValueAt(0, 2));
		assertEquals("list1.m3u(3+@)", g.getValueAt(0, 3));
		// First is shuffled, so the current file may be any of a, b or c, followed by a number.
		assertTrue((String) g.getValueAt(0, 4), ((String) g.getValueAt(0, 4)).matches("[abc]\\.mp3 \\(#\\d\\)"));
		Graphics gr = g.getGraphics();
		// The row height must equal the height of "First" in the grid's font, cut to an int.
		assertEquals((int) gr.getFontMetrics().getStringBounds("First", gr).getHeight(), g.getRowHeight());
	}
}
