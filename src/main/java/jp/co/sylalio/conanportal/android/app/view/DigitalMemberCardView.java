/*
 * Displays a digital member card: the constructor inflates the layout into this view, and callers
 * then set the card image by URL and the member number text, each on its own and in any order.
 */
package jp.co.sylalio.conanportal.android.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.R;

public class DigitalMemberCardView extends FrameLayout {
    private AsyncUrlImageView cardImage;
    private TextView memberNo;

    public DigitalMemberCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initViews();
    }

    private void initViews() {
        // Inflating with this view as the root attaches the layout and returns this view, so the
        // lookups below search its new children.
        View parent = LayoutInflater.from(this.getContext())
                .inflate(R.layout.digital_member_card_view, this);
        this.cardImage = (AsyncUrlImageView)parent.findViewById(R.id.image_card);
        this.memberNo = (TextView)parent.findViewById(R.id.label_no);
    }

    public void setCardImageUrl(String cardImageUrl) {
        this.cardImage.setTag(cardImageUrl);
        this.cardImage.load(cardImageUrl, null, null, 1);
    }

    public void setMemberNo(String no) {
        this.memberNo.setText(no);
    }
}
