/*
 * A radio channel: title, logo, sort order, a metadata URL with a song count, one main stream and
 * optional additional streams (Gson keys stream and additional_streams). getAllStreams builds a
 * combined list once and caches it, with the main stream first. setMainStream and
 * getSettingStreamsTitles both read that cached list. The song count is kept as text and appended
 * to the metadata URL, where "3" also marks a channel with a playlist.
 */
package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.symetor.radioapp.components.RadioConsts;

public class StreamChannel implements Serializable {

    private static final long serialVersionUID = -5951851919829153020L;

    private String title;
    private String logo;
    private int order;
    private boolean isMain;
    /**
     * Kept as text because getMetaUrl appends it directly to the query string.
     */
    private String metaSongsNumber;
    private String metaUrl;
    @SerializedName("stream")
    private Stream mainStream;
    /**
     * Lazily built cache; once set, later changes to mainStream or additionalStreams do not show
     * in it.
     */
    private List<Stream> allStreams;
    @SerializedName("additional_streams")
    private List<Stream> additionalStreams;

    /**
     * A fallback channel from RadioConsts defaults: order 0, no logo and no additional streams, so
     * getAllStreams lists only the default stream.
     */
    public StreamChannel(RadioConsts radioConsts) {
        this.title = "Default Channel";
        this.mainStream = radioConsts.getDefaultStream();
        this.metaUrl = radioConsts.getDefaultMetadataUrl();
        if (radioConsts.hasPlaylist()) {
            this.metaSongsNumber = "3";
        }else{
            this.metaSongsNumber = "1";
        }
    }

    /**
     * Leaves mainStream and additionalStreams null, so getAllStreams returns an empty list unless
     * setAllStreams supplies one.
     */
    public StreamChannel(int order, String logo, boolean isMain, int playlistSongsNumber, String metaUrl, String title){
        this.title = title;
        this.order = order;
        this.metaUrl = metaUrl;
        this.isMain = isMain;
        this.logo = logo;
        this.metaSongsNumber = Integer.toString(playlistSongsNumber);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * Flags the main stream true and each additional stream false while building the list, so the
     * flags match list position on first build.
     */
    public List<Stream> getAllStreams() {
        if (allStreams == null) {
            allStreams = new ArrayList<>();
            if (mainStream != null) {
                mainStream.setMain(true);
                allStreams.add(mainStream);
            }
            if (additionalStreams != null) {
                allStreams.addAll(additionalStreams);
                for (Stream stream : additionalStreams) {
                    stream.setMain(false);
                }
            }
        }

        return allStreams;
    }

    /**
     * The loop does not break, so the last stream with a matching title wins. With no match, the
     * current main stream is kept. A null title picks the first stream and throws on an empty
     * list. The streams' isMain flags are not updated.
     */
    public void setMainStream(String streamTitle) {
        List<Stream> streams = getAllStreams();
        if (streamTitle != null) {
            for (Stream stream : streams) {
                if (streamTitle.equals(stream.getTitle())) {
                    mainStream = stream;
                }
            }
        } else {
            mainStream = streams.get(0);
        }
    }

    public Stream getMainStream() {
        return mainStream;
    }

    public int getOrder() {
        return order;
    }

    protected void setOrder(int order) {
        this.order = order;
    }

    public String getMetaSongsNumber() {
        return metaSongsNumber;
    }

    public void setMetaSongsNumber(String metaSongsNumber) {
        this.metaSongsNumber = metaSongsNumber;
    }

    /**
     * Example: metaUrl "feed?id=5" with count "3" gives "feed?id=5&songsNumber=3"; a null or empty
     * metaUrl gives "".
     */
    public String getMetaUrl() {
        if (metaUrl == null || "".equals(metaUrl)) {
            return "";
        }
        return metaUrl + "&songsNumber=" + metaSongsNumber;
    }

    public void setMetaUrl(String metaUrl) {
        this.metaUrl = metaUrl;
    }

    /**
     * Exact string match; metaSongsNumber must be non-null.
     */
    public boolean hasPlaylist() {
        return metaSongsNumber.equals("3");
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }

    /**
     * Replaces the cache as given; getAllStreams will return it without touching any isMain flags.
     */
    public void setAllStreams(List<Stream> allStreams) {
        this.allStreams = allStreams;
    }

    /**
     * Streams with a null title are skipped, so this list can be shorter than getAllStreams,
     * though order is kept.
     */
    public List<String> getSettingStreamsTitles() {
        List<Stream> streams = getAllStreams();
        List<String> streamTitles = new ArrayList<>();
        for (Stream stream : streams) {
            if (stream.getTitle() != null) {
                streamTitles.add(stream.getTitle());
            }
        }
        return streamTitles;
    }
}
