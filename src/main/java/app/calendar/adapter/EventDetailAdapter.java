/*
 * Binds ScheduleInfo items into detail rows. Each row gets a color bar whose form depends on
 * whether the item is active, start and end times converted from the parse format to the display
 * format, and the remark. setTruncateEnabled chooses whether rows bound afterwards pass the remark
 * through ColorUtils.truncateBytes.
 */
package app.calendar.adapter;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util2.ColorUtils;
import app.schedule.loader.ScheduleInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 予定単体表示用アダプター
 *
 */
@SuppressWarnings("unchecked")
public class EventDetailAdapter extends ArrayAdapter{
	private LayoutInflater inflater = null;
	private boolean showTruncated = false;

	public EventDetailAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);

		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setTruncateEnabled(boolean showTruncated){
		this.showTruncated = showTruncated;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 表示すべき予定の取得
		ScheduleInfo scheduleInfo = (ScheduleInfo)getItem(position);

		// ビューを受け取る
		View view = convertView;
		if(view == null){
			// 受け取ったビューがnullなら新しくビューを生成
			view = inflater.inflate(LayoutRes.eventDetailItem, null);
		}

		// ビューの取得
		FrameLayout colorBarFull = view.findViewById(IdRes.colorBarFull);
		LinearLayout colorBarSide = view.findViewById(IdRes.colorBarSide);
		TextView startTimeView = view.findViewById(IdRes.startTimeView);
		TextView endTimeView = view.findViewById(IdRes.endTimeView);
		TextView remarkView = view.findViewById(IdRes.remarkView);

		// 時刻の整形
		SimpleDateFormat sdfParse = new SimpleDateFormat(view.getContext().getString(StringRes.parseFormat), Locale.JAPANESE);
		// Both formatters are rebuilt on every bind from string resources.
		SimpleDateFormat sdfDisplay = new SimpleDateFormat(view.getContext().getString(StringRes.displayFormat), Locale.JAPANESE);

		// 色領域表示
		if(scheduleInfo.isActive()){
			// 表示中の予定の場合表示領域全体に色を付ける
			colorBarFull.setVisibility(View.VISIBLE);
			colorBarSide.setVisibility(View.GONE);
			// Active items color the whole row with the getSortOrder value and others color only
			// the side bar; in both cases the other bar is hidden, which also resets a recycled
			// view.
			colorBarFull.setBackgroundColor(ColorUtils.hexToColor(scheduleInfo.getSortOrder()));
		}else{
			colorBarFull.setVisibility(View.GONE);
			colorBarSide.setVisibility(View.VISIBLE);
			colorBarSide.setBackgroundColor(ColorUtils.hexToColor(scheduleInfo.getSortOrder()));
		}

		// 開始、終了時刻表示
		Calendar cStart = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		Calendar cEnd = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		// Stays false if either time fails to parse, and both views then show the raw strings.
		boolean parsed = false;
		try {
			cStart.setTime(sdfParse.parse(scheduleInfo.getStartTime()));
			cEnd.setTime(sdfParse.parse(scheduleInfo.getEndTime()));
			parsed = true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The end is shown one minute later than stored; an end parsed as 10:59 displays as 11:00
		// when the display format shows minutes.
		cEnd.add(Calendar.MINUTE, 1);
		startTimeView.setText(parsed ? sdfDisplay.format(cStart.getTime()) : scheduleInfo.getStartTime());
		endTimeView.setText(parsed ? sdfDisplay.format(cEnd.getTime()) : scheduleInfo.getEndTime());

		// リマーク表示
		remarkView.setText(scheduleInfo.getRemark());
		// タイトルテキストに余白を適用
		String title = " " + scheduleInfo.getRemark();
		// Replaces the remark set above with the space-prefixed title, passed through
		// ColorUtils.truncateBytes with 12 when truncation is on.
		if(showTruncated){
			remarkView.setText(ColorUtils.truncateBytes(title, 12));
		}else{
			remarkView.setText(title);
		}

		return view;
	}
}
