/*
 * Checks start-up, About, Help and Quit. Some checks run in the program started once for the
 * class, others in fresh JVMs started by run(). The child JVMs take the cases that end or block a
 * process: the usage exit, and a missing config followed by Quit. For the second case this class's
 * own main is the entry point and prints its progress for the test to match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, About, Quit and Help. */
public class StartTest {
	static File cfg;

	@BeforeClass
	public static void start() throws Exception {
		cfg = Harness.oneChannel("Rock", 5104, "start.cfg");
		MP3_RTP_Streamer.main(new String[] { cfg.getPath() });
	}

	static String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-Dannounce.IP=127.0.0.1";
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Standard error is merged into standard output and the exit code is appended, so callers
		// can match messages and look for "exit 0" at the end.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		assertTrue("the process ends", p.waitFor(60, TimeUnit.SECONDS));
		return new String(p.getInputStream().readAllBytes()) + "exit " + p.exitValue();
	}

	@Test
	public void startsWithTheConfigsChannelsStreamingTo127001() throws Exception {
		try (Harness.Receiver r = new Harness.Receiver(5104)) {
			r.awaitAudio(10000);
		}
		ChannelGrid g = MP3_RTP_Streamer.getGrid();
		assertTrue(MP3_RTP_Streamer.rrf.isShowing());
		assertEquals(2, g.getRowCount());
		assertEquals("Rock", g.getValueAt(0, 0));
		// Besides the configured channel, the grid holds a trailing "New channel" row.
		assertEquals("New channel", g.getValueAt(1, 0));
		assertTrue(MP3_RTP_Streamer.rrf.getTitle().endsWith("(" + cfg.getPath() + ")"));
	}

	@Test
	public void anUnknownFlagPrintsTheUsageAndOpensNoWindow() throws Exception {
		String out = run("MP3_RTP_Streamer", "-x", cfg.getPath());
		assertTrue(out, out.contains("Usage: MP3_RTP_Streamer [-d] [-2] [<config_file_name>]"));
		assertTrue(out, out.endsWith("exit 0"));
		// The absence of this text is taken to mean the main form was never set up.
		assertFalse(out, out.contains("RtpRadioForm position"));
	}

	/** Started as a separate process: a missing config shows About, then Quit is cancelled and confirmed. */
	@Test
	public void aMissingConfigShowsAboutAndQuitAsksFirst() throws Exception {
		String out = run("StartTest", new File(cfg.getParentFile(), "missing.cfg").getPath());
		assertTrue(out, out.contains("about box shown\n"));
		assertTrue(out, out.contains("still running after Cancel\n"));
		assertTrue(out, out.contains("MP3 RTP Streamer has finished."));
		assertTrue(out, out.endsWith("exit 0"));
	}

	public static void main(String[] args) throws Exception {
		MP3_RTP_Streamer.main(args);
		Harness.waitFor("about box", 10000, () -> MP3_RTP_Streamer.rrf.aboutBox != null && MP3_RTP_Streamer.rrf.aboutBox.isShowing());
		System.out.println("about box shown");
		Harness.menu("Quit");
		Harness.answer("Cancel");
		Thread.sleep(500);
		System.out.println("still running after Cancel");
		Harness.menu("Quit");
		Harness.answer("Quit");
		// The sleep only finishes and prints "not ended" if the confirmed Quit has not ended the
		// JVM.
		Thread.sleep(10000);
		System.out.println("not ended");
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Harness.menu("About");
		JDialog about = Harness.await(JDialog.class, d -> d == MP3_RTP_Streamer.rrf.aboutBox);
		// The first label found in the About dialog must contain the version.
		JLabel top = Harness.find(about.getContentPane(), JLabel.class, l -> true);
		assertTrue(top.getText(), top.getText().contains(MP3_RTP_Streamer.VERSION));
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		Harness.menu("Help");
		JEditorPane page = Harness.await(JEditorPane.class, e -> e.getText().contains("Channel grid"));
		// The page must sit in the program's own help window.
		assertSame(MP3_RTP_Streamer.rrf.help, SwingUtilities.getWindowAncestor(page));
	}
}
