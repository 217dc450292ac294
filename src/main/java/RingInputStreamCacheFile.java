/*
 * Runs as a thread that copies bytes from an InputStream into a RingInputStream, at most 4 KiB per
 * pass, and pauses while the ring is nearly full. Each pass of run checks the ring's fill level,
 * then reads what the source reports available. A replacement source can be queued with
 * setNewInStream or open_file. Every exit from the loop flags the ring for reconnect and releases
 * it.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class RingInputStreamCacheFile extends Thread
{
	public 		String		channel_name 	= "-";
	public 		RingInputStream	ris 		= null;
	InputStream	is 		= null;
	InputStream	new_is 		= null;
	public 		boolean		destroyThread 	=  false; 

	/**
	 * Byte fill levels of the ring: after start, falling below low_threshold forces a reconnect;
	 * passing start_threshold marks the ring started; reaching full_threshold pauses reading.
	 */
	int			low_threshold  	= 0;
	int			start_threshold = 0;
	int			full_threshold 	= 0;

	byte[]		tmp		= new byte[5 * 1000];
	/**
	 * Millisecond time of the last poll that found data; 0 means the 5-second idle timer has not
	 * started yet.
	 */
	long		last_read	= 0;
    public boolean EOF=true;

	

	RingInputStreamCacheFile(int buffer_size, InputStream is, String channel_name)
	{
		super();

		ris  = new RingInputStream(buffer_size, channel_name);

		this.is = is;

		this.channel_name = channel_name;

		MP3_RTP_Streamer.S_out("["+ this.channel_name + "] buf.length="+ris.buf.length, null, 2);

		/* allows to correct the size of buffering */
		if(low_threshold < (1024 * 4)) low_threshold = (1024 * 4);

		// low_threshold is still 0 when the floor above runs, so in this class it is always 4096
		// bytes.
		MP3_RTP_Streamer.S_out("["+ this.channel_name + "] constant p10="+low_threshold, null, 2);

		// Start is 85% of capacity and full is 98%, e.g. a 100000-byte ring gives 85000 and 98000.
		start_threshold = (int)( ris.buf.length / 10.0 * 8.5);
		MP3_RTP_Streamer.S_out("["+ this.channel_name + "] constant p30="+start_threshold, null, 2);

		full_threshold  = (int)( ris.buf.length / 10.0 * 9.8);
		MP3_RTP_Streamer.S_out("["+ this.channel_name + "] constant p90="+full_threshold, null, 2);
	}

	/**
	 * Logs len bytes as a hex dump, 16 per line, with '..' before every fourth byte (cnt & 3 == 0)
	 * and the bytes as default-charset characters after '.|.'.
	 */
	public void print_buffer(byte buf[], int len)
	{
		int 	i;
		String 	str 	= "";
		String 	strS 	= "";
		int	cnt=0;

		for(i=0; i<len; i++)
		{
			cnt++;
			if( (cnt & (0x4-1)) == 0 )
				str = str.concat("..");
			else
				str = str.concat(".");

			str = str.concat( Mp3File.HexByte(buf[i]) );
			strS= strS.concat( new String(buf, i, 1) );

		    if( (cnt & (0x10-1)) == 0 )
				{
					str = str.concat(".|.");

					MP3_RTP_Streamer.S_out("["+ channel_name + "] "+str.concat(strS), null, 3);


					str = "";
					strS= "";		
				}
			}
			str = str.concat(" | ");
		MP3_RTP_Streamer.S_out("["+ channel_name + "] "+str.concat(strS), null, 3);
	}

	/**
	 * Clearing the reference makes a second call do nothing and makes run stop at its null check.
	 */
	public void freeRingBuffer()
	{
		if(ris != null)
		{
			ris.destroy();
			ris		= null;
		}
	}


	/**
	 * run switches to the queued stream only when the current one reports no bytes available,
	 * closing the old one first.
	 */
	public void setNewInStream(InputStream in)
	{
		MP3_RTP_Streamer.S_out("["+ channel_name + "] call setNewInStream.", null, 7);
		new_is		= in;
	}

	/**
	 * Returns false and queues nothing if the file is missing or cannot be opened.
	 */
	public boolean open_file(String filename)
	{
		MP3_RTP_Streamer.S_out("["+ channel_name + "] Open file '" + filename + "'", null, 7);
		File fl = new File(filename);
		if(!fl.exists())
		{
			MP3_RTP_Streamer.S_out("["+ channel_name + "] File " + fl.getPath() + " not found! Skipped.", null);
			return false;
		}

		try
		{
			new_is	= new FileInputStream(fl);
			EOF	= false;
		}
		catch (FileNotFoundException e)
		{
			MP3_RTP_Streamer.S_out("["+ channel_name + "] InputFileStream is not opened", e);
			return false;
		}
		return true;
	}


	public void run()
	{
		int in_available=0;
		int wait_time=0;

		while( !destroyThread )
		{
			if(ris == null) break;
			
			// Playback counts as started only above start_threshold, so the low-level check below
			// cannot fire while the ring first fills.
			if(ris.started == false && ris.available() > start_threshold)
			{
				ris.started = true;
			}
			
			// After start, an underrun drops the ring, closes the source and stops the thread
			// instead of waiting for a refill.
			if(ris!=null && ris.started == true && ris.available() < low_threshold)
			{
				MP3_RTP_Streamer.S_out("["+ channel_name + "] low ring buffer (" + ris.available() + "), reconnect...", null);

				ris.need_reconnect = true;
				ris.started 	= false;
				ris.drop();
				try{ is.close(); } catch(IOException e){}

				destroyThread = true;
				break;
			}

			if(ris!=null && ris.need_reconnect == true)
			{
				ris.drop();
				try{ is.close(); } catch(IOException e){}

				break;
			}
			
			if(ris!= null && ris.available() >= full_threshold)
			{
					wait_time = 0;
					try
					{
						// Sleep grows with fill: 99000 of 100000 bytes gives 0.99 * 10 = 9 ms,
						// with a 5 ms floor.
						wait_time = (int)(( ris.available() / (float)ris.buf.length) * 10);
						if(wait_time < 5) wait_time = 5;

						MP3_RTP_Streamer.S_out("["+ channel_name + "] Buffer is full (" + ris.available() + "). Wait " + wait_time + " ms.", null, 7);
					}catch(NullPointerException e){}

					try
					{
						Thread.sleep(wait_time);
					} 
					catch (java.lang.InterruptedException e)
					{
					}
					continue;
			}

			try
			{
				// The swap waits until the current source is empty, so its buffered bytes are read
				// first.
				in_available = is.available();

				//do change source
				if(new_is != null && in_available <= 0)
				{
					MP3_RTP_Streamer.S_out("["+ channel_name + "] RingInputStreamCacheFile: Input stream is changed.", null, 5);

					is.close();
					is 		= new_is;
					new_is 	= null;

					in_available=is.available();
				}

				if(in_available > 0)
				{
                    EOF=false;
					last_read=System.currentTimeMillis();

					if(in_available > (1024 * 4) ) in_available = (1024 * 4);
					
					MP3_RTP_Streamer.S_out("["+ channel_name + "] Ring buffer["+ris.buf.length+"] have "+ris.available()+" bytes.", null, 7);

					// Four bytes of the ring are kept free; if no room remains the pass is
					// retried.
					if( in_available > (ris.free_in_buf()  -4) )
						in_available= (ris.free_in_buf()  -4);

					MP3_RTP_Streamer.S_out("["+ channel_name + "] We can read " + in_available +" bytes in Ring buffer;", null, 7);
					if(in_available <= 0) continue;

					int n = is.read(tmp, 0, in_available);

					if(n > 0)
					{
						MP3_RTP_Streamer.S_out("["+ channel_name + "] readed "+n+" bytes.", null, 7);
						
						ris.write(tmp, 0, n);

						ris.need_reconnect = false;

						try
						{
							Thread.sleep(5);
						} 
						catch (java.lang.InterruptedException e)
						{
						}
						continue;
					}
					else 
					{
                       // A read returning 0 or -1 ends the thread through the break below.
                       EOF=true;
                    }
				} else {
					EOF=true;
					// The first empty poll starts the idle timer; after more than 5000 ms without
					// data the loop ends with a reconnect request.
					if(last_read==0) {
						last_read=System.currentTimeMillis();
						continue;
					}
					if(System.currentTimeMillis()-last_read>5000)
						ris.need_reconnect=true;
					else continue;
				}

			}catch(NullPointerException e){}
			catch(IOException e)
			{
				if(ris!=null) ris.need_reconnect = true;

				MP3_RTP_Streamer.S_out("["+ channel_name + "] warning: possible need reconnect", e);
			}
			break;
		}

		if(ris!=null) ris.need_reconnect = true;
		destroyThread = true;

		freeRingBuffer();
	}
}
