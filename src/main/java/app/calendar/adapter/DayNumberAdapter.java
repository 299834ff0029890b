/*
 * Supplies eight icon cells per page: position p shows the drawable named iconNamePrefix followed
 * by page*8+p+1, so page 0 shows icons 1 to 8 and page 2 shows icons 17 to 24. Each view is tagged
 * with that number and given the fixed cellHeight. Recycled views are reused, and their icon, tag
 * and height are set again on every bind.
 */
package app.calendar.adapter;

import util.ResourceUtil;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class DayNumberAdapter extends BaseAdapter{
	private LayoutInflater inflater = null;
	private int page = 0;
	private int cellHeight = 0;

	public DayNumberAdapter(Context context, int page, int cellHeight){
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.page = page;
		this.cellHeight = cellHeight;
	}

	@Override
	public int getCount() {
		return 8;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private int dayNumberAt(int position){
		// 表示するアイコン番号の計算
		return page * 8 + position+1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View iconView;

		if(convertView == null){
			// レイアウトを作成
			iconView = inflater.inflate(LayoutRes.dayNumberItem, parent, false);
		}else{
			iconView = convertView;
		}

		// 表示サイズを設定
		AbsListView.LayoutParams glp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.cellHeight);
		iconView.setLayoutParams(glp);

		// アイコン表示部分を取得
		ImageView dayIcon = iconView.findViewById(IdRes.dayIcon);
		int day = dayNumberAt(position);
		iconView.setTag(day);
		int iconID = ResourceUtil.getDrawableId(iconView.getContext(), iconView.getContext().getString(StringRes.iconNamePrefix) + String.valueOf(day));
		dayIcon.setImageResource(iconID);

		return iconView;
	}
}
