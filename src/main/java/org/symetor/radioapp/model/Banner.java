package org.symetor.radioapp.model;

/**
 * A campaign banner: its image, the URL a click opens and the impression URL.
 */
public class Banner {

    private String imageURL;
    private String clickURL;
    private String impURL;

    public Banner(String imageURL, String clickURL, String impURL) {
        this.imageURL = imageURL;
        this.clickURL = clickURL;
        this.impURL = impURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getClickURL() {
        return clickURL;
    }

    public String getImpURL() {
        return impURL;
    }
}
