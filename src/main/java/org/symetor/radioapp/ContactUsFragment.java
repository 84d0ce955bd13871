/*
 * Builds a contacts screen of five tappable rows: phone, email, Facebook, website and marketing
 * email. Each row opens a matching external app action. Contact data comes from the static
 * PlayerActivity.contacts. If that is present, the rows are added at once. Otherwise a
 * ContactUsAsyncTask is started with the activity and this fragment, and rows appear only when
 * setupLinearLayout is later called with a Contacts object. onCreateView must set llCont and
 * onActivityCreated must set activity before any rows are built.
 */
package org.symetor.radioapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.asynctask.ContactUsAsyncTask;
import org.symetor.radioapp.model.Contacts;
import org.communicorpbulgaria.radioappcore.R;

public class ContactUsFragment extends Fragment {
	
	LinearLayout llCont;		
	private Tracker tracker;
	private PlayerActivity activity;
	  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_contactus, container, false);        	        	
        llCont = (LinearLayout) rootView.findViewById(R.id.contacts_ll);		
		tracker = PlayerActivity.tracker;		
		tracker.setScreenName("Contacts");
		tracker.send(new HitBuilders.AppViewBuilder().build());    	
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {    	    	
    	super.onActivityCreated(savedInstanceState);    	    	
    	// Set before showContacts because the website row's label and URL and the async task all
    	// need the activity.
    	activity = (PlayerActivity) getActivity();
    	showContacts();
    }
       
    
    /**
     * Inflates one row, sets its label and icon, and attaches a touch listener. c is the action
     * code handed to clickContact: 1 phone, 2 email, 3 Facebook, 4 website, 5 marketing email.
     */
    private View getSingeContact(String name, int iconId, final int c){    	    	
    	LayoutInflater inflater = (LayoutInflater) 
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	final RelativeLayout contactRow = (RelativeLayout) inflater.inflate(R.layout.single_contact, null);
    	
    	final TextView tv = (TextView) contactRow.findViewById(R.id.tv_contact);
    	tv.setText(name);
    	
    	final ImageView iv = (ImageView) contactRow.findViewById(R.id.btn_contact);
    	iv.setImageDrawable(getResources().getDrawable(iconId));
    	
    	contactRow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
        	
            	// Icon and text are pressed together so the whole row highlights as one unit.
            	if(event.getAction() == MotionEvent.ACTION_DOWN) {
            		iv.setPressed(true);
            		tv.setPressed(true);
            	} else if (event.getAction() == MotionEvent.ACTION_UP
            			|| event.getAction() == MotionEvent.ACTION_CANCEL) {
                	iv.setPressed(false);
                	tv.setPressed(false);
                	// The action runs on a release inside the row, not on press or cancel.
                	if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getY() >= 0
                			&& event.getX() < v.getWidth() && event.getY() < v.getHeight()) {
                		clickContact(c);
                	}
            	}
            // Returning true consumes the gesture from ACTION_DOWN on, so the row keeps receiving
            // the later UP or CANCEL events that clear the pressed state and trigger the action.
            return true;
            }
    	});
    	
    	return contactRow;
    }
    
    /**
     * Turns a row code into an external intent. Any code outside 1 to 5 does nothing.
     */
    private void clickContact(int c){
    	switch (c) {
		case 1:
			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call. For example, phone "123" becomes "tel:123".
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
			phoneIntent.setData(Uri.parse("tel:" + PlayerActivity.contacts.getPhone()));
			startActivity(phoneIntent);
			break;
		
		case 2:
			android.content.Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
			// The recipient goes in as a one-element array because EXTRA_EMAIL takes a list of
			// addresses. The chooser lets the user pick the mail app.
			emailIntent.setType("text/html");
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {PlayerActivity.contacts.getEmail()});			 
		    startActivity(Intent.createChooser(emailIntent, "Send Email"));
			break;
			
		case 3:			
	        // The Facebook value is parsed as a URI, so it must be a full link. The row label uses
	        // getFacebookName instead.
	        Intent viewFB= new Intent(Intent.ACTION_VIEW, Uri.parse(PlayerActivity.contacts.getFacebook()));
	        startActivity(viewFB);			
			break;
			
		case 4:
	        // The website URL, like its row label, is looked up through the activity.
	        Intent viewIntent= new Intent(Intent.ACTION_VIEW, Uri.parse(PlayerActivity.contacts.getSiteUrl(activity)));
	        startActivity(viewIntent);
			break;
			
		case 5:
			// Same as the email row, but addressed to the marketing address.
			android.content.Intent adIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
			adIntent.setType("text/html");
		    adIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {PlayerActivity.contacts.getMarketingEmail()});
		    startActivity(Intent.createChooser(adIntent, "Send Email"));
			break;

		default:
			break;
		}    	
    }
    
    private void showContacts() {    	
    	// A null value means the contacts have not been loaded yet, which is what starts the async
    	// fetch.
    	Contacts cts = PlayerActivity.contacts;
    	if (cts != null) {    		
    		setupLinearLayout(cts);    		    		 	
    				
    	} else {    		
    		ContactUsAsyncTask asyncTask = new ContactUsAsyncTask(activity, this);
    		asyncTask.execute();
    	}
    }
    
    
    /**
     * Rows are appended in a fixed order, and the codes passed here must match the cases in
     * clickContact. llCont is not cleared here, so each call adds another five rows.
     */
    public void setupLinearLayout(Contacts cts) {    	    	        
        llCont.addView(getSingeContact(cts.getPhone(), 
        		R.drawable.cts_phone_clickable, 1));
        
        llCont.addView(getSingeContact(cts.getEmail(),
        		R.drawable.cts_mail_clickable, 2));
        
        llCont.addView(getSingeContact(cts.getFacebookName(),
        		R.drawable.cts_fb_clickable, 3));
        
        llCont.addView(getSingeContact(cts.getSiteName(activity),
        		R.drawable.cts_web_clickable, 4));
        
        llCont.addView(getSingeContact(cts.getMarketingEmail(),
        		R.drawable.cts_ad_clickable, 5));
    }
}
