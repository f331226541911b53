package mapdata;

import android.content.Context;
import android.preference.PreferenceManager;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import java.io.File;

import com.zenrenix.taxophone.TaxophoneApplication;

import io.reactivex.rxjava3.core.Completable;

/**
 * Readies the map engine before the first map shows: the osmdroid settings are read from the
 * app's preferences, requests carry the app's id, and tiles are kept in the app's own storage.
 */
public final class MapDataProvider {
    private static final MapDataProvider INSTANCE = new MapDataProvider();

    private volatile boolean prepared;

    private MapDataProvider() {
    }

    public static MapDataProvider getInstance() {
        return INSTANCE;
    }

    /** Does the set-up once; later calls complete at once. */
    public Completable preload() {
        return Completable.fromAction(() -> {
            synchronized (this) {
                if (prepared) {
                    return;
                }
                Context context = TaxophoneApplication.getContext();
                IConfigurationProvider configuration = Configuration.getInstance();
                configuration.load(context, PreferenceManager.getDefaultSharedPreferences(context));
                configuration.setUserAgentValue(context.getPackageName());
                File base = new File(context.getFilesDir(), "osmdroid");
                File tiles = new File(context.getCacheDir(), "osmdroid_tiles");
                if (!base.isDirectory() && !base.mkdirs()) {
                    throw new IllegalStateException("cannot create " + base);
                }
                if (!tiles.isDirectory() && !tiles.mkdirs()) {
                    throw new IllegalStateException("cannot create " + tiles);
                }
                configuration.setOsmdroidBasePath(base);
                configuration.setOsmdroidTileCache(tiles);
                prepared = true;
            }
        });
    }
}
