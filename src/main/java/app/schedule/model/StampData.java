/*
 * Pairs a target date string with a stamp ID and a record ID, built directly or from JSON objects
 * whose "id", "target_date" and "schedule_stamp_id" keys parseStamps reads element by element.
 * equals and hashCode use all three fields and call methods on targetDate, so it must be non-null
 * before either is called; the no-argument constructor leaves it null.
 */
package app.schedule.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スケジュールスタンプを格納するクラス.
 * スケジュールスタンプは、一つのスケジュールスタンプに対して、
 * 年月日を示す情報とスタンプのIDを持つ。
 */
public class StampData implements Serializable {

    public int id;

    /**
     * Kept as the raw string from the input; its format is not checked.
     */
    public String targetDate;

    public int stampId;

    /**
     * コンストラクタ.
     */
    public StampData() {
        super();
    }

    /**
     * コンストラクタ.
     * @param id  ID
     * @param targetDate 年月日
     * @param stampId スタンプID
     */
    public StampData(int id, String targetDate, int stampId) {
        this.id = id;
        this.targetDate = targetDate;
        this.stampId = stampId;
    }

    /**
     * コンストラクタ.
     * JSONオブジェクトを使う場合のメソッド.
     * @param jsonObject JSONオブジェクト
     */
    public StampData(JSONObject jsonObject) throws JSONException {
        super();
        this.id = jsonObject.getInt("id");
        // A missing key or wrong value type throws JSONException.
        this.targetDate = jsonObject.getString("target_date");
        this.stampId = jsonObject.getInt("schedule_stamp_id");
    };

    /**
     * JSONArrayの配列をデータ配列に変換するメソッド.
     * @param jsonArray スケジュール用JSONArray
     * @return データリスト
     * @throws org.json.JSONException
     */
    public static List parseStamps(JSONArray jsonArray) throws JSONException {

        int listSize = jsonArray.length();
        List<StampData> data = new ArrayList<StampData>(listSize);

        // Keeps the array order; one bad element aborts the call with JSONException.
        for (int i = 0; i < listSize; i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            StampData stampData = new StampData(jsonObject);
            data.add(stampData);
        }

        return data;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof StampData)) return false;

        StampData stampData = (StampData) o;

        if (this.id != stampData.id) return false;
        if (this.stampId != stampData.stampId) return false;

        return this.targetDate.equals(stampData.targetDate);
    }

    @Override
    public int hashCode() {
        // Mixes id, targetDate and stampId, the same fields equals compares.
        int result = 31 * this.id + this.targetDate.hashCode();
        result = 31 * result + this.stampId;
        return result;
    }

    @Override
    public String toString() {
        return "StampData{" +
                "id=" + id +
                ", targetDate='" + targetDate + '\'' +
                ", stamp_id=" + stampId +
                '}';
    }
}
