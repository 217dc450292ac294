/*
 * Shows the streaming channels in a Swing table, with one row per channel and a trailing "New
 * channel" row. GridModel reads each cell live from MP3_RTP_Streamer's channel list and formats
 * the schedule, playlist, progress and status text. While rendering, it also writes back the
 * schedule days and the file title. A double-click on the last row opens channel creation, one on
 * the status column opens an action dialog, and one elsewhere opens the modify dialog. updateGrid
 * measures text with the current graphics to size four columns and the row height, then repaints.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class ChannelGrid extends JTable {

	private static final long serialVersionUID = 100;
	/**
	 * Set true while resize() runs and false again at its end, so a nested call to resize() does
	 * nothing.
	 */
	private boolean size_changed = false;
	/**
	 * Tallest text height measured so far; it only grows and is used as the table's row height.
	 */
	private int maxRowH = 0;

	class GridModel extends AbstractTableModel {
		private static final long serialVersionUID = 100;
		private String[] columns = { "Channel name", "IP:Port", "Start/Stop", "Playlist", "File name", "Song/Buffer", "Status" };
		/**
		 * Sample strings returned for the virtual row -1, so resize() sizes a column for a
		 * worst-case value even when no channel exists yet.
		 */
		private String[] width_str = { "Channel_0000000", "000.000.000.000:00000", "00:00/00:00", "", "", "", "" };
		boolean extend = false;

		public GridModel() {

		}

		public String getColumnName(int column) {
			if (column < columns.length)
				return columns[column];
			return "";
		}

		public int getColumnCount() {
			return columns.length;
		}

		public int getRowCount() {
			// The extra row beyond the channel count holds the "New channel" entry.
			return MP3_RTP_Streamer.getChannelCount() + 1;
		}

		public int getRowHeight() {
			return maxRowH;
		}

		public Object getValueAt(int row, int column) {
			// Negative rows come from resize(): -1 gives the width sample, and any other negative
			// row gives an empty string.
			if (row < 0) { // header
				if (row == -1 && column < width_str.length)
					return width_str[column];
				return "";
			}
			MusicChannel chanel = null;
			if (row == this.getRowCount() - 1) {
				if (column == 0)
					return "New channel";
				return "";
			} else
				chanel = MP3_RTP_Streamer.getChannelByIdx(row);

			// A missing channel or missing settings is logged at level 3 and shown as a blank
			// cell.
			if (chanel == null) {
				MP3_RTP_Streamer.S_out("ChannelGrig.getValueAt(" + row + "," + column
						+ ") return NULL. Channel still isn't configured.", null, 3);
				return "";
			}
			if (chanel.settings == null) {
				MP3_RTP_Streamer.S_out("ChannelGrig.getValueAt(" + row + "," + column
						+ ") return NULL. Channel settings is null.", null, 3);
				return "";
			}

			if (column == 0)
				return chanel.settings.nameCh;
			if (column == 1)
				return chanel.settings.multicastIP + ":" + chanel.settings.port;
			if (column == 2) {
				// If either day is -1, both are reset to -1 so the schedule shows as plain
				// "start/stop". For example, start day 2 with stop day -1 becomes both -1.
				if (chanel.settings.dayOfWeekStart == -1 || chanel.settings.dayOfWeekStop == -1)
				{
					chanel.settings.dayOfWeekStart= -1;
					chanel.settings.dayOfWeekStop= -1;
					return "" + chanel.settings.start + "/" + chanel.settings.stop;
				} else
					if (chanel.settings.dayOfWeekStart > -1 && chanel.settings.dayOfWeekStop > -1)
					{
						// Day indexes run from 0 (Sunday) to 6 (Saturday), so start "08:00" with
						// day 1 renders as "08:00[Mon]".
						String[] days= {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
						return "" + chanel.settings.start+"["+days[chanel.settings.dayOfWeekStart]+"]" + "/" + chanel.settings.stop+"["+days[chanel.settings.dayOfWeekStop]+"]";
					}

			}

			if (column == 3) {
				// "+" marks repeat and "@" marks shuffle, so playlist "Rock" with 12 files and
				// both flags shows "Rock(12+@)".
				String sShuffle = "";
				if (chanel.settings.repeat)
					sShuffle = "+";
				if (chanel.settings.shufle)
					sShuffle += "@";
				if (chanel.getPlaylist() != null)
					return chanel.getPlaylist().m_playlistName + "(" + chanel.getPlaylist().m_vFiles.size() + sShuffle + ")";
				else
					return sShuffle;
			}
			if (column == 4) {
				if (chanel.getPlaylist() != null) {
					if (chanel.file != null) {
						if (!chanel.file.isStream) {
							// For non-stream files the title is rewritten on every render, using a
							// 1-based song number: currentSong 0 gives "(#1)".
							chanel.file.title = chanel.getPlaylist().currentFile() + " (#" + (chanel.getPlaylist().currentSong + 1) + ")";
						}
						return chanel.file.title;
					} else
						return "";
				} else
					return "";
			}
			if (column == 5) {
				if (chanel.file != null) {
					if (chanel.file.isStream)
						return "stream / [ " + chanel.file.getBufferSize() + "% ]";
					else {
						String str = "";
						if (chanel.getPlaylist() != null) {
							// A percentage is computed only while currentSong is within
							// m_vFilesInfo; otherwise only the buffer part is shown.
							if (chanel.getPlaylist().currentSong < chanel.getPlaylist().m_vFilesInfo.size()) {
								double fS = chanel.sentSize;
								double tS = chanel.file.getFileSize();
								if (tS != 0) {

									// Example: sentSize 512 of 2048 gives "25.0%". Strings longer
									// than five characters are cut to four, so "33.33333" becomes
									// "33.3". A zero file size skips the percentage.
									str = "" + fS / tS * 100;
									if (str.length() > 5)
										str = str.substring(0, 4);
									str += "%";
								}
							}
							str = str + " / [ " + chanel.file.getBufferSize() + "% ]";
						}
						return str;
					}
				} else
					return "";
			}
			if (column == 6) {
				return chanel.getStatus() + " " + chanel.getReason();
			}

			// Columns past 6 yield null.
			return null;
		}
	}

	GridModel thisModel = null;

	public GridModel getModel() {
		return thisModel;
	}

	/**
	 * Stores the flag, then re-sizes and repaints the grid.
	 */
	void setExtendMode(boolean extend) {
		thisModel.extend = extend;
		updateGrid();

	}

	/**
	 * Handles only double clicks and works on the grid returned by MP3_RTP_Streamer, not on the
	 * event source; a null grid ends the handling.
	 */
	class Adapter extends MouseAdapter {
		public void mouseClicked(MouseEvent event) {
			if (event.getClickCount() == 2) {

				ChannelGrid grid = MP3_RTP_Streamer.getGrid();
				if (grid == null)
					return;
				int row = grid.getSelectedRow();
				if (row == grid.getRowCount() - 1) {
					MP3_RTP_Streamer.showCreateChannel();
					return;
				}
				MusicChannel chanel = MP3_RTP_Streamer.getChannelByIdx(row);
				if (chanel == null)
					return;
				// Status column: the options come from the channel's action flags, with "Stop" and
				// "Pause" offered together when the channel is started or resumed, and "Nothing"
				// is always added last. The chosen index maps back into vect; closing the dialog
				// returns -1 and does nothing.
				if (grid.getSelectedColumn() == 6) {
					Vector vect = new Vector();
					if (chanel.m_StartAction || chanel.m_ResumeAction)
						vect.add("Stop");
					if (chanel.m_StartAction || chanel.m_ResumeAction)
						vect.add("Pause");
					if (chanel.m_StopAction)
						vect.add("Start");
					if (chanel.m_PauseAction)
						vect.add("Resume");
					vect.add("Nothing");

					int nRes = JOptionPane.showOptionDialog(null, "Select action", "", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null,
							vect.toArray(new String[vect.size()]), "None");
					if (nRes > -1) {
						boolean res = MP3_RTP_Streamer.actionWithChannel(row, (String) vect.get(nRes));
						if (res)
							MP3_RTP_Streamer.grid_update();
					}
					return;
				}
				MP3_RTP_Streamer.showModifyChannel(chanel);
			}
		}
	}

	Adapter mouseAdapt = null;

	ChannelGrid() {
		super();

		// The same font is set on the cells and the header, so resize() measures with the font
		// that is drawn.
		Font fnt = new Font("Couner New", Font.PLAIN, 15);
		setFont(fnt);
		getTableHeader().setFont(fnt);
		thisModel = new GridModel();
		this.setModel(thisModel);
		this.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		mouseAdapt = new Adapter();
		addMouseListener(mouseAdapt);

		this.getTableHeader().setBackground(Color.white);
		this.setGridColor(Color.gray);
		this.setIntercellSpacing(new Dimension(2, 2));
		this.setShowVerticalLines(false);

		this.setLayout(new BorderLayout());
	}

	public String getToolTipText(MouseEvent event) {
		Point p = new Point(event.getX(), event.getY());
		int column = columnAtPoint(p);
		// Tooltips appear only for columns 0, 3, 4 and 6; an empty cell returns null, which shows
		// no tooltip.
		if (column == 0 || column == 3 || column == 4 || column == 6) {
			String str = (String) this.getValueAt(rowAtPoint(p), column);
			if (str != null && str.length() > 0)
				return str;
		}
		return null;
	}

	protected void resize() {
		if (!size_changed) {
			int maxH = 0;

			int maxW = 0;
			int totalW = 0;
			int totalH = 0;
			// Only these columns are sized to content: the widest string over the sample row and
			// all rows, plus 10 pixels.
			int colToResize[] = { 0, 1, 2, 5 };
			Graphics graph = this.getGraphics();
			size_changed = true;
			// getGraphics can return null before the table is displayable; then only the overall
			// size is updated.
			if (graph != null) {
				FontMetrics fm = graph.getFontMetrics();
				for (int i = 0; i < colToResize.length; i++) {
					maxW = 0;
					int j = colToResize[i];
					// Starting at -1 includes the width_str sample in the measurement.
					for (int row = -1; row < thisModel.getRowCount(); row++) {
						String str = (String) thisModel.getValueAt(row, j);
						Rectangle2D bounds = fm.getStringBounds(str, graph);
						if (maxRowH < bounds.getHeight())
							this.maxRowH = (int) bounds.getHeight();

						if (maxW < bounds.getWidth())
							maxW = (int) bounds.getWidth();
						MP3_RTP_Streamer.S_out("for column " + j + "[" + row + "] '" + str + "'  max=" + maxW + ","
								+ "cur=" + bounds.getWidth(), null);
					}
					maxW += 10;
					(getColumnModel().getColumn(j)).setWidth(maxW);

				}

				this.setRowHeight(maxRowH);
				graph.dispose();
			}

			// The height is the row count times maxRowH, and the width follows rrf.
			if (thisModel != null && MP3_RTP_Streamer.rrf != null)
				this.setSize(MP3_RTP_Streamer.rrf.getWidth(), thisModel.getRowCount() * maxRowH);

			size_changed = false;
		}
	}

	public void updateGrid() {
		resize();
		resizeAndRepaint();
		repaint();
	}

	String getSelectedChannelName() {
		int row = this.getSelectedRow();
		// No selection gives ""; on the last row the result is "New channel".
		if (row == -1)
			return "";
		return (String) this.getModel().getValueAt(row, 0);
	}
}
