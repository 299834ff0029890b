/*
 * Loads a fixed page into the inherited web view. When that page finishes, ZipHelper.unzipFile
 * runs on a worker thread for the argument url, writing under the content id's video path. The
 * result is posted to the main thread. Success hands the path to an AnimZipLoadingActivity host.
 * Failure deletes the video cache directory and finishes the activity. paused, set in onDestroy,
 * turns a late result into just finishing the activity.
 */
package app.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.sylalio.conanportal.android.app.gui.AnimZipLoadingActivity;

import app.pref.AppUtils;

import app.util.FileUtils;
import zip.ZipHelper;

public class WebPageFragment extends WebPageFragment2 {
  protected String url = null;
  protected int contentId = 0;
  private boolean downloading = false;
  private boolean paused;

  @Override
  protected int getLayoutRes() {
    return 2131558530;
  }

  protected void loadArguments() {
    Bundle args = getArguments();
    // getArguments() must be non-null. An id of 0 or a missing url finishes the activity, but the
    // method still returns normally.
    contentId = args.getInt("id", 0);
    url = args.getString("url");
    downloading = false;
    if (contentId == 0 || url == null) {
      getActivity().finish();
    }
  }

  final WebViewClient webViewClient = new WebViewClient() {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The task sets downloading and it is never cleared afterwards, because loadArguments runs
      // only while it is false. A later page finish therefore closes the activity instead of
      // starting a second task.
      if (downloading) {
        getActivity().finish();
      } else {
        paused = false;
        new DownloadTask().start();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
    url = null;
    // A download that completes after this point sees paused and only finishes the activity,
    // without touching the result path.
    paused = true;
  }

  private class DownloadTask implements Runnable {

    private boolean success;

    // Read on the main thread when the task is created, so onDestroy cannot clear them mid-download.
    private final String taskUrl = url;
    private final String taskOutPath = AppUtils.getVideoPath(getContext(), contentId);

    Handler handler = new Handler(Looper.getMainLooper());

    void start() {
      // Submits a fresh DownloadTask, not this one, so that task's fields capture url and the
      // output path now. shutdown lets it run but accepts no further work.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.submit(new DownloadTask());
      executor.shutdown();
    }

    void onDownloadFinished(Boolean success) {
      if (success) {
        // The path and file name must match those built for the download.
        String outPath = AppUtils.getVideoPath(getContext(), contentId);
        String outFilename = contentId + ".mp4";
        ((AnimZipLoadingActivity) getActivity()).returnVideoUri(outPath, outFilename);
      } else {
        // Removes the whole video cache directory from AppUtils, not just one file.
        FileUtils.deleteFile(new File(AppUtils.getAnimeVideoCacheDir(getContext())));
        if (getActivity() instanceof AnimZipLoadingActivity) {
          getActivity().finish();
        }
      }
    }

    @Override
    public void run() {
      downloading = true;
      String outPath = taskOutPath;
      String outFilename = contentId + ".mp4";
      ZipHelper zipHelper = new ZipHelper();
      zipHelper.setHost(AppUtils.getTertiaryHost());
      success = zipHelper.unzipFile(taskUrl, outPath, outFilename, outFilename);

      handler.post(new Runnable() {
        @Override
        public void run() {
          // Runs on the main thread. paused is cleared only in onPageFinished, just before a task
          // starts.
          if (!paused) {
            onDownloadFinished(success);
          } else if (getActivity() instanceof AnimZipLoadingActivity) {
            getActivity().finish();
          }
        }
      });
    }
  }

  /**
   * Arguments are only read again while no download is running.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (!downloading) {
      loadArguments();
    }
    webView.setWebViewClient(webViewClient);
    String url = AppUtils.buildUri(getContext(), getString(2131886838));
    loadPage(url);
  }

}
