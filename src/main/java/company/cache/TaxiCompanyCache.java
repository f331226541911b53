/*
 * Keeps taxi company records per VTM in a TaxiCompanyStorage. getPhone, getCompanyName and
 * getCompanyEmail read stored entries, while loadCompany either reuses a stored entry or fetches
 * one with TaxiCompanyLoader and saves it. Entries are saved with a CacheDataType: NETWORK_VALID
 * after a network load, CACHE_CHECKED when a stored entry is reused, or whatever setCacheType is
 * given later. Formatting and address checks go to TaxiCompanyInfoFormatter, defaults come from
 * TaxiCompanyDefaults, and page loads go through the shared PushProvider.
 */
package company.cache;

import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData.CacheDataType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import push.PushProvider;
import companyinfo.TaxiCompanyDefaults;
import companyinfo.TaxiCompanyInfoFormatter;
import companyinfo.TaxiCompanyLoader;
import companyinfo.TaxiCompanyStorage;

import city.CityRepository;

import java.io.IOException;

import config.ConfigManager;

import io.reactivex.rxjava3.processors.BehaviorProcessor;

import api.PaymentApiClient;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

public class TaxiCompanyCache {

	private static TaxiCompanyCache instance;
	private final PushProvider pageLoader;
	private final TaxiCompanyStorage cache;
	private final BehaviorProcessor observable;
	private final TaxiCompanyInfoFormatter companyHelper;

	/**
	 * Creates the instance lazily on first call; the second null check inside the lock keeps two
	 * threads that both saw null from each creating one.
	 */
	public static TaxiCompanyCache getInstance() {
		if (instance == null) {
			synchronized (TaxiCompanyCache.class) {
				if (instance == null) {
					instance = new TaxiCompanyCache();
				}
			}
		}
		return instance;
	}

	public TaxiCompanyCache() {
		pageLoader = PushProvider.getInstance();
		cache = new TaxiCompanyStorage();
		// Taken from the storage once, so getObservable always returns the processor belonging to
		// this instance's own storage.
		observable = cache.getObservable();
		companyHelper = new TaxiCompanyInfoFormatter();
	}

	private void fetchPage(int pageIndex) throws IOException {
		pageLoader.load(pageIndex);
	}

	/**
	 * Blocking call that throws IOException on failure; loadCompany wraps it in fromCallable so
	 * the exception becomes the Single's error.
	 */
	private static TaxiCompanyTimestamped loadFromNetwork(final String vtmKey) throws IOException {
		return TaxiCompanyLoader.load(vtmKey);
	}

	/**
	 * Marks the item NETWORK_VALID and binds vtmKey before saving, so the stored entry carries
	 * both.
	 */
	private TaxiCompanyTimestamped markAndStore(final String vtmKey, final TaxiCompanyTimestamped item) {
		item.setCacheType(CacheDataType.NETWORK_VALID);
		TaxiCompanyStorage.bindKey(item, vtmKey);
		cache.save(item);
		return item;
	}

	/**
	 * True when nothing is cached or the cached timestamp differs from the one the VTM reports,
	 * e.g. cached 100 against VTM 120 is outdated. selectedVtm must be non-null whenever info is
	 * non-null.
	 */
	public static boolean isOutdated(final TaxiCompanyTimestamped info, final VtmInfo selectedVtm) {
		return info == null || info.getTimestamp() != selectedVtm.getTaxiInfoTimestamp();
	}

	/**
	 * All three must hold: a current city is set, config is enabled, and vtmKey is non-empty.
	 */
	public boolean canRequest(final String vtmKey) {
		return CityRepository.getInstance().getCurrentCity() != null
				&& ConfigManager.getInstance().isTaxiCompaniesEnabled()
				&& !TextUtils.isEmpty(vtmKey);
	}

	public Completable createPageRequest(final int pageIndex) {
		// Nothing loads until the Completable is subscribed; each subscription calls load again,
		// and an IOException becomes the Completable's error.
		return Completable.fromAction(() -> fetchPage(pageIndex));
	}

	public String getDefaultText() {
		return TaxiCompanyDefaults.getDefaultText();
	}

	public ChatsLinks getChatsLinks() {
		return companyHelper.toChatsLinks(TaxiCompanyDefaults.getChatsData());
	}

	public String getPhone(final VtmInfo vtmInfo) {
		if (vtmInfo == null) {
			return null;
		}

		final TaxiCompanyTimestamped result = findCompany(vtmInfo);
		if (result == null) {
			return null;
		}
		final String key = getOfficePhoneLabel();
		return companyHelper.getPhone(result, key);
	}

	public String getOfficePhoneLabel() {
		return TaxophoneApplication.instance().getString(R.string.taxi_office_phone);
	}

	public String getCompanyName(final VtmInfo vtmInfo) {
		if (vtmInfo == null) {
			return null;
		}

		final TaxiCompanyTimestamped result = findCompany(vtmInfo);
		if (result == null) {
			return null;
		}
		return companyHelper.getName(result);
	}

	public String getCompanyEmail(final VtmInfo vtmInfo) {
		if (vtmInfo == null) {
			return null;
		}
		// Unlike getPhone and getName, this reads the TaxiCompany inside the entry directly; a
		// null VTM, entry or company each yields null.
		final TaxiCompanyTimestamped taxiCompanyInfo = cache.find(vtmInfo);
		if (taxiCompanyInfo == null) {
			return null;
		}
		final TaxiCompany data = taxiCompanyInfo.getTaxiCompany();
		if (data == null) {
			return null;
		}
		return data.getEmail();
	}

	public TaxiCompanyTimestamped findCompany(final VtmInfo vtm) {
		return cache.find(vtm);
	}

	public BehaviorProcessor getObservable() {
		return observable;
	}

	public boolean checkAddress(
			final AddressBeforeCreating address,
			final CityInfo cityInfo,
			final MapGeoPosition position,
			final int cityType) {

		return companyHelper.checkAddress(address, cityInfo, position, cityType);
	}

	/**
	 * When the payment client's cache is enabled and an entry stored for vtmKey exists, it is re-marked
	 * CACHE_CHECKED and saved. It is then returned without a network load.
	 */
	public Single loadCompany(String vtmKey) {
		ErrorLogger.getInstance().log(TaxiCompanyCache.class, "LOADING", "I started");
		if (PaymentApiClient.getInstance().isCacheEnabled()) {
			final VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
			// A stored entry is reused only when vtmKey matches the current VTM's key; with no
			// current VTM or a different key the method loads from the network even while caching
			// is enabled.
			final TaxiCompanyTimestamped infoData = vtm != null && TextUtils.equals(vtmKey, vtm.getKey()) ? cache.find(vtm) : null;
			if (infoData != null) {
				infoData.setCacheType(CacheDataType.CACHE_CHECKED);
				cache.save(infoData);
				return Single.just(infoData);
			}
		}

		// Deferred until subscription; a failed load ends the Single with the IOException and
		// stores nothing, while a successful one is marked and saved by markAndStore before it is
		// emitted.
		return Single.fromCallable(() -> loadFromNetwork(vtmKey))
				.map(taximeterInfo -> markAndStore(vtmKey, taximeterInfo));
	}

	public boolean hasCompanyInfo() {
		return TaxiCompanyDefaults.hasCompanyInfo();
	}

	public void setCacheType(final CacheDataType cacheDataType, VtmInfo vtm) {
		// vtm must already have a stored entry: a null result from findCompany makes the next line
		// throw NullPointerException.
		TaxiCompanyTimestamped result = findCompany(vtm);
		result.setCacheType(cacheDataType);
		cache.save(result);
	}
}
