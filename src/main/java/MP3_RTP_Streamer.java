/*
 * Starts a Swing application and gives the rest of the program static access to its single main
 * window. main sets the system look and feel, reads command-line flags and the config path,
 * records OS and Java properties, sets macOS window properties, then builds an RtpRadioForm and
 * loads the config through its channel manager. The form is kept in rrf, and the other static
 * methods are forwarders that check rrf and its channel manager for null first. When either is
 * missing they return a fallback (null, 0, -1, -2, "" or false) or do nothing. S_out is the shared
 * timestamped console logger, filtered by debug_level.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MulticastSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class MP3_RTP_Streamer {
/**
 * Stream mp3 files
 */

    public static      boolean debug = true;
    /**
     * Set by the -1 to -5 flags in main; the last such flag wins.
     */
    public static      int     num_resend = 1;
    /**
     * S_out prints a message only if its level is at most this value; each -d adds one, so with
     * the default 2 a single -d also lets level 3 messages through.
     */
    public static      int     debug_level = 2;

    public static      String  VERSION     = " V1.7.11 (2010-11-05)";
    public static      String  Ver         = "V1.7.11";
    public static      String  OS = "unknown", OS_Version = "";
    public static      String  User_Agent = "MP3_RTP_Streamer_" + MP3_RTP_Streamer.Ver;
    public static      String  javaVersion = "unknown";

    /**
     * Replaced by any argument that does not start with '-'; if several are given, the last one
     * wins.
     */
    public static      String  config  = "MP3_RTP_Streamer.cfg";
    public static      boolean MAC_OS_X = false;

    /**
     * Set in main just before the form is created.
     */
    public static long	timeStartProgram;	// time of start
    /**
     * Stays null until main builds the form, which is why every forwarder below tests it first.
     */
    public static RtpRadioForm rrf = null;

    public static void main(String[] args) {
        S_out("MP3 RTP Streamer Java Application, (c)Examplecorp,2008-2010 " + VERSION, null);

		try {
			// Runs before any Swing component is created; on any of the four failures below the
			// reason is logged and startup continues with the default look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (UnsupportedLookAndFeelException ex) {
			S_out("Catch UnsupportedLookAndFeelException", null);
		}
		catch (ClassNotFoundException ex) {
			S_out("Catch ClassNotFoundException ", null);
		}
		catch (InstantiationException ex) {
			S_out("Catch InstantiationException ", null);
		}
		catch (IllegalAccessException ex) {
			S_out("Catch IllegalAccessException ", null);
		}
		// Only the second character of a flag is read, so "-debug" acts as -d and "-25" as -2. A
		// bare "-" stops parsing and later arguments are ignored. An unknown flag prints usage and
		// leaves main without opening the window. For example, "-d -d my.cfg" gives debug_level 4
		// and config "my.cfg".
		for(int i=0; i< args.length; i++) {
			if (args[i].length()<=0) continue;
		    if (args[i].charAt(0) == '-') {
		    	if (args[i].length() <= 1) break;	// just '-';
		    	switch(args[i].charAt(1)) {
		    	case 'd':
                    debug = true;
                    debug_level++;
                    break;
		    	case '1':
		    		num_resend=1;
		    		break;
		    	case '2':
		    		num_resend=2;
		    		break;
		    	case '3':
		    		num_resend=3;
		    		break;
		    	case '4':
		    		num_resend=4;
		    		break;
		    	case '5':
		    		num_resend=5;
		    		break;
		    	default:
		    		usage();
		    		return;
		    	}
                continue;
		    }
		    else {
		    	config = args[i];
		    }
		}

		// A config named exactly debug.cfg turns on stack traces in S_out but does not change
		// debug_level.
		if (config.equals("debug.cfg")){
			debug = true;
		}

		javaVersion = System.getProperty("java.version");
		OS = System.getProperty("os.name");
		OS_Version = System.getProperty("os.version");
		// Logged at level 1, so it shows with the default debug_level of 2.
		S_out("Run on " + OS + " " + OS_Version + "; Java Version is "+javaVersion +".", null, 1);
		// macOS handling needs both "mac" in os.name and a non-null mrj.version property.
		if(OS.toLowerCase().indexOf("mac")!=-1) {
		    if(System.getProperty("mrj.version")!=null) {
		        MAC_OS_X=true;
		        try {
					// setProperty is called through reflection, and any reflection failure is
					// silently ignored, leaving these properties unset; all of this happens before
					// the form is built.
					Method setProp = System.class.getDeclaredMethod("setProperty", new Class[] { String.class, String.class });
					if (setProp != null) {
						setProp.invoke(null, new String[] { "apple.laf.useScreenMenuBar", "true" });	// Mac OS Only!
						setProp.invoke(null, new String[] { "apple.awt.brushMetalLook", "true" });
						setProp.invoke(null, new String[] { "com.apple.macos.useScreenMenuBar", "true" });
						setProp.invoke(null, new String[] { "com.apple.mrj.application.apple.menu.about.name",
								"Examplecorp MP3 RTP Streamer" });
						setProp.invoke(null, new String[] { "com.apple.mrj.application.growbox.intrudes", "false" });
						setProp.invoke(null, new String[] { "com.apple.mrj.application.live-resize", "true" });
					}
				} catch (IllegalAccessException | InvocationTargetException | SecurityException | NoSuchMethodException e ) {
				}

		    }
		}


        // The instance initializer makes the thread a daemon and starts it, so it never keeps the
        // JVM alive; run sleeps forever, and after an interrupt it logs and sleeps again.
        new Thread() {
            {
                setDaemon(true);
                start();
            }

            public void run() {
                for (;;) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        S_out("http close error", e);
                    }
                }
            }
        };

		timeStartProgram = System.currentTimeMillis();


		// The form is shown before the config is loaded; load_config is true only around the
		// loadConfig call and is reset to false after it.
		rrf = new RtpRadioForm("Examplecorp MP3 RTP streamer"+VERSION, config);
		rrf.setVisible(true);
		if(rrf.getChannelManager()!=null) {
		    rrf.getChannelManager().load_config=true;
		    rrf.getChannelManager().loadConfig(config);
		    rrf.getChannelManager().load_config=false;
		}


    }

    public static void usage() {
        System.out.println("Usage: MP3_RTP_Streamer [-d] [-2] [<config_file_name>]");
        System.out.println("\t-d - increase debug information. You can use this flag multiple times.");
        System.out.println("\t-2 - send every frame twice. (Experimental).");
        System.out.println("\t<config_file_name> - alternative configuration file. send (Default: MP3_RTP_Streamer.cfg).");
    }

    public static ChannelGrid getGrid() {
        if(rrf!=null) return rrf.grid;
        return null;
    }
    /**
     * Rebuilds the grid contents first, then asks the form to resize to fit them.
     */
    public static void grid_update() {
        if(rrf!=null && rrf.grid!=null)
        {rrf.grid.updateGrid();rrf.updateSize();}
    }

    public static void grid_repaint() {
        if(rrf!=null && rrf.grid!=null) rrf.grid.repaint();
    }
    public static void rrf_repaint() {
        if(rrf!=null) rrf.repaint();
    }
    public static int getChannelCount() {
        if(rrf!=null) if(rrf.getChannelManager()!=null) return rrf.getChannelManager().getChannelCount();
        return 0;
    }
    /**
     * Uses the number the manager finds when searching from 1, so 3 gives "Channel_3".
     */
    public static String getNextUniqueName() {
        if(rrf!=null) if(rrf.getChannelManager()!=null) {
            int count = rrf.getChannelManager().getNextUniqueName(1);
            return "Channel_"+count;
        }
        return null;
    }
    /**
     * The manager's port search starts from "11001".
     */
    public static String getNextUniquePort() {
        if(rrf!=null) if(rrf.getChannelManager()!=null) {
            return rrf.getChannelManager().getNextUniquePort("11001");
        }

        return null;
    }

    public static boolean actionWithChannel(int action, String name) {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().actionWithChannel(action, name);
        return false;
    }
    public static MusicChannel getChannelByIdx(int i) {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().getChannelByIdx(i);
        return null;
    }
    public static MulticastSocket getBARP_Socket() {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().m_BARP_Socket;
        return null;
    }
    public static MusicLibrary getDefaultMusicLibrary() {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().getMusicLibrary();
        return null;
    }
    public static int getChannelIndexByName(String name) {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().getChannelIndexByName(name);
        return -1;
    }
    public static String get_BARP_IP() {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().m_BARP_IP;
        return "";
    }
    public static String get_BARP_Port() {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().m_BARP_Port;
        return null;
    }

    public static void OpenDialogAction(NewChannelDialog m_dlgCreateChannel)
    {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            rrf.getChannelManager().OpenDialogAction(m_dlgCreateChannel);
    }

    /**
     * -2 here, and in the other int actions below, is what callers get when the form or its
     * manager does not exist.
     */
    public static int DeleteChannelAction(NewChannelDialog m_dlgCreateChannel) {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().DeleteChannelAction(m_dlgCreateChannel);
        return -2;
    }
    public static void checkAndUpdateLibrary() {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            rrf.getChannelManager().checkAndUpdateLibrary();
    }
    public static void CancelDialogAction() {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            rrf.getChannelManager().CancelDialogAction();
    }
    public static int AddChannelAction(NewChannelDialog m_dlgCreateChannel) {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().AddChannelAction(m_dlgCreateChannel);
        return -2;
    }
    public static int ModifyChannelAction(String name, NewChannelDialog m_dlgCreateChannel) {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().ModifyChannelAction(name, m_dlgCreateChannel);
        return -2;
    }
    public static int load_BARP_Socket(String ip, String port) {
        if(rrf!=null) if(rrf.getChannelManager()!=null)
            return rrf.getChannelManager().load_BARP_Socket(ip, port);
        return -2;
    }
    /**
     * Forms methods
     */
    public static void showCreateChannel() {
        // The dialog, if present, is refreshed before the panel is shown, so the panel opens on
        // current data.
        if(rrf!=null) {
            if(rrf.m_dlgCreateModifyChannel!=null)
                rrf.m_dlgCreateModifyChannel.refresh();
            rrf.showCreateChannelPanel();
        }
    }
    public static void showModifyChannel(MusicChannel chn) {
        if(rrf!=null) {
            if(rrf.m_dlgCreateModifyChannel!=null)
                rrf.m_dlgCreateModifyChannel.refresh();
            // chn.settings is dereferenced, so chn must not be null whenever the form exists.
            rrf.showModifyChannelPanel(chn.settings);
        }
    }

    /**
     * show message in console with date
     * @param message
     */
    public static void S_out(String message) {
        S_out(message, null, 0);
    }
    /**
     * show message in console with date
     * If debug it show debug information
     * @param message
     * @param e exception
     */
    public static void S_out(String message, Exception e ) {
        S_out(message, e, 0);
    }
    /**
     * show message in console if level is not larger than debug_level
     * @param message
     * @param e exception
     */
    public static void S_out(String message, Exception e , int level) {
        // The one- and two-argument forms pass level 0, so their messages print whenever
        // debug_level is 0 or more.
        if (level > debug_level) return;
        Date dt = new Date(System.currentTimeMillis());
        // create output
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Produces lines such as "yyyy-MM-dd HH:mm:ss > message -> exception text", with the
        // exception part only when e is non-null.
        String sbf  = format.format(dt) + " > "+ message;
        if (e != null) {
            sbf += " -> "+ e.toString();
        }
        System.out.println(sbf);
        // Stack traces are printed only in debug mode, which is on by default.
        if (e != null) {
            if (debug) {
                e.printStackTrace(System.out);
            }
        }
    }
}
