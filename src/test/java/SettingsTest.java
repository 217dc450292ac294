/*
 * Starts the program once with a one-channel config, then drives settings dialogs filled by
 * Harness.settings. A valid change must close the dialog, open the BARP socket and save BARP.IP,
 * BARP.Port and user.agent, which loadConfig reads back. Each invalid field must show an error
 * naming it and leave the dialog open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** File > sEttings... changes the BARP IP and port and the User-Agent, and saves them. */
public class SettingsTest {
	static File cfg;

	@BeforeClass
	public static void start() throws Exception {
		cfg = Harness.oneChannel("One", 5401, "settings.cfg");
		MP3_RTP_Streamer.main(new String[] { cfg.getPath() });
	}

	@Test
	public void changeAppliesTheBarpSocketAndSavesAllThree() throws Exception {
		GeneralSettings d = Harness.settings("127.0.0.1", "5402", "TestAgent/2.0");
		Harness.edt(() -> {
			d.button_Change.doClick();
			return null;
		});
		assertTrue(!d.isShowing());
		assertNotNull(MP3_RTP_Streamer.getBARP_Socket());
		Properties saved = Harness.read(cfg);
		assertEquals("5402", saved.getProperty("BARP.Port"));
		assertEquals("127.0.0.1", saved.getProperty("BARP.IP"));
		assertEquals("TestAgent/2.0", saved.getProperty("user.agent"));

		// Resetting first shows that the value comes back from the file.
		MP3_RTP_Streamer.User_Agent = "reset";
		MP3_RTP_Streamer.rrf.getChannelManager().loadConfig(cfg.getPath());
		assertEquals("TestAgent/2.0", MP3_RTP_Streamer.User_Agent);
		assertEquals("5402", MP3_RTP_Streamer.get_BARP_Port());
	}

	@Test
	public void anInvalidFieldShowsAnErrorAndKeepsTheDialog() throws Exception {
		// A name under the reserved .invalid domain cannot resolve.
		String[][] cases = { { "127.0.0.1", "5403", "", "User-Agent" }, { "127.0.0.1", "54x3", "A/1", "BARP Port" },
				{ "no-such-host.invalid", "5403", "A/1", "BARP IP" } };
		for (String[] c : cases) {
			GeneralSettings d = Harness.settings(c[0], c[1], c[2]);
			Harness.click(d.button_Change);
			String message = Harness.answer("OK");
			assertTrue(message, message.contains(c[3]));
			Thread.sleep(200);
			assertTrue(c[3], d.isShowing());
			Harness.edt(() -> {
				d.button_Cancel.doClick();
				return null;
			});
		}
		// None of the rejected attempts may have saved port 5403.
		assertNotEquals("5403", Harness.read(cfg).getProperty("BARP.Port"));
	}
}
