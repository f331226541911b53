/*
 * Holds the shared steps for building a map view. createAndConfigureMap creates the view that
 * matches the map type from DefaultGeoPoint, lets the subclass configure it, calls
 * setupMapCallbacks on it and returns it. The view lives in the package-visible mapView field,
 * which subclasses read in configureMap. The field is null when no map can be shown, so callers
 * must handle a null result.
 */
package ixmedex;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.map.maps.CustomTileMapView;
import com.zenrenix.taxophone.view.view.map.maps.DoubleGisVectorView;
import com.zenrenix.taxophone.view.view.map.maps.GisTileMapView;
import com.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import com.zenrenix.taxophone.view.view.map.maps.OrderMapBase;
import com.zenrenix.taxophone.view.view.map.maps.OsmDefaultMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmOverlayMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmTileMapView;
import com.zenrenix.taxophone.view.view.map.maps.YandexMapView;

import logging.ErrorLogger;

import geo.DefaultGeoPoint;

import java.util.Arrays;

/*Класс, содержащий общую логику для настройки карт*/
public abstract class MapControllerBase {

	/*Карты*/
	OrderMapBase mapView;

	/*Проверка на наличие gis-ключа для отображения карт gis*/
	private boolean hasDoubleGisAssets() {
		// Only the top level of the assets folder is listed; an empty or missing listing counts as
		// no key, and so does any error while listing, which is logged.
		AssetManager assetManager = TaxophoneApplication.getApplication().getResources().getAssets();
		if (assetManager == null) {
			return false;
		}
		try {
			String[] files = assetManager.list("");
			if (files == null || files.length == 0) {
				return false;
			}
			return Arrays.asList(files).contains("dgissdk.key");
		} catch (Throwable t) {
			ErrorLogger.getInstance().log(t);
			return false;
		}
	}

	private void destroyMap() {
		if (mapView != null) {
			mapView.setupMapCallbacks();
		}
	}

	/*Создание карты в соответсвии с выбранной в настройках версии*/
	private void createMap(Context context) {
		DefaultGeoPoint.MapType type = DefaultGeoPoint.getInstance().getMapType();
		// DOUBLE_GIS_VECTOR needs the key asset; without it, as with a disabled CUSTOM map,
		// mapView is cleared and no view is built.
		if (type == DefaultGeoPoint.MapType.DOUBLE_GIS_VECTOR && !hasDoubleGisAssets()) {
			mapView = null;
			return;
		}
		// The new-map flag only chooses between two view classes for OSM, CUSTOM and DOUBLE_GIS;
		// the other types ignore it.
		boolean newMap = DefaultGeoPoint.getInstance().isNewMapEnabled();
		if (type == DefaultGeoPoint.MapType.CUSTOM && DefaultGeoPoint.getInstance().isCustomMapDisabled()) {
			mapView = null;
			return;
		}
		switch (type) {
			case NONE:
				mapView = null;
				break;
			case YANDEX:
				mapView = new YandexMapView(context);
				break;
			case OSM:
				if (newMap) mapView = new OsmMapView(context);
				else mapView = new OsmTileMapView(context);
				break;
			case CUSTOM:
				if (newMap) mapView = new OsmDefaultMapView(context);
				else mapView = new CustomTileMapView(context);
				break;
			case GOOGLE:
			case GOOGLE_SATELLITE:
				mapView = new GoogleMapView(context);
				break;
			case DOUBLE_GIS:
				if (newMap) mapView = new OsmOverlayMapView(context);
				else mapView = new GisTileMapView(context);
				break;
			case DOUBLE_GIS_VECTOR:
				mapView = new DoubleGisVectorView(context);
				break;
		}
		// GOOGLE and GOOGLE_SATELLITE share GoogleMapView, so the type passed here is what tells
		// the two apart.
		if (mapView != null) {
			mapView.setMapType(type);
		}
	}

	/*Настройка карт в дочерних классах*/
	protected abstract void configureMap(OrderMapBase.MapListener mapListener);

	/**
	 * Создает и конфигурирует карту
	 */
	public OrderMapBase createAndConfigureMap(Context context, OrderMapBase.MapListener mapListener) {
		createMap(context);
		configureMap(mapListener);
		destroyMap();
		return mapView;
	}
}
