/*
 * Keeps a list of MusicChannel objects ordered by port, saves it to a properties file, and runs a
 * background loop that keeps the channels running and announces them over UDP. Channels come from
 * dialog fields or from the config file: createSettings builds a ChannelSetings, then
 * createChannel validates it and pushChannel inserts it and saves. loadConfig replays the file
 * through the same path, with load_config set so that no save happens partway through. Each
 * second, run restarts dead or destroyed channels, rebuilds empty slots from the config file,
 * drains BARP status messages when a BARP socket is open, and multicasts the channel list every
 * fourth pass. The loop reads m_listOfChannels and m_currentChannels, which the add, modify and
 * delete methods also change.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;


/**
 * The thread is started inside the constructor, so run begins as soon as the manager exists and
 * loops until stopThread becomes true.
 */
public class ChannelManager  extends Thread
{
  /**
   * Static flag that is true only while loadConfig replays the file. While it is set, pushChannel
   * and load_BARP_Socket skip saving. Without it, each replayed channel would rewrite the file
   * with a partial channels.count.
   */
  public static boolean load_config = false;

	/**
	 * Capacity of m_listOfChannels. pushChannel doubles it when the array is full.
	 */
	int m_maxChannels = 10;
	/**
	 * Number of used slots. Slots 0 to m_currentChannels-1 hold the channels, ordered by ascending
	 * numeric port.
	 */
	int m_currentChannels = 0;

	MusicChannel  [] m_listOfChannels = null;
	MusicLibrary m_musicLibrary = null;

  /**
   * Null while BARP is off. When set, add_shout_channel announces m_BARP_Port as well as the
   * channel port, and run drains this socket on each pass.
   */
  MulticastSocket m_BARP_Socket = null;
  String m_BARP_IP = "0.0.0.0";
  /**
   * The string "0" means BARP is disabled; load_BARP_Socket closes any open socket when it parses
   * this value as zero.
   */
  String m_BARP_Port = "0";
  /**
   * Group address that load_BARP_Socket resolves from m_BARP_IP. The socket joins it only if it is
   * a multicast address, and leaves it again before closing.
   */
  InetAddress mc_group = null;

	ChannelManager ()
	{
		m_listOfChannels = new MusicChannel [m_maxChannels];
    this.start();
	}

	/**
	 * Reports whether a library has been loaded by loadMusicLibrary or OpenDialogAction. Several
	 * methods below dereference m_musicLibrary without checking it.
	 */
	boolean musicLibraryLoaded ()
	{
		if (m_musicLibrary == null)
			return  false;
		else
			return  true;
	}

	MusicLibrary getMusicLibrary ()
	{
		return m_musicLibrary;
	}

  /**
   * Linear search by exact, case-sensitive name over the loaded library's playlists; returns the
   * first match, or null when none matches.
   */
  public PlayList getPlaylistByName (String playListName)
	{
		int i;
    
    for (i=0; i<m_musicLibrary.m_vPlaylists.size(); i++)
    {
      if (m_musicLibrary.m_vPlaylists.get(i).m_playlistName.compareTo (playListName) == 0)
        return m_musicLibrary.m_vPlaylists.get(i);
    }

    return null;
	}

  /**
   * Returns the slot of the first channel whose name matches exactly, or -1 when none does.
   * Callers use the slot to replace the channel in place.
   */
  public int getChannelIndexByName (String Name)
  {
    int i;
    for (i=0; i<m_currentChannels; i++)
    {
      if (Name.compareTo (m_listOfChannels[i].settings.nameCh) == 0)
        return i;
    }

    return -1;
  }

  /**
   * Same search as getChannelIndexByName, but returns the matching channel's settings object
   * itself rather than its slot.
   */
  public ChannelSetings getChannelSettingByName (String Name)
  {
    int i;
    for (i=0; i<m_currentChannels; i++)
    {
      if (Name.compareTo (m_listOfChannels[i].settings.nameCh) == 0)
        return m_listOfChannels[i].settings;
    }

    return null;
  }

	// inserts the channel keeping the list sorted by port
	boolean  pushChannel (MusicChannel  ml)
	{
    int j;
    int q=0;
    int listPort=0;

    int port;

    // The new channel's port is parsed first, so an unparsable port is rejected before the array
    // is resized or shifted.
    try
    {
			// Read in decimal as checkValidPort does, so "010" sorts as port 10.
			port = Integer.parseInt(ml.settings.port);
    }catch (NumberFormatException e)
    {
    	MP3_RTP_Streamer.S_out  ("wrong port", e);
      return false;
    }

    MP3_RTP_Streamer.S_out ("current port "+port+".", null);

		// Grows the array when every slot is used, for example from 10 to 20. The first half of
		// the new array receives the old references.
		if (m_currentChannels >= m_maxChannels)
		{
      MP3_RTP_Streamer.S_out ("resize array.", null);
			m_maxChannels *= 2;
			MusicChannel  []  tmp = new MusicChannel  [m_maxChannels];
			for (q=0; q < m_maxChannels/2 ; q++)
				tmp[q] = m_listOfChannels[q];
			m_listOfChannels = tmp;
		}

    // Finds the first slot whose port is strictly greater than the new one. Equal ports therefore
    // go after the existing ones. With ports 5000 and 5002 stored, a new 5001 gives j=1, and 5002
    // moves to slot 2.
    for (j=0; j<m_currentChannels; j++) 
    {
			try
      {
				listPort = Integer.parseInt(m_listOfChannels[j].settings.port);
      }catch (NumberFormatException e)
      {
      	MP3_RTP_Streamer.S_out  ("wrong port", e);
        return false;
      }

      MP3_RTP_Streamer.S_out ("test for list["+j+"].port -> "+listPort+".", null);

      if (listPort> port) 
         break; 
    }
    MP3_RTP_Streamer.S_out ("shift the channels.", null);
    // Shifts from the top down so that no reference is overwritten before it is copied. Slot
    // m_currentChannels is free because capacity was ensured above.
    for (q=m_currentChannels; q>j; q--)
      m_listOfChannels [q] = m_listOfChannels[q-1];

    MP3_RTP_Streamer.S_out  ("add new channel["+j+"].", null);

    m_listOfChannels[j] = ml;
	  m_currentChannels ++;

    // Saves after every interactive insert. During loadConfig this is skipped, and the caller
    // saves later, if at all.
    if (!load_config)
        saveConfig (configName);

		return  true;
	}

  /**
   * Stops the channel's thread and then closes the gap. Unlike pushChannel, this always saves,
   * whether or not a load is in progress.
   */
  boolean  removeChannel (int idx)
  {
    int i;

    m_listOfChannels[idx].destroyThread();

    // The count drops before the shift, so the manager thread never meets an empty slot among
    // the channels. The second bound keeps i+1 inside the array when it is full.
    m_currentChannels--;

    for (i=idx; i<m_currentChannels && i<m_maxChannels-1; i++)
      m_listOfChannels [i] = m_listOfChannels[i+1];

    saveConfig (configName);

		return  true;
  }

  /**
   * Drops a slot without calling destroyThread, because run calls this only for a null slot or one
   * it could not recreate. It does not save the config file.
   */
  boolean remove_null_Channel (int idx)
  {
    MP3_RTP_Streamer.S_out ("Remove null channel #"+idx+" !!!", null);

    int i;

    for (i=idx; i<m_currentChannels && i<m_maxChannels-1; i++)
      m_listOfChannels [i] = m_listOfChannels[i+1];

    m_currentChannels--;

		return  true;
  }
  
	/**
	 * Dispatches on the exact action string. Stop and Pause also record "by user" as the reason;
	 * Start and Resume do not. An unknown name, or an index at or past the count, returns false.
	 */
	boolean actionWithChannel (int i, String actionName)
	{
    if (i >= getChannelCount())
      return false;

		if (actionName.compareTo ("Stop") == 0)
		{
			getChannelByIdx (i).actionStop();
			getChannelByIdx (i).setReason ("by user");
			return true;
		}

		if (actionName.compareTo ("Start") == 0)
		{
			getChannelByIdx (i).actionStart();
      		return true;
		}

		if (actionName.compareTo ("Pause") == 0)
		{
			getChannelByIdx (i).actionPause();
			getChannelByIdx (i).setReason ("by user");
			return true;
		}

		if (actionName.compareTo ("Resume") == 0)
		{
			getChannelByIdx (i).actionResume();

			return true;
		}

		return false;
	}

	int getChannelCount ()
	{
		return  m_currentChannels;
	}

	
	/**
	 * Bounds-checked access. Any index outside 0 to count-1 gives null, which add_shout_channel
	 * and get_BARP_msg rely on to skip invalid requests.
	 */
	MusicChannel  getChannelByIdx (int idx)
	{
		if (idx < 0 || idx >= getChannelCount())
			return  null;

			return  m_listOfChannels[idx];
	}

	MusicChannel  getChannelByName (String name)
	{
		int idx;
		for (idx=0; idx < getChannelCount(); idx++)
			if (m_listOfChannels[idx].settings.nameCh.compareTo (name) == 0)
				return  m_listOfChannels[idx];

		return  null;
	}

	/**
	 * Copies the arguments into a new ChannelSetings. iTunesPL is a playlist index into the
	 * library, and the day values are stored exactly as given.
	 */
	ChannelSetings createSettings (String nameCh, String start, String stop
, boolean shufle, boolean  repeat, String multicastIP, String  port, String  bufferSize, int dwStart, int dwStop, int iTunesPL)
	{
		ChannelSetings  settings = new ChannelSetings();

		settings.nameCh = nameCh;
		
		// If there is no playlist at this index (for example -1 from loadConfig), the library's
		// own path is stored instead of a playlist name.
		PlayList pl = m_musicLibrary.getPlaylistByIndex (iTunesPL);
	
		settings.pathToPlaylist = null;
		if (pl == null)
			   settings.pathToPlaylist = m_musicLibrary.getPlaylistPath();	
		else settings.pathToPlaylist = pl.m_playlistName;
			

		if (settings.pathToPlaylist == null)
		{
			;
		}


		settings.start = start;
		settings.stop = stop;
		settings.shufle = shufle;
		settings.repeat = repeat;

		settings.multicastIP = multicastIP;
		settings.port = port;
		settings.bufferSize = bufferSize;
    
    settings.iTunes = iTunesPL;

		settings.dayOfWeekStart = dwStart;
		settings.dayOfWeekStop = dwStop;
		
		return settings;
	}
   
  /**
   * Rebuilds a channel from the dialog. The day combo indexes are shifted down by one, so the
   * first entry becomes -1. Returns -1 on any rejection (invalid port, duplicate name, unknown or
   * empty playlist) and 0 after the replacement and save.
   */
  int ModifyChannelAction (String channelname_lst, NewChannelDialog dlg)
  {
          ChannelSetings  settings = 
            createSettings (dlg.f_channelName.getText()
				,dlg.f_startTime.getText()
				,dlg.f_stopTime.getText()
				,dlg.ch_shuffle.isSelected()
				,dlg.ch_repeat.isSelected()
				,dlg.f_IPAddress.getText()
				,dlg.f_port.getText()
				,(String) dlg.cb_bufSize.getSelectedItem()
        ,dlg.cb_dayStart.getSelectedIndex()-1
        ,dlg.cb_dayStop.getSelectedIndex()-1
				,dlg.cb_playList.getSelectedIndex()
				);
				
						if (settings == null)
							return -1;

              // Looked up by the old name before validation; it is destroyed only after every
              // check below has passed.
              MusicChannel ml = getChannelByName (channelname_lst);
              
              if (!checkValidPort (settings.port))
              {
                JOptionPane.showMessageDialog (MP3_RTP_Streamer.rrf, "Invalid port number!");
                return -1;
              }

							// A duplicate name is accepted only when it equals the channel's old
							// name, so an unchanged name does not count as a clash. Port
							// uniqueness is not checked here.
							if (!checkUniqueChannelName (settings.nameCh)
                  && channelname_lst.compareTo (settings.nameCh) != 0)
							{
								JOptionPane.showMessageDialog (MP3_RTP_Streamer.rrf, "Warning: the channel name is not unique.");
								return -1;
							}
								MP3_RTP_Streamer.S_out  ("path to PlayList ='"+settings.pathToPlaylist
                  +"';", null);

								PlayList pl = m_musicLibrary.getPlaylistByName (settings.pathToPlaylist);
								
								if (pl == null)
									return -1;
									
								// The channel receives a clone, so later library merges do not
								// change the file list it is playing.
								PlayList tmpl = pl.clone();	
								
								if (tmpl.m_vFiles.size() == 0)
								{
									JOptionPane.showMessageDialog 
									(MP3_RTP_Streamer.rrf, "Empty playlist");
									return -1;
								}
          // The new channel takes the old one's slot. The array is not reordered, even if the port
          // has changed.
          int n = getChannelIndexByName (channelname_lst);
          ml.destroyThread();

          m_listOfChannels [n] = new MusicChannel (tmpl, settings);

          MP3_RTP_Streamer.grid_update();

          saveConfig (configName);

          return 0;
  }

  /**
   * Recursively steps the port up by one until no channel uses it. If 5000 and 5001 are taken,
   * "5000" gives "5001"... until "5002" is free, which is returned. An invalid port, including
   * "65536" reached past 65535, is returned unchanged.
   */
  String getNextUniquePort (String port)
  {
    if (!checkValidPort (port))
    {
      return port;
    }

    if (checkUniquePort (port))
      return port;

    return getNextUniquePort (String.valueOf (Integer.parseInt (port)+1));
  }

  /**
   * Returns the first number n, starting at port, for which no channel is named "Channel_n".
   */
  int getNextUniqueName (int port)
  {
    if (checkUniqueChannelName ("Channel_"+port))
      return port;

    return getNextUniqueName ((port+1));
  }

  /**
   * Rejects an invalid port, a duplicate name, or an empty playlist with a dialog and returns -1.
   * A playlist that cannot be found is allowed and leaves tmpl null. The result of pushChannel is
   * not checked, so 0 is returned after any attempt to insert.
   */
  public int  createChannel (ChannelSetings settings)
	{
              PlayList tmpl = null;
              
              if (!checkValidPort (settings.port))
              {
                JOptionPane.showMessageDialog (MP3_RTP_Streamer.rrf, "Invalid port number!");
                return -1;
              }

							if (!checkUniqueChannelName (settings.nameCh))
							{
								JOptionPane.showMessageDialog (MP3_RTP_Streamer.rrf, "Warning: the channel name is not unique.");
								return -1;
							}

								// pathToPlaylist holds either a playlist name or, from
								// createSettings, the library path, which may match no playlist.
								PlayList pl = m_musicLibrary.getPlaylistByName (settings.pathToPlaylist);
								

								if (pl != null)
								{
									tmpl = pl.clone();	
								
  								if (tmpl.m_vFiles.size() == 0)
  								{
  									JOptionPane.showMessageDialog 
  									(MP3_RTP_Streamer.rrf, "Empty playlist");
  									return -1;
  								}
								}
								
									MP3_RTP_Streamer.S_out  ("call MusicChannel();", null, 7);
									MusicChannel  ml = new MusicChannel (tmpl, settings);
									
									MP3_RTP_Streamer.S_out("add channel in array.", null, 7);
									
									pushChannel (ml);

									MP3_RTP_Streamer.grid_update();

	return 0;
	}


  /**
   * Builds a channel the same way as createChannel, but skips the name check and does not insert
   * it. run stores the result in the slot being rebuilt. Returns null on an invalid port or an
   * empty playlist.
   */
  public MusicChannel  recreateChannel (ChannelSetings settings)
  {
              PlayList tmpl = null;
              
              if (!checkValidPort (settings.port))
              {
                JOptionPane.showMessageDialog (MP3_RTP_Streamer.rrf, "Invalid port number!");
                return null;
              }
								PlayList pl = m_musicLibrary.getPlaylistByName (settings.pathToPlaylist);
								

								// As in createChannel, a playlist that no longer exists gives a
								// channel without one.
								if (pl != null)
								{
								tmpl = pl.clone();
								
  								if (tmpl.m_vFiles.size() == 0)
  								{
  									JOptionPane.showMessageDialog 
  									(MP3_RTP_Streamer.rrf, "Empty playlist");
  									return null;
  								}
								}
	
									MP3_RTP_Streamer.S_out  ("call MusicChannel();", null, 7);
									MusicChannel  ml = new MusicChannel (tmpl, settings);

	return ml;
	}

	/**
	 * Exact, case-sensitive comparison against every current channel name.
	 */
	boolean checkUniqueChannelName (String ChannelName)
	{
		int i;
		for (i=0; i<getChannelCount(); i++)
			if (m_listOfChannels[i].settings.nameCh.compareTo (ChannelName) == 0)
				return false;

		return true;
	}
	
	/**
	 * Compares ports as strings, so "05000" and "5000" count as different ports here, even though
	 * both parse to the same number.
	 */
	boolean checkUniquePort (String port)
	{
		int i;
		for (i=0; i<getChannelCount(); i++)
			if (m_listOfChannels[i].settings.port.compareTo (port) == 0)
				return false;

		return true;
	}

	/**
	 * Accepts only decimal integers from 1 to 65535. For example, "0", "-1", "70000" and "abc" are
	 * all rejected, and parse failures are logged.
	 */
	boolean checkValidPort (String port)
	{
  		int p=0;

    	try
      {
			p = Integer.parseInt (port);
      }catch (NumberFormatException e)
      {
    		MP3_RTP_Streamer.S_out  ("wrong port", e);
        	return false;
      }

			if (p<=0)
        return false;
      if (p>65535)
        return false;
        
      return true;
	}

	/**
	 * Reloads the library from disk when it has changed and merges the new playlists into the
	 * existing objects rather than replacing them. Each new playlist is offered to every existing
	 * one through checkAndMergerPlaylist; any playlist that none of them accepts is appended.
	 */
	void checkAndUpdateLibrary ()
	{
  		if (m_musicLibrary == null)
  			return;

      int found = 0;

      MP3_RTP_Streamer.S_out ("Start Check and Update Music Library...", null);

  		if (m_musicLibrary.iTunes)
  		{
        MP3_RTP_Streamer.S_out ("Music Library is iTunes...", null);
  			
  			File fn = new File (m_musicLibrary.getPlaylistPath());

  			// For an iTunes-style library, the single library file's modification time is the only
  			// change signal. It is stored before the reload, so the next call compares against it.
  			if (fn.lastModified() != m_musicLibrary.m_modifyTime)
  			{
          MP3_RTP_Streamer.S_out ("Modify time is changed...", null);

  				m_musicLibrary.m_modifyTime = fn.lastModified();
  				
  				MusicLibrary mlTmp = new MusicLibrary (fn);

          PlayList pl;
  				int i;
          int k;
          
  				for (i=0; i<mlTmp.m_vPlaylists.size(); i++)
  				{
            found = 0;
  					pl = mlTmp.m_vPlaylists.get(i);
            MP3_RTP_Streamer.S_out ("get "+i+" play list.", null, 5);

  	      for (k=0; k < getMusicLibrary().m_vPlaylists.size(); k++)
  	      {
  					if (getMusicLibrary().m_vPlaylists.get(k).checkAndMergerPlaylist (pl) == true)
  						found = 1;
  				}

  				if (found == 0)
  				{

  					getMusicLibrary().m_vPlaylists.add (pl);
  				}
  			}
  		}

      // Refreshes the dialog after any iTunes check, whether or not the file changed.
      if (null != MP3_RTP_Streamer.rrf.m_dlgCreateModifyChannel)
			  MP3_RTP_Streamer.rrf.m_dlgCreateModifyChannel.refresh();

  		} else if (  m_musicLibrary.m3u)
  		{
  			boolean  modified = false;

  			File fn = new File (m_musicLibrary.getPlaylistPath());
  			
  			// For an m3u library the path is a directory. If it is not a directory, nothing is
  			// reloaded, although the dialog is still refreshed.
  			if (fn.isDirectory())
  			{
  
  			File files[] = fn.listFiles();
  			
  			// Only new or changed files are detected here. A deleted file does not set modified,
  			// because only files that exist are scanned.
  			int i;
  			// a playlist file is new or changed since it was loaded
  			for (i=0; files != null && i < files.length ; i++)
  			{
  					found = 0;
  	      for (int k=0; k < getMusicLibrary().m_vPlaylists.size(); k++)
  	      {
  					// The cast assumes that every playlist in an m3u library is an M3uPlaylist.
  					// Playlists are matched to files by their full path.
  					M3uPlaylist pl = (M3uPlaylist) getMusicLibrary().m_vPlaylists.get(k);
  					if (pl.m_playlistName.compareTo (files[i].getPath()) != 0)
              continue;

  					found = 1;

  					if (pl.modificationTime != files[i].lastModified())
  					{
  						modified = true;
  					}
  					break;
  				}
              
            // Stops at the first difference, because any single change triggers a reload of the
            // whole directory.
            if (modified)
  	          break;

  				if (found == 0)
  					{
  						modified = true;
  						break;
  					}
  			}
        
        if (modified)
       	{
       		    fn = new File (m_musicLibrary.getPlaylistPath());

  				m_musicLibrary.m_modifyTime = fn.lastModified();
  				
  				// The reload reads every file in the directory again; unchanged playlists are
  				// handed to checkAndMergerPlaylist along with the changed ones.
  				MusicLibrary mlTmp = new MusicLibrary (fn);

          PlayList pl;
  				for (i=0; i<mlTmp.m_vPlaylists.size(); i++)
  				{
            found = 0;
  					pl = mlTmp.m_vPlaylists.get(i);

  					for (int k=0; k < getMusicLibrary().m_vPlaylists.size(); k++)
  					{
  						if (getMusicLibrary().m_vPlaylists.get(k).checkAndMergerPlaylist (pl) == true)
  							found = 1;
  					}

  					if (found == 0)
  						getMusicLibrary().m_vPlaylists.add (pl);
  				}

        }
  			}
			if (MP3_RTP_Streamer.rrf.m_dlgCreateModifyChannel != null)
				MP3_RTP_Streamer.rrf.m_dlgCreateModifyChannel.refresh();
  		}
  		
      MP3_RTP_Streamer.S_out ("Finish Check and Update Music Library...", null);

		return;
	}

  /**
   * Checked at the top of each pass of run; nothing in this class sets it to true.
   */
  boolean stopThread = false;
  /**
   * Receive buffer shared by every get_BARP_msg call. Each receive overwrites it, and datagrams
   * longer than 1000 bytes are cut to that size.
   */
  byte [] BARP_buf = new byte[1000];
  DatagramPacket BARP_pk = new DatagramPacket (BARP_buf, BARP_buf.length);

  // 4 byte header followed by 24 byte records, one per channel
  byte [] shout_plist_buf = new byte [772];
  /**
   * Records written since set_magic_plist. send_channel_list uses it to compute the packet length.
   */
  int shout_channel_num = 0;

  /**
   * Writes the 4-byte header and resets the record count. This must be called before any
   * add_shout_channel, or records are placed after stale ones.
   */
  void set_magic_plist ()
  {
    shout_plist_buf[0] = 'B';
    shout_plist_buf[1] = 'A';
    shout_plist_buf[2] = 'u';
    shout_plist_buf[3] = 1;

    shout_channel_num = 0;
  }

  // record: 16 byte zero padded name, two ports, multicast IPv4 address
  void add_shout_channel (int num)
  {
    // A null channel means the index is out of range; no record is written and the count does not
    // grow.
    MusicChannel ch = getChannelByIdx(num);

    if (null == ch)
      return;
    
    byte [] n;
    // Record offset: the header plus 24 bytes per earlier record. For example, the third record
    // (count 2) starts at byte 52.
    int pos = 4+shout_channel_num*24;

    shout_channel_num++;

    // Encoded with the platform default charset. The loop below bounds by character count, so each
    // name byte is read only if the name has that many characters.
    n = ch.settings.nameCh.getBytes();

    for (int i=0; i<15; i++)
    {
      if (i >= ch.settings.nameCh.length())
      {
        shout_plist_buf [pos++] = 0;
      }
      else
      	shout_plist_buf [pos++] = n[i];
    }

    // Byte 16 is always zero, so a name of 15 or more characters is cut to 15 bytes and still ends
    // with a zero.
    shout_plist_buf [pos++] = 0;

    // With BARP on, the first port field holds the BARP port and the second holds the channel
    // port. With BARP off, n is not reassigned, so the channel port is written twice.
    if (m_BARP_Socket != null)
      n = RTPHeader.shortToByteArray ((short)Integer.parseInt(m_BARP_Port));
    else
      n = RTPHeader.shortToByteArray ((short)Integer.parseInt(ch.settings.port));

    shout_plist_buf [pos++] = n[0];
    shout_plist_buf [pos++] = n[1];

    if (m_BARP_Socket != null)
      n = RTPHeader.shortToByteArray ((short)Integer.parseInt(ch.settings.port));

    shout_plist_buf [pos++] = n[0];
    shout_plist_buf [pos++] = n[1];

    String s[];
    // Expects a dotted four part IPv4 address; each part is cast to one byte. Any other address
    // is announced as 0.0.0.0.
    s = ch.settings.multicastIP.split ("\\.");
    if (!ch.settings.multicastIP.matches ("\\d{1,3}(\\.\\d{1,3}){3}"))
      s = "0.0.0.0".split ("\\.");

    shout_plist_buf [pos++] = (byte)Integer.parseInt(s[0]);
    shout_plist_buf [pos++] = (byte)Integer.parseInt(s[1]);
    shout_plist_buf [pos++] = (byte)Integer.parseInt(s[2]);
    shout_plist_buf [pos++] = (byte)Integer.parseInt(s[3]);
  }

  /**
   * Rebuilds the whole list on each call and sends it as one datagram from a new socket, which
   * try-with-resources closes after the send.
   */
  void send_channel_list ()
  {
    set_magic_plist ();

    // The buffer holds 32 records, so later channels are left out.
    for (int i=0; i<getChannelCount() && i<32; i++)
      add_shout_channel (i);

    // Packet length grows with the record count. For example, three channels give 4+3*24 = 76
    // bytes.
    int len = 4+shout_channel_num*24;

    DatagramPacket sendPacket = new DatagramPacket (shout_plist_buf, len);

		try
    {
			// If the lookup fails the address stays unset and the send below ends in the
			// IOException branch. The system property announce.IP replaces the group address.
			sendPacket.setAddress (InetAddress.getByName (System.getProperty ("announce.IP", "228.66.65.84")));
    } catch (UnknownHostException e)
    {
    	MP3_RTP_Streamer.S_out  ("Unknown Host", e);
    }

    // Fixed destination port for the announcement, whatever address was set above.
    sendPacket.setPort (12299);

    try (DatagramSocket ds = new DatagramSocket ())
    {
      ds.send (sendPacket);
    }catch (SocketException e) 
		{
			MP3_RTP_Streamer.S_out  ("Socket Exception", e);
      return;
		} catch (IOException e) 
		{
			MP3_RTP_Streamer.S_out  ("sending channels error", e);
		} 
  }

	/**
	 * One pass about every second. Each pass repaints the grid, checks every slot, drains BARP
	 * messages, and every fourth pass announces the list.
	 */
	public void run()
	{
    int i;
    int pass = 0;
    MusicChannel channel;
    PlayList pl;
    ChannelSetings settings;

    while (!stopThread)
    {
			MP3_RTP_Streamer.grid_repaint();

      // The count is reread on each iteration, because remove_null_Channel below shrinks it during
      // the loop.
      for (i=0; i<getChannelCount(); i++)
      {
        if (null != m_listOfChannels[i])
        {
          if (m_listOfChannels[i].isAlive())
          {
            // A thread still alive but flagged as destroyed is restarted in place, not replaced.
            if (m_listOfChannels[i].channel_destroyed)
            {
              MP3_RTP_Streamer.S_out ("The channel "+m_listOfChannels[i].settings.nameCh+" is stopped. restart it.", null);

              m_listOfChannels[i].restart_channel();
            }
          } else
          {
            // A dead thread is replaced by a new channel built from clones of its playlist and
            // settings. A dead channel with no playlist stays in its slot unchanged.
            if (null != m_listOfChannels[i].m_playlist)
            {
              pl = m_listOfChannels[i].m_playlist.clone();
              settings = m_listOfChannels[i].settings.clone();

              m_listOfChannels[i] = new MusicChannel (pl, settings);

              MP3_RTP_Streamer.S_out ("The channel "+m_listOfChannels[i].settings.nameCh+" is die. restart it.", null);
            }
          }

        }else
        {
            // A null slot is rebuilt from the same slot in the config file. This works because
            // saveConfig writes the channels in slot order.
            MP3_RTP_Streamer.S_out ("The channel #"+i+" is null.", null);

            settings  = read_N_channel_Config (i);
            if (null == settings)
            {
              // After the removal the next channel has moved into slot i. continue skips past it,
              // and it is checked on the next pass.
              remove_null_Channel (i);
              continue;
            }

            channel = recreateChannel (settings);
            
            if (channel != null)
              m_listOfChannels[i] = channel;
            else
              remove_null_Channel (i);
        }
        
      }

      if (m_BARP_Socket != null)
      {
          // get_BARP_msg returns true for each datagram, so this drains all queued messages. It
          // ends when the 10 ms socket timeout set in load_BARP_Socket expires with nothing
          // queued.
          while (get_BARP_msg ())
          {
              try
            	{
              	Thread.sleep (10);
              } catch (InterruptedException e) 
            	{
            	}
          }
      }

      // announce the channel list every fourth pass
      pass++;
      // The low two bits are zero at passes 4, 8, 12 and so on, so the list goes out about every
      // four seconds.
      if ((pass&0x3) == 0)
      {
        send_channel_list ();
      }

      try
    	{
      	Thread.sleep (1000);
      } catch (InterruptedException e) 
    	{
    	}
    }
	}

  // returns false once the socket timed out without a message
  private boolean get_BARP_msg ()
  {
      // Any datagram, even one that is rejected, returns true so the drain continues. Only a
      // timeout or an error ends it.
      boolean rv = true;

      try
      {
          m_BARP_Socket.receive (BARP_pk);
          InetAddress ia = BARP_pk.getAddress ();

          // Packets of 38 bytes or more are required, so that the 2-byte field at offset 36 lies
          // inside the packet.
          if (BARP_pk.getLength() >= 38)
          {
            byte [] buf = BARP_pk.getData ();
            String magic = new String (BARP_pk.getData (), 0, 3);

            MP3_RTP_Streamer.S_out ("get UDP BARP packet from "+ia, null, 1);

            // The first three bytes are read as text with the default charset and must equal
            // "BAR".
            if (magic.equals("BAR"))
            {
                // Both fields are read as little-endian 16-bit values. The one at offset 22 is
                // used only for the log line below.
                short m_id = ByteBuffer.wrap (buf).order(ByteOrder.LITTLE_ENDIAN).getShort (22);
                short channel = ByteBuffer.wrap (buf).order(ByteOrder.LITTLE_ENDIAN).getShort (36);

                // The channel field is mapped by -channel-1, so -1 selects slot 0 and -3 selects
                // slot 2. Zero or positive values give a negative index, and getChannelByIdx
                // returns null for them.
                MusicChannel ml = getChannelByIdx (-channel-1);
                
                if (null == ml)
                {
                    MP3_RTP_Streamer.S_out ("gotten a wrong BARP request("+ia+"=>id="+m_id+">"+channel+"): Channel #"+-channel+" is absent now",
					  			  null);
                } else
                {
                    // Stores the time of confirmation and turns streaming on for that channel.
                    // setBARPtoAllChannels turns it off again when the BARP socket is recreated.
                    ml.BARP_confirm = System.currentTimeMillis();
                    ml.BARP_stream_send = true;
                }
            }
            else
            {
                MP3_RTP_Streamer.S_out ("gotten a wrong message on to BARP status port from "+ia+"("+magic+")", null);
            }
          } else
          {
            MP3_RTP_Streamer.S_out ("gotten a wrong message on to BARP status port from "+ia+"(packet is too small, "+BARP_pk.getLength()+" bytes)", null);
          }
      } catch (SocketTimeoutException e)
      {
          rv = false;
      } catch (Exception e)
      {
          // Also ends the drain when the socket was closed or dropped meanwhile.
          rv = false;
          MP3_RTP_Streamer.S_out ("UDP BARP error", e);
      }
      
      return rv;
  }

	/**
	 * Returns -1 when no library is loaded and -2 when no playlist is selected or createChannel
	 * rejects the settings. Returns 0 after a channel is added and the grid is refreshed.
	 */
	int AddChannelAction (NewChannelDialog dlg)
	{
						if (musicLibraryLoaded())
						{
            int playListIndex = dlg.cb_playList.getSelectedIndex();

            if (playListIndex == -1)
            {

		         MP3_RTP_Streamer.S_out ("playlist is not selected", null);
	           return -2;
            }

							ChannelSetings  settings = 
							createSettings (dlg.f_channelName.getText()
				,dlg.f_startTime.getText()
				,dlg.f_stopTime.getText()
				,dlg.ch_shuffle.isSelected()
				,dlg.ch_repeat.isSelected()
				,dlg.f_IPAddress.getText()
				,dlg.f_port.getText()
				,(String) dlg.cb_bufSize.getSelectedItem()
        ,dlg.cb_dayStart.getSelectedIndex()-1
        ,dlg.cb_dayStop.getSelectedIndex()-1
				,playListIndex
				);

			// createChannel returns 0 after any insert attempt, so -2 here means only that
			// validation failed.
			if (createChannel (settings) == 0)
		  {	
						MP3_RTP_Streamer.grid_update();
						
						MP3_RTP_Streamer.rrf_repaint();
					}
		  else
						return -2;

						}
						else
						{
							return -1;
						}

      return 0;
	}


	/**
	 * Does nothing; cancelling the dialog leaves all channels unchanged.
	 */
	void CancelDialogAction ()
	{
	}

  /**
   * Deletes the first channel named dlg.lastChannelName once the user confirms. Returns -1 when
   * the user declines or closes the prompt, -2 when no channel has that name, and 0 after
   * deleting.
   */
  int DeleteChannelAction (NewChannelDialog dlg)
	{
                      						String channelname_lst = dlg.lastChannelName;
					
            int i;
            int count = this.getChannelCount();
						
                for (i=0; i<count; i++)
                {
			            if (this.getChannelByIdx (i).settings.nameCh.compareTo (channelname_lst) == 0)
			            {
	                             {
	                                 String options[] = new String [2];
	                                 options[0] = "Yes";
	                                 options[1] = "No";

									 // showOptionDialog returns the index of the chosen option, so
									 // 0 means "Yes", and -1 means the window was closed.
									 int n = JOptionPane.showOptionDialog (null,
									 		"Are you sure that you want to delete the "+this.getChannelByIdx (i).settings.nameCh+" channel?",
				                     "",JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,"");
	                                 // anything but "Yes" keeps the channel
	                                 if (n != 0) 
                                   return -1;
	                             }
					
                    this.removeChannel(i);

            // removeChannel has already saved, so this writes the same file a second time.
            this.saveConfig (this.configName);

								
                    MP3_RTP_Streamer.grid_update();
						
                    return 0;
								}
							}
                
		return -2;
	}


	/**
	 * Replaces the library object. Existing channels keep the playlist clones they were built
	 * with.
	 */
	void loadMusicLibrary (String fileName)
	{
							MP3_RTP_Streamer.S_out  ("Loading Music Library ("+fileName+")...", null);
    
                  File fn = new File (fileName);
                                                                                                        
                 m_musicLibrary = new MusicLibrary (fn);
	}

/**
 * Opens, replaces or closes the BARP status socket and sets every channel's handshake mode to
 * match. A null argument keeps the current IP or port. Any failure, such as an unparsable port, a
 * bind error or an unknown host, is logged and returns -1 without saving.
 */
public int load_BARP_Socket (String IP, String port)
{

    try
    {

    if (null != IP)
      m_BARP_IP = IP;

    if (null != port)
      m_BARP_Port = port;

    // Port 0 means BARP off: the socket leaves its group and is closed, and channels stream
    // without waiting for confirmation.
    if (Integer.parseInt (m_BARP_Port) == 0)
    {
        if (m_BARP_Socket != null)
        {
            if (mc_group.isMulticastAddress())
                m_BARP_Socket.leaveGroup (mc_group);

            m_BARP_Socket.close ();
            m_BARP_Socket = null;
		    MP3_RTP_Streamer.S_out("BARP Socket is deleted", null);
        }

        setBARPtoAllChannels (0);

	} else
	{

        // A socket already open is closed once the new one is bound.
        MulticastSocket old_socket = m_BARP_Socket;
        // MulticastSocket enables address reuse, so the new socket can bind a port the old one
        // still holds. The old socket is closed only after the new bind succeeds.
        m_BARP_Socket = new MulticastSocket (Integer.parseInt (m_BARP_Port));
        if (old_socket != null)
            old_socket.close ();
        // The 10 ms timeout is what makes the drain loop in run end quickly when no messages are
        // queued.
        m_BARP_Socket.setSoTimeout (10);

        mc_group = InetAddress.getByName (m_BARP_IP);

        if (mc_group.isMulticastAddress())
            m_BARP_Socket.joinGroup (mc_group);

        // Every existing channel must now wait for a BARP confirmation before it streams.
        setBARPtoAllChannels (1);

        MP3_RTP_Streamer.S_out  ("Created BARP Socket: "+ m_BARP_IP+":"+m_BARP_Port, null); 
    }
    
    } catch (Exception e)
    {
        
        MP3_RTP_Streamer.S_out  ("BARP error", e);

        return -1;
    }

    // Saves through the no-argument saveConfig, which does nothing while configName is empty.
    if (!load_config)
    {
        MP3_RTP_Streamer.S_out   ("Save BARP Socket parameters.", null);
        saveConfig ();
    }
    
    return 0;
}

// handshake 1: channels wait for a BARP confirmation before streaming
private void setBARPtoAllChannels (int handshake)
{

    // BARP_confirm is reset to the handshake value here; get_BARP_msg later overwrites it with a
    // time. BARP_stream_send is the opposite of handshake: off for 1, on for 0.
    for (int i=0; i<m_currentChannels; i++)
    {
        m_listOfChannels[i].BARP_confirm = handshake;
        if (handshake == 1)
          m_listOfChannels[i].BARP_stream_send = false;
        else
          m_listOfChannels[i].BARP_stream_send = true;
    }
}

		
	/**
	 * Lets the user pick a directory, or a file ending in .xml or .m3u, as the music library. A
	 * cancelled chooser, a path that does not exist, or a file with another ending leaves the
	 * library as it was.
	 */
	void OpenDialogAction (NewChannelDialog  dlg)
	{
		File file = null;
		
        JFileChooser fc = new JFileChooser();
																							
        fc.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);

		int returnVal = fc.showOpenDialog(dlg);
                  
		MP3_RTP_Streamer.S_out("selected returnVal="+returnVal+";APPROVE_OPTION="+JFileChooser.APPROVE_OPTION,null,3);
    
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
		MP3_RTP_Streamer.S_out("selected path:"+ fc.getSelectedFile().getParentFile().getPath(),null,3);
		MP3_RTP_Streamer.S_out("selected file:"+fc.getSelectedFile ().getName(),null,3);

			MP3_RTP_Streamer.S_out ("open file:"+fc.getSelectedFile().getPath(),null,3);
			
	    file = new File (fc.getSelectedFile().getPath());
	
	  if ( !file.exists() )
	  return;

      String fileName = fc.getSelectedFile ().getName ();

			// A directory becomes the library directly. The playlist combo is not cleared in this
			// branch, and no modification time is recorded.
			if(file.isDirectory())
			{
				m_musicLibrary = new MusicLibrary (file);
        		dlg.cb_playList.setVisible (true);
				dlg.f_musicLibrary.setText (file.getPath());
			} else
      if( (fileName.indexOf(".xml") == (fileName.length() - 4))||(fileName.indexOf(".m3u") == (fileName.length() - 4)))
			{
        				// The extension test compares the first index of ".xml" or ".m3u" with
        				// length-4. For example, "lib.xml" gives 3 == 7-4, which matches.
        				dlg.cb_playList.removeAllItems();
        				MusicLibrary tmpML = new MusicLibrary (new File (fc.getSelectedFile().getPath()));
        				
                dlg.cb_playList.setVisible (true);
                dlg.f_musicLibrary.setVisible (true);
                
								dlg.f_musicLibrary.setText (fc.getSelectedFile().getPath());
                                  
        			  File fn = new File (fc.getSelectedFile().getPath());
                    
      
        				// Recording the file's time now stops the next checkAndUpdateLibrary from
        				// treating this fresh load as a change.
        				tmpML.m_modifyTime = fn.lastModified ();
        				m_musicLibrary = tmpML;

			}

		}
    fc.setVisible (false);

	}

  /**
   * Empty until loadConfig sets it. Until then the no-argument saveConfig returns -1 without
   * writing anything.
   */
  String configName = "";

  /**
   * Saves to configName when one is set. Otherwise it returns -1 and writes nothing.
   */
  int saveConfig ()
  {
    if (configName != null && configName.length() > 0)
      return saveConfig (configName);

    return -1;
  }
  
  /**
   * Writes the whole state as properties. Channel keys are numbered from 1 in slot order, which
   * read_N_channel_Config relies on. Any exception, including a missing library, is logged and the
   * file is not written; 0 is returned either way.
   */
  int saveConfig ( String cfg_path )
  {
    int i=0;
    Properties props;
    FileOutputStream fOut;

      try
      {
          props = new Properties();
          props.put ("user.agent", MP3_RTP_Streamer.User_Agent);
          props.put ("libraries.count", ""+libraryesCount);
          props.put ("channels.count", ""+getChannelCount());

          // Only one library path is written, whatever libraryesCount says.
          for (i=0; i<1; i++)
          {
              props.put ("libraries."+(i+1)+".path", getMusicLibrary().getPlaylistPath() );
          }

          props.put ("BARP.IP", ""+m_BARP_IP);
          props.put ("BARP.Port", ""+m_BARP_Port);

          for (i=0; i< getChannelCount(); i++)
          {
              props.put ("channel."+(i+1)+".name", this.getChannelByIdx(i).settings.nameCh);
              props.put ("channel."+(i+1)+".IP", this.getChannelByIdx(i).settings.multicastIP);
              props.put ("channel."+(i+1)+".port", this.getChannelByIdx(i).settings.port);
              props.put ("channel."+(i+1)+".starttime", this.getChannelByIdx(i).settings.start);
              props.put ("channel."+(i+1)+".stoptime", this.getChannelByIdx(i).settings.stop);
              props.put ("channel."+(i+1)+".shuffle", ""+this.getChannelByIdx(i).settings.shufle);
              props.put ("channel."+(i+1)+".repeat", ""+this.getChannelByIdx(i).settings.repeat);
              // The playlist name is taken from the running channel's playlist, not from
              // settings.pathToPlaylist. A channel without a playlist is saved with an empty name.
              if (this.getChannelByIdx(i).m_playlist != null)
                    props.put ("channel."+(i+1)+".playlist", this.getChannelByIdx(i).m_playlist.m_playlistName);
              else
                    props.put ("channel."+(i+1)+".playlist", "");
              props.put ("channel."+(i+1)+".buffer", this.getChannelByIdx(i).settings.bufferSize);
              props.put ("channel."+(i+1)+".daystart", ""+this.getChannelByIdx(i).settings.dayOfWeekStart);
              props.put ("channel."+(i+1)+".daystop", ""+this.getChannelByIdx(i).settings.dayOfWeekStop);
          }

          // Properties.store writes a timestamp line after the given comment, so the file changes
          // on every save.
          fOut = new FileOutputStream (new File (cfg_path));
          props.store (fOut, "/* properties updated */");
          fOut.close ();


      }catch (Exception e)
      {
          MP3_RTP_Streamer.S_out  ("cannot save CFG file", e); 
      }

    return 0;
  }

  /**
   * Read from and written back to the config file, and not otherwise changed in this class.
   */
  int libraryesCount = 0;

  /**
   * Rebuilds all channels from cfg_path, which also becomes the save target. Existing channel
   * threads are destroyed first. Any missing or unparsable key is caught by the outer catch, which
   * stops loading the remaining channels. load_config is cleared on every return path.
   */
  int loadConfig (String cfg_path)
	{
    int i=0;
    Properties props;

		configName = cfg_path;
		
		load_config = true;

		// Only the count is reset; the old references stay in the array until new channels
		// overwrite those slots.
		if (m_currentChannels > 0)
		{
			for (int k=0; k<m_currentChannels; k++)
			  	m_listOfChannels [k].destroyThread ();
		
			m_currentChannels = 0;
		}

		try
		{
        props = new Properties();
				
        File fn = new File (cfg_path);

        // A missing file loads nothing and only shows the about dialog; configName still points at
        // the missing path, so a later save creates it.
        if (fn.exists() == false)
        {
            MP3_RTP_Streamer.rrf.handleAbout();
        } else
        {
          try (FileInputStream in = new FileInputStream (fn))
          {
            props.load (in);
          }

          String s;

          libraryesCount = Integer.parseInt (props.getProperty ("libraries.count"));
          int channelsCount = Integer.parseInt (props.getProperty ("channels.count"));
          s = props.getProperty ("user.agent", "");

          if (s.length() > 0)
            MP3_RTP_Streamer.User_Agent = s;


          // With no channels, returns before the library and BARP settings are loaded, so neither
          // is restored.
          if (channelsCount == 0)
          {
              load_config = false;
              return 0;
          }


          String musicLibraryPath = props.getProperty ("libraries.1.path") ;

          loadMusicLibrary (musicLibraryPath);
					
		
          // load_config is still true here, so this call does not save.
          load_BARP_Socket (props.getProperty ("BARP.IP"), props.getProperty ("BARP.Port"));

          for (i=0; i<channelsCount; i++)
          {
                String nameEdit = props.getProperty ("channel."+(i+1)+".name");
                String ipEdit = props.getProperty ("channel."+(i+1)+".IP");
                String portEdit = props.getProperty ("channel."+(i+1)+".port") ;
                String tmStartEdit = props.getProperty ("channel."+(i+1)+".starttime");
                String tmStopEdit = props.getProperty ("channel."+(i+1)+".stoptime") ;
                String shufleBtn = props.getProperty ("channel."+(i+1)+".shuffle") ;
                String repeatBtn = props.getProperty ("channel."+(i+1)+".repeat") ;
                String playListEdit = props.getProperty ("channel."+(i+1)+".playlist") ;
                String bufferEdit = props.getProperty ("channel."+(i+1)+".buffer") ;
                String dayOfWeekStartEdit = props.getProperty ("channel."+(i+1)+".daystart") ;
                String dayOfWeekStopEdit = props.getProperty ("channel."+(i+1)+".daystop") ;

                int j=0;

                // Finds the playlist index by exact name. If none matches, j ends up equal to the
                // size and is turned into -1 below.
                for (j=0; j<getMusicLibrary().m_vPlaylists.size(); j++)
                {
                    if (getMusicLibrary().m_vPlaylists.get(j).m_playlistName.compareTo (playListEdit) == 0)
                        break;               
                }
                
                // A missing playlist shows an error but still creates the channel. With index -1,
                // createSettings stores the library path as the playlist name.
                if (j == getMusicLibrary().m_vPlaylists.size())
                {
                    JOptionPane.showMessageDialog(MP3_RTP_Streamer.rrf, "Playlist not exist: "+playListEdit+"\n The channel is disabled.", "Cannel "+nameEdit, JOptionPane.ERROR_MESSAGE);

                          j = -1;
                }

                // Boolean fields are true only for the exact text "true". Day values must parse as
                // integers or the whole remaining load is abandoned.
                this.createChannel (this.createSettings (nameEdit
                        ,tmStartEdit
        				,tmStopEdit
        				,shufleBtn.compareTo ("true") == 0
        				,repeatBtn.compareTo ("true") == 0
        				,ipEdit
        				,portEdit
        				,bufferEdit
        				,Integer.parseInt (dayOfWeekStartEdit)
                ,Integer.parseInt (dayOfWeekStopEdit)
    					,j));
          }
        }			
		}catch (Exception e) 
		{
			MP3_RTP_Streamer.S_out  ("cannot load CFG file", e); 
		}

		// Cleared even after an exception, so that later interactive changes are saved again.
		load_config = false;

  	return 0;
	}

  /**
   * Re-reads the file on every call and rebuilds the settings for one zero-based slot from its
   * one-based keys. Returns null when there are no channels, the index is out of range, or any
   * read or parse fails. run uses this to refill a null slot.
   */
  ChannelSetings read_N_channel_Config (int number)
	{
    Properties props;

    try
    {
        props = new Properties();
        try (FileInputStream in = new FileInputStream (new File (configName)))
        {
          props.load (in);
        }

        int channelsCount = Integer.parseInt (props.getProperty ("channels.count"));

        if (channelsCount == 0)
            return null;

        // For example, number 2 is valid only when channels.count is 3 or more, and it reads the
        // "channel.3." keys.
        if (number < 0 || number >= channelsCount)
          return null;

        int i = number;

          String nameEdit = props.getProperty ("channel."+(i+1)+".name");
          String ipEdit = props.getProperty ("channel."+(i+1)+".IP");
          String portEdit = props.getProperty ("channel."+(i+1)+".port") ;
          String tmStartEdit = props.getProperty ("channel."+(i+1)+".starttime");
          String tmStopEdit = props.getProperty ("channel."+(i+1)+".stoptime") ;
          String shufleBtn = props.getProperty ("channel."+(i+1)+".shuffle") ;
          String repeatBtn = props.getProperty ("channel."+(i+1)+".repeat") ;
          String playListEdit = props.getProperty ("channel."+(i+1)+".playlist") ;
          String bufferEdit = props.getProperty ("channel."+(i+1)+".buffer") ;
          String dayOfWeekStartEdit = props.getProperty ("channel."+(i+1)+".daystart") ;
          String dayOfWeekStopEdit = props.getProperty ("channel."+(i+1)+".daystop") ;

          int j=0;

          for (j=0; j<getMusicLibrary().m_vPlaylists.size(); j++)
          {
              if (getMusicLibrary().m_vPlaylists.get(j).m_playlistName.compareTo (playListEdit) == 0)
                  break;               
          }
          
          // As in loadConfig, a playlist that cannot be found gives index -1, and the dialog is
          // shown again each time run rebuilds this slot.
          if (j == getMusicLibrary().m_vPlaylists.size())
          {
            JOptionPane.showMessageDialog(MP3_RTP_Streamer.rrf, "Playlist not exist: "+playListEdit+"\n The channel is disabled.", "Cannel "+nameEdit, JOptionPane.ERROR_MESSAGE);

            j = -1;
          }

          return createSettings (nameEdit
                  ,tmStartEdit
          				,tmStopEdit
          				,shufleBtn.compareTo ("true") == 0
          				,repeatBtn.compareTo ("true") == 0
          				,ipEdit
          				,portEdit
          				,bufferEdit
          				,Integer.parseInt (dayOfWeekStartEdit)
                    ,Integer.parseInt (dayOfWeekStopEdit)
      					,j);

    }catch (Exception e) 
    {
        MP3_RTP_Streamer.S_out  ("cannot load CFG file", e); 
    }

  	// Reached only after an exception; the other failure cases return null earlier.
  	return null;
	}
	
}
