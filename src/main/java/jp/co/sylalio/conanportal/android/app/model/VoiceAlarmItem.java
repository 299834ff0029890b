/*
 * Serializable settings record for one voice alarm: which voice and image to fetch and where they
 * are stored, the date and time it is set for, whether it repeats and on which weekdays, and a
 * snooze setting. Weekdays are kept as a comma-separated string of numbers from 1 for Sunday to 7
 * for Saturday, which getDayOfWeekList and setDayOfWeekList convert to and from a list of
 * integers. snooze holds one of the SNOOZE_FLAG_ codes, and getSnoozeMinute turns it into minutes.
 * equals and hashCode cover every field.
 */
package jp.co.sylalio.conanportal.android.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VoiceAlarmItem implements Serializable {
    /**
     * Java serialization checks this value when reading, so changing it makes previously
     * serialized alarms fail to load.
     */
    private static final long serialVersionUID = 1;

    /**
     * The numbering matches the DAY_OF_WEEK values of java.util.Calendar, from SUNDAY 1 to
     * SATURDAY 7.
     */
    public static final int DAYOFWEEK_SUNDAY = 1;
    public static final int DAYOFWEEK_MONDAY = 2;
    public static final int DAYOFWEEK_TUESDAY = 3;
    public static final int DAYOFWEEK_WEDNESDAY = 4;
    public static final int DAYOFWEEK_THURSDAY = 5;
    public static final int DAYOFWEEK_FRIDAY = 6;
    public static final int DAYOFWEEK_SATURDAY = 7;

    /**
     * Codes run from 0 to 6, each step adding five minutes; getSnoozeMinute maps them to minute
     * counts.
     */
    public static final int SNOOZE_FLAG_OFF = 0;
    public static final int SNOOZE_FLAG_5MIN = 1;
    public static final int SNOOZE_FLAG_10MIN = 2;
    public static final int SNOOZE_FLAG_15MIN = 3;
    public static final int SNOOZE_FLAG_20MIN = 4;
    public static final int SNOOZE_FLAG_25MIN = 5;
    public static final int SNOOZE_FLAG_30MIN = 6;

    // ボイスアラーム情報
    public int id = 1;
    public boolean use_alarm = false;
    public int voice_id = 0;
    public String voice_text = null;              // 再生時のテキスト
    public String character_name = null;          // 入ボイス入力主
    public String binary_url = null;              // ボイスを取得するurl
    public String filename = null;                // ボイス取得時のファイル名
    public String image_binary_url = null;        // 画像を取得するurl
    public String image_filename = null;          // 画像取得時のファイル名
    public String cache_path = null;              // キャッシュパス
    public int year = 2016;                       // アラーム設定年
    public int month = 1;                         // アラーム設定月
    public int day = 1;                           // アラーム設定日
    public int hour = 0;                          // アラーム設定時
    public int minute = 0;                        // アラーム設定分
    public int second = 0;                        // アラーム設定秒
    public boolean is_repeat = false;
    public String day_of_week = null;             // 鳴るアラームの曜日 カンマ区切り (日曜日が1)
    public int snooze = SNOOZE_FLAG_OFF;                         // スヌーズフラグ 0:OFF 1:5min 2:10min 3:15min

    public VoiceAlarmItem() {}

    public VoiceAlarmItem(int id, boolean use_alarm, int voice_id, String voice_text, String character_name,
                          String binary_url, String filename, String image_binary_url, String image_filename,
                          String cache_path, int year, int month, int day, int hour, int minute, int second,
                          boolean is_repeat, String day_of_week, int snooze) {
        this.id = id;
        this.use_alarm = use_alarm;
        this.voice_id = voice_id;
        this.voice_text = voice_text;
        this.character_name = character_name;
        this.binary_url = binary_url;
        this.filename = filename;
        this.image_binary_url = image_binary_url;
        this.image_filename = image_filename;
        this.cache_path = cache_path;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.is_repeat = is_repeat;
        this.day_of_week = day_of_week;
        this.snooze = snooze;
    }

    /**
     * スヌーズ取得
     */
    public boolean isSnooze() {
        // True for any value other than SNOOZE_FLAG_OFF, including codes getSnoozeMinute does not
        // recognise.
        return snooze != SNOOZE_FLAG_OFF;
    }

    /**
     * 鳴る曜日の配列リストを取得
     */
    public ArrayList<Integer> getDayOfWeekList() {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();

        // A null or empty string yields an empty list. split with limit 0 drops trailing empty
        // pieces and the empty-string check skips inner ones, so "1,,3," gives [1,3]. A piece such
        // as " 3" or "a" makes Integer.valueOf throw NumberFormatException.
        if(day_of_week != null && day_of_week.length() > 0) {
            String[] split = day_of_week.split(",", 0);
            for (String str : split) {
                if (str.equals("") == false) {
                    arrayList.add(Integer.valueOf(str));
                }
            }
        }

        return arrayList;
    }

    /**
     * 鳴る曜日の配列リストを設定
     */
    public void setDayOfWeekList(List<Integer> dayOfWeekList) {
        StringBuilder sb = new StringBuilder();

        // A comma goes before each element except the first, e.g. [1,3,5] becomes "1,3,5"; an
        // empty list stores "", which getDayOfWeekList reads back as an empty list.
        for(Integer i : dayOfWeekList) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(String.valueOf(i.intValue()));
        }

        day_of_week = sb.toString();
    }

    /**
     * スヌーズ設定分を返す（分単位）
     * スヌーズ設定が無いときは-1を返す
     */
    public int getSnoozeMinute() {
        // Starts at 0 and no case matches codes outside 0 to 6, so such values return 0 rather
        // than -1; e.g. code 3 returns 15 and code 0 returns -1.
        int min = 0;

        switch(snooze) {
            case SNOOZE_FLAG_OFF:
                min = -1;
                break;
            case SNOOZE_FLAG_5MIN:
                min = 5;
                break;
            case SNOOZE_FLAG_10MIN:
                min = 10;
                break;
            case SNOOZE_FLAG_15MIN:
                min = 15;
                break;
            case SNOOZE_FLAG_20MIN:
                min = 20;
                break;
            case SNOOZE_FLAG_25MIN:
                min = 25;
                break;
            case SNOOZE_FLAG_30MIN:
                min = 30;
                break;
        }

        return min;
    }

    @Override
    public String toString() {
        return "AlarmData{" + " id=" + id + " use_alarm=" + use_alarm + " voice_id=" + voice_id
                + " voice_text=" + voice_text + " character_name=" + character_name + " binary_url="
                + binary_url + " filename=" + filename + " image_binary_url=" + image_binary_url
                + " image_filename=" + image_filename + " cache_path=" + cache_path + " year="
                + year + " month=" + month + " day=" + day + " hour=" + hour + " minute="
                + minute + " second=" + second + " is_repeat=" + is_repeat + " day_of_week="
                + day_of_week + " snooze=" + snooze;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VoiceAlarmItem)) {
            return false;
        }

        VoiceAlarmItem that = (VoiceAlarmItem) o;

        if (id != that.id)                              return false;
        if (use_alarm != that.use_alarm)                return false;
        if (voice_id != that.voice_id)                  return false;
        if (!voice_text.equals(that.voice_text))        return false;
        if (!character_name.equals(that.character_name)) return false;
        if (!binary_url.equals(that.binary_url))        return false;
        if (!filename.equals(that.filename))            return false;
        if (!image_binary_url.equals(that.image_binary_url)) return false;
        if (!image_filename.equals(that.image_filename)) return false;
        if (!cache_path.equals(that.cache_path))        return false;
        if (year != that.year)                          return false;
        if (month != that.month)                        return false;
        if (day != that.day)                            return false;
        if (hour != that.hour)                          return false;
        if (minute != that.minute)                      return false;
        if (second != that.second)                      return false;
        if (is_repeat != that.is_repeat)                return false;
        if (!day_of_week.equals(that.day_of_week))      return false;
        return snooze == that.snooze;

    }

    @Override
    public int hashCode() {
        // Folds the same nineteen fields equals compares into the hash with multiplier 31, so
        // equal alarms give equal hashes.
        int result = id;
        result = 31 * result + (use_alarm ? 1 : 0);
        result = 31 * result + voice_id;
        result = 31 * result + voice_text.hashCode();
        result = 31 * result + character_name.hashCode();
        result = 31 * result + binary_url.hashCode();
        result = 31 * result + filename.hashCode();
        result = 31 * result + image_binary_url.hashCode();
        result = 31 * result + image_filename.hashCode();
        result = 31 * result + cache_path.hashCode();
        result = 31 * result + year;
        result = 31 * result + month;
        result = 31 * result + day;
        result = 31 * result + hour;
        result = 31 * result + minute;
        result = 31 * result + second;
        result = 31 * result + (is_repeat ? 1 : 0);
        result = 31 * result + day_of_week.hashCode();
        result = 31 * result + snooze;
        return result;
    }

}
