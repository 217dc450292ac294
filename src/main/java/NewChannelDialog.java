/*
 * A Swing dialog that creates or edits one streaming channel. It collects the name, music library
 * path, playlist, multicast IP, port, buffer size, start and stop time with weekday, and the
 * repeat and shuffle flags. fillCreateChannelPanel loads existing settings and puts the main
 * button in modify mode; clearCreateChannelPanel returns it to create mode with defaults taken
 * from MP3_RTP_Streamer. Controls sit on a null layout: calc_preferred_size measures them with a
 * Graphics and sets every bound in five rows, and both getPreferredSize and paint call it. Button
 * clicks are routed by action command to static MP3_RTP_Streamer actions that receive this dialog.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NewChannelDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 102L;
	/**
	 * Buffer sizes offered in cb_bufSize, each shown with a "k" suffix, so 128 becomes "128k";
	 * fillCreateChannelPanel selects by equals against these strings.
	 */
	private static int[] bufSize = {32, 64, 128, 192, 256, 384, 512};

	Font textFont = null; // шрифт надписей
	Font fieldFont = null; // шрифт в полях типа TextField и ComboBox
	/**
	 * Shared by the factory methods below, so the constructor sets fonts and colour before it
	 * creates any control.
	 */
	Color fieldBgColor = null;
	JPanel jContentPanel = null;
	
	JLabel l_channelName = null;
	JTextField f_channelName = null;
	JLabel l_musicLibrary = null;
	JTextField f_musicLibrary = null;
	JButton b_musicLibrary = null;;
	JLabel l_playList = null;
	JComboBox cb_playList = null;

	JLabel l_IPAddress = null;
	JTextField f_IPAddress = null;
	JLabel l_port = null;
	JTextField f_port = null;
	JLabel l_bufSize = null;
	JComboBox cb_bufSize = null;

	JLabel l_startTime = null;
	JTextField f_startTime = null;
	JComboBox cb_dayStart = null;
	JLabel l_stopTime = null;
	JTextField f_stopTime = null;
	JComboBox cb_dayStop = null;

	JLabel l_repeat = null;
	JCheckBox ch_repeat = null;
	JLabel l_shuffle = null;
	JCheckBox ch_shuffle = null;
	
	JButton button_UpdateLibrary = null;
	JButton button_CreateChannel = null;
	JButton button_Cancel = null;
	JButton button_Delete = null;
	
	/**
	 * True until the first paint. That paint lays out the controls, positions the window and makes
	 * it non-resizable; later paints only correct the bounds.
	 */
	boolean first_place = true; 
	/**
	 * Set by fillCreateChannelPanel and passed to ModifyChannelAction. It keeps the name the
	 * channel had when the form was filled, whatever is later typed into f_channelName.
	 */
	String lastChannelName = null;
	class channelDialogAdapter extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
		}
	}

	private JLabel create_Label(String text)
	{
		JLabel n = new JLabel(text);
		n.setFont(textFont);
		return n;
	}
	
	private JTextField create_TextField()
	{
		JTextField n = new JTextField();
		n.setFont(fieldFont);
		n.setBorder(BorderFactory.createLineBorder(Color.black,1));
		n.setBackground(fieldBgColor);
		return n;
	}
	
	private JComboBox create_ComboBox()
	{
		JComboBox n = new JComboBox();
		n.setBackground(fieldBgColor);
		n.setFont(fieldFont);
		return n;
	}
	
	/**
	 * Index 0 is a blank entry and Sunday..Saturday occupy 1..7, so fillCreateChannelPanel selects
	 * dayOfWeek + 1: -1 gives the blank, 0 gives Sunday and 2 gives Tuesday.
	 */
	private JComboBox create_DayList()
	{
		JComboBox n = new JComboBox();
		n.setBackground(fieldBgColor);
		n.setFont(fieldFont);
		n.addItem("");
		n.addItem("Sunday");
		n.addItem("Monday");
		n.addItem("Tuesday");
		n.addItem("Wednesday");
		n.addItem("Thursday");
		n.addItem("Friday");
		n.addItem("Saturday");
		return n;
	}
	
	/**
	 * Controls are created and added without bounds; their positions come only from
	 * calc_preferred_size. The two setSize calls are provisional, because the first paint replaces
	 * the bounds.
	 */
	NewChannelDialog() {
		textFont = new Font("Couner New", Font.BOLD, 16);
		fieldFont = new Font("Serif", Font.PLAIN, 14);
		fieldBgColor = new Color(179, 227, 249);
		
		setSize(30, 40);
		jContentPanel = new JPanel();
		// With no layout manager, every control needs an explicit setBounds; a new control must
		// also be measured and placed in calc_preferred_size, or it stays zero-sized.
		jContentPanel.setLayout(null);
		l_channelName = create_Label("Channel name:");
		jContentPanel.add(l_channelName, null);
		f_channelName = create_TextField();
		jContentPanel.add(f_channelName, null);

		l_musicLibrary = create_Label("Music lib/dir:");
		jContentPanel.add(l_musicLibrary, null);
		f_musicLibrary = create_TextField();
		jContentPanel.add(f_musicLibrary, null);
		b_musicLibrary = new JButton("...");
		b_musicLibrary.addActionListener(this);
		b_musicLibrary.setActionCommand("OpenDialog"); // MP3_RTP_Streamer.OpenDialogAction
		jContentPanel.add(b_musicLibrary, null);
		
		l_playList = create_Label("Playlist:");
		jContentPanel.add(l_playList, null);
		cb_playList = create_ComboBox();
		jContentPanel.add(cb_playList, null);

		l_IPAddress = create_Label("IP address:");
		jContentPanel.add(l_IPAddress, null);
		f_IPAddress = create_TextField();
		jContentPanel.add(f_IPAddress, null);
		l_port = create_Label("Port:");
		jContentPanel.add(l_port, null);
		f_port = create_TextField();
		jContentPanel.add(f_port, null);
		
		l_bufSize = create_Label("Buffer size:");
		jContentPanel.add(l_bufSize, null);
		cb_bufSize = create_ComboBox();
		// Each item is stored as text, such as "32k", which is the form setSelectedItem must match
		// later.
		for(int i = 0; i < bufSize.length; ++i) {
			MP3_RTP_Streamer.S_out("add item '" + bufSize[i] + "k");
			cb_bufSize.addItem(bufSize[i] + "k");
		}
		jContentPanel.add(cb_bufSize, null);

		l_startTime = create_Label("Start time:");
		jContentPanel.add(l_startTime, null);
		f_startTime = create_TextField();
		jContentPanel.add(f_startTime, null);
		cb_dayStart = create_DayList();
		jContentPanel.add(cb_dayStart, null);
		l_stopTime = create_Label("Stop time:");
		jContentPanel
				.add(l_stopTime, null);
		f_stopTime = create_TextField();
		jContentPanel.add(f_stopTime, null);
		cb_dayStop = create_DayList();
		jContentPanel.add(cb_dayStop, null);

		l_repeat = create_Label("Repeat:");
		jContentPanel.add(l_repeat, null);
		ch_repeat = new JCheckBox();
		ch_repeat.setBackground(Color.white);
		ch_repeat.setSelected(true);
		jContentPanel.add(ch_repeat, null);
		l_shuffle = create_Label("Shuffle:");
		jContentPanel.add(l_shuffle, null);
		
		ch_shuffle = new JCheckBox();
		ch_shuffle.setBackground(Color.white);
		jContentPanel.add(ch_shuffle, null);
		
		button_UpdateLibrary = new JButton();
		button_UpdateLibrary.setText("Update Library");
		button_UpdateLibrary.addActionListener(this);
		button_UpdateLibrary.setActionCommand("UPDATE_LIBRARY");
		jContentPanel.add(button_UpdateLibrary, null);
			
		button_CreateChannel = new JButton();
		button_CreateChannel.setText("Create");
		button_CreateChannel.addActionListener(this);
		button_CreateChannel.setActionCommand("ADD_CHANNEL"); // MP3_RTP_Streamer.AddChannelAction
		jContentPanel.add(button_CreateChannel, null);
		
		button_Cancel = new JButton();
		button_Cancel.setText("Cancel");
		button_Cancel.addActionListener(this);
		button_Cancel.setActionCommand("Cancel");
		jContentPanel.add(button_Cancel, null);
		
		button_Delete = new JButton();
		button_Delete.setText("Delete");
		button_Delete.addActionListener(this);
		button_Delete.setActionCommand("DEL_CHANNEL"); // MP3_RTP_Streamer.DeleteChannelAction
		jContentPanel.add(button_Delete, null);
		// Delete starts hidden because the dialog opens in create mode; fillCreateChannelPanel
		// shows it, and the fifth-row layout skips hidden buttons.
		button_Delete.setVisible(false);

		setTitle("Create channel");
		setContentPane(jContentPanel);
		addWindowListener(new channelDialogAdapter());
		setSize(100, 100);
	}

	public void windowClosing(WindowEvent e) {
	}
	
	/**
	 * Switches the dialog to edit mode. The title uses the channel's zero-based index plus one,
	 * and the combo boxes are set by index or item.
	 */
	void fillCreateChannelPanel(ChannelSetings setings)
	{
		lastChannelName = setings.nameCh;
		setTitle("Modify channel # " + (MP3_RTP_Streamer.getChannelIndexByName(setings.nameCh) + 1));
		f_channelName.setText(setings.nameCh);
		f_IPAddress.setText(setings.multicastIP);
		f_port.setText(setings.port);
		f_startTime.setText(setings.start);
		f_stopTime.setText(setings.stop);
		ch_shuffle.setSelected(setings.shufle);
		ch_repeat.setSelected(setings.repeat);
		cb_bufSize.setSelectedItem(setings.bufferSize);
		// The playlist index is applied only if cb_playList already holds that many items, so
		// refresh must fill the list first; otherwise the previous selection stays.
		if(setings.iTunes < cb_playList.getItemCount()) cb_playList.setSelectedIndex(setings.iTunes);
		// dayOfWeekStart -1 selects the blank entry, and 0..6 select Sunday..Saturday.
		cb_dayStart.setSelectedIndex(setings.dayOfWeekStart + 1);
		cb_dayStop.setSelectedIndex(setings.dayOfWeekStop + 1);
		button_UpdateLibrary.setText("Update Library");
		button_UpdateLibrary.setActionCommand("UPDATE_LIBRARY");
		button_CreateChannel.setText("Modify");
		// The main button now carries MODIFY_CHANNEL, which actionPerformed sends to
		// ModifyChannelAction together with lastChannelName.
		button_CreateChannel.setActionCommand("MODIFY_CHANNEL");
		button_Delete.setVisible(true);
		// The result is discarded; the call is made to rerun the layout so the now-visible Delete
		// button gets bounds.
		getPreferredSize();
	}
	
	/**
	 * Resets the form to create mode. Playlist, buffer size and day selections keep whatever they
	 * held before.
	 */
	void clearCreateChannelPanel()
	{
		setTitle("Create channel # " + (MP3_RTP_Streamer.getChannelCount() + 1));
		f_channelName.setText(MP3_RTP_Streamer.getNextUniqueName());
		if(MP3_RTP_Streamer.getChannelCount() == 0) {
			f_IPAddress.setText("224.1.1.1");
		} else {
			f_IPAddress.setText(MP3_RTP_Streamer.getChannelByIdx(MP3_RTP_Streamer.getChannelCount() - 1).settings.multicastIP);				
		}
		f_port.setText(MP3_RTP_Streamer.getNextUniquePort());
		f_startTime.setText("00:00");
		f_stopTime.setText("00:00");
		button_UpdateLibrary.setText("Update Library");
		button_UpdateLibrary.setActionCommand("UPDATE_LIBRARY");
		button_CreateChannel.setText("Create");
		button_CreateChannel.setActionCommand("ADD_CHANNEL"); // MP3_RTP_Streamer.AddChannelAction
		ch_repeat.setSelected(true);
		ch_shuffle.setSelected(false);
		button_Delete.setVisible(false);
	}
	
	/**
	 * Measures label text in textFont. A null Graphics gives an empty rectangle, which collapses
	 * that control to zero size in the layout.
	 */
	Rectangle2D getActualSize(Graphics g, JLabel n) {
		if(g != null) {
			return g.getFontMetrics(textFont).getStringBounds(n.getText(), g);
		}
		return new Rectangle2D.Double(0, 0, 0, 0);
	}
	
	Rectangle2D getActualSize(Graphics g, JCheckBox n) {
		// Ignores g and uses the checkbox's minimum size, so it gives a size even before the
		// dialog can be drawn.
		return new Rectangle2D.Double(0.0, 0.0, Math.round((double)n.getMinimumSize().width), Math.round((double)n.getMinimumSize().height));
	}

	/**
	 * The text bounds in fieldFont are raised to the button's minimum size, so the width includes
	 * the button's own border and insets.
	 */
	Rectangle2D getActualSize(Graphics g, JButton n) {
		if(g != null) {
			Rectangle2D r = g.getFontMetrics(fieldFont).getStringBounds(n.getText(), g);
			double r_h = r.getHeight();
			if(r_h < n.getMinimumSize().height)
				r_h = n.getMinimumSize().height;
			double r_w = r.getWidth();
			if(r_w < n.getMinimumSize().width)
				r_w = n.getMinimumSize().width;
			r.setRect(0, 0, Math.round(r_w), // width.
						Math.round(r_h)); // height.
			return r;
		}
		return new Rectangle2D.Double(0, 0, 0, 0);
	}
	
	/**
	 * Sizes a text field from a template string plus 4 px each way; "00:00", for example, sizes
	 * the time fields.
	 */
	Rectangle2D getActualSize(Graphics g, String n) {
		if(g != null) {
			Rectangle2D r = g.getFontMetrics(fieldFont).getStringBounds(n, g);
			r.setRect(0, 0, // x, y
						Math.round(r.getWidth() + 4), // width.
						Math.round(r.getHeight() + 4)); // height.
			return r;
		}
		return new Rectangle2D.Double(0, 0, 0, 0);
	}
	
	/**
	 * Takes the widest and tallest item in fieldFont, then raises both to the combo's minimum
	 * size. Items are cast to String, which holds for every list filled here.
	 */
	Rectangle2D getActualSize(Graphics g, JComboBox n) {
		if(g != null) {
			Rectangle2D r = null;
			double r_w = 0;
			double r_h = 0;
			int i;
			FontMetrics fm = g.getFontMetrics(fieldFont);
			for(i = 0; i < n.getItemCount(); ++i) {
				r = fm.getStringBounds((String)n.getItemAt(i), g);
				r_w = MAX(r_w, r.getWidth());
				r_h = MAX(r_h, r.getHeight());
			}
			if(r_h < n.getMinimumSize().height)
				r_h = n.getMinimumSize().height;
			if(r_w < n.getMinimumSize().width)
				r_w = n.getMinimumSize().width;
			// пустой список: строк для измерения нет
			if(r == null)
				return new Rectangle2D.Double(0, 0,
						Math.round(r_w), // width.
						Math.round(r_h)); // height.
			r.setRect(0, 0, // x, y
						Math.round(r_w), // width.
						Math.round(r_h)); // height.
			return r;
		}
		return new Rectangle2D.Double(0, 0, 0, 0);
	}

	/**
	 * Integer and double overloads return the larger argument, or b when they are equal.
	 */
	public static int MAX(int a, int b) {
		if(a > b)
			return a;
		return b;
	}
	public static double MAX(double a, double b) {
		if(a > b)
			return a;
		return b;
	}
	
	/**
	 * Returns the rounded tallest height, or 0 for an empty array.
	 */
	int getMaxHeight(Rectangle2D[] n)
	{
		double max = 0;
		int i = 0;
		for(i = 0; i < n.length; ++i)
			max = MAX(n[i].getHeight(), max);
		return (int)Math.round(max);
	}
	
	/**
	 * Places n at x and centres it vertically in a row of height max_h, then returns its right
	 * edge for chaining the next control. Example: with max_h 24 and height 18, the offset is 3;
	 * height 19 gives (24-19)/2 = 2 by integer division.
	 */
	int setVCenterBounds(int x, int y, java.awt.Component n, Rectangle2D o, int max_h) {
		n.setBounds(x, y + ((max_h - (int)o.getHeight()) / 2),
				(int)o.getWidth(), (int)o.getHeight());
		return x + (int)o.getWidth();
	}

	/**
	 * Written by calc_preferred_size and read by getPreferredSize and paint.
	 */
	int preferred_height = 0, preferred_width = 0;

	/**
	 * Works in two passes. It first measures every control and takes one max_h over all rows, so
	 * each row has the same height. It then places the controls left to right with 5 px gaps and
	 * 10 px margins, keeping preferred_width as the largest right edge plus the margin. lib_end
	 * and start_end record column edges that later rows align to.
	 */
	public void calc_preferred_size(Graphics g)
	{
		final int 
			step_h = 5, step_v = 5, // 5 - расстояние между управляющими элементами по горизонтали и вертикали
			space_h = 10, space_L_v = 10; // 10 - поля от края диалога до управляющих элементов
		int sum_h = 0, max_h = 0;
		Rectangle2D[] r0 = new Rectangle2D[2];
		Rectangle2D[] r1 = new Rectangle2D[5];
		Rectangle2D[] r2 = new Rectangle2D[8];
		Rectangle2D[] r3 = new Rectangle2D[8];
		Rectangle2D[] r4 = new Rectangle2D[4];

		int i, x, lib_end, start_end;
		/* первая строка */
		r0[0] = getActualSize(g, l_channelName);
		// Text field widths come from template strings: 15 W characters for the name, 30 for the
		// library path.
		r0[1] = getActualSize(g, "WWWWWWWWWWWWWWW");
		max_h = getMaxHeight(r0);
		// вторая строка
		r1[0] = getActualSize(g, l_musicLibrary);
		r1[1] = getActualSize(g, "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
		r1[2] = getActualSize(g, b_musicLibrary);
		r1[3] = getActualSize(g, l_playList);
		r1[4] = getActualSize(g, cb_playList);
		max_h = MAX(max_h, getMaxHeight(r1));
		// третья строка
		r2[0] = getActualSize(g, l_startTime);
		r2[1] = getActualSize(g, "00:00");
		r2[2] = getActualSize(g, cb_dayStart);
		r2[3] = getActualSize(g, l_stopTime);
		r2[4] = getActualSize(g, "00:00");
		r2[5] = getActualSize(g, cb_dayStop);
		r2[6] = getActualSize(g, l_bufSize);
		r2[7] = getActualSize(g, cb_bufSize);
		max_h = MAX(max_h, getMaxHeight(r2));
		/* четвертая строка */
		// первая часть
		r3[0] = getActualSize(g, l_IPAddress);
		r3[1] = getActualSize(g, "000.000.000.000");
		r3[2] = getActualSize(g, l_port);
		r3[3] = getActualSize(g, "00000");
		// вторая часть
		r3[4] = getActualSize(g, l_repeat);
		r3[5] = getActualSize(g, ch_repeat);
		r3[6] = getActualSize(g, l_shuffle);
		r3[7] = getActualSize(g, ch_shuffle);
		max_h = MAX(max_h, getMaxHeight(r3));
		/* пятая строка */
		r4[0] = getActualSize(g, button_UpdateLibrary);
		r4[1] = getActualSize(g, button_CreateChannel);
		r4[2] = getActualSize(g, button_Cancel);
		r4[3] = getActualSize(g, button_Delete);
		max_h = MAX(max_h, getMaxHeight(r4));
// first row
		sum_h = space_L_v;
		x = setVCenterBounds(space_h, sum_h, l_channelName, r0[0], max_h);
		x = setVCenterBounds(x + step_h, sum_h, f_channelName, r0[1], max_h);
		preferred_width = x + space_h;
		sum_h += max_h + step_v;
// second row
		x = setVCenterBounds(space_h, sum_h, l_musicLibrary, r1[0], max_h);
		x = setVCenterBounds(x + step_h, sum_h, f_musicLibrary, r1[1], max_h);
		x = setVCenterBounds(x + step_h, sum_h, b_musicLibrary, r1[2], max_h);
		// Right edge of the "..." button; the buffer size label and the repeat label in later rows
		// start at or after it.
		lib_end = x; // граница выравнивания для следующих строк
		x = setVCenterBounds(x + step_h, sum_h, l_playList, r1[3], max_h);
		x = setVCenterBounds(x + step_h, sum_h, cb_playList, r1[4], max_h);
		preferred_width = MAX(x + space_h, preferred_width);
		sum_h += max_h + step_v;
// third row
		x = setVCenterBounds(space_h, sum_h, l_startTime, r2[0], max_h);
		x = setVCenterBounds(x + step_h, sum_h, f_startTime, r2[1], max_h);
		x = setVCenterBounds(x + step_h, sum_h, cb_dayStart, r2[2], max_h);
		start_end = x; // граница выравнивания для четвертой строки
		x = setVCenterBounds(x + step_h, sum_h, l_stopTime, r2[3], max_h);
		x = setVCenterBounds(x + step_h, sum_h, f_stopTime, r2[4], max_h);
		x = setVCenterBounds(x + step_h, sum_h, cb_dayStop, r2[5], max_h);
		// Example: if cb_dayStop ends at 400 and lib_end is 450, x becomes 450 and l_bufSize
		// starts at 455.
		if(x < lib_end)
			x = lib_end; // доведем до предела второй строки
		x = setVCenterBounds(x + step_h, sum_h, l_bufSize, r2[6], max_h);
		x = setVCenterBounds(x + step_h, sum_h, cb_bufSize, r2[7], max_h);
		preferred_width = MAX(x + space_h, preferred_width);
		sum_h += max_h + step_v;
// fourth row
		x = setVCenterBounds(space_h, sum_h, l_IPAddress, r3[0], max_h);
		x = setVCenterBounds(x + step_h, sum_h, f_IPAddress, r3[1], max_h);
		// Puts the port label at or after the start-day combo's right edge, so it lines up with
		// the stop-time column.
		if(x < start_end)
			x = start_end; // доведем до предела третьей строки
		x = setVCenterBounds(x + step_h, sum_h, l_port, r3[2], max_h);
		x = setVCenterBounds(x + step_h, sum_h, f_port, r3[3], max_h);
		if(x < lib_end)
			x = lib_end; // доведем до предела второй строки
		x = setVCenterBounds(x + step_h, sum_h, l_repeat, r3[4], max_h);
		x = setVCenterBounds(x + step_h, sum_h, ch_repeat, r3[5], max_h);
		x = setVCenterBounds(x + step_h, sum_h, l_shuffle, r3[6], max_h);
		x = setVCenterBounds(x + step_h, sum_h, ch_shuffle, r3[7], max_h);
		// The vertical step for this row is added only at the start of the fifth row, after its
		// width check.
		preferred_width = MAX(x + space_h, preferred_width);
// fifth row
		x = step_h*3 + space_h*2;
		for(i = 0; i < 4; ++i) {
			x += (int)r4[i].getWidth();
		}
		if(x > preferred_width)
			preferred_width = x;
		sum_h += max_h + step_v; 
		if(button_UpdateLibrary.isVisible())
			setVCenterBounds(space_h, sum_h, button_UpdateLibrary, r4[0], max_h);
		// остальные кнопки прижимаются к правому краю
		i = preferred_width - space_h;
		if(button_Delete.isVisible())
			i -= r4[3].getWidth() + step_h;
		if(button_Cancel.isVisible())
			i -= r4[2].getWidth() + step_h;
		if(button_CreateChannel.isVisible())
			i -= r4[1].getWidth() + step_h;
			
		if(button_CreateChannel.isVisible())
			i = setVCenterBounds(i + step_h, sum_h, button_CreateChannel, r4[1], max_h);
		if(button_Cancel.isVisible())
			i = setVCenterBounds(i + step_h, sum_h, button_Cancel, r4[2], max_h);
		if(button_Delete.isVisible())
			i = setVCenterBounds(i + step_h, sum_h, button_Delete, r4[3], max_h);
		preferred_width = MAX(i + space_h, preferred_width);
		// перерасчитываем высоту диалога
		preferred_height = sum_h + max_h + space_L_v + getMinimumSize().height; // нам реально надо выбрать минимальный размер
	}

	/**
	 * getGraphics may be null before the dialog is displayable; then every measured size except
	 * the checkboxes' is zero and the width is mostly margins. The method also resets every
	 * control's bounds, and it disposes the Graphics it obtained.
	 */
	public java.awt.Dimension getPreferredSize()
	{
		MP3_RTP_Streamer.S_out("GeneralSettings: getPreferredSize();", null);
		Graphics g = getGraphics();
		calc_preferred_size(g);
		if(g != null) g.dispose();
		return new java.awt.Dimension(preferred_width,preferred_height);
	}

	/**
	 * The first call lays out with the paint Graphics. It centres the dialog horizontally over
	 * MP3_RTP_Streamer.rrf with its top at rrf's vertical middle, or puts it at (100,100) when rrf
	 * is null. Example: rrf at x 200, width 800, with preferred width 600, gives pos_x 300.
	 */
	public void paint(java.awt.Graphics g)
	{
		final int 
		space_h = 10, space_v = 10; // 10 - поля от края диалога до управляющих элементов

		// первый запуск диалога
		if(first_place)
		{
			calc_preferred_size(g);
			MP3_RTP_Streamer.S_out("NewChannelDialog: window size (" + preferred_width + "," + preferred_height + ");", null);

			Rectangle r = null;
			int pos_x, pos_y;
			if(MP3_RTP_Streamer.rrf != null) {
				r = MP3_RTP_Streamer.rrf.getBounds();
				pos_x = (r.width - preferred_width)/2 + r.x;
				pos_y = r.height/2 + r.y;
				MP3_RTP_Streamer.S_out("NewChannelDialog: r.x = " + r.x + "; r.y = " + r.y + ";" +
						"r.width = " + r.width + "; r.height = " + r.height + ";", null);
			} else {
				pos_x = pos_y = 100;
			}
			MP3_RTP_Streamer.S_out("NewChannelDialog: pos_x = " + pos_x + "; pos_y = " + pos_y + ";", null);
			setBounds(pos_x, pos_y, preferred_width, preferred_height); // НАДО разобраться с расчетом положения окна
		setResizable(false);
		first_place= false;
	} else {
		// Later paints push the origin to at least (1,1) and grow the size to at least the
		// preferred size, calling setBounds only when something changed.
		Rectangle r;
		boolean correct_size = false;
		r = getBounds();

		if(r.x <= 0) {
			correct_size = true;
			r.x = 1;
		}
		if(r.y <= 0) {
			correct_size = true;
			r.y = 1;
		}
		if(r.width < preferred_width) {
			correct_size = true;
			r.width = preferred_width;
		}
			if(r.height < preferred_height) {
			correct_size = true;
			r.height = preferred_height;
			}
		if(correct_size) setBounds(r);
	}
	// Drawn after any bounds change, so the children are painted in their final places.
	super.paint(g);
	}

	// визуальная актуализация диалога
	public void refresh()
	{
		int i;
		// Brings the library path field and the playlist list in line with the default music
		// library, then redoes the layout and repaints. Nothing changes in the fields when there
		// is no default library.
		MusicLibrary mla = MP3_RTP_Streamer.getDefaultMusicLibrary();
		if(mla != null) {
			if(f_musicLibrary.getText().compareTo(mla.getPlaylistPath()) != 0) {
				MP3_RTP_Streamer.S_out("reset library name from '" + f_musicLibrary.getText() + "' to '" + mla.getPlaylistPath() + "'", null, 3);
				f_musicLibrary.setText(mla.getPlaylistPath());
			}
			// Having more combo items than playlists already forces a rebuild, because the loop
			// below stops at the playlist count.
			boolean b_refresh = cb_playList.getItemCount() > mla.m_vPlaylists.size();
			// The list is rebuilt when the library has fewer or more playlists than the combo box,
			// or when an item differs from its playlist's "name(count)".
			for(i = 0; i < mla.m_vPlaylists.size(); ++i)
			{
				if(i >= cb_playList.getItemCount()) {
					b_refresh = true;
					break;
				}
				if(((String)cb_playList.getItemAt(i)).compareTo(mla.m_vPlaylists.get(i).m_playlistName + "(" + mla.m_vPlaylists.get(i).m_vFiles.size() + ")") != 0) {
					b_refresh = true;
					break;
				}
			}
			if(b_refresh) {
				// The selected playlist stays selected when it is still in the list.
				int selected = cb_playList.getSelectedIndex();
				// removeAllItems clears the selection, which is why the index is saved first.
				cb_playList.removeAllItems();
				for(i = 0; i < mla.m_vPlaylists.size(); ++i)
				{
					cb_playList.addItem(mla.m_vPlaylists.get(i).m_playlistName + "(" + mla.m_vPlaylists.get(i).m_vFiles.size() + ")");
				}
				if(selected >= 0 && selected < cb_playList.getItemCount()) cb_playList.setSelectedIndex(selected);
			}
		}
		// Playlist names set the combo's width, so the layout is recomputed after the list
		// changes.
		getPreferredSize();
		repaint();
	}
	

	/**
	 * Dispatches on the action command string, and each command ends in its own return. Add,
	 * delete and modify hide the dialog only when their action returns 0; Cancel always hides it;
	 * OpenDialog and UPDATE_LIBRARY keep it open.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().compareTo("OpenDialog") == 0) {
			MP3_RTP_Streamer.OpenDialogAction(this);
			// The refresh after OpenDialogAction shows any library or playlists that action
			// loaded.
			refresh();
			MP3_RTP_Streamer.S_out("End of command OpenDialog.", null, 4);
			return;
		}
		if(e.getActionCommand().compareTo("DEL_CHANNEL") == 0) {
			if(MP3_RTP_Streamer.DeleteChannelAction(this) == 0)
			{
				setVisible(false);
			}
			return;
		}
		if(e.getActionCommand().compareTo("UPDATE_LIBRARY") == 0) {
			MP3_RTP_Streamer.checkAndUpdateLibrary();
			return;
		}
		if(e.getActionCommand().compareTo("ADD_CHANNEL") == 0) {
			if(MP3_RTP_Streamer.AddChannelAction(this) == 0)
			{
				setVisible(false);
			}
			return;
		}
		if(e.getActionCommand().compareTo("Cancel") == 0) {
			MP3_RTP_Streamer.CancelDialogAction();
			setVisible(false);
			return;
		}
		if(e.getActionCommand().compareTo("MODIFY_CHANNEL") == 0) {
			int ret = MP3_RTP_Streamer.ModifyChannelAction(lastChannelName, this);
			if(ret == 0)
			{
				setVisible(false);
			}
			// -1 is logged; other non-zero results leave the dialog open with no message.
			if(ret == -1) {
				MP3_RTP_Streamer.S_out("error with modify channel", null);
			}
			return;
		}
	}
}
