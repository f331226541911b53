/*
 * Shows the crews that bid on the current auction order and passes the client's choices to an
 * AuctionDriversListener. refreshDrivers, run from onContentReady, rebuilds the list from the
 * order held by OrderManager2. It keeps only offers whose timeout is still ahead of server time
 * and that the client has not declined, computes their distances, sorts them and hands a copy to
 * the adapter. The position callbacks removeDriverAt, onDriverSelected and selectAcceptedCrew act
 * on the adapter's current items, and removeDriverAt records the offer in declinedOffers. A sound
 * plays when a refresh brings crews not already shown, but never on the first load. hasDrivers,
 * canTakeAuction and isAuctionAvailable read the same order state so the caller can decide whether
 * to open the view.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.internal.CrewComparators;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import adapters.AuctionDriversAdapter;

import app.ui.base.OverscrollDisabledLayout;

import time.DateFormatter;

import payment.PaymentManager;

import logging.ErrorLogger;

import client.ClientManager;

import text.DateUtils;
import text.GeoUtils;
import text.ThemeUtils;

import crewtypes.CrewTypeManager;

import orders.OrderManager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuctionDriversView extends OverscrollDisabledLayout implements AuctionDriversAdapter.Listener {

  private final AuctionDriversAdapter adapter = new AuctionDriversAdapter();
  private PropertyAnimator progressAnimation;
  private TextView messageView;
  private View progressView;
  private View blackBackground;
  private View progressBack;
  private View progressBackBack;
  private RecyclerView driversRecycler;
  private TextView titleView;
  /**
   * Set by selectAcceptedCrew or markCrewRequested and only read back through getAcceptedCrew;
   * clear does not reset it.
   */
  private CrewInfo acceptedCrew;

  private AuctionDriversListener listener;
  /**
   * Set from outside through setActivityPaused; while true, playAuctionSoundIfNeeded stays silent.
   */
  private boolean activityPaused;
  /**
   * Becomes true only after the first list is stored, so the first load, which finds every crew
   * new, plays no sound.
   */
  private boolean dataLoaded = false;
  /** The offers the client declined (crew id and the offer's timeout): the order's refreshes leave them out. */
  private final Set<String> declinedOffers = new HashSet<>();

  public AuctionDriversView(Context context) {
    super(context);
    init();
  }

  /**
   * Parses the offer's timeout and compares it with the device clock converted to server time, so
   * a wrong local clock does not decide expiry.
   */
  private boolean isNotExpired(CrewInfo crewInfo) {
    Date timeout = DateUtils.parseDate(crewInfo.getTimeout());
    Date now = DateFormatter.getInstance().toServerTime(new Date());
    return now.before(timeout);
  }

  /**
   * Оставить только водителей с заданным и ещё не истёкшим таймаутом
   */
  @Nullable
  private List filterActiveDrivers(List<CrewInfo> drivers) {
    // Null or empty input is returned as is, which getDrivers treats the same as "no drivers".
    if (drivers == null || drivers.isEmpty()) return drivers;

    List<CrewInfo> result = new ArrayList<>();
    for (CrewInfo driver : drivers) {
      String originalTimeout = driver.getTimeout();
      // A crew without a timeout is dropped here, before DateUtils.parseDate ever sees an empty
      // string.
      if (originalTimeout == null || originalTimeout.isEmpty()) continue;
      Date timeout = DateUtils.parseDate(originalTimeout);
      if (timeout.after(DateFormatter.getInstance().getServerTime())) {
        result.add(driver);
      }
    }

    return result;
  }

  private int getCrewIdAt(int position) {
    // -1 is what the listener receives when the position is outside the shown list or the adapter
    // has no items.
    int crewId = -1;

    List<CrewInfo> drivers = adapter.getItems();
    if (drivers != null && position >= 0 && position < drivers.size()) {
      crewId = drivers.get(position).getId();
    }

    return crewId;
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_drivers_view, this, true);
    bindViews();
    setupList();
    disableOverScroll(driversRecycler);
    // The progress bar starts as soon as the view is built and runs until clear stops it.
    showProgress();
  }

  private void setupList() {
    titleView.setText(R.string.auction_drivers_title);

    adapter.setListener(this);
    driversRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    driversRecycler.setAdapter(adapter);

    float fontSize = getContext().getResources().getConfiguration().fontScale;
    String msg = getContext().getString(R.string.auction_drivers_msg);
    // With enlarged system fonts the message is put on fewer lines by turning each newline into a
    // space, e.g. at fontScale 1.15; at 1.0 the text is kept as written.
    if (fontSize > 1.0f) {
      msg = msg.replaceAll("\\n", " ");
    }
    messageView.setText(msg);

    blackBackground.setOnClickListener(this::onBlackBackgroundClick);
  }

  private void bindViews() {
    titleView = findViewById(R.id.auction_drivers_title);
    progressView = findViewById(R.id.auction_drivers_progress);
    driversRecycler = findViewById(R.id.auction_drivers_recycler);
    messageView = findViewById(R.id.auction_drivers_msg);
    progressBack = findViewById(R.id.auction_drivers_progress_back);
    blackBackground = findViewById(R.id.auction_drivers_black_background);
    progressBackBack = findViewById(R.id.auction_drivers_progress_back_back);

    // The progress background is dimmer on the dark theme (0.25 alpha) than on the light one
    // (0.40).
    progressBack.setAlpha(ThemeUtils.isDarkTheme() ? 0.25f : 0.40f);
  }

  private boolean isCurrentUserOwner() {
    CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
    // With no created order yet, the user counts as the owner, so canTakeAuction can still allow
    // an auction before the order exists.
    return createdOrder == null || createdOrder.isOrderOwner();
  }

  /**
   * Получить список водителей, подавших торг на заказ
   */
  @Nullable
  private List<CrewInfo> getDrivers() {
    CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();
    if (createdOrder == null) return null;
    // Non-auction orders never show crews here, even if the order has a list of auction drivers.
    if (!createdOrder.isAuction()) return null;

    List<CrewInfo> originalDrivers = createdOrder.getAuctionDrivers();
    List<CrewInfo> filteredDrivers = filterActiveDrivers(originalDrivers);
    if (filteredDrivers == null || filteredDrivers.isEmpty()) return null;

    List<CrewInfo> drivers = new ArrayList<>();
    for (CrewInfo driver : filteredDrivers) {
      if (isNotExpired(driver)) drivers.add(driver);
    }
    // The key pairs crew id and offer timeout, e.g. crew 42 with timeout T gives "42/T". A new
    // offer from the same crew carries a new timeout and so shows again.
    drivers.removeIf(driver -> declinedOffers.contains(driver.getId() + "/" + driver.getTimeout()));

    // Distances are filled in before sorting, which lets the auction comparator use them.
    GeoUtils.calculateDistances(drivers, true, true);
    Collections.sort(drivers, CrewComparators.forAuction());

    return drivers;
  }

  private void onBlackBackgroundClick(View view) {
    if (listener != null) {
      listener.onBlackBackgroundClicked();
    }
  }

  private boolean hasNewDrivers(List<CrewInfo> newDrivers) {
    if (newDrivers == null) newDrivers = new ArrayList<>();
    // Membership is tested with List.contains, so it depends on CrewInfo's equals. A null list on
    // either side counts as empty.
    List<CrewInfo> oldDrivers = adapter.getItems() != null ? adapter.getItems() : new ArrayList<>();

    for (CrewInfo newDriver : newDrivers) {
      if (!oldDrivers.contains(newDriver)) return true;
    }

    return false;
  }

  private void playAuctionSoundIfNeeded() {
    try {
      // Sound needs all four: attached to a window, activity not paused, sound not disabled in
      // settings, and a list already loaded once.
      if (isAttachedToWindow() && !activityPaused && !ThemeUtils.isSoundDisabled() && dataLoaded) {
        playAuctionSound();

        if (listener != null) {
          listener.onAuctionShown();
        }
      }
    } catch (Exception e) {
      // Any exception from the sound lookup, playback or the listener is logged instead of thrown,
      // so the refresh that called this goes on to update the list.
      ErrorLogger.getInstance().log(e);
    }
  }

  private void playAuctionSound() {
    Resources resources = getContext().getResources();
    // Looks up a raw resource named "auction" in the app package; 0 means it does not exist.
    int id = resources.getIdentifier("auction", "raw", getContext().getPackageName());

    if (id != 0) {
      // Builds an android.resource URI (package, type "raw", entry name) that RingtoneManager can
      // play.
      Uri path = new Uri.Builder()
          .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
          .authority(resources.getResourcePackageName(id))
          .appendPath(resources.getResourceTypeName(id))
          .appendPath(resources.getResourceEntryName(id))
          .build();

      Ringtone r = RingtoneManager.getRingtone(getContext(), path);
      r.play();
    } else {
      // Without the custom sound, the system's default notification sound is played instead.
      Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
      r.play();
    }
  }

  private void showProgress() {
    startProgressAnimation();
    progressBack.setVisibility(VISIBLE);
    progressView.setVisibility(VISIBLE);
    progressBackBack.setVisibility(VISIBLE);
  }

  private void startProgressAnimation(){
    // Only one animation is created; repeated calls while it exists leave it running.
    if (progressAnimation == null) {
      progressAnimation = ViewAnimationUtils.revealWidth(progressView);
      progressAnimation.start();
    }
  }

  private void stopProgressAnimation(){
    if (progressAnimation != null) {
      // The end listener is detached before cancelling. Nulling the field lets a later
      // startProgressAnimation create a fresh animation.
      progressAnimation.setEndListener(null);
      progressAnimation.cancel();
      progressAnimation = null;
    }
  }

  private void refreshDrivers() {
    List<CrewInfo> drivers = getDrivers();

    if (drivers != null && !drivers.isEmpty()) {
      driversRecycler.setVisibility(VISIBLE);
    } else {
      // INVISIBLE, not GONE, keeps the list's space in the layout when there are no crews.
      driversRecycler.setVisibility(INVISIBLE);
    }

    // Must run before adapter.setItems, since it compares the new list with the items still shown.
    if (hasNewDrivers(drivers)) {
      playAuctionSoundIfNeeded();
    }

    // The adapter gets its own copy, so later edits to its items do not touch the list getDrivers
    // built.
    adapter.setItems(drivers != null ? new ArrayList<>(drivers) : null);
    adapter.notifyDataSetChanged();
    dataLoaded = true;
  }

  /**
   * Удалить водителя из списка
   */
  @Override
  public void removeDriverAt(int position) {
    // The listener is told before and after the change, so it can bracket the removal.
    if (listener != null) {
      listener.onBeforeDriverRemoved();
    }

    List<CrewInfo> drivers = adapter.getItems() != null ? adapter.getItems() : new ArrayList<>();
    List<CrewInfo> filteredDrivers = new ArrayList<>();

    for (int i = 0, size = drivers.size(); i < size; i++) {
      if (i != position) {
        filteredDrivers.add(drivers.get(i));
      } else {
        // The removed offer is remembered so the next refreshDrivers does not bring it back while
        // the same offer stands. A position outside the list removes and records nothing, but the
        // list is still re-set.
        declinedOffers.add(drivers.get(i).getId() + "/" + drivers.get(i).getTimeout());
      }
    }

    if (!filteredDrivers.isEmpty()) {
      driversRecycler.setVisibility(VISIBLE);
    } else {
      driversRecycler.setVisibility(INVISIBLE);
    }

    if (hasNewDrivers(drivers)) {
      playAuctionSoundIfNeeded();
    }

    adapter.setItems(filteredDrivers);
    adapter.notifyDataSetChanged();
    dataLoaded = true;

    if (listener != null) {
      listener.onDriverRemoved();
    }
  }

  /**
   * Выбрали водителя в списке
   */
  @Override
  public void onDriverSelected(int position) {
    // Without a listener nothing happens; an invalid position reaches the listener as crew id -1.
    if (listener != null) {
      int crewId = getCrewIdAt(position);
      listener.onDriverChosen(crewId);
    }
  }

  @Override
  public void selectAcceptedCrew(int position) {
    // Without a listener acceptedCrew is not updated either.
    if (listener != null) {
      List<CrewInfo> crewInfoList;
      if (adapter.getItems() != null) {
        crewInfoList = new ArrayList<>(adapter.getItems());
      } else {
        crewInfoList = new ArrayList<>();
      }

      // acceptedCrew changes only for a valid position, but the listener is still called, with -1,
      // when the position is outside the list.
      if (position >= 0 && crewInfoList.size() > position) {
        acceptedCrew = crewInfoList.get(position);
      }

      listener.onCrewSelected(getCrewIdAt(position));
    }
  }

  @Override
  public void onContentReady() {
    refreshDrivers();
  }

  public boolean isAuctionAvailable() {
    boolean available = false;

    // All of these must hold: the order manager supports auctions, client info, crew type and
    // preliminary cost info are present, and both client and crew type allow auction orders.
    if (OrderManager2.getInstance().isAuctionSupported()) {
      ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
      CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();

      CrewType crewType;

      // The crew type comes from the created order's crew group if an order exists, otherwise from
      // the type currently selected.
      if (createdOrder != null) {
        crewType = CrewTypeManager.getInstance().getCrewType(createdOrder.getCrewGroupId());
      } else {
        crewType = CrewTypeManager.getInstance().getSelectedCrewType();
      }

      OrderPreliminaryInfo orderPreliminaryInfo = OrderManager2.getInstance().getPreliminaryInfo();
      if (clientInfo != null && crewType != null && orderPreliminaryInfo != null) {
        available = clientInfo.canUseAuctionOrders() && crewType.canUseAuctionOrders();
      }
    }

    return available;
  }

  /** Some crews offered to take the auction order: the screen opens on their list. */
  public boolean hasDrivers() {
    List<CrewInfo> drivers = getDrivers();
    return drivers != null && !drivers.isEmpty();
  }

  /**
   * Определить, можно ли принять торг
   */
  public boolean canTakeAuction() {
    CreatedOrder createdOrder = OrderManager2.getInstance().getCreatedOrder();

    // For an existing order the auction must be on, the user must own it, no crew may be assigned,
    // and its state must be "new" or "driver_refused". A null state gives false.
    if (createdOrder != null) {
      CrewInfo chosenCrew = createdOrder.getAssignedCrew();
      return createdOrder.isAuction()
          && isCurrentUserOwner()
          && chosenCrew == null
          && (
          createdOrder.getState() != null
              && (
              createdOrder.getState().equals("new")
                  || createdOrder.getState().equals("driver_refused")
          )
      );

    } else {
      // Before an order exists, an auction chosen on the payment side or auction availability is
      // enough, together with ownership.
      return (
          PaymentManager.getInstance().isAuction() || isAuctionAvailable()
      ) && isCurrentUserOwner();
    }
  }

  /**
   * возвращает принятый экипаж
   */

  public CrewInfo getAcceptedCrew() {
    return acceptedCrew;
  }

  public View getBlackBackground() {
    return blackBackground;
  }

  /**
   * The server took the request for this crew: it is kept as the accepted crew.
   */
  public void markCrewRequested(long crewId) {
    List<CrewInfo> drivers = adapter.getItems() != null ? adapter.getItems() : new ArrayList<>();
    // Compares the long id with each crew's id. If several match, the last one wins; with no match
    // acceptedCrew keeps its previous value.
    for (CrewInfo crewInfo : drivers) {
      if (crewInfo.getId() == crewId) {
        acceptedCrew = crewInfo;
      }
    }
  }

  /**
   * Удаляет экипаж из списка по экипаж айди
   */
  public void removeDriverById(long crewID) {
    // Every crew with this id is dropped. Unlike removeDriverAt, nothing is added to
    // declinedOffers, so a later refresh can show the crew again if its offer is still active.
    List<CrewInfo> drivers = adapter.getItems() != null ? adapter.getItems() : new ArrayList<>();
    List<CrewInfo> filteredDrivers = new ArrayList<>();

    for (int i = 0, size = drivers.size(); i < size; i++) {
      CrewInfo crewInfo = drivers.get(i);
      if (crewInfo.getId() != crewID) {
        filteredDrivers.add(crewInfo);
      }
    }

    if (!filteredDrivers.isEmpty()) {
      driversRecycler.setVisibility(VISIBLE);
    } else {
      driversRecycler.setVisibility(INVISIBLE);
    }

    if (hasNewDrivers(drivers)) {
      playAuctionSoundIfNeeded();
    }

    adapter.setItems(filteredDrivers);
    adapter.notifyDataSetChanged();
    dataLoaded = true;
  }

  public void clear() {
    // Only the adapter and the progress animation are reset; declinedOffers, acceptedCrew and
    // dataLoaded keep their values.
    adapter.clear();
    stopProgressAnimation();
  }

  public void setActivityPaused(boolean paused) {
    activityPaused = paused;
  }

  public void setListener(AuctionDriversListener listener) {
    this.listener = listener;
  }

  /**
   * onDriverChosen comes from onDriverSelected, and onCrewSelected from selectAcceptedCrew after
   * acceptedCrew is stored. Both may carry -1 for a position outside the list.
   */
  public interface AuctionDriversListener {
    void onDriverRemoved();
    void onCrewSelected(int crewId);
    void onBlackBackgroundClicked();
    void onAuctionShown();
    void onBeforeDriverRemoved();
    void onDriverChosen(int crewId);
  }
}
