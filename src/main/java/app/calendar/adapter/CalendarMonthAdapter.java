/*
 * Builds the day cells of a month grid. setMonth walks back from the given month to the Sunday
 * that starts the grid and counts the weeks. loadEvents then reads each shown day's stamps,
 * national holidays, official and custom schedules from the database into maps keyed by the
 * formatted date. getView builds a fresh cell for a position with up to five event bars in
 * numbered slots, and it carries a bar into the same slot it had in the previous position's cell,
 * so multi-day events line up in one row. Built cells' slot arrays are kept by position in
 * cellEventsCache, so carry-over happens only if the previous position was built first. Slots left
 * empty are then filled from the event list given to the constructor, through getSpanningEvents.
 */
package app.calendar.adapter;

import app.util.AppPreferences;
import util.DateUtil;
import util.ResourceUtil;
import app.res.ColorRes;
import app.res.Dimen;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util2.ColorUtils;
import app.schedule.db.ScheduleDatabaseManager;
import app.schedule.model.HolidayData;
import app.schedule.model.OfficialSchedule;
import app.schedule.model.ScheduleData;
import app.schedule.model.StampData;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarMonthAdapter extends BaseAdapter{
	// 定数
	private final int maxRows = 6;
	private final int daysPerWeek = 7;

	// メンバ変数
	private Calendar anchorMonth = null;
	/**
	 * Position 0 of the grid: the Sunday on or before the month passed to setMonth; each cell's
	 * date is this plus its position in days.
	 */
	private Calendar firstDayOfGrid = null;
	private LayoutInflater inflater = null;
	private Calendar today = null;
	private Calendar selectedDay = null;
	/**
	 * Number of grid rows; setMonth sets it, getCount multiplies it by seven, and that count also
	 * bounds the days loadEvents reads.
	 */
	private int weekCount = 0;
	/**
	 * Height handed in by the caller; each cell's minimum height is a ninth of it plus the top
	 * margin.
	 */
	private int availableHeight = 0;
	/**
	 * Derived in getView from the cell's minimum height; createEventView reads it, so it must be
	 * set before any event TextView is made, as getView does.
	 */
	private float textScale = 0;
	/**
	 * Each value holds the day's events with the ones that began on an earlier day first, as
	 * loadEvents builds them.
	 */
	private HashMap eventsByDate = null;	// 日付単位の予定
	/**
	 * Only days for which the database returned a non-null stamp list get an entry.
	 */
	private HashMap holidaysByDate = null;	// 日付単位の休日
	/**
	 * Its output is the key of every map here and is compared as a string in getSpanningEvents and
	 * loadEvents.
	 */
	private SimpleDateFormat dateKeyFormat = null;
	/**
	 * Maps a grid position to the five-slot array of the cell built there; getView reads the entry
	 * for position-1 to carry bars over.
	 */
	private HashMap cellEventsCache = null;
	/**
	 * Per-cell flag: getView resets it before binding bars, bindEvent sets it for type 2 events,
	 * and it is read afterwards to color the day number.
	 */
	private boolean hasHoliday = false;
	/**
	 * List from the constructor, scanned by getSpanningEvents for each cell's date.
	 */
	private List events = null;

	/**
	 * コンストラクタ
	 */
	@SuppressWarnings("unchecked")
	public CalendarMonthAdapter(Context context, Calendar month, List events, int availableHeight) {
		// レイアウトインフレータの保存
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 予定情報の保存
		this.events = events;

		// マップの準備
		eventsByDate = new HashMap();
		holidaysByDate = new HashMap();
		// The maps, inflater and date formatter must exist before setMonth below, because setMonth
		// runs loadEvents, which uses all of them.
		cellEventsCache = new HashMap();

		// フォーマッタの準備
		dateKeyFormat = new SimpleDateFormat(
			context.getString(StringRes.dateKeyPattern),
			Locale.JAPANESE
		);

		// セルの高さを設定
		this.availableHeight = availableHeight;

		// 表示月の設定
		setMonth(month);

		// 今日の設定
		today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	/**
	 * 指定したセルまでTextViewを埋める
	 */
	private void fillTextViews(TextView[] textviews, LinearLayout eventsContainer, int position){
		// Creates every missing view for slots 0 through position, so children enter the container
		// in slot order and a bar in slot 2 sits below two rows even when slots 0 and 1 hold
		// nothing.
		for(int i = 0; i < position + 1; i++){
			if(textviews[i] == null){
				textviews[i] = createEventView(eventsContainer);
			}
		}
	}

	/**
	 * 予定表示用TextViewの生成
	 */
	private TextView createEventView(LinearLayout parent){
		// リソースの取得
		Resources r = inflater.getContext().getResources();

		// TextViewを生成
		TextView view = new TextView(inflater.getContext());

// テキストの流し込み範囲を超えて表示しないようにする
view.setEllipsize(TextUtils.TruncateAt.END);
view.setHorizontallyScrolling(true);
view.setSingleLine();

		view.setTextColor(ColorUtils.getColor(inflater.getContext(), ColorRes.textColorDefault));
		// Event text is 6sp times textScale, cut to an int; a scale of 2.5 gives 15sp.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(6 * textScale));
		// Appending makes creation order the vertical order, which fillTextViews relies on.
		parent.addView(view);
		return view;
	}

	/**
	 * 親の下端に揃えるレイアウトパラメータを生成する
	 */
	private RelativeLayout.LayoutParams createCellParams(int width, int height){
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(width, height);
		// RelativeLayout.TRUE switches the rule on.
		llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		return llp;
	}

	/**
	 * 表示範囲の各日付の予定と休日をデータベースから読み込み、マップに記録する
	 */
	private void loadEvents(){
		// 日付情報
		Calendar date = (Calendar)firstDayOfGrid.clone();

		// データベースの準備
		ScheduleDatabaseManager database = new ScheduleDatabaseManager(inflater.getContext());
		// One readable connection serves every day of the grid and is closed after the loop.
		database.openReadable();

		// 公式スケジュール表示設定の取得
		boolean isOfficialScheduleEnabled = isOfficialScheduleEnabled();

		// Covers getCount() days starting at firstDayOfGrid, so weekCount must already be set, as
		// setMonth does before calling this.
		for(int i = 0; i < getCount(); i++){
			// 予定格納用ArrayListを作成
			List calendarEvents = new ArrayList();
			List spanningEvents = new ArrayList();
			List singleEvents = new ArrayList();

			// 日付の取得
			String dateKey = dateKeyFormat.format(date.getTime());

			// 休日の読み込み
			List holidays = database.listStampsOn(dateKey);
			if(holidays != null){
				holidaysByDate.put(dateKey, holidays);
			}

			// 国民の祝日の取得
			HolidayData nationalHoliday = database.findHoliday(
					Integer.parseInt(dateKey.substring(0, 4)),
					Integer.parseInt(dateKey.substring(4, 6)),
					Integer.parseInt(dateKey.substring(6, 8)));

			// 国民の祝日の登録
			if(nationalHoliday != null){
				// The key's first eight characters were parsed above as year, month and day, so
				// dateKeyPattern must begin with those digits in that order.
				singleEvents.add(new ScheduleData(nationalHoliday));
			}

			// 公式スケジュールの登録
			if(isOfficialScheduleEnabled){
				List officialSchedule = database.listOfficialSchedulesOn(dateKey);
				if(officialSchedule != null){
					for(Object data : officialSchedule){
						// OfficialScheduleからScheduleDataへの変換
						OfficialSchedule official = (OfficialSchedule)data;
						// A start string that sorts before the day key means the schedule began on
						// an earlier day; a start on this day followed by a time suffix sorts
						// after the bare key and counts as single.
						if(official.startDate.compareTo(dateKey) < 0){
							spanningEvents.add(new ScheduleData(official));
						}else{
							singleEvents.add(new ScheduleData(official));
						}
					}
				}
			}

			// カスタム予定の登録
			List customSchedule = database.listSchedulesOn(dateKey);
			if(customSchedule != null){
				for(Object data : customSchedule){
					ScheduleData schedule = (ScheduleData)data;
					if(schedule.startDate.compareTo(dateKey) < 0){
						spanningEvents.add(schedule);
					}else{
						singleEvents.add(schedule);
					}
				}
			}

			// Entries that began earlier go first so their bars get the lower slot numbers; each
			// group is ordered by EventComparator.
			Collections.sort(spanningEvents, new EventComparator());
			for(Object event : spanningEvents){
				calendarEvents.add(event);
			}
			Collections.sort(singleEvents, new EventComparator());
			for(Object event : singleEvents){
				calendarEvents.add(event);
			}

			// マップへの格納
			eventsByDate.put(dateKey, calendarEvents);


			// 次の日へ
			date.add(Calendar.DATE, 1);
		}

		database.close();
	}

	@Override
	public int getCount() {
		// Five weeks give 35 cells.
		return daysPerWeek * weekCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View day_view;
		// Only this branch builds a cell; a recycled view is not reused, because the else branch
		// calls back here with null.
		if(convertView == null){
			day_view = inflater.inflate(LayoutRes.calendarDayCell, parent, false);

			// リソースの取得
			Resources r = inflater.getContext().getResources();

			// 日付部分を設定
			int minimumHeight = availableHeight / 9 + (int)r.getDimension(Dimen.cellMarginTop);
			// With availableHeight 900px and a 10px top margin the minimum height is 110px; with a
			// 40px base text size textScale becomes 2.75, giving 16sp bars and a 19sp day number.
			day_view.setMinimumHeight(minimumHeight);

			// 文字サイズの計算
			textScale = minimumHeight / r.getDimension(Dimen.baseTextSize);

			// このセルが保持する日付を取得
			Calendar date = (Calendar)firstDayOfGrid.clone();
			// The tag set next stores this date as epoch milliseconds.
			date.add(Calendar.DATE, position);

			// セルが何の日付を表しているかをマークする
			day_view.setTag(date.getTimeInMillis());

			// Textviewコンテナを取得
			LinearLayout eventsContainer = day_view.findViewById(IdRes.eventsContainer);
			// Five slots per cell; events beyond the fifth filled slot are not shown.
			TextView[] textviews = new TextView[5];
			// Reset before binding, so a previous cell's holiday does not color this one.
			hasHoliday = false;

			// ScheduleDataを5件分まで格納可能な配列
			ScheduleData[] cellEvents = new ScheduleData[5];

			// 前の日付と同じ予定は引き継ぐ形で表記
			ScheduleData[] previousEvents = null;
			if(cellEventsCache != null && cellEventsCache.size() > 0){
				// The key is autoboxed to match the Integer keys put below; position 0, or a
				// neighbour not yet built, yields null and no carry-over.
				previousEvents = (ScheduleData[])cellEventsCache.get(position - 1);
			}

			// 当日のlistを取得
			String day = dateKeyFormat.format(date.getTime());
			List dayEvents = (List)eventsByDate.get(day);
			// Days outside the loaded range get an empty list.
			if(dayEvents == null){
				dayEvents = new ArrayList();
			}

			// 期間中予定を優先表示
			if(previousEvents != null){
				// First pass: each slot of the previous cell whose event is also listed today gets
				// that event at the same slot index, with isContinuation true so the title is not
				// repeated and the bar reads as one across cells.
				for(int i = 0; i < previousEvents.length; i++){
					// 表示する予定
					if(dayEvents.size() > 0){
						for(Object oEvent : dayEvents){
							ScheduleData newEvent = (ScheduleData)oEvent;
							if(previousEvents[i] != null && previousEvents[i].equals(newEvent)){
								fillTextViews(textviews, eventsContainer, i);
								bindEvent(textviews[i], newEvent, true);
								cellEvents[i] = newEvent;
								break;
							}
						}
					}
				}
			}

			// 当日のイベントの設定
			for(int i = 0; i < cellEvents.length; i++){
				// 既に設定されている場合は以降の処理をスキップ
				if(cellEvents[i] != null){
					continue;
				}

				// 表示する予定
				if(dayEvents.size() > 0){
					// Second pass: each slot still empty takes the first event of the day, in
					// loadEvents order, that is not already in a slot; the label lets a match in
					// the inner loop move on to the next event.
					f1:
					for(Object oEvent : dayEvents){
						ScheduleData newEvent = (ScheduleData)oEvent;
						// 既に表示している場合は表示しない
						for(int c = 0; c < 5; c++){
							if(newEvent.equals(cellEvents[c])){
								continue f1;
							}
						}
						// 表示Viewの設定
						fillTextViews(textviews, eventsContainer, i);
						// 新しくTextViewとして追加
						bindEvent(textviews[i], newEvent, false);
						cellEvents[i] = newEvent;
						break;
					}
				}
			}

			// キャッシュ用にプールする
			cellEventsCache.put(position, cellEvents);

			// 期間がある予定の追加
			List periodEvents = getSpanningEvents(date);
			// The array went into the cache by reference just above, so slots filled here are also
			// seen by the next position's carry-over.
			if(periodEvents.size() > 0){
				for(Object oEvent : periodEvents){
					ScheduleData newEvent = (ScheduleData)oEvent;
					// Each event takes the first empty slot; with all five filled it is dropped.
					for(int c = 0; c < 5; c++){
						// 空きスペースを見つける
						if(cellEvents[c] == null){
							// TextViewが未生成の時は新規に生成する
							fillTextViews(textviews, eventsContainer, c);
							// 新しくTextViewとして追加
							bindEvent(textviews[c], newEvent, false);
							cellEvents[c] = newEvent;
							break;
						}
					}
				}
			}

			// 日付部分を設定
			TextView dayNumber = day_view.findViewById(IdRes.dayNumber);
			// The color test runs after all bindEvent calls because hasHoliday is set there, and a
			// holiday outranks the Saturday and Sunday colors.
			dayNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(7 * textScale));
			dayNumber.setText(String.valueOf(date.get(Calendar.DATE)));
			if(hasHoliday){
				// 祝日カラー設定
				dayNumber.setTextColor(ColorUtils.getColor(day_view.getContext(), ColorRes.textColorRed));
			}else if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
				// 土曜カラー設定
				dayNumber.setTextColor(ColorUtils.getColor(day_view.getContext(), ColorRes.textColorBlue));
			}else if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
				// 日曜カラー設定
				dayNumber.setTextColor(ColorUtils.getColor(day_view.getContext(), ColorRes.textColorRed));
			}else{
				// デフォルトカラー設定
				dayNumber.setTextColor(ColorUtils.getColor(day_view.getContext(), android.R.color.black));
			}

			// セルの背景色を設定
			this.setCellBackground(day_view, date);

			// アイコンを設定
			String dayString = dateKeyFormat.format(date.getTime());

			// 休日データを取得
			List dayHolidays = (List)holidaysByDate.get(dayString);
			// Only the first stamp is drawn: stampId k looks up the drawable named iconNamePrefix
			// plus k+1, the same name DayNumberAdapter shows where page*8+position equals k.
			if(dayHolidays != null){
				// アイコンIDを取得
				int icon_id = ResourceUtil.getDrawableId(day_view.getContext(), day_view.getContext().getString(StringRes.iconNamePrefix) + String.valueOf(((StampData)dayHolidays.get(0)).stampId + 1));

				// ImageViewを生成
				ImageView hIconView = new ImageView(inflater.getContext());
				// アイコンをセット
				hIconView.setImageResource(icon_id);

				// 親Viewを作成
				RelativeLayout hLayout = day_view.findViewById(IdRes.holidayContainer);
				// The icon height scales with textScale, and the params pin the icon to the bottom
				// of the holiday container.
				hLayout.addView(
					hIconView,
					createCellParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						(int)(inflater.getContext().getResources().getDimension(Dimen.holidayIconSize) * textScale)
					)
				);

				hIconView.setImageResource(icon_id);
			}
		}else{
			// 日付・予定・アイコンを現在の位置で作り直す
			day_view = getView(position, null, parent);
		}

		return day_view;
	}

	/**
	 * Walks back to a Sunday for the grid start, then counts rows as the week-of-month difference
	 * between month and the day month-length-minus-one days later, plus one; if month is the first
	 * of a 31-day month falling on a Wednesday and weeks start on Sunday, days 1 and 31 are in
	 * weeks 1 and 5, giving 35 cells. loadEvents then fills the maps for those cells.
	 */
	public void setMonth(Calendar month){
		anchorMonth = month;
		firstDayOfGrid = (Calendar)month.clone();
		Calendar lastDayOfGrid = (Calendar)month.clone();

		int dayOfWeek = firstDayOfGrid.get(Calendar.DAY_OF_WEEK);
		while(dayOfWeek > Calendar.SUNDAY){
			firstDayOfGrid.add(Calendar.DATE, -1);
			dayOfWeek = firstDayOfGrid.get(Calendar.DAY_OF_WEEK);
		}
		lastDayOfGrid.add(Calendar.DATE, anchorMonth.getActualMaximum(Calendar.DATE) - 1);

		weekCount = lastDayOfGrid.get(Calendar.WEEK_OF_MONTH) - anchorMonth.get(Calendar.WEEK_OF_MONTH) + 1;

		loadEvents();
	}

	/**
	 * Only stored; setCellBackground reads it when a cell is next built.
	 */
	public void setSelectedDay(Calendar day){
		this.selectedDay = day;
	}

	/**
	 * Only the MONTH fields are compared. Outside-month cells show just selected or not, while
	 * inside the month today and selected combine into four backgrounds.
	 */
	private void setCellBackground(View dayView, Calendar date){
		if(anchorMonth.get(Calendar.MONTH) != date.get(Calendar.MONTH)){
			// 当月ではない場合は選択日と同じかどうかチェック
			if(this.selectedDay != null && DateUtil.isSameDay(this.selectedDay, date)){
				// 選択日と同じ場合は選択セルリソースを適用
				dayView.setBackgroundResource(DrawableRes.cellOutsideSelected);
			}else{
				// 選択日でない場合は当月外セルリソースを適用
				dayView.setBackgroundResource(DrawableRes.cellOutsideMonth);
			}
		}else{
			// 選択日に同じ場合
			if(this.selectedDay != null && DateUtil.isSameDay(this.selectedDay, date)){
				// 当日だった場合は当日選択セルリソースを適用
				if(DateUtil.isSameDay(this.today, date)){
					dayView.setBackgroundResource(DrawableRes.cellTodaySelected);
				}else{
					// 選択日セルリソースを適用
					dayView.setBackgroundResource(DrawableRes.cellSelected);
				}
			}else{
				// 当日だった場合は当日外リソースを適用
				if(DateUtil.isSameDay(this.today, date)){
					dayView.setBackgroundResource(DrawableRes.cellToday);
				}else{
					// デフォルトリソースを適用
					dayView.setBackgroundResource(DrawableRes.cellDefault);
				}
			}
		}
	}

	/**
	 * Continuation bars get the color but no text, so a multi-day event shows its title only in
	 * the cell where its slot begins; type 2 marks the cell as a holiday for the day-number color,
	 * and type 3 switches to the highlight text color.
	 */
	private void bindEvent(TextView newView, ScheduleData newEvent, boolean isContinuation){
		newView.setVisibility(TextView.VISIBLE);
		if(!isContinuation){
			newView.setText(" " + newEvent.title);
		}
		newView.setBackgroundColor(ColorUtils.hexToColor(newEvent.color));
		if(newEvent.type == 2){
			hasHoliday = true;
		}
		if(newEvent.type == 3){
			newView.setTextColor(ColorUtils.getColor(inflater.getContext(), ColorRes.textColorHighlight));
		}
	}

	/**
	 * Compares the first eight characters of each event's start and end with the day key as
	 * strings, both ends inclusive; this matches date order for zero-padded year-month-day digits.
	 * Returns an empty list when no events were given.
	 */
	public List getSpanningEvents(Calendar date){
		// アダプタが保有する全予定を期間によってフィルタリングし、現在日において該当する予定群を返す
		List events = new ArrayList();

		// 現在日のString表現
		String targetDayValue = dateKeyFormat.format(date.getTime());
		String eventStartValue = null;
		String eventEndValue = null;

		// 予定を格納
		if(this.events != null){
			for(Object data : this.events){
				ScheduleData event = (ScheduleData)data;
				eventStartValue = event.startDate.substring(0, 8);
				eventEndValue = event.endDate.substring(0, 8);

				if(eventStartValue.compareTo(targetDayValue) <= 0 && eventEndValue.compareTo(targetDayValue) >= 0){
					// 有効期間中の場合のみ追加
					events.add(event);
				}
			}
		}

		return events;
	}

	/**
	 * Returns null for days outside the loaded grid.
	 */
	public List getEventsOn(Calendar date){
		// 現在日のString表現
		String targetDayValue = dateKeyFormat.format(date.getTime());

		// 予定を格納
		return (List)eventsByDate.get(targetDayValue);
	}

	/**
	 * Returns null also for grid days where the database gave no stamp list.
	 */
	public List getHolidaysOn(Calendar date){
		// 現在日のString表現
		String targetDayValue = dateKeyFormat.format(date.getTime());

		// 予定を格納
		return (List)holidaysByDate.get(targetDayValue);
	}

	/**
	 * Read from preferences at every call; loadEvents calls it once per month load.
	 */
	public boolean isOfficialScheduleEnabled(){
		// 設定値を取得する
		AppPreferences appPref = new AppPreferences(inflater.getContext(), "MPO");
		return appPref.getBoolean("official_schedule", false);
	}

	/**
	 * イベントソートクラス
	 */
	private class EventComparator implements Comparator{
		/**
		 * Larger isAllDay comes first, then start strings ascending; Collections.sort is stable,
		 * so ties keep database order.
		 */
		public int compareEvents(ScheduleData event1, ScheduleData event2){
			// isAllDayの大きい順、同じなら開始日時の昇順
			if(event1.isAllDay > event2.isAllDay){
				return -1;
			}else if(event1.isAllDay < event2.isAllDay){
				return 1;
			}else{
				return event1.startDate.compareTo(event2.startDate);
			}
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareEvents((ScheduleData)arg0, (ScheduleData)arg1);
		}
	}

}
