/*
 * Buffers bytes between a writer and a reader in a fixed array: write copies at out, reads take
 * from in, and both indices wrap at the array end. Because in == out can mean empty or full, the
 * full flag tells the two apart, and available derives the byte count from the indices. Every
 * index-changing method except mark and reset holds the object's lock, and reads never wait: an
 * empty ring returns -1 at once.
 */
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 *
 * This class implements a ring buffer InputStream interface.
 */

public class RingInputStream extends InputStream {
  
  public RingInputStream(int ring_in_size, String channelName) 
    
  {
    channel_name = channelName;
    // Any size below 7205 is raised to 7205, so the ring always holds at least that many bytes.
    if (ring_in_size < 7205) ring_in_size = 7205;
    buf = new byte[ring_in_size];
    drop();
  }
  
  void destroy()
  {
    // After this, available reports 0.
    buf = null;
  }
  
  
  int  in, out, mark;
  public String channel_name = null;
  
  public RingInputStream(int ring_in_size) {
    
    if (ring_in_size < 7205) ring_in_size = 7205;
    def_buf_size = ring_in_size;
    buf = new byte[ring_in_size];
    drop();
  }
  
  private int def_buf_size = 65535;
  
  /**
   * Empties the ring by resetting both indices and the mark; full is not touched here.
   */
  public synchronized void drop() {
    in  = 0;
    out = 0;
    mark= 0;
  }
  
  /**
   * Write ring (input) buffer from array. Writing, reading and the counts hold the ring's lock,
   * so a reader on another thread sees the indices only after the bytes are copied.
   */
  public synchronized int write (byte[] b, int off, int len) {
    
    // Bytes beyond the free space are dropped, and the return value says how many were taken. E.g.
    // length 8000, out 7000, len 2000: out becomes 9000 and wraps to 1000, so 1000 bytes go to
    // 7000..7999 and the next 1000 to 0..999.
    int old_out = out;
    int free = free_in_buf ();
    if (len >free)
      len=free;
    out += len;
    
    if (out == in) {
      full = true;
    }
    MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer write(data[],"+off+","+len+");", null, 7);
    MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (w) buf.length="+buf.length+";old_out="+old_out+";out="+out+";",null, 7);
    
    if (out < buf.length) {
      MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (w) buf["+old_out+","+len+"].put("+off+","+len+");", null, 7);
      ByteBuffer.wrap(buf, old_out, len).put(b, off, len);
    } else {
      out -= buf.length;
      MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (w) buf["+old_out+","+(len-out)+"].put("+off+","+(len-out)+");", null, 7);
      ByteBuffer.wrap(buf, old_out, len-out).put(b, off, len-out);
      MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (w) buf[0,"+out+"].put("+(off+len-out)+","+out+");", null, 7);
      ByteBuffer.wrap(buf, 0, out).put(b, off+len-out, out);
    }
    return len;
  }
  
  /** Reads one byte and returns it (0-255), 
   *  if EOF returns -1 
   */
  public synchronized int read() {
    if (available() == 0) return -1;
    // in may sit at buf.length after the previous read; it is wrapped here, just before use.
    if (in == buf.length) in = 0;
    if (full) full = false;
    return buf[in++] & 0xff;
  }
  
  public synchronized int available() {
    if (buf != null) {
      if (full) {
	return buf.length;
      } else {
	// Distance from in to out modulo the length: length 8000, in 7000, out 1000 gives -6000 + 8000
	// = 2000.
	int count = out-in;
	if (count < 0) count+= buf.length;
	return count;
      }
    } else {
      return 0;
    }
  }
  
  public int free_in_buf() {
    return buf.length-available();
  }
  
  /**
   * readlimit is ignored. reset restores only the read index and relies on no write having reused
   * the bytes read since mark, because reading marks them free.
   */
  public void mark(int readlimit) {
    mark = in;
  }
  
  public void reset() {
    in = mark; 
  }
  
  public boolean markSupported() { return true; }
  
  public synchronized long skip(long n) {
    
    // Clamped to available, so skipping never passes out.
    if (n > available()) n = available();
    in += n;
    if (in >= buf.length) in -= buf.length;
    if (full) full = false;
    return n;
  }
  /** Equivalent to read(b, 0, b.length) */
  public int read(byte[] b) { return read(b, 0, b.length); }
  
  public synchronized int read(byte[] b, int off, int len) 
  {
    MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer read(data[],"+off+","+len+");", null, 7);
    MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (r) available="+available()+";", null, 7);
    // len is clamped to what is available before the checks below; a request for 0 bytes and an
    // empty ring both return -1 rather than 0.
    if (len > available()) 
      len = available();
    if (len == 0) 
      return -1;
    int old_in = in;
    if (len+off > b.length) {
      MP3_RTP_Streamer.S_out("["+channel_name+"] ring buffer read: len="+len+";off="+off+";",null);
      
      return -1;
    }
    if (len < 0) {
      MP3_RTP_Streamer.S_out("["+channel_name+"] ring buffer read (len<0): len="+len+";",null);
      return -1;
    }
    if (off < 0) {
      MP3_RTP_Streamer.S_out("["+channel_name+"] ring buffer read (off<0): off="+off+";",null);
      return -1;
    }
    in += len;
    
    if (full) full = false;
    MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (r) buf.length="+buf.length+";old_in="+old_in+";in="+in+";",null, 7);
    
    // Same two-part copy as in write when the span crosses the array end.
    if (in < buf.length) {
      MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (r) b["+off+","+len+"].put("+old_in+","+len+");", null, 7);
      ByteBuffer.wrap(b, off, len).put(buf, old_in, len);
    } else {
      in -= buf.length;
      MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (r) b["+off+","+(len-in)+"].put("+old_in+","+(len-in)+");", null, 7);
      ByteBuffer.wrap(b, off, len-in).put(buf, old_in, len-in);
      MP3_RTP_Streamer.S_out("["+channel_name+"] Ring Buffer (r) b["+(off+len-in)+","+in+"].put(0,"+in+");", null, 7);
      ByteBuffer.wrap(b, off+len-in, in).put(buf, 0, in);
    }
    return len;
  }

  boolean need_reconnect = false;
  boolean started = false;
  boolean full = false;
  byte buf[]= null;
}
