package tilesource;

import androidx.annotation.Nullable;

/**
 * Where the map tiles come from: a URL template with {z}, {x} and {y} in it, and the zoom levels
 * the server has.
 */
public class TileSourceConfig {

    private final String name;
    private final String urlTemplate;
    private final int minZoom;
    private final int maxZoom;

    public TileSourceConfig(String name, String urlTemplate, int minZoom, int maxZoom) {
        this.name = name;
        this.urlTemplate = urlTemplate;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public String getName() {
        return name;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /** The URL of one tile. */
    public String getTileUrl(int zoom, int x, int y) {
        return urlTemplate.replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
    }

    /** The notice the tiles' licence asks to show on the map; null when none is known. */
    @Nullable
    public String getCopyrightNotice() {
        return urlTemplate != null && urlTemplate.contains("openstreetmap.org")
                ? "© OpenStreetMap contributors" : null;
    }
}
