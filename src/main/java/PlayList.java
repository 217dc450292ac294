/*
 * Holds one playlist as two parallel vectors, file paths and their Mp3Info records, plus a cursor,
 * currentSong, into both. nextFile and prevFile move the cursor and return the path at it, and the
 * song getters read the info record at the cursor. shufle reorders both vectors together, and
 * checkAndMergerPlaylist swaps in the contents of a reloaded list of the same name while trying to
 * keep the cursor on the same song. Any change to the vectors has to keep them the same length and
 * order.
 */
import java.util.Random;
import java.util.Vector;

    public class PlayList {
    String m_playlistName;
    boolean error             = false;
    String  errorString       = "";
    boolean isM3uPlaylist     = false;
    boolean isiTunesPlaylist  = false;
    Vector<String>    m_vFiles = new Vector<String> ();
    Vector<Mp3Info> m_vFilesInfo = new Vector<Mp3Info> ();
    
    int currentSong = 0;
    long playlistDuration = 0;
    
    /**
     * The base version matches no key.
     */
    public boolean compareName (String key) {
      return false;
    }
    
    public PlayList (String _name) {
      m_playlistName = _name;
    }
    
    /**
     * Copies the vectors themselves, not their elements: the copy can be reordered or merged on
     * its own, but both share the same Mp3Info objects.
     */
    public PlayList clone () {
      PlayList res = new PlayList (m_playlistName);
      res.error        = error;
      res.currentSong  = currentSong;
      res.errorString  = errorString;
      res.isiTunesPlaylist = isiTunesPlaylist;
      res.isM3uPlaylist    = isM3uPlaylist;
      res.m_vFiles = (Vector<String>)m_vFiles.clone ();
      res.m_vFilesInfo = (Vector<Mp3Info>)m_vFilesInfo.clone ();
      res.playlistDuration = playlistDuration;
      return res;
    }
    
    boolean isEmpty () {
      return m_vFiles.isEmpty ();
    }
    
    /**
     * Logs and returns the path at the cursor; the cursor must lie inside m_vFiles.
     */
    String LOG_message(String msg) {
      String ret = m_vFiles.get(currentSong).toString();
      MP3_RTP_Streamer.S_out("["+msg+"] play from list:"+ret, null);
      return ret;
    }
    
    String LOG_message() {
      String ret = m_vFiles.get(currentSong).toString();
      MP3_RTP_Streamer.S_out ( ret, null);
      return ret;
    }
    
    /**
     * Advances the cursor; past the last entry it wraps to 0 and, unless loop is set, returns null
     * to signal the end. E.g. with 3 files and currentSong 2, the cursor becomes 0 and the call
     * returns file 0 only when loop is true.
     */
    String nextFile (boolean loop) {
      currentSong++;
      if (currentSong >= m_vFiles.size()) 
      {
	currentSong=0;
	if (loop == false)
	  return null;
      }
      return LOG_message ();
    }
    
    
    /**
     * Steps back, wrapping from 0 to the last entry. The range check afterwards catches a cursor
     * still beyond the end, such as after the list shrank, and resets it to 0, returning null when
     * loop is false.
     */
    String prevFile (boolean loop) {
      if (currentSong - 1 >= 0)
	currentSong--;
      else 
	currentSong = m_vFiles.size() - 1;
      if (currentSong >= m_vFiles.size()) 
      {
	currentSong=0;
	if (loop == false)
	  return null;
      }
      return LOG_message ();
    }
    
    /**
     * Draws entries at random without replacement, moving the path and info of the same index
     * together so the vectors stay aligned. currentSong is left unchanged, so it now points at
     * whichever song landed in that slot.
     */
    void shufle () {
      Vector<String> shuffledFiles = new Vector<String> ();
      Vector<Mp3Info> shuffledFilesInfo = new Vector<Mp3Info> ();
      Random rand = new Random ();
      
      rand.setSeed (System.currentTimeMillis ());
      
      while (m_vFiles.size () > 0) {
	int pick = rand.nextInt (m_vFiles.size ());
	
	shuffledFiles.add (m_vFiles.get(pick));
	shuffledFilesInfo.add (m_vFilesInfo.get(pick));
	m_vFiles.remove(pick);
	m_vFilesInfo.remove(pick);
      }
      m_vFiles = shuffledFiles;
      m_vFilesInfo = shuffledFilesInfo;
      
    }
    
    
    
    String getSongTitle () {
      if (currentSong < 0)
	return "";
      return m_vFilesInfo.get(currentSong).title;
    }
    
    int getSongBitrate () {
      if (currentSong < 0)
	return 0;
      return m_vFilesInfo.get(currentSong).bit_rate;
    }
    
    long getSongDuration () {
      if (currentSong < 0)
	return 0;
      // Stored durations are divided by 100000 with integer division, e.g. 25000000 becomes 250.
      return m_vFilesInfo.get(currentSong).song_duration_s/100000;
    }
    
    long getStreamDuration () {
      // Same scaling, applied to playlistDuration, which this class sets only in clone.
      return playlistDuration / 100000;
    }
    
    /**
     * Returns the info record's path, or "" with a log line when the cursor is negative or the
     * record is null.
     */
    String currentFilePath () {
      String ret = "";
      if (currentSong >= 0) {
	if (m_vFilesInfo != null) {
	  Mp3Info fi = m_vFilesInfo.get(currentSong);
	  if (fi != null)
	    ret = fi.path;
	  else
	    MP3_RTP_Streamer.S_out ("fi is null;", null, 2);
	}
	else
	  MP3_RTP_Streamer.S_out ("m_vFilesInfo is null;", null, 2);
      } else {
	MP3_RTP_Streamer.S_out ("currentSong is 0;", null, 2);
      }
      return ret;
    }
    
    /**
     * Uses the info record's name rather than the path; any exception, such as a cursor past the
     * end, yields "".
     */
    String currentFile () {
      if (currentSong < 0) {
	return "";
      }
      
      String res = "";
      try {
	res = m_vFilesInfo.get(currentSong).name;
      } catch (Exception e) {
	return "";
      }
      
      return res;
    }
    
    
    /**
     * Returns false only when the names differ. For a list with the same name it compares the
     * paths by count and then by position. If anything differs, the vectors are replaced by
     * shallow copies of newpl's, and the cursor moves to the index in newpl.m_vFiles equal to
     * currentFile(), or to 0 when there is none. m_playlistName and playlistDuration are left as
     * they were.
     */
    boolean checkAndMergerPlaylist (PlayList newpl) {
      boolean needmerge = false;
      MP3_RTP_Streamer.S_out ("checkAndMergerPlaylist:" + m_playlistName,null);
      if (newpl.m_playlistName.compareTo(m_playlistName) == 0) {
	MP3_RTP_Streamer.S_out ("checkAndMergerPlaylist: playlist name is same.",null, 5);
	if ( newpl.m_vFiles.size () != m_vFiles.size ()) {
	  needmerge = true;
	}
	if (needmerge == false) {
	  for (int i = 0; i < newpl.m_vFiles.size (); i++) {	
	    MP3_RTP_Streamer.S_out ("old file["+i+"]="+m_vFiles.get(i), null, 5);
	    MP3_RTP_Streamer.S_out ("new file["+i+"]="+newpl.m_vFiles.get(i), null, 5);
	    if (newpl.m_vFiles.get(i).compareTo(m_vFiles.get (i)) != 0) {
	      needmerge = true;
	      break;
	    }
	  }
	}
	if (needmerge == true) {
	  MP3_RTP_Streamer.S_out ("needmerge is true.",null, 5);
	  // This compares the current info name against newpl's path entries, so the position is kept
	  // only when those strings are equal.
	  String curSongName = currentFile ();
	  int curSong = -1;
	  for (int i = 0; i < newpl.m_vFiles.size (); i++) {
	    if (newpl.m_vFiles.get(i).compareTo(curSongName) == 0) {
	      curSong = i;
	      break;
	    }
	  }
	  
	  MP3_RTP_Streamer.S_out ("curSong is " + curSong + ".",null, 5);
	  if (curSong != -1) {
	    MP3_RTP_Streamer.S_out ("curSong present in new play list: " + curSong + ".",null, 0);
	    currentSong = curSong;
	    m_vFiles = (Vector<String>)newpl.m_vFiles.clone ();
	    m_vFilesInfo = (Vector<Mp3Info>)newpl.m_vFilesInfo.clone ();
	    return true;
	  } else {
	    MP3_RTP_Streamer.S_out ("curSong not present in new play list.",null, 5);
	    currentSong = 0;
	    m_vFiles = (Vector<String>)newpl.m_vFiles.clone ();
	    m_vFilesInfo = (Vector<Mp3Info>)newpl.m_vFilesInfo.clone ();
	    return true;
	  }
	}
	MP3_RTP_Streamer.S_out ("checkAndMergerPlaylist: return true.",null, 5);
	return true;
      } 
      return false;
    }
    
  }
