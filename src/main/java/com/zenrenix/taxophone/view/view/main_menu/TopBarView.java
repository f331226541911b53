/*
 * A top bar with a title, subtitle, back button, driver photo and an optional action icon, styled
 * by BackgroundType. Most setters only store state. onContentReady copies that state into the
 * child views, so callers configure the bar and then call onContentReady, which returns early
 * while isReadyToUpdate is false. The background type picks the text colours and a back-button
 * style. The subtitle decides between a centred and a stacked title layout, and TopBarHeightType
 * fixes the height both in the layout params and in onMeasure.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import text.ThemeUtils;

import app.ui.base.OverscrollDisabledLayout;

import topbar.BackgroundType;
import yf.TopBarHeightType;

public class TopBarView extends OverscrollDisabledLayout {
    private ConstraintLayout rootContainer;
    private View backgroundView;
    private ImageView backButtonImage;
    private ImageView actionImageView;
    private Drawable actionDrawable;
    private TopBarActionListener actionListener;

    private BackgroundType backgroundType;
    /**
     * Styles the back button only when the background is WHITE or GRAY. A null value gives a dark
     * round button, WHITE a shadowed one, and CLEAR a plain remove icon.
     */
    private BackgroundType backBackgroundType;
    private String title, subtitle;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView driverPhotoView;
    /**
     * The back button is visible only when backButtonShown is true and backButtonHidden is false;
     * for example, shown=true with hidden=true hides it.
     */
    private boolean backButtonShown;
    private boolean backButtonHidden;
    private int titleGravity = Gravity.CENTER;
    private Drawable driverPhoto;
    private boolean titleShown;
    private TopBarHeightType heightType;
    private boolean closeByTouching = true;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, true);
        findViews();
        // Sets a default tinted arrow so the button has an icon before onContentReady restyles it.
        setupBackButtonIcon();
    }

    private void setupBackButtonIcon() {
        Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_arrow_back,
                R.color.secondary_accent_color_for_top_bar);
        backButtonImage.setImageDrawable(drawable);
    }

    private void findViews() {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButtonImage = findViewById(R.id.top_bar_back_button_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionImageView = findViewById(R.id.action);
    }

    private void onActionClicked(View view) {
        if (actionListener != null) {
            actionListener.onActionClick();
        }
    }

    private void updateActionButton() {
        // With no drawable, both the click handler and the stored listener are dropped, so a later
        // setActionButton must pass the listener again. INVISIBLE keeps the icon's space in the
        // layout.
        if (actionDrawable != null) {
            actionImageView.setImageDrawable(actionDrawable);
            actionImageView.setOnClickListener(this::onActionClicked);
        }
        else {
            actionImageView.setImageDrawable(null);
            actionImageView.setOnClickListener(null);
            actionListener = null;
        }
        actionImageView.setVisibility(actionDrawable != null ? View.VISIBLE : View.INVISIBLE);
    }

    private void applyWhiteBackButtonStyle()  {
        // The null, WHITE and CLEAR branches each set the background, icon tint, size and padding;
        // any other value leaves the button as it was last styled. In the WHITE branch the tint
        // follows the dark theme.
        if(backBackgroundType == null) {
            backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                    R.drawable.ic_arrow_back, R.color.white));

            // getDimension returns pixels and the cast truncates them, so 31.5 px becomes 31. The
            // layout params are changed in place and set back so the new square size takes effect.
            int size = (int) getResources().getDimension(R.dimen.medium_icon_size);
            ViewGroup.LayoutParams imgviewLayoutParams = backButtonImage.getLayoutParams();
            imgviewLayoutParams.height = size;
            imgviewLayoutParams.width = size;
            backButtonImage.setLayoutParams(imgviewLayoutParams);
            backButtonImage.requestLayout();

            int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, padding, 0);

        } else if(backBackgroundType == BackgroundType.WHITE) {
            backButtonImage.setBackgroundResource(R.drawable.universal_round_shadow_background);
            backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                    R.drawable.ic_arrow_back,
                    ThemeUtils.isDarkTheme() ? R.color.white : R.color.back_button_color));

            int size = (int) getResources().getDimension(R.dimen.big_icon_size);
            ViewGroup.LayoutParams imgviewLayoutParams = backButtonImage.getLayoutParams();
            imgviewLayoutParams.height = size;
            imgviewLayoutParams.width = size;
            backButtonImage.setLayoutParams(imgviewLayoutParams);
            backButtonImage.requestLayout();

            int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, padding, 0);

        } else if (backBackgroundType == BackgroundType.CLEAR) {
            backButtonImage.setBackground(null);
            backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                    R.drawable.icon_card_remove_pressed,
                    ThemeUtils.isDarkTheme() ? R.color.black : R.color.order_history_text_color));

            int size = (int) getResources().getDimension(R.dimen.big_icon_size);
            ViewGroup.LayoutParams imgviewLayoutParams = backButtonImage.getLayoutParams();
            imgviewLayoutParams.height = size;
            imgviewLayoutParams.width = size;
            backButtonImage.setLayoutParams(imgviewLayoutParams);
            backButtonImage.requestLayout();

            // CLEAR sets all padding to zero, unlike the other styles, which keep a right padding
            // of micro_margin.
            backButtonImage.setPadding(0, 0, 0, 0);
            backButtonImage.requestLayout();
        }
    }

    /**
     * Used for coloured or transparent bars. It keeps the button's current size and changes only
     * the background, tint and right padding.
     */
    private void applyRoundBackButtonStyle() {
        int padding = (int) getResources().getDimension(R.dimen.micro_margin);
        backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
        backButtonImage.setPadding(0, 0, padding, 0);
    }

    private void applyTitleBelowLayout() {
        // Cloning keeps the current constraints, so only these two connections change. Linking the
        // title's bottom to the subtitle's top, and the subtitle's top to the title's bottom,
        // stacks them.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootContainer);

        set.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM,
                R.id.top_bar_subtitle_text_view, ConstraintSet.TOP);

        set.connect(R.id.top_bar_subtitle_text_view, ConstraintSet.TOP,
                R.id.top_bar_title_text_view, ConstraintSet.BOTTOM);

        set.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    private void applyTitleCenteredLayout() {
        // Pins the title's top and bottom to the container, which centres it vertically when there
        // is no subtitle.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootContainer);

        set.connect(R.id.top_bar_title_text_view, ConstraintSet.TOP,
                R.id.top_bar_view_root_container, ConstraintSet.TOP);

        set.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM,
                R.id.top_bar_view_root_container, ConstraintSet.BOTTOM);

        set.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    private void updateDriverPhoto() {
        driverPhotoView.setImageDrawable(driverPhoto);
        // INVISIBLE rather than GONE keeps the photo's slot in the layout when there is no photo.
        driverPhotoView.setVisibility((driverPhoto != null) ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onContentReady() {
        if(!isReadyToUpdate()) {
            return;
        }

        // The back button and title use GONE when hidden. The subtitle shows only for non-null,
        // non-empty text.
        backButtonImage.setVisibility(backButtonShown && !backButtonHidden ? VISIBLE : GONE);
        titleView.setVisibility(titleShown ? VISIBLE : GONE);
        subtitleView.setVisibility(subtitle != null && !subtitle.isEmpty()
                ? VISIBLE : GONE);

        titleView.setText(title);
        subtitleView.setText(subtitle);
        titleView.setGravity(titleGravity);

        // With no background type set, the colours and back-button style are left as they were.
        if(backgroundType != null) {
            switch (backgroundType) {
                case WHITE:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.white, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));

                    applyWhiteBackButtonStyle();
                    break;
                case GRAY:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.pre_screen_open_departure_color, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));

                    applyWhiteBackButtonStyle();
                    break;
                case SECONDARY_ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_accent_color_for_top_bar, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                    applyRoundBackButtonStyle();
                    break;
                case ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.accent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));

                    applyRoundBackButtonStyle();
                    break;
                case DARK_TRANSPARENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                    applyRoundBackButtonStyle();
                    break;
            }
        }


        // The height is applied here to the container's layout params and again to this view's
        // measurement in onMeasure.
        if (heightType != null && rootContainer != null) {
            rootContainer.getLayoutParams().height = getTopBarTargetHeight();
            requestLayout();
        }

        // Uses the same empty check as the subtitle's visibility, so a hidden subtitle always
        // pairs with the centred layout.
        if(subtitle == null || subtitle.isEmpty()) {
            applyTitleCenteredLayout();
        } else {
            applyTitleBelowLayout();
        }

        updateDriverPhoto();
        // The action button is applied last, from the stored drawable and listener;
        // setActionButton alone changes nothing on screen.
        updateActionButton();
    }

    /**
     * Only stores the values; they take effect on the next onContentReady.
     */
    public void setActionButton(Drawable drawable, TopBarActionListener listener) {
        this.actionDrawable = drawable;
        this.actionListener = listener;
    }

    public void setBackButtonVisibility(boolean shown, boolean hidden) {
        backButtonShown = shown;
        backButtonHidden = hidden;
    }

    public ImageView getActionImageView() {
        return actionImageView;
    }

    public View getBackButton() {
        return backButtonImage;
    }

    /**
     * NORMAL and SMALL map to their header dimensions, and any other value gives 0. Callers in
     * this class check that heightType is non-null first.
     */
    public int getTopBarTargetHeight() {
        switch (heightType) {
            case NORMAL:
                return (int) getResources().getDimension(R.dimen.header_view_height);
            case SMALL:
                return (int) getResources().getDimension(R.dimen.header_view_height_small);
            default:
                return 0;
        }
    }

    /**
     * Both values are rendered by onContentReady; a null or empty subtitle switches the title to
     * the centred layout.
     */
    public void setTitles(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setTitleSingleLine() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(null, Typeface.BOLD);

        // COMPLEX_UNIT_PX is used because getDimension already converts to pixels; passing sp
        // would scale the size twice.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets super measure first, then replaces only the height with the target height and keeps
        // the measured width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (heightType != null) {
            setMeasuredDimension(getMeasuredWidth(), getTopBarTargetHeight());
        }
    }

    public interface TopBarActionListener {
        void onActionClick();
    }

    /**
     * Takes effect only when the main background type is WHITE or GRAY.
     */
    public void setBackBackgroundType(BackgroundType backgroundType) {
        this.backBackgroundType = backgroundType;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public void setClickListener(OnClickListener listener) {
        // Applied at once, and kept through onContentReady, which never touches the back button's
        // click listener.
        backButtonImage.setOnClickListener(listener);
    }

    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    public void setDriverPhoto(Drawable driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        titleShown = shouldShowTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int gravity) {
        titleGravity = gravity;
    }

    public void setTopBarHeightType(TopBarHeightType heightType) {
        this.heightType = heightType;
    }
}
