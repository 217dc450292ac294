/*
 * Streams MP3 frames from a playlist as RTP packets over UDP to the channel's multicast address
 * and port, with one thread for each channel. The constructor opens a datagram socket and starts
 * the thread. run then loops: it checks a daily or weekly start/stop window, turns the flags set
 * by actionStart, actionStop, actionPause and actionResume into playback, and paces each frame
 * against the nanosecond clock. generateRtpPacket wraps the current frame in an RTP header, while
 * NextSong and PrevSong move through the playlist. A separate packet carrying the song title goes
 * out whenever more than 2000 ms have passed since the last one.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Random;

/**
 * one channel stream class
 */
class MusicChannel extends Thread {
	public ChannelSetings settings = null;

	
	DatagramSocket	socket = null;
	String cur_filename = null;
	Mp3File file = null;
	/**
	 * Index of the next frame to read; it is also copied, cut to a short, into the RTP sequence
	 * number.
	 */
	int	 frameIndex=0;
	long timeSend=0;
	long currentTime=0;
	long frameTimeUs=0;
	long samplerate=0;
	int  ssrc=0;
	/**
	 * RTP timestamp, built by adding each sent frame's d90hz value.
	 */
	int	timestmp=0;
	/**
	 * Running sum of frameTimeUs for the frames sent since nsreference, in microseconds; this is
	 * the pacing target.
	 */
	long frametime=0;
	long nsreference=System.nanoTime();
	boolean flag_first_frame=true;
	long l,delta_l=0;
	long time2;
	long time1;
	public PlayList m_playlist = null;
	int sentSize=0;
	
	/**
	 * Any nonzero value is also read as a millisecond time at send: once 120000 ms have passed
	 * since it, the send is skipped, so the value 1 blocks every send.
	 */
	public volatile long BARP_confirm = 0;//=1 не запускаем канал  
	public volatile boolean BARP_stream_send = true;//если фалс то канал не передает данные в сеть
	
	/**
	 * Millisecond time of the last title packet.
	 */
	long send_title_time = 0;
	
	/**
	 * run checks this at the top of each pass, then closes the file and socket, sets
	 * channel_destroyed and ends.
	 */
	volatile boolean destroyThread = false;
	public boolean channel_destroyed = false;

	
	/**
	 * Set when a frame header reports ok == -3; run reads it when no packet came back and stops
	 * the input reader.
	 */
	private boolean isIncorrectFrame = false;
	
	public PlayList getPlaylist(){
		return m_playlist;
	}
	//работа с пакетом
	void reset(){
	// Restarts timing and the RTP timestamp so the next frame begins a new pacing run; frameIndex
	// and sentSize are left as they are.
	timeSend=0;
	currentTime=0;
	 frameTimeUs=0;
	 samplerate=0;
	 ssrc=0;
	 timestmp=0;
	 frametime=0;
	 flag_first_frame=true;
	 // The clock-seeded random value becomes the SSRC in every following header, so each reset
	 // gives a new one.
	 Random rand = new Random();
	 rand.setSeed(System.currentTimeMillis());
	 ssrc=rand.nextInt();
	 nsreference=System.nanoTime();
	 delta_l = 0;
	}
	boolean firstPacket = false;
	/**
	 * A null from nextFile means the playlist ended; the stop reason "by playlist end" keeps the
	 * schedule in run from restarting the channel. On success the caller still has to hand
	 * cur_filename to the file.
	 */
	void NextSong(){
		cur_filename = m_playlist.nextFile(settings.repeat);
      if(cur_filename==null) {
    	  actionStop();
    	  setReason("by playlist end");
    	  return;
      }
      sentSize = 0;
      MP3_RTP_Streamer.grid_update();
	}
	/**
	 * A null from prevFile only restarts the channel; otherwise the previous entry is loaded and
	 * timing restarts.
	 */
	void PrevSong(){
		firstPacket=false;
		String s = m_playlist.prevFile(settings.repeat);
		if(s == null){
			actionStart();
			return;
		}
      	// A stopped channel has no file; it opens the entry when it starts again.
      	if(file != null) file.setFileName(s);
      	reset();
      	sentSize = 0;
      	MP3_RTP_Streamer.grid_update();
	}
	void skipAllIncorrectFrames(){
		int j = 0;

		
		// Calls getFrame and getFrameInfo at frameIndex while the header reports -3, stopping once
		// getFrame returns null; j counts the calls and is logged.
		MP3_RTP_Streamer.S_out("["+settings.nameCh+"] Skip all incorrect frames...",null,2);
		
		    if(file.getFrame(frameIndex)==null){
	    	    isIncorrectFrame = false;  
		    	return;
		    }
			
			Mp3FrameHeader frame = file.getFrameInfo(frameIndex);
			
			if(frame.ok == -3){
				while(frame.ok == -3){
					
					j++;
					if(file.getFrame(frameIndex)==null) break;
					frame = file.getFrameInfo(frameIndex);
				}
				
			}
		MP3_RTP_Streamer.S_out("["+settings.nameCh+"] "+(j)+" frames is skipped...",null,2);
		isIncorrectFrame = false;  
	}
	
	/**
	 * packet generator
	 * @return packet
	 */
	byte[] generateRtpPacket()
	{
		
	    /* create an RTPpacket object containing the frame */
	    RTPHeader packet_header = new RTPHeader();
	 
	    byte[] frame = file.getFrame(frameIndex);
		
	 	// For a stream source, a missing frame restarts the channel by stopping and then starting
	 	// it; either way run receives null.
	 	if(frame == null){
	 		if(file.isStream){
	 			MP3_RTP_Streamer.S_out("["+settings.nameCh+"] restart channel", null);
	 			actionStop();
		 		actionStart();
	 		}
	 		MP3_RTP_Streamer.S_out("["+settings.nameCh+"] generateRtpPacket: mp3frame is null.", null);
		 	    return null;
	 		
	 		
	 	}
	 	
	 	// The next entry is queued with setNextFile while the current frame is still sent; if the
	 	// playlist has ended, NextSong has already stopped the channel.
	 	if(file.needNextFile()){
	 			NextSong();
		 		if(cur_filename==null) return null;
		 		file.setNextFile(cur_filename);
	 	}
	 	
	    Mp3FrameHeader hd = file.getFrameInfo(frameIndex);
	    
	 	// A nonzero ok rejects the frame; -3 marks it for the incorrect-frame handling in run.
	 	if(hd.ok!=0){
			if(file.errorString.length()>0)
			MP3_RTP_Streamer.S_out("["+settings.nameCh+"] "+file.errorString,null);
				
			if(hd.ok == -3)isIncorrectFrame = true;  
			
	 		return null;
	 	}
	    // The packet is the header followed by exactly iFrameSize frame bytes, so with a 12-byte
	    // header a 417-byte frame gives 429 bytes.
	    byte[] packet_bits = new byte[hd.iFrameSize + packet_header.size()];
		sentSize += hd.iFrameSize;
	    samplerate=hd.iSamplerate;
	    frameTimeUs=hd.iFrameTimeUs;
	    timestmp+=hd.d90hz;
	    packet_header.timestamp = timestmp;
	    // Cutting to a short wraps the sequence, so frameIndex 65536 becomes 0.
	    packet_header.seq=(short) frameIndex;
	    packet_header.ssrc=ssrc;
	    packet_header.fillFirstArray(packet_bits);
	    
	    System.arraycopy(frame, 0, packet_bits, packet_header.size(), hd.iFrameSize);
	   
	    frameIndex++;
	   	// A read error stops the channel, but the packet built from this frame is still returned
	   	// and sent.
	   	if(file.error){
	   		MP3_RTP_Streamer.S_out("["+settings.nameCh+"] "+file.errorString,null);
	   		actionStop();
	   	}
	   	// frametime already includes this frame when run compares against it, so anchoring here
	   	// holds the first packet back for about one frame time.
	   	if(flag_first_frame){
	   		
	   		nsreference=System.nanoTime();
			flag_first_frame=false;
		}
		return packet_bits;
	    
	}
	byte[] generateRtpSongName(){
		String s = file.get_title();
		if(s==null) return null;
		RTPHeader packet_header = new RTPHeader();
	    // getBytes uses the platform default charset.
	    byte[] titleBytes = s.getBytes();
	    byte[] packet_bits = new byte[titleBytes.length+ packet_header.size()+ 4 ];
	    packet_header.timestamp = timestmp;
	    packet_header.seq=0;
	    packet_header.ssrc=ssrc;
	    
	    // Unlike frame packets, the header is filled with the extra value 19.
	    packet_header.fillFirstArray(packet_bits,(short)19);
	   
	    if(titleBytes == null) return null;
	    // The title overwrites the last 4 header bytes and ends with a 0. For a 4-byte title and
	    // an h-byte header, the buffer holds h+8 bytes: title at h-4 to h-1, 0 at h, and zeros
	    // after.
	    int k = packet_header.size()-4;
	    for(int i =0; i < titleBytes.length;i++){
	    	packet_bits[k] = titleBytes[i];
	    	k++;
	    }
	    packet_bits[k] = 0;
	  
		return packet_bits;
	}
	
	/**
	 * create the channel with its playlist and settings and start its thread
	 * @param pl
	 * @param cs
	 */
	MusicChannel(PlayList pl, ChannelSetings cs)
	{
		m_playlist = pl;
		settings = cs;
		// With a BARP socket present, the channel starts blocked: sending is off, but the thread
		// still runs.
		if(MP3_RTP_Streamer.getBARP_Socket() != null){
			BARP_confirm = 1;
			BARP_stream_send = false;
			setReason("(BARP block)");
		}
		
		// Without a playlist the constructor returns early, so no socket is made and the thread
		// never starts.
		if(m_playlist == null){
			BARP_confirm = 1;
			BARP_stream_send = false;
			
			setReason("(channel brocken)");
			return;
		}
		
		
	    //create a UDP socket to send the packets to
	    try{
		    // A socket failure also returns before start, leaving the thread unstarted.
		    socket = new DatagramSocket();
		}
		catch (SocketException e)
		{
		        MP3_RTP_Streamer.S_out("["+settings.nameCh+"] Socket Exception",e);
			return;
		}
	    
		reset();
		
		  if(settings.shufle){
			  pl.shufle();
			  
		  }
		this.start();
	}

	/**
	 * Reloads the current playlist entry into an open file; with no file, run opens one after
	 * actionStart.
	 */
	public void restart_channel(){
		if(file != null) {
			file.setFileName(m_playlist.currentFilePath());
			this.channel_destroyed = false;
		}
		actionStart();
	}
	void setChannelSettings(ChannelSetings cs)
	{
		settings = cs;

	}
	String status = "Stopped";
	String getStatus(){
		// A file error overrides the stored status with "err:".
		if(file != null){
			if(file.error){
				return "err:";
			}
			return status;
		}
		return status;
	}
	String reason = "";
	String getReason(){
		// run compares this text with "by user", "by time" and "by playlist end" to decide whether
		// it may restart the channel by itself.
		if(file != null){
			if(file.error){
				return file.errorString;
			}
			return reason;
		}
		return reason;
	}
	void setReason(String newres){
		reason = newres;
	}
	/**
	 * Each action method sets exactly one of these four flags to true; the channel begins stopped.
	 */
	volatile boolean m_StopAction = true;
	volatile boolean m_StartAction = false;
	volatile boolean m_PauseAction = false;
	volatile boolean m_ResumeAction = false;
	//StopAction
	synchronized void actionStop(){
		status = "Stopped";
		m_StopAction = true;
		m_StartAction = false;
		m_PauseAction = false;
		m_ResumeAction = false;
		reset();
		sentSize = 0;
		// Only the channel's own thread closes its file. A stop from another thread leaves that to
		// the run loop, which may be using the file at this moment.
		if((file != null) && (currentThread() == this)){
			file.close();
			file = null;
		}
		// Stopping sends the playlist back to its first song, shuffled again if shufle is set.
		if(settings.shufle){
			m_playlist.shufle();
	  }
		m_playlist.currentSong = 0;
	}
	synchronized void actionStart(){
		reset();
		// A file closed by an earlier stop reopens at the playlist's current entry.
		if((file != null) && (file.isClosed)){
			 file.setFileName(m_playlist.currentFilePath());
		}
		status = "Play";
		setReason("");
		m_StartAction = true;
		m_StopAction = false;
		m_PauseAction = false;
		m_ResumeAction = false;
		m_playlist.LOG_message(settings.nameCh);
		
	}
	/**
	 * Pause keeps the file open and frameIndex where it was; only a stop closes the file in run.
	 */
	synchronized void actionPause(){
		reset();
		status = "Pause";
		m_StartAction = false;
		m_StopAction = false;
		m_PauseAction = true;
		m_ResumeAction = false;
	}
	synchronized void actionResume(){
		reset();
		status = "Play";
		setReason("");
		m_StartAction = false;
		m_StopAction = false;
		m_PauseAction = false;
		m_ResumeAction = true;
	}
	/**
	 * Only sets the flag; run does the teardown on its next pass, which can be up to a second
	 * while blocked.
	 */
	public void destroyThread(){
		destroyThread = true;
	}
	public InetAddress inetAddressFromStringIP(String _clientIP) throws UnknownHostException{
        return InetAddress.getByName(_clientIP);

}
	/**
	 * channel loop: applies the start/stop schedule and sends the RTP packets
	 */
	@Override
	public void run()
	{
		time1 = System.currentTimeMillis();
		time2 = 0;
		nsreference = System.nanoTime();
		delta_l=0;
	    // When no file exists yet, BARP_stream_send chooses between opening the current entry and
	    // starting, or stopping as blocked.
	    if(file==null)
	    if(BARP_stream_send){
		    file=new Mp3File(settings.nameCh);
	    	    file.setBufferSize(settings.bufferSize);
	    	    file.setFileName(m_playlist.currentFilePath());
	    	    actionStart();
	    	    
	    }else{
	    	actionStop();
    	    setReason("(BARP block)");
	    }
	    
	    while(true){
	    	if(destroyThread){
	    		if(file!=null)file.close();
	    		socket.close();
	    		channel_destroyed = true;
	    		break;
	    	}
	    	// times are in hours, shifted by a day so that intervals crossing midnight compare correctly
	    	Calendar curTime = Calendar.getInstance();
	    	double d = curTime.get(Calendar.HOUR_OF_DAY)+(double)curTime.get(Calendar.MINUTE)/60+24;  
	    		
	    	String []ss1 = settings.start.split("[:]");
	    	String []ss2 = settings.stop.split("[:]");
	    	
	    	
	    	
	    	// settings.start and settings.stop must be hour:minute with integer parts; "22:30"
	    	// gives 22 + 30/60 + 24 = 46.5.
	    	double td1 = Integer.parseInt(ss1[0])+(double)Integer.parseInt(ss1[1])/60+24;
	    	double td2 = Integer.parseInt(ss2[0])+(double)Integer.parseInt(ss2[1])/60+24;
	    	// Calendar counts Sunday as 1, so dw runs from 0 for Sunday to 6 for Saturday.
	    	int dw = curTime.get(Calendar.DAY_OF_WEEK)-1;
	    	
	    	// Both weekdays at -1 select the daily window. Equal start and stop times switch the
	    	// schedule off, leaving control to the action calls.
	    	if((settings.dayOfWeekStart == -1) && (settings.dayOfWeekStop == -1)){
	    	    if(td1 !=  td2){
	    	     // Start later than stop means the interval ends the next day, so stop moves 24
	    	     // hours on, and so does a current time before the start. Example: 22:00 to 02:00
	    	     // gives 46 to 50, and 01:15 gives 49.25.
	    	     if(td1>td2){
	    	    	 td2+=24;
	    	    	 if(d<td1) d+=24;
	    	     }
	    	    	 	if((td1<=d)&&(td2>d)){
	    	    	 		// Inside the window the channel starts unless a user stop or the
	    	    	 		// playlist end caused the last stop.
	    	    	 		if(!m_StartAction && !(getReason().equals("by user")) && !(getReason().equals("by playlist end"))) actionStart();
	    	    	 	}else{	
	    	    	 		if(!m_StopAction)
	    	    	 		{actionStop();
	    	    	 			setReason("by time");
	    	    	 		}
	    	    	 	}
	    	    }
	    	}else{
	    	    // The weekly window adds 24 hours per weekday index. Monday 10:00 gives 58; Monday
	    	    // 08:00 to Friday 18:00 gives 56 to 162, so it plays.
	    	    d+=24*dw;
	    	    td1+=24*settings.dayOfWeekStart;
	    	    td2+=24*settings.dayOfWeekStop;
	    		if(td1 !=  td2){  
	    		  // A stop before the start in the week ends the window in the next week.
	    		  if(td1>td2){
	    			  td2+=24*7;
	    			  if(d<td1) d+=24*7;
	    		  }
	    	    	 	if((td1<=d)&&(td2>d)){
	    	    	 		if(!m_StartAction && !(getReason().equals("by user")) && !(getReason().equals("by playlist end"))) actionStart();
	    	    	 	}else{	
	    	    	 		if(!m_StopAction)
	    	    	 		{actionStop();
	    	    	 			setReason("by time");
	    	    	 		}
	    	    	 	}
	    		}
	    	}
	    	
	    	   
	    	if(m_StopAction || m_PauseAction)
	    	{
	    		// Stop closes the file here, on the channel's own thread.
	    		if(m_StopAction && (file != null)){
	    			file.close();
	    			file = null;
	    		}
	    	    
	    		if(BARP_stream_send){	
                    // While sending is allowed, a stop or pause whose reason is none of the three
                    // listed becomes a start; otherwise a present BARP socket turns sending off.
                    if(!m_StartAction && !(getReason().equals("by user")) && !(getReason().equals("by time")) && !(getReason().equals("by playlist end")) ) 
                    	actionStart();	    	    	 			
					else if(MP3_RTP_Streamer.getBARP_Socket() != null) BARP_stream_send = false;
				
	    			try{
	    				 sleep(10);
	    				}catch(InterruptedException eo){}
	    		 }else
	    			try{
	    				// A blocked channel polls once a second rather than every 10 ms.
	    				sleep(1000);
	    				}catch(InterruptedException eo){}
	    		
	    	    continue;
	    	}else{
	    	  // Playing while blocked is turned into a stop, rechecked every second.
	    	  if(!BARP_stream_send){
	  	    actionStop();
			setReason("(BARP block)");
	  	    try{
	    	sleep(1000);
	    	}catch(InterruptedException eo){}
	  	  continue;	
	  	 }
	    	// The file closed by a stop is reopened here the first time the channel plays again.
	    	if((file == null)&&(m_StartAction)){
	    		file=new Mp3File(settings.nameCh);
	    	    file.setBufferSize(settings.bufferSize);
		    	    if(settings.shufle){
		    	    	m_playlist.shufle();
		    	    	
		    	    }
			    	file.setFileName(m_playlist.currentFilePath());
	    	}
	    	byte[] packet_bits = generateRtpPacket();
	    	
	    	// No packet and no file, for example after a read error stopped the channel, means
	    	// waiting 20 ms and trying again.
	    	if((packet_bits == null)&&(file == null)){
	    		try{
	    			sleep(20);}
	    		catch(InterruptedException ex){
	    			
	    		}
	    		MP3_RTP_Streamer.S_out("["+settings.nameCh+"] Wite for data...");	
	    		continue;
	    	}
	    	if(packet_bits != null);
	    	else{ 
	    		// After an incorrect frame, the input reader is told to end: risc for streams,
	    		// risfc for files. Then the next song is loaded below.
	    		if(isIncorrectFrame || file.isIncorrectFrame){
	    			MP3_RTP_Streamer.S_out("["+settings.nameCh+"] Incorrect Frame, stop input.",null,2);
	    			if(file.isStream){
	    				if(file.risc != null){
	    					file.risc.destroyThread = true;
	    					file.risc = null;
	    					MP3_RTP_Streamer.S_out("["+settings.nameCh+"] Stop input stream.",null,2);
	    				}
	    			}else{
	    				if(file.risfc != null){
	    					file.risfc.destroyThread = true;
	    					file.risfc = null;
	    					MP3_RTP_Streamer.S_out("["+settings.nameCh+"] Stop cache stream.",null,2);
	    				}
	    			}
	    			isIncorrectFrame = false;
	    		}
	    		
	    		// A song change restarts pacing from zero against a new nsreference.
	    		MP3_RTP_Streamer.checkAndUpdateLibrary();
	    		NextSong();
	    		if(cur_filename!=null) 
	    			file.setFileName(cur_filename);
	        	time2 = System.currentTimeMillis();
				time1 = time2;
	        	MP3_RTP_Streamer.grid_update();
	            timeSend = 0;
	            frametime = 0;
	            nsreference=System.nanoTime();
	    		delta_l=0;
	    		// A stop, such as the one at the playlist end, is left as it is.
	    		if(file==null){
	    			
	    			
	    			if(!m_StopAction) actionStart();	
	    		}else 
	    			if(file.isStream){
	    				if(file.risc != null)
	    				if((file.risc.destroyThread) ||
	    				(file.risc.ris != null)&&(file.risc.ris.need_reconnect)){
	    					restart_channel();	
	    				}
	    			}else{
		    				if(file.risfc != null)
		    				if((file.risfc.destroyThread) ||
	    				(file.risfc.ris != null)&&(file.risfc.ris.need_reconnect)){
		    					restart_channel();
		    				}
	    			}
	    			
	    		
	    		try{
	    			sleep(10);}
	    		catch(InterruptedException ex){
	    			
	    		}
	    		continue;
	    	}
	        //create a DatagramPacket 
	        DatagramPacket senddp = new DatagramPacket(packet_bits, packet_bits.length);
	        try{
	        	// The address is resolved by name again for every packet.
	        	senddp.setAddress(inetAddressFromStringIP(settings.multicastIP));
	        }catch(UnknownHostException ex)
	        {
	        	MP3_RTP_Streamer.S_out("["+settings.nameCh+"] Unknown Host",ex);
	        }
	        senddp.setPort(new Integer(settings.port));
	        frametime+=frameTimeUs;
	        
	        // l is microseconds since nsreference, and frametime is the running sum of
	        // frameTimeUs, the frame length in microseconds, so the two compare directly.
	        l=System.nanoTime()-nsreference;
	        l/=1000;
	        // send the packet num_resend times, waiting for the frame time before each copy
	        for(int k =  MP3_RTP_Streamer.num_resend; k > 0; k--){
	        while(l<frametime)  {
	        	
	        	try {
	        		
	        		// q is the wait left in milliseconds; under 1 ms, the packet is sent at once.
	        		int q = (int) ((frametime-l)/1000);
	        		MP3_RTP_Streamer.S_out("["+settings.nameCh+"] frametime:"+frametime+",l:"+l+",sleep:"+q,null,8);
	        		
	        		if(q<=0) break;
	        		// With several copies, each earlier copy sleeps only its share q/k and then
	        		// sends, while the last copy (k = 1) keeps sleeping until the clock reaches
	        		// frametime.
	        		if(k > 1) q = q / k;
	        		sleep(q);
	        		if(k > 1)break;
	        	}
	        	catch(InterruptedException ex){
	        		MP3_RTP_Streamer.S_out("["+settings.nameCh+"] sending Interrupted Exception",ex);
	        	}
	        	l=System.nanoTime()-nsreference;
	        	l/=1000;
	        }
	        MP3_RTP_Streamer.S_out("["+settings.nameCh+"] end sleep.",null,8);
	         //send the packet as a DatagramPacket over the UDP socket 
				try{
					// Once 120000 ms have passed since a nonzero BARP_confirm, this and later
					// packets are dropped and sending is switched off.
					if((BARP_confirm != 0) && (System.currentTimeMillis() - BARP_confirm >= 120000 )){
						setReason("(BARP block)");
						BARP_stream_send = false;
					}else{
					socket.send(senddp);
						// The reason text is updated only while the status is "Play".
						if(status.equals("Play"))
						if(BARP_confirm != 0) setReason("(BARP send)");
						else setReason("(sending)");
					}
				}
				// A packet without an address, when the name did not resolve, is not sent.
				catch(IOException | IllegalArgumentException ex){
					MP3_RTP_Streamer.S_out("["+settings.nameCh+"] sending error",ex);
				}
	    	}
	        
	        if(file != null){
	        	long now = System.currentTimeMillis();
	        	// The title is sent only for an open file that reports one.
	        	if((file.get_title() != null) && (now - send_title_time > 2000)){
	        		send_title_time = now;
	        		packet_bits = generateRtpSongName();
		    		if(packet_bits != null);
		    		else continue;
		    		//create a DatagramPacket 
			        senddp = new DatagramPacket(packet_bits, packet_bits.length);
			        try{
			        	senddp.setAddress(inetAddressFromStringIP(settings.multicastIP));
			        }catch(UnknownHostException ex)
			        {
			        	MP3_RTP_Streamer.S_out("["+settings.nameCh+"] Unknown Host",ex);
			        }
			        senddp.setPort(new Integer(settings.port));
						try{
							socket.send(senddp);
					
							MP3_RTP_Streamer.S_out("["+settings.nameCh+"] sending song name '"+file.title+"'",null,5);
			        }
						catch(IOException | IllegalArgumentException ex){
							MP3_RTP_Streamer.S_out("["+settings.nameCh+"] sending song name error",ex);
						}
							
	        	}
	        }
	    	}
	    }
	   
	}
	}
