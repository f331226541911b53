/*
 * Supplies the Google map's tile overlay from one tile server and keeps each tile as a file under
 * the app's cache directory. getTile downloads a tile only when its file is missing or past the
 * lifetime, and then reads the image bytes from that file. clearTileCache walks the same folder
 * tree without a provider instance.
 */
package com.zenrenix.taxophone.provider.cacheable_tile_provider;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Completable;
import logging.ErrorLogger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Map tiles of one tile server ("osm", "gis" or "custom"; the address templates are in the
 * settings) for the Google map's tile overlay. Each tile is downloaded once and kept in the app's
 * cache for {@link #TILE_LIFETIME_MS}; {@link #clearTileCache()} drops the outdated ones.
 */
public class CacheableTileProvider implements TileProvider {
    /**
     * This lifetime decides both when getTile downloads a tile again and which files
     * clearTileCache deletes.
     */
    public static final long TILE_LIFETIME_MS = TimeUnit.DAYS.toMillis(7);
    private static final String CACHE_DIR = "map_tiles";

    /**
     * One client serves all providers and tiles, so they share one connection pool. A tile call
     * waits at most 10 s to connect and 20 s between reads.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private final String source;
    private final int width;
    private final int height;
    private final String urlTemplate;

    /**
     * Every Tile gets width and height unchanged, and the URL template is looked up only once,
     * here.
     */
    public CacheableTileProvider(String source, int width, int height) {
        this.source = source;
        this.width = width;
        this.height = height;
        this.urlTemplate = urlTemplate(TaxophoneApplication.getContext(), source);
    }

    private static String urlTemplate(Context context, String source) {
        switch (source) {
            case "osm":
                return context.getString(R.string.tile_url_osm);
            case "gis":
                return context.getString(R.string.tile_url_gis);
            // Any source other than "osm" or "gis" uses the custom template.
            default:
                return context.getString(R.string.tile_url_custom);
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (urlTemplate == null || urlTemplate.isEmpty()) {
            return NO_TILE;
        }
        File file = tileFile(x, y, zoom);
        try {
            // For example, a file last written eight days ago is past the seven-day lifetime and
            // is fetched again, while one written yesterday is read as it is.
            if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > TILE_LIFETIME_MS) {
                // The template receives zoom, x and y in that order, and Locale.US keeps the
                // numbers in ASCII digits.
                if (!download(String.format(java.util.Locale.US, urlTemplate, zoom, x, y), file)) {
                    // When the server has no tile or answers with an error, the outdated copy is
                    // still shown if there is one; otherwise the map is told there is no tile
                    // here.
                    return file.isFile() ? new Tile(width, height, readAll(file)) : NO_TILE;
                }
            }
            return new Tile(width, height, readAll(file));
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    private File tileFile(int x, int y, int zoom) {
        // For example, source "osm", zoom 12, x 2400 and y 1300 give
        // map_tiles/osm/12/2400/1300.tile, so different sources never share files.
        return new File(cacheRoot(), source + File.separator + zoom + File.separator + x + File.separator + y + ".tile");
    }

    private static File cacheRoot() {
        return new File(TaxophoneApplication.getContext().getCacheDir(), CACHE_DIR);
    }

    /** False when the server has no such tile. */
    private static boolean download(String url, File target) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = HTTP.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return false;
            }
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // The download goes to a side file that is then renamed, so a half-written download is
            // never read as a tile. An interrupted copy leaves only the ".part" file behind.
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!partial.renameTo(target)) {
                throw new IOException("cannot store " + target);
            }
            return true;
        }
    }

    private static byte[] readAll(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** Deletes the tiles older than their lifetime (and emptied folders) from the cache. */
    public static Completable clearTileCache() {
        // The cut-off time is taken when the Completable runs, not when it is created, and the
        // work runs on the thread that subscribes.
        return Completable.fromAction(() -> deleteOutdated(cacheRoot(), System.currentTimeMillis() - TILE_LIFETIME_MS));
    }

    private static void deleteOutdated(File dir, long oldest) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Any file older than the cut-off is deleted, including a leftover ".part" file. A failed
        // deletion is only logged, and the walk goes on.
        for (File child : children) {
            if (child.isDirectory()) {
                // Children are handled first, so a folder that this pass empties can be deleted in
                // the same pass.
                deleteOutdated(child, oldest);
                String[] left = child.list();
                if (left != null && left.length == 0 && !child.delete()) {
                    ErrorLogger.getInstance().log(CacheableTileProvider.class, "Tiles", "cannot delete " + child);
                }
            } else if (child.lastModified() < oldest && !child.delete()) {
                ErrorLogger.getInstance().log(CacheableTileProvider.class, "Tiles", "cannot delete " + child);
            }
        }
    }
}
