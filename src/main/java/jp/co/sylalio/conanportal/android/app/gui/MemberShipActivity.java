/*
 * Membership screen for one subscription product on top of BottomTabActivity's billing flow. When
 * purchase history arrives it sets verifySubscriptions, lets the base class handle the history,
 * then shows a web page with the price stored for the product, or no price when billing setup
 * fails. The next onResult in that mode marks a non-member as member, flags MainActivity to
 * restart and shows an owned or canceled dialog depending on whether any subscription purchase
 * auto-renews. Those dialogs lead to finishWithSubscription, which ends with RESULT_OK.
 */
package jp.co.sylalio.conanportal.android.app.gui;

import app.billing.BottomTabActivity;
import app.dialog.type.DialogButtonType;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.db.ConanStore;
import app.dialog.MessageDialogFragment;
import app.purchase.SubscriptionPurchaseTask;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

import web.WebPageFragment;

public class MemberShipActivity extends BottomTabActivity {
	@Override
	public String getScreenName() {
		return null;
	}

	@Override
	protected int getDefaultTab() {
		return 0;
	}

	@Override
	protected ArrayList getDefaultProductIds() {
		ArrayList skuList = new ArrayList();
		skuList.add("jp.co.sylalio.conanportal.android.subscription30.500");
		return skuList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean canQueryPurchases() {
		return true;
	}

	//+ Webページの読み込み
	void showWebPage(String price) {
		if (isFinishing()) {
			return;
		}
		if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}
		String url = AppUtils.buildUri(getApplicationContext(), getString(2131886890));

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.webFragmentContainer,
						WebPageFragment.newInstance(url, price),
						"MemberShipWebFragment")
				.commit();
	}

	void loadSubscriptionPrice() {
		// DBから販売価格を取得して表示します
		ConanStore store = new ConanStore(getApplicationContext());
		store.openReadable();
		PurchaseItem item = store.getPurchase("jp.co.sylalio.conanportal.android.subscription30.500");
		store.close();

		// A missing DB record passes null, the same as a failed billing setup.
		String priceStr = item!=null ? item.price : null;
		showWebPage(priceStr);
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		super.onBillingSetupFinished(result);
		// Any response code other than 0 (OK) leaves no price, so the page is shown without one.
		if (result.getResponseCode() != 0) {
			// 販売価額が取れないので固定文言の表示にします
			showWebPage(null);
		}
	}

	@Override
	public void onPurchaseHistoryResponse(BillingResult result, ArrayList list, ArrayList skuList) {
		// サブスク商品として確認します
		verifySubscriptions = true;

		super.onPurchaseHistoryResponse(result, list, skuList);

		// 販売価格を取得します
		loadSubscriptionPrice();
	}

	@Override
	public void onResult(boolean success) {
		if (!verifySubscriptions) {
			// サブスクチェックモード以外は通常どおり処理します
			super.onResult(success);
			return;
		}
		// Cleared first so only one onResult per history response is handled this way.
		verifySubscriptions = false;

		// hideProgress
		setLoading(false);

		if (!success) {
			// Status 41 of the current flow ends silently; other failures get the base handling.
			if (currentFlow.getStatus() == 41) {
				return;
			}

			// その他のエラーは通常どおり
			super.onResult(success);
			return;
		}

		AppSettings pref = new AppSettings(this);
		// An existing member gets no dialog and no result change.
		if (pref.isMember()) {
			// スキップ
			return;
		}

		pref.setMember(true);
		MainActivity.setRestartOnStart(true);

		setResult(Activity.RESULT_OK);

		if (currentFlow == null) {
			return;
		}

		SubscriptionPurchaseTask task = (SubscriptionPurchaseTask) currentFlow;
		ArrayList<Purchase> purchaseList = (ArrayList<Purchase>) task.getPurchaseResult().purchases;
		// Checks the first product of each purchase; one auto-renewing subscription is enough for
		// the owned dialog, otherwise the canceled dialog shows.
		for (Purchase p : purchaseList) {
			String productId = (String) p.getProducts().get(0);
			if (AppUtils.isSubscriptionSku(productId)) {
				// Purchase(オーダー)から自動有効を確認します
				if (p.isAutoRenewing()) {		// 契約中かどうか
					showSubOwnedDialog();
					return;
				}
			}
		}
		showSubCanceledDialog();
	}

	@Override
	public void onDialogCancel(DialogInterface dialog) {
		// 最後のダイアログを閉じたら終了します
		if (getSupportFragmentManager().findFragmentByTag("sub_owned") != null) {
			finishWithSubscription();
			return;
		}
		super.onDialogCancel(dialog);
	}

	// 購入後の処理が終わった場合
	public void finishWithSubscription() {
		MainActivity.setRestartOnStart(true);
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void showSubCanceledDialog() {
		DialogFragment dialog = MessageDialogFragment.newWithButtonsCancelable(
				2131886269, 2131886338,
				android.R.drawable.ic_dialog_alert,
				2131886234,
				2131886212,
				0, false
		);
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "sub_canceled");
	}

	private void showSubOwnedDialog() {
		// ダイアログ：自動更新有効の場合
		DialogFragment dialog = MessageDialogFragment.newWithIcon(
				2131886269, 2131886644,
				android.R.drawable.ic_dialog_alert, DialogButtonType.TYPE_CLOSE
		);

		dialog.show(getSupportFragmentManager(), "sub_owned");
	}

	@Override
	public boolean onDialogButton(DialogInterface dialog, int button) {
		// Routed by which dialog tag is present: in sub_canceled every button is consumed but only
		// the negative one finishes, while any button in sub_owned finishes.
		if (getSupportFragmentManager().findFragmentByTag("sub_canceled") != null) {
			if (button == DialogInterface.BUTTON_NEGATIVE) {
				finishWithSubscription();
			}
			return true;

		} else if (getSupportFragmentManager().findFragmentByTag("sub_owned") != null) {
			finishWithSubscription();
			return true;
		}

		return super.onDialogButton(dialog, button);
	}
}
