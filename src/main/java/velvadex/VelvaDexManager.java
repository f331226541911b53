/*
 * Lazily created singleton that holds road-event state: the event types, the latest loaded road
 * events, a pending create request, an enabled flag and a cache-validity flag kept in a
 * VelvaDexCache. The three network calls go through VelvaDexLoader and are wrapped in RxJava
 * sources. The server address and token are read from ConfigManager when each source is built, not
 * when it runs. Results are stored back into the fields by map steps, so the getters see them only
 * after a source has emitted.
 */
package velvadex;

import com.zenrenix.taxophone.provider.road_events_provider.internal.VelvaDexCache;
import com.zenrenix.taxophone.provider.road_events_provider.internal.VelvaDexConverter;
import com.zenrenix.taxophone.provider.road_events_provider.internal.VelvaDexLoader;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import city.CityRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import config.ConfigManager;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

public class VelvaDexManager {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile VelvaDexManager instance;

	private List roadEventTypes;
	private List velvaDex;
	private RoadEventCreateRequest createRequest;

	private final VelvaDexCache cache = new VelvaDexCache();

	private boolean enabled;
	private volatile boolean refreshRequired;

	private VelvaDexManager() {
	}

	public static VelvaDexManager getInstance(){
		if (instance == null) {
			synchronized (VelvaDexManager.class) {
				if (instance == null)
					instance = new VelvaDexManager();
			}
		}
		return instance;
	}

	private Boolean sendCreateRequest(String serverIp, String loginToken) throws IOException {
		return VelvaDexLoader.a(createRequest, serverIp, loginToken);
	}

	/**
	 * Only a true result drops the pending request; on false the request stays set and the value
	 * passes through unchanged.
	 */
	private Boolean clearCreateRequestIfSent(Boolean sent) {
		if (sent) {
			createRequest = null;
		}
		return sent;
	}

	public Single sendCreateRequestAsync() {
		String serverIp = ConfigManager.getInstance().getServerAddress();
		String loginToken = ConfigManager.getInstance().getAuthToken();
		return Single.fromCallable(
				() -> sendCreateRequest(serverIp, loginToken)
		).map(
				this::clearCreateRequestIfSent
		);
	}

	private static List fetchRoadEventTypes(String serverIp, String loginToken) throws IOException {
		return VelvaDexLoader.b(serverIp, loginToken);
	}

	private List setRoadEventTypes(List roadEventTypes) {
		this.roadEventTypes = roadEventTypes;
		return roadEventTypes;
	}

	public Single loadRoadEventTypesAsync() {
		String serverIp = ConfigManager.getInstance().getServerAddress();
		String loginToken = ConfigManager.getInstance().getAuthToken();

		// Types are fetched only while none are stored; after a successful load, every call
		// returns the stored list without a request. A call made while a fetch is still running
		// starts another fetch.
		if (roadEventTypes == null)
			return Single.fromCallable(
					() -> fetchRoadEventTypes(serverIp, loginToken)
			).map(
					this::setRoadEventTypes
			);
		else
			return Single.just(roadEventTypes);
	}

	private static List fetchVelvaDex(String serverIp, String loginToken, Long timestamp) throws IOException {
		return VelvaDexLoader.c(serverIp, loginToken);
	}

	private List setVelvaDex(List velvaDex) {
		// The field keeps the converted list, while the stream emits the raw list it received.
		this.velvaDex = VelvaDexConverter.b(velvaDex);
		refreshRequired = true;
		return velvaDex;
	}

	/** Road events were loaded since the map last drew them: its markers must be redrawn. */
	public boolean isRefreshRequired() {
		return refreshRequired;
	}

	public void setRefreshRequired(boolean refreshRequired) {
		this.refreshRequired = refreshRequired;
	}

	public Flowable pollVelvaDex() {
		String serverIp = ConfigManager.getInstance().getServerAddress();
		String loginToken = ConfigManager.getInstance().getAuthToken();

		// The first fetch runs at once and then every 10 seconds while subscribed; each result
		// replaces the stored road events and raises the refresh flag.
		return Flowable.interval(0L, 10L, TimeUnit.SECONDS)
				.map(i -> fetchVelvaDex(serverIp, loginToken, i))
				.map(this::setVelvaDex);
	}

	public boolean isCacheValid() {
		return cache.a();
	}

	public void setCacheValid(boolean valid) {
		cache.setValid(valid);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public List getVelvaDex() {
		// Before the first poll result this returns a new empty list, so callers need no null
		// check.
		return velvaDex != null ? velvaDex : new ArrayList();
	}

	public RoadEventCreateRequest getCreateRequest() {
		return createRequest;
	}

	public RoadEventType findRoadEventType(long id) {
		// Linear search by id; returns null when types are not loaded or no id matches.
		if (roadEventTypes != null)
			for (RoadEventType type : (List<RoadEventType>) roadEventTypes)
				if (type.getId() == id)
					return type;
		return null;
	}

	/**
	 * Unlike getVelvaDex, this returns null before the types are loaded.
	 */
	public List getRoadEventTypes() {
		return roadEventTypes;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setCreateRequest(RoadEventCreateRequest createRequest) {
		this.createRequest = createRequest;
	}
}
