/*
 * Runs one Play billing flow on top of BillingActivity. That flow is either a purchase of the
 * product_id extra, or, with is_restore, a restore pass that reports what was found. onCreate
 * starts a membership-status loader and sets the mode from intent extras, finishing at once on the
 * consume flags or a missing product id. The billing callbacks then finish the activity, set
 * RESULT_OK on a successful purchase, or open the product's page. An error code 99 from the
 * membership loader marks the account deleted and stops query handling. Dismissing the dialog that
 * follows clears app data and restarts at SplashActivity.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.BillingActivity;

import app.pref.AppUtils;

import app.billing2.PurchaseCallbacks;

import app.log.ContextUtil;
import app.log.Logger2;

import app.scheme.AppDataCleaner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

import app.api.ApiResultLoader;

import app.api.portal.MembershipStatusApi;

import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;

public class PurchaseActivity extends BillingActivity implements LoaderManager.LoaderCallbacks {

    /**
     * The product to buy. It stays null in restore mode, which handleQueryResult treats as nothing
     * to open.
     */
    PurchaseItem purchaseItem = null;
    /**
     * Set by handleAccountDeleteResult; once true, handleQueryResult returns without opening any
     * page.
     */
    boolean accountDeleted = false;

    @Override
    public String getScreenName() {
        return "GooglePlayPurchase";
    }

    /*
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * ユーザー情報取得結果処理
     * 
     * @param loader
     * @param result
     */
    public void handleAccountDeleteResult(Loader loader, Boolean result) {
        // Only error code 99 is acted on. Any other membership result, success or failure, leaves
        // the flow running.
        if (loader instanceof ApiResultLoader && ((ApiResultLoader) loader).getErrorCode() == 99) {
            // アカウント削除済みダイアログ表示
            accountDeleted = true;
            MessageDialogFragment.Builder dialogBuilder = new MessageDialogFragment.Builder();
            dialogBuilder.setTitle(R.string.app_name)
                         .setMessage(getString(R.string.user_info_already_account_delete))
                         .setIcon(android.R.drawable.ic_dialog_alert)
                         .setType(DialogButtonType.TYPE_CLOSE)
                         .setCancelable(false);
            dialogBuilder.build().show(getSupportFragmentManager(), "already_account_delete");
        }
    }

    /**
     * 
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader loader, Object result) {
        Boolean isUser = (Boolean) result;
        handleAccountDeleteResult(loader, isUser);
    }

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader id 2 maps to MembershipStatusApi in onCreateLoader. This comes before the intent
        // checks, so it happens even when bad parameters end the activity below.
        LoaderManager.getInstance(this).initLoader(2, null, this);

        Intent intent = getIntent();
        // The two consume flags are read only to be rejected below; showRestoreDialog selects
        // restore mode.
        restoreAll = intent.getBooleanExtra("is_consume", false);
        singleProductMode = intent.getBooleanExtra("is_consume_item", false);
        showRestoreDialog = intent.getBooleanExtra("is_restore", false);

        purchaseItem = null;
        if (restoreAll || singleProductMode) {
            // 不正なパラメーター
            finish();
            return;
        }

        if (showRestoreDialog) {
            // Restore mode needs no product id; verifySubscriptions is a BillingActivity field set
            // here only in this mode.
            verifySubscriptions = true;
        } else {
            String skuId = intent.getStringExtra("product_id");
            if (skuId == null) {
                // 不正なパラメーター
                finish();
                return;
            }

            purchaseItem = new PurchaseItem(skuId);
        }

        // Result 0 (RESULT_CANCELED) stays unless onPurchaseConsumed sets RESULT_OK.
        setResult(0);

        // The listener is registered after the mode fields it reads are set; the early finishes
        // above never register it.
        setBillingListener(billingListener2);
    }

    /*
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:
                return new MembershipStatusApi(this);
            default:
                return null;
        }
    }

    @Override
    protected boolean canQueryPurchases() {
        return true;
    }

    /**
     * Any dialog button finishes the activity. When the account-deleted dialog is showing, app
     * data is cleared and SplashActivity started first. The base class's handler is not called.
     */
    @Override
    public boolean onDialogButton(DialogInterface dialog, int button) {
        // アカウント削除済みダイアログ
        if (getSupportFragmentManager().findFragmentByTag("already_account_delete") != null) {
            // アプリ内データクリア
            AppDataCleaner.clearAppData(this);
            // contextData確認用
            Log.d("Account Delete", ContextUtil.getContextData(this));
            // アプリ起動
            Intent splashIntent = new Intent(this, SplashActivity.class);
            this.startActivity(splashIntent);
        }

        finish();
        return true;
    }

    /**
     * Four of these callbacks always finish the activity. Setup finishes only on failure, and the
     * two query callbacks go through handleQueryResult.
     */
    PurchaseCallbacks billingListener2 = new PurchaseCallbacks() {

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            Logger2.log("PurchaseActivity#onSetupFinished");
            // A failed billing setup ends the flow with result 0.
            if (result.getResponseCode() != BillingResponseCode.OK) {
                // 失敗の場合
                finish();
            }
        }

        @Override
        public void onPurchaseAcknowledged(Purchase acknowledgedPurchase, BillingResult result) {
            Logger2.log("PurchaseActivity#onConsumeItemFinished");
            finish();
        }

        @Override
        public void onPurchaseConsumed(BillingResult result, Purchase purchase) {
            Logger2.log("PurchaseActivity#onPurchaseItemFinished");

            // RESULT_OK is set only for an OK response in plain purchase mode with a successful
            // current flow; in restore mode an OK response (the restored purchases verified)
            // says so. ITEM_ALREADY_OWNED only shows a toast and leaves the result at 0.
            // Every path then finishes.
            if (result.getResponseCode() != BillingResponseCode.OK) {
                if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // すでに購入済みのとき
                    Toast.makeText(PurchaseActivity.this, R.string.subscribe_already_contract, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            else if (!showRestoreDialog && !singleProductMode && !restoreAll && currentFlow.getSucceeded()) {
                // 購入処理成功
                setResult(RESULT_OK);
            } else if (showRestoreDialog) {
                Toast.makeText(PurchaseActivity.this, R.string.restore_complete, Toast.LENGTH_SHORT).show();
            }

            finish();
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, ArrayList skuDetailsList, ArrayList purchaseList) {
            // Both query callbacks feed handleQueryResult. Here the third list is the purchase
            // list, while the history callback passes its history records there, and only that
            // third list decides the restore message.
            handleQueryResult(result, skuDetailsList, null, purchaseList);
        }

        @Override
        public void onPurchaseHistoryResponse(BillingResult result, ArrayList purchaseList, ArrayList purchaseHistoryRecordList) {
            handleQueryResult(result, null, purchaseList, purchaseHistoryRecordList);
        }

        @Override
        public void onPurchasesQueried(List inAppPurchaseList, List subsPurchaseList) {
            Logger2.log("PurchaseActivity#onConsumeMultiItemFinished");
            finish();
        }

        @Override
        public void onPurchasesUpdated(List purchasesList) {
            Logger2.log("PurchaseActivity#onAcknowledgePurchaseFinished");
            finish();
        }

        private void handleQueryResult(BillingResult result, ArrayList skuDetailsList, ArrayList purchaseList, ArrayList restoredList) {

            // Blocks the calling thread for one second before handling the result; an interrupt is
            // only printed.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Logger2.log("PurchaseActivity#onQueryItemFinished");

            // A deleted account stops here, so the dialog, not a purchase page, decides what
            // happens next.
            if (accountDeleted) return;

            // Restore mode reaches here with purchaseItem null. The toast reports whether the
            // third list holds any entry, and then the activity finishes.
            if (restoreAll || singleProductMode || purchaseItem == null) {
                if (showRestoreDialog) {
                    if (restoredList != null && restoredList.size() > 0) {
                        // 復元完了
                        Logger2.log("PurchaseActivity#onQueryItemFinished 復元完了");
                        Toast.makeText(PurchaseActivity.this, R.string.restore_complete, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // 復元する購入なし
                        Logger2.log("PurchaseActivity#onQueryItemFinished 復元なし");
                        Toast.makeText(PurchaseActivity.this, R.string.restore_no_purchase, Toast.LENGTH_SHORT).show();
                    }
                }
                finish();
                return;
            }

            // Subscription product ids go through openLink and others through openPage. Neither
            // branch finishes here, so the activity stays open for the billing callbacks.
            if (AppUtils.isSubscriptionSku(purchaseItem.productId)) {
                openLink(purchaseItem.productId);
                return;
            }
            else {
                openPage(purchaseItem.productId);
                return;
            }
        }
    };

}
