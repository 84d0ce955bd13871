/*
 * Replacement of the Ogg stream player library (not served here): a working Ogg Vorbis stream
 * player. It opens the URL, reads the Vorbis headers with JOrbis (TITLE and ARTIST comments), and
 * for playAsync decodes the stream and writes the 16-bit PCM to an android.media.AudioTrack.
 * A chained stream (one song after another) reports each new song's headers through readHeader.
 * playerStarted comes once, at the first sound; after stop() only playerStopped is called.
 */
package net.droidlabs.audio.ogg;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OggStreamPlayer {

    private static final int BUFFER_SIZE = 4096;

    private final OggStreamPlayerCallback callback;
    private volatile boolean stopped;
    private boolean started;
    private volatile String title;
    private volatile String artist;
    private InputStream in;
    private AudioTrack audioTrack;

    private final SyncState syncState = new SyncState();
    private final StreamState streamState = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final Comment comment = new Comment();

    public OggStreamPlayer(OggStreamPlayerCallback callback) {
        this.callback = callback;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Plays the stream on a thread of its own until it ends or stop() is called; with
     * reportHeaders each song's headers are reported through readHeader.
     */
    public void playAsync(final String url, final boolean reportHeaders) {
        start(url, true, reportHeaders);
    }

    /**
     * Reads only the headers of the stream's first song, then closes it.
     */
    public void readHeaderAsync(final String url) {
        start(url, false, true);
    }

    public synchronized void stop() {
        stopped = true;
        closeInput();
    }

    private void start(final String url, final boolean play, final boolean reportHeaders) {
        new Thread("OggStreamPlayer") {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    in = connection.getInputStream();
                    syncState.init();
                    while (!stopped && readHeaders()) {
                        if (reportHeaders) {
                            reportHeader();
                        }
                        if (!play) {
                            break;
                        }
                        decode();
                    }
                    if (play) {
                        callback.playerStopped();
                    }
                } catch (Throwable t) {
                    synchronized (OggStreamPlayer.this) {
                        if (stopped) {
                            callback.playerStopped();
                        } else {
                            Log.w("OggStreamPlayer", url + ": " + t);
                            callback.playerException(t);
                        }
                    }
                } finally {
                    closeInput();
                    if (audioTrack != null) {
                        audioTrack.stop();
                        audioTrack.release();
                    }
                }
            }
        }.start();
    }

    /**
     * Reports a song's headers unless stop() was called; the lock keeps stop() from slipping in
     * between the check and the call.
     */
    private synchronized void reportHeader() {
        if (!stopped) {
            callback.readHeader();
        }
    }

    /** Reports the first sound, once, unless stop() was called. */
    private synchronized void reportStarted() {
        if (!stopped && !started) {
            started = true;
            callback.playerStarted();
        }
    }

    private synchronized void closeInput() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Feeds the next bytes of the stream to the Ogg sync layer; false at the end. */
    private boolean readMore() throws IOException {
        int index = syncState.buffer(BUFFER_SIZE);
        int bytes = in.read(syncState.data, index, BUFFER_SIZE);
        if (bytes <= 0) {
            return false;
        }
        syncState.wrote(bytes);
        return true;
    }

    /** The next page; false at the end of the stream. */
    private boolean nextPage() throws IOException {
        int result;
        while ((result = syncState.pageout(page)) != 1) {
            if (result == 0 && !readMore()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the three Vorbis headers of the next logical stream. False at the end of the stream;
     * an error when the data is no Vorbis.
     */
    private boolean readHeaders() throws IOException {
        if (!nextPage()) {
            return false;
        }
        streamState.init(page.serialno());
        streamState.reset();
        info.init();
        comment.init();
        int headers = 0;
        while (headers < 3) {
            if (headers > 0 && !nextPage()) {
                throw new IOException("The stream ended inside the Vorbis headers");
            }
            streamState.pagein(page);
            while (headers < 3 && streamState.packetout(packet) == 1) {
                if (info.synthesis_headerin(comment, packet) < 0) {
                    throw new IOException("No Vorbis stream");
                }
                headers++;
            }
        }
        title = comment.query("TITLE");
        artist = comment.query("ARTIST");
        return true;
    }

    /** Decodes the current logical stream to its end and writes the sound to the audio track. */
    private void decode() throws IOException {
        DspState dspState = new DspState();
        Block block = new Block(dspState);
        dspState.synthesis_init(info);
        block.init(dspState);
        if (audioTrack == null) {
            int channelConfig = info.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minBuffer = AudioTrack.getMinBufferSize(info.rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, info.rate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, BUFFER_SIZE), AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        float[][][] pcm = new float[1][][];
        int[] offsets = new int[info.channels];
        byte[] out = new byte[BUFFER_SIZE * 2 * info.channels];

        while (!stopped && page.eos() == 0) {
            if (!nextPage()) {
                return;
            }
            streamState.pagein(page);
            while (streamState.packetout(packet) == 1) {
                if (block.synthesis(packet) == 0) {
                    dspState.synthesis_blockin(block);
                }
                int samples;
                while ((samples = dspState.synthesis_pcmout(pcm, offsets)) > 0) {
                    int count = Math.min(samples, BUFFER_SIZE);
                    for (int channel = 0; channel < info.channels; channel++) {
                        int position = channel * 2;
                        for (int i = 0; i < count; i++) {
                            int value = (int) (pcm[0][channel][offsets[channel] + i] * 32767);
                            value = Math.max(-32768, Math.min(32767, value));
                            out[position] = (byte) value;
                            out[position + 1] = (byte) (value >>> 8);
                            position += 2 * info.channels;
                        }
                    }
                    audioTrack.write(out, 0, 2 * info.channels * count);
                    dspState.synthesis_read(count);
                    reportStarted();
                }
            }
        }
    }
}
