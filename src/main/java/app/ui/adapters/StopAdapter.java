/*
 * Lists a route's stops using three row layouts: one for the first stop, one for middle stops and
 * one for the last. getItemViewType turns a position into a StopPosition ordinal.
 * onCreateViewHolder turns that ordinal back into a layout, and bind picks the icon from the
 * holder's view type, so layout and icon always agree.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class StopAdapter extends BaseAdapter {

	/**
	 * Final and owned by the adapter. setStops copies entries into it, so later edits to the
	 * caller's list do not show here.
	 */
	private final List<Stop> stops = new ArrayList<>();
	private final Context context;


	public StopAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return stops.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is checked first, so a single stop shows as START. Two stops give START and
		// END, and with four stops the middle two are MID.
		if (position == 0){
			return StopPosition.START.ordinal();
		}
		else if (position == stops.size() - 1){
			return StopPosition.END.ordinal();
		}
		else {
			return StopPosition.MID.ordinal();
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((StopViewHolder) holder, position);
	}

	public void bindItem(StopViewHolder holder, int position) {
		holder.bind(stops.get(position), position);
	}
	
	@Override
	public StopViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
		View viewRoot = null;

		// The view type argument is the ordinal from getItemViewType, decoded back here.
		StopPosition stopPosition = StopPosition.fromPosition(pos);

		switch (stopPosition){
			case START:{
				viewRoot = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_stop_first, viewGroup, false);
				break;
			}
			case MID:{
				viewRoot = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_stop_mid, viewGroup, false);
				break;
			}
			case END:{
				viewRoot = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_stop_last, viewGroup, false);
				break;
			}
		}
		
		return new StopViewHolder(viewRoot);
	}


	public void setStops(List<Stop> items) {
		stops.clear();
		stops.addAll(items);
	}

	class StopViewHolder extends RecyclerView.ViewHolder {
		private final ImageView iconView;
		private final TextView nameView;
		private final ImageView detailView;
		private final View rootView;

		public StopViewHolder(View viewRoot) {
			super(viewRoot);

			rootView = viewRoot.findViewById(R.id.stop_root);
			iconView = viewRoot.findViewById(R.id.stop_icon);
			nameView = viewRoot.findViewById(R.id.stop_name);
			detailView = viewRoot.findViewById(R.id.stop_detail);
		}

		void bind(Stop stop, int position){
			if (stop == null){
				return;
			}

			// Reads the holder's view type instead of re-checking the position, so the icon
			// matches the inflated layout.
			int type = getItemViewType();

			if(type == StopPosition.START.ordinal()){
				iconView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_start_icon_flag));
				iconView.setBackground(null);
			}
			else if(type == StopPosition.END.ordinal()){
				iconView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_end_icon_flag));
				iconView.setBackground(null);
			}
			else{
				iconView.setImageResource(R.drawable.stop_icon);
				iconView.setBackgroundResource(R.drawable.auth_view_user_icon_back);
			}

			detailView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_arrow_back));
			nameView.setText(stop.getName());

			// Passes the stop's id, cast to int, rather than the row position.
			setupItemView(rootView, (int) stop.getId());
		}

	}

	private enum StopPosition{
		START, MID, END;

		static StopPosition fromPosition(int position){
			return resolvePosition(position);
		}

		// maps a view type (an ordinal of this enum) back to its value
		private static StopPosition resolvePosition(int flag){
			// 0 gives START and 2 gives END, matching those constants' ordinals. Every other
			// value, including MID's ordinal 1, gives MID.
			if (flag == 0){
				return StopPosition.START;
			}
			else if (flag == 2){
				return StopPosition.END;
			}
			else {
				return StopPosition.MID;
			}
		}
	}
}
