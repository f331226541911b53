package guidesdata;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The steps of the app's guide (the intro shown on first start or from the menu): each step's
 * title, description and picture, from the app's resources in the current language. A picture is
 * taken from the app's assets ("guides/<file name>") when it is bundled there, else from its
 * address.
 */
public final class GuidesProvider {

    private static final String ASSET_DIR = "guides/";
    private static final String ASSET_URI = "file:///android_asset/";

    private static volatile GuidesProvider instance;

    private volatile List<Guide> guides = Collections.emptyList();

    /** One step of the guide. */
    public static final class Guide {
        private final String title;
        private final String description;
        private final String stepText;
        private final String imageUrl;

        Guide(String title, String description, String stepText, String imageUrl) {
            this.title = title;
            this.description = description;
            this.stepText = stepText;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /** "2 of 5". */
        public String getStepText() {
            return stepText;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private GuidesProvider() {
        refresh();
    }

    public static GuidesProvider getInstance() {
        if (instance == null) {
            synchronized (GuidesProvider.class) {
                if (instance == null) {
                    instance = new GuidesProvider();
                }
            }
        }
        return instance;
    }

    /** Reads the steps again (after a language change). */
    public void refresh() {
        Context context = TaxophoneApplication.getContext();
        Resources res = context.getResources();
        String[] titles = res.getStringArray(R.array.guide_titles);
        String[] descriptions = res.getStringArray(R.array.guide_descriptions);
        String[] images = res.getStringArray(R.array.guide_images);
        int count = Math.min(titles.length, Math.min(descriptions.length, images.length));
        List<Guide> steps = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            steps.add(new Guide(titles[i], descriptions[i],
                    context.getString(R.string.guides_step_format, i + 1, count), images[i]));
        }
        guides = Collections.unmodifiableList(steps);
    }

    public List<Guide> getGuides() {
        return guides;
    }

    /** The step at the position, or null outside the guide. */
    @Nullable
    public Guide getGuide(int position) {
        List<Guide> steps = guides;
        return position >= 0 && position < steps.size() ? steps.get(position) : null;
    }

    /** The last part of the address: "https://host/guides/step1.png" gives "step1.png". */
    public String getFileName(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Where the picture of the address is bundled in the assets. */
    public String getLocalPath(String url) {
        return ASSET_DIR + getFileName(url);
    }

    public String toUri(String localPath) {
        return ASSET_URI + localPath;
    }

    public boolean existsInAssets(String localPath, AssetManager assets) {
        if (localPath == null || assets == null || localPath.equals(ASSET_DIR)) {
            return false;
        }
        try (InputStream ignored = assets.open(localPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
