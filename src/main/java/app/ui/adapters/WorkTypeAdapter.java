/*
 * Lists work types with a radio-style icon and marks the one equal to the selected work type held
 * by JaldaToRepository. Each bind reads that selection again. It sets icon, text color and
 * typeface for both the selected and the unselected case, so a recycled row never keeps the
 * earlier look.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.jaldato.JaldaToRepository;
import recycler.BaseAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.List;

public class WorkTypeAdapter extends BaseAdapter {

	/**
	 * Created once when the class loads and shared by every row, so binding never builds a
	 * Typeface.
	 */
	public final static Typeface regularTypeface = Typeface.create("sans-serif",Typeface.NORMAL);
	public final static Typeface lightTypeface = Typeface.create("sans-serif-light",Typeface.NORMAL);

	private List<WorkType> items;
	private final Context context;

	public WorkTypeAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((WorkTypeViewHolder) holder, position);
	}

	public void bindItem(WorkTypeViewHolder holder, int position) {
		holder.bind(position);
	}

	@Override
	public WorkTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View viewRoot = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_work_type, parent, false);
		return new WorkTypeViewHolder(viewRoot);
	}

	class WorkTypeViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		private final ImageView iconView;
		private final ViewGroup requirementsView;

		WorkTypeViewHolder(View itemView) {
			super(itemView);
			requirementsView = itemView.findViewById(R.id.item_requirements_view);
			titleView = itemView.findViewById(R.id.item_requirements_title);
			// Set once when the holder is created, since the limit is the same for every row.
			titleView.setMaxLines(4);
			iconView = itemView.findViewById(R.id.item_requirements_icon);
		}

		void bind(int position) {
			// Guards against a position outside the current list. items is never null here,
			// because getItemCount returns 0 while it is null and so no row is bound.
			if (position < 0 || position >= items.size()) {
				return;
			}

			WorkType item = items.get(position);
			if (item == null) {
				return;
			}


			WorkType selectedWorkType = JaldaToRepository.getInstance().getSelectedWorkType();

			titleView.setText(item.getName());
			// Selection is decided by WorkType's equals against the repository's value, not by
			// reference.
			if (item.equals(selectedWorkType)) {
				iconView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active));
				titleView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
				titleView.setTypeface(regularTypeface);
			} else {
				iconView.setImageResource(R.drawable.icon_chek_inactive);
				titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
				titleView.setTypeface(lightTypeface);
			}

			setupItemView(requirementsView, position);
		}
	}

	public void setItems(List<WorkType> items) {
		// Keeps the caller's list itself and does not notify, so edits to that list show on the
		// next bind.
		this.items = items;
	}
}
