/*
 * Replacement of the Ogg stream player library's callback (not served here), with the calls that
 * the app implements.
 */
package net.droidlabs.audio.ogg;

public interface OggStreamPlayerCallback {

    /** The first sound was written to the audio track. */
    void playerStarted();

    /** The stream ended, or stop() was called. */
    void playerStopped();

    /** Opening, reading or decoding the stream failed. */
    void playerException(Throwable t);

    /** The Vorbis headers of a (new) logical stream were read: getTitle and getArtist answer. */
    void readHeader();
}
