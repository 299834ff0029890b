/*
 * Runs the bookshelf screen. On first start it fetches membership status with loader 10 behind a
 * progress dialog, uses the result to set maintenance mode, and then adds the bookshelf fragment.
 * Opening a comic goes through a storage permission check, then either a loading screen or a local
 * page preload, and then the viewer. All of these are launched through one result launcher, whose
 * callback tells them apart by pendingAction (100 for loading, 101 for the viewer). The busy flag
 * marks a load whose result is still wanted; dismissing the dialog or stopping the activity clears
 * it, so late results are dropped.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.host.BookshelfActivity;
import app.host.ComicViewerActivity;

import java.util.ArrayList;

import jp.co.obraria.android.comicviewer.model.ComicData;

import jp.co.sylalio.conanportal.android.app.R;

import app.analytics2.AnalyticsHelper;
import browser.BrowserLauncher;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.UpdateDialogFragment;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.api.portal.MembershipStatusApi;
import app.log.ContextUtil;
import app.log.Logger2;
import app.model.ComicShelfItem;
import app.pref.AppUtils;
import app.preload.ImageLoader;
import app.scheme.AppDataCleaner;
import app.storage.StoragePermissionHelper;
import app.viewer.BaseGridFragment;
import app.viewer.BookshelfFragment;
import app.api.ApiResultLoader;

/**
 * Bookshelf screen. Loads the account state, shows the bookshelf and opens
 * the selected comic, downloading it first if needed.
 */
public class ShelfActivity extends BookshelfActivity implements DialogCallback, LoaderManager.LoaderCallbacks, ProgressDialogFragment.DismissListener {
  /**
   * Extra key for the maintenance flag, also used as the tag of the exit dialog shown during
   * maintenance.
   */
  public static String maintenanceKey = ComicViewerActivity.MAINTENANCE_EXTRA;

  /**
   * 100 while the loading screen is open and 101 while the viewer is open; saved with the instance
   * state so onComicResult still works after recreation.
   */
  public int pendingAction;
  /**
   * Read from the launching intent, then updated from the membership result, where error code 100
   * turns it on.
   */
  boolean maintenance = false;
  /**
   * Non-null only while a preload started by readComic is running; the listener clears it when the
   * preload reports.
   */
  ImageLoader downloader = null;
  /**
   * Page file paths found for the comic, handed to the viewer.
   */
  ArrayList pagePaths;
  ComicData mComicData;

  /**
   * Set once the membership load succeeds. After that, later loader results are ignored, and
   * recreation goes straight to the bookshelf.
   */
  private boolean loaded = false;
  /**
   * True while a membership load or page preload is running and its result should still be acted
   * on.
   */
  private boolean busy = false;
  private ProgressDialogFragment loadingDialog = null;
  String errorMessage;

  /**
   * Kept so that the storage permission result can continue opening this comic.
   */
  ComicShelfItem pendingComic;

  StoragePermissionHelper cacheManager;
  /**
   * Every child screen returns here, and onComicResult decides what the result means from
   * pendingAction.
   */
  public ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
    @Override
    public void onActivityResult(Object result) {
      handleResult((ActivityResult) result);
    }

    public void handleResult(ActivityResult result) {
      onComicResult(result);
    }
  });
  
  /**
   * Both overloads save the same fields, so either save path keeps loaded and pendingAction.
   */
  @Override
  public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    super.onSaveInstanceState(outState, outPersistentState);
    saveLoadedState(outState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveLoadedState(outState);
  }

  private void saveLoadedState(Bundle state) {
    state.putBoolean("loaded", loaded);
    state.putInt("pendingAction", pendingAction);
  }

  @Override
  public void downloadComic(ComicData comicData) {

    // During maintenance no download is started; only a short notice is shown.
    if (maintenance)  {
      Toast.makeText(
        getApplicationContext(),
        getString(R.string.string_this_title_under_maintenance),
        Toast.LENGTH_SHORT
      ).show();
      return;
    }

    Intent intent = new Intent(this, ComicLoadingActivity.class);
    intent.putExtra("comic_data", comicData);
    // 読み込み完了後実行
    pendingAction = 100;
    // On RESULT_OK, onComicResult launches the returned intent as step 101.
    resultLauncher.launch(intent);
  }
  
  private void openComicViewer() {
    // Passes the page paths, the comic and the maintenance flag to the viewer; mComicData is
    // cleared once the viewer has been launched.
    Intent intent = new Intent(this, ComicActivity.class);
    intent.putExtra("path_data", pagePaths);
    intent.putExtra("comic_data", mComicData);
    intent.putExtra("add_lastpage", 2);
    intent.putExtra(maintenanceKey, maintenance);
    pendingAction = 101;
    resultLauncher.launch(intent);
    mComicData = null;
  }

  private boolean showUpdateDialogIfNeeded(Loader loader) {
    // This version checks the loader type and shows the dialog directly, so it has to run on the
    // main thread; onLoaderFinished calls it from a posted runnable.
    if (loader instanceof  ApiResultLoader && ((ApiResultLoader) loader).isUpdateRequired())  {
      DialogFragment dlg = new UpdateDialogFragment();
      dlg.setCancelable(false);
      dlg.show(getSupportFragmentManager(), "update");
      return true;
    }
    return false;
  }
  
  private void openComicFromIntent(Intent intent) {
    // A comic in the extras goes through the normal selection path, including the cache permission
    // check; without one, the intent itself is launched as a loading step (100).
    ComicData data = intent.getParcelableExtra("comic_data");
    mComicData = data;
    if (data != null) {
      onComicItemSelected(new ComicShelfItem(data));
    } else {
      pendingAction = 100;
      resultLauncher.launch(intent);
    }
  }

  private void refreshBookshelf() {
    // 本棚画面再表示
    Fragment frg = getSupportFragmentManager().findFragmentByTag("BOOKSHELF");
    // Nothing happens if the bookshelf fragment is not present.
    if (frg instanceof BookshelfFragment) {
      ((BookshelfFragment) frg).reloadItems();
    }
  }

  private void showExitDialog(String message, String id) {
    MessageDialogFragment dialog = MessageDialogFragment.newMessageString(message);
    dialog.show(getSupportFragmentManager(), id);
  }

  @Override
  public void onDismissed(DialogFragment dlg) {
    // While the membership loader is still registered, dismissing its dialog cancels it and leaves
    // the screen. Otherwise a running preload is cancelled and busy is cleared, so
    // onDownloadFinished ignores any later report.
    Loader loader = LoaderManager.getInstance(this).getLoader(10);
    if (loader != null) {
      loader.cancelLoad();
      finish();
      return;
    }
    if (downloader != null) {
      downloader.cancelPreload();
      busy = false;
    }
  }

  @Override
  protected void refreshList() {
  }

  @Override
  public void readComic(ComicData comicData) {
    // コミックデータ取得済みの場合.
    busy = true;
    mComicData = comicData;
    downloader = ImageLoader.getInstance(getApplicationContext());
    downloader.setComicData(comicData);
    // The listener treats LoadResult.NONE as success and any other value as an error shown with
    // the help message.
    downloader.setListener(new ImageLoader.LoadListener() {
      @Override
      public void onLoadResult(ImageLoader.LoadResult result) {
        downloader = null;
        if (result == ImageLoader.LoadResult.NONE) {
          onDownloadFinished(true);
        } else {
          errorMessage = getString(R.string.help_webpage_conanportal_message);
          onDownloadFinished(false);
        }
      }

      @Override
      public String getZipPassword() {
        return AppUtils.getTertiaryHost();
      }
    });

    pagePaths = downloader.listJpgFiles();
    // A null or empty page list means there is nothing to show, so the error path runs at once,
    // before any dialog appears; onDownloadFinished still acts because busy was set above.
    if (pagePaths == null || pagePaths.size() == 0) {
      errorMessage = getString(R.string.help_webpage_conanportal_message);
      onDownloadFinished(false);
      return;
    }

    // The page count comes from the files found, and preloading starts at the saved bookmark.
    mComicData.pageNum = pagePaths.size();
    downloader.preload((String[]) pagePaths.toArray(new String[0]), mComicData.bookmark);
    showLoading(true, R.string.menu_message_loading);
    busy = true;
  }

  @Override
  public void onComicItemSelected(ComicShelfItem data) {

    // Stored before the check so that the result for permission request 200 can resume with it.
    pendingComic = data;

    if (checkCacheAvailable()) {
      // With usable storage, maintenance still allows already downloaded comics; the others get a
      // notice.
      if (maintenance && !data.isDownloaded()) {
        Logger2.log("メンテ中 + キャッシュない");
        Toast.makeText(
          getApplicationContext(),
          getString(R.string.string_this_title_under_maintenance),
          Toast.LENGTH_SHORT
        ).show();
        return;
      }

      super.onComicItemSelected(data);
    }
  }

  @NonNull
  @Override
  public Loader onCreateLoader(int id, @Nullable Bundle args) {
    switch (id){
      // Creating the loader marks a fresh, unfinished load so that onLoaderFinished will accept
      // its result. Any other id returns null.
      case 10: {
        busy = true;
        loaded = false;
        return new MembershipStatusApi(this);
      }
    }
    return null;
  }

  @Override
  public void onLoaderReset(@NonNull Loader loader) {
  }


  @Override
  public void onLoadFinished(@NonNull Loader loader, Object data) {
    onLoaderFinished(loader, (Boolean) data);
  }

  @Override
  public boolean onDialogButton(DialogInterface iface, int button) {
    // The account-deleted dialog clears app data and starts the splash screen. This check does not
    // return, so the press continues into the chain below; if no earlier tag matches, result 116
    // is set and this screen finishes.
    if(getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
      AppDataCleaner.clearAppData(this);
      Log.d("Account Delete", ContextUtil.getContextData(this));
      Intent intent = new Intent(this, SplashActivity.class);
      startActivity(intent);
    }
    // Storage warnings: warning 1 asks for the permission, warning 2 only logs the denial, and
    // warning 3 opens the app settings on a positive press.
    if(getSupportFragmentManager().findFragmentByTag("permission_warning_1") != null) {
      // 外部ストレージアクセス許可要求ダイアログ
      cacheManager.requestStoragePermission();
      return true;
    } else if(getSupportFragmentManager().findFragmentByTag("permission_warning_2") != null) {
      // アクセス拒否された
      Logger2.log("Permission denied.");
      return true;
    } else if(getSupportFragmentManager().findFragmentByTag("permission_warning_3") != null) {
      if(button == DialogInterface.BUTTON_POSITIVE)  {
        cacheManager.openAppSettings();
      }
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag("update") != null) {
      // A positive press first opens the app's store page; any press then ends this screen with
      // result 108.
      if (button == DialogInterface.BUTTON_POSITIVE) {
        BrowserLauncher.openStore(this, getPackageName());
      }
      // 表示された場合は終了するので、MainAcitivityにも終了を伝える。
      setResult(108);
      finish();
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag(maintenanceKey) != null) {
      // Only the neutral button of the maintenance exit dialog closes the screen; other buttons
      // fall through and return false.
      if (button == DialogInterface.BUTTON_NEUTRAL) {
        finish();
        return true;
      }
    } else if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
      setResult(116);
      finish();
      return true;
    }
    return false;
  }

  @Override
  public void onDialogCancel(DialogInterface iface) {

  }

  @Override
  protected void initViews(Bundle savedInstanceState) {

    // The restored values decide below whether the membership load runs again.
    if (savedInstanceState != null) {
      loaded = savedInstanceState.getBoolean("loaded");
      pendingAction = savedInstanceState.getInt("pendingAction");
    }

    // メンテフラグを取得.
    Intent intent = getIntent();
    if (intent != null) {
      // A missing extra means no maintenance.
      maintenance = intent.getBooleanExtra(maintenanceKey, false);
      Logger2.log("maintenance is " + maintenance);
    }


    getSupportActionBar().setTitle("");
    // During maintenance the home button is disabled; if a home press still arrives,
    // onOptionsItemSelected shows the exit dialog.
    if (!maintenance)  {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      Toolbar tb = findViewById(R.id.toolbar);
      tb.setNavigationIcon(R.drawable.home);
    } else {
      getSupportActionBar().setHomeButtonEnabled(false);
    }

    setGridView(false);

    // Before the membership result arrives the bookshelf is not added; onLoaderFinished adds it.
    if (loaded == false) {
      // メンテフラグを取得
      LoaderManager.getInstance(this).initLoader(10, null, this);
      showLoading(true, 0);
    } else {
      setupBookshelf();
    }
  }

  private void setupBookshelf() {

    // The toolbar is set again because maintenance may have changed since initViews.
    if (!maintenance)  {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      Toolbar tb = findViewById(R.id.toolbar);
      tb.setNavigationIcon(R.drawable.home);
    } else {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setHomeButtonEnabled(false);
    }

    // Skips adding a second bookshelf when one already exists, for example after recreation.
    if (getSupportFragmentManager().findFragmentByTag("BOOKSHELF") instanceof BaseGridFragment) {
      return;
    }

    BookshelfFragment fragment = BookshelfFragment.newInstance();
    getSupportFragmentManager()
      .beginTransaction()
      .replace(R.id.fragment_container, fragment, "BOOKSHELF")
      .commit();
  }

  @Override
  public void onShelfEvent(BaseGridFragment frag) {
    // Adds a centered image to the fragment's root only when the root can hold children.
    View rootView = frag.getRootView();
    if (rootView instanceof ViewGroup) {
      ImageView iv = new ImageView(this);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;

      iv.setContentDescription(getString(R.string.comic_downloader_title));
      iv.setImageResource(R.drawable.ldots);

      ((ViewGroup) rootView).addView(iv, params);
    }
  }

  protected void onDownloadFinished(boolean success) {
    showLoading(false, 0);
    // A cleared busy flag means the preload was abandoned, so only the dialog is hidden.
    if (!busy) return;
    if (isFinishing())  return;
    busy = false;
    if (success) {
      openComicViewer();
    } else {
      showError(errorMessage);
    }
  }

  public void onLoaderFinished(@NonNull Loader loaderResult, Boolean success) {
    // already loaded.
    if (loaded) return;
    // busy is false after the dialog was dismissed or the activity stopped, and the result is then
    // dropped; onStart sets busy again if the loader is still registered.
    if (!busy) return;
    if (isFinishing()) return;
    // Error code 99 means the account was deleted. The notice is shown and the method returns
    // before the loader is destroyed, leaving busy set.
    if(loaderResult instanceof ApiResultLoader && ((ApiResultLoader) loaderResult).getErrorCode() == 99) {
      MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
      builder.setTitle(R.string.menu_information)
          .setMessage(getString(R.string.message_integration_account_deleted_text))
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setType(DialogButtonType.TYPE_CLOSE)
          .setCancelable(false);
      MessageDialogFragment dialog = builder.build();
      dialog.show(getSupportFragmentManager(), "already_account_delete");
      return;
    }
    busy = false;

    if (success) {
      loaded = true;
      Logger2.log("TaskLoader Succeed.");

      // On success, maintenance follows the error code: 100 turns it on and any other code turns
      // it off. On failure it can only be switched on, so otherwise the flag from the intent
      // stays.
      if ( ((ApiResultLoader)loaderResult).getErrorCode() == 100) {
        maintenance = true;
      } else {
        maintenance = false;
      }
    } else {
      Logger2.log("TaskLoader Failed.");
      // The cast assumes loader 10, a MembershipStatusApi, is the only loader reporting here.
      MembershipStatusApi accountLoader = (MembershipStatusApi) loaderResult;
      // エラーメッセージ取得
      errorMessage = accountLoader.getErrorMessage();
      // メンテナンス対応開始
      if (accountLoader.getErrorCode() == 100) {
        maintenance = true;
      }
    }
    // open Bookshelf
    // this operation shold be done on main thread.
    Handler hander = new Handler(Looper.getMainLooper());
    // Views and fragments are changed in a posted runnable, and the activity may be finishing by
    // the time it runs, so it checks again. The bookshelf is shown even after a failure, with the
    // error dialog on top.
    hander.post(new Runnable() {
      @Override
      public void run() {
        if (isFinishing()) return; // 画面遷移している場合.
        showLoading(false, 0);

        if (loaderResult instanceof MembershipStatusApi) { // Account Loader
          if (showUpdateDialogIfNeeded(loaderResult)) return;
          if (success) {
            setupBookshelf();
          } else {
            setupBookshelf();
            showError(errorMessage);  // load error.
          }
        }
      }
    });

    // Destroying the loader right away means onStart no longer finds it, and the next
    // initLoader(10) starts a new load.
    LoaderManager.getInstance(this).destroyLoader(loaderResult.getId());
  }

  public void showError(String message) {
    MessageDialogFragment dialog = MessageDialogFragment.newMessageString(message);
    dialog.show(getSupportFragmentManager(), "error");
  }

  /**
   * A positive message resource shows that text, while zero shows a plain cancelable dialog. Only
   * the latest dialog is tracked for hiding.
   */
  void showLoading(boolean showing, int message) {
    if (showing) {
      if (message > 0) {
        loadingDialog = ProgressDialogFragment.newMessage(message, true);
      } else {
        loadingDialog = ProgressDialogFragment.newCancelable(true);
      }
      loadingDialog.show(getSupportFragmentManager(), null);
    } else {
      if ((loadingDialog != null)) {
        loadingDialog.dismiss();
        loadingDialog = null;
      }
    }
  }
   
  public void onComicResult(@NonNull ActivityResult result) {
    final int resultCode = result.getResultCode();
    final Intent intent = result.getData();

    // 108 from any child is passed up and ends this screen before pendingAction is consulted.
    if (resultCode == 108) {
      // setResultしている.
      setResult(resultCode);
      finish();
      return;
    }

    switch (pendingAction) {
      case 100:
        // The loading screen's OK result carries the intent to launch next as the viewer; a cancel
        // only shows a notice and stays on the shelf.
        if(resultCode == Activity.RESULT_OK)  {
          pendingAction = 101;
          resultLauncher.launch(intent);
        } else if(resultCode == Activity.RESULT_CANCELED)  {
          final Toast toast = Toast.makeText(this, R.string.message_fail_loading_comic, Toast.LENGTH_SHORT);
          toast.show();
        }
        break;
      case 101:
        // 103, 102 and 105 are passed up with their data and close the shelf; 104 opens the comic
        // the viewer asked for; any other result refreshes the shelf.
        if (resultCode == 103 || resultCode == 102)  {
          // 結果を親アクティビティに返す
          setResult(resultCode, intent);
          finish();
        } else if (resultCode == 104)  {
          // 別のコミックを開く
          openComicFromIntent(intent);
        } else if (resultCode == 105)  {
          setResult(resultCode, intent);
          finish();
        } else {
          // 本棚に戻ってくる
          refreshBookshelf();
        }
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case android.R.id.home:
        if (maintenance) {
          showExitDialog("アプリを終了します", maintenanceKey);
          return true;
        }
        return super.onOptionsItemSelected(item);
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }


  @Override
  protected void onStart() {
    AnalyticsHelper.trackScreen(getString(R.string.analytics_bookshelf));
    // A membership load still registered when the screen returns gets its dialog back and is
    // marked as wanted again, since onStop cleared busy.
    if (!loaded && LoaderManager.getInstance(this).getLoader(10) != null) {
      if (loadingDialog == null) {
        showLoading(true, 0);
      }
      busy = true;
    }
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Stopping hides the dialog and drops any pending result by clearing busy.
    if (busy) {
      showLoading(false, 0);
    }
    busy = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Request 200 is the storage permission asked for from warning 1. When it is granted, the
      // remembered comic is opened through the superclass without the cache check again; otherwise
      // warning 2 is shown after 5 ms.
      case 200: {
        // Note: If request is cancelled, the result arrays are empty.
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          super.onComicItemSelected(pendingComic);
          pendingComic = null;
        } else {
          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              cacheManager.showWarningDialog2();
            }
          }, 5);
        }
      }
    }
  }

  /**
   * Checks storage state and permissions for the comic cache; shows a warning
   * dialog and returns false when the cache cannot be used yet.
   */
  public boolean checkCacheAvailable() {
    // A new helper is created on every check, and the dialog and permission callbacks use this
    // latest one. When external storage is not mounted, true is returned without checking
    // permissions.
    cacheManager = new StoragePermissionHelper(this, StoragePermissionHelper.PermissionScenario.CacheDownload);
    if (cacheManager.isExternalStorageMounted() && !cacheManager.hasRequiredPermissions()) {
      if (cacheManager.hasStoragePermission()) {
        cacheManager.showWarningDialog1();
        return false;
      } else {
        cacheManager.showWarningDialog3();
        return false;
      }
    }
    return true;
  }

}
