import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * Reads a .pls as a Properties file into files, in File1..FileN order. Returns 0 on success, -1
 * for a malformed URL, -2 if opening fails, and -3 if reading fails or the count is not a number.
 */
public class PlsFormat {
    Vector<String> files = new Vector<String> ();
    PlsFormat () {
    }
    
    int load (String path) {
      InputStream in = null;
      URL url;
      if (path.indexOf("http://") == 0) {
	
	try {
	  url = new URL(path);
	} catch (MalformedURLException e) {
	  MP3_RTP_Streamer.S_out("Malformed URL error", e);
	  return -1;
	}
	
	try {
	  in = url.openStream();
	} catch (IOException ioe) {
	  
	  MP3_RTP_Streamer.S_out("IO URL error", ioe);
	  return -2;
	}
      } else {
	File inFile = new File (path);
	try {
	  in = new FileInputStream(inFile);
	} catch (FileNotFoundException e) {
	  MP3_RTP_Streamer.S_out("PLS error", e);
	  return -2;
	}
      }
      
      Properties pls = new Properties();
      try {
	pls.load(in);
	int len;
	// Properties keys are case-sensitive, so both spellings are tried, and the lowercase one wins
	// when both exist; with neither, one entry is assumed.
	String number1 = pls.getProperty("NumberOfEntries");
	String number2 = pls.getProperty("numberofentries");
	
	String number_str = null; 
	if (number1 != null) 
	  number_str = number1;
	if (number2 != null)
	  number_str = number2;
	
	if (number_str == null) 
	  number_str = "1";
	
	len = Integer.parseInt(number_str);
	// Missing FileN keys are skipped, so a count of 3 with File2 absent adds two entries. Results
	// are appended, so a second load on the same object accumulates.
	for (int i = 0; i < len; i++) {
	  String file = pls.getProperty("File" + (i + 1));
	  if (file != null) 
	    files.add (file);
	}
      } catch (IOException | NumberFormatException e) {
	MP3_RTP_Streamer.S_out("PLS IO error", e);
	return -3;
      } finally {
	try {
	  in.close();
	} catch (IOException e) {
	}
      }
      return 0;
    }
    
  }
