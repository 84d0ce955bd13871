/*
 * Lists today's schedule: onCreateView inflates the layout, adds one row per Show from
 * PlayerActivity.todaySchedule with the on-air show tinted, and logs a Schedule screen view.
 */
package org.symetor.radioapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.symetor.radioapp.model.Show;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The Class ScheduleFragment.
 */
public class ScheduleFragment extends Fragment {

	/** The ll sched. */
	LinearLayout llSched;
	
	/**
	 * Creates the fragment view.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_schedule, container,
				false);

		llSched = (LinearLayout) rootView.findViewById(R.id.schedule_ll);

		// Rows are built once during onCreateView, so they reflect todaySchedule as it was then.
		showSchedule();

		// Uses the tracker shared by PlayerActivity, which must be set before this view is built.
		tracker = PlayerActivity.tracker;
		tracker.setScreenName("Schedule");
		tracker.send(new HitBuilders.AppViewBuilder().build());
				
		return rootView;
	}
	
	// Trackers
	/** The tracker. */
	private Tracker tracker;

	/**
	 * Gets the single sched.
	 * 
	 * @param show
	 *            the show
	 * @return the single schedule
	 */
	private View getSingeSchedule(Show show) {
		// Inflating with a null parent drops the row root's layout_ attributes; addView then gives
		// it the LinearLayout's default parameters.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout scheduleRow = (LinearLayout) inflater.inflate(
				R.layout.single_schedule, null);
		TextView tvTime = (TextView) scheduleRow
				.findViewById(R.id.tv_schedule_time);
		tvTime.setText(show.getStart());

		TextView tvName = (TextView) scheduleRow
				.findViewById(R.id.tv_schedule_name);
		tvName.setText(show.getName());
		
		// Only the on-air show changes colour; other rows keep the layout's colours.
		if(show.isOnAir()){
			tvTime.setTextColor(getResources().getColor(R.color.on_air_color));
			tvName.setTextColor(getResources().getColor(R.color.on_air_color));
		}
		return scheduleRow;
	}

	/**
	 * Show schedule.
	 */
	private void showSchedule() {

		ArrayList<Show> shows = PlayerActivity.todaySchedule;
		// Rows are appended in list order; an empty list leaves the layout empty.
		for (int i = 0; i < shows.size(); i++) {
			Show show = shows.get(i);
			llSched.addView(getSingeSchedule(show));
		}
	}
}
