/*
 * Downloads and unpacks the media for one voice alarm, then closes with RESULT_OK. startLoad
 * clears the voice directory and starts the voice zip download. VoiceZipListener unzips it on a
 * background thread and, once the .wav file exists, calls downloadImage. ImageZipListener then
 * unzips the image zip and checks for a .jpg. Each extraction reports back on the main thread
 * through the shared extractCallback field. Any failing step sets statusMessage and calls
 * waitForMinimum(false), and the last successful step calls waitForMinimum(true).
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.LoadingActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.api.error.ApiCallback;
import app.api.error.ApiSchemeException;
import app.api.portal.ParamRequestApi;
import app.downloader.DownloadTask;
import app.log.Logger2;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;
import app.pref.AppUtils;

import zip.ZipHelper;

public class VoiceAlarmLoadingActivity extends LoadingActivity {
    /**
     * Read from the "voiceAlarmItem" extra in onFragmentReady; filename and binary_url drive the
     * voice stage, image_filename and image_binary_url the image stage.
     */
    VoiceAlarmItem voiceAlarmItem;
    /**
     * Holds the request in progress; downloadVoice and downloadImage each replace it with a new
     * ParamRequestApi.
     */
    DownloadTask loader;
    /**
     * Returned by getErrorMessage; the listeners overwrite it when a download or extraction fails.
     */
    String statusMessage;
    /**
     * Shared by both listeners and ZipExtractTask.deliverResult; each listener sets it just before
     * starting its extraction. The image stage starts only after the voice callback has run, so
     * one assignment never replaces another that is still waiting.
     */
    ExtractResultCallback extractCallback;
    /**
     * Set by onStopWork; once true, notifyDone skips extractCallback and calls
     * waitForMinimum(true) whatever the unzip result was.
     */
    private boolean loadFinished;

    public static Intent createIntent(Context context, VoiceAlarmItem item) {
        Intent intent = new Intent(context, VoiceAlarmLoadingActivity.class);
        // The key must match the one onFragmentReady checks with hasExtra and reads back.
        intent.putExtra("voiceAlarmItem", item);
        return intent;
    }

    private void showErrorToast() {
        Toast.makeText(this, 2131886227, Toast.LENGTH_SHORT).show();
    }

    void hideProgress() {
    }

    @Override
    protected void onStopWork() {
        loadFinished = true;
    }

    @Override
    protected String getErrorMessage() {
        return statusMessage;
    }

    @Override
    protected int getLoadingType() {
        return 3;
    }

    @Override
    protected void onFragmentReady() {
        Intent intent = getIntent();
        if (intent.hasExtra("voiceAlarmItem")) {
            voiceAlarmItem = (VoiceAlarmItem) intent.getSerializableExtra("voiceAlarmItem");
        }
        // Keeps the loading screen up for at least 1000 ms.
        setMinDisplayMillis(1000L);
    }

    @Override
    protected void startLoad() {
        // Emptying the voice directory first means the later .wav and .jpg checks can only find
        // files unpacked by this load.
        deleteOldFiles();
        downloadVoice();
        // Assigned after downloadVoice returns, so this message is what getErrorMessage reports
        // unless a listener replaces it later.
        statusMessage = getString(2131886306);
    }

    @Override
    protected void onLoadFinished() {
        hideProgress();
        Intent data = new Intent();
        // The result Intent carries no extras; callers get only RESULT_OK.
        setResult(RESULT_OK, data);
        finish();
    }

    private final class ImageZipListener implements ApiCallback {

        private void onImageExtracted(Boolean result) {
            Logger2.log("キャラクター画像Zip 展開終了: result=" + result);
            hideProgress();
            if (result) {
                // Success needs at least one .jpg in the voice directory. For example, a directory
                // holding name.wav and name.jpg gives a list of size 1, so onImageReady runs 5 ms
                // later on the main looper.
                File[] files = new File(AppUtils.getVoiceDir(getApplicationContext())).listFiles();

                List<String> jpgFiles = new ArrayList<>();
                for (File file : files) {
                    if (file.getName().endsWith(".jpg")) {
                        jpgFiles.add(file.getName());
                    }
                }
                if (jpgFiles.size() > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> onImageReady(), 5);
                } else {
                    Logger2.log(" キャラ画像が見つからない");
                    statusMessage = getString(2131886305);
                    /// エラーあり
                    waitForMinimum(false);
                }
            } else {
                statusMessage = getString(2131886305);
                /// エラーあり
                waitForMinimum(false);
            }
        }

        private void onImageReady() {
            waitForMinimum(true);
        }

        @Override
        public void onSessionExpired() {

        }

        @Override
        public void onCancelled() {
            // Cancellation only shows a toast; it neither changes statusMessage nor calls
            // waitForMinimum.
            showErrorToast();
        }

        @Override
        public void onResult(boolean result) {
            Logger2.log("キャラクター画像zip ダウンロード終了: result=" + result);
            hideProgress();
            if (result) {
                // Same zip path that downloadImage passed to postWithParams as the download
                // target.
                String sourcePath = AppUtils.getZipPath(getApplicationContext(), voiceAlarmItem.image_filename);
                String destDir = AppUtils.getVoiceDir(getApplicationContext());
                // Must be assigned before task.start(), because the worker's notifyDone reads
                // extractCallback when it finishes.
                extractCallback = this::onImageExtracted;

                // A null third argument makes ZipExtractTask take the plain unzip path.
                ImageZipExtractTask task = new ImageZipExtractTask(sourcePath, destDir, null);
                task.start();
            } else {
                statusMessage = getString(2131886306);
                /// ストップ
                waitForMinimum(false);
            }
        }
    }

    private final class VoiceZipListener implements ApiCallback {

        private void onVoiceExtracted(String destDir, String filename, Boolean result) {
            Logger2.log("ボイスzip 展開終了: result=" + result);
            hideProgress();
            if (result) {
                // Extraction counts as good only if <filename>.wav now exists in destDir; only
                // then does the image stage begin.
                File file = new File(destDir + File.separator + filename);
                if (file.exists()) {
                    downloadImage();
                } else {
                    Logger2.log(" ボイスデータが見つからない " + file.getAbsolutePath());
                    statusMessage = getString(2131886305);
                    /// エラーあり
                    waitForMinimum(false);
                }
            } else {
                statusMessage = getString(2131886305);
                /// エラーあり
                waitForMinimum(false);
            }
        }

        @Override
        public void onSessionExpired() {

        }

        @Override
        public void onCancelled() {
            showErrorToast();
        }

        @Override
        public void onResult(boolean result) {
            Logger2.log("ボイスzip ダウンロード終了: result=" + result);
            hideProgress();
            if (result) {
                String sourcePath = AppUtils.getZipPath(getApplicationContext(), voiceAlarmItem.filename);
                String destDir = AppUtils.getVoiceDir(getApplicationContext());
                // This name is also the third constructor argument below, which ZipExtractTask
                // stores as password, so the voice zip goes through unzipFile.
                String filename = voiceAlarmItem.filename + ".wav";
                // The lambda captures destDir and filename, so onVoiceExtracted checks the exact
                // path that was unpacked.
                extractCallback = extracted ->
                    onVoiceExtracted(destDir, filename, extracted);

                VoiceZipExtractTask task = new VoiceZipExtractTask(sourcePath, destDir, filename);
                task.start();
            } else {
                statusMessage = getString(2131886306);
                /// ストップ
                waitForMinimum(false);
            }
        }
    }

    public void downloadImage() {
        String requestUrl = voiceAlarmItem.image_binary_url;
        String filename = voiceAlarmItem.image_filename;
        String zipPath = AppUtils.getZipPath(getApplicationContext(), filename);
        // Both the URL and the file name must be non-empty; otherwise this calls
        // waitForMinimum(false) without touching statusMessage.
        if (!TextUtils.isEmpty(requestUrl) && !TextUtils.isEmpty(filename)) {
            try {
                loader = new ParamRequestApi(getApplicationContext());
                loader.setCallback(new ImageZipListener());
                loader.setProgressListener(this);
                ((ParamRequestApi) loader).postWithParams(requestUrl, zipPath);
            } catch (ApiSchemeException e) {
                e.printStackTrace();
                waitForMinimum(false);
            }
        } else {
            waitForMinimum(false);
        }
    }

    public void downloadVoice() {
        String requestUrl = voiceAlarmItem.binary_url;
        String filename = voiceAlarmItem.filename;
        String zipPath = AppUtils.getZipPath(getApplicationContext(), filename);
        // Same guard as downloadImage; a missing URL or name ends the load at once with
        // waitForMinimum(false).
        if (!TextUtils.isEmpty(requestUrl) && !TextUtils.isEmpty(filename)) {
            try {
                loader = new ParamRequestApi(getApplicationContext());
                loader.setCallback(new VoiceZipListener());
                loader.setProgressListener(this);
                ((ParamRequestApi) loader).postWithParams(requestUrl, zipPath);
            } catch (ApiSchemeException e) {
                e.printStackTrace();
                waitForMinimum(false);
            }
        } else {
            waitForMinimum(false);
        }
    }

    /*
     * Unzip
     */
    private interface ExtractResultCallback {

        void onResult(Boolean result);
    }

    private class ZipExtractTask implements Runnable {
        /**
         * Bound to the main looper, so notifyDone, and through it the listeners' callbacks, run on
         * the UI thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        public String sourcePath;
        public String destDir;
        public String password;
        public boolean noPassword;

        private boolean succeeded;

        public ZipExtractTask(String sourcePath, String destDir, String password) {
            this.sourcePath = sourcePath;
            this.destDir = destDir;
            this.password = password;
            // A null password selects unzip; any other value, even an empty string, selects
            // unzipFile.
            noPassword = password == null;
        }

        void start() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Submits a new ZipExtractTask built from the same fields rather than this instance;
            // the copy is the base class. shutdown() lets the thread end once that single task
            // completes.
            executor.submit(new ZipExtractTask(sourcePath, destDir, password));
            executor.shutdown();
        }

        @Override
        public void run() {
            ZipHelper helper = new ZipHelper();
            helper.setHost(AppUtils.getTertiaryHost());
            if (noPassword) {
                // succeeded is written here on the worker thread and read in notifyDone only after
                // the handler post.
                succeeded = helper.unzip(sourcePath, destDir);
            } else {
                succeeded = helper.unzipFile(sourcePath, destDir, password, password);
            }
            handler.post(this::notifyDone);
        }

        // 展開終了
        void onLoaded() {
            waitForMinimum(true);
        }

        void deliverResult(Boolean result) {
            extractCallback.onResult(result);
        }

        private void notifyDone() {
            // While loading is still active, the unzip result goes to extractCallback. After
            // onStopWork has set loadFinished, a finished unzip reports success through onLoaded
            // instead.
            if (!loadFinished) {
                deliverResult(succeeded);
            } else {
                onLoaded();
            }
        }
    }

    /**
     * Only forwards its arguments; the third one becomes the zip password.
     */
    public class VoiceZipExtractTask extends ZipExtractTask {
        public VoiceZipExtractTask(String sourcePath, String destDir, String filename) {
            super(sourcePath, destDir, filename);
        }
    }

    public class ImageZipExtractTask extends ZipExtractTask {
        public ImageZipExtractTask(String sourcePath, String destDir, String filename) {
            super(sourcePath, destDir, filename);
        }
    }

    /**
     * ファイル削除
     */
    private boolean deleteOldFiles() {
        File voiceDir = new File(AppUtils.getVoiceDir(getApplicationContext()));
        boolean result = true;
        if (voiceDir.exists()) {
            // result keeps only the outcome of the last delete. A missing or empty directory
            // leaves it true.
            for (File file : voiceDir.listFiles()) {
                result = file.delete();
                Logger2.log("delete result=" + result + " file[" + file.getName() + "]");
            }
        }
        return result;
    }
}
