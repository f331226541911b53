package photos;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Single;

/**
 * The photos the user picked to attach to an order's feedback, kept for the whole app: the paths
 * of the picked images and, paired with them by index, the names shown for them ("stubs"). Also
 * reads the device's images for the picker and turns photos into bitmaps.
 */
public class PhotoSelection {

    private static PhotoSelection instance;

    private final ArrayList<String> selectedImages = new ArrayList<>();
    private final ArrayList<String> selectedImagesStubs = new ArrayList<>();

    private PhotoSelection() {
    }

    public static synchronized PhotoSelection getInstance() {
        if (instance == null) {
            instance = new PhotoSelection();
        }
        return instance;
    }

    /** Paths of the picked images (the live list). */
    public ArrayList<String> getSelectedImages() {
        return selectedImages;
    }

    /** Names shown for the picked images, one per picked image, same order. */
    public ArrayList<String> getSelectedImagesStubs() {
        return selectedImagesStubs;
    }

    /** Replaces the picked images (null picks none); their names are the files' names. */
    public void setSelectedImages(@Nullable List<String> images) {
        // The list given may be the live list itself.
        List<String> source = images != null ? new ArrayList<>(images) : new ArrayList<>();
        selectedImages.clear();
        selectedImagesStubs.clear();
        for (String path : source) {
            if (TextUtils.isEmpty(path)) continue;
            selectedImages.add(path);
            selectedImagesStubs.add(new File(path).getName());
        }
    }

    /** Drops the picked image at index (and its name); an index out of range changes nothing. */
    public void removeImage(int index) {
        if (index >= 0 && index < selectedImages.size()) {
            selectedImages.remove(index);
            if (index < selectedImagesStubs.size()) {
                selectedImagesStubs.remove(index);
            }
        }
    }

    /** Forgets the names shown for the picked images, keeping the images. */
    public void clearStubs() {
        selectedImagesStubs.clear();
    }

    /** Forgets the picked images and their names. */
    public void clear() {
        selectedImages.clear();
        selectedImagesStubs.clear();
    }

    /**
     * Paths of the images on the device, newest first, read from the media store when subscribed.
     * Needs the permission to read images.
     */
    public Single<ArrayList<String>> observeImages() {
        return Single.fromCallable(() -> {
            ArrayList<String> images = new ArrayList<>();
            ContentResolver resolver = TaxophoneApplication.instance().getContentResolver();
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                if (cursor != null) {
                    int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(column);
                        if (!TextUtils.isEmpty(path)) {
                            images.add(path);
                        }
                    }
                }
            }
            return images;
        });
    }

    /**
     * The picture of a photo as the server sends it (Base64-encoded image data) or of an image file
     * (a path). Null when there is no photo or it cannot be decoded.
     */
    @Nullable
    public Bitmap loadBitmap(@Nullable String photo) {
        if (TextUtils.isEmpty(photo)) {
            return null;
        }
        File file = new File(photo);
        if (file.isFile()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        try {
            byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
