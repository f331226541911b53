package files;

import androidx.core.util.Pair;

/**
 * A file picked for upload as the file list shows it: {@code first} is the title shown (the file's
 * name), {@code second} the file's path.
 */
public class LoadResult extends Pair<String, String> {

    public LoadResult(String title, String path) {
        super(title, path);
    }
}
