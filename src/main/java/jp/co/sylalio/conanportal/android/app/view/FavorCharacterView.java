/*
 * Shows one favorite-character slot. bind stores the item, tags the view with its slot index and
 * makes exactly one of three layouts visible, filling the term label and image when an item is
 * present. Character images come from one static Picasso loader whose OkHttp client adds a Referer
 * header built from API resource strings. Taps on the clickable children go to onClick, which
 * forwards them to the EventListener; the listener is cleared on detach, so it must be set again
 * before callbacks resume.
 */
package jp.co.sylalio.conanportal.android.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem;
import jp.co.sylalio.conanportal.android.app.model.MyFavorItem;

import util.ResourceUtil;

public final class FavorCharacterView
        extends FrameLayout
        implements View.OnClickListener {
    /**
     * Bound item; null means the slot is empty, and onClick then sends no present or kisekae
     * event.
     */
    private MyFavorItem item;
    private EventListener listener;
    /**
     * Static field holding the shared loader; it stays null until the first image load.
     */
    private static Picasso imageLoader;

    public FavorCharacterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.initViews();
    }

    // Adds a Referer header pointing at the API host to every image request.
    private final Interceptor createRefererInterceptor() {
        String scheme = this.getContext().getString(ResourceUtil.getStringId(this.getContext(), "api_scheme"));
        String domain = this.getContext().getString(ResourceUtil.getStringId(this.getContext(),
                "api_domain"));
        String refererUrl = scheme + "://" + domain;
        // The URL is built once here and captured by the lambda, so every request from the shared
        // client carries the same value.
        return (chain) -> {
            return addRefererHeader(refererUrl, chain);
        };
    }

    private static Response addRefererHeader(String refererUrl, Interceptor.Chain chain) throws IOException {
        // header() replaces any Referer already on the request instead of adding a second one.
        return chain.proceed(chain.request().newBuilder().header("Referer", refererUrl).build());
    }

    private final void initViews() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.favor_character_view, this);

        // Every clickable child routes to onClick, which tells them apart by id; the casts require
        // these exact widget types in the layout.
        View view = this.findViewById(R.id.btn_present);
        ((ImageButton)view).setOnClickListener(this);

        view = this.findViewById(R.id.btn_favor_change);
        ((ImageButton)view).setOnClickListener(this);

        view = this.findViewById(R.id.btn_favor_set);
        ((ImageButton)view).setOnClickListener(this);

        view = this.findViewById(R.id.img_favor_chara);
        ((ImageView)view).setOnClickListener(this);

        view = this.findViewById(R.id.btn_home_kisekae);

        ((ImageButton)view).setOnClickListener(this);
    }

    private final void updateCharacterImage() {
        MyFavorItem myFavorItem = this.item;
        // There is nothing to show without an item; bind also calls this only when an item exists.
        if (myFavorItem == null) {
            return;
        }

        View favorChara = this.findViewById(R.id.img_favor_chara);
        ImageView imageView = (ImageView)favorChara;

        // A null character gives a null URL, for which Picasso starts no request and shows the
        // placeholder; a failed download shows the blank image.
        this.buildImageLoader()
                .load(myFavorItem.getCharacter() != null ? myFavorItem.getCharacter().getImage_url() : null)
                .placeholder(R.drawable.favor_icon_null_light)
                .error(R.drawable.img_blank)
                .into((ImageView)imageView);
    }

    /**
     * One HTTP client and image loader are built on first use and shared by all views, carrying
     * the Referer interceptor.
     */
    private final Picasso buildImageLoader() {
        if (imageLoader == null) {
            OkHttpClient httpClient = (new OkHttpClient.Builder()).addInterceptor(this.createRefererInterceptor()).build();
            OkHttp3Downloader downloader = new OkHttp3Downloader(httpClient);

            // The loader keeps the application context because it is static and would otherwise
            // hold on to the first view's context.
            imageLoader = new Picasso.Builder(this.getContext().getApplicationContext())
                    .downloader(downloader)
                    .build();
        }
        return imageLoader;
    }

    public final void bind(MyFavorItem item, int index, boolean canAdd) {
        this.item = item;
        // The slot index is kept as the view tag (an Integer), so handlers that receive this view
        // can recover its position.
        this.setTag(index);

        View view = this.findViewById(R.id.layout_character);
        LinearLayout layoutCharacter = (LinearLayout)view;

        view = this.findViewById(R.id.layout_not_set_enabled);
        RelativeLayout layoutEnabled = (RelativeLayout)view;

        view = this.findViewById(R.id.layout_not_set_disabled);
        RelativeLayout layoutDisabled = (RelativeLayout)view;

        view = this.findViewById(R.id.label_favor_term);
        TextView label = (TextView)view;

        // INVISIBLE rather than GONE keeps each layout's space, so the slot size does not change
        // between states.
        if (item != null) {
            layoutCharacter.setVisibility(View.VISIBLE);
            layoutEnabled.setVisibility(View.INVISIBLE);
            layoutDisabled.setVisibility(View.INVISIBLE);

            label.setText(item.getMonthDuration());
            this.updateCharacterImage();
        } else {
            layoutCharacter.setVisibility(View.INVISIBLE);
            // An empty slot shows the enabled placeholder when canAdd is true and the disabled one
            // otherwise.
            if (canAdd) {
                layoutEnabled.setVisibility(View.VISIBLE);
                layoutDisabled.setVisibility(View.INVISIBLE);
            } else {
                layoutEnabled.setVisibility(View.INVISIBLE);
                layoutDisabled.setVisibility(View.VISIBLE);
            }
        }
    }

    public final EventListener getEventListener() {
        return this.listener;
    }

    public final MyFavorItem getItem() {
        return this.item;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The change and set buttons raise the same onFavorChange callback, passing this view.
            case R.id.btn_favor_change:
                if (this.listener != null) {
                    EventListener listener = this.listener;
                    listener.onFavorChange(this);
                }
                break;
            case R.id.btn_favor_set:
                if (this.listener != null) {
                    EventListener listener = this.listener;
                    listener.onFavorChange(this);
                }
                break;
            case R.id.btn_home_kisekae:
                Integer characterId;
                MyFavorItem item = this.item;
                // A kisekae event needs an item, a character and a non-null id; if any of them is
                // missing, the tap is dropped silently.
                if (item != null) {
                    FavorCharacterItem character = item.getCharacter();
                    if (character != null) {
                        characterId = character.getId();
                    } else {
                        characterId = null;
                    }
                } else {
                    characterId = null;
                }

                if (characterId != null) {
                    if (this.listener != null) {
                        EventListener listener = this.listener;
                        int kisekaeCharacterId = characterId.intValue();
                        listener.onKisekae(kisekaeCharacterId);
                    }
                }
                break;
            case R.id.btn_present:
                MyFavorItem myFavorItem = this.item;
                if (myFavorItem != null) {
                    if (this.listener != null) {
                        EventListener listener = this.listener;
                        listener.onPresent(myFavorItem);
                    }
                }
                break;
            case R.id.img_favor_chara:
                // Tapping the image only retries the image load; no listener is called.
                this.updateCharacterImage();
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing here releases the listener reference held by a detached view.
        this.listener = null;
        super.onDetachedFromWindow();
    }

    public final void setEventListener(EventListener eventListener) {
        this.listener = eventListener;
    }

    /**
     * Only stores the item; the visibility, label and image are not updated until bind runs or the
     * image is tapped.
     */
    public final void setItem(MyFavorItem item) {
        this.item = item;
    }

    public interface EventListener {
        void onPresent(MyFavorItem item);

        void onKisekae(int characterId);

        void onFavorChange(FavorCharacterView view);
    }
}
