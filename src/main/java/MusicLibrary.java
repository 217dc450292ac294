/*
 * Builds a set of playlists from the path given to the constructor: an iTunes XML library, a
 * directory of .m3u/.pls files, or one such file whose whole parent directory is then read. The
 * constructor picks the mode from the path's suffix and sets the iTunes or m3u flag.
 * getiTunesPlaylists parses the XML into raw playlist and track records and then joins them by
 * track id, while loadM3UDir turns each playlist file into an M3uPlaylist. Every loaded list ends
 * up in m_vPlaylists, which the lookup methods and isEmpty read.
 */
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

  class MusicLibrary {
    
    String getPlaylistPath () {
      if (file != null) {
	return file.getPath();
      }
      return null;
    }
    
    /**
     * Returns the playlist at position id in load order, or null for a negative or too large index
     * instead of throwing.
     */
    PlayList getPlaylistByIndex (int id) {
      
      if (id >= 0 && id < m_vPlaylists.size())
	return m_vPlaylists.get(id);
      return null; 
    }
    
    /**
     * Linear search that returns the first playlist whose compareName accepts key, or null when
     * none does; the base PlayList.compareName answers false, so a plain PlayList is never
     * matched.
     */
    PlayList getPlaylistByName (String key) {
      for (int i = 0; i < m_vPlaylists.size(); i++) {
	PlayList pl = m_vPlaylists.get(i);
	if (pl.compareName(key))
	  return pl;
      }
      return null;
    }
    
    /**
     * Loaded playlists in the order they were added; this is the only collection the lookup
     * methods and isEmpty consult.
     */
    Vector<PlayList> m_vPlaylists = new Vector <PlayList>();
    String dirPath = null;
    long playListDuration;
    /**
     * Raw playlist records from the iTunes XML, kept after the join so playlistName can index them
     * by selectedPlayist.
     */
    Vector<TempiTunesPlayList> TempiTunesPlayLists;
    int selectedPlayist;
    /**
     * Every track read from the iTunes XML, with local paths already decoded; scanned once for
     * each playlist track id.
     */
    Vector<iTunesMp3> iTunesMp3s;
    int selectedM3uFile = -1;
    int currentFile;
    File file = null;
    /**
     * Last-modified time of the iTunes file, recorded when parsing starts.
     */
    long m_modifyTime = 0;
    boolean iTunes = false;
    boolean m3u = false;
    
    
    MusicLibrary(File file1) {
      file = file1;
      currentFile = 0;
      
      TempiTunesPlayLists = new Vector<TempiTunesPlayList>();
      iTunesMp3s = new Vector<iTunesMp3>();
      dirPath = "";
      
      // Each suffix test compares the first occurrence of the extension with the last four
      // characters, so "a.xml" matches but "a.xml.bak" does not; a path that matches no branch
      // loads nothing and leaves both mode flags false.
      int iTunesPos = file.getPath().indexOf(".xml");
      int m3uPos = file.getPath().indexOf(".m3u");
      
      // .pls is looked for only when the path contains no ".m3u" at all; both kinds go through
      // loadM3UDir.
      if (m3uPos == -1) 
	m3uPos = file.getPath().indexOf(".pls");
      if (iTunesPos == file.getPath().length()-4) {
	MP3_RTP_Streamer.S_out ("Get iTunes play list.", null, 2);
	getiTunesPlaylists(file);
	iTunes = true;
	return;
      }
      
      if (file.isDirectory()) { // just open directory for playlists
	loadM3UDir(file);
	m3u = true;
	return;
      }
      // loadM3UDir reads the file's parent directory when it has one, so every .m3u and .pls
      // beside the file is loaded, not only this one.
      if (m3uPos == file.getPath().length()-4)  { // just open one m3u list
	loadM3UDir(file);
	m3u = true;
	return; 
      }
    };
    
    String playlistName () {
      // Gives the selected iTunes list name only when selectedPlayist indexes TempiTunesPlayLists;
      // in m3u mode it gives the opened file's or directory's name; otherwise null.
      if (iTunes == true && selectedPlayist < TempiTunesPlayLists.size() && TempiTunesPlayLists.size() > selectedPlayist)
	return TempiTunesPlayLists.get(selectedPlayist).name;
      if (m3u == true)
	return file.getName();
      
      return null;
    }
    
    /**
     * Works in two phases: collect raw playlists and tracks from the plist, then build one
     * iTunesPlaylist per raw playlist by matching track ids. An early return (no dict, playlists
     * array or tracks dict) skips the join, so m_vPlaylists stays empty; a parse or I/O error is
     * only logged, and the join still runs on whatever was collected.
     */
    void getiTunesPlaylists (File file1) {
      m_modifyTime = file1.lastModified();
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // trying to get a new DOM document builder instance
      DocumentBuilder db=null;
      try {
	// no external entities in the library file
	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	dbf.setExpandEntityReferences(false);
	db = dbf.newDocumentBuilder();
      
      // trying to parse the XML file
      try {
	db.setEntityResolver (new DoctypeResolve ());
	Document doc=db.parse (file1);
	doc.getDocumentElement ().normalize ();
	
	// get plist
	Node child = null;
	NodeList nl = doc.getDocumentElement ().getChildNodes();
	// Keeps the last "dict" child of the root; its children alternate between key nodes and value
	// nodes.
	for (int i = 0; i < nl.getLength(); i++) {
	  if (nl.item(i).getNodeName().compareTo("dict") == 0) {
	    child = nl.item(i);
	  }
	}
	if (child == null) 
	  return ;
	child = child.getFirstChild();
	Node playLists = null;
	Node songs = null;
	boolean bplaylists = false;
	boolean btracks = false;
	
	// A "Tracks" or "Playlists" key arms a flag, and the next "dict" or "array" sibling
	// respectively is taken as its value; the flag is then cleared so later nodes of the same kind
	// are not taken.
	for (; child != null ; child = child.getNextSibling()) {
	  if (child.getNodeName().compareTo("key") == 0 && child.getTextContent().compareTo("Tracks") == 0) {
	    btracks = true;
	  }
	  if (child.getNodeName().compareTo("key") == 0 && child.getTextContent().compareTo("Playlists") == 0) {
	    bplaylists = true;
	  }
	  if (btracks == true && child.getNodeName().compareTo("dict")==0) {
	    songs = child;
	    btracks = false;
	  }
	  
	  if (bplaylists == true && child.getNodeName().compareTo("array")==0) {
	    playLists =  child;
	    bplaylists = false;
	  }
	}
	
	// playlists
	if (playLists == null) 
	  return ;
	
	NodeList playlistNodes = playLists.getChildNodes();
	
	for (int i = 0; i < playlistNodes.getLength(); i++) {
	  
	  // Whitespace text nodes between elements are skipped; every other child is treated as one
	  // playlist.
	  if (playlistNodes.item(i).getNodeName().compareTo("#text") != 0) {
	    TempiTunesPlayList tempPlaylist = new TempiTunesPlayList(playlistNodes.item(i));
	    TempiTunesPlayLists.add(tempPlaylist);
	  }
	  
	}
	// songs
	if (songs == null) 
	  return ;
	NodeList trackNodes = songs.getChildNodes();
	for (int i = 0; i < trackNodes.getLength(); i++) {
	  // The tracks dict pairs each key element with a dict value, so only the value nodes become
	  // tracks.
	  if (trackNodes.item(i).getNodeName().compareTo("#text") != 0 && trackNodes.item(i).getNodeName().compareTo("key")!= 0) {
	    // iterate track and put add info to list
	    iTunesMp3 track = new iTunesMp3(trackNodes.item(i));
	    try {
	      URI uri = new URI(track.path); 
	      if (track.path.indexOf("http://") == -1)
		track.path = uri.getPath();
	      
	      iTunesMp3s.add (track);
	    } catch (URISyntaxException e) {
	      MP3_RTP_Streamer.S_out("URI Syntax error", e);
	      
	    }
	  }
	}
	
      } catch (SAXException se) {
	MP3_RTP_Streamer.S_out("SAX error", se);
      }
      catch (IOException ioe) {
	MP3_RTP_Streamer.S_out("IO error", ioe);
      }
      } catch (ParserConfigurationException pce) {
	MP3_RTP_Streamer.S_out("Parser Configuration error", pce);
      }
      
      // Join step: for each playlist track id, all tracks are scanned and each one with a matching
      // id is appended, keeping m_vFiles and m_vFilesInfo index-aligned. Ids with no track are
      // skipped, and the cost grows with playlist entries times tracks.
      for (int j=0; j < TempiTunesPlayLists.size(); j++) {
	TempiTunesPlayList pl = TempiTunesPlayLists.get(j);
	iTunesPlaylist playlist = new iTunesPlaylist (pl.name);
	for (int i = 0; i < pl.trackIDs.size(); i++) {
	  String trackID = pl.trackIDs.get(i);
	  for (int k = 0; k < iTunesMp3s.size(); k++) {
	    iTunesMp3 im = iTunesMp3s.get(k);
	    if (trackID.compareTo(String.valueOf(im.id)) == 0) {
	      Mp3Info fi = new Mp3Info();
	      fi.name = im.name;
	      fi.bit_rate = im.bitrate;
	      fi.path = im.path;
	      fi.title = im.title;
	      fi.song_duration_s = im.duration;
	      playlist.m_vFiles.add(im.path);
	      MP3_RTP_Streamer.S_out ("add:"+im.path, null, 5);
	      playlist.m_vFilesInfo.add(fi);
	    }
	  }
	}
	m_vPlaylists.add(playlist);
      }
    }
    
    /**
     * Returns 0 or -1. A file with a parent is redirected to that directory; a file without one is
     * loaded alone if it ends in .m3u or .pls; a directory has all its .m3u and .pls entries
     * loaded in listFiles order. A path that is neither a file nor a directory, such as a missing
     * one, gives -1.
     */
    int loadM3UDir(File file)  {
      
      if (file.isDirectory()) {
	dirPath = file.getPath();
      } else if (file.isFile()) {
	File dir = file.getParentFile();
	if (dir!=null)	return loadM3UDir(dir);
	else {
	  if (file.getName().indexOf(".m3u") == file.getName ().length()-4) {
	    // m3u format
	    M3uPlaylist playlist = new M3uPlaylist(file.getName ());
	    playlist.LoadPlaylistFile(file.getPath());
	    m_vPlaylists.add (playlist);
	  } else if (file.getName().indexOf(".pls") == file.getName ().length()-4) {
	    // pls format
	    M3uPlaylist playlist = null;
	    PlsFormat pls = new PlsFormat ();
	    pls.load (file.getPath());
	    playlist = new M3uPlaylist(file.getName());
	    playlist.LoadPlaylistFile(pls.files);
	    m_vPlaylists.add (playlist);
	  }
	}
	return 0;
      }  else {
	return -1;
      }
      
      
      // Reached only for directories, because every other case has returned above.
      File filelist[] = file.listFiles();
      
      // An empty or unreadable directory returns -1 before the mode flags are set.
      if (filelist == null || filelist.length == 0)
	return -1;
      m3u = true;
      iTunes = false;
      for (int i = 0; i < filelist.length; i++) {
	M3uPlaylist playlist = null;
	if (filelist[i].getName().indexOf(".m3u") == filelist[i].getName ().length()-4) {
	  // m3u format
	  playlist = new M3uPlaylist(filelist[i].getName ());
	  playlist.LoadPlaylistFile(filelist[i].getPath());
	  m_vPlaylists.add (playlist);
	} else if (filelist[i].getName().indexOf(".pls") == filelist[i].getName ().length()-4) {
	  // pls format
	  PlsFormat pls = new PlsFormat ();
	  pls.load (filelist[i].getPath());
	  playlist = new M3uPlaylist(filelist[i].getName());
	  playlist.LoadPlaylistFile(pls.files);
	  m_vPlaylists.add (playlist);
	}
      }
      return 0;
    }
    
    boolean isEmpty () {
      if (m_vPlaylists.isEmpty () == false)
	return false;
      return true;
    }
    
    
  }
