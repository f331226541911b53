package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Writes the copyright notice of the map's tile source in the lower left corner of the map, as the
 * tiles' licence asks.
 */
public class CopyrightOverlay extends Overlay {

    private static final float TEXT_SIZE_SP = 10f;
    private static final float MARGIN_DP = 4f;

    private final MapTileProviderBase tileProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float margin;

    public CopyrightOverlay(MapTileProviderBase tileProvider, Context context) {
        super();
        this.tileProvider = tileProvider;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // The size is in sp, so it follows the user's font scale: 10sp at a scaledDensity of 3.0
        // gives 30px.
        paint.setTextSize(TEXT_SIZE_SP * scaledDensity);
        paint.setColor(Color.DKGRAY);
        // The margin is in dp and ignores the font scale: 4dp at a density of 2.0 gives 8px.
        margin = MARGIN_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || !isEnabled()) {
            return;
        }
        ITileSource source = tileProvider.getTileSource();
        String notice = source != null ? source.getCopyrightNotice() : null;
        if (TextUtils.isEmpty(notice)) {
            return;
        }
        canvas.save();
        // This cancels the map's zoom scaling and rotation, so the text stays upright in its
        // corner. save and restore keep that matrix from reaching later drawing.
        canvas.concat(mapView.getProjection().getInvertedScaleRotateCanvasMatrix());
        // The y argument is the text's baseline, so descenders reach into the bottom margin.
        canvas.drawText(notice, margin, mapView.getHeight() - margin, paint);
        canvas.restore();
    }
}
