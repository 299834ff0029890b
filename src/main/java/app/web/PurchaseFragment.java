/*
 * Base for fragments that buy in-app products through a hosting BillingActivity.
 * launchPurchaseFlow and startLoader set purchasing. startPurchase and purchaseContentItem only
 * register purchaseListener and this fragment with the activity. Billing callbacks come back
 * through purchaseListener and clear purchasing while setting loaded. loaded survives recreation
 * in the saved-state bundle. Dismissal and onDestroy check purchasing before cancelling the
 * loader.
 */
package app.web;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import app.billing.BillingActivity;

import app.billing2.PurchaseCallbacksAdapter;

import app.db.ConanStore;

import app.dialog.ProgressDialogFragment;

import app.dialog.type.DialogCallback;

import app.api.ApiResultLoader;

import app.log.Logger2;

import androidx.loader.content.Loader;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

abstract public class PurchaseFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, ProgressDialogFragment.DismissListener, DialogCallback {

  /**
   * Reset to false when a flow starts. It turns true only when an update or history response
   * arrives while purchasing is still set.
   */
  protected boolean loaded = false;
  /**
   * The dismiss and destroy paths act only while this is true. The two billing result handlers
   * ignore results that arrive after it has been cleared.
   */
  protected boolean purchasing = false;

  protected Handler handler;

  @Override
  protected void initView(Bundle savedInstanceState) {
    Logger2.log(PurchaseFragment.this.getClass().getSimpleName() + ":initView");
    // handleLoaderResult and launchPurchaseFlow post through this handler, so initView must run
    // before either is called.
    handler = new Handler(Looper.getMainLooper());
    if (savedInstanceState != null) {
      // Reads the same "loaded" key that onSaveInstanceState writes. onCreate reads it too.
      loaded = savedInstanceState.getBoolean("loaded");
    }
  }

  @Override
  protected void showMessage(String message) {
    ((BillingActivity) getActivity()).setDialogCallback(this);
    super.showMessage(message);
  }

    protected PurchaseItem findPurchaseItem(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        }

        PurchaseItem purchase = null;
        ConanStore store = new ConanStore(getContext());
        store.openReadable();
        purchase = store.getPurchase(productId);
        store.close();
        return purchase;
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      loaded = savedInstanceState.getBoolean("loaded");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Logger2.log(this.getClass().getSimpleName() + ":onSaveInstanceState");
    super.onSaveInstanceState(outState);
    // The key must match the one read in initView and onCreate.
    outState.putBoolean("loaded", loaded);
  }

  protected void finishPurchase(int loaderId) {
    // An id of zero or below skips the loader lookup. purchasing is cleared in either case.
    if (loaderId > 0) {
      Loader result = LoaderManager.getInstance(PurchaseFragment.this).getLoader(loaderId);
      if (result != null) {
        result.cancelLoad();
      }
    }
    purchasing = false;
  }

  abstract protected int getLoaderId();

  abstract protected void onPurchaseFinished();

  protected void startLoader(int id, Bundle args) {
    LoaderManager.getInstance(PurchaseFragment.this).initLoader(id, args, PurchaseFragment.this);
    setLoading(true);
    purchasing = true;
    loaded = false;
  }

  protected boolean handleLoaderResult(Loader data) {
    // Only an answer that asks for an app update is handled here (with the update dialog); other
    // errors, such as maintenance or a deleted account, are left to the subclass.

    if (data instanceof ApiResultLoader) {
      ApiResultLoader resultLoader = (ApiResultLoader) data;
      if (resultLoader.isUpdateRequired()) {
        // Posted to the main looper, so the flag, the loading state and the dialog change there
        // whatever thread delivered the result. Returning true marks the result as handled.
        handler.post(new Runnable() {
          @Override
          public void run() {
            purchasing = false;
            setLoading(false);
            showUpdateDialog();
          }
        });
        return true;
      }
    }
    return false;
  }

  protected void cancelPurchase() {
    // Loading is hidden only if a purchase was running, but the activity goes back in every case.
    if (purchasing) {
      purchasing = false;
      setLoading(false);
    }
    getActivity().onBackPressed();
  }

  @Override
  public void onDismissed(DialogFragment df) {
    // Only a running purchase is torn down: the loader from getLoaderId is cancelled and the
    // activity goes back.
    if (purchasing) {
      finishPurchase(getLoaderId());
      getActivity().onBackPressed();
    }
  }

  @Override
  public boolean onDialogButton(DialogInterface dialog, int button) {
    cancelPurchase();
    return true;
  }

  @Override
  public void onDialogCancel(DialogInterface dialog) {
    cancelPurchase();
  }

  @Override
  public void onLoaderReset(Loader data) {
  }


  protected void onPurchasesReady() {
  }

  protected void onPurchasesUpdated(boolean loaded) {
    BillingActivity activity = (BillingActivity) this.getActivity();
    // The dialog callback is cleared before the purchasing check, so it is dropped even for late
    // results.
    activity.setDialogCallback(null);
    if (!purchasing) {
      return;
    }
    this.loaded = true;
    purchasing = false;
  }

  protected void onPurchaseHistoryRetrieved(boolean loaded) {
    BillingActivity activity = (BillingActivity) this.getActivity();
    // Unlike onPurchasesUpdated, this allows a detached fragment. When a purchase was running, it
    // also calls onPurchaseFinished after the flags change.
    if ( activity == null ) {
      return;
    }
    activity.setDialogCallback(null);
    if (!purchasing) {
      return;
    }
    this.loaded = true;
    purchasing = false;
    onPurchaseFinished();
  }


  protected void onConsumeFinished(boolean success) {
  }

  protected PurchaseCallbacksAdapter purchaseListener = new PurchaseCallbacksAdapter() {

    @Override
    public void onPurchaseConsumed(BillingResult result, Purchase purchase) {
      super.onPurchaseConsumed(result, purchase);
      // Response code 0, the billing library's OK code, becomes the boolean that is passed on.
      PurchaseFragment.this.onPurchasesUpdated(result.getResponseCode() == 0);
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult result, ArrayList list, ArrayList list1) {
      super.onPurchaseHistoryResponse(result, list, list1);
      onPurchaseHistoryRetrieved(result.getResponseCode() == 0);
    }

    @Override
    public void onPurchaseAcknowledged(Purchase purchase, BillingResult result) {
      Logger2.log(getClass().getSimpleName() + ":onConsumeItemFinished:" + result);
      onConsumeFinished(result.getResponseCode() == 0);
      setLoading(false);
    }
  };

  protected void launchPurchaseFlow(ArrayList productIds) {
    loaded = false;
    purchasing = true;

    BillingActivity activity = (BillingActivity) this.getActivity();
    activity.setBillingListener(purchaseListener);
    activity.setDialogCallback(this);
    activity.setProductIds(productIds);

    // If billing is not ready, the query is posted once more, 100 ms later, on the main thread.
    if (activity.isBillingAvailable()) {
      activity.queryProducts("inapp");
    } else {
      handler.postDelayed(() -> {
        activity.queryProducts("inapp");
      }, 100);
    }
  }

  protected void startPurchase(String sku) {
    BillingActivity activity = (BillingActivity) getActivity();
    activity.setBillingListener(purchaseListener);
    activity.setDialogCallback(this);
    activity.openPage(sku);
  }

  protected void purchaseContentItem(String sku, int contentId) {
    // The content id is written to the stored purchase record before the page opens. A sku with no
    // record opens without saving anything.
    ConanStore store = new ConanStore(getContext());
    store.openReadable();
    PurchaseItem purchase = store.getPurchase(sku);
    if (purchase != null) {
      purchase.contentId = contentId;
      store.savePurchase(purchase);
    }
    store.close();


    BillingActivity activity = (BillingActivity) getActivity();
    activity.setBillingListener(purchaseListener);
    activity.setDialogCallback(this);
    activity.openPageAt(sku, contentId);
  }

  protected void setLoading(boolean loading) {
    BillingActivity activity = (BillingActivity) getActivity();
    activity.setLoading(loading);
    if (loading) {
      Fragment dialog = activity.getLoadingDialog();
      if (dialog != null) {
        // Only when loading is shown does the loading dialog get this fragment as its target.
        dialog.setTargetFragment(PurchaseFragment.this, 104);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // An in-flight loader is cancelled first. setLoading(false) runs either way, so getActivity()
    // must still return a BillingActivity here.
    if (purchasing) {
      finishPurchase(getLoaderId());
    }
    setLoading(false);
  }
}
