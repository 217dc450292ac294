/*
 * Runs as a thread that copies a network stream into a RingInputStream, at most 4 KiB per pass.
 * When metadata_interval is positive, it removes the metadata blocks that follow every
 * metadata_interval audio bytes and keeps the latest StreamTitle for get_title. Each pass of run
 * checks the ring's fill level and waits while the ring is nearly full. It then reads either audio
 * or the next piece of a metadata block, and read_before_meta, read_metalen and metalen carry its
 * position across passes. Every exit from the loop flags the ring for reconnect and releases it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

class RingInputStreamConnector extends Thread
{
	public 			String		channel_name 	= "-";
	public 			RingInputStream	ris 		= null;
	InputStream		is 		= null;

	public 			boolean		destroyThread 	=  false; 

	int			low_threshold  	= 0;
	int			start_threshold = 0;
	int			full_threshold 	= 0;

	byte[]			tmp		= new byte[5 * 1000];
	/**
	 * Number of audio bytes between metadata blocks; read_before_meta counts the audio bytes read
	 * since the last block.
	 */
	int			metadata_interval 	= 0;
	int 			read_before_meta 	= 0;
	boolean			parse_meta		= false;
	/**
	 * True once a block's length byte has been consumed but its body not yet; metalen then holds
	 * the body length in bytes.
	 */
	boolean			read_metalen		= false;
	int			metalen			= 0;

	/**
	 * Stays null until a block containing StreamTitle is parsed; last_read is the millisecond time
	 * of the last poll that found data, 0 before the idle timer starts.
	 */
	String			stream_title 	= null;
	long			last_read	= 0;

	RingInputStreamConnector(int buffer_size, InputStream is, int metadata_interval, String channel_name)
	{
		super();

		ris  = new RingInputStream(buffer_size, channel_name);

		this.is = is;

		this.metadata_interval	= metadata_interval;
		if(metadata_interval > 0)
		{
			parse_meta		= true;
		}

		this.channel_name = channel_name;

		MP3_RTP_Streamer.S_out("["+ this.channel_name + "] buf.length="+ris.buf.length, null, 7);

		// Low level is 5% of capacity with a 4096-byte floor: 100000 gives 5000, while 40000 gives
		// 2000 and is raised to 4096.
		low_threshold = ris.buf.length / 20;

		/* allows to correct the size of buffering */
		if(low_threshold < (1024 * 4)) low_threshold = (1024 * 4);

		MP3_RTP_Streamer.S_out("["+ this.channel_name + "] constant p10="+low_threshold, null, 7);

		// Start is 85% of capacity and full is 98%.
		start_threshold = (int)( ris.buf.length / 10.0 * 8.5);
		MP3_RTP_Streamer.S_out("["+ this.channel_name + "] constant p30="+start_threshold, null, 7);

		full_threshold  = (int)( ris.buf.length / 10.0 * 9.8);
		MP3_RTP_Streamer.S_out("["+ this.channel_name + "] constant p90="+full_threshold, null, 7);
	}

	public String get_title() { return stream_title; }

	/**
	 * Hex dump of len bytes, 16 per logged line, with '..' before every fourth byte and the bytes
	 * as default-charset characters after '.|.'.
	 */
	public void print_buffer(byte buf[], int len)
	{
		int 		i;
		String		str 	= "";
		String 		strS 	= "";
		int		cnt	=0;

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
					MP3_RTP_Streamer.S_out("["+ channel_name + "] "+str.concat(strS), null, 9);
					str = "";
					strS = "";
				}
			}

		str = str.concat(" | ");
		MP3_RTP_Streamer.S_out("["+ channel_name + "] "+str.concat(strS), null, 9);
	}

	/**
	 * Clearing the reference makes a second call do nothing and makes run stop at its null check.
	 */
	public void freeRingBuffer()
	{
		if(ris != null)
		{
			ris.destroy();
			ris	= null;
		}
	}

	public void run()
	{
		int in_available	= 0;
		int wait_time		= 0;

		while( destroyThread == false )
		{
			if(ris          == null)               break;

			// The fill level is sampled once per pass and used for the start, low and full checks
			// below.
			in_available = ris.available(); 
			
			// Playback counts as started only above start_threshold, so the underrun check cannot
			// fire while the ring first fills.
			if(ris.started  == false && in_available > start_threshold)
			{
				ris.started = true;
			}
			
			// After start, an underrun drops the ring, closes the source and stops the thread
			// instead of waiting for a refill.
			if(ris          != null && 
			   ris.started  == true && 
			   in_available < low_threshold)
			{
				MP3_RTP_Streamer.S_out("["+ channel_name + "] low ring buffer (" + in_available + "), reconnect...", null);
				ris.need_reconnect 	= true;
				ris.started 		= false;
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
			
			if(ris == null || in_available >= full_threshold)
			{
                    // Sleep grows with fill: 99000 of 100000 bytes gives 0.99 * 10 = 9 ms, with a
                    // 5 ms floor.
                    wait_time = (int)(( ris.available() / (float)ris.buf.length) * 10);
                    if(wait_time < 5) wait_time = 5;

                    MP3_RTP_Streamer.S_out("["+ channel_name + "] Buffer is full (" + ris.available() + "). Wait " + wait_time + " ms.", null, 7);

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
                    // With nothing available, the first empty poll starts the idle timer; more
                    // than 5000 ms without data ends the loop with a reconnect request, otherwise
                    // it sleeps 5 ms and polls again.
                    in_available = is.available();
                    
                    if(in_available <= 0) 
						{
							if(last_read==0)
								last_read=System.currentTimeMillis();
							else {
								if(System.currentTimeMillis()-last_read>5000)
									{
										ris.need_reconnect = true;
										break;
									}
							}
							
                        
                                                    //"Sleep" and continue;
                        try
                        {
                            Thread.sleep(5);
                        } 
                        catch (java.lang.InterruptedException e)
                        {
                        }
                        continue;
                    }
					// Data is available, so the idle timer restarts from now.
					last_read=System.currentTimeMillis();
                    /* max read per one time - 4 KiB */
                    if(in_available > (1024 * 4) ) in_available = (1024 * 4);

                    if(parse_meta == true)
                    {
                        // Audio bytes left before the next block, e.g. interval 16000 with 15000
                        // read gives 1000; at 0 or below, the next byte is the block's length
                        // byte.
                        int beforeMeta = metadata_interval - read_before_meta;

                    MP3_RTP_Streamer.S_out("["+ channel_name + "] In stream exis metadata. Before meta read "
                                    + read_before_meta + " bytes; Can read before metadata " + beforeMeta + " bytes.", null, 7);

                        if(beforeMeta <= 0)
                        {
                            if(read_metalen == false)
                            {
                                int n = is.read(tmp, 0, 1);
                                if(n <= 0) 
                                {
                                    ris.need_reconnect = true;
                                    break;
                                }
                                read_metalen = true;
                                // The length byte counts 16-byte units, so 3 means 48 bytes and
                                // the largest value, 255, means 4080, which fits tmp and the 4096
                                // read cap.
                                metalen = tmp[0] & 0xff;
                                metalen = (metalen << 4);

                                // If the body is not all available yet the pass waits;
                                // read_metalen stays true, so the next pass goes straight to the
                                // body instead of reading another length byte.
                                if( (in_available - 1) < metalen )
                                {
                MP3_RTP_Streamer.S_out("["+ channel_name + "] In stream not contain all metadata. Wait...", null, 7);

                                        //readed length byte and continue
                                        try
                                        {
                                            Thread.sleep(5);
                                        } 
                                        catch (java.lang.InterruptedException e)
                                        {
                                        }
                                        continue;
                                }
                            }
                            if(read_metalen == true && metalen > 0)
                            {
                                // A block split over packets is read once all of it is there.
                                if(in_available < metalen)
                                {
                                        try
                                        {
                                            Thread.sleep(5);
                                        } 
                                        catch (java.lang.InterruptedException e)
                                        {
                                        }
                                        continue;
                                }
                                //readed length bytes
                                int n = is.read(tmp, 0, metalen);
                                if(n <= 0) 
                                {
                                    ris.need_reconnect = true;
                                    break;
                                }

                                // Metadata is decoded with the default charset and never written
                                // to the ring, so only audio reaches it.
                                String mtd   = new String(tmp, 0, n);
                                int iStrPos  = -1;
                                int iStrPosEnd = -1;

                                MP3_RTP_Streamer.S_out("["+ channel_name + "] Read metadata '"+mtd+"';", null, 7);

                                // The title is the text between StreamTitle=' (13 characters) and
                                // the next ';, e.g. StreamTitle='Song'; gives Song; without a
                                // closing '; the previous title is kept.
                                iStrPos = mtd.indexOf("StreamTitle='");
                                if(iStrPos >= 0)
                                {
                                    iStrPosEnd = mtd.indexOf("';", iStrPos);
                                    if(iStrPosEnd > iStrPos)
                                    {
                                        stream_title = mtd.substring(iStrPos + 13, iStrPosEnd);
                                    }
                                    MP3_RTP_Streamer.S_out("["+ channel_name + "] StreamTitle is '"+stream_title+"';", null, 2);
                                }
                            }
                            else
                                {
                                        //readed NULL metadata
                                        MP3_RTP_Streamer.S_out("["+ channel_name + "] Read NULL metadata.", null, 7);
                                }
                            // Whether the block had a body or a zero length byte, the audio count
                            // restarts for the next interval.
                            read_metalen = false;
                            read_before_meta 	= 0;
                            continue;
                        }

                        // Audio reads stop exactly at the block boundary, so the length byte is
                        // never copied into the ring.
                        if(in_available > beforeMeta) in_available = beforeMeta;			
                    }

                    MP3_RTP_Streamer.S_out("["+ channel_name + "] Ring buffer["+ris.buf.length+"] have "+ris.available()+" bytes.", null, 7);

                    // Four bytes of the ring are kept free; if no room remains the pass sleeps and
                    // retries.
                    if( in_available > (ris.free_in_buf()  -4) )                
                        in_available= (ris.free_in_buf()  -4);

                    MP3_RTP_Streamer.S_out("["+ channel_name + "] We can read " + in_available +" bytes in Ring buffer;", null, 7);

                    if (in_available <= 0) 
                    {
                            //"Sleep" and continue;
                            try
                            {
                                Thread.sleep(5);
                            } 
                            catch (java.lang.InterruptedException e)
                            {
                            }
                            continue;
                    }

					int n = is.read(tmp, 0, in_available);
					
					if(n > 0) 
                    {                                    
                        // Only audio bytes advance read_before_meta, which keeps it aligned with
                        // the next block boundary.
                        read_before_meta += n;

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
                    	ris.need_reconnect = true;
                
			} catch(SocketTimeoutException e) {
				// A socket read timeout just retries the pass, while other I/O errors flag a
				// reconnect and end the thread.
				continue;
			}catch(NullPointerException e) {
						}
			catch(IOException e)
			{
				if(ris!=null) ris.need_reconnect = true;

				MP3_RTP_Streamer.S_out("["+ channel_name + "] warning: possible need reconnect", e);
			}
			break;
		}

		// Every exit path ends here: the reconnect flag is set, the thread is marked stopped and
		// the ring is released.
		if(ris!=null) ris.need_reconnect = true;
		destroyThread = true;

		freeRingBuffer();
	}
}
