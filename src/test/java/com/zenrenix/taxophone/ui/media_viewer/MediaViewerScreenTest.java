/*
 * Seeds two images into the media store and opens the picker. It selects one image and checks that
 * PhotoSelection keeps exactly the first image that its own listing returns.
 */
package com.zenrenix.taxophone.ui.media_viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import harness.AppDriver;
import photos.PhotoSelection;

/** The image picker: the device's images listed, one picked and kept for the feedback. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerScreenTest {
    /**
     * PhotoSelection is a shared singleton, so the selection is cleared after each test.
     */
    @After
    public void clear() {
        PhotoSelection.getInstance().clear();
    }

    /** An image the device's media store lists. */
    private static void image(String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void picksAnImage() throws Exception {
        image("first.png");
        image("second.png");
        // Permission to read images is granted before listing, so the device's images can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The list the test loads itself becomes the reference order for the picker's choice.
        List<String> onDevice = PhotoSelection.getInstance().observeImages().blockingGet();

        AppDriver driver = new AppDriver();
        driver.start(MediaViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(), MediaViewerActivity.class));
        driver.wait(1000);
        // Checks the first image, then confirms the choice with the action button.
        driver.step("tap:media_check");
        driver.wait(300);
        driver.step("tap:action");
        driver.wait(300);
        // The selection must be exactly the first listed image, as a one-element list.
        driver.waitFor(() -> !onDevice.isEmpty() && Arrays.asList(onDevice.get(0)).equals(PhotoSelection.getInstance().getSelectedImages()), 15000);
        assertEquals(2, onDevice.size());
        assertEquals(Arrays.asList(onDevice.get(0)), PhotoSelection.getInstance().getSelectedImages());
    }
}
