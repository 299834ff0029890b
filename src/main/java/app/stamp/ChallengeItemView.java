/*
 * Binds one challenge row of the shop and chooses which state text it shows. The member flag is
 * static, so setMember changes the state text of every row bound after it. Rows already bound keep
 * their text until they are bound again.
 */
package app.stamp;

import android.view.View;
import android.widget.TextView;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.ChallengeItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

/**
 * One challenge of the challenge shop: its title, detail and state (member, bought or price).
 * The row keeps this item as its tag, which the shop reads on a tap.
 */
public class ChallengeItemView {

    /**
     * Shared by all instances and false until setMember is called. It is read only in bind, so it
     * must be set before the rows are bound.
     */
    private static boolean member = false;

    private final ChallengeItem item;
    private final PurchaseItem purchase;

    public ChallengeItemView(ChallengeItem item, PurchaseItem purchase) {
        this.item = item;
        this.purchase = purchase;
    }

    public static void setMember(boolean isMember) {
        member = isMember;
    }

    public boolean isPurchased() {
        // True when either the challenge itself or its purchase record says bought. A missing
        // record counts as not bought.
        return item.isPurchased || (purchase != null && purchase.isPurchased);
    }

    public String getSku() {
        return item.sku;
    }

    public void bind(View view) {
        view.setTag(this);
        ((TextView) view.findViewById(R.id.challenge_title)).setText(item.title_name);
        ((TextView) view.findViewById(R.id.challenge_detail)).setText(item.detail);
        TextView state = view.findViewById(R.id.challenge_state);
        // Checked in order: member beats bought, bought beats a known price, and the buy text is
        // the fallback. For example, a non-member whose record has a null price sees the buy text.
        if (member) {
            state.setText(R.string.challenge_state_member);
        } else if (isPurchased()) {
            state.setText(R.string.challenge_state_purchased);
        } else if (purchase != null && purchase.price != null) {
            state.setText(purchase.price);
        } else {
            state.setText(R.string.challenge_state_buy);
        }
    }
}
