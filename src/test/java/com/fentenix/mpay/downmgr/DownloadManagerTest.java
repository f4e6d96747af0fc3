package com.fentenix.mpay.downmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fentenix.mpay.loader.PayPluginManager;
import com.fentenix.mpay.secmgr.EncryptKeyManager;
import com.fentenix.mpay.tools.PathConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static final String ZIP = "http://pay.vendor.example:6898/plugin/fentenix_2.0_0.zip";

    @Test
    public void splitMakesOneRangeAndResumeKeepsTheSavedPartOrRefusesABadMd5() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PayPluginManager.getInstance().context = app;
        // Without this, task rows from an earlier test would be found for the same path.
        DatabaseHelper.removeDatabase(app);
        byte[] zip = Files.readAllBytes(UpdateServer.ZIP.toPath());
        String md5 = EncryptKeyManager.getFileMd5(UpdateServer.ZIP);
        // The same URL twice joined with '&'; the first assertions show it still yields a single
        // task.
        String path = ZIP + "&" + ZIP;
        File tmp = new File(PathConfig.baseDir + ".lenove_pay/fentenix/fentenix_2.0_0.zip.tmp");
        tmp.getParentFile().mkdirs();
        // No leftover file, so the zeros case below sees a freshly sized one.
        tmp.delete();
        int half = zip.length / 2;

        new FileDownloader(path, tmp.getPath(), app).splitTasks(zip.length);
        DownloadDao dao = new DownloadDao(app);
        List<DownloadTask> tasks = dao.getTasks(path);
        assertEquals(1, tasks.size());
        // End positions are inclusive: a 1000-byte zip gives one task ending at 999, and the file
        // is sized to the full 1000.
        assertEquals(zip.length - 1, tasks.get(0).getEndPos());
        assertEquals(zip.length, tmp.length());

        // half of it on record, but what lies there is zeros: the resumed file fails its MD5
        dao.updateProgress(0, half, path);
        // Half is on record while the file holds only zeros, so the resume keeps them and the
        // result fails its MD5. That gives code 1010 and no version in the stored info.
        dao.close();
        assertEquals(1010, DownloadManager.getInstance().startDownload(app, path, zip.length, md5, 0));
        assertEquals("", DownloadManager.loadInfo(0).version);

        halfDone(app, path, tmp, zip);
        // Same task with the real first half written: the resume adds the rest, returns 0, stores
        // version 2.0 and leaves bytes equal to the zip.
        assertEquals(0, DownloadManager.getInstance().startDownload(app, path, zip.length, md5, 0));
        DownloadInfo info = DownloadManager.loadInfo(0);
        assertEquals("2.0", info.version);
        assertArrayEquals(zip, Files.readAllBytes(new File(info.filePath).toPath()));
    }

    @Test
    public void resumeFromAServerThatIgnoresTheRangeKeepsTheFileWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PayPluginManager.getInstance().context = app;
        DatabaseHelper.removeDatabase(app);
        final byte[] zip = Files.readAllBytes(UpdateServer.ZIP.toPath());
        // Port 0 lets the system pick a free port; the handler answers every request, ranged or
        // not, with 200 and the whole zip.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", ex -> {
            ex.sendResponseHeaders(200, zip.length);
            ex.getResponseBody().write(zip);
            ex.close();
        });
        whole.start();
        String url = "http://127.0.0.1:" + whole.getAddress().getPort() + "/plugin/fentenix_2.0_1.zip";
        String path = url + "&" + url;
        halfDone(app, path, new File(PathConfig.baseDir + ".lenove_pay/fentenix/fentenix_2.0_1.zip.tmp"), zip);
        try {
            // Resuming at the half must still end with bytes equal to the zip, passing the MD5
            // check with code 0.
            assertEquals(0, DownloadManager.getInstance().startDownload(app, path, zip.length, EncryptKeyManager.getFileMd5(UpdateServer.ZIP), 1));
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server running.
            whole.stop(0);
        }
        assertArrayEquals(zip, Files.readAllBytes(new File(DownloadManager.loadInfo(1).filePath).toPath()));
    }

    /** A download begun: the first half of zip in tmp and on record. */
    private static void halfDone(Application app, String path, File tmp, byte[] zip) throws Exception {
        tmp.getParentFile().mkdirs();
        // splitTasks records one task and sizes tmp to the full length before the first half is
        // written over its start.
        new FileDownloader(path, tmp.getPath(), app).splitTasks(zip.length);
        RandomAccessFile file = new RandomAccessFile(tmp, "rw");
        file.write(zip, 0, zip.length / 2);
        file.close();
        DownloadDao dao = new DownloadDao(app);
        // Task 0's progress matches the bytes actually written, so a resume starts at the half.
        dao.updateProgress(0, zip.length / 2, path);
        dao.close();
    }
}
