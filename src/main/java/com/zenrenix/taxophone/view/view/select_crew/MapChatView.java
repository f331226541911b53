/*
 * A map layer with a top bar, a finish button, a current-location button and a pin, which forwards
 * its three clicks to a MapChatListener. The work mode set through setWorkMode takes effect only
 * when onContentReady runs. Chat mode, or no mode at all, shows the finish button and pin, and
 * driver-location mode hides both. The display state is only stored for callers to read back.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.ui.base.OverscrollDisabledLayout;

import text.ThemeUtils;

import topbar.BackgroundType;

public class MapChatView extends OverscrollDisabledLayout {

  public enum WorkMode {
    CHAT,
    DRIVER_LOCATION
  }

  TopBarView topBar;
  private Button finishButton;
  private View locationButton;
  private PinView pinView;

  private WorkMode workMode;

  private AccelerationView.DisplayState displayState;

  private MapChatListener listener;

  public MapChatView(Context context) {
    super(context);
    init();
  }

  private void setupTopBar() {
    topBar.setShouldShowTitle(true);
    topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
    topBar.setBackButtonVisibility(true, false);
    topBar.setBackgroundType(BackgroundType.WHITE);
    topBar.setBackBackgroundType(BackgroundType.WHITE);
    topBar.setTitleSingleLine();
    topBar.setCloseByTouching(true);

    topBar.setClickListener(this::onTopBarClick);
    topBar.onContentReady();
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view, this, true);
    // Views are bound first because every setup step below uses the fields bindViews fills.
    bindViews();
    setupTopBar();
    setupFinishButton();
    setupLocationButton();
    setupPin();
  }

  private void setupFinishButton() {
    finishButton.setText(R.string.fragment_referral_code_checked_button);
    finishButton.setOnClickListener(this::onFinishClick);
  }

  private void setupLocationButton() {
    locationButton.setOnClickListener(this::onLocationClick);
    // The pointer icon is tinted with a darker map-button colour on the dark theme and the regular
    // one otherwise.
    final int colorRes = ThemeUtils.isDarkTheme(getContext()) ? R.color.map_buttons_color_dark : R.color.map_buttons_color;
    Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_pointer_active, colorRes);
    ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
  }

  private void setupPin() {
    pinView.setPoint(0);
    pinView.hideAddress(false);
  }

  private void bindViews() {
    topBar = findViewById(R.id.top_bar_view);
    finishButton = findViewById(R.id.geocoding_finish);
    locationButton = findViewById(R.id.current_location_button_clickable);
    pinView = findViewById(R.id.pre_screen_position_pin);
  }

  private void onTopBarClick(View view) {
    if (listener != null) {
      listener.onTopBarClicked();
    }
  }

  private void onFinishClick(View view) {
    if (listener != null) {
      listener.onFinishClicked();
    }
  }

  private void onLocationClick(View view) {
    if (listener != null) {
      listener.onLocationButtonClicked();
    }
  }

  @Override
  public void onContentReady() {
    // A null work mode is treated like CHAT, so a view shown before setWorkMode still has its
    // button and pin.
    if ((workMode == null) || (workMode == WorkMode.CHAT)) {
      finishButton.setVisibility(VISIBLE);
      pinView.setVisibility(VISIBLE);
    } else if (workMode == WorkMode.DRIVER_LOCATION) {
      finishButton.setVisibility(GONE);
      pinView.setVisibility(GONE);
    }
  }

  public AccelerationView.DisplayState getDisplayState() {
    return displayState;
  }

  public WorkMode getWorkMode() {
    return workMode;
  }

  public void enableLocationIfValid(Location location) {
    // A longitude or latitude of exactly 0 counts as no fix, e.g. a location at latitude 0.0
    // leaves the button as it was. This method only enables and never disables; setLocationEnabled
    // does both.
    if (location != null &&
        location.getLongitude() != 0 &&
        location.getLatitude() != 0) {
      locationButton.setClickable(true);
      locationButton.setFocusable(true);
    }
  }

  public void setLocationEnabled(boolean isEnabled) {
    locationButton.setClickable(isEnabled);
    locationButton.setFocusable(isEnabled);
  }

  public void setDisplayState(AccelerationView.DisplayState displayState) {
    this.displayState = displayState;
  }

  public void setFinishButtonEnabled(boolean enabled) {
    finishButton.setEnabled(enabled);
  }

  public void setListener(MapChatListener listener) {
    this.listener = listener;
  }

  public void setTopBarTitle(int titleResId) {
    // The top bar's onContentReady is repeated after the new title, as setupTopBar does after its
    // own title.
    topBar.setTitle(getResources().getString(titleResId));
    topBar.onContentReady();
  }

  public void setWorkMode(WorkMode workMode) {
    // Stored only; call onContentReady afterwards to apply the new visibility.
    this.workMode = workMode;
  }

  public interface MapChatListener {
    void onFinishClicked();

    void onTopBarClicked();

    void onLocationButtonClicked();
  }

}
