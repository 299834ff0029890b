/*
 * Backs a list widget with a possibly null list of FavorCharacterItem, showing each entry's name
 * in one text view per row. getCount and getItem both treat a null list as empty, and getView asks
 * getItem for its row. A missing or out-of-range item therefore gives a row with null text instead
 * of an exception. Row views are inflated from the layout only when the widget passes none in, and
 * are reused otherwise.
 */
package app.favor2;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem;

public final class FavorCharacterAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<FavorCharacterItem> items;

    public FavorCharacterAdapter(Context context, List<FavorCharacterItem> items) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.items = items;
        LayoutInflater from = LayoutInflater.from(context);
        Intrinsics.checkNotNullExpressionValue(from, "from(context)");
        this.inflater = from;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        List<FavorCharacterItem> list = this.items;
        return list != null ? list.size() : 0;
    }

    @Override
    public FavorCharacterItem getItem(int position) {
        List<FavorCharacterItem> list = this.items;
        // Positions at or past the end give null instead of throwing; getView relies on this when
        // it sets the row text.
        if (list != null && position < list.size()) {
            return (FavorCharacterItem) this.items.get(position);
        }
        return null;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated against the parent so layout params resolve, but not attached, because the
            // widget adds the returned row itself.
            view = this.inflater.inflate(R.layout.favor_character_list_item, viewGroup, false);
        }
        View findViewById = view.findViewById(R.id.character_name);
        Intrinsics.checkNotNullExpressionValue(findViewById, "nameView.findViewById(R.id.character_name)");
        FavorCharacterItem item = getItem(position);
        ((TextView) findViewById).setText(item != null ? item.getName() : null);
        Intrinsics.checkNotNullExpressionValue(view, "nameView");
        return view;
    }
}
