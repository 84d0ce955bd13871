package org.symetor.radioapp.components;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads the body of one URL for the async tasks, with basic authentication when a user name
 * is given.
 */
public class kDataDownloader {

    private static final int TIMEOUT = 15000;

    private String username;
    private String password;
    private String url;

    public kDataDownloader(String username, String password, String url) {
        this.username = username;
        this.password = password;
        this.url = url;
    }

    /**
     * Returns the body, or null when the request fails or the server answers with an error.
     * Without a connected network, or when the host is not found, it throws
     * UnknownHostException, which the callers treat as being offline.
     *
     * @param removeBOM whether a leading UTF-8 byte order mark is dropped from the body
     */
    public String download(boolean removeBOM, Context context) throws UnknownHostException {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            throw new UnknownHostException("No network for " + url);
        }

        HttpURLConnection connection = null;
        try {
            // Some URLs carry a date with a space (user/getUserUpdatedSongs): sent as %20.
            connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (username != null) {
                String credentials = username + ":" + password;
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("kDataDownloader", url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            String result = body.toString("UTF-8");
            return removeBOM ? Utils.removeUTF8BOM(result) : result;
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            Log.w("kDataDownloader", url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
