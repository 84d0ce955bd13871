/*
 * Shows the station's about text in a WebView and reports an "About" screen view to the analytics
 * tracker. The body from the shared PlayerActivity.about model is wrapped in HTML taken from
 * string resources and loaded as a page. A transparent background and software rendering are set
 * before the load and set again when the page finishes.
 */
package org.symetor.radioapp;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.model.AboutRadio;
import org.communicorpbulgaria.radioappcore.R;

@SuppressLint("NewApi")
public class AboutFragment extends Fragment {
	
	WebView webView;
	private Tracker tracker;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);                    		
        // The shared about model is used directly, so PlayerActivity.about has to be set before
        // this view is created.
        AboutRadio ab = PlayerActivity.about;    		        	    		        
        webView = (WebView) rootView.findViewById(R.id.vview);
		// The page is html_start, then the body, then html_end, so the resources supply the markup
		// around the body. The base URL and history URL are both empty.
		webView.loadDataWithBaseURL("", getString(R.string.html_start) + ab.getBody() + getString(R.string.html_end),
		"text/html", "UTF-8", "");
		webView.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from Honeycomb on, so older devices skip the software layer and
		// get only the transparent background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url){
				// Applies the same background and layer settings again once each page load
				// completes.
				webView.setBackgroundColor(Color.TRANSPARENT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}
		 });
		
		// Uses the tracker held in a static field of PlayerActivity rather than its own instance.
		tracker = PlayerActivity.tracker;		
		tracker.setScreenName("About");
		tracker.send(new HitBuilders.AppViewBuilder().build()); 		
        return rootView;
    }
    
}
