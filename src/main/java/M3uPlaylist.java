/*
 * Loads an M3U playlist into the inherited file list, the per-file Mp3Info list and the total
 * duration in seconds. The file is read whole and split into lines. Comment and blank lines are
 * skipped, and a path that does not exist is retried relative to the playlist's folder. The two
 * lists are filled in step, so index i in each refers to the same entry, even when no Mp3Info
 * could be read.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

class M3uPlaylist  extends PlayList{
	
	long modificationTime = 0;
	//------------------------------------------------------------------------------
	public M3uPlaylist(String playlistName) {		
		super(playlistName);
		// Per File.lastModified, this is 0 if the file does not exist.
		modificationTime = new File(playlistName).lastModified();
		isM3uPlaylist = true;
	};
	//----------------------------------------------------------------------
	public boolean compareName(String name){
		// The match is exact and case-sensitive.
		if (m_playlistName.compareTo(name) == 0)
			return true;
		else
			return false;
	}	
    //---------------------------------------	
	int LoadPlaylistFile(String sAbsoluteFileName)
	{   
		final String CR_w = "\r";      //byte - windows end of the line	
        
		int length;
		byte[]  byte_buff;
		
		String path=null;
		String PlayListString = null;

    	File f = new File(sAbsoluteFileName);
        try (FileInputStream fis = new FileInputStream(f)) {
			length = (int)f.length();
			// The whole file goes into one buffer of the file's length and becomes a String in the
			// platform default charset.
			byte_buff = new byte[length];
            try {
				fis.read(byte_buff);
			} catch (IOException e) {
	    		MP3_RTP_Streamer.S_out("playlist read error",e);
	    		return -1;
			}
			
			if (byte_buff != null){
				m_vFiles.clear();
				m_vFilesInfo.clear();
				// Reloading replaces the previous contents rather than appending.
				playlistDuration = 0;
				
				PlayListString = new String(byte_buff); 	
				
				// Removing every \r lets CRLF files split on \n alone.
				PlayListString = PlayListString.replaceAll(CR_w,"");
				
				String[] SplittedString = PlayListString.split("\n");
		        for(int i=0; i < SplittedString.length ; i++)
		        {
		            // Skips empty lines, lines starting with a control character and # comment or
		            // directive lines.
		            if((SplittedString[i].length()>0) &&  (SplittedString[i].charAt(0) >= ' ') && (SplittedString[i].charAt(0) != '#')) { //Not comment line
		            	path = SplittedString[i]; 
		            	MP3_RTP_Streamer.S_out("playlist path:"+path,null);
		            	    
		            	//-----  check exist:
		            	File cur_file = new File(path); 
		            	// A missing path is tried again under the playlist's parent folder (or
		            	// under the playlist path itself if that is a directory). If that also
		            	// fails, the original text is kept.
		            	if(!cur_file.exists()){
		            		//--- path is not exist. it is relative path ? ---			            		
		            		String new_path = null;
		            		if (f.isDirectory()){//playlist is a directory. add directone name
		            			new_path = f.getAbsolutePath() + File.separator + path;
		            		}else{
		                		//--- ?make new physical path ?----			            		
		            			new_path = f.getParent() + File.separator + path;
		            		}	            		
			            	MP3_RTP_Streamer.S_out("not exist ! probe path:"+new_path,null);
			            	cur_file = new File(new_path);  
			            	if(cur_file.exists()){
			            		path = new_path; //replace to new path			            		
			            	}
		            	}		        	  
		            	m_vFiles.add(path);
		            	
		            	//----------- add new MP3 informatio
		            	Mp3Info mp3Info = Mp3File.getMp3Info(path); 
		            	m_vFilesInfo.add(mp3Info);  
		            	if (mp3Info != null){
		            		playlistDuration = playlistDuration + mp3Info.song_duration_s;
		            	}		            	
		            }
		        }
			}				
        } catch (FileNotFoundException e) {
			MP3_RTP_Streamer.S_out("playlist is not found",e);
			// The return codes are 0 for success, -2 if the playlist file is missing and -1 on a
			// read error.
			return -2;
		} catch (IOException e) {
			MP3_RTP_Streamer.S_out("playlist read error",e);
			return -1;
		}							
        return 0;
	}
	//---------------------------------------	
	int LoadPlaylistFile(Vector <String> filelist)
	{   
		// Unlike the file overload, this appends to the existing lists and adds to
		// playlistDuration without clearing them first.
		for(int i=0; i < filelist .size() ; i++){ 			
			//----------- add new MP3 playlist
			String path = filelist.get(i);
			m_vFiles.add(path);			
			Mp3Info mp3Info = Mp3File.getMp3Info(path); 
        	m_vFilesInfo.add(mp3Info);			
        	if (mp3Info != null){
        		playlistDuration = playlistDuration + mp3Info.song_duration_s;
        	}										  
		}
        return 0;
	}

}
