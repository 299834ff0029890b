/*
 * Pairs a scheduled stamp with its purchase record and renders the purchase widget: the price
 * label, the buy button and the present text. The getters treat a missing purchase record as no
 * product ID and not purchased. bindView chooses one of three widget states and tags the button
 * with this binder.
 */
package app.stamp;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.sylalio.conanportal.android.app.R;
import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.ScheduleStampItem;

public class StampPurchaseBinder {
    /**
     * Stamp
     */
    public ScheduleStampItem scheduleItem;

    /**
     * Purchse info
     */
    public PurchaseItem purchaseItem;

    // ****************************************************************
    // Constructor

    /**
     * コンストラクタ
     */
    public StampPurchaseBinder(ScheduleStampItem stamp, PurchaseItem purchase) {
        this.scheduleItem = stamp;
        this.purchaseItem = purchase;
    }

    /**
     * Product Idを取得
     */
    public String getProductId() {
        return purchaseItem == null ? null : purchaseItem.productId;
    }

    /**
     * 購入済フラグを取得
     */
    public boolean isPurchased() {
        return purchaseItem == null ? false : purchaseItem.isPurchased;
    }

    /**
     * 購入ウィジェットを更新
     *
     * @param view 購入ウィジットのView
     */
    public void bindView(View view) {
        TextView priceTextView = (TextView) view.findViewById(R.id.stamp_item_price);
        ImageButton buyButton = (ImageButton) view.findViewById(R.id.stamp_item_buy_button);
        TextView presentText = (TextView) view.findViewById(R.id.stamp_item_present);

        // 価格
        if (purchaseItem == null || TextUtils.isEmpty(purchaseItem.price))
            priceTextView.setText(view.getContext().getApplicationContext().getString(R.string.stamp_price_not_yet));
        else
            priceTextView.setText(purchaseItem.price);

        // 購入管理

        AppSettings appSetting = new AppSettings(view.getContext().getApplicationContext());
        // Member status is checked first, so a member always sees the disabled inactive button,
        // even for an unpurchased stamp.
        if (appSetting.isMember()){
            priceTextView.setVisibility(View.GONE);
            buyButton.setImageResource(R.drawable.btn_buy_inactive_bottomsheet);
            buyButton.setEnabled(false);
            presentText.setVisibility(View.INVISIBLE);
        } else if (purchaseItem != null && purchaseItem.isPurchased) {
            // 購入済
            priceTextView.setVisibility(View.GONE);
            buyButton.setImageResource(R.drawable.icon_buyst_cmpl);
            buyButton.setEnabled(false);
            presentText.setVisibility(View.VISIBLE);
        } else {
            // 未購入
            priceTextView.setVisibility(View.VISIBLE);
            buyButton.setImageResource(R.drawable.btn_buyst_on);
            buyButton.setEnabled(true);
            presentText.setVisibility(View.VISIBLE);
        }

        // A click handler can read the binder back from the button's tag to learn which product
        // was tapped.
        buyButton.setTag(this);
    }
}
