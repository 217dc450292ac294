/*
 * Starts the program with -2 on a one-channel config and checks that the received audio packets
 * come in pairs with equal sequence numbers, each pair one above the last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Started with -2, the program sends every frame twice. */
public class ResendTest {
	@Test
	public void theFlagMinus2SendsEachFrameTwice() throws Exception {
		try (Harness.Receiver r = new Harness.Receiver(5801)) {
			MP3_RTP_Streamer.main(new String[] { "-2", Harness.oneChannel("Twice", 5801, "twice.cfg").getPath() });
			r.awaitAudio(10000);
			Thread.sleep(2000);
			List<byte[]> audio = r.of(14);
			// Listening may begin between the two copies of a frame, so if the first two packets
			// differ, pairing starts at the second packet.
			int first = StreamTest.seq(audio.get(0)) == StreamTest.seq(audio.get(1)) ? 0 : 1;
			for (int i = first; i + 1 < audio.size(); i += 2) {
				assertEquals(StreamTest.seq(audio.get(i)), StreamTest.seq(audio.get(i + 1)));
				if (i + 2 < audio.size())
					assertEquals(StreamTest.seq(audio.get(i)) + 1, StreamTest.seq(audio.get(i + 2)));
			}
			assertTrue("packets " + audio.size(), audio.size() > 2 * 60);
		}
	}
}
