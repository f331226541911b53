/*
 * Shows suggested addresses in a RecyclerView, one AddressView built in code per row. Binding
 * fills the row, then fades it in the first time its position is reached. lastAnimatedPosition
 * holds the highest position faded so far. Detaching a row cancels its fade, and replacing the
 * list resets the counter.
 */
package app.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseAdapter;

import app.ui.address.AddressDisplayingType;
import app.ui.address.AddressItem;

import com.zenrenix.taxophone.view.view.main_menu.AddressView;

import java.util.ArrayList;

public class AddressAdapter extends BaseAdapter {

	private int lastAnimatedPosition = -1;
	private ArrayList addresses = new ArrayList();

	private void animateItem(View viewToAnimate, int position) {
		// Only positions past the last animated one fade in. Example: after rows 0 to 5 the value
		// is 5, so rebinding row 3 while scrolling back leaves it as is, while row 6 fades and
		// raises the value to 6.
		if (position > lastAnimatedPosition) {
			viewToAnimate.setAlpha(0.0f);
			viewToAnimate.animate().alpha(1.0f).setInterpolator(new AccelerateInterpolator())
					.setDuration(350).start();

			lastAnimatedPosition = position;
		}
	}

	@Override
	public int getItemCount() {
		return addresses != null ? addresses.size() : 0;
	}

	/**
	 * Returns the field itself rather than a copy, so edits to it show on the next bind.
	 */
	public ArrayList getAddresses() {
		return addresses;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((AddressViewHolder) holder, position);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		releaseViewHolder((AddressViewHolder) holder);
	}

	public void bindItem(AddressViewHolder holder, int position) {
		// List elements are raw objects cast to AddressItem, so every entry must be one.
		holder.bind((AddressItem) addresses.get(position), position);
		animateItem(holder.itemView, position);
	}

	@Override
	public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		AddressView addressView = new AddressView(parent.getContext());
		addressView.setDisplayType(AddressView.DisplayType.LIST);
		addressView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));

		return new AddressViewHolder(addressView);
	}

	public class AddressViewHolder extends RecyclerView.ViewHolder {

		private final AddressView addressView;

		public AddressViewHolder(View itemView) {
			super(itemView);
			addressView = (AddressView) itemView;
		}

		public void bind(AddressItem addressItem, int position){
			addressView.setSuggestedDisplayingAddress(addressItem);
			addressView.setDisplayingType(AddressDisplayingType.SUGGESTED);
			setupItemView(addressView, position);
			// The row shows the item once laid out (a new row is bound before its first layout).
			addressView.post(addressView::onContentReady);
		}

		void clearAnimation() {
			addressView.clearAnimation();
			itemView.animate().cancel();
			// A recycled row bound again at an already passed position skips animateItem, so
			// without this it could keep the partial alpha of a cut-off fade.
			itemView.setAlpha(1f);
		}
	}

	public void releaseViewHolder(AddressViewHolder holder) {
		holder.clearAnimation();
		super.onViewDetachedFromWindow(holder);
	}

	public void setAddresses(ArrayList addresses) {
		this.addresses = addresses;
		// Resetting to -1 lets every row of the new list fade in again.
		this.lastAnimatedPosition = -1;
		notifyDataSetChanged();
	}
}
