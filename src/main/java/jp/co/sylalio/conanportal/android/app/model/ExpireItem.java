/*
 * Holds an item id with an expiry date in yyyyMMdd form and decides expiry by comparing that date
 * with a shared today string. todayString is static and set only by initTodayString, so that call
 * must come before isExpired.
 */
package jp.co.sylalio.conanportal.android.app.model;

import app.util.DateUtil;

import app.log.Logger2;

// 有効期限アイテム用
public class ExpireItem {
    public static final String DATE_FORMAT = "yyyyMMdd";
    public static String todayString;
    public int id = 0;
    public String expireDate;
    public String dlPath;

    public ExpireItem() {
    }

    public ExpireItem(int _id, String _expireDate) {
        this.id = _id;
        this.expireDate = _expireDate;
    }

    // todayString を static 変数として初期化
    public static void initTodayString() {
        todayString = DateUtil.format(DateUtil.getCalendar(), DATE_FORMAT);
    }

    @Override
    public String toString() {
        return "ComicExpireItem{" +
                "id=" + id +
                ", expireDate='" + expireDate + '\''+
                ", dlPath='" + dlPath + '\'' +
                '}';
    }

    /**
     * Hashes id and expireDate, the same pair that equals compares; dlPath is ignored by both.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + expireDate.hashCode();
        return result;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExpireItem)) return false;
        ExpireItem that = ((ExpireItem) o);
        if (id != that.id) return false;
        return expireDate.equals(that.expireDate);
    }

    // 有効期限が切れているか
    public boolean isExpired() {
        if (todayString == null) {
            Logger2.log("ExpireItem#isExpired:Not call initTodayString()");
        }

        if(expireDate == null)
            return false;
        else
            return (todayString.compareTo(expireDate) >= 0) ? true : false;
    }

    public void setDlPath(String dlPath) {
        this.dlPath = dlPath;
    }
}
