package org.symetor.radioapp.model;

/**
 * The HTML body of the station's about page.
 */
public class AboutRadio {

    private String body;

    public AboutRadio(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
