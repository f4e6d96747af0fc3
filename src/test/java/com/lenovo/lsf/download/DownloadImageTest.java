/*
 * Checks that DownloadImage fetches an image URL on another thread, saves it on external storage
 * under the name given in the URL's name parameter, and that checkfileExit then reports that path
 * for the same URL.
 */
package com.lenovo.lsf.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.FileServer;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageTest {

    @Test
    public void getDownImageSavesTheImageUnderItsCachePath() throws Exception {
        Host.up();
        // Gives both storages the same ample room that FileDownloaderTest uses, so space does not
        // stop the save.
        Host.storage(64, 64);
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://pay.payment.example/static/image?name=lepay_bg.png";
        final DownloadImage images = new DownloadImage(app);
        images.getDownImage(url);
        // returnpath is set from the download thread, so the test polls until it appears.
        assertTrue(Host.until(() -> images.returnpath != null));

        File saved = new File(Environment.getExternalStorageDirectory(), "lepay_bg.png");
        assertEquals(saved.getPath(), images.checkfileExit(url, app));
        assertArrayEquals(FileServer.files.get("lepay_bg.png"), Files.readAllBytes(saved.toPath()));
        // Decoding the file shows that the saved bytes form a valid image 16 pixels wide.
        assertEquals(16, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }
}
