package bundleviews;

import android.content.Context;
import android.view.LayoutInflater;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.ui.base.OverscrollDisabledLayout;

/**
 * Stand-in for the crews of the bundle's orders while the bundle is loading (and after it ended):
 * the status line, the crew's photo and its name and car lines as pulsing placeholders.
 */
public class CrewView extends OverscrollDisabledLayout {

    public CrewView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_crew_placeholder, this, true);
    }

    @Override
    protected void onContentReady() {
        int[] placeholders = {
                R.id.crew_placeholder_status,
                R.id.crew_placeholder_photo,
                R.id.crew_placeholder_name,
                R.id.crew_placeholder_car
        };
        for (int id : placeholders) {
            AnimationUtils.animatePlaceholder(getContext(),
                    AnimationUtils.preparePlaceholder(findViewById(id)), R.color.placeholder_color);
        }
    }
}
