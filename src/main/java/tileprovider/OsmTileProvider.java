package tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

import tilesource.TileSourceConfig;

/**
 * osmdroid's tile provider (memory and file cache, then the network) for the tile server a
 * {@link TileSourceConfig} names.
 */
public class OsmTileProvider extends MapTileProviderBasic {

    public OsmTileProvider(Context context, TileSourceConfig config) {
        super(context, new TemplateTileSource(config));
    }

    /** A tile source that builds each tile's URL from the config's template. */
    static class TemplateTileSource extends OnlineTileSourceBase {

        private static final int TILE_SIZE_PIXELS = 256;

        private final TileSourceConfig config;

        TemplateTileSource(TileSourceConfig config) {
            super(config.getName(), config.getMinZoom(), config.getMaxZoom(), TILE_SIZE_PIXELS, ".png",
                    new String[]{config.getUrlTemplate()}, config.getCopyrightNotice());
            this.config = config;
        }

        @Override
        public String getTileURLString(long pMapTileIndex) {
            return config.getTileUrl(MapTileIndex.getZoom(pMapTileIndex), MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex));
        }
    }
}
