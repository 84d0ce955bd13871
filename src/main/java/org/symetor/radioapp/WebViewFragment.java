/*
 * Fragment that inflates fragment_about and loads the URL from its arguments into the WebView. It
 * then reports a screen view named after the notification id to the static PlayerActivity.tracker,
 * which must already be set.
 */
package org.symetor.radioapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;

import org.communicorpbulgaria.radioappcore.R;

/**
 * Shows the page a push notification redirects to (argument "RedirectUrl").
 */
public class WebViewFragment extends Fragment {

    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        webView = (WebView) rootView.findViewById(R.id.vview);
        // Links open inside this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The fragment must be created with arguments holding RedirectUrl, because getArguments is
        // read here without a check.
        webView.loadUrl(getArguments().getString("RedirectUrl"));

        // getInt gives 0 when PushNotificationId is absent, so such views are reported as
        // "PushNotification 0".
        PlayerActivity.tracker.setScreenName("PushNotification " + getArguments().getInt("PushNotificationId"));
        PlayerActivity.tracker.send(new HitBuilders.AppViewBuilder().build());
        return rootView;
    }
}
