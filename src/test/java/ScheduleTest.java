/*
 * Runs channels against a shifted clock. at() replaces the default time zone so that local time
 * reads as a chosen weekday and hour. Each test builds channels over a two-song M3U made once for
 * the class, then polls status and reason until they show playing or stopped by time. Every
 * channel made by channel() is destroyed after its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A channel plays inside its Start/Stop window and stops "by time" outside it. */
public class ScheduleTest {
	static File list;
	List<MusicChannel> channels = new ArrayList<>();

	@BeforeClass
	public static void files() throws Exception {
		File dir = Harness.dir();
		Harness.mp3(dir, "a.mp3", 10);
		Harness.mp3(dir, "b.mp3", 10);
		list = Harness.write(new File(dir, "list.m3u"), "a.mp3\nb.mp3\n");
	}

	@After
	public void stop() {
		for (MusicChannel c : channels)
			c.destroyThread();
	}

	/** Makes the local time the given Calendar weekday and time, through the default time zone. */
	static void at(int day, int hour, int minute) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The current UTC time in minutes since Sunday 00:00; Calendar numbers Sunday as 1.
		int now = ((utc.get(Calendar.DAY_OF_WEEK) - 1) * 24 + utc.get(Calendar.HOUR_OF_DAY)) * 60 + utc.get(Calendar.MINUTE);
		// The offset to the target is taken modulo a week (10080 minutes) and kept non-negative,
		// and above half a week (5040) it turns negative. For example, UTC Monday 10:00 is 2040
		// and Wednesday 11:00 is 4980, giving 2940 minutes, or 49 hours.
		int diff = ((((day - 1) * 24 + hour) * 60 + minute - now) % 10080 + 10080) % 10080;
		if (diff > 5040)
			diff -= 10080;
		TimeZone.setDefault(new SimpleTimeZone(diff * 60000, "test"));
	}

	MusicChannel channel(String start, String stop, int dayStart, int dayStop, int port) {
		M3uPlaylist pl = new M3uPlaylist(list.getPath());
		pl.LoadPlaylistFile(list.getPath());
		ChannelSetings s = new ChannelSetings();
		s.nameCh = start + "-" + stop;
		s.start = start;
		s.stop = stop;
		s.repeat = true;
		s.multicastIP = "127.0.0.1";
		s.port = "" + port;
		s.bufferSize = "32k";
		s.dayOfWeekStart = dayStart;
		s.dayOfWeekStop = dayStop;
		// The channel gets its own clone of the playlist and is recorded so that stop() destroys
		// it.
		MusicChannel c = new MusicChannel(pl.clone(), s);
		channels.add(c);
		return c;
	}

	static String state(MusicChannel c) {
		return c.getStatus() + " " + c.getReason();
	}

	/** The channel plays, and keeps playing for a second. */
	static void plays(MusicChannel c) throws Exception {
		Harness.waitFor(c.settings.nameCh + " playing", 5000, () -> c.getStatus().equals("Play"));
		for (int i = 0; i < 20; i++, Thread.sleep(50))
			assertEquals(c.settings.nameCh, "Play", c.getStatus());
	}

	static void stopsByTime(MusicChannel c) throws Exception {
		Harness.waitFor(c.settings.nameCh + " stopped by time", 5000, () -> state(c).equals("Stopped by time"));
	}

	@Test
	public void aChannelSendsInsideItsWindowAndStopsByTimeOutsideIt() throws Exception {
		at(Calendar.WEDNESDAY, 11, 0);
		try (Harness.Receiver r = new Harness.Receiver(5201)) {
			MusicChannel c = channel("10:00", "12:00", -1, -1, 5201);
			r.awaitAudio(10000);
			at(Calendar.WEDNESDAY, 13, 0);
			stopsByTime(c);
			Thread.sleep(300);
			assertEquals(0, r.count(1000));
		}
	}

	@Test
	public void windowsAcrossMidnightDaysAndTheWeekend() throws Exception {
		at(Calendar.THURSDAY, 1, 15);
		// Days 3–4 run from Wednesday 10:00 to Thursday 23:00, and days 4–1 run from Thursday
		// 00:00 over the weekend to Monday 00:00. A -1 for both days gives a daily window, which
		// for this channel spans 22:00 to 02:00.
		MusicChannel midnight = channel("22:00", "02:00", -1, -1, 5203);
		MusicChannel twoDays = channel("10:00", "23:00", 3, 4, 5204);
		MusicChannel weekWrap = channel("00:00", "00:00", 4, 1, 5205);
		// Equal start and stop times keep the channel playing at every time checked.
		MusicChannel always = channel("08:00", "08:00", -1, -1, 5207);
		for (MusicChannel c : new MusicChannel[] { midnight, twoDays, weekWrap, always })
			plays(c);

		at(Calendar.THURSDAY, 3, 0);
		stopsByTime(midnight);
		at(Calendar.THURSDAY, 23, 30);
		stopsByTime(twoDays);
		at(Calendar.SUNDAY, 10, 0);
		plays(weekWrap);
		at(Calendar.MONDAY, 1, 0);
		stopsByTime(weekWrap);
		plays(always);
	}

	@Test
	public void aStopByUserIsNotUndoneInsideTheWindow() throws Exception {
		at(Calendar.FRIDAY, 11, 0);
		MusicChannel c = channel("10:00", "12:00", -1, -1, 5208);
		plays(c);
		c.actionStop();
		c.setReason("by user");
		// The wait, still inside the window, gives any schedule check time to restart the channel,
		// and that must not happen.
		Thread.sleep(1500);
		assertTrue(state(c), state(c).equals("Stopped by user"));
	}
}
