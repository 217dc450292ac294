/*
 * Reads MPEG audio frames one at a time from either a local file or an HTTP audio stream, and
 * decodes each four-byte frame header into bitrate, sample rate, frame length and frame duration.
 * A source is opened through setFileName or setNextFile, which end in LoadFileOnFly: files are fed
 * through a RingInputStreamCacheFile, and HTTP streams through a RingInputStreamConnector after
 * HttpConnect has read the response header and LoadHttpOnFly has followed any redirects.
 * getNextFrameOnFly slides a small window over the active ring until GetMPEGFrameInfo accepts a
 * header, then stores that frame in currentHeader and currentBody, which getFrame and getFrameInfo
 * hand out. Connect and read failures set the shared error and errorString fields and return false
 * or null, and closeRing or close release the streams and rings. The static getFileInfo and
 * getMp3Info probe a file's first valid frame without any ring buffer.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

/**
 * Holds one channel's source state between calls: which stream is open, its ring buffer, the last
 * frame read and the last error. In this class channel_name only tags log output.
 */
class Mp3File {

        /**
         * Open local file stream; while it is non-null the frame readers take their data from
         * risfc rather than from risc.
         */
        FileInputStream onFlyIs = null;
        /**
         * Ring cache for local files. Unlike risc it survives close() and setFileName, and later
         * files reach it through setNewInStream or open_file instead of a new cache being built.
         */
        RingInputStreamCacheFile risfc = null;
        /**
         * Ring connector for HTTP streams, built anew by each successful LoadHttpOnFly and dropped
         * by closeRing or setFileName.
         */
        RingInputStreamConnector risc = null;
        public String channel_name = null;
        /**
         * Length in bytes of the current local file; LoadHttpOnFly sets it to 0 for streams.
         */
        public long size;
        String filename = null;
        /**
         * Set by any failed connect or read and cleared at the start of HttpConnect and
         * LoadHttpOnFly and at the end of a file load; errorString carries the matching text.
         */
        boolean error = false;
        String errorString = "";
        /**
         * Becomes true once a source has been loaded and nothing here sets it back; until then
         * getFrame and getFrameInfo return nothing useful.
         */
        boolean onFly = false;
        int onFlyPos;
        /**
         * Header and body of the frame read last, replaced by each call of getNextFrameOnFly or
         * getNextSkipFrameOnFly.
         */
        Mp3FrameHeader currentHeader = null;
        byte currentBody[] = null;
        public String title = "";
        int songtime = 0;

        long getFileSize() {
                return size;
        }

        /**
         * Formats a byte as two upper-case hex digits. Masking each nibble with 15 undoes sign
         * extension, so negative bytes work too: -1 gives "FF" and -112 gives "90".
         */
        public static String HexByte(
                byte b) {
                String HEX_SYMBOLS[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                        "A", "B", "C", "D", "E", "F"};
                return HEX_SYMBOLS[b >> 4 & 15] + HEX_SYMBOLS[b & 15];
        }

        /**
         * Finds the first valid frame header in a file and returns it, or null when the file
         * cannot be opened or read, its end comes first, or too many headers with a sync but an
         * unusable bitrate or sample rate turn up. A throwaway instance named "-" does the
         * decoding because GetMPEGFrameInfo is an instance method.
         */
        static Mp3FrameHeader getFileInfo(
                String fname) {
                Mp3FrameHeader mpi = null;
                byte shift[] = new byte[8];
                FileInputStream fin = null;
                try {
                        fin = new FileInputStream(fname);
                }
                catch(Exception e) {
                        MP3_RTP_Streamer.S_out("next frame error", e);
                        return null;
                }
                Mp3File parser = new Mp3File("-");
                if(fin != null) {
                        // The file is closed on every return from the loop.
                        try {
                        // tryInitCount lets six headers fail with -3; the seventh ends the search
                        // with null. needReadByte switches from filling the whole eight-byte
                        // window to a one-byte refill after the first failed test.
                        int needReadByte = 0, shiftByteCount = 0, tryInitCount = 6;
                        for(;;)
                         {
                                int status;
                                // The first pass fills all eight bytes; later passes read only the
                                // new byte into slot 7. A read returning fewer bytes but not -1 is
                                // still tested.
                                try {
                                        if(needReadByte != 0)
                                                status = fin.read(shift, 7, 1);
                                        else
                                                status = fin.read(shift);
                                }
                                catch(IOException e) {
                                        MP3_RTP_Streamer.S_out("next frame error", e);
                                        return null;
                                }
                                // end of file reached without a valid frame header
                                if(status < 0) return null;
                                MP3_RTP_Streamer.S_out("getFileInfo: Call GetMPEGFrameInfo.", null, 9);
                                mpi = parser.GetMPEGFrameInfo(shift, 0);
                                // 0 means a usable header. A -1 result (no sync) only advances the
                                // window, while -3 also uses up one try.
                                if(mpi.ok == 0) return mpi;
                                if(mpi.ok == -3)
                                {
                                        if(tryInitCount > 0) tryInitCount--;
                                        else return null;
                                }
                                // Drop the oldest byte so the window moves forward by one; bytes
                                // before the first frame, such as a tag block, are passed over one
                                // per pass until the sync byte lands at slot 0.
                                int i = 0;
                                for(; i < 7; i++) shift[i] = shift[i + 1];
                                needReadByte = 1;
                                shiftByteCount++;
                        }
                        } finally {
                                try {
                                        fin.close();
                                }
                                catch(IOException e) {}
                        }
                }
                return null;
        }

        static Mp3Info getMp3Info(
                String fname) {
                if(fname.indexOf("http://") == 0 || fname.lastIndexOf(".pls") != -1)
                {
                        Mp3Info mi = new Mp3Info();
                        mi.path = fname;
                        mi.name = fname;
                        return mi;
                }
                else
                {
                        Mp3Info mi = new Mp3Info();
                        mi.path = fname;
                        Mp3FrameHeader mpi = getFileInfo(fname);
                        if(mpi == null) return null;
                        File file = new File(fname);
                        if(mpi.ok != 0) return null;
                        mi.bit_rate = mpi.iBitrate;
                        mi.file_size = file.length();
                        mi.title = file.getName();
                        mi.song_duration_s = 0;
                        if(fname.indexOf("http://") == 0)
                        {
                                mi.path = fname;
                                mi.name = fname;
                        }
                        else
                        {
                                mi.path = fname;
                                mi.name = file.getName();
                        }
                        return mi;
                }
        }

        /**
         * True once an HTTP source is loaded and false after a local file is opened; close() uses
         * it to decide how much to release.
         */
        public boolean isStream = false;
        /**
         * Whether the last header that had a valid sync carried an unusable bitrate or sample rate
         * index; a missing sync leaves it unchanged.
         */
        public boolean isIncorrectFrame = false;

        /**
         * Reports how full the active ring is as a percentage string cut to at most five
         * characters, the HTTP ring taking precedence over the file ring. For example 16384 of
         * 65536 bytes gives "25.0" and one third gives "33.33"; with neither ring present the
         * result is "empty".
         */
        String getBufferSize() {
                if((httpIs != null) && (risc != null) && (risc.ris != null) && (risc.ris.buf != null)) {
                        double d = ((double) risc.ris.available() / risc.ris.buf.length) * 100;
                        String s = "" + d;
                        if(s.length() > 5) s = s.substring(0, 5);
                        return s;
                } else {
                        if((onFlyIs != null) && (risfc != null) && (risfc.ris != null) && (risfc.ris.buf != null)) {
                                double d = ((double) risfc.ris.available() / risfc.ris.buf.length) * 100;
                                String s = "" + d;
                                if(s.length() > 5) s = s.substring(0, 5);
                                return s;
                        }
                }
                return "empty";
        }

        public Mp3File(
                String ch_name) {
                channel_name = ch_name;
        }

        void setBufferSize(
                String sbs) {
                // Stores the ring size in kilobytes as text with every k removed, so "128k"
                // becomes "128". It is later read with Integer.parseInt, so it must be a plain
                // decimal number once the k is gone, or NumberFormatException is thrown when a
                // source loads.
                httpBufferSize = sbs.replaceAll("k", "");
        }

        /**
         * Switches the channel to a new source: releases any HTTP stream and its connector, closes
         * the file stream, then loads the new name. risfc is not released here, so LoadFileOnFly
         * passes the new file stream to the existing cache.
         */
        void setFileName(
                String name) {
                filename = name;
                try {
                        if(httpIs != null) {
                                httpIs.close();
                                httpIs = null;
                                risc.freeRingBuffer();
                                risc.destroyThread = true;
                                risc = null;
                        }
                }
                catch(IOException ex) {
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] http close error", ex);
                }
                try {
                        if(onFlyIs != null) {
                                onFlyIs.close();
                                onFlyIs = null;
                        }
                }
                catch(IOException ex) {
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] stream close error", ex);
                }
                LoadFileOnFly();
        }

        /**
         * Reads four bytes from offset as a big-endian int; masking with 0xFF stops each byte's
         * sign from spreading. Bytes 00 00 01 02 give 258, and FF FF FF FF give -1 because the top
         * byte lands in the sign bit. offset + 3 must lie inside the array.
         */
        public static int byteArrayToInt(
                byte b[], int offset) {
                int value = 0;
                for(int i = 0; i < 4; i++) {
                        int shift = (4 - 1 - i) * 8;
                        value += (b[i + offset] & 0x000000FF) << shift;
                }
                return value;
        }

        /**
         * Releases both sources: each connector's buffer is freed and its destroyThread flag set
         * before the reference is dropped, and each stream is closed. All steps share one try, so
         * an IOException from a close ends the sequence at that step and is only logged.
         */
        public void closeRing() {
                try {
                        if(risc != null) {
                                risc.freeRingBuffer();
                                risc.destroyThread = true;
                                risc = null;
                        }
                        if(httpIs != null) {
                                httpIs.close();
                                httpIs = null;
                        }
                        if(risfc != null) {
                                risfc.freeRingBuffer();
                                risfc.destroyThread = true;
                                risfc = null;
                        }
                        if(onFlyIs != null) {
                                onFlyIs.close();
                                onFlyIs = null;
                        }
                }
                catch(IOException ex) {
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] http close error", ex);
                }
        }

        /**
         * False only while a source is open; LoadFileOnFly clears it on a successful load and
         * close() sets it again.
         */
        public boolean isClosed = true;

        /**
         * For HTTP streams every ring and stream is released; for files only the file stream is
         * closed, and the ring cache is kept for the next file. isClosed is set in every case and
         * the result is always 0.
         */
        public int close() {
                if(isStream == true) closeRing();
                else if(onFlyIs != null)
                {
                        try {
                                onFlyIs.close();
                                onFlyIs = null;
                        }
                        catch(IOException e) {
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] file close error", e);
                        }
                }
                isClosed = true;
                return 0;
        }

        /**
         * For a stream with a live connector the title is fetched from risc on every call;
         * otherwise the stored value is returned, which LoadFileOnFly leaves empty for files.
         */
        public String get_title() {
                if(isStream == true && risc != null) {
                        title = risc.get_title();
                }
                return title;
        }

        /**
         * Opens a socket to the URL in filename, sends an HTTP/1.1 GET asking for ICY metadata,
         * and reads the response header line by line. On true the socket stays open at the first
         * body byte, and cont_type, metadata_interval, HTTP_Location, flag_redirect and
         * content_len describe the response for LoadHttpOnFly. On false the socket is closed,
         * connection is null and errorString says why.
         */
        boolean HttpConnect() {
                error = false;
                try {
                        URL url = new URL(filename);
                        int port = url.getPort();
                        String urlGet = url.getPath();
                        // URL.getPort gives -1 when the URL names no port, so port 80 is used; an
                        // empty path becomes "/".
                        if(port <= 0) port = 80;
                        if(urlGet.length() <= 0) urlGet = "/";
                        // Reset before reading so a response without an ICY-Metaint line reports 0
                        // rather than an earlier connection's value.
                        metadata_interval = 0;
                        connection = new Socket(url.getHost(), port);
                        InputStream is = connection.getInputStream();
                        OutputStream os = connection.getOutputStream();
                        long last_operation_timeout;
                        long timeout = 0;
                        // Holds one header line including its line end; a line needing more than
                        // 1024 bytes fails the connect.
                        byte[] buf = new byte[1024];
                        int sum_buf = 0;
                        int recv = 0;
                        int line_num = 0;
                        boolean read_flag = false;
                        cont_type = "unknown/unknown";
                        HTTP_Location = "";
                        flag_redirect = false;
                        // Icy-Metadata: 1 asks an ICY server to interleave metadata into the
                        // audio; the interval it uses comes back as ICY-Metaint.
                        String requestString = "GET " + urlGet + " HTTP/1.1\r\n" + "Host: " + url.getHost() + "\r\n" + "User-Agent: " + MP3_RTP_Streamer.User_Agent + "\r\n" + "Icy-Metadata: 1\r\n" + "\r\n";
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] Connect to:" + filename, null, 2);
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] -- send request:" + requestString, null, 2);
                        os.write(requestString.getBytes());
                        // The 2000 ms timeout counts from here and restarts whenever bytes are
                        // found waiting, not from the start of the connect.
                        last_operation_timeout = System.currentTimeMillis();
                        read_loop:
                        while(!read_flag) {
                                // available() is polled instead of blocking in read, so a silent
                                // server is caught by the timeout check; when nothing is waiting
                                // the loop sleeps 100 ms.
                                int avail = is.available();
                                if(avail != 0) {
                                        String line = null;
                                        last_operation_timeout = System.currentTimeMillis();
                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] in buffer available " + avail + " bytes.", null, 4);
                                        for(;;) {
                                                // Once the bytes announced by available() are used
                                                // up, go back and poll again, even mid-line; sum_buf
                                                // keeps the partial line.
                                                if(avail <= 0) continue read_loop;
                                                if(sum_buf >= buf.length) {
                                                        error = true;
                                                        errorString = "Server header line too long.";
                                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] Server header line too long.", null, 2);
                                                        connection.close();
                                                        connection = null;
                                                        return false;
                                                }
                                                // One byte per read so nothing past the blank line
                                                // that ends the header is taken; the body stays in
                                                // the socket stream for the ring connector.
                                                is.read(buf, sum_buf, 1);
                                                sum_buf++;
                                                avail--;
                                                // The line feed is stripped along with a preceding
                                                // carriage return, so both CRLF and bare LF lines
                                                // work; the zero bytes written are outside the line
                                                // string.
                                                if(buf[sum_buf - 1] == '\n') {
                                                        sum_buf--;
                                                        buf[sum_buf] = 0;
                                                        if(sum_buf > 0 && buf[sum_buf - 1] == '\r') {
                                                                sum_buf--;
                                                                buf[sum_buf] = 0;
                                                        }
                                                        // An empty line ends the header and the outer loop,
                                                        // leaving the stream at the body.
                                                        if(sum_buf == 0) {
                                                                read_flag = true;
                                                                MP3_RTP_Streamer.S_out("[" + channel_name + "] -- begin read stream '" + cont_type + "' with metadata interval " + metadata_interval, null, 2);
                                                                continue read_loop;
                                                        } else {
                                                                line = new String(buf, 0, sum_buf);
                                                                MP3_RTP_Streamer.S_out("[" + channel_name + "] -- get line:" + line, null, 2);
                                                        }
                                                        sum_buf = 0;
                                                        line_num++;
                                                        // The first line is the status line: for "HTTP/1.1
                                                        // 200 OK" the code starts after the first space and
                                                        // reads "200".
                                                        if(line_num == 1) {
                                                                int pos_code = line.indexOf(' ') + 1;
                                                                MP3_RTP_Streamer.S_out("[" + channel_name + "] Server answer code (pos_code):" + pos_code, null, 4);
                                                                // A status line may end after the code, with no reason phrase.
                                                                int pos_code_end = line.indexOf(' ', pos_code);
                                                                if(pos_code_end < 0) pos_code_end = line.length();
                                                                String str_code = line.substring(pos_code, pos_code_end);
                                                                MP3_RTP_Streamer.S_out("[" + channel_name + "] Server answer code (str_code):" + str_code, null, 4);
                                                                // A status line whose code is not a decimal number
                                                                // makes parseInt throw NumberFormatException, which
                                                                // passes out of this method.
                                                                int i_code = Integer.parseInt(str_code, 10);
                                                                MP3_RTP_Streamer.S_out("[" + channel_name + "] Server answer code:" + i_code, null, 4);
                                                                // Any 3xx is only flagged; reading goes on so a
                                                                // later Location line is still collected, and
                                                                // LoadHttpOnFly decides whether to follow it.
                                                                if(i_code >= 300 && i_code < 400) {
                                                                        flag_redirect = true;
                                                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] Server send redirect:" + line, null, 2);
                                                                        continue;
                                                                }
                                                                // Every other code except 200 fails the connect,
                                                                // with the status line as the error text.
                                                                if(i_code != 200) {
                                                                        error = true;
                                                                        errorString = "Server answer:" + line;
                                                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] Server answer:" + line, null, 2);
                                                                        connection.close();
                                                                        connection = null;
                                                                        return false;
                                                                }
                                                        } else {
                                                                // Lines are split at the first colon and keys
                                                                // compare without case. The value keeps what follows
                                                                // the first space in it, so "Content-Type:
                                                                // audio/mpeg" gives "audio/mpeg". Lines with no
                                                                // colon, or one at the start, are ignored.
                                                                int pos_divider = line.indexOf(':');
                                                                if(pos_divider > 0) {
                                                                        String key = line.substring(0, pos_divider);
                                                                        String value = line.substring(pos_divider + 1);
                                                                        int pos_value = value.indexOf(' ');
                                                                        if(pos_value >= 0) value = value.substring(pos_value + 1);
                                                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] find '" + key + "'='" + value + "';", null, 2);
                                                                        if(key.compareToIgnoreCase("Content-Type") == 0) {
                                                                                cont_type = value;
                                                                        }
                                                                        if(key.compareToIgnoreCase("Location") == 0) {
                                                                                HTTP_Location = value;
                                                                        }
                                                                        // ICY-Metaint and Content-Length must be decimal;
                                                                        // any other value makes parseInt throw
                                                                        // NumberFormatException out of this method.
                                                                        if(key.compareToIgnoreCase("ICY-Metaint") == 0) {
                                                                                metadata_interval = Integer.parseInt(value, 10);
                                                                        }
                                                                        if(key.compareToIgnoreCase("Content-Length") == 0) {
                                                                                content_len = Integer.parseInt(value, 10);
                                                                        }
                                                                }
                                                        }
                                                }
                                        } // for(;;)
                                }
                                long cur_ms = System.currentTimeMillis();
                                // More than 2000 ms without new bytes fails the connect with a
                                // timeout.
                                if(cur_ms - last_operation_timeout > 2000) {
                                        error = true;
                                        errorString = "Server timeout.";
                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] Server timeout.", null, 2);
                                        connection.close();
                                        connection = null;
                                        return false;
                                }
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] sleep (100) " + last_operation_timeout + "," + cur_ms + " delta=" +
                                                (cur_ms - last_operation_timeout) + ".", null, 4);
                                try {
                                        Thread.sleep(100);
                                }
                                catch(java.lang.InterruptedException ex) {}
                        } // while(!read_flag)
                        if(!error) {} else {
                                if(connection != null) {
                                        connection.close();
                                        connection = null;
                                }
                                return false;
                        }
                }
                catch(MalformedURLException e) {
                        error = true;
                        errorString = "can't open stream";
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] warning:" + errorString, e);
                        if(connection != null) {
                                try {
                                        connection.close();
                                }
                                catch(IOException ex) {}
                                connection = null;
                        }
                        return false;
                }
                catch(IOException e) {
                        error = true;
                        errorString = "can't connect";
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] warning:" + errorString, e);
                        if(connection != null) {
                                try {
                                        connection.close();
                                }
                                catch(IOException ex) {}
                                connection = null;
                        }
                        return false;
                }
                return true;
        }

        /**
         * Connects to the URL in filename, following redirects, until the server answers with
         * audio/mpeg, then wraps the socket stream in a RingInputStreamConnector, waits until its
         * ring reports started and reads the first frame. Returns false with error and errorString
         * set when a connect fails, a redirect cannot be used, the content type is not handled or
         * the ring cannot be set up.
         */
        boolean LoadHttpOnFly() {
                onFlyPos = 0;
                isStream = true;
                error = false;
                try {
                        // Each redirect rewrites filename and reconnects; the loop is left only by
                        // break on audio/mpeg or by a return.
                        for(;;) {
                                if(!HttpConnect()) return false;
                                else if(cont_type.compareToIgnoreCase("audio/mpeg") != 0) {
                                        if(flag_redirect && HTTP_Location.length() > 0 &&
                                           HTTP_Location.indexOf("http://") == 0) {
                                                filename = HTTP_Location;
                                                connection.close();
                                                continue;
                                        }
                                        if(cont_type.compareToIgnoreCase("audio/x-mpegurl") == 0) {
                                                InputStream is = connection.getInputStream();
                                                int avail = is.available();
                                                byte[] buf = null;
                                                // With a known Content-Length, wait up to ten times
                                                // 100 ms for the whole body; without one, only the
                                                // bytes already waiting are used.
                                                if(content_len > 0) {
                                                        for(int test_stream = 10; test_stream > 0; test_stream--) {
                                                                if(avail < content_len) {
                                                                        try {
                                                                                Thread.sleep(100);
                                                                        }
                                                                        catch(java.lang.InterruptedException ex) {}
                                                                        avail = is.available();
                                                                }
                                                                else break;
                                                        }
                                                }
                                                if(avail <= 0) {
                                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] Timeout get redirection URL.", null, 2);
                                                        error = true;
                                                        errorString = "Timeout get redirection URL.";
                                                        if(connection != null) {
                                                                connection.close();
                                                                connection = null;
                                                        }
                                                        return false;
                                                }
                                                // Reads what available() reported in one call. The
                                                // URL ends at the first CR, or at the first LF when
                                                // there is no CR, so a body of one URL followed by
                                                // CRLF yields just the URL.
                                                buf = new byte[avail];
                                                is.read(buf);
                                                String value = new String(buf);
                                                if(value.toLowerCase().indexOf("http://") == 0) {
                                                        int pos_value = value.indexOf("\r");
                                                        if(pos_value == -1) pos_value = value.indexOf("\n");
                                                        if(pos_value > 0)
                                                        {
                                                                filename = value.substring(0, pos_value);
                                                        }
                                                        else filename = value;
                                                        connection.close();
                                                        continue;
                                                } else {
                                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] Invalid conten of redirection :" + value + ";", null, 2);
                                                        error = true;
                                                        errorString = "Invalid redirection:" + value;
                                                        if(connection != null) {
                                                                connection.close();
                                                                connection = null;
                                                        }
                                                        return false;
                                                }
                                        } else {
                                                error = true;
                                                errorString = "Unrecognized content-type:" + cont_type;
                                                if(connection != null) {
                                                        connection.close();
                                                        connection = null;
                                                }
                                                return false;
                                        }
                                } else break;
                        }
                        // At this point the response is audio/mpeg and the socket sits at its
                        // first body byte.
                        error = false;
                        errorString = "";
                        httpIs = connection.getInputStream();
                        // Ring size in bytes is the configured kilobytes with a floor of 32: the
                        // default "0" gives 32768 bytes and "128" gives 131072.
                        int kb = Integer.parseInt(httpBufferSize);
                        if(kb < 32) kb = 32;
                        risc = new RingInputStreamConnector(kb * 1024, httpIs, metadata_interval, channel_name);
                        risc.start();
                        if(risc.ris == null) {
                                risc = null;
                                error = true;
                                errorString = "Can't create ring input strem.";
                                return false;
                        }
                        // Blocks the caller, polling every 100 ms, until the ring reports started;
                        // the wait ends with false if the ring is gone or asks for a reconnect.
                        while(risc.ris.started != true)
                         {
                                try {
                                        Thread.sleep(100);
                                }
                                catch(java.lang.InterruptedException ex) {}
                                if(risc.ris == null || risc.ris.need_reconnect) {
                                        error = true;
                                        errorString = "error in read stream thread.";
                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] error:" + errorString, null);
                                        return false;
                                }
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] wait for fill buffer (buflen=" + risc.ris.available() + ")", null, 7);
                        }
                        // The first frame is read now so currentBody and currentHeader are set
                        // before getFrame or getFrameInfo is called; getFrame treats a null
                        // currentBody as the end of the source.
                        title = risc.get_title();
                        size = 0;
                        onFly = true;
                        onFlyPos = 0;
                        getNextFrameOnFly();
                        return true;
                }
                catch(MalformedURLException e) {
                        error = true;
                        errorString = "can't open stream";
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] warning:" + errorString, e);
                }
                catch(IOException e) {
                        error = true;
                        errorString = "can't connect";
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] warning:" + errorString, e);
                }
                return false;
        }

        void LoadFileOnFly() {
                if(filename.length() <= 0) {
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] filename not set!", null, 2);
                        return;
                }
                if(filename.lastIndexOf(".pls") != -1) {
                        PlsFormat pls = new PlsFormat();
                        pls.load(filename);
                        // An empty playlist leaves the channel as it was; only the first entry is
                        // ever used.
                        if(pls.files.size() <= 0) return;
                        filename = pls.files.get(0);
                }
                if(filename.indexOf("http://") == 0) {
                        // A failed stream blocks the caller for 5 seconds before returning, which
                        // spaces out repeated attempts; isClosed is cleared only when the stream
                        // loads.
                        if(!LoadHttpOnFly()) {
                                try {
                                        Thread.sleep(5000);
                                }
                                catch(InterruptedException ex) {
                                        ex.printStackTrace();
                                }
                        } else isClosed = false;
                        return;
                }
                MP3_RTP_Streamer.S_out("[" + channel_name + "] Open file '" + filename + "'", null, 2);
                File file = new File(filename);
                if(file.exists() == false) {
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] File " + file.getPath() + " not found! Skipped.", null);
                        return;
                }
                size = file.length();
                onFlyPos = 0;
                isStream = false;
                try {
                        onFlyIs = new FileInputStream(file);
                }
                catch(FileNotFoundException e) {
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] InputFileStream is not opened", e);
                        return;
                }
                // Cleared as soon as the file opens, before the ring cache is ready, so a cache
                // failure below leaves it false.
                isClosed = false;
                // The cache is built once per channel, sized like the HTTP ring with a 32 KB
                // floor; later files are handed to the running cache through setNewInStream.
                if(risfc == null) {
                        int kb = Integer.parseInt(httpBufferSize);
                        if(kb < 32) kb = 32;
                        risfc = new RingInputStreamCacheFile(kb * 1024, onFlyIs, channel_name);
                        risfc.start();
                        if(risfc.ris == null) {
                                risfc = null;
                                error = true;
                                errorString = "Can't create ring input strem.";
                                return;
                        }
                        // Same start-up wait as for streams: poll every 100 ms until the ring
                        // reports started, giving up if it vanishes or asks for a reconnect.
                        while(risfc.ris.started != true)
                        {
                                try {
                                        Thread.sleep(100);
                                }
                                catch(java.lang.InterruptedException ex) {}
                                if(risfc.ris == null || risfc.ris.need_reconnect) {
                                        error = true;
                                        errorString = "error in read stream thread.";
                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] error:" + errorString, null);
                                        return;
                                }
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] wait for fill buffer (buflen=" + risfc.ris.available() + ")", null, 7);
                        }
                } else {
                        risfc.setNewInStream(onFlyIs);
                }
                // A local file has no stream title, so title is cleared, and the first frame is
                // read at once as for streams.
                title = "";
                onFly = true;
                onFlyPos = 0;
                error = false;
                getNextFrameOnFly();
        }

        /**
         * Values of the two-bit version field in the second header byte: 0 for MPEG 2.5, 2 for
         * MPEG 2 and 3 for MPEG 1. Value 1 is reserved, and row 1 of the bitrate table is all
         * zeros, so such a header ends with ok = -3.
         */
        private int MPEG_VERSION_25 = 0;
        private int MPEG_VERSION_2 = 2;
        private int MPEG_VERSION_1 = 3;
        /**
         * Names indexed by the same version field, used only in log text.
         */
        private static String MP3_Ver_str[] = {"2.5 (unofficial)", "reserved", "2", "1"};
        /**
         * Bitrates in kbps, indexed by version field, then by the four-bit bitrate index. Rows
         * depend on version alone; index 0 and 15 map to 0 and are rejected.
         */
        private int bitrate_table[][] = {
               {
                        0,  8,  16,  24,  32,  40,  48,  56,  64,  80,  96,
                        112,  128,  144,  160, 0
                },
               {
                        0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
                        0,  0,  0,  0
                },
               {
                        0,  8,  16,  24,  32,  40,  48,  56,  64,  80,  96,
                        112,  128,  144,  160, 0
                },
               {
                        0,  32,  40,  48,  56,  64,  80,  96,  112,  128,
                        160,  192,  224,  256,  320, 0
               }
        };

        private int AAC_sample_rates[] = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 
                22050, 16000, 12000, 11025, 8000
        };

        /**
         * Sample rates in hertz by version field and the two-bit rate index; index 3 maps to 0 and
         * is rejected. For example MPEG 2 with index 1 gives 24000.
         */
        private int samplerate_table[][] = {
               {
                        11025, 12000, 8000,  0
               },
               {
                        0,  0,  0,  0
               },
               {
                        22050, 24000, 16000, 0
               },
               {
                        44100, 48000, 32000, 0
               }
        };

        private int samples_per_frames[][] = {
               {
                        0,  576,  1152, 384
               },
               {
                        0,  0,  0,  0
               },
               {
                        0,  576,  1152, 384
               },
               {
                        0,  1152, 1152, 384
                }

               };


        /**
         * Samples per frame by version and layer field, times one million, so dividing by the
         * sample rate gives the frame time in microseconds. Layer field 1 is Layer III, 2 Layer II
         * and 3 Layer I; the largest entry, 1152000000, still fits in an int.
         */
        private int samples_per_frames_1000000[][] = {
               {
                        0,  576000000,  1152000000, 384000000
               },
               {
                        0,  0,  0,  0
               },
               {
                        0,  576000000,  1152000000, 384000000
               },
               {
                        0,  1152000000, 1152000000, 384000000
               }

               };

        /**
         * Decodes the four-byte MPEG audio header at offset into a new Mp3FrameHeader and reports
         * the outcome in ok: 0 for a usable header, -1 when fewer than five bytes remain or the
         * sync is missing, -3 when the sync is present but the bitrate or sample rate index maps
         * to 0. isIncorrectFrame is set on -3 and cleared on 0.
         */
        private Mp3FrameHeader GetMPEGFrameInfo(
                byte buf[], int offset) {
                Mp3FrameHeader mpi = new Mp3FrameHeader();
                int padding = 0;
                mpi.AAC = false;
                if(offset + 5 > buf.length) {
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] Can't get frame header from buffer. pBuffer.length=" + buf.length, null, 2);
                        mpi.ok = -1;
                        return mpi;
                }
                // frame sync: 0xFF followed by a byte with the three high bits set
                if(buf[offset] == -1 && (buf[offset + 1] & ~0x1f) == -32) {
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] MP3 Frame header is:" + HexByte(buf[offset]) + " " +
                                        HexByte(buf[offset + 1]) + " " + HexByte(buf[offset + 2]) + " " + HexByte(buf[offset + 3]), null, 8);
                        // Worked example for header FF FB 90 64: byte 1 is -5 as a signed byte, -5
                        // >> 3 & 3 gives version 3 (MPEG 1), -5 >> 1 & 3 gives layer field 1, and
                        // bit 0 set means no CRC. Byte 2 is -112: -112 >> 4 & 15 gives bitrate
                        // index 9, that is 128 kbps; -112 >> 2 & 3 gives rate index 0, that is
                        // 44100 Hz; and its padding bit is clear.
                        mpi.iMpeg = mpi.MP3_ver = buf[offset + 1] >> 3 & 3;
                        mpi.iLayer = mpi.MP3_layer = buf[offset + 1] >> 1 & 3;
                        mpi.MP3_crc = (buf[offset + 1] & 1) == 0;
                        mpi.MP3_padded = (buf[offset + 2] & 2) != 0;
                        if(mpi.MP3_padded) padding = 1;
                        mpi.MP3_bitrate_idx = buf[offset + 2] >> 4 & 15;
                        mpi.MP3_samplerate_idx = buf[offset + 2] >> 2 & 3;
                        mpi.iBitrate = bitrate_table[mpi.MP3_ver][mpi.MP3_bitrate_idx];
                        mpi.iSamplerate = samplerate_table[mpi.MP3_ver][mpi.MP3_samplerate_idx];
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] MP3 header is:" + mpi, null, 12);
                        if(mpi.iBitrate == 0) {
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] MP3 version:" + MP3_Ver_str[mpi.MP3_ver] +
                                                ",bitrate index:" + mpi.MP3_bitrate_idx + "; " + HexByte(buf[offset]) + ";" +
                                                HexByte(buf[offset + 1]) + ";" + HexByte(buf[offset + 2]) + ";" + HexByte(buf[offset + 3]) +
                                                "; bitrate not correct.", null, 2);
                                mpi.ok = -3;
                                isIncorrectFrame = true;
                                return mpi;
                        }
                        if(mpi.iSamplerate == 0) {
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] MP3 version:" + MP3_Ver_str[mpi.MP3_ver] +
                                                ",bitrate index:" + mpi.MP3_samplerate_idx + "; " + HexByte(buf[offset]) + ";" +
                                                HexByte(buf[offset + 1]) + ";" + HexByte(buf[offset + 2]) + ";" + HexByte(buf[offset + 3]) +
                                                "; samplerate not correct.", null, 2);
                                mpi.ok = -3;
                                isIncorrectFrame = true;
                                return mpi;
                        }
                        isIncorrectFrame = false;
                        // For the example, 1152000000 / 44100 gives 26122 microseconds after
                        // integer division; scaling by 0.09 turns microseconds into ticks of a 90
                        // kHz clock, about 2351.
                        mpi.d90hz = samples_per_frames_1000000[mpi.MP3_ver][mpi.MP3_layer] / mpi.iSamplerate;
                        mpi.iFrameTimeUs = (int) mpi.d90hz;
                        mpi.d90hz *= 0.09;
                        // Frame length in bytes, header included, from the bitrate in kbps: MPEG 1
                        // uses 144000, the other versions 72000, plus one byte when padded. For
                        // the example, 144000 * 128 / 44100 gives 417.
                        if(mpi.MP3_ver == MPEG_VERSION_1)
                                mpi.iFrameSize = 144000 * mpi.iBitrate / mpi.iSamplerate + padding;
                        else
                                mpi.iFrameSize = 72000 * mpi.iBitrate / mpi.iSamplerate + padding;
                        mpi.ok = 0;
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] MP3 header is:" + mpi, null, 8);
                        return mpi;
                }
                MP3_RTP_Streamer.S_out("[" + channel_name + "] MP3 Frame sync not correct." + HexByte(buf[offset]) + ";" +
                                HexByte(buf[offset + 1]), null, 8);
                mpi.ok = -1;
                return mpi;
        }

        /**
         * Results of the last HttpConnect for LoadHttpOnFly: the Content-Type value, the open
         * socket, whether the status was 3xx and the Location value.
         */
        String cont_type = "unknown/unknown";
        Socket connection = null;
        /**
         * Socket input stream feeding risc; while it is non-null, getBufferSize, setFileName and
         * closeRing treat an HTTP source as open.
         */
        InputStream httpIs = null;
        boolean flag_redirect = false;
        String HTTP_Location = "";
        /**
         * Ring size in kilobytes as decimal text, set by setBufferSize; the default 0 is raised to
         * the 32 KB floor.
         */
        String httpBufferSize = "0";

        /**
         * ICY-Metaint of the last response, passed to the connector; 0 when the header was absent.
         */
        int metadata_interval = 0;
        /**
         * Content-Length of a response that carried one; used only to wait for an M3U body.
         */
        int content_len = 0;

        /**
         * Reads the next frame and returns a copy, so the caller's array is untouched when later
         * reads replace currentBody. A null currentBody, left by an earlier failed read, releases
         * all rings and returns null.
         */
        byte[] getFrame(
                int frameIndex) {
                if(onFly == true) {
                        if(currentBody == null) {
                                 closeRing();
                                return null;
                        }
                        if(getNextFrameOnFly() != null) {
                                return currentBody.clone();

                        }
                        // A failed read also releases all rings for a stream whose connector still
                        // holds its input, or whose ring asks for a reconnect; the && groups bind
                        // before ||, so the two cases are tested separately.
                        if(isStream == true && risc != null && risc.is != null ||
                           risc != null && risc.ris != null && risc.ris.need_reconnect) {
                                 closeRing();
                                return null;
                        }
                }
                return null;
        }

        /**
         * True only while a local file plays through the ring cache and the cache reports the end
         * of that file; HTTP sources never ask for a next file.
         */
        public boolean needNextFile() {
                if(onFlyIs != null && risfc != null) {
                        if(risfc.EOF) return true;
                        return false;
                }
                return false;
        }

        /**
         * Moves a channel on to filename2load. With a file playing and a healthy cache, the file
         * is handed to the cache with open_file; when the cache's ring needs a reconnect, or no
         * file is playing, the whole source is reloaded through setFileName. The result is false
         * on every path.
         */
        public boolean setNextFile(
                String filename2load) {
                // File.length gives 0 for a name that is not an existing file, so a URL leaves
                // size at 0.
                size = (new File(filename2load)).length();
                if(onFlyIs != null && risfc != null) {
                        filename = filename2load;
                        if(risfc.ris != null && risfc.ris.need_reconnect) {
                                risc = null;
                                setFileName(filename);
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] setNextFile ('" + filename2load + "'): call setFileName.", null, 2);
                        } else {
                                risfc.open_file(filename);
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] setNextFile ('" + filename2load + "'): call open_file.", null, 2);
                        }
                        return false;
                } else {
                        filename = filename2load;
                        setFileName(filename);
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] setNextFile ('" + filename2load + "'): call setFileName.", null, 2);
                }
                return false;
        }

        /**
         * Like getNextFrameOnFly, but with a six-byte window and no body read: after a valid
         * header the rest of the frame is skipped in the ring, and a frame-sized array comes back
         * with only its first six bytes filled. With no file stream open it returns null at once.
         */
        byte[] getNextSkipFrameOnFly() {
                if(onFlyIs == null) return null;
                int needReadByte = 0, shiftByteCount = 0, tryInitCount = 3;
                byte shift[] = new byte[6];
                RingInputStream in = null;
                if(onFlyIs != null) {
                        if(risfc == null || risfc.ris == null) {
                                currentHeader.ok = -1;
                                return null;
                        }
                        in = risfc.ris;
                } else if(httpIs != null) {
                        if(risc == null || risc.ris == null) {
                                currentHeader.ok = -1;
                                return null;
                        }
                        in = risc.ris;
                }
                for(;;)
                {
                        int status = -1;
                        // -1 from the ring means no data yet: the loop sleeps 1 s and retries with
                        // no limit unless the ring asks for a reconnect, which sets error and
                        // releases all rings.
                        while(status == -1)
                         {
                                if(needReadByte != 0)
                                        status = in.read(shift, 5, 1);
                                else
                                        status = in.read(shift);
                                if(status != -1) continue;
                                try {
                                        if(in.need_reconnect == true) {
                                                error = true;
                                                errorString = "can't connect";
                                                closeRing();
                                                break;
                                        }
                                        Thread.sleep(1000);
                                }
                                catch(InterruptedException ex) {
                                        MP3_RTP_Streamer.S_out("[" + channel_name + "] reconnect error", ex);
                                }
                        }
                        if(error) {
                                currentHeader.ok = -1;
                                return null;
                        }
                        currentHeader = GetMPEGFrameInfo(shift, 0);
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] getNextSkipFrameOnFly" + ": Call GetMPEGFrameInfo.", null, 9);
                        if(currentHeader.ok == 0) {
                                int bufLen = currentHeader.iFrameSize;
                                currentBody = new byte[bufLen];
                                for(int i = 0; i < 6; i++) currentBody[i] = shift[i];
                                // The six header bytes are already consumed, so frame length minus
                                // 6 is skipped; for a 417-byte frame that is 411 bytes.
                                in.skip(bufLen - 6);
                                if(needReadByte != 0)
                                        MP3_RTP_Streamer.S_out(
                                                "[" + channel_name + "] On read skip " + shiftByteCount +
                                                "bytes.", null);
                                return currentBody;
                        }
                        // Three headers with a valid sync but an unusable bitrate or sample rate
                        // are tolerated; the fourth ends the search with null, closing an open
                        // HTTP stream as well.
                        if(currentHeader.ok == -3) {
                                if(tryInitCount <= 0) {
                                        if(httpIs != null)
                                        {
                                                closeRing();
                                        }
                                        return null;
                                } else tryInitCount--;
                        }
                        // Slide the window by one byte; the next read refills only slot 5.
                        for(int i = 0; i < 5; i++) shift[i] = shift[i + 1];
                        needReadByte = 1;
                        shiftByteCount++;
                }
        }

        /**
         * Reads the next complete frame from the file cache when a file stream is open, otherwise
         * from the HTTP connector, and stores it in currentHeader and currentBody. An eight-byte
         * window is tested and slid one byte at a time until a header is accepted, then the rest
         * of the frame is read after those eight bytes. Returns null when no ring is ready, the
         * ring needs a reconnect, an exception occurs or too many invalid headers are seen.
         */
        byte[] getNextFrameOnFly() {
                if(onFlyIs == null && httpIs == null) return null;
                int needReadByte = 0, shiftByteCount = 0, tryInitCount = 3;
                byte shift[] = new byte[8];
                RingInputStream in = null;
                if(onFlyIs != null) {
                        if(risfc == null || risfc.ris == null) {
                                currentHeader.ok = -1;
                                return null;
                        }
                        in = risfc.ris;
                } else if(httpIs != null) {
                        if(risc == null || risc.ris == null) {
                                currentHeader.ok = -1;
                                return null;
                        }
                        in = risc.ris;
                }
                if(in == null) {
                        currentHeader.ok = -1;
                        return null;
                }
                for(;;)
                {
                        try {
                                int status = -1;
                                // -1 from the ring means it is empty for now: the loop waits 1 s
                                // per try until data arrives or the ring asks for a reconnect,
                                // which releases all rings and, through the status check below,
                                // clears currentBody so getFrame ends the source.
                                while(status == -1)
                                 {
                                        if(needReadByte != 0) {
                                                status = in.read(shift, 7, 1);
                                        } else {
                                                status = in.read(shift);
                                        }
                                        if(status != -1) continue;
                                        try {
                                                if(in.need_reconnect == true) {
                                                        error = true;
                                                        errorString = "can't get frame";
                                                        closeRing();
                                                        break;
                                                }
                                                Thread.sleep(1000);
                                        }
                                        catch(InterruptedException ex) {
                                                MP3_RTP_Streamer.S_out("[" + channel_name + "] reconnect error", ex);
                                        }
                                }
                                if(status == -1) {
                                        currentBody = null;
                                        return null;
                                }
                        }
                        catch(Exception e) {
                                MP3_RTP_Streamer.S_out("[" + channel_name + "] next frame error", e);
                                error = true;
                                errorString = "can't get frame - Exception";
                                return null;
                        }
                        if(error) {
                                currentHeader.ok = -1;
                                return null;
                        }
                        MP3_RTP_Streamer.S_out("[" + channel_name + "] getNextFrameOnFly " + ": Call GetMPEGFrameInfo.", null, 9);
                        currentHeader = GetMPEGFrameInfo(shift, 0);
                        if(currentHeader.ok == 0) {
                                // The frame length includes the header, so the eight window bytes
                                // start the body and bufLen - 8 more are read, with a read
                                // repeated only while it returns -1; a 417-byte frame needs 409
                                // more bytes.
                                int bufLen = currentHeader.iFrameSize;
                                currentBody = new byte[bufLen];
                                for(int i = 0; i < 8; i++) currentBody[i] = shift[i];
                                int status = -1;
                                while(status == -1) {
                                        status = in.read(currentBody, 8, bufLen - 8);
                                }
                                if(needReadByte != 0)
                                        MP3_RTP_Streamer.S_out(
                                                "[" + channel_name + "] On read skip " + shiftByteCount +
                                                "bytes.", null);
                                return currentBody;
                        }
                        // As in the skip reader, three headers with a zero bitrate or sample rate
                        // are tolerated and the fourth ends the search, closing an HTTP stream.
                        if(currentHeader.ok == -3) {
                                if(tryInitCount <= 0) {
                                        if(httpIs != null)
                                        {
                                                closeRing();
                                        }
                                        return null;
                                } else tryInitCount--;
                        }
                        // Slide the window by one byte; the next read refills only slot 7.
                        for(int i = 0; i < 7; i++) {
                                shift[i] = shift[i + 1];
                        }
                        needReadByte = 1;
                        shiftByteCount++;
                }
        }

        /**
         * Returns the header of the frame read last, or a fresh header with ok = -1 before any
         * source has been loaded.
         */
        Mp3FrameHeader getFrameInfo(
                int frameIndex) {
                if(onFly == true && currentHeader != null)
                {
                        return currentHeader;
                }
                Mp3FrameHeader mpi = new Mp3FrameHeader();
                mpi.ok = -1;
                return mpi;
        }
}
