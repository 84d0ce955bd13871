/*
 * Lists the favorite songs from the static PlayerActivity.myFavorites, newest update first, and
 * shows their count in the activity's songsCount view. Pull-to-refresh starts a
 * FavoritesAsyncTask. The public populateFavorites stops the refresh spinner and rebuilds the
 * adapter from the shared list. An empty list shows one placeholder song holding the no_favorites
 * text, in the none_favorite layout with no tracker, and the count reads "0".
 */
package org.symetor.radioapp;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.symetor.radioapp.adapter.SongItemAdapter;
import org.symetor.radioapp.asynctask.FavoritesAsyncTask;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.SongComparatorByUpdateDateDesc;
import org.communicorpbulgaria.radioappcore.R;

public class FavoritesFragment extends ListFragment {
	
	ListView llFav;
	SwipeRefreshLayout mSwipeRefreshLayout;	
	private Tracker tracker;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);                
        tracker = PlayerActivity.tracker;
		tracker.setScreenName("Favorites");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        // getListView works here because the view from onCreateView already exists.
        llFav = getListView();
        
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {            
            @Override
            public void onRefresh() {            	
            	// Each pull starts a new task for the hosting activity. The listener itself does
            	// not rebuild the list.
            	FavoritesAsyncTask favoritesTask = new FavoritesAsyncTask((PlayerActivity) getActivity());
				favoritesTask.execute();
            }
        });
        
        // Fills the list once from whatever favorites are already in memory.
        populateFavorites();
        
        super.onActivityCreated(savedInstanceState);
    }
    
    public void populateFavorites(){    	   
    	// Every rebuild ends any pull-to-refresh spinner, so a refresh finishes when
    	// populateFavorites runs again.
    	mSwipeRefreshLayout.setRefreshing(false);    	
    	ArrayList<Song> songs = PlayerActivity.myFavorites;
    	Comparator<Song> comparator = new SongComparatorByUpdateDateDesc();
    	// Sorts the shared list in place, so PlayerActivity.myFavorites itself is reordered for
    	// every other reader.
    	Collections.sort(songs, comparator);    	    	    	
    	SongItemAdapter adapter;
    	// Looked up in the activity's views, not this fragment's, so the counter lives outside the
    	// list layout.
    	TextView songsCountView = (TextView) getActivity().findViewById(R.id.songsCount);    	
    	
    	if (songs.isEmpty()) {
    		Song song = new Song(getString(R.string.no_favorites));
    		ArrayList<Song> none_songs = new ArrayList<Song>();
    		none_songs.add(song);
			adapter = new SongItemAdapter((PlayerActivity) getActivity(),
					R.layout.none_favorite, none_songs, null);			
			songsCountView.setText("0");
		} else { 
			adapter = new SongItemAdapter((PlayerActivity)getActivity(),
					R.layout.single_favorite, songs, tracker);			
			// For example, three favorites set the counter to "3".
			songsCountView.setText(String.valueOf(songs.size()));  
		}    	
    	
    	llFav.setAdapter(adapter);
    }
}
