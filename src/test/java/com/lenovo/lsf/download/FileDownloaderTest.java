/*
 * Covers the plugin APK download, which ApkDownload starts and FileDownloader carries out, with
 * FileOper keeping its progress. up() replaces FileOper's singleton with a subclass that records
 * every downloadlength written and can stop the task once a chosen length is reached. start() runs
 * one download the way the update dialog does and waits for ApkDownload's end message, 18 or 19.
 * Static state shared between runs (DownLoadTask.downloadTaskInfo, FileOper.mContext and the
 * singleton) is reset before each test so that no earlier task carries over.
 */
package com.lenovo.lsf.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_READ;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lenovo.lsf.download.callback.DownloadCallBack;
import com.lenovo.lsf.download.oper.DownLoadTask;
import com.lenovo.lsf.download.oper.DownloadTaskInfo;
import com.lenovo.lsf.download.oper.FileOper;
import com.lenovo.lsf.download.oper.NetWorkSetting;
import com.lenovo.lsf.payment.ApkDownload;
import com.lenovo.lsf.payment.Payment;
import com.lenovo.lsf.payment.WebSubmitInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FileServer;
import standin.Host;

/** The rules the plugin APK download rests on: resume, save path, how each failure ends. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String APK = "http://pay.payment.example/static/payplugin.apk";
    /**
     * The exact bytes the server holds for the plugin, compared against what lands on disk.
     */
    final byte[] served = FileServer.files.get("payplugin.apk");
    Application app;
    /** downloadlength values FileOper recorded, per start; a start stops once it passes stopAt. */
    final List<Integer> recorded = new ArrayList<Integer>();
    /**
     * Set by the test thread and read in FileModify on the download thread, hence volatile.
     */
    volatile int stopAt = Integer.MAX_VALUE;
    /** what ApkDownload's callback told its handler: 18 finished, or the DWN code it stopped on. */
    final List<Object> ends = new ArrayList<Object>();

    @Before
    public void up() throws Exception {
        Host.up();
        Host.storage(64, 64);
        app = RuntimeEnvironment.getApplication();
        // Clears any task and context left by an earlier test, so the first start is not taken as
        // a resume.
        DownLoadTask.downloadTaskInfo = null;
        FileOper.mContext = null;
        // super.FileModify still persists every value. Once a value reaches stopAt, stopAt is
        // reset so that only one stop happens, and a fresh FileDownloader stops the running task.
        FileOper.fileOper = new FileOper() {
            @Override
            public void FileModify(String file, String key, int value) {
                super.FileModify(file, key, value);
                recorded.add(value);
                if (value >= stopAt) {
                    stopAt = Integer.MAX_VALUE;
                    new FileDownloader(app).stopDownloadTask();
                }
            }
        };
    }

    /** One start as the update dialog's OK makes it; returns once it has ended. */
    Object start() throws Exception {
        // Cleared per start, so recorded.get(0) is the first length this start wrote.
        recorded.clear();
        ends.clear();
        // ApkDownload takes the address to fetch from mUpdateUrl.
        WebSubmitInterface.mUpdateUrl = APK;
        new ApkDownload(app, "payment").createDownThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 18 means finished and 19 means stopped with the DWN code in obj; all other
                // messages are ignored.
                if (msg.what == 18 || msg.what == 19) {
                    ends.add(msg.what == 18 ? (Object) 18 : msg.obj);
                }
            }
        });
        assertTrue(Host.until(() -> !ends.isEmpty()));
        return ends.get(0);
    }

    int length() {
        return FileOper.getFileOper(app).FileQuery("payplugin", "downloadlength");
    }

    @Test
    public void stopInTheMiddleAndSecondStartResumeFromRecordedLength() throws Exception {
        // For example, a 1000-byte file gives stopAt 500, so the task stops at the first recorded
        // length of 500 or more and ends with DWN_007.
        stopAt = served.length / 2;
        assertEquals("DWN_007", start());
        int stoppedAt = length();
        // Lengths are recorded after bytes are written, so the stop lands at or past half and
        // before the end.
        assertTrue(stoppedAt >= served.length / 2 && stoppedAt < served.length);

        assertEquals(18, start());
        // The second start's first recorded length equals where the first start stopped, which
        // shows it resumed instead of restarting.
        assertEquals(stoppedAt, (int) recorded.get(0));
        File apk = new File(Payment.saveAPKLocalPath);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertEquals(served.length, length());

        // recorded length reached the file length: finished without asking for a byte
        assertEquals(18, start());
        // No length was recorded at all, so no download ran.
        assertTrue(recorded.isEmpty());

        // file on disk shorter than the recorded length: it is dropped and downloaded anew
        FileOper.getFileOper(app).FileModify("payplugin", "downloadlength", 1000);
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            f.setLength(500);
        }
        assertEquals(18, start());
        // A first recorded length of 0 shows the download restarted from the beginning.
        assertEquals(0, (int) recorded.get(0));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void savePathIsSdCardThenPhoneMemoryWithRoomForFileAndMargin() throws Exception {
        FileDownloader d = new FileDownloader(app);
        d.netWorkset = new NetWorkSetting(app);
        // 2 << 20 is 2097152 bytes.
        d.fileSize = 2 << 20;
        GetDownloadSavePath choice = GetDownloadSavePath.getGetDownloadSavePath();
        // The first storage argument is the SD card and the second is phone memory. With this file
        // size, 6 on the SD card passes, 4 on the SD card falls back to phone memory, and no SD
        // card with 4 in memory fails.
        Host.storage(6, 6);
        assertTrue(choice.checkfilepath("a.apk", d, app));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "a.apk"), d.saveFile);
        Host.storage(4, 6);
        assertTrue(choice.checkfilepath("a.apk", d, app));
        assertEquals(new File(app.getFilesDir(), "a.apk"), d.saveFile);
        Host.storage(-1, 4);
        assertFalse(choice.checkfilepath("a.apk", d, app));

        // a resumed file stays where it was while its disk holds the rest; a removed SD card
        // drops it and starts again in phone memory
        Host.storage(4, 6);
        // Sets up a half-done task: key "a", 1 << 20 bytes already fetched, and a file on the SD
        // card recorded as its fileSavePath.
        d.savefileopername = "a";
        d.hasdownloadSize = 1 << 20;
        DownLoadTask.downloadTaskInfo = new DownloadTaskInfo();
        DownLoadTask.downloadTaskInfo.setDownLength(d.hasdownloadSize);
        File onSd = new File(Environment.getExternalStorageDirectory(), "a.apk");
        Files.write(onSd.toPath(), new byte[10]);
        FileOper.getFileOper(app).FilesaveInsert("a", "fileSavePath", onSd.getPath());
        // The SD card's 4 holds the remaining 1 << 20 bytes, so the file keeps its old place,
        // although 4 was refused for a fresh 2 << 20 file above.
        assertTrue(choice.checkoldfilepath("a.apk", d, FileOper.getFileOper(app), app));
        assertEquals(onSd, d.saveFile);
        Host.storage(-1, 6);
        assertTrue(choice.checkoldfilepath("a.apk", d, FileOper.getFileOper(app), app));
        assertEquals(new File(app.getFilesDir(), "a.apk"), d.saveFile);
        // Moving to phone memory resets the task's downloaded length to 0, so the file downloads
        // anew.
        assertEquals(0, DownLoadTask.downloadTaskInfo.getDownLength());
    }

    @Test
    public void noNetworkNoSpaceAndMissingFileEndInTheirCodes() throws Exception {
        final List<String> codes = new ArrayList<String>();
        DownloadCallBack callback = new DownloadCallBack() {
            public void onFinish(String path, String diary) {
                codes.add("finished");
            }

            public void onPauseFinish(String code) {
                codes.add(code);
                // Clears the task between the three attempts, so each attempt starts without one
                // to resume.
                DownLoadTask.downloadTaskInfo = null;
            }
        };
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, downloadTask reports DWN_001 before it returns, which is why
        // codes is read without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        new FileDownloader(app).downloadTask(callback, APK);
        assertEquals("[DWN_001]", codes.toString());
        assertNull(DownLoadTask.downloadTaskInfo);
        shadowOf(cm).setActiveNetworkInfo(online);

        codes.clear();
        // With this little room, the download ends with DWN_006.
        Host.storage(3, 3);
        new FileDownloader(app).downloadTask(callback, APK);
        assertEquals("[DWN_006]", codes.toString());

        codes.clear();
        Host.storage(64, 64);
        // The file server has no gone.apk, so the download ends with DWN_008.
        new FileDownloader(app).downloadTask(callback, "http://pay.payment.example/static/gone.apk");
        assertEquals("[DWN_008]", codes.toString());
    }

    @Test
    public void apkInPhoneMemoryStaysReadableButNotWritableByOtherApps() throws Exception {
        // With no SD card, the APK goes to phone memory.
        Host.storage(-1, 64);
        assertEquals(18, start());
        assertEquals(new File(app.getFilesDir(), "payplugin.apk").getPath(), Payment.saveAPKLocalPath);
        Set<PosixFilePermission> apk = Files.getPosixFilePermissions(new File(Payment.saveAPKLocalPath).toPath());
        Set<PosixFilePermission> dir = Files.getPosixFilePermissions(app.getFilesDir().toPath());
        // Other apps may read the saved APK but not write it, and may neither read nor write the
        // files directory.
        assertTrue(apk.contains(OTHERS_READ) && !apk.contains(OTHERS_WRITE));
        assertFalse(dir.contains(OTHERS_READ) || dir.contains(OTHERS_WRITE));
    }

    @Test
    public void urlWhoseFileNameHasNoDotIsDownloaded() throws Exception {
        // The callback adds from the download thread while the test thread polls, hence a
        // copy-on-write list.
        final List<String> got = new CopyOnWriteArrayList<String>();
        new FileDownloader(app).downloadTask(new DownloadCallBack() {
            public void onFinish(String path, String diary) {
                got.add(path);
            }

            public void onPauseFinish(String code) {
                got.add(code);
            }
        }, "http://pay.payment.example/static/image?name=lepay_bg.png");
        assertTrue(Host.until(() -> !got.isEmpty()));
        assertArrayEquals(FileServer.files.get("lepay_bg.png"), Files.readAllBytes(new File(got.get(0)).toPath()));
    }
}
