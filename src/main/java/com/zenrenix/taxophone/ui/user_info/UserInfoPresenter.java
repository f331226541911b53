/*
 * Presenter for the profile screen: attachView hooks it to a view and the top bar, load fetches
 * the client's profile on an IO thread, and showProfile pushes each field to the view on the main
 * thread. checked turns every server reply into either the reply's data object or an IOException,
 * so load and signOut share a single error path. The view must be attached before load or a
 * sign-out runs, and detachView cancels any request still pending. Sign-out clears local data only
 * after the server confirms it, then reopens the main screen.
 */
package com.zenrenix.taxophone.ui.user_info;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.io.File;
import java.io.IOException;

import actions.Action;
import analytics.Analytics;
import api.PaymentApiClient;
import city.CityRepository;
import client.ClientManager;
import company.cache.TaxiCompanyCache;
import config.ConfigManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import orders.OrderManager2;
import payment.PaymentManager;
import prefs.AppPrefs;
import promo.PromoCodeManager;
import push.PushProvider;
import retrofit2.Response;
import userinfo.binding.UserInfoPresenterBinder;
import userinfo.binding.UserInfoView;

/**
 * The client's profile screen: name, phone, email and photo from the server's profile, the
 * company the client rides with; editing goes through the sign-in screen's profile step, and the
 * top bar's action signs the client out of this device.
 */
public class UserInfoPresenter {
    /**
     * File name inside the app's internal files directory. showProfile reads the photo from here
     * and signOut deletes it.
     */
    private static final String PROFILE_PHOTO = "profile.jpg";

    /**
     * load, showProfile and signOut use these public fields, so they must be set before any of
     * those run.
     */
    public Analytics analytics;
    public AppPrefs appPrefs;
    public ConfigManager configManager;
    public ClientManager clientManager;
    public ErrorLogger errorLogger;
    public PaymentManager paymentManager;
    public PromoCodeManager promoCodeManager;
    public PushProvider pushProvider;
    public SavedAddressesProvider savedAddressesProvider;
    public CityRepository cityRepository;

    private final Activity activity;
    /**
     * clear() in detachView cancels pending requests but keeps the container usable, so the
     * presenter can be attached and loaded again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * This stays null until attachView; load or a sign-out before that call would hit a null view.
     */
    private UserInfoView view;

    public UserInfoPresenter(Activity activity) {
        this.activity = activity;
        // Each binder call pairs this presenter with one app singleton, fetched through
        // getInstance.
        UserInfoPresenterBinder.setAccountCallback(this, Analytics.getInstance());
        UserInfoPresenterBinder.setOrderService(this, AppPrefs.getInstance());
        UserInfoPresenterBinder.setProfileLoader(this, ConfigManager.getInstance());
        UserInfoPresenterBinder.setSettingsStore(this, ClientManager.getInstance());
        UserInfoPresenterBinder.setPreferenceAccess(this, ErrorLogger.getInstance());
        UserInfoPresenterBinder.setLocationProvider(this, PaymentManager.getInstance());
        UserInfoPresenterBinder.setTaxiMeter(this, PromoCodeManager.getInstance());
        UserInfoPresenterBinder.setRouteController(this, PushProvider.getInstance());
        UserInfoPresenterBinder.setSavedAddresses(this, SavedAddressesProvider.getInstance());
        UserInfoPresenterBinder.setProfileDetails(this, CityRepository.getInstance());
    }

    public void attachView(UserInfoView view, TopBarView topBarView, Action onBack) {
        this.view = view;
        // A method reference to signOut serves as the top bar's action listener, so the logout
        // icon starts the sign-out.
        view.setTopBar(topBarView, onBack, this::signOut);
    }

    public void detachView() {
        // Pending loads and sign-outs are cancelled, so their callbacks never reach a view that
        // has gone; the view reference itself is kept.
        disposables.clear();
    }

    /** Loads the profile from the server and shows it. */
    public void load() {
        // The spinner turns on before the request, and both the success path (showProfile) and the
        // error path turn it off.
        view.setRefreshing(true);
        // The network call and checked run on an IO thread; results come back on the main thread
        // because they touch views.
        disposables.add(Single.fromCallable(() -> checked(PaymentApiClient.getApi().getClientFields(configManager.getAuthToken())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showProfile, error -> {
                    view.setRefreshing(false);
                    errorLogger.log(error);
                    view.showMessage(activity.getString(R.string.user_info_load_error));
                }));
    }

    /**
     * Looks up a value in the data's "fields" array, for example [{"key":"name","value":"ab cd"}]
     * gives "ab cd" for "name". It returns null when the array or key is missing.
     */
    private static String field(JsonObject data, String key) {
        if (!data.has("fields")) {
            return null;
        }
        for (JsonElement element : data.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            // An entry whose value is missing or JSON null is skipped, so a later entry with the
            // same key can still match.
            if (key.equals(field.get("key").getAsString()) && field.has("value") && !field.get("value").isJsonNull()) {
                return field.get("value").getAsString();
            }
        }
        return null;
    }

    private void showProfile(JsonObject data) {
        view.setRefreshing(false);
        String name = field(data, "name");
        String email = field(data, "email");
        // The phone is a top-level property, not an entry in "fields"; it gets a leading "+" and
        // the row stays hidden when it is absent.
        String phone = data.has("phone") ? "+" + data.get("phone").getAsString() : null;
        // The name row is always shown, with an empty value when the server sends no name; tapping
        // it opens profile editing.
        view.showPassengerField(true, activity.getString(R.string.user_info_name), null, name != null ? name : "", this::editProfile);
        view.showPhoneField(phone != null, activity.getString(R.string.user_info_phone), null, phone, null);
        view.showEmailField(email != null && !email.isEmpty(), activity.getString(R.string.auth_email_title), null, email, this::editProfile);
        // This matches showEmailField's visibility, then makes the email row open editing; the
        // phone row gets no tap action.
        view.showFieldPair(email != null && !email.isEmpty(), phone != null, this::editProfile, null);
        // The company comes from a local cache keyed by the current city's value, and its row
        // hides when the cache has no name.
        String company = TaxiCompanyCache.getInstance().getCompanyName(cityRepository.getCurrentVtm());
        view.showCompanyField(company != null, activity.getString(R.string.user_info_company), null, company, null);
        // Passengers never see the driver row.
        view.showDriverField(false, null, null, null, null);
        File photo = new File(activity.getFilesDir(), PROFILE_PHOTO);
        // The file is decoded on the main thread; a missing or unreadable file gives null, and
        // showAvatar then falls back to the initials.
        Bitmap bitmap = photo.exists() ? BitmapFactory.decodeFile(photo.getAbsolutePath()) : null;
        view.showAvatar(bitmap, name, initials(name), this::editProfile);
    }

    private static String initials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            // Only the first letters of the first two words are kept; for example "ab cd ef" gives
            // "AC". Splitting the trimmed text on whitespace leaves no empty parts, so charAt(0)
            // always has a character.
            if (sb.length() < 2) {
                sb.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return sb.toString();
    }

    private void editProfile() {
        AuthActivity.Companion.startAuth(activity, false, true, null);
    }

    /** Ends the session on the server, then clears everything the device keeps about the client. */
    private void signOut() {
        view.setCommonLoadProgress(true);
        // The token is read on the main thread before the request and goes with the server call.
        String token = configManager.getAuthToken();
        disposables.add(Single.fromCallable(() -> {
                    checked(PaymentApiClient.getApi().logout(token, true));
                    return Boolean.TRUE;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    // Local data is wiped only after the server accepts the logout; on error the
                    // device stays signed in.
                    configManager.clearToken();
                    configManager.clearProfile();
                    clientManager.clearClient();
                    paymentManager.clearAllPaymentOptions();
                    paymentManager.clearCardCacheAll();
                    pushProvider.clearRegistration();
                    appPrefs.clearProfile();
                    OrderManager2.getInstance().clearOrders();
                    new File(activity.getFilesDir(), PROFILE_PHOTO).delete();
                    view.setCommonLoadProgress(false);
                    // The main screen is opened before this activity finishes, so the app goes on
                    // at the main screen.
                    MainActivity.launch2(activity);
                    activity.finish();
                }, error -> {
                    view.setCommonLoadProgress(false);
                    errorLogger.log(error);
                    view.showMessage(activity.getString(R.string.user_info_logout_error));
                }));
    }

    /**
     * A null response or empty body raises an IOException, and so does a body whose "code" is not
     * 0, using "descr" as the message when present. A successful reply gives its "data" object, or
     * an empty object when data is missing or not an object; field then finds no "fields" and
     * returns null.
     */
    private static JsonObject checked(Response<JsonObject> response) throws IOException {
        if (response == null || response.body() == null) {
            throw new IOException("no answer from the server");
        }
        JsonObject body = response.body();
        if (body.get("code").getAsInt() != 0) {
            throw new IOException(body.has("descr") ? body.get("descr").getAsString() : "error");
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
