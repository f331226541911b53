package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.ErrorLogger;

/**
 * Objects and photos kept as files in the app's cache folder ("order_cache"). An object is
 * written as JSON under its key; an index (key -> class) lets {@link #read} bring it back as the
 * class it was written as.
 */
public class FileCache {

    private static final String DIR = "order_cache";
    private static final String INDEX = "order_cache_index";

    private final Gson gson = new Gson();

    private Context context() {
        return TaxophoneApplication.getContext();
    }

    private File dir() {
        File dir = new File(context().getCacheDir(), DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private SharedPreferences index() {
        return context().getSharedPreferences(INDEX, Context.MODE_PRIVATE);
    }

    private File objectFile(String key) {
        return new File(dir(), key + ".json");
    }

    /** Writes the object under the key, replacing what the key held. */
    public synchronized void write(Object object, String key) {
        if (object == null || key == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(objectFile(key))) {
            out.write(gson.toJson(object).getBytes(StandardCharsets.UTF_8));
            index().edit().putString(key, object.getClass().getName()).apply();
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    /** The object kept under the key, as the class it was written as; null when there is none. */
    @Nullable
    public synchronized Object read(String key) {
        String className = index().getString(key, null);
        if (className == null) {
            return null;
        }
        try {
            return readAs(key, Class.forName(className));
        } catch (ClassNotFoundException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    /** The crew kept under the key, or null. */
    @Nullable
    public synchronized CrewInfo readCrew(String key) {
        return readAs(key, CrewInfo.class);
    }

    private <T> T readAs(String key, Class<T> type) {
        File file = objectFile(key);
        if (!file.exists()) {
            return null;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return gson.fromJson(json, type);
        } catch (IOException | JsonParseException e) {
            ErrorLogger.getInstance().log(e);
            return null;
        }
    }

    /** Deletes what the key held; true when there was something to delete. */
    public synchronized boolean remove(String key) {
        boolean indexed = index().contains(key);
        index().edit().remove(key).apply();
        File file = objectFile(key);
        boolean deleted = file.exists() && file.delete();
        return indexed || deleted;
    }

    /** The path of the named file in the cache, or null when it isn't there. */
    @Nullable
    public String getFilePath(String fileName) {
        File file = new File(dir(), fileName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** Saves the bitmap as a PNG file of that name; its path, or null when it couldn't be written. */
    @Nullable
    public synchronized String saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(dir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e);
        }
        file.delete();
        return null;
    }

    /** Deletes every file of the cache and its index. */
    public synchronized void clear() {
        File[] files = dir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        clearIndex();
    }

    /** Forgets which keys are held (files stay until cleared). */
    public synchronized void clearIndex() {
        index().edit().clear().apply();
    }
}
