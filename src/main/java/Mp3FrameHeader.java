/**
 * Struct contain MP3 header information
 */    

class Mp3FrameHeader
 {
    /**
     * Printed by both forms of toString; nothing in this class sets or checks it.
     */
    public int ok;
    public boolean AAC;
    public int iLayer;
    public int MP3_bitrate_idx;
    public int iBitrate;
    public boolean MP3_crc;
    public boolean MP3_padded;
    public int MP3_samplerate_idx;
    public int iSamplerate;
    public int iMpeg;
    public int iChannels;
    public int iFrameSize;
    public double d90hz;
    public int MP3_ver;
    public int MP3_layer;
    public int obj_type;
    public int iFrameTimeUs;
    /* Returns the contents of this structure as text */
    public String toString()
    {
         // The AAC flag selects the layout. The AAC form shows the object type, channel count and
         // sample-rate index and leaves out the bitrate, layer, CRC and padding fields. The MP3
         // form shows those fields but has no channel count or object type.
         if (AAC) {
             return "AAC header (MPEG version: " + iMpeg + ";\n Object type is :" + obj_type + ";\n samplerate_idx=" + MP3_samplerate_idx+ ";\n iFrameSize=" + iFrameSize + ";\n iChannels=" +
                        iChannels + ";\n iSamplerate=" + iSamplerate + ";\n ok=" + ok + ";\n d90hz=" + d90hz + ";\n iFrameTimeUs="+ iFrameTimeUs+ ");";

         }
         else
              return "header (MP3_ver =" + MP3_ver + ";\n MP3_layer=" + MP3_layer+ ";\n MP3_crc=" + MP3_crc + ";\n MP3_padded=" + MP3_padded+
                      ";\n MP3_bitrate_idx=" + MP3_bitrate_idx+ ";\n MP3_samplerate_idx=" + MP3_samplerate_idx+
                      ";\n iFrameSize=" + iFrameSize + ";\n iBitrate=" + iBitrate + ";\n iSamplerate=" + iSamplerate + ";\n ok=" + ok + ";\n d90hz=" + d90hz+
                          ";\n iMpeg=" + iMpeg + ";\n iLayer=" + iLayer + ";\n iFrameTimeUs="+ iFrameTimeUs+ ");";
    }
 }
