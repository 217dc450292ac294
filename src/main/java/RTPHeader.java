/**
 * Packs the fixed RTP header fields and a four-byte MPEG audio header big-endian into a
 * caller-supplied array, giving a 16-byte packet prefix; callers set seq, timestamp and ssrc
 * before each fillFirstArray call, and the class never advances them.
 */
class RTPHeader {
  
  
  /**
   * Most significant byte first: 0x01020304 yields {1, 2, 3, 4}.
   */
  public static final byte[] intToByteArray(int value) {
    byte[] b = new byte[4];
    b[0] = (byte) ((value >> 24) & 0xff);
    b[1] = (byte) ((value >> 16) & 0xff);
    b[2] = (byte) ((value >> 8) & 0xff);
    b[3] = (byte) (value & 0xff);
    
    return b;
  }
  
  public static final byte[] shortToByteArray(short i) {
    byte[] result = new byte[2];
    result[1] = (byte) (i & 0xFF);
    result[0] = (byte) ((i >> 8));
    return (result);
  }
  //               0                   1                  2                   3
  //0                   1                   2                   3
  //..................................................................................
  //|V=2|P|X|  CC   |M|    PT       |       sequence number         |
  //..................................................................................
  //|      timestamp                                   |
  //..................................................................................
  //|       synchronization source (SSRC) identifier                |
  //..................................................................................
  //|                                                               |
  //|                      data                         |
  //|                                                               |
  //..................................................................................
  
  
  short flags = (short) 0x8000;
  short seq;
  int   timestamp;
  int   ssrc;
  
  int   mpa_hdr = 0;
  
  // (data)
  // starts with 4-byte MPEG audio header 
  
  public void fillFirstArray (byte[] b) {
    // Payload type 14 (0x0<<4 | 0xe), the static RTP type for MPEG audio.
    fillFirstArray (b, (short) (0x0<<4 | 0xe) );
  }
  
  public void fillFirstArray (byte[] b, short PT) {
    // flags carries version 2 in its top two bits; OR-ing in PT fills the low seven bits, so PT
    // must fit in seven bits or it sets the marker bit.
    short flags1 = (short)(flags | PT);
    
    // The marker bit, bit 7 of the second byte, is set only on the packet whose sequence number is
    // 0.
    if (seq==0) flags1 |= 0x0080;
    
    byte[] val;
    val = shortToByteArray (flags1);
    b[0] = val[0];
    b[1] = val[1];
    
    val = shortToByteArray (seq);
    b[2] = val[0];
    b[3] = val[1];
    
    val = intToByteArray (timestamp);
    b[4] = val[0];
    b[5] = val[1];
    b[6] = val[2];
    b[7] = val[3];
    
    val = intToByteArray (ssrc);
    b[8] = val[0];
    b[9] = val[1];
    b[10] = val[2];
    b[11] = val[3];
    
    // For payload type 0x13 bytes 12 to 15 are not written, so b needs 12 bytes then and 16
    // otherwise.
    if (PT != 0x13) {
      
      val = intToByteArray (mpa_hdr);
      b[12] = val[0];
      b[13] = val[1];
      b[14] = val[2];
      b[15] = val[3];
    }    
  }
  
  /**
   * Reports 16 whatever the payload type, counting the MPEG audio header.
   */
  public int size () {
    return 4*4;
  }
}
