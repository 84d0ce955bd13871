/*
 * Works as the launch screen. If PlayerActivity.getInstance() returns null, it plays a looping
 * frame animation, reports a "Loading" screen view and starts MainLoadingAsyncTask with any
 * redirect URL and notification id from the intent. Otherwise it finishes itself, passes any
 * non-empty redirect to the existing PlayerActivity and brings that activity up. A static
 * reference to the latest instance is exposed through getInstance.
 */
package org.symetor.radioapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.asynctask.MainLoadingAsyncTask;
import org.communicorpbulgaria.radioappcore.R;

public class MainActivity extends Activity {
	 
	private ImageView animation;
	AnimationDrawable frameAnimation;
	private String redirectUrl;
	private int pushNotificationId;
	private static MainActivity instance;	
	Context context;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	     
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    context = this;
	    instance = this;
	    PlayerActivity container = PlayerActivity.getInstance();
	    
	    Bundle extras = getIntent().getExtras();
        // Starts as the empty string so the length check below works when there are no extras or
        // no RedirectUrl key.
        redirectUrl = "";
        
		if (extras != null) {			
			if (extras.containsKey("RedirectUrl")) {
				redirectUrl = extras.getString("RedirectUrl");
				// The notification id is read only together with a redirect URL; otherwise it
				// keeps its default of 0.
				pushNotificationId = extras.getInt("PushNotificationId");
			}
		}
		
	    if (container == null) {
	    	animation = (ImageView) findViewById(R.id.loading_animation);
			animation.setBackgroundResource(R.drawable.anim_loading);
			frameAnimation = (AnimationDrawable) animation.getBackground();
			frameAnimation.start();
			
			Tracker tracker = ((RadioApp) getApplication()).getTracker(RadioApp.TrackerName.APP_TRACKER);
			tracker.setScreenName("Loading");
			tracker.send(new HitBuilders.AppViewBuilder().build());	

			MainLoadingAsyncTask loadingAsyncTask = new MainLoadingAsyncTask(this, redirectUrl, pushNotificationId);
			loadingAsyncTask.execute();	
	    } else {
	    	finish();
	    	// Only a non-empty redirect overwrites the container's fields, so a plain launch
	    	// leaves any pending redirect there untouched.
	    	if (redirectUrl.length() > 0) {
	    		container.redirectUrl = this.redirectUrl;
	    		container.pushNotificationId = this.pushNotificationId;
	    	}
	    	
        	Intent i = new Intent();  
 		   	i.setClass( context, PlayerActivity.class );  
 		   	startActivity(i);
	    }
	    
	}
	
	public static MainActivity getInstance() {
		return instance;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the loading animation while the screen is hidden, and onResume restarts it.
		frameAnimation.stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		frameAnimation.start();		
	}
}
