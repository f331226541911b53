/*
 * Shows a menu of up to three tabs (payment type, requirements and pre-order time) and lets the
 * host choose which tab is highlighted. updateContent reads the payment, requirements, crew-type,
 * client and order singletons. It then splits the tab row with two ConstraintLayout guidelines and
 * refills each tab's icons, title and subtitle, blanking any tab whose feature is off or whenever
 * fewer than two tabs are available. setSelectedTab builds a TabViews bundle with the chosen tab
 * in the first slot and passes it to applyTabState, which colours that tab as used and the others
 * as unused. Tab clicks and refreshes go out through MenuListener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.requirements.RequirementsManager;
import app.jaldato.JaldaToRepository;

import time.DateFormatter;

import payment.PaymentManager;

import client.ClientManager;

import text.ThemeUtils;
import text.DateUtils;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

import java.util.Date;
import java.util.List;

/**
 * The layout is inflated and every child is bound in the constructor. bindViews calls methods on
 * several children straight away, so the layout must contain each of those ids. Content changes
 * only through the updateContent override. The highlighted tab changes only through
 * setSelectedTab.
 */
public class FullTabsMenuView extends BaseMenuView implements View.OnClickListener {

    private View paymentTypeTabView;
    private View requirementsTabView;
    private View preOrderTimeTabView;

    /**
     * Index of the last tab passed to setSelectedTab: 0 requirements, 1 payment, 2 pre-order, the
     * same numbering createTabViews uses. It is stored even when setSelectedTab highlights a
     * fallback tab or nothing at all, and createTabViews reads it to decide which tab's texts fade
     * out.
     */
    private int selectedTab;
    private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;
    private TextView paymentTypeName;
    private TextView paymentTypeSubtitle;
    /**
     * The three groups are shown or hidden first by updateGuidelines and then again by each tab's
     * refresher, so within updateContent the refresher's write is the one that stays.
     */
    private Group paymentGroup;

    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    private TextView requirementsCounter;
    private TextView requirementsLabel;
    private Group requirementsGroup;

    private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
    private TextView preOrderLabel;
    private TextView dateTime;
    private TextView flightNumber;
    private Group preOrderTimeGroup;

    /**
     * Optional. Every call through it is null-checked, so without a listener the view still
     * refreshes and tab clicks are ignored.
     */
    private MenuListener listener;
    private ConstraintLayout rootLayout;
    /**
     * Target height in pixels, given through setHeight. 0 means no target. adjustHeight only ever
     * raises the view's layout height to this value and never lowers it.
     */
    private int height;

    /**
     * Inflating here means every bound field exists before setListener, setHeight or
     * setSelectedTab can run.
     */
    public FullTabsMenuView(Context context) {
        super(context);
        inflateLayout();
    }

    /**
     * Returns the card that the payment options mark as used, or null when client info or payment
     * options are missing. A simple member of a family account gets the owner's card, looked up by
     * the payment-gate owner id together with the client's own id. Any other client gets their own
     * used card. The card branch of updatePaymentIcon treats null as "no card" and shows the
     * generic card icon.
     */
    private CardForStorage getUsedBankCard() {
        final ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) {
            return null;
        }

        final PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
        if (paymentOptions == null) {
            return null;
        }

        if (client.isFamilyAccountForSimpleUser()) {
            String ownerPhone = client.getPaymentGateOwnerId();
            int ownerId = client.getId();
            return paymentOptions.getUsedFamilyBankCard(ownerPhone, ownerId);
        }

        return paymentOptions.getUsedBankCard();
    }

    /**
     * Builds the TabViews for highlighting the tab at tabIndex: that tab's container, texts and
     * icons go in the first slot, and the other two tabs fill slots two and three. The second-slot
     * title and subtitle depend on the previous selectedTab, so the texts that fade from accent to
     * secondary belong to the tab that loses the highlight. Example: selectedTab is 1 and tabIndex
     * is 0, so paymentTypeName and paymentTypeSubtitle land in the second slot while
     * requirementsLabel becomes the first-slot title.
     */
    private TabViews createTabViews(int tabIndex) {
        TabViews tabViews;

        // When pre-order is not available, every pre-order view below is passed as null. The
        // non-animated branches of applyTabState then skip those slots through their null checks.
        boolean isOrderInProgress = OrderManager2.getInstance().isPreOrderAvailable();

        // The default case covers index 0 and every value other than 1 or 2, and puts the
        // requirements tab first with no subtitle.
        switch (tabIndex) {
            default:
                tabViews = new TabViews(
                        requirementsTabView,
                        paymentTypeTabView,
                        isOrderInProgress ? preOrderTimeTabView : null,
                        requirementsLabel,
                        null,
                        selectedTab == 1 ? paymentTypeName : (isOrderInProgress ? preOrderLabel : null),
                        selectedTab == 1 ? paymentTypeSubtitle : (isOrderInProgress ? dateTime : null),
                        requirementsIcon,
                        paymentTypeIcon,
                        isOrderInProgress ? preOrderTimeIcon : null,
                        requirementsIconUnselected,
                        paymentTypeIconUnselected,
                        isOrderInProgress ? preOrderTimeIconUnselected : null
                );
                break;
            case 1:
                // Payment tab first. The second-slot texts are the pre-order label and date only
                // when the previous selection was 2 and pre-order is available; otherwise
                // requirementsLabel fills both second-slot text fields.
                tabViews = new TabViews(
                        paymentTypeTabView,
                        requirementsTabView,
                        isOrderInProgress ? preOrderTimeTabView : null,
                        paymentTypeName,
                        paymentTypeSubtitle,
                        selectedTab == 2 && isOrderInProgress ? preOrderLabel : requirementsLabel,
                        selectedTab == 2 && isOrderInProgress ? dateTime : requirementsLabel,
                        paymentTypeIcon,
                        requirementsIcon,
                        isOrderInProgress ? preOrderTimeIcon : null,
                        paymentTypeIconUnselected,
                        requirementsIconUnselected,
                        isOrderInProgress ? preOrderTimeIconUnselected : null
                );
                break;
            case 2:
                // Pre-order tab first, or a null first slot when pre-order is unavailable.
                // dateTime is always the first-slot subtitle. The second-slot texts are the
                // payment name and subtitle when the previous selection was 1, otherwise
                // requirementsLabel and paymentTypeName.
                tabViews = new TabViews(
                        isOrderInProgress ? preOrderTimeTabView : null,
                        requirementsTabView,
                        paymentTypeTabView,
                        isOrderInProgress ? preOrderLabel : null,
                        dateTime,
                        selectedTab == 1 ? paymentTypeName : requirementsLabel,
                        selectedTab == 1 ? paymentTypeSubtitle : paymentTypeName,
                        isOrderInProgress ? preOrderTimeIcon : null,
                        paymentTypeIcon,
                        requirementsIcon,
                        isOrderInProgress ? preOrderTimeIconUnselected : null,
                        paymentTypeIconUnselected,
                        requirementsIconUnselected
                );
        }

        return tabViews;
    }

    /**
     * Inflating with attachToRoot true adds the layout's views directly under this view. bindViews
     * must run after inflation, because findViewById can only find children that already exist.
     */
    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);
        bindViews();
    }

    /**
     * Registers this view as the click listener of all three tab containers, so onClick tells them
     * apart by id. The requirements icons and the two labels get fixed content here, so those tabs
     * have content before the first updateContent call.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root);

        paymentTypeIcon = findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
        paymentTypeTabView = findViewById(R.id.payment_type_tab_view);
        paymentTypeTabView.setOnClickListener(this);
        paymentGroup = findViewById(R.id.payment_group);

        requirementsIcon = findViewById(R.id.requirements_icon);
        // Each tab has two stacked icons: the plain drawable, and the same drawable tinted with
        // secondary_accent_color. applyTabState switches between them by changing their alpha.
        requirementsIcon.setImageDrawable(BitmapUtils.getDrawable(
                getContext(),
                R.drawable.ic_requirements
        ));
        requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                getContext(),
                R.drawable.ic_requirements,
                R.color.secondary_accent_color
        ));
        requirementsCounter = findViewById(R.id.requirements_counter);
        requirementsLabel = findViewById(R.id.requirements_label);
        // updateRequirements sets this label again, and clears it when the requirements tab is
        // hidden.
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTabView = findViewById(R.id.requirements_tab_view);
        requirementsTabView.setOnClickListener(this);
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);
        // The pre-order icons are loaded here if pre-order is available when the views are bound.
        // updatePreOrderTime also sets these two drawables whenever pre-order is available.
        if (OrderManager2.getInstance().isPreOrderAvailable()) {
            preOrderTimeIcon.setImageDrawable(BitmapUtils.getDrawable(
                    getContext(),
                    R.drawable.ic_pre_order
            ));
            preOrderTimeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                    getContext(),
                    R.drawable.ic_pre_order,
                    R.color.secondary_accent_color
            ));
        }
        // The pre-order label and dateTime are bound even when pre-order is unavailable, because
        // createTabViews and updatePreOrderTime always read these fields.
        preOrderLabel = findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        dateTime = findViewById(R.id.date_time);
        flightNumber = findViewById(R.id.flight_number);
        preOrderTimeTabView = findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTabView.setOnClickListener(this);
        preOrderTimeGroup = findViewById(R.id.pre_order_time_group);
    }

    /**
     * Recolours the counter badge's background with the accent colour, changing the drawable
     * object itself. Only ColorDrawable and GradientDrawable backgrounds are handled. Any other
     * background type, or no background at all, fails both instanceof checks and is left as it is.
     */
    private void applyCounterColor() {
        int accentColor = ContextCompat.getColor(
                getContext(),
                R.color.accent
        );

        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable background = (ColorDrawable) (requirementsCounter.getBackground());
            if (background != null) {
                background.setColor(accentColor);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable) (requirementsCounter.getBackground());
            if (background != null) {
                background.setColor(accentColor);
            }
        }
    }

    /**
     * Sets the first slot of tabViews to the used look (used background, accent texts, indicator
     * visible) and the second and third slots to the unused look. With applyUsedColorTheme true
     * each change is animated from the opposite state; with false the end values are set at once.
     * Finally it colours the requirements counter according to which tab is first.
     */
    private void applyTabState(TabViews tabViews, boolean applyUsedColorTheme) {
        int transparentColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        // The used-tab background is one fixed opaque colour per theme, chosen by
        // ThemeUtils.isDarkTheme. Unused tabs get the tabs_transparent_layer colour resource.
        int tabColorUsed = ThemeUtils.isDarkTheme() ? 0xFF3C3C3C : 0xFFFFFFFF;
        int tabColorUnused = transparentColor;
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryAccentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        // The three divider slots hold the tinted unselected icons passed in by createTabViews.
        // The first tab's tinted icon is hidden and the other two are shown, without animation in
        // both modes.
        View tabView1Divider = tabViews.tab1Divider;
        if (tabView1Divider != null) {
            tabView1Divider.setAlpha(0f);
        }

        View tabView2Divider = tabViews.tab2Divider;
        if (tabView2Divider != null) {
            tabView2Divider.setAlpha(1f);
        }

        View tabView3Divider = tabViews.tab3Divider;
        if (tabView3Divider != null) {
            tabView3Divider.setAlpha(1f);
        }

        // First slot. In the animated case the background goes from unused to used, both texts go
        // from secondary to accent and the indicator fades in. The immediate case sets the
        // background, the title colour and the indicator alpha, and leaves the subtitle colour
        // unchanged.
        if (applyUsedColorTheme) {
            AnimationUtils.animateBackgroundColor(
                    tabViews.tab1Background,
                    tabColorUnused,
                    tabColorUsed
            );
            AnimationUtils.animateTextColor(
                    tabViews.tab1Title,
                    secondaryAccentColor,
                    accentColor
            );
            AnimationUtils.animateTextColor(
                    tabViews.tab1Subtitle,
                    secondaryAccentColor,
                    accentColor
            );
            AnimationUtils.animateAlpha(tabViews.tab1Indicator, 1f);
        } else {
            View tab1Background = tabViews.tab1Background;
            if (tab1Background != null) {
                tab1Background.setBackgroundColor(tabColorUsed);
            }

            TextView tab1Title = tabViews.tab1Title;
            if (tab1Title != null) {
                tab1Title.setTextColor(accentColor);
            }

            ImageView tab1Indicator = tabViews.tab1Indicator;
            if (tab1Indicator != null) {
                tab1Indicator.setAlpha(1f);
            }
        }

        // Second slot, run in reverse. The previously selected tab's texts, placed here by
        // createTabViews, fade from accent back to secondary, and its indicator fades out.
        if (applyUsedColorTheme) {
            AnimationUtils.animateBackgroundColor(
                    tabViews.tab2Background,
                    tabColorUsed,
                    tabColorUnused
            );
            AnimationUtils.animateTextColor(
                    tabViews.tab2Title,
                    accentColor,
                    secondaryAccentColor
            );
            AnimationUtils.animateTextColor(
                    tabViews.tab2Subtitle,
                    accentColor,
                    secondaryAccentColor
            );
            AnimationUtils.animateAlpha(tabViews.tab2Indicator, 0f);
        } else {
            View tab2Background = tabViews.tab2Background;
            if (tab2Background != null) {
                tab2Background.setBackgroundColor(tabColorUnused);
            }

            TextView tab2Title = tabViews.tab2Title;
            if (tab2Title != null) {
                tab2Title.setTextColor(secondaryAccentColor);
            }

            ImageView tab2Indicator = tabViews.tab2Indicator;
            if (tab2Indicator != null) {
                tab2Indicator.setAlpha(0f);
            }
        }

        // Third slot. The background and indicator go to the unused state. The text step in both
        // branches works on tab2Subtitle, because TabViews holds no text fields for the third
        // slot.
        if (applyUsedColorTheme) {
            AnimationUtils.animateBackgroundColor(
                    tabViews.tab3Background,
                    tabColorUsed,
                    tabColorUnused
            );
            AnimationUtils.animateTextColor(
                    tabViews.tab2Subtitle,
                    accentColor,
                    secondaryAccentColor
            );
            AnimationUtils.animateAlpha(tabViews.tab3Indicator, 0f);
        } else {
            View tab3Background = tabViews.tab3Background;
            if (tab3Background != null) {
                tab3Background.setBackgroundColor(tabColorUnused);
            }

            TextView tab2Subtitle = tabViews.tab2Subtitle;
            if (tab2Subtitle != null) {
                tab2Subtitle.setTextColor(secondaryAccentColor);
            }

            ImageView tab3Indicator = tabViews.tab3Indicator;
            if (tab3Indicator != null) {
                tab3Indicator.setAlpha(0f);
            }
        }

        // The counter animates from secondary to accent when the requirements tab is first, and
        // from accent to secondary otherwise. Ids are compared because the first slot can hold any
        // of the three containers. The step is skipped when the first slot is null, for example
        // setSelectedTab(1) with card payment off and pre-order unavailable.
        if (tabViews.tab1Background != null) {
            if (tabViews.tab1Background.getId() == requirementsTabView.getId()) {
                AnimationUtils.animateBackgroundColor(
                        requirementsCounter,
                        secondaryAccentColor,
                        accentColor
                );
            } else {
                AnimationUtils.animateBackgroundColor(
                        requirementsCounter,
                        accentColor,
                        secondaryAccentColor
                );
            }
        }
    }

    /**
     * Sizes the selected payment icon to icon_size times 1.4 for the enlarged brand logos and
     * times 1.0 otherwise, truncated to int. Example: an icon_size of 24 px gives 33.6 and then 33
     * px. The top margin is small_margin when enlarged and medium_margin otherwise. The cast needs
     * the icon's layout params to be margin params.
     */
    private void setImageLayout(boolean isVisaOrBonus) {
        ViewGroup.MarginLayoutParams imageLayout = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();

        imageLayout.height = (int) (getResources().getDimension(R.dimen.icon_size) * (isVisaOrBonus ? 1.4f : 1.0));
        imageLayout.width = (int) (getResources().getDimension(R.dimen.icon_size) * (isVisaOrBonus ? 1.4f : 1.0));
        if (isVisaOrBonus) {
            imageLayout.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
        } else {
            imageLayout.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        }

        paymentTypeIcon.setLayoutParams(imageLayout);

        // Only the selected icon's params change. Both icons request a layout so the new size
        // takes effect on the next pass.
        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
    }

    /**
     * Raises the layout height to the target from setHeight when the current height is below it.
     * Example: before the first layout pass getHeight returns 0, so a target of 300 sets
     * params.height to 300. A target of 0 or missing layout params leaves the view unchanged, and
     * a taller view is never shrunk.
     */
    private void adjustHeight() {
        int height = getHeight();
        if (height < this.height && this.height != 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = this.height;
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * Picks the tab arrangement from three flags: card payment enabled, any requirements present,
     * and pre-order available. Each case moves guideline_0 and guideline_1 and sets the three
     * groups' visibility. GONE removes a group from layout, while INVISIBLE keeps its space but
     * draws nothing. The three-flag case is tested first, because each two-flag test below would
     * also match it.
     */
    private void updateGuidelines() {
        ConstraintSet tabsContainerConstraint = new ConstraintSet();
        boolean cardPaymentEnabled = PaymentManager.getInstance().isCardPaymentEnabled();
        boolean hasRequirements = RequirementsManager.getInstance().hasAnyRequirements();
        boolean isPreOrderInProgress = OrderManager2.getInstance().isPreOrderAvailable();

        // clone copies rootLayout's current constraints, so when applyTo writes the set back only
        // the two guideline percents change.
        tabsContainerConstraint.clone(rootLayout);
        // All three tabs: the guidelines sit at 0.333 and 0.666, splitting the row into thirds.
        if (cardPaymentEnabled && hasRequirements && isPreOrderInProgress) {
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_0, 0.333f);
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_1, 0.666f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else if (hasRequirements && cardPaymentEnabled) {
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_0, 0.5f);
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_1, 1f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        } else if (hasRequirements && isPreOrderInProgress) {
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_0, 0.5f);
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else if (cardPaymentEnabled && isPreOrderInProgress) {
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_0, 0f);
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else {
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_0, 0f);
            tabsContainerConstraint.setGuidelinePercent(R.id.guideline_1, 0.1f);
            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.GONE);
            preOrderTimeGroup.setVisibility(View.GONE);
        }
        // applyTo writes the guideline changes into rootLayout, and requestLayout makes sure this
        // view is measured again with them.
        tabsContainerConstraint.applyTo(rootLayout);
        requestLayout();
    }

    /**
     * Refreshes the payment tab's two icons, name and subtitle from the current payment type. The
     * tab is blanked when card payment is off or fewer than two tabs exist. When neither cashless
     * nor QR payment is possible, a no-payments icon and message are shown. Otherwise a switch on
     * the payment type string picks the icons, scale type and texts.
     */
    private void updatePaymentIcon() {
        if (!PaymentManager.getInstance().isCardPaymentEnabled() || hasFewerThanTwoTabs()) {
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(View.INVISIBLE);
            return;
        }

        ClientInfo client = ClientManager.getInstance().getClientInfo();
        // getOptions() is dereferenced without a null check here and below, so this path expects
        // payment options to exist. This branch does not touch paymentGroup, so the group keeps
        // the visibility set earlier in the same updateContent pass.
        if (!PaymentManager.getInstance().isCashlessAvailable(client) && !PaymentManager.getInstance().getOptions().useQR()) {
            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                    getContext(),
                    R.drawable.ic_no_payments,
                    R.color.secondary_accent_color
            ));
            paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_no_payments));
            paymentTypeName.setText(R.string.no_payments_available_msg);
            paymentTypeSubtitle.setText(null);
            return;
        }

        // The group is made visible before the switch. A payment type that matches no case leaves
        // the icons and texts from the previous refresh. A null type throws NullPointerException,
        // as any Java string switch does.
        paymentGroup.setVisibility(View.VISIBLE);
        String paymentType = PaymentManager.getInstance().getOptions().getCurrentPaymentType();
        switch (paymentType) {
            // Cash uses the bonus or plain cash icon at normal size, and hides the subtitle.
            case "cash":
                setImageLayout(false);
                if (isBonusApplicable()) {
                    paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                            getContext(),
                            R.drawable.ic_cash_bonus
                    ));
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                            getContext(),
                            R.drawable.ic_cash_bonus,
                            R.color.secondary_accent_color
                    ));
                } else {
                    paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                            getContext(),
                            R.drawable.ic_cash
                    ));
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                            getContext(),
                            R.drawable.ic_cash,
                            R.color.secondary_accent_color
                    ));
                }
                paymentTypeName.setText(R.string.statistics_cash_text);
                paymentTypeSubtitle.setText(null);
                paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                break;
            // Both account payment types share this branch. The icon is chosen by bonus state and
            // then by business or individual bonus. When neither isBusinessBonus nor
            // isIndividualBonus is true, the icons from the previous refresh stay.
            case "cashless":
            case "cashless_n_cash":
                setImageLayout(false);
                if (isBonusApplicable()) {
                    if (isBusinessBonus()) {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_bonus));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                                getContext(),
                                R.drawable.ic_acc_business_bonus,
                                R.color.secondary_accent_color
                        ));
                    } else if (isIndividualBonus()) {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                                getContext(),
                                R.drawable.ic_individual_bonus
                        ));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                                getContext(),
                                R.drawable.ic_individual_bonus,
                                R.color.secondary_accent_color
                        ));
                    }
                } else {
                    if (isBusinessBonus()) {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                                getContext(),
                                R.drawable.ic_acc_business_large
                        ));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                                getContext(),
                                R.drawable.ic_acc_business_large,
                                R.color.secondary_accent_color
                        ));
                    } else if (isIndividualBonus()) {
                        paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                                getContext(),
                                R.drawable.ic_individual
                        ));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                                getContext(),
                                R.drawable.ic_individual,
                                R.color.secondary_accent_color
                        ));
                    }
                }

                // With client info present, the subtitle shows the client's name. ENTITY clients
                // get the entity title. Every other type gets the family title (owner with account
                // payment selected, or a simple member), otherwise the individual title. Without
                // client info the individual title goes into the subtitle and the name is left
                // unchanged.
                if (client != null) {
                    paymentTypeSubtitle.setText(client.getName());
                    paymentTypeSubtitle.setVisibility(View.VISIBLE);
                    switch (client.getClientType()) {
                        default:
                            if ((client.isFamilyAccountForSuperUser() && isFamilyAccountSelected()) || client.isFamilyAccountForSimpleUser()) {
                                paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                            } else {
                                paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                            }
                            break;
                        case ENTITY:
                            paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                            break;
                    }
                } else {
                    paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                }
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                break;
            // Cards pick their icon by bonus state and then by brand check, in the order Visa,
            // MasterCard, SberPay, SBP and then a generic card. With a bonus the four brand logos
            // use the enlarged layout, and the tinted copy is made from a BitmapDrawable of the
            // same bitmap.
            case "card":
                CardForStorage bankCard = getUsedBankCard();
                if (bankCard != null) {
                    if (isBonusApplicable()) {
                        if (bankCard.isBrandVisa()) {
                            setImageLayout(true);
                            // visaBonusBitmap and visaBonusDrawable are filled on first use and
                            // then reused, the same way as the MasterCard pair below.
                            if (visaBonusBitmap == null) {
                                visaBonusBitmap = createBitmap(R.drawable.ic_visa_bonus, false);
                            }
                            paymentTypeIcon.setImageBitmap(visaBonusBitmap);

                            if (visaBonusDrawable == null) {
                                visaBonusDrawable = new BitmapDrawable(getResources(), visaBonusBitmap);
                            }
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(
                                    visaBonusDrawable,
                                    R.color.secondary_accent_color
                            ));
                        } else if (bankCard.isBrandMasterCard()) {
                            setImageLayout(true);
                            // masterCardBitmap and masterCardDrawable are built once and reused on later
                            // calls; only the MasterCard bonus branch reads and fills these two
                            // fields.
                            if (masterCardBitmap == null) {
                                masterCardBitmap = createBitmap(R.drawable.ic_mastercard_bonus, false);
                            }
                            paymentTypeIcon.setImageBitmap(masterCardBitmap);

                            if (masterCardDrawable == null) {
                                masterCardDrawable = new BitmapDrawable(getResources(), masterCardBitmap);
                            }
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(
                                    masterCardDrawable,
                                    R.color.secondary_accent_color
                            ));
                        } else if (bankCard.isSberPayCard()) {
                            // The SberPay and SBP bonus bitmaps are not cached, so each refresh
                            // creates a new bitmap and a new BitmapDrawable.
                            setImageLayout(true);
                            Bitmap sberPayBitmap = createBitmap(R.drawable.ic_sberpay_logo_04, true);
                            paymentTypeIcon.setImageBitmap(sberPayBitmap);

                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(
                                    new BitmapDrawable(getResources(), sberPayBitmap),
                                    R.color.secondary_accent_color
                            ));
                        } else if (bankCard.isSbp()) {
                            setImageLayout(true);
                            Bitmap sbpBitmap = createBitmap(R.drawable.ic_sbp_large, false);
                            paymentTypeIcon.setImageBitmap(sbpBitmap);

                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.tintDrawable(
                                    new BitmapDrawable(getResources(), sbpBitmap),
                                    R.color.secondary_accent_color
                            ));
                        } else {
                            setImageLayout(false);
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                                    getContext(),
                                    R.drawable.ic_bank_card_bonus
                            ));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                                    getContext(),
                                    R.drawable.ic_bank_card_bonus,
                                    R.color.secondary_accent_color
                            ));
                        }
                    } else {
                        // Without a bonus, every brand uses the normal size. SberPay and SBP build
                        // their unselected copy with getRecoloredDrawable, passing white as the
                        // third argument, while the other brands use a tint.
                        if (bankCard.isBrandVisa()) {
                            setImageLayout(false);
                            paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                                    getContext(),
                                    R.drawable.ic_visa,
                                    R.color.secondary_accent_color
                            ));
                        } else if (bankCard.isBrandMasterCard()) {
                            setImageLayout(false);
                            paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                                    getContext(),
                                    R.drawable.ic_mastercard,
                                    R.color.secondary_accent_color
                            ));
                        } else if (bankCard.isSberPayCard()) {
                            setImageLayout(false);
                            paymentTypeIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getRecoloredDrawable(
                                    R.drawable.ic_sberpay_logo_04,
                                    R.color.secondary_accent_color,
                                    Color.parseColor("#FFFFFF")
                            ));
                        } else if (bankCard.isSbp()) {
                            setImageLayout(false);
                            paymentTypeIcon.setImageResource(R.drawable.ic_sbp);
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getRecoloredDrawable(
                                    R.drawable.ic_sbp,
                                    R.color.secondary_accent_color,
                                    Color.parseColor("#FFFFFF")
                            ));
                        } else {
                            setImageLayout(false);
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                                    getContext(),
                                    R.drawable.ic_bank_card
                            ));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                                    getContext(),
                                    R.drawable.ic_bank_card,
                                    R.color.secondary_accent_color
                            ));
                        }
                    }
                } else {
                    // With no used card, the generic bank card icon is shown at normal size.
                    setImageLayout(false);
                    paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                            getContext(),
                            R.drawable.ic_bank_card
                    ));
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                            getContext(),
                            R.drawable.ic_bank_card,
                            R.color.secondary_accent_color
                    ));
                }

                // Without client info, the name and subtitle from the previous refresh stay. For
                // non-entity clients SberPay mode is checked first, then SBP mode, then the family
                // or individual card title.
                if (client != null) {
                    switch (client.getClientType()) {
                        default:
                            if (isSberPayMode()) {
                                paymentTypeName.setText("SberPay");
                                paymentTypeSubtitle.setText(null);
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                            } else if (isSbpMode()) {
                                // The SBP title template is filled with an empty argument, and
                                // trim removes any leading or trailing whitespace, so the title
                                // carries no number. The card number goes into the subtitle
                                // instead.
                                String paymentName = String.format(getContext().getString(R.string.sbp_payment_option_title), "").trim();
                                paymentTypeName.setText(paymentName);
                                paymentTypeSubtitle.setText(bankCard != null ? bankCard.getNumber() : null);
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                            } else {
                                if (isFamilySimpleUser() || (isFamilySuperUser() && isFamilyAccountSelected())) {
                                    paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                } else {
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                }

                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                // The subtitle is the SBP template filled with the card number
                                // when isSbpSubtitle is true, otherwise the truncated card number.
                                // With no card the subtitle is made visible but keeps its previous
                                // text.
                                if (bankCard != null) {
                                    if (isSbpSubtitle()) {
                                        String sbpPaymentOptionText = getContext().getString(R.string.sbp_payment_option_title);
                                        paymentTypeSubtitle.setText(String.format(sbpPaymentOptionText, bankCard.getNumber()).trim());
                                    } else {
                                        paymentTypeSubtitle.setText(bankCard.getTruncatedNumber());
                                    }
                                }
                            }
                            break;
                        case ENTITY:
                            paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                            if (bankCard != null) {
                                paymentTypeSubtitle.setText(bankCard.getTruncatedNumber());
                            }
                            paymentTypeSubtitle.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                // This check runs after every card text above, so while JaldaToRepository is
                // active the subtitle is always hidden and cleared for card payments.
                if (JaldaToRepository.getInstance().isActive()) {
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setText(null);
                }
                // CENTER_INSIDE scales an image down to fit inside the icon without cropping,
                // which keeps the enlarged brand bitmaps whole.
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            // QR uses the bonus or plain QR icon at normal size, and hides the subtitle.
            case "qr":
                setImageLayout(false);
                if (isBonusApplicable()) {
                    paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                            getContext(),
                            R.drawable.ic_qr_bonus
                    ));
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                            getContext(),
                            R.drawable.ic_qr_bonus,
                            R.color.secondary_accent_color
                    ));
                } else {
                    paymentTypeIcon.setImageDrawable(BitmapUtils.getDrawable(
                            getContext(),
                            R.drawable.ic_qr_small
                    ));
                    paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                            getContext(),
                            R.drawable.ic_qr_small,
                            R.color.secondary_accent_color
                    ));
                }

                paymentTypeName.setText(R.string.select_payment_options_qr_title);
                paymentTypeSubtitle.setText(null);
                paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                break;
            // Google Pay uses the enlarged layout and CENTER_CROP, which scales the mark to cover
            // the icon bounds and crops any overflow. The name is set as literal text, not a
            // string resource.
            case "gPay":
                setImageLayout(true);
                paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getRecoloredDrawable(
                        R.drawable.ic_google_pay_mark_800_gray,
                        R.color.secondary_accent_color,
                        Color.parseColor("#FFFFFF")
                ));
                paymentTypeName.setText("Google Pay");
                paymentTypeSubtitle.setText(null);
                paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
        }
    }

    /**
     * Refreshes the requirements tab. When there are no requirements or fewer than two tabs, the
     * tab and its counter are blanked and hidden. Otherwise the label and icons are restored and
     * the counter shows how many entries getSorted returns for the selected crew type.
     */
    private void updateRequirements() {
        if (!RequirementsManager.getInstance().hasAnyRequirements() || hasFewerThanTwoTabs()) {
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCounter.setVisibility(View.INVISIBLE);
            return;
        }

        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsIcon.setImageDrawable(BitmapUtils.getDrawable(
                getContext(),
                R.drawable.ic_requirements
        ));
        // The alpha is set back to 1 because applyTabState changes this icon's alpha when
        // switching tabs.
        requirementsIcon.setAlpha(1f);
        requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                getContext(),
                R.drawable.ic_requirements,
                R.color.secondary_accent_color
        ));
        requirementsGroup.setVisibility(View.VISIBLE);

        // With no selected crew type the group stays visible, but the counter keeps its previous
        // text and visibility.
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType == null) {
            return;
        }

        // Only the size of the returned list is used; its entries are never read here.
        List sorted = RequirementsManager.getInstance().getSorted(
                crewType,
                true,
                false
        );

        if (sorted == null || sorted.isEmpty()) {
            requirementsCounter.setVisibility(View.INVISIBLE);
            requirementsCounter.setText(null);
        } else {
            // Example: a list of three entries shows "3". applyCounterColor sets the accent
            // background immediately, and a later applyTabState call animates the badge to the
            // colour for the current selection.
            requirementsCounter.setText(String.valueOf(sorted.size()));
            applyCounterColor();
            requirementsCounter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the pre-order tab. When pre-order is unavailable or fewer than two tabs exist, the
     * tab is cleared and hidden. Otherwise the label and icons are restored, and the departure
     * date and flight number are shown for a scheduled order or hidden for an order departing now.
     */
    private void updatePreOrderTime() {
        OrderManager2 orderManager = OrderManager2.getInstance();
        if (!orderManager.isPreOrderAvailable() || hasFewerThanTwoTabs()) {
            dateTime.setText(null);
            flightNumber.setText(null);
            preOrderLabel.setText(null);
            dateTime.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
            return;
        }

        preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        preOrderTimeIcon.setImageDrawable(BitmapUtils.getDrawable(
                getContext(),
                R.drawable.ic_pre_order
        ));
        preOrderTimeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(
                getContext(),
                R.drawable.ic_pre_order,
                R.color.secondary_accent_color
        ));

        // currentOrder is dereferenced without a null check, so an uncreated order must exist
        // whenever pre-order is available.
        UncreatedOrder currentOrder = orderManager.getUncreatedOrder();
        if (!currentOrder.isDepartureTimeNow()) {
            Date date = currentOrder.getDepartureTimeInDateFormat();
            String dateFormatted = DateUtils.formatDateTime(date);

            dateTime.setText(dateFormatted);
            dateTime.setVisibility(View.VISIBLE);

            // The flight number is shown only when the feature is enabled and the number is
            // neither null nor empty, which TextUtils.isEmpty checks together. Otherwise
            // flightNumber keeps its previous text and visibility.
            if (orderManager.isFlightNumberEnabled() && !TextUtils.isEmpty(currentOrder.getFlightNumber())) {
                flightNumber.setText(currentOrder.getFlightNumber());
                flightNumber.setVisibility(View.VISIBLE);
            }
        } else {
            dateTime.setText(null);
            dateTime.setVisibility(View.INVISIBLE);
            flightNumber.setText(null);
            flightNumber.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void updateContent() {
        // isShown is false while this view or any ancestor is not VISIBLE, or while the view is
        // not attached to a window. In that case the whole refresh is skipped until a later call.
        if (!isShown()) {
            return;
        }

        // onRefresh runs before any manager is read, so anything the listener changes
        // synchronously is reflected in this pass.
        if (listener != null) {
            listener.onRefresh();
        }

        // The refreshers run after updateGuidelines and can override the group visibility it set.
        // For example, with card payment off the payment group set to GONE there ends up INVISIBLE
        // after updatePaymentIcon. adjustHeight runs before the content is filled in.
        updateGuidelines();
        adjustHeight();
        updatePaymentIcon();
        updateRequirements();
        updatePreOrderTime();
    }

    @Override
    public void onClick(View view) {
        // The ids compared here are the three tab containers registered in bindViews. Without a
        // listener a click does nothing.
        int id = view.getId();
        if (id == R.id.payment_type_tab_view) {
            if (listener != null) {
                listener.onPaymentTypeClick();
            }
        } else if (id == R.id.requirements_tab_view) {
            if (listener != null) {
                listener.onRequirementsClick();
            }
        } else if (id == R.id.pre_order_time_tab_view) {
            if (listener != null) {
                listener.onPreOrderTimeClick();
            }
        }
    }

    /**
     * Returns true exactly when at least two of the three flags are set. With the same manager
     * state it always gives the opposite of hasFewerThanTwoTabs.
     */
    public boolean hasAtLeastTwoTabs() {
        boolean cardPaymentEnabled = PaymentManager.getInstance().isCardPaymentEnabled();
        boolean requirementsAvailable = RequirementsManager.getInstance().hasAnyRequirements();
        boolean preOrderInProgress = OrderManager2.getInstance().isPreOrderAvailable();

        if (cardPaymentEnabled && requirementsAvailable && preOrderInProgress) {
            return true;
        }
        if (cardPaymentEnabled && requirementsAvailable) {
            return true;
        }
        if (requirementsAvailable && preOrderInProgress) {
            return true;
        }
        if (cardPaymentEnabled && preOrderInProgress) {
            return true;
        }
        return false;
    }

    /**
     * Counts the available tabs. Example: card payment on, no requirements and pre-order available
     * give 2, so the result is false and all tabs are shown.
     */
    public boolean hasFewerThanTwoTabs() {
        int tabsCount = 0;
        if (PaymentManager.getInstance().isCardPaymentEnabled()) {
            tabsCount++;
        }
        if (RequirementsManager.getInstance().hasAnyRequirements()) {
            tabsCount++;
        }
        if (OrderManager2.getInstance().isPreOrderAvailable()) {
            tabsCount++;
        }

        return tabsCount < 2;
    }

    /**
     * The value takes effect on the next updateContent, through adjustHeight.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights the requested tab with animation, falling back when its feature is off. A request
     * for payment falls back to the pre-order tab. A request for requirements falls back to
     * payment, or changes nothing when card payment is also off. A request for pre-order changes
     * nothing when pre-order is unavailable. Any other index highlights nothing.
     */
    public void setSelectedTab(int selectedTab) {
        boolean cardPaymentEnabled = PaymentManager.getInstance().isCardPaymentEnabled();
        boolean requirementsAvailable = RequirementsManager.getInstance().hasAnyRequirements();
        boolean preOrderInProgress = OrderManager2.getInstance().isPreOrderAvailable();

        if (selectedTab == 1) {
            if (cardPaymentEnabled) {
                // With card payment off, createTabViews(2) is used even if pre-order is
                // unavailable. The first slot is then null, and applyTabState skips the counter
                // step.
                applyTabState(createTabViews(1), true);
            } else {
                applyTabState(createTabViews(2), true);
            }
        } else if (selectedTab == 0) {
            if (requirementsAvailable) {
                applyTabState(createTabViews(0), true);
            } else if (cardPaymentEnabled) {
                applyTabState(createTabViews(1), true);
            }
        } else if (selectedTab == 2) {
            if (preOrderInProgress) {
                applyTabState(createTabViews(2), true);
            }
        }
        // The assignment comes after applyTabState, so createTabViews above saw the previous
        // selection and faded that tab's texts. The requested index is stored even when a fallback
        // tab or no tab was highlighted.
        this.selectedTab = selectedTab;
    }

    /**
     * onRefresh is called at the start of every updateContent that runs. The three click callbacks
     * come from onClick, one for each tab container.
     */
    public interface MenuListener {
        void onRefresh();

        void onPaymentTypeClick();

        void onRequirementsClick();

        void onPreOrderTimeClick();
    }

    /**
     * Plain holder that applyTabState reads. Slot 1 is the tab being highlighted and slots 2 and 3
     * are the other two, in the order createTabViews chose. The indicator fields receive the plain
     * icons and the divider fields receive the tinted unselected icons.
     */
    private static class TabViews {
        View tab1Background;
        View tab2Background;
        View tab3Background;

        TextView tab1Title;
        TextView tab1Subtitle;
        TextView tab2Title;
        TextView tab2Subtitle;

        ImageView tab1Indicator;
        ImageView tab2Indicator;
        ImageView tab3Indicator;

        ImageView tab1Divider;
        ImageView tab2Divider;
        ImageView tab3Divider;

        TabViews(
                View tab1Background,
                View tab2Background,
                View tab3Background,
                TextView tab1Title,
                TextView tab1Subtitle,
                TextView tab2Title,
                TextView tab2Subtitle,
                ImageView tab1Indicator,
                ImageView tab2Indicator,
                ImageView tab3Indicator,
                ImageView tab1Divider,
                ImageView tab2Divider,
                ImageView tab3Divider
        ) {
            this.tab1Background = tab1Background;
            this.tab2Background = tab2Background;
            this.tab3Background = tab3Background;
            this.tab1Title = tab1Title;
            this.tab1Subtitle = tab1Subtitle;
            this.tab2Title = tab2Title;
            this.tab2Subtitle = tab2Subtitle;
            this.tab1Indicator = tab1Indicator;
            this.tab2Indicator = tab2Indicator;
            this.tab3Indicator = tab3Indicator;
            this.tab1Divider = tab1Divider;
            this.tab2Divider = tab2Divider;
            this.tab3Divider = tab3Divider;
        }

    }

    /** The client is a member of a family account, paid for by its owner. */
    private static boolean isFamilySimpleUser() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        // Without client info the client is treated as not a family member.
        return client != null && client.isFamilyAccountForSimpleUser();
    }

    /** The client owns a family account. */
    private static boolean isFamilySuperUser() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        // Without client info the client is treated as not a family owner.
        return client != null && client.isFamilyAccountForSuperUser();
    }

    /** The order is paid from the account (the family's), not by card or cash. */
    private static boolean isFamilyAccountSelected() {
        PaymentOptions options = paymentOptions();
        // Both the cashless option and the cashless-and-cash option count as account payment, and
        // missing payment options count as not selected.
        return options != null && (options.useCashless() || options.useCashlessAndCash());
    }
}
