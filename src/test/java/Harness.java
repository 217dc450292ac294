import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: silent MP3 files, configuration files, a UDP receiver on 127.0.0.1, and a hand on
 * the program's windows, menus and dialogs.
 */
class Harness {
	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417-byte frames of 1152 samples. */
	static final byte[] HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 };

	static File dir() throws IOException {
		File d = Files.createTempDirectory("mp3rtp").toFile();
		d.deleteOnExit();
		return d;
	}

	/** A folder lib in a new directory, holding list.m3u, which names a 10-second a.mp3 beside lib. */
	static File library() throws IOException {
		File dir = dir(), lib = new File(dir, "lib");
		lib.mkdir();
		mp3(dir, "a.mp3", 10);
		write(new File(lib, "list.m3u"), dir + "/a.mp3\n");
		return lib;
	}

	/** Writes silent frames with HEADER. */
	static File mp3(File dir, String name, double seconds) throws IOException {
		File f = new File(dir, name);
		byte[] frame = new byte[417];
		System.arraycopy(HEADER, 0, frame, 0, 4);
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < (int) (seconds * 44100 / 1152); i++)
				out.write(frame);
		}
		return f;
	}

	static File write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static Properties read(File f) throws IOException {
		Properties p = new Properties();
		try (FileReader r = new FileReader(f)) {
			p.load(r);
		}
		return p;
	}

	/** A configuration on the library with BARP off; channels are added with channel(). */
	static Properties config(File library) {
		Properties p = new Properties();
		p.setProperty("libraries.count", "1");
		p.setProperty("libraries.1.path", library.getPath());
		p.setProperty("channels.count", "0");
		p.setProperty("user.agent", "TestAgent/1.0");
		p.setProperty("BARP.IP", "127.0.0.1");
		p.setProperty("BARP.Port", "0");
		return p;
	}

	/** Adds an always-on, repeating channel to 127.0.0.1 and returns its key prefix. */
	static String channel(Properties p, String name, int port, String playlist) {
		int n = Integer.parseInt(p.getProperty("channels.count")) + 1;
		p.setProperty("channels.count", "" + n);
		String k = "channel." + n + ".";
		p.setProperty(k + "name", name);
		p.setProperty(k + "IP", "127.0.0.1");
		p.setProperty(k + "port", "" + port);
		p.setProperty(k + "starttime", "00:00");
		p.setProperty(k + "stoptime", "00:00");
		p.setProperty(k + "shuffle", "false");
		p.setProperty(k + "repeat", "true");
		p.setProperty(k + "playlist", playlist);
		p.setProperty(k + "buffer", "32k");
		p.setProperty(k + "daystart", "-1");
		p.setProperty(k + "daystop", "-1");
		return k;
	}

	/** A saved configuration of one channel on library()'s list.m3u. */
	static File oneChannel(String name, int port, String file) throws IOException {
		File lib = library();
		Properties p = config(lib);
		channel(p, name, port, "list.m3u");
		return save(p, new File(lib.getParentFile(), file));
	}

	static File save(Properties p, File f) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		return f;
	}

	static void waitFor(String what, long ms, BooleanSupplier ok) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!ok.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static <T> T edt(Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		Exception[] e = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception x) {
				e[0] = x;
			}
		});
		if (e[0] != null)
			throw e[0];
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && p.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The first showing window that holds a component of this type matching p. */
	static <T extends Component> T showing(Class<T> type, Predicate<T> p) {
		for (Window w : Window.getWindows()) {
			if (!w.isShowing())
				continue;
			if (type.isInstance(w) && p.test(type.cast(w)))
				return type.cast(w);
			T t = find(w, type, p);
			if (t != null)
				return t;
		}
		return null;
	}

	static <T extends Component> T await(Class<T> type, Predicate<T> p) throws InterruptedException {
		Object[] r = new Object[1];
		waitFor(type.getSimpleName(), 10000, () -> (r[0] = showing(type, p)) != null);
		return type.cast(r[0]);
	}

	/** Clicks, on the event thread and without waiting, the menu item with this text. */
	static void menu(String text) {
		JMenuBar bar = MP3_RTP_Streamer.rrf.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
				JMenuItem it = bar.getMenu(i).getItem(j);
				if (it != null && it.getText().equals(text)) {
					SwingUtilities.invokeLater(it::doClick);
					return;
				}
			}
		throw new AssertionError("no menu item " + text);
	}

	/** Opens File > sEttings... and fills its fields. */
	static GeneralSettings settings(String ip, String port, String agent) throws Exception {
		menu("sEttings ...");
		GeneralSettings d = await(GeneralSettings.class, x -> true);
		edt(() -> {
			d.f_BARP_IP.setText(ip);
			d.f_BARP_port.setText(port);
			d.f_UserAgent.setText(agent);
			return null;
		});
		return d;
	}

	/** Chooses this file in the file dialog that is showing, as the user's OK does. */
	static void choose(File f) throws Exception {
		FileDialog d = await(FileDialog.class, x -> true);
		edt(() -> {
			d.setDirectory(f.getParent() + File.separator);
			d.setFile(f.getName());
			d.setVisible(false);
			return null;
		});
	}

	/** Clicks a button without waiting; a modal dialog it opens keeps running. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Double-clicks a cell of the channel grid, as the user does, without waiting. */
	static void doubleClick(int row, int column) {
		ChannelGrid g = MP3_RTP_Streamer.getGrid();
		SwingUtilities.invokeLater(() -> {
			g.changeSelection(row, column, false, false);
			g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
		});
	}

	/**
	 * Waits for a message or option box, presses the button with this text and returns the box's
	 * message.
	 */
	static String answer(String button) throws Exception {
		JOptionPane pane = await(JOptionPane.class, p -> find(p, AbstractButton.class, b -> button.equals(b.getText())) != null);
		String message = String.valueOf(pane.getMessage());
		AbstractButton b = find(pane, AbstractButton.class, x -> button.equals(x.getText()));
		edt(() -> {
			b.doClick();
			return null;
		});
		return message;
	}

	/** Receives every UDP packet sent to 127.0.0.1:port. */
	static class Receiver implements AutoCloseable {
		final DatagramSocket socket;
		final List<byte[]> packets = new ArrayList<>();

		Receiver(int port) throws SocketException {
			socket = new DatagramSocket(port);
			Thread t = new Thread(() -> {
				byte[] buf = new byte[65536];
				while (!socket.isClosed()) {
					DatagramPacket pk = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(pk);
					} catch (IOException e) {
						return;
					}
					byte[] b = new byte[pk.getLength()];
					System.arraycopy(buf, 0, b, 0, b.length);
					synchronized (packets) {
						packets.add(b);
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}

		/** Packets of this RTP payload type received so far. */
		List<byte[]> of(int pt) {
			List<byte[]> r = new ArrayList<>();
			synchronized (packets) {
				for (byte[] b : packets)
					if (b.length >= 12 && (b[1] & 0x7f) == pt)
						r.add(b);
			}
			return r;
		}

		int audio() {
			return of(14).size();
		}

		/** Text of a title packet, from byte 12 to the zero. */
		static String title(byte[] b) {
			int n = 12;
			while (n < b.length && b[n] != 0)
				n++;
			return new String(b, 12, n - 12);
		}

		/** Text of the last title packet. */
		String title() {
			List<byte[]> t = of(19);
			return t.isEmpty() ? null : title(t.get(t.size() - 1));
		}

		void clear() {
			synchronized (packets) {
				packets.clear();
			}
		}

		/** Waits until audio packets arrive, failing after ms. */
		void awaitAudio(long ms) throws InterruptedException {
			clear();
			waitFor("audio on port " + socket.getLocalPort(), ms, () -> audio() > 5);
		}

		/** Audio packets counted over ms, from a clean start. */
		int count(long ms) throws InterruptedException {
			clear();
			Thread.sleep(ms);
			return audio();
		}

		public void close() {
			socket.close();
		}
	}
}
