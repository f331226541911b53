/*
 * Lists requirements as rows, each with a title and a radio-style icon. setRequirements supplies
 * the list, onCreateViewHolder inflates the rows, and each bind goes through bindRequirement to
 * the holder. The holder fills a row only for a requirement holding a boolean value. A true value
 * gets the accent-tinted active icon and the regular font; a false value gets the inactive icon
 * and the light font. The Context passed to the constructor is used for the tinting.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseAdapter;

public class RequirementsAdapter extends BaseAdapter {
    // -----------------------------------------------------------------------
    // Binding
    // -----------------------------------------------------------------------

    public void bindRequirement(final RequirementViewHolder holder, int position)
    {
        // The position indexes the requirements list directly and must be below getItemCount.
        holder.bindRequirementItem(requirements.get(position), position);
    }

    // -----------------------------------------------------------------------
    // RequirementViewHolder
    // -----------------------------------------------------------------------

    class RequirementViewHolder extends RecyclerView.ViewHolder
    {
        private final ViewGroup itemContainer;
        private final TextView titleView;
        private final ImageView iconView;

        RequirementViewHolder(View view)
        {
            super(view);
            // All three ids must exist in the row layout; findViewById returns null for a missing
            // id, and the first bind then fails on that view.
            this.itemContainer = (ViewGroup) view.findViewById(R.id.item_requirements_view);
            this.titleView = (TextView) view.findViewById(R.id.item_requirements_title);
            this.iconView = (ImageView) view.findViewById(R.id.item_requirements_icon);
        }

        /**
         * True selects regular-weight sans-serif and false the light variant, so the title's
         * weight shows the requirement's state.
         */
        private Typeface getTypeface(boolean isActive) {
            if(isActive) {
                return Typeface.create("sans-serif", Typeface.NORMAL);
            } else {
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            }
        }

        void bindRequirementItem(Requirement requirement, int position)
        {
            if (requirement != null)
            {
                Requirement.Value value = requirement.getValue();
                // A missing value or a non-BOOL type leaves the row's views untouched, so a
                // recycled row keeps whatever an earlier bind set.
                if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                    this.titleView.setText(requirement.getName());
                    if (value.getBooleanValue()) {
                        // The active icon is tinted with the accent colour through the adapter's
                        // Context; the inactive icon is used as it is.
                        this.iconView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.icon_radio_button_active, R.color.accent));
                        this.titleView.setTypeface(getTypeface(true));
                    } else {
                        this.iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                        this.titleView.setTypeface(getTypeface(false));
                    }

                    // setupItemView is reached only for boolean requirements, after the title,
                    // icon and font are set.
                    setupItemView(RequirementViewHolder.this.itemContainer, position);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------

    public RequirementsAdapter(Context context)
    {
        // Kept for tinting the active icon during binding.
        this.context = context;
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder creates only RequirementViewHolder instances.
        bindRequirement((RequirementViewHolder) holder, position);
    }

    @Override
    public int getItemCount()
    {
        return requirements != null
                ? requirements.size()
                : 0;
    }

    public void setRequirements(List<Requirement> requirements)
    {
        // A null list is stored as it is; getItemCount then reports zero rows.
        this.requirements = requirements;
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    protected Context context;
    /**
     * Starts empty, so the item count is zero before any list is set.
     */
    private List<Requirement> requirements = new ArrayList<>();
}
