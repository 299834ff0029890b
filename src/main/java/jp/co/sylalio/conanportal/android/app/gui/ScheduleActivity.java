/*
 * Hosts the schedule tab and, before showing it, runs a chain of three loaders on one
 * LoaderManager: schedule data (id 56), then sync status (57), then membership status (5). Each
 * step is started from the previous step's result in handleLoadResult. A progress dialog covers
 * the whole chain, and the loading flag marks the chain as running; only the last step clears it
 * and puts the schedule fragment in place. Dialog button presses are routed, by which tagged
 * dialog is on screen, either to the Google Calendar sync flow held in syncManager or to the
 * schedule fragment.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.TabActivity;

import app.schedule.ScheduleFragment;
import schedule.SyncFragment;

import app.api.ApiResultLoader;
import app.db.ConanStore;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.UpdateDialogFragment;
import app.dialog.type.DialogButtonType;
import loader.ScheduleLoader;
import loader.SyncStatusLoader;
import app.log.Logger2;
import app.api.portal.MembershipStatusApi;
import app.pref.AppSettings;
import app.pref.AppUtils;
import sync.SyncManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

public class ScheduleActivity extends TabActivity implements LoaderManager.LoaderCallbacks, ScheduleFragment.TabResettable, ProgressDialogFragment.DismissListener {

  /**
   * True from the start of the loader chain until the account step's posted UI work runs.
   * handleLoadResult ignores any result that arrives while it is false, and onCreate restores it
   * from whether the progress dialog survived recreation.
   */
  boolean loading;
  /**
   * Main-thread handler for work that touches views or fragments after a loader or permission
   * callback.
   */
  Handler handler = new Handler(Looper.getMainLooper());
  ProgressDialogFragment loadingDialog = null;
  /**
   * Built in ensureGoogleAccountReady, or in onCreate on recreation; the permission and dialog
   * callbacks dereference it, so one of those must have run first.
   */
  private SyncManager syncManager;

  /**
   * Records which screen the launcher opened (107 for purchase) so onScheduleResult can tell
   * results apart; it is saved in the instance state because the result can arrive after
   * recreation.
   */
  public int requestCode;
  /**
   * Registered as a field initializer because registration must happen before the activity is
   * started; every result goes on to onScheduleResult.
   */
  public ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
    @Override
    public void onActivityResult(Object result) {
      handleResult((ActivityResult) result);
    }

    public void handleResult(ActivityResult result) {
      onScheduleResult(result);
    }
  });

  /**
   * Returns true if the schedule can be used now (member or stamp purchased).
   */
  @Override
  public boolean isReady() {
    // A member can use the schedule without a purchase, so the store is opened only in the other
    // case.
    AppSettings setting = new AppSettings(this);
    if (setting.isMember()) {
      return true;
    } else  {
      ConanStore store = new ConanStore(this);
      store.openReadable();
      PurchaseItem item = store.getPurchase("jp.co.sylalio.conanportal.android.schedulestamp");
      store.close();
      // No stored purchase record for the stamp item counts as not purchased.
      if (item == null) {
        return false;
      }
      return item.isPurchased;
    }
  }

  /**
   * Opens the purchase screen.
   */
  @Override
  public void reset() {
    Intent intent = AppUtils.buildBuyTitleIntent(getApplicationContext(), 2);
    intent.putExtra("tab_index", getTabIndex());
    // The code is set before launching so that the callback sends this purchase result to the 107
    // branch of onScheduleResult.
    requestCode = 107;
    resultLauncher.launch(intent);
  }

  @Override
  public String getScreenName() {
    return null;
  }

  @Override
  public void onLoaderReset(@NonNull Loader loader) {
  }

  @Override
  public void onLoadFinished(@NonNull Loader loader, Object data) {
    handleLoadResult(loader, (Boolean) data);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    // Maps the chain's ids to loaders: 56 for schedule data, 57 for sync status, 5 for membership
    // status; any other id gets null.
    switch (id) {
      case 5:
        return new MembershipStatusApi(this);
      case 56:
        return new ScheduleLoader(this, null);
      case 57:
        return new SyncStatusLoader(this);
    }
    return null;
  }

  /**
   * Shows the update dialog if the loader reports that an update is required.
   */
  private boolean showUpdateDialogIfNeeded(Loader loader) {
    // The cast assumes every loader passed here is an ApiResultLoader. The dialog is posted to the
    // main looper because this runs from a load callback, and a true return tells the caller to
    // stop the chain at this step.
    if (((ApiResultLoader) loader).isUpdateRequired()) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          DialogFragment dlg = new UpdateDialogFragment();
          dlg.setCancelable(false);
          dlg.show(getSupportFragmentManager(), "update");
        }
      });
      return true;
    }
    return false;
  }

  public void handleLoadResult(Loader loader, Boolean success) {

    if (loading == false) return; // already read.


    // Error code 99 from an API loader means the linked account was deleted; a non-cancelable
    // notice is shown and the chain goes no further.
    if (loader instanceof ApiResultLoader && ((ApiResultLoader) loader).getErrorCode() == 99) {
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

    // Each step starts the next: 56 starts 57, 57 starts 5, and 5 ends the chain. initLoader with
    // an id that already exists reuses that loader instead of creating a new one.
    switch(loader.getId()) {
      case 5:
        if (showUpdateDialogIfNeeded(loader)) return;
        // Posted so the dialog dismissal and the fragment transaction run on the main thread;
        // loading is cleared only inside the runnable, so results that arrive before it runs are
        // still accepted.
        handler.post(() -> {
          showLoading(false);
          showSchedulerFragment();
          loading = false;
        });
        break;
      case 57:
        if (showUpdateDialogIfNeeded(loader)) return;
        startAccountLoader();
        break;
      case 56:
        if (showUpdateDialogIfNeeded(loader)) return;
        // Only a successful schedule load records the fetch date, formatted with the app's holiday
        // date pattern in Tokyo time; a failure still continues to the sync step.
        if (success) {
          AppSettings settings = new AppSettings(this);
          Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
          settings.setGetHolidayDate(new SimpleDateFormat(getString(R.string.xml_schedule_holiday_format)).format(cal.getTime()));
        }
        startSyncLoader();
        break;
    }

  }

  /**
   * Shows or hides the loading dialog.
   */
  public void showLoading(boolean show) {
    // The dialog is tagged LoadingDialog so that onCreate can find it again after recreation.
    if (show) {
      loadingDialog = ProgressDialogFragment.newMessage(R.string.menu_message_loading2, true);
      loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
    } else {
      // Hiding when no dialog is tracked does nothing.
      if((loadingDialog != null)) {
        loadingDialog.dismiss();
        loadingDialog = null;
      }
    }
  }

  @Override
  public void onDismissed(DialogFragment dlg) {
    // Cancels the chain's loaders 56, 57 and 5 if they exist; absent ones are skipped.
    Loader loader = LoaderManager.getInstance(this).getLoader(56);
    if(loader != null) {
      loader.cancelLoad();
    }
    loader = LoaderManager.getInstance(this).getLoader(57);
    if(loader != null) {
      loader.cancelLoad();
    }
    loader = LoaderManager.getInstance(this).getLoader(5);
    if(loader != null) {
      loader.cancelLoad();
    }
  }

  /**
   * start load schedule data.
   */
  private void startScheduleLoader() {
    // Unlike the other two start methods, this one shows a dialog without checking loading, so it
    // is the entry point for a fresh chain.
    loading = true;
    // start schedule data sync.
    showLoading(true);

    LoaderManager.getInstance(this).initLoader(56, null, this);
  }

  private void startAccountLoader() {
    // Shows the dialog only when the chain is not already marked as running, so continuing from a
    // previous step keeps the dialog already on screen.
    if (!loading) {
      loading = true;
      showLoading(true);
    }
    LoaderManager.getInstance(this).initLoader(5, null, this);
  }

  private void startSyncLoader() {
    if (!loading) {
      loading = true;
      showLoading(true);
    }
    LoaderManager.getInstance(this).initLoader(57, null, this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only a fresh start begins the chain. After recreation, syncManager is rebuilt, because
    // the dialog and permission callbacks use it, and a chain still running is reattached.
    if (savedInstanceState == null) {
      // google account check.
      AppSettings settings = new AppSettings(this);
      // With a stored Google account the chain waits until sync is ready; if a warning dialog is
      // shown instead, the chain is started later from that dialog's button or from the permission
      // result.
      if (settings.getGoogleAccountName(this) != null) {
        if (ensureGoogleAccountReady()) {
          startScheduleLoader();
        }
      } else {
        startScheduleLoader();
      }
    } else {
      syncManager = new SyncManager(this);
      loadingDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
      // A surviving progress dialog is taken as the sign that the chain was mid-way. Only loader
      // 56 is reattached, and an existing instance with that id is reused.
      loading = loadingDialog != null;
      if (loading) {
        LoaderManager.getInstance(this).initLoader(56, null, this);
      }
      // Restores the code saved in onSaveInstanceState so that a result delivered after recreation
      // is still matched.
      requestCode = savedInstanceState.getInt("requestCode");
      Logger2.log("Schedule Activity onCreate called with savedInstanceState!");
    }

  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("requestCode", requestCode);
  }

  ScheduleFragment getSchedulerFragment() {
    // Finds the fragment by the tag that showSchedulerFragment uses; the result is null before the
    // chain has finished.
    return (ScheduleFragment) getSupportFragmentManager().findFragmentByTag("SCHEDULER");
  }

  private void showSchedulerFragment() {
    // Replaces whatever is in the container, so calling this again swaps in a fresh fragment.
    ScheduleFragment schedule = new ScheduleFragment();
    getSupportFragmentManager()
      .beginTransaction()
      .replace(R.id.fragment_container, schedule, "SCHEDULER")
      .commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);

    return true;
  }

  private void resetSyncState() {
    // Clears the stored account name so that sync is treated as off, and redraws the menu to
    // match.
    AppSettings settings = new AppSettings(getApplicationContext());
    settings.setGoogleAccountName(getApplicationContext(), null);
    invalidateOptionsMenu();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    item.getItemId();

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Request 201 belongs to the sync flow. A grant either enables sync in a shown SyncFragment
    // or, when none is shown, starts the schedule chain that onCreate held back; a denial is
    // passed to syncManager. Both branches wait 5 ms on the handler before acting.
    switch (requestCode) {
      case 201: {
        // Note: If request is cancelled, the result arrays are empty.
        if (permissions.length > 0 && grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // シンク処理
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName()) != null) {
                ((SyncFragment) getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName())).setSyncEnabled(true);
              } else {
                startScheduleLoader();


              }
            }
          }, 5);
        } else {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              syncManager.onPermissionDenied();
            }
          }, 5);
        }
      }
    }
  }

  @Override
  public boolean onDialogButton(DialogInterface iface, int button) {
    // Presses are dispatched by which tagged dialog is present, checked in this order; the first
    // match handles the press, so the order matters if two dialogs are shown. Unmatched presses go
    // to the superclass.
    if (getSupportFragmentManager().findFragmentByTag("google_calendar_read_permission_warning_1") != null) {
      syncManager.onWarning1Confirmed();
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag("google_calendar_read_permission_warning_2") != null) {
        if (getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName()) != null) {
          ((SyncFragment) getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName())).setSyncEnabled(false);
        } else {
          resetSyncState();
          handler.post(new Runnable() {
            @Override
            public void run() {
              startScheduleLoader();
            }
          });
        }
        return true;
    } else if (getSupportFragmentManager().findFragmentByTag("google_calendar_read_permission_warning_3") != null) {
      if (button == DialogInterface.BUTTON_POSITIVE) {
        syncManager.onWarning3Confirmed();
      } else {
        if (getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName()) != null) {
          ((SyncFragment) getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName())).setSyncEnabled(false);
        } else {
          resetSyncState();
          handler.post(new Runnable() {
            @Override
            public void run() {
              startScheduleLoader();
            }
          });
        }
      }
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag("sync_google_account") != null) {
      // Sync is enabled only after a positive press and only if the prerequisites are already met;
      // otherwise ensureGoogleAccountReady has already shown its own warning. This branch and the
      // next two expect a SyncFragment to be shown.
      if (button == DialogInterface.BUTTON_POSITIVE && ensureGoogleAccountReady()) {
        // シンク処理
        ((SyncFragment) getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName())).setSyncEnabled(true);
      }
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag("un_sync_google_account") != null) {
      if (button == DialogInterface.BUTTON_POSITIVE) {
        ((SyncFragment) getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName())).setSyncEnabled(false);
      }
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag("sync_success_google_account") != null) {
      invalidateOptionsMenu();
      ((SyncFragment) getSupportFragmentManager().findFragmentByTag(SyncFragment.class.getSimpleName())).refreshSync();
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag("un_release_sync_google_account") != null) {
      // Releasing the account clears the schedule's synced events and redraws the tab.
      ScheduleFragment frg = getSchedulerFragment();
      frg.clearEvents();
      frg.refreshTabContent();
      invalidateOptionsMenu();
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag("is_official_schedule") != null) {
      // Both official-schedule dialogs store the new setting only on a positive press, then flip
      // the fragment's view to match.
      AppSettings settings = new AppSettings(getApplicationContext());
      if (button == DialogInterface.BUTTON_POSITIVE) {
        settings.setOfficialSchedule(true);
        ScheduleFragment frg = getSchedulerFragment();
        frg.toggleOfficial();
        frg.refreshTabContent();
      }
      return true;
    } else if (getSupportFragmentManager().findFragmentByTag("is_not_official_schedule") != null) {
      AppSettings settings = new AppSettings(getApplicationContext());
      if (button == DialogInterface.BUTTON_POSITIVE) {
        settings.setOfficialSchedule(false);
        ScheduleFragment frg = getSchedulerFragment();
        frg.toggleOfficial();
        frg.refreshTabContent();
      }
      return true;
    }
    return super.onDialogButton(iface, button);
  }

  /**
   * Google Calendar Sync
   */
  public boolean ensureGoogleAccountReady() {
    // Replaces syncManager on every call. Not ready with an account present shows warning 1; not
    // ready without one shows warning 2. In both cases false tells the caller to wait for the
    // dialog's button.
    syncManager = new SyncManager(this);
    if (!syncManager.isReady())  {
      if (syncManager.hasGoogleAccount())  {
        syncManager.showWarningDialog1();
        return false;
      } else {
        syncManager.showWarningDialog2();
        return false;
      }
    }
    return true;
  }

  public void onScheduleResult(@NonNull ActivityResult result) {

    // Result code 108 closes this screen whichever launch produced it. Otherwise only a purchase
    // launch (107) that returns 107 is passed up with its data before finishing; any other result
    // leaves the screen open.
    if (result.getResultCode() == 108) {
      finish();
    } else if ((requestCode == 107)) {
      if (result.getResultCode() == 107) {
        setResult(result.getResultCode(), result.getData());
        finish();
      }
    }
  }
}
