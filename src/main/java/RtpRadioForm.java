/*
 * Main window of the streamer: a frame holding the channel grid in a bordered scroll pane, a
 * File/Help menu bar, and handlers for About, Quit, help, settings and configuration files. The
 * constructor fixes the build order: channel manager, grid and help view first, then setup_about,
 * which sets the shortcut mask before create_menu uses it, then the modal channel dialog, the main
 * panel, the menu and a first grid update. Every menu item reports to actionPerformed, which
 * dispatches on the action-command string. Closing the window becomes a call to handleQuit, which
 * ends the process only after the user confirms.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class RtpRadioForm extends JFrame implements WindowListener, ActionListener {
	private static final long serialVersionUID = 100L;
	private JMenuBar app_menu = null;
	
	/**
	 * Default shortcut modifier; setup_about replaces it with the platform's menu shortcut mask
	 * before create_menu builds the accelerators.
	 */
	int MENU_KEY_MASK = InputEvent.CTRL_MASK;
	
    protected JDialog aboutBox = null;
    /**
     * Cleared by paint after the first paint, so the position correction there runs once.
     */
    boolean first_draw = true;
    
    public ChannelGrid grid = null;
    public HTMLView help = null;
    
    ChannelManager m_channelManager = null;
    
    ChannelManager getChannelManager() {
    	return m_channelManager;
    }
    
    ChannelGrid getChannelGrid() {
    	return grid;
    }
    
    
    /**
     * The window title is the given title followed by the postfix in parentheses, e.g. title
     * "Radio" and postfix "x" give "Radio (x)".
     */
    RtpRadioForm(String title, String postfix) {
        super(title + " (" + postfix + ")");
        URL iconURL = getClass().getResource("barix.jpg");
        // getResource returns null when the resource is not found beside this class, so helpurl
        // may be null.
        helpurl = getClass().getResource("MP3RTP_help.html");
        Image icon = getToolkit().getImage(iconURL);
        // Starts loading the icon image with this frame as observer before it is set as the window
        // icon.
        prepareImage(icon, this);
        setIconImage(icon);
   
        m_channelManager = new ChannelManager();
        
        addWindowListener(this);
        // The frame ignores the close button itself; windowClosing routes it to handleQuit, so the
        // window only goes away by exiting.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        grid = new ChannelGrid();
        help = new HTMLView("Mp3_RTP_Streamer`s help");
        
        setSize(1000, 150);
        setLocation(1, 1);
        setBackground(Color.white);
        setup_about();
        
        m_dlgCreateModifyChannel = new NewChannelDialog();
        // Modal, so showCreateChannelPanel and showModifyChannelPanel block until the dialog is
        // closed.
        m_dlgCreateModifyChannel.setModal(true);
        
        m_mainNormalPanel = componentsToNormalForm();
        
        add(m_mainNormalPanel);
        // Must run before updateSize is used, since updateSize reads the menu bar's size.
        create_menu();
        grid.updateGrid();
    }

    /**
     * Grows the frame so every grid row fits, never shrinks it, and keeps it on screen. Example: 5
     * rows of height 16 give (16+2)*5 = 90; with a 23 px menu bar, 20 px header and insets 30 and
     * 8, the target height is 171.
     */
    public void updateSize() {
	    if (grid == null)
	    	return;
    	
		int nRows = grid.getRowCount();
		int rowHeight = grid.getRowHeight();
		
		// Nothing to size against before rows have a height or while the grid is empty.
		if (rowHeight <= 0)
			return;
		
		if (nRows <= 0)
			return;
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();		
		Dimension menubarSize = app_menu.getSize();
    	Dimension tableHeaderSize = grid.getTableHeader().getSize();
    	int tableHeight = (rowHeight+2)*nRows;
    	
		int newHeight = 
			menubarSize.height + 
			tableHeaderSize.height + 
			tableHeight;
		Insets insets =	getInsets();
		newHeight += (insets.top + insets.bottom);
		
		Rectangle rect = getBounds();

		// Only a larger height is applied; a frame that is already taller keeps its height.
		if (rect.height < newHeight)
			rect.height = newHeight;
		
		// Caps the height at the screen height minus 100 px, then shifts the frame up so its
		// bottom stays on screen: on an 800 px screen, y = 700 with height 171 reaches 871, so y
		// becomes 629.
		if (rect.height > (screenSize.height - 100))
			rect.height = screenSize.height - 100;
		if ((rect.y + rect.height) > screenSize.height)
			rect.y = rect.y - ((rect.y + rect.height) - screenSize.height); 
		
		setBounds(rect);
    }
    
    // on the first paint, move the window to a visible position
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // On the first paint only, a location at or beyond the top-left edge is pulled in: x
        // becomes 1 and y becomes the frame's minimum height.
        if (first_draw) {
            Point point = getLocation();
            if (point.x <= 0)
            	point.x = 1;
            if (point.y <= 0)
            	point.y = this.getMinimumSize().height;
            this.setLocation(point);
            first_draw = false;
            
            MP3_RTP_Streamer.S_out("RtpRadioForm position: x = "+point.x+"; y = "+point.y+";", null);
        }
    }

    /**
     * Returns the larger of two ints; on a tie both are equal and nVar2 is returned.
     */
    public static int MAX(int nVar1, int nVar2) {
    	if (nVar1 > nVar2)
    		return nVar1;
    	else
    		return nVar2;
    }
    /**
     * Sets the platform shortcut mask and, on Mac OS X only, registers handleAbout and handleQuit
     * with the OSXAdapter class through reflection, so that class is needed only at run time.
     */
    public void setup_about() {
		MENU_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		
		// on Mac OS X, hook the application's "About" and "Quit" menu entries
		if (MP3_RTP_Streamer.MAC_OS_X) {
			// register the handlers through the OSXAdapter class, looked up by reflection
			try {
				Class OSXAdapter = Class.forName("OSXAdapter");
				Class methodClass = Class.forName("java.lang.reflect.Method");
				Class objectClass = Class.forName("java.lang.Object");
				
				if (OSXAdapter == null || methodClass == null || objectClass == null)
					return;
				
				// handleAbout() is called when "About" is chosen
				Method abouthandler = OSXAdapter.getDeclaredMethod("setAboutHandler", 
																   new Class[] { objectClass, methodClass });

				Method H_about = this.getClass().getDeclaredMethod("handleAbout", (Class[])null);
				
				if (abouthandler != null && H_about != null)
					abouthandler.invoke(null, new Object[] { this, H_about });
				
				// handleQuit() is called when "Quit" is chosen
				Method quithandler = OSXAdapter.getDeclaredMethod("setQuitHandler", 
																   new Class[] { objectClass, methodClass });

				Method H_quit = this.getClass().getDeclaredMethod("handleQuit", (Class[])null);
				
				if (quithandler != null && H_quit != null)
					quithandler.invoke(null, new Object[] { this, H_quit });				
				
			} 
			catch (ClassNotFoundException e) {
				MP3_RTP_Streamer.S_out("This version of Mac OS X does not support the Apple EAWT.  ApplicationEvent handling has been disabled ("+e+")", null);
			}
			catch (Exception e) {
				MP3_RTP_Streamer.S_out("Mac OS X Adapter could not talk to EAWT:", e);
			}
		}
    }
    
    /**
     * Builds the About dialog on the first call only, then shows it centred on the frame; later
     * calls reuse the same dialog.
     */
    public void handleAbout() {
		if (aboutBox == null) {
		    aboutBox = new JDialog(this, "Acme MP3 RTP streamer");
		    
		    // Display content
		    aboutBox.getContentPane().setLayout(new BorderLayout());
		    
		    String version = "Acme MP3 RTP streamer" + MP3_RTP_Streamer.VERSION;
		    
		    JLabel topLabel = new JLabel(version, SwingConstants.CENTER);
		    
		    // Calculate width and height
		    int nContentWidth = 0;
		    int nContentHeight = 0;
		    
			// Sizes are measured with the frame's own font metrics, not the labels' fonts.
			Graphics graphics = getGraphics();
			FontMetrics fontMetrics = graphics.getFontMetrics();
			Rectangle2D rectBorder = fontMetrics.getStringBounds(topLabel.getText(), graphics);

			// Each measured line adds its height plus 5 and widens the box to the text width plus
			// 16 px on each side: a title 200 px wide gives width 232.
			nContentHeight += (rectBorder.getHeight() + 5);
			nContentWidth = MAX(nContentWidth, ((int)rectBorder.getWidth()+16*2));
			
		    aboutBox.getContentPane().add(topLabel, BorderLayout.PAGE_START);
		    
		    // Display middle part (disclaimer)
		    String pto = "<p align=justify>";
		    String endl = "<br>";
		    String ptc = "</p>";
		    String headerStart = "<html>";
		    String headerEnd = "</html>";
		    
		    String centerStart = "<br><center>";
		    String centerEnd = "</center>";

		    
		    String message = 
		    	"Acme issues this software freely to you on an 'as is' basis.";
		    
		    String message2 = 
		    	"We hope that you find it useful and that you have fun using it.";
		    
		    
		    String message3 = 
		    	"Acme do not, however, accept any liability for problems of any sort";
		    
		    String message4 = 
		    	"whatsoever arising from your use of this software. Acme can offer no";
 
		    String message5 = endl + "guarantees as to functionality, fitness for purpose or operation.";

		    String copyrights = centerStart + "\u00a9Acme, 2008-2010." + centerEnd;			

		    
		    JLabel topLabel2 = null;
		    
		    // Only message4 is measured for the disclaimer: its height counts seven times plus 5
		    // and the frame's minimum height. With 15 px lines the title adds 20, this adds 110
		    // plus the minimum height, the button row adds 20, giving 150 plus the minimum height.
		    rectBorder = fontMetrics.getStringBounds(message4, graphics);
		    nContentHeight += (7*rectBorder.getHeight() + 5 +
		    				   this.getMinimumSize().height);
		    nContentWidth = MAX(nContentWidth, ((int)rectBorder.getWidth()+16*2));
		    
		    topLabel2 = new JLabel(
		    		headerStart + pto + message + endl + 
		    					  message2 + endl +
		    					  message3 + endl +
		    					  message4 + message5 + 
		    					  ptc + copyrights + headerEnd,
		    					  
		    					  SwingConstants.CENTER);		    
		    
		    aboutBox.getContentPane().add(topLabel2);
		    
		    // Button to close window
		    JButton ok = new JButton("OK");
		    ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
				    // OK only hides the dialog, so it can be shown again without rebuilding.
				    aboutBox.setVisible(false);
				}
		    });
		    
		    nContentHeight += (rectBorder.getHeight() + 5 );
		    
		    aboutBox.getContentPane().add(ok, BorderLayout.PAGE_END);
		    
		    // finish constructing the about box
		    aboutBox.setSize(nContentWidth+10, nContentHeight);
		    aboutBox.setResizable(false);
		}		
		
		showAboutWindow();
    }
    
    /**
     * Centres the About dialog over the frame and clamps negative coordinates to 0: a frame at
     * (100,50) sized 1000x150 and a 442x300 dialog give x = 379 and y = -25, so y becomes 0. Does
     * nothing before handleAbout has built the dialog.
     */
    public void showAboutWindow() {
		if (aboutBox != null) {
		    // center about box on parent window			
			Dimension sizeAB = aboutBox.getSize();
			Dimension size = this.getSize();
			Point location = this.getLocation();
			double x = location.getX() + (size.getWidth() - sizeAB.getWidth()) / 2;
			double y = location.getY() + (size.getHeight() - sizeAB.getHeight()) / 2;
			if (x < 0)
				x = 0;	//Make sure the dialog is visible
			if (y < 0)
				y = 0;	//Make sure the dialog is visible
			aboutBox.setLocation((int)x, (int)y);
		    aboutBox.setVisible(true);
		    MP3_RTP_Streamer.S_out("Help window is visible.", null);
		}
    }
    
	NewChannelDialog m_dlgCreateModifyChannel;

	long modifyTime;

	JPanel m_mainCreateChannelPanel = null;
	JPanel m_mainNormalPanel = null;
	JPanel m_mainLargePanel = null;

	JDialog m_dlgLargeDialog = new JDialog();
	
	/**
	 * Builds the main panel: one GridBag cell holding the grid inside a black-bordered, white
	 * scroll pane that fills both directions.
	 */
	JPanel componentsToNormalForm() {
		// panel #1
		// Normal form
		JPanel panel = new JPanel();
		
		panel.setLayout(new GridBagLayout());
		
		
		GridBagConstraints c = new GridBagConstraints();
		// Non-zero weights let the single cell take up extra space as the frame is resized.
		c.weighty = 1.0;

		c.gridx = 0;
		c.gridy = 0;c.anchor = GridBagConstraints.NORTH;
	    c.fill = GridBagConstraints.BOTH;
		
		c.gridx = 1;c.gridy = 0;c.weightx = 0.8;
		grid.setBorder(BorderFactory.createLineBorder(Color.black));;
		JScrollPane gridsc = 
			new JScrollPane(grid);
		gridsc.setBorder(BorderFactory
		        .createLineBorder(Color.black));			
		
		gridsc.setOpaque(true);
		
		gridsc.setForeground(Color.white);
		gridsc.setBackground(Color.white);
		
		panel.add(gridsc, c);
		
		panel.setBackground(Color.white);
		return panel;
	}
	
	void showCreateChannelPanel() {
		// Empties the shared channel dialog's fields before showing it for a new channel; the
		// modal dialog makes this return only once it closes.
		m_dlgCreateModifyChannel.clearCreateChannelPanel();
		m_dlgCreateModifyChannel.setVisible(true);
	}

	void showNormalPanel() {
		// Replaces the whole content pane; validate lays it out again at once.
		setContentPane(m_mainNormalPanel);
		validate();
	}

	void showModifyChannelPanel(ChannelSetings selectedChannel) {
		// Same dialog as for creation, pre-filled from the selected channel.
		m_dlgCreateModifyChannel.fillCreateChannelPanel(selectedChannel);
		m_dlgCreateModifyChannel.setVisible(true);
	}
	
	
	public void windowActivated(WindowEvent arg0) {
	}
	public void windowClosed(WindowEvent arg0) {
	}
	/**
	 * Reached from the window's close button because the default close action is disabled.
	 */
	public void windowClosing(WindowEvent arg0) {
		handleQuit();
	}
	
	/**
	 * Asks for confirmation with Cancel as the default button. Option 0 (Quit) logs and ends the
	 * JVM with status 0; Cancel (1) or dismissing the dialog (-1) returns false and the
	 * application keeps running.
	 */
	public boolean handleQuit() {
		Object options[] = {"Quit","Cancel"};
		if (JOptionPane.showOptionDialog(this,
				"Please confirm that you wish to quit the MP3 RTP Streamer application?",
				"Confirm Quit",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,options,options[1])==0)
		{
			MP3_RTP_Streamer.S_out("MP3 RTP Streamer has finished. Thanks for using...", null);
			System.exit(0);			
			return true;
		}
		
		return false;
	}
	
	public void windowDeactivated(WindowEvent arg0) {
	}
	public void windowDeiconified(WindowEvent arg0) {
	}
	public void windowIconified(WindowEvent arg0) {
	}
	public void windowOpened(WindowEvent arg0) {
	}
	public void windowChangeState(WindowEvent arg0) {
	}

	URL helpurl = null;
	
	/**
	 * Builds the menu bar once and installs it on the frame; later calls return the same bar. The
	 * letters passed with items are mnemonics; only Settings, and Quit when not on Mac OS X, get
	 * accelerators using MENU_KEY_MASK.
	 */
	private JMenuBar create_menu()
	{
		if(app_menu == null) {
			app_menu = new JMenuBar();
			JMenu file_menu = new JMenu("File");
			app_menu.add(file_menu);
			JMenuItem menuItem;

			
			menuItem = new JMenuItem("About");
			menuItem.setActionCommand("CMD_ABOUT");
			menuItem.addActionListener(this);
			file_menu.add(menuItem);
			
			file_menu.addSeparator();

			menuItem = new JMenuItem("Open configuration",KeyEvent.VK_O);
			menuItem.setActionCommand("OPEN_CONFIG");
			menuItem.addActionListener(this);
			file_menu.add(menuItem);			

			menuItem = new JMenuItem("Save configuration as ...",KeyEvent.VK_S);
			menuItem.setActionCommand("SAVE_CONFIG_AS");
			menuItem.addActionListener(this);
			file_menu.add(menuItem);			
			
			file_menu.addSeparator();
			
			menuItem = new JMenuItem("sEttings ...", KeyEvent.VK_E);
			menuItem.setActionCommand("CH_SETTINGS");
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, MENU_KEY_MASK));
			menuItem.addActionListener(this);
			file_menu.add(menuItem);

			file_menu.addSeparator();
			
			menuItem = new JMenuItem("Quit", KeyEvent.VK_Q);
			menuItem.setActionCommand("CMD_QUIT");
			menuItem.addActionListener(this);
			// On Mac OS X the Quit item gets no accelerator; the system Quit command there goes to
			// the handler registered in setup_about.
			if (!MP3_RTP_Streamer.MAC_OS_X)
				menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, MENU_KEY_MASK));
			file_menu.add(menuItem);
			
			JMenu help_menu = new JMenu("Help");
			app_menu.add(help_menu);
		    
			menuItem = new JMenuItem("Help");
			menuItem.setActionCommand("CMD_HELP");
			menuItem.addActionListener(this);
		    help_menu.add(menuItem);
		    
		    setJMenuBar(app_menu);
		}
	    return app_menu;
	}	
	
    /**
     * Dispatches on the exact action-command string; each branch returns after handling it, and an
     * unknown command does nothing.
     */
    public void actionPerformed(ActionEvent e) {
		String ac = e.getActionCommand();
		MP3_RTP_Streamer.S_out("call actionPerformed ("+ac+").", null, 4);
		if(ac.compareTo("CH_SETTINGS")==0) {
			// A new settings window is created and filled on each call.
			GeneralSettings generalSettings = new GeneralSettings();			
			generalSettings.fillGeneralPanel();
			
			generalSettings.setVisible(true);
			return;
		}

		if(ac.compareTo("CMD_QUIT")==0) {
			handleQuit();
			return;
		}
		
		if (ac.compareTo("CMD_ABOUT")==0) {
			handleAbout();
			return;
		}

		if (ac.compareTo("CMD_HELP")==0) {
			help.show_html(helpurl);	
			return;
		}
		
		if (ac.compareTo("SAVE_CONFIG_AS")==0) {
			FileDialog fileDialog = new FileDialog(this, "Save configuration as...", 
					FileDialog.SAVE);
			// FileDialog is modal, so getFile is read after the user has chosen or cancelled; null
			// means cancelled and nothing is saved.
			fileDialog.setVisible(true);
			
			String fileName = fileDialog.getFile();
			if (fileName != null) {			
				m_channelManager.saveConfig(fileDialog.getDirectory() + fileName);
			}
			return;
		}
		
		if (ac.compareTo("OPEN_CONFIG")==0) {			
			FileDialog fileDialog = new FileDialog(this, "Open configuration...", 
					FileDialog.LOAD);
			
			fileDialog.setVisible(true);
			
			String fileName = fileDialog.getFile();
			if (fileName != null) {			
				m_channelManager.loadConfig(fileDialog.getDirectory() + fileName);
				// The title becomes the product name and version with the chosen file name in
				// parentheses; the directory is left out.
				this.setTitle(
						"Acme MP3 RTP streamer" + MP3_RTP_Streamer.VERSION + 
						" (" + fileName + ")");
			}
			return;
		}
	}
}
