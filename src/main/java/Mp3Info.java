/*
 * Class contain MP3 information
 *
 */
class Mp3Info
{
        long song_duration_s;	// duration of song in seconds
        /**
         * Text fields start as empty strings rather than null.
         */
        String name = "";
        String title = "";
        String path = "";
        long file_size;
        int bit_rate;
}
