/*
 * Shows a row of choice items, each an icon and a title that turn the accent color when selected.
 * setItems stores the list and recomputes one right margin shared by the rows.
 * ChoiceViewHolder.bind then fills each row and gives that margin to every row but the last when
 * margins are enabled. The list is untyped and each element is cast to ChoiceItem at bind time, so
 * it must hold only ChoiceItem objects.
 */
package com.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import text.ScreenUtils;

import java.util.List;

import recycler.BaseAdapter;

public class FinishOrderChoiceAdapter extends BaseAdapter {

    private Context context;
    /**
     * False by default, which makes bind strip the right margin from every row.
     */
    private boolean marginEnabled;
    private List items;
    /**
     * Pixels between neighbouring rows. It stays 0 until a four- or eight-item list is set, and it
     * keeps its old value when a list of another size arrives.
     */
    private int itemMargin;

    public FinishOrderChoiceAdapter(Context context) {
        this.context = context;
    }

    // Four items share the free screen width evenly, eight items use the normal margin
    private void updateItemMargin() {
        int sideMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
        int availableWidth = ScreenUtils.getScreenWidth() - (sideMargin * 2);
        int itemWidth = (int) context.getResources().getDimension(R.dimen.answer_item_width);
        int normalMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);
        if (items != null && items.size() == 4) {
            // Example: a 1080 px screen, a 16 px side margin and 200 px items leave 1048 px free;
            // 1048 - 800 = 248, split into three gaps of 82 px. All dimensions are truncated to
            // whole pixels.
            itemMargin = (availableWidth - itemWidth * 4) / 3;
        } else if (items != null && items.size() == 8) {
            itemMargin = normalMargin;
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public List getItems() {
        return items;
    }

    /**
     * Does nothing while the list is null; otherwise the element at position must be a ChoiceItem
     * or the cast throws.
     */
    public void bindViewHolder(ChoiceViewHolder holder, int position) {
        if (items != null) {
            holder.bind((ChoiceItem) items.get(position), position);
        }
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_choice, parent, false);
        return new ChoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ChoiceViewHolder) holder, position);
    }

    /**
     * Keeps the caller's list by reference and recalculates the margin at once, so the margin is
     * ready before any row is bound.
     */
    public void setItems(List items) {
        this.items = items;
        updateItemMargin();
    }

    /**
     * Read only inside bind, so rows already on screen keep their margin until they are rebound.
     */
    public void setMarginEnabled(boolean enabled) {
        this.marginEnabled = enabled;
    }

    @Keep
    public static class ChoiceItem {
        /**
         * Title value meaning the text comes from titleStr instead of a string resource; the
         * String constructor always sets it.
         */
        public static final int NO_RES = -1;
        private final int icon;
        private final int title;
        private final String titleStr;
        private boolean selected;

        public ChoiceItem(int icon, int title) {
            this.icon = icon;
            this.title = title;
            this.titleStr = null;
        }

        public ChoiceItem(int icon, String title) {
            this.icon = icon;
            this.title = NO_RES;
            this.titleStr = title;
        }

        static int getIcon(ChoiceItem item) {
            return item.icon;
        }

        static boolean isSelected(ChoiceItem item) {
            return item.selected;
        }

        static int getTitleRes(ChoiceItem item) {
            return item.title;
        }

        static String getTitleStr(ChoiceItem item) {
            return item.titleStr;
        }

        public int getTitle() {
            return title;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout rootLayout;
        private final ImageView iconView;
        private final TextView titleView;

        public ChoiceViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.root);
            iconView = view.findViewById(R.id.icon);
            titleView = view.findViewById(R.id.choice);
        }

        private int getTitleColor(ChoiceItem item) {
            // Returns a color resource id, not a color; bind resolves it for the text and also
            // uses it to tint the icon.
            return ChoiceItem.isSelected(item) ? R.color.accent : R.color.finish_order_choice_icon_color;
        }

        private void clearRightMargin(View view) {
            if (view != null) {
                // The cast assumes the row's layout params carry margins, which depends on the
                // parent layout.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.rightMargin = 0;
                view.setLayoutParams(layoutParams);
            }
        }

        private void applyRightMargin(View view) {
            // A zero or negative itemMargin leaves the params untouched, for example when four
            // items are wider than the free space.
            if (view != null && itemMargin > 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.rightMargin = itemMargin;
                view.setLayoutParams(layoutParams);
            }
        }

        void bind(ChoiceItem item, int position) {
            // A resource title wins; titleStr is used only when the title is NO_RES and the string
            // is not null.
            if (ChoiceItem.getTitleRes(item) != ChoiceItem.NO_RES) {
                titleView.setText(ChoiceItem.getTitleRes(item));
            } else if (ChoiceItem.getTitleStr(item) != null) {
                // Looks for a literal backslash followed by n, not a real newline, and swaps it
                // for the system line separator, so a title written as Cash\nCard shows on two
                // lines.
                if (ChoiceItem.getTitleStr(item).contains("\\n")) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (lineSeparator != null) {
                        titleView.setText(ChoiceItem.getTitleStr(item).replace("\\n", lineSeparator));
                    }
                } else {
                    titleView.setText(ChoiceItem.getTitleStr(item));
                }
            }
            titleView.setTextColor(ContextCompat.getColor(context, getTitleColor(item)));

            Drawable image = BitmapUtils.getTintedDrawable(context, ChoiceItem.getIcon(item), getTitleColor(item));
            iconView.setImageDrawable(image);
            setupItemView(rootLayout, position);
            // The last row always gets no right margin; earlier rows get itemMargin when
            // marginEnabled is true and lose their right margin otherwise.
            if (items != null) {
                if (position < items.size() - 1) {
                    if (marginEnabled) {
                        applyRightMargin(rootLayout);
                    } else {
                        clearRightMargin(rootLayout);
                    }
                } else {
                    clearRightMargin(rootLayout);
                }
            }
        }
    }
}
