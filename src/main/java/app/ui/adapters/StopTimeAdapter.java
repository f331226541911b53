/*
 * Shows day and time pairs for a stop, one row per StopTime. StopTime builds its day label from a
 * weekday number through the application's string resources and trims both texts. Two entries
 * count as equal when their day labels match ignoring case, whatever their times.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.List;
import java.util.Objects;

public class StopTimeAdapter extends BaseAdapter {

	/**
	 * Null until setStopTimes is called; getItemCount and bindItem both treat null as an empty
	 * list.
	 */
	private List stopTimes = null;

	@Override
	public int getItemCount() {
		if (stopTimes != null) {
			return stopTimes.size();
		}
		
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((StopTimeViewHolder) holder, position);
	}

	public void bindItem(StopTimeViewHolder holder, int position) {
		if (stopTimes != null) {
			// Raw elements are cast to StopTime, so each must be one. A null element leaves the
			// row's views unchanged.
			holder.bind((StopTime) stopTimes.get(position));
		}
	}
	
	
	@Override
	public StopTimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
		final View viewRoot = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_stop_detail, viewGroup, false);
		return new StopTimeViewHolder(viewRoot);
	}

	public void setStopTimes(List items) {
		stopTimes = items;
	}
	
	

	static class StopTimeViewHolder extends RecyclerView.ViewHolder {
		private final TextView dayView;
		private final TextView timeView;
		public StopTimeViewHolder(View viewRoot) {
			super(viewRoot);
			
			dayView = viewRoot.findViewById(R.id.stop_detail_title);
			timeView = viewRoot.findViewById(R.id.stop_detail_content);
		}
		
		void bind(StopTime stopTime){
			if (stopTime != null) {
				dayView.setText(stopTime.getDay());
				timeView.setText(stopTime.getTime());
			}
		}
		
	}

	public static class StopTime{
		private final String day;
		private final int dayNumber;
		private String time;

		private StopTime(String day, String time, int numberDay){
			// Trimming makes " Mon " and "Mon" the same label, and so equal entries.
			this.day = day != null ? day.trim() : null;
			this.time = time != null ? time.trim() : null;
			this.dayNumber = numberDay;
		}

		public static StopTime create(int numberDay, String time){
			Context context = TaxophoneApplication.getApplication();
			// Numbers 1 to 7 map to the Monday through Sunday labels. Any other number returns
			// null instead of a StopTime.
			switch (numberDay){
				case 1: {
					return new StopTime(context.getString(R.string.stop_detail_monday), time, numberDay);
				}
				case 2:{
					return new StopTime(context.getString(R.string.stop_detail_tuesday), time, numberDay);
				}
				case 3:{
					return new StopTime(context.getString(R.string.stop_detail_wednesday), time, numberDay);
				}
				case 4:{
					return new StopTime(context.getString(R.string.stop_detail_thursday), time, numberDay);
				}
				case 5:{
					return new StopTime(context.getString(R.string.stop_detail_friday), time, numberDay);
				}
				case 6:{
					return new StopTime(context.getString(R.string.stop_detail_saturday), time, numberDay);
				}
				case 7:{
					return new StopTime(context.getString(R.string.stop_detail_sunday), time, numberDay);
				}
				default:{
					return null;
				}

			}
		}

		public static StopTime createUnspecified(String dayTitle, String time){
			// Uses day number 8, one past the range create accepts, with a title given by the
			// caller.
			return new StopTime(dayTitle, time, 8);
		}

		public String getDay() {
			return day;
		}

		public int getDayNumber() {
			return dayNumber;
		}

		public String getTime() {
			return time;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			StopTime that = (StopTime) o;
			// Only the day label takes part; time and dayNumber are ignored, so the same day with
			// two different times counts as equal.
			return day == null ? that.day == null : day.equalsIgnoreCase(that.day);
		}


		public void setTime(String time) {
			// Unlike the constructor, this stores the time untrimmed.
			this.time = time;
		}

		@Override
		public int hashCode() {
			// Hashes the case-folded label, so labels equal under equalsIgnoreCase hash alike.
			// Objects.hash of one value gives 31 plus that value.
			return Objects.hash(foldedHash(getDay()));
		}

		private static int foldedHash(String s) {
			if (s == null) return 0;
			int h = 0;
			for (int i = 0; i < s.length(); ) {
				int cp = s.codePointAt(i);
				// Folds each code point to upper and then lower case, as equalsIgnoreCase does, so
				// "MON" and "mon" give the same h.
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
				i += Character.charCount(cp);
			}
			return h;
		}

		@Override
		public String toString() {
			return "StopTimeViwModel{" +
							"day='" + day + '\'' +
							", time='" + time + '\'' +
							'}';
		}
	}

}
