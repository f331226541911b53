/*
 * Shows crew types as rows of a RecyclerView, each with a name, an optional image, a description
 * given as plain text or as HTML in a WebView, a price and a tariff icon. onCreateViewHolder
 * inflates a row, and onBindViewHolder passes through bindHolder to CrewViewHolder.bind, which
 * fills the row from the CrewType at that position and from singleton managers (OrderManager2,
 * PaymentManager, CrewTypeManager, JaldaToRepository). While binding, the row whose crew equals
 * the selected crew type writes its position into the adapter-wide selectedPosition. HTML rows
 * store their own position as the WebView tag, so the WebView callbacks can compare the two and
 * act differently for the selected row. The list stays empty until setCrewTypes is called.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import text.IntentLauncher;
import text.NumberUtils;
import text.ScreenUtils;
import text.SpanUtils;

import payment.PaymentManager;

import java.util.List;

import recycler.BaseAdapter;

import orders.OrderManager;
import orders.OrderManager2;

import app.jaldato.JaldaToRepository;

import logging.ErrorLogger;

import crewtypes.CrewTypeManager;

/**
 * Row images are sized from the screen width. The price shown is the rounded estimate when
 * preliminary info allows it, otherwise a "from" minimum price.
 */
public class CrewListAdapter extends BaseAdapter {
    /**
     * The image is 40% of the screen width and half that high. For example, a 1080-pixel screen
     * gives 432 by 216. Glide loads images at this size through override.
     */
    private static final int imageWidth = (int) (ScreenUtils.getScreenWidth() * 0.4);
    private static final int imageHeight = (int) (imageWidth * 0.5);
    private final Context context;
    /**
     * Raw list: bindHolder casts each element to CrewType, so any other element type fails with a
     * ClassCastException when its row is bound. It is null until setCrewTypes is called.
     */
    private List crewTypes;
    /**
     * May be null. The WebView page-finished callback checks for null before calling it.
     */
    private SelectionListener listener;
    /**
     * -1 until a row is bound whose crew equals the selected crew type. Only applyBackground
     * assigns it, and the WebView callbacks read it to tell the selected row from the others.
     */
    private int selectedPosition = -1;
    private final boolean showCost = true;
    private final boolean compact = false;

    /**
     * The context is used for Glide requests, color and drawable lookups, and launching intents
     * from links in the tariff HTML.
     */
    public CrewListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Receives selectedPosition once the selected row's WebView has finished loading its page.
     */
    public interface SelectionListener {
        void onItemSelected(int position);
    }

    /**
     * Inner class, so it reads and writes the adapter's selectedPosition, listener and context
     * directly. A recycled holder keeps whatever view state its previous bind left, which is why
     * several bind steps reset visibility, alpha and paint flags.
     */
    public class CrewViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final TextView nameView;
        private final TextView costView;
        private final TextView finalCostView;
        private final ProgressBar loadingBar;
        private final ImageView imageView;
        private final TextView descView;
        private final WebView htmlView;
        private final ImageView incImageView;

        /**
         * Looks up the row's child views by id in the list_item_crew layout. The casts assume the
         * layout declares those ids with these view types.
         */
        public CrewViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.crew_group_name);
            costView = (TextView) itemView.findViewById(R.id.crew_group_cost);
            finalCostView = (TextView) itemView.findViewById(R.id.crew_group_final_cost);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.image_load_wait_bar);
            imageView = (ImageView) itemView.findViewById(R.id.crew_group_image);
            descView = (TextView) itemView.findViewById(R.id.crew_group_desc);
            htmlView = (WebView) itemView.findViewById(R.id.crew_group_html_desc);
            incImageView = (ImageView) itemView.findViewById(R.id.inc_image_view);
        }

        // Once laid out, caps the description at 200 lines and shortens the text when it is longer.
        private void setupLineLimit() {
            // Line count and layout exist only after measure and layout, so the check waits for a
            // global layout pass. The listener removes itself first so that it runs once per
            // setupLineLimit call. Every bind adds a new one.
            descView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    descView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Example: text that lays out to 250 lines. getLineEnd(199) is the end index
                    // of the 200th line. The text is cut three characters before it, "..." is
                    // appended, and the view is fixed at 200 lines. Text of 12 lines just fixes
                    // the view at 12 lines.
                    if (descView.getLineCount() > 200) {
                        int lineEndIndex = descView.getLayout().getLineEnd(199);
                        String text = descView.getText().subSequence(0, lineEndIndex - 3) + "...";

                        descView.setText(text);
                        descView.setLines(200);
                    } else {
                        descView.setLines(descView.getLineCount());
                    }
                }
            });
        }

        /**
         * A row is at full opacity only when the selected crew type matches this crew by both id
         * and name. Otherwise it is dimmed to half. For example, selected id 5 named "Eco" against
         * a crew with id 5 named "Comfort" gives 0.5. A null selection or a null crew also gives
         * 0.5.
         */
        private void applySelectionAlpha(final CrewType crew) {
            CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            float crewAlpha = selectedCrewType != null && crew != null
                    && selectedCrewType.getCrewTypeId().equals(crew.getCrewTypeId()) && selectedCrewType.getName().equals(crew.getName())
                    ? 1.0F : 0.5F;
            this.nameView.setAlpha(crewAlpha);
            this.finalCostView.setAlpha(crewAlpha);
            this.imageView.setAlpha(crewAlpha);
            this.descView.setAlpha(crewAlpha);
            this.costView.setAlpha(crewAlpha);
            this.incImageView.setAlpha(crewAlpha);
        }

        // Attaches the top of the view imageViewId to the bottom of the view alignToViewId.
        private void setImageConstraint(final int alignToViewId, final int imageViewId) {
            // Rows whose root view is not a ConstraintLayout keep their layout unchanged.
            if (!(this.itemView instanceof ConstraintLayout)) return;

            ConstraintLayout constraintLayout = (ConstraintLayout) this.itemView;
            ConstraintSet set = new ConstraintSet();
            // Cloning copies every existing constraint of the row, so applyTo changes only the one
            // connection made below and leaves the rest of the layout as it was.
            set.clone(constraintLayout);

            set.connect(imageViewId, 3, alignToViewId, 4);

            set.applyTo(constraintLayout);
        }

        private void setupTouchListener(CrewType crew) {
            // The WebView is only visible for rows with HTML tariff info, so only those rows get
            // the touch forwarding.
            if (hasHtmlTariffInfo(crew)) {
                htmlView.setOnTouchListener((view, event) -> onHtmlTouch(view, event));
            }
        }

        /**
         * Prices may be shown only when ordering is enabled, JaldaTo is not active, the departure
         * address exists with a title, no order is being created, and the crew is not a bus. When
         * isDestinationNeeded is true, a titled destination is also required. When it is false,
         * destinationNull is false whatever the destination is. getUncreatedOrder must not return
         * null, because its destination is read unconditionally.
         */
        private boolean canShowPrices(CrewType crew) {
            OrderManager orderManager = OrderManager.getInstance();

            UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
            final AddressBeforeCreating origin = OrderManager2.getInstance().getDepartureAddress();
            final AddressBeforeCreating destination = order.getDestinationAddress();

            boolean notRequired = OrderManager2.getInstance().isDestinationNeeded();
            boolean originNull = origin == null || origin.isEmptyTitle();
            boolean destinationNull = notRequired ? destination == null || destination.isEmptyTitle() : false;
            boolean isActiveJaldaTo = JaldaToRepository.getInstance().isActive();
            boolean isBus = crew != null && crew.isBusType();

            return OrderManager2.getInstance().isOrderingEnabled()
                    && !isActiveJaldaTo
                    && !originNull
                    && !destinationNull
                    && !isBus
                    && !OrderManager2.getInstance().isOrderCreating();
        }

        /**
         * Shared by every HTML row. Both callbacks compare the row's tag position with
         * selectedPosition, so the same page behaves differently depending on whether its row is
         * selected.
         */
        private WebViewClient createWebViewClient() {
            return new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Only the selected row's page notifies the listener. Pages loading in other
                    // rows finish silently.
                    if (listener != null && getBoundPosition() == selectedPosition) {
                        listener.onItemSelected(selectedPosition);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // In the selected row, a link tap is routed by URL scheme to IntentLauncher.
                    // In any other row, the tap becomes a click on the item view instead, so the
                    // first tap on an unselected row acts on the row rather than opening the link.
                    final int tagPosition = getBoundPosition();
                    if (tagPosition != -1 && tagPosition == selectedPosition) {
                        if (url == null || url.isEmpty()) {
                            // An empty or null URL is left for the WebView to handle itself.
                            return false;
                        }

                        ErrorLogger logger = ErrorLogger.getInstance();
                        if (url.startsWith("tel:")) {
                            IntentLauncher.dialPhone(context, url);
                        } else if (url.startsWith("mailto")) {
                            IntentLauncher.sendEmail(context, url);
                        } else if (url.startsWith("callto:")) {
                            IntentLauncher.openCallLink(context, url, logger);
                        } else if (url.startsWith("intent") || url.startsWith("market")) {
                            IntentLauncher.openIntentLink(context, url, logger);
                        } else if (url.startsWith("http")) {
                            // The prefix "http" also matches https links.
                            IntentLauncher.openUrl(context, url, logger);
                        }

                        // Returns true for every non-empty URL, including schemes matched by none
                        // of the branches above, so the WebView never navigates away from the
                        // tariff HTML.
                        return true;
                    } else {
                        itemView.performClick();
                        return true;
                    }
                }
            };
        }

        /**
         * Runs on every bind of an HTML row, so settings, both clients and the page content are
         * set again for each crew. Wide viewport with an initial scale of 0 leaves the initial
         * scaling to the WebView. Built-in zoom with hidden controls allows pinch zoom without
         * on-screen buttons. LOAD_CACHE_ELSE_NETWORK uses cached resources even when they are
         * stale.
         */
        private void setupWebView(CrewType crew) {
            htmlView.getSettings().setJavaScriptEnabled(true);
            htmlView.getSettings().setDomStorageEnabled(true);
            htmlView.getSettings().setBuiltInZoomControls(true);
            htmlView.getSettings().setDisplayZoomControls(false);
            htmlView.getSettings().setUseWideViewPort(true);
            htmlView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            htmlView.setInitialScale(0);

            htmlView.setWebChromeClient(new WebChromeClient());
            htmlView.setWebViewClient(createWebViewClient());
            // With a null crew an empty string is passed on to prepareText.
            htmlView.loadDataWithBaseURL(null, SpanUtils.prepareText(crew != null ? crew.getHtmlTariffInfo() : ""), "text/html", "utf-8", null);

            // The long click is consumed, long-clickable is turned off and haptic feedback is
            // disabled, so a long press on the HTML does nothing visible.
            htmlView.setOnLongClickListener(view -> onHtmlLongClick(view));
            htmlView.setLongClickable(false);
            htmlView.setHapticFeedbackEnabled(false);
        }

        // Touches on an unselected item are passed on to the item view.
        private boolean onHtmlTouch(View v, MotionEvent event) {
            if (getBoundPosition() != selectedPosition) {
                itemView.onTouchEvent(event);
            }
            return false;
        }

        /**
         * Always consumes the long click, so the WebView gets no long-press handling of its own.
         */
        private static boolean onHtmlLongClick(View v) {
            return true;
        }

        /**
         * The position is parsed from the WebView tag that applyBackground set. It is -1 when no
         * tag has been set. shouldOverrideUrlLoading explicitly rejects -1, so an untagged row
         * never opens links.
         */
        private int getBoundPosition() {
            Object tagObject = htmlView.getTag();
            return (tagObject != null) ? NumberUtils.parseInt(tagObject.toString())
                    : -1;
        }

        /**
         * Compared with equals against the selected crew type, which may be null. Only a match
         * writes selectedPosition. Only HTML rows get their position stored as the WebView tag.
         */
        private void applyBackground(final CrewType crewType, final int position) {
            if (crewType.equals(CrewTypeManager.getInstance().getSelectedCrewType())) {
                this.itemView.setBackgroundResource(R.drawable.super_group_background_selected);
                selectedPosition = position;
            } else {
                this.itemView.setBackgroundResource(R.drawable.super_group_background);
            }

            if (CrewListAdapter.this.hasHtmlTariffInfo(crewType)) {
                htmlView.setTag(position);
            }
        }

        /**
         * A null crew leaves the image as it is. An empty path hides the image and the spinner and
         * attaches the description's top to inc_image_view. Otherwise the image stays INVISIBLE,
         * keeping its space while the spinner shows. Glide caches the resized result on disk. On
         * failure the layout falls back as for an empty path. On success the description is
         * attached below the image. The description is the WebView for HTML rows and the text view
         * otherwise.
         */
        private void loadImage(final CrewType crew) {
            if (crew != null) {
                String path = crew.getImgPath();
                if (path.isEmpty()) {
                    this.imageView.setImageDrawable(null);
                    this.imageView.setVisibility(View.GONE);
                    this.loadingBar.setVisibility(View.GONE);

                    setImageConstraint(R.id.inc_image_view, hasHtmlTariffInfo(crew) ? R.id.crew_group_html_desc : R.id.crew_group_desc);
                } else {
                    this.imageView.setVisibility(View.INVISIBLE);
                    this.loadingBar.setVisibility(View.VISIBLE);
                    Glide.with(CrewListAdapter.this.context)
                            .load(path)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .override(imageWidth, imageHeight)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    loadingBar.setVisibility(View.GONE);
                                    imageView.setVisibility(View.GONE);

                                    setImageConstraint(R.id.inc_image_view, hasHtmlTariffInfo(crew) ? R.id.crew_group_html_desc : R.id.crew_group_desc);
                                    // Returning false lets Glide go on with its own failure
                                    // handling for the target.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    try {
                                        loadingBar.setVisibility(View.GONE);
                                        imageView.setVisibility(View.VISIBLE);

                                        setImageConstraint(R.id.crew_group_image, hasHtmlTariffInfo(crew) ? R.id.crew_group_html_desc : R.id.crew_group_desc);

                                    } catch (Exception ex) {
                                        // An exception while switching the views is logged, not
                                        // thrown, so the Glide callback still completes and the
                                        // drawable is set.
                                        ErrorLogger.getInstance().log(ex);
                                    }
                                    // Returning false lets Glide set the loaded drawable into
                                    // imageView itself.
                                    return false;
                                }
                            })
                            .into(this.imageView);
                }
            }
        }

        /**
         * Reached from bindPriceText only when prices can be shown and the crew is neither partner
         * nor delivery. JaldaTo crews get their final cost hidden at once.
         */
        private void bindEstimate(final CrewType crew) {
            final OrderManager orderManager = OrderManager.getInstance();
            final PaymentManager paymentManager = PaymentManager.getInstance();

            if ((JaldaToRepository.getInstance().isActive() || crew.isJaldaTo())
                    && canShowPrices(crew)) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            if (JaldaToRepository.getInstance().isActive()
                    && canShowPrices(crew)) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            // Without preliminary info, or when isDestinationNeeded is false, the final branch
            // below clears the text but leaves the view's visibility as it was.
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();

            if (orderPreliminaryInfo != null && canShowPrices(crew) && OrderManager2.getInstance().isDestinationNeeded()) {
                // For a FakeCrewType, whether the estimate is final is copied from OrderManager2
                // before it is read below.
                if (crew instanceof FakeCrewType) {
                    crew.setEstimateIsFinal(OrderManager2.getInstance().isEstimateFinal());
                }

                OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostForCrewGroup(crew);
                // A "~" prefix marks an approximate price. It is added only when neither the
                // estimate nor the crew's cost is final, the crew is not an auction crew type
                // under auction payment, and the cost is above zero. For example, a cost of 350
                // with a non-final estimate on a plain crew is shown as "~" followed by the
                // formatted 350.
                String approximatePrice = (
                                   !crew.isEstimateIsFinal()
                                   && !OrderManager2.getInstance().isFinalCost(crew)
                                   && (!OrderManager2.getInstance().isAuctionCrewType(crew) || !paymentManager.isAuction())
                                   && cost.getCost() > 0
                                       ? "~"
                                       : ""
                               );

                // Minimal cost mode shows the raw preliminary cost, formatted by formatAmount,
                // with no discount handling.
                if (orderManager.isMinimalCostMode()) {
                    String formattedAmount = PaymentManager.getInstance().formatAmount(cost.getCost());
                    if (crew.needToShowEstimate()) {
                        finalCostView.setText(String.format("%1$s%2$s", approximatePrice, formattedAmount));
                    } else {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    }
                } else {
                    // getFinalPrice applies PaymentManager's price adjustment. A result that
                    // differs from the raw cost, together with a visible discount, shows two
                    // prices. finalCostView carries the old price, struck through at half opacity.
                    // costView carries the price from getFinalPriceForCrew. Auction crew types
                    // start from adjustCost instead of the raw cost.
                    double unroundedPrice = PaymentManager.getInstance().getFinalPrice(cost.getCost());
                    if ((unroundedPrice != cost.getCost()) && PaymentManager.getInstance().isDiscountVisible()) {
                        double cst;

                        if (OrderManager2.getInstance().isAuctionCrewType(crew)) {
                            cst = OrderManager2.getInstance().adjustCost(cost.getCost(), crew);
                        } else {
                            cst = cost.getCost();
                        }

                        String discountCost = paymentManager.formatPriceLabel(paymentManager.getFinalPriceForCrew(cst, cst));
                        String cstrStr = PaymentManager.getInstance().formatPriceLabel(cst);
                        if (crew.needToShowEstimate()) {
                            finalCostView.setText(String.format("%1$s%2$s", approximatePrice, cstrStr));
                            finalCostView.setPaintFlags(finalCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            finalCostView.setAlpha(0.5f);
                        } else {
                            finalCostView.setText(null);
                            finalCostView.setVisibility(View.GONE);
                        }

                        if (crew.needToShowEstimate()) {
                            costView.setText(String.format("%1$s%2$s", approximatePrice, discountCost));
                            costView.setVisibility(View.VISIBLE);
                        } else {
                            costView.setText(null);
                            costView.setVisibility(View.GONE);
                        }
                    } else {
                        // With no visible discount, getDisplayCost may replace the adjusted price,
                        // for example for special, auction or fixed-cost crews. The strike-through
                        // and half opacity are then cleared, because a recycled holder may still
                        // carry them from a discounted row.
                        unroundedPrice = getDisplayCost(crew, unroundedPrice);

                        String price = PaymentManager.getInstance().formatPriceLabel(unroundedPrice);
                        if (crew.needToShowEstimate()) {
                            finalCostView.setText(String.format("%1$s%2$s", approximatePrice, price));
                            finalCostView.setVisibility(View.VISIBLE);
                        } else {
                            finalCostView.setText(null);
                            finalCostView.setVisibility(View.GONE);
                        }

                        costView.setText(null);
                        costView.setVisibility(View.GONE);

                        finalCostView.setAlpha(1.0f);
                        finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }

                // costView turns to the accent color for increased or reduced tariffs and uses the
                // primary text color otherwise. finalCostView's color is not changed here.
                boolean hasIncreasedTariffTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                boolean hasReducedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

                if (!hasIncreasedTariffTariff && !hasReducedTariff) {
                    costView.setTextColor(ContextCompat.getColor(CrewListAdapter.this.context, R.color.primary_text_color));
                } else {
                    costView.setTextColor(ContextCompat.getColor(CrewListAdapter.this.context, R.color.accent));
                }
            } else {
                finalCostView.setText(null);
            }
        }

        /**
         * HTML rows show the WebView and hide the plain description. Other rows show
         * getMinCostForKmFormat as the description and hide the WebView. Both show the crew name.
         */
        private void bindName(final CrewType crew) {
            if (hasHtmlTariffInfo(crew)) {
                setupWebView(crew);

                this.nameView.setText(crew.getName());
                this.htmlView.setVisibility(View.VISIBLE);
                this.descView.setVisibility(View.GONE);
            } else {
                this.nameView.setText(crew.getName());
                this.descView.setText(crew.getMinCostForKmFormat());
                this.htmlView.setVisibility(View.GONE);
                this.descView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Only the first matching icon is shown, in this order: auction, prize, increased tariff,
         * reduced tariff. For example, an auction crew whose tariff is INCREASED gets the auction
         * icon. Bus crews, and any row bound while there is no preliminary info, have the icon
         * hidden.
         */
        private void bindTariffIcon(final CrewType crew) {
            OrderManager orderManager = OrderManager.getInstance();
            boolean isBus = crew != null && crew.isBusType();

            if (isBus) {
                this.incImageView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                this.incImageView.setVisibility(View.GONE);
                return;
            }

            final OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostForCrewGroup(crew);
            final boolean bid = OrderManager2.getInstance().isAuctionCrewType(crew);
            // Prize, increased and reduced icons are withheld from the BUSES, DELIVERY, PARTNER
            // and FRAME_PARTNER groups. The auction icon is not.
            final boolean prize = crew != null
                    && orderPreliminaryInfo.isPrize()
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
            final boolean higherTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED
                    && crew != null
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;
            final boolean discountedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED
                    && crew != null
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.BUSES
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.DELIVERY
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.PARTNER
                    && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.FRAME_PARTNER;

            if (bid) {
                Drawable crewTypeDrawable = BitmapUtils.getDrawable(CrewListAdapter.this.context, R.drawable.ic_auction);

                this.incImageView.setImageDrawable(crewTypeDrawable);
                this.incImageView.setVisibility(View.VISIBLE);
            } else if (prize) {
                Drawable crewTypeDrawable = BitmapUtils.getDrawable(CrewListAdapter.this.context, R.drawable.ic_tariff_prize);

                this.incImageView.setImageDrawable(crewTypeDrawable);
                this.incImageView.setVisibility(View.VISIBLE);
            } else if (higherTariff) {
                Drawable crewTypeDrawable = BitmapUtils.getDrawable(CrewListAdapter.this.context, R.drawable.icon_tariff_increased);

                this.incImageView.setImageDrawable(crewTypeDrawable);
                this.incImageView.setVisibility(View.VISIBLE);
            } else if (discountedTariff) {
                Drawable crewTypeDrawable = BitmapUtils.getDrawable(CrewListAdapter.this.context, R.drawable.icon_tariff_decreased);

                this.incImageView.setImageDrawable(crewTypeDrawable);
                this.incImageView.setVisibility(View.VISIBLE);
            } else {
                this.incImageView.setImageDrawable(null);
                this.incImageView.setVisibility(View.GONE);
            }
        }

        /**
         * Fallback pricing used when bindEstimate is not. Bus rows hide both price views. Every
         * other row first clears costView and the strike-through that an earlier discounted bind
         * of this holder may have left.
         */
        private void bindCost(final CrewType crew) {
            if (crew != null && crew.isBusType()) {
                costView.setText(null);
                finalCostView.setText(null);
                costView.setVisibility(View.GONE);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            costView.setText(null);
            costView.setVisibility(View.GONE);
            finalCostView.setPaintFlags(finalCostView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            // JaldaTo and partner crews clear the final cost text but keep the view's current
            // visibility.
            if (crew != null && crew.isJaldaTo()) {
                finalCostView.setText(null);
                return;
            }

            if (crew != null && crew.isPartnerType()) {
                finalCostView.setText(null);
                return;
            }

            String priceText;

            OrderManager orderManager = OrderManager.getInstance();

            UpdatedOrder updatedOrder = OrderManager2.getInstance().getUpdatedOrder();
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();

            // An updated order with a positive preliminary cost, while ordering is enabled, hides
            // the final cost entirely.
            if (updatedOrder != null && orderPreliminaryInfo != null
                        && orderPreliminaryInfo.getCostForCrewGroup(crew).getCost() > 0
                        && OrderManager2.getInstance().isOrderingEnabled()) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
            final AddressBeforeCreating destination = uncreatedOrder.getDestinationAddress();

            // && binds tighter than ||, so this branch runs when JaldaTo is inactive with no
            // destination, or whenever prices can't be shown. For example, a set destination with
            // canShowPrices false still enters it.
            if (!JaldaToRepository.getInstance().isActive()
                        && destination == null
                        || !canShowPrices(crew)) {

                PaymentManager paymentManager = PaymentManager.getInstance();

                // Minimal cost mode shows the crew's minimum cost in the "from" format string, or
                // clears the text when the crew hides its estimate.
                if (orderManager.isMinimalCostMode()) {
                    if (crew != null) {
                        priceText = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                PaymentManager.getInstance().formatAmount(crew.getMinCost()));
                        if (crew.needToShowEstimate()) {
                            finalCostView.setText(priceText);
                        } else {
                            finalCostView.setText(null);
                        }
                    }
                } else if (crew != null) {
                    // The base cost comes from computeBaseCost and may be replaced by
                    // getDisplayCost. Final or special costs show the plain price label. Any other
                    // price is wrapped in the "from" format. A cost of zero hides the view.
                    double cost = CrewListAdapter.this.computeBaseCost(crew);
                    cost = CrewListAdapter.this.getDisplayCost(crew, cost);

                    if (cost > 0) {
                        priceText = (
                            OrderManager2.getInstance().isFinalCost(crew) || OrderManager2.getInstance().hasSpecialCost(crew)
                                ? paymentManager.formatPriceLabel(cost)
                                    : String.format(
                                        TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from),
                                        paymentManager.formatPriceLabel(cost)
                                    )
                        );

                        if (crew.needToShowEstimate()) {
                            finalCostView.setText(priceText);
                            finalCostView.setVisibility(View.VISIBLE);
                        } else {
                            finalCostView.setText(null);
                            finalCostView.setVisibility(View.GONE);
                        }
                    } else {
                        finalCostView.setText(null);
                        finalCostView.setVisibility(View.GONE);
                    }
                } else {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                }

                if (orderPreliminaryInfo != null) {
                    final OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostForCrewGroup(crew);

                    final boolean hasIncreasedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                    final boolean hasReducedTariff = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                    // Unlike bindTariffIcon, any group other than NORMAL counts as prize here, and
                    // a prize also switches the final cost to the accent color.
                    final boolean prize = crew != null
                            && orderPreliminaryInfo.isPrize()
                            && crew.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL;

                    if (!hasIncreasedTariff && !hasReducedTariff && !prize) {
                        finalCostView.setTextColor(ContextCompat.getColor(CrewListAdapter.this.context, R.color.primary_text_color));
                    } else {
                        finalCostView.setTextColor(ContextCompat.getColor(CrewListAdapter.this.context, R.color.accent));
                    }
                }
            } else {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
            }
        }

        /**
         * Chooses between the estimate view of the price and the minimum-price fallback.
         * canShowPrices is checked again inside both paths.
         */
        private void bindPriceText(final CrewType crew) {
            if (canShowPrices(crew)
                    && !crew.isPartnerType()
                    && !crew.isDeliveryType()) {
                bindEstimate(crew);
            } else {
                bindCost(crew);
            }
        }

        /**
         * A null crew leaves every view of the row as its previous bind left it. applyBackground
         * runs before the price and icon steps and sets selectedPosition and the WebView tag that
         * the WebView callbacks read later.
         */
        void bind(final CrewType crew, final int position) {
            if (crew == null) return;

            bindName(crew);
            applyBackground(crew, position);
            loadImage(crew);

            CrewListAdapter.this.setupItemView(this.itemView, position);
            setupLineLimit();
            applySelectionAlpha(crew);
            bindPriceText(crew);
            bindTariffIcon(crew);
            setupTouchListener(crew);
        }
    }

    /**
     * Returns the preliminary cost for the crew's group when crew-group costs are in use,
     * otherwise the crew's minimum cost. Negative values are clamped to 0. For example, a group
     * cost of -1 gives 0. Missing preliminary info, or a null crew, also gives 0.
     */
    private double computeBaseCost(final CrewType crewType) {
        double cost = 0;

        if (crewType == null) {
            return cost;
        }

        if (OrderManager.getInstance().usesCrewGroupCosts()) {
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();

            if (orderPreliminaryInfo != null) {
                OrderPreliminaryInfo.Cost crewGroupCost = orderPreliminaryInfo.getCostForCrewGroup(crewType);
                cost = Math.max(crewGroupCost.getCost(), 0);
            }
        } else {
            cost = Math.max(crewType.getMinCost(), 0);
        }

        return cost;
    }

    /**
     * Returns adjustCost of the base cost when the crew is special, auction or fixed-cost, or when
     * family payment is enabled and this is the selected crew id. Otherwise it returns defaultCost
     * unchanged. On the adjusted path, defaultCost is ignored and computeBaseCost is used instead.
     */
    private double getDisplayCost(final CrewType crewType, final double defaultCost) {
        final OrderManager orderManager = OrderManager.getInstance();
        final int selectedCrewTypeId = CrewTypeManager.getInstance().getSelectedCrewTypeId();
        return PaymentManager.getInstance().isFamilyEnabled() && crewType.getCrewTypeId() == selectedCrewTypeId
                       || OrderManager2.getInstance().hasSpecialCost(crewType)
                       || OrderManager2.getInstance().isAuctionCrewType(crewType)
                       || OrderManager2.getInstance().isFixedCost(crewType)
                       ? OrderManager2.getInstance().adjustCost(computeBaseCost(crewType), crewType)
                       : defaultCost;
    }

    private boolean hasHtmlTariffInfo(final CrewType crewType) {
        // TextUtils.isEmpty treats null as empty, so a missing or blank value both mean no HTML.
        return crewType != null && !TextUtils.isEmpty(crewType.getHtmlTariffInfo());
    }

    public void bindHolder(final CrewViewHolder crewViewHolder, final int position) {
        // The position must be within crewTypes, and the element must be a CrewType, for the cast
        // to succeed.
        crewViewHolder.bind((CrewType) crewTypes.get(position), position);
    }

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup view, int viewType) {
        // Inflates with the parent for layout params but without attaching, since RecyclerView
        // attaches the row itself.
        View itemView = LayoutInflater.from(view.getContext())
                .inflate(R.layout.list_item_crew, view, false);

        return new CrewViewHolder(itemView);
    }

    public void setCrewTypes(List crewTypes) {
        // Stores the given list reference, not a copy, and redraws every row. Later changes to
        // that list appear only after another notify.
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A list never set yields zero rows, so no bind runs before setCrewTypes.
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates CrewViewHolder instances.
        bindHolder((CrewViewHolder) viewHolder, position);
    }
}
