/*
 * Builds a plist XML in the iTunes library layout, with two tracks and two playlists listing them
 * in opposite orders, and loads it with MusicLibrary. The DOCTYPE names a DTD on the web, and the
 * proxy settings point HTTP at port 9 of 127.0.0.1. The test checks that the library is marked
 * iTunes and that both playlists keep their item order. It also checks that paths come from the
 * track Location URIs, titles come from Name, and a playlist can be found by name.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** The iTunes library: a library XML with the web DOCTYPE is read offline. */
public class ITunesLibraryTest {
	/**
	 * Each track dict is keyed by its id and gives its Location as a file URI.
	 */
	static String track(int id, String name, File f) {
		return "<key>" + id + "</key><dict><key>Track ID</key><integer>" + id + "</integer><key>Name</key><string>" + name
				+ "</string><key>Total Time</key><integer>10000</integer><key>Location</key><string>" + f.toURI()
				+ "</string></dict>\n";
	}

	/**
	 * Items point to tracks by Track ID in the order given. Both playlists share Playlist ID 9.
	 */
	static String playlist(String name, int... ids) {
		String s = "<dict><key>Name</key><string>" + name + "</string><key>Playlist ID</key><integer>9</integer>"
				+ "<key>Playlist Items</key><array>";
		for (int id : ids)
			s += "<dict><key>Track ID</key><integer>" + id + "</integer></dict>\n";
		return s + "</array></dict>\n";
	}

	@Test
	public void anITunesLibraryLoadsItsPlaylistsInOrderWithoutTheNetwork() throws Exception {
		// Any fetch of the DTD from the web would fail here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		File dir = Harness.dir();
		// A 1-second file holds int(44100 / 1152) = 38 frames.
		File a = Harness.mp3(dir, "a.mp3", 1), b = Harness.mp3(dir, "b.mp3", 1);
		File xml = Harness.write(new File(dir, "iTunes Music Library.xml"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
						+ "<plist version=\"1.0\">\n<dict>\n<key>Major Version</key><integer>1</integer>\n"
						+ "<key>Tracks</key>\n<dict>\n" + track(11, "Alpha", a) + track(12, "Beta", b) + "</dict>\n"
						+ "<key>Playlists</key>\n<array>\n" + playlist("Library", 11, 12) + playlist("Reversed", 12, 11)
						+ "</array>\n</dict>\n</plist>\n");

		MusicLibrary lib = new MusicLibrary(xml);

		assertEquals(true, lib.iTunes);
		assertEquals(2, lib.m_vPlaylists.size());
		PlayList first = lib.m_vPlaylists.get(0), second = lib.m_vPlaylists.get(1);
		assertEquals("Library", first.m_playlistName);
		assertEquals("Reversed", second.m_playlistName);
		// The file URI in Location must turn back into the plain file path.
		assertEquals(a.getPath(), first.m_vFiles.get(0));
		assertEquals(b.getPath(), first.m_vFiles.get(1));
		assertEquals(b.getPath(), second.m_vFiles.get(0));
		// The second item of Reversed is track 11, so its title is Alpha.
		assertEquals("Alpha", second.m_vFilesInfo.get(1).title);
		assertEquals(second, lib.getPlaylistByName("Reversed"));
	}
}
