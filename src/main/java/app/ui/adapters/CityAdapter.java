/*
 * Lists cities with a checkbox icon and marks the one matching the selected city held by
 * CityRepository. Each bind asks the repository again, so the marks follow a change of selection
 * once the rows are rebound, for example through setCities.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import city.CityRepository;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends BaseAdapter {

	private List<CityInfo> cities = new ArrayList<>();
    private final Context context;

	public CityAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return cities.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((CityViewHolder) holder, position);
	}

	public void bindItem(CityViewHolder holder, int position){
		holder.bind(cities.get(position), position);
	}

	@Override
	public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View viewRoot = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
		return new CityViewHolder(viewRoot);
	}

	class CityViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		private final ImageView iconView;

		CityViewHolder(View itemView) {
			super(itemView);

			titleView = itemView.findViewById(R.id.item_city_title);
			iconView = itemView.findViewById(R.id.item_city_icon);
		}

		/**
		 * A null argument gives false, including when the repository has no selected city, even if
		 * the row's city is flagged. Otherwise a flagged city is true at once. The rest are
		 * compared by name ignoring case, so "a" matches "A".
		 */
		private boolean isSameCity(CityInfo city, CityInfo cityInfo){
			if(city == null || cityInfo == null){
				return false;
			}
			if(city.isSelected()){
				return true;
			}
			return cityInfo.getName().equalsIgnoreCase(city.getName());
		}

		void bind(CityInfo item, int position){
			titleView.setText(item.getName());

			CityInfo selectedCity = CityRepository.getInstance().getSelectedCity();
			// A match gets the accent color and the active checkbox. The else branch sets both
			// back explicitly, since a recycled row may still carry the checked look of an earlier
			// city.
			if(isSameCity(item, selectedCity)){
				titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
				iconView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active));
			}
			else {
				titleView.setTextColor(ContextCompat.getColor(context, R.color.item_city_title_color));
				iconView.setImageResource(R.drawable.icon_chek_inactive);
			}
			setupItemView(titleView, position);
		}
	}

	public void setCities(List<CityInfo> cities){
		// Keeps the caller's list itself and redraws every row.
		this.cities = cities;
		notifyDataSetChanged();
	}
}
