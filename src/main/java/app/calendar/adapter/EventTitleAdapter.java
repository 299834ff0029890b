/*
 * Binds each ScheduleInfo into a one-line title row. The title is the remark prefixed by a space,
 * passed through ColorUtils.truncateBytes with 15 when truncateTitle was set at construction. The
 * background color comes from getSortOrder.
 */
package app.calendar.adapter;

import app.res.IdRes;
import app.res.LayoutRes;
import app.util2.ColorUtils;
import app.schedule.CalendarPagerFragment;
import app.schedule.loader.ScheduleInfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 予定タイトル表示用アダプター
 *
 */
public class EventTitleAdapter extends ArrayAdapter{
	private LayoutInflater inflater = null;
	private CalendarPagerFragment colorPalette = null;
	private boolean truncateTitle = false;

	public EventTitleAdapter(Context context, int textViewResourceId, ArrayList objects, CalendarPagerFragment colorPalette, boolean truncateTitle) {
		super(context, textViewResourceId, objects);

		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.colorPalette = colorPalette;
		this.truncateTitle = truncateTitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ビューを受け取る
		View view = convertView;

		if(view == null){
			// 受け取ったビューがnullなら新しくビューを生成
			view = inflater.inflate(LayoutRes.eventTitleItem, parent, false);
		}

		// 表示すべきデータの取得
		ScheduleInfo scheduleInfo = (ScheduleInfo)getItem(position);

		// 名前表示
		TextView textView = view.findViewById(IdRes.eventTitle);
		String title = " " + scheduleInfo.getRemark();
		if(truncateTitle){
			textView.setText(ColorUtils.truncateBytes(title, 15));
		}else{
			textView.setText(title);
		}

		// 色設定。色が設定されていない場合は背景なし
		if(scheduleInfo.getSortOrder() != 0){
			textView.setBackgroundColor(ColorUtils.hexToColor(scheduleInfo.getSortOrder()));
		}else{
			textView.setBackgroundColor(Color.TRANSPARENT);
		}

		return view;
	}
}
