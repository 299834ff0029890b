/*
 * Typed getters and setters over the key-value store inherited from FirstLaunchPrefs. Each is
 * bound to one fixed key, with a default that is returned when the key is absent. The takeover
 * flag and the Google account name instead go to separately named AppPreferences stores, opened on
 * each call from a Context the caller supplies. The expired order token and the instance id pass
 * through CipherHelper when they are written and read. resetDefaults rewrites a chosen subset of
 * flags to their starting values.
 */
package app.pref;

import app.util.AppPreferences;
import app.util.DateUtil;

import android.content.Context;

import app.storage.FirstLaunchPrefs;

import v4.CipherHelper;

public class AppSettings extends FirstLaunchPrefs {

    /**
     * The constructor's Context goes only to FirstLaunchPrefs; the takeover and Google account
     * methods take a Context argument of their own for their separate stores.
     */
    public AppSettings(final Context context) {
        super(context);
    }

    public boolean isFreeGetStamp() {
        return super.getBoolean("free_get_stamp", false);
    }

    public long getFreeGetStampDate() {
        // Returns -1 when no date has been stored; setFreeGetStamp writes the current time in
        // milliseconds alongside the flag.
        return super.getLong("free_get_stamp_date", -1L);
    }

    /**
     * のりかえを行うかチェック
     *
     * @return boolean true: 行う false: 行わない
     */
    public boolean executeTakeover(final Context context) {
        // Reads from an AppPreferences store named Takeover rather than the inherited store, so
        // resetDefaults leaves this flag alone. setTakeover writes the same store and key.
        return new AppPreferences(context, "Takeover").getBoolean("Takeover_execute", false);
    }

    /**
     * 最新規約確認確認済みか否かを取得
     *
     * @return boolean true: 確認済み false: 未確認
     */
    public boolean isTerm() {
        // Defaults to false, so a key that was never written and a key cleared by resetDefaults
        // both read as not yet confirmed.
        return super.getBoolean("term", false);
    }

    /**
     * 「challenge」フラグを取得
     *
     * @return boolean
     */
    public boolean isChallenge() {
        return super.getBoolean("challenge", false);
    }

    /**
     * 「comics」フラグを取得
     *
     * @return boolean
     */
    public boolean isComics() {
        return super.getBoolean("comics", false);
    }

    /**
     * 「report」フラグを取得
     *
     * @return boolean
     */
    public boolean isReport() {
        return super.getBoolean("report", false);
    }

    /**
     * 「secret」フラグを取得
     *
     * @return boolean
     */
    public boolean isSecret() {
        return super.getBoolean("secret", false);
    }

    /**
     * 「stamp」フラグを取得
     *
     * @return boolean
     */
    public boolean isStamp() {
        return super.getBoolean("stamp", false);
    }

    /**
     * キー指定で文字列を保存する
     *
     * @param key   キー
     * @param value 値
     */
    public void saveString(final String key, final String value) {
        super.putString(key, value);
    }

    /**
     * リセットする
     */
    public void resetDefaults() {
        // Only the keys written in this method change. member, subscription, secret, home_init,
        // home_reload, mypage_init, last, disk_cache_cleared, favor_chara_init, both free stamp
        // values, both encrypted strings and the two separate AppPreferences stores keep whatever
        // they held. The int key first is set to -1 here, and no other method of this class
        // touches it.
        super.putInt("first", -1);
        setTerm(false);
        // For show_ad, show_popup_info and login_point, the value written here and the getter's
        // default are both true, so after a reset these read the same as keys that were never
        // written.
        setShowAd(true);
        setShowPopupInfo(true);
        setAppTutorial(false);
        setLoginPoint(true);
        setStamp(false);
        setChallenge(false);
        setComics(false);
        setReport(false);
        setSchedule(false);
        setAppTutorial(false);
        setOfficialSchedule(false);
    }

    /**
     * キャッシュがクリアされたか否かの状態を記録する
     */
    public void setDiskCacheCleared(final boolean cleared) {
        super.putBoolean("disk_cache_cleared", cleared);
    }

    /**
     * 有効期限切れの購入のデータを暗号化して記録する
     *
     * @param token データ
     */
    public void setExpiredOrderToken(final String token) {
        String pref_token;

        // A null token is stored as null without going through CipherHelper. getExpiredOrderToken
        // mirrors this: when the key is absent it returns null without calling decrypt.
        if (token == null) {
            pref_token = token;
        } else {
            // The helper is built from getSecondaryHost() and then getPrimaryHost(), the same two
            // arguments in the same order as in getExpiredOrderToken.
            final CipherHelper helper = new CipherHelper(AppUtils.getSecondaryHost(), AppUtils.getPrimaryHost());
            pref_token = helper.encrypt(token);
        }

        super.putString("expired_order_token", pref_token);
    }

    /**
     * インスタンスIDを暗号化して記録する
     *
     * @param id データ
     */
    public void setInstanceId(final String id) {
        // Unlike setExpiredOrderToken, there is no null branch here: id goes straight to encrypt,
        // using the same constructor arguments as getInstanceId.
        final CipherHelper helper = new CipherHelper(AppUtils.getSecondaryHost(), AppUtils.getPrimaryHost());
        super.putString("instance_id", helper.encrypt(id));
    }

    public void setGetHolidayDate(final String date) {
        // The date string is stored exactly as given, with no parsing or encryption.
        super.putString("get_holiday_date", date);
    }

    /**
     * ログインするGoogleアカウントを保存
     *
     * @param account Googleアカウント名
     */
    public void setGoogleAccountName(final Context context, final String account) {
        // Writes to an AppPreferences store named googleCalendar, kept apart from the inherited
        // store. getGoogleAccountName reads the same store and key and returns null when nothing
        // has been saved.
        new AppPreferences(context, "googleCalendar").putString("googleAccountName", account);
    }

    /**
     * Home初期化済み状態の有無を記録する
     */
    public void setHomeInit(final boolean inited) {
        super.putBoolean("home_init", inited);
    }

    /**
     * Home再読込を行うか否かを記録する
     */
    public void setHomeReload(final boolean reload) {
        super.putBoolean("home_reload", reload);
    }

    /**
     * アプリのチュートリアル状態を記録する
     */
    public void setAppTutorial(final boolean inited) {
        super.putBoolean("app_tutorial", inited);
    }

    /**
     * メンバー登録状態か否かを記録する
     */
    public void setMember(final boolean member) {
        super.putBoolean("member", member);
    }

    /**
     * 連載公式スケジュールが取得一度でもできたか否かを記録する
     */
    public void setOfficialSchedule(final boolean succeed) {
        super.putBoolean("official_schedule", succeed);
    }

    /**
     * 最後の終了位置を記録する
     */
    public void setLast(final int lastPosition) {
        // getLast returns 0 when nothing has been stored, so an unset position reads the same as
        // position 0.
        super.putInt("last", lastPosition);
    }

    /**
     * マイページ初期化済み状態の有無を記録する
     */
    public void setMypageInit(final boolean inited) {
        super.putBoolean("mypage_init", inited);
    }

    /**
     * 広告の表示有無を設定する
     */
    public void setShowAd(final boolean show) {
        super.putBoolean("show_ad", show);
    }

    /**
     * ログインポイント付与の状態を記録する
     */
    public void setLoginPoint(final boolean given) {
        super.putBoolean("login_point", given);
    }

    /**
     * ポップアップ情報の表示有無を設定する
     */
    public void setShowPopupInfo(final boolean show) {
        super.putBoolean("show_popup_info", show);
    }

    /**
     * 無料スタンプ取得の状態と、その記録日時を記録する
     */
    public void setFreeGetStamp(final boolean freeGetStamp) {
        // The flag is written first, then setFreeGetStampDate stores
        // DateUtil.getCalendar().getTimeInMillis(). The date is refreshed on every call, including
        // one that sets the flag to false, so getFreeGetStampDate gives the time of the last
        // write.
        super.putBoolean("free_get_stamp", freeGetStamp);
        setFreeGetStampDate(DateUtil.getCalendar().getTimeInMillis());
    }

    public void setFreeGetStampDate(final long time) {
        // Stores any given time as is; setFreeGetStamp calls this with the current time.
        super.putLong("free_get_stamp_date", time);
    }

    /**
     * 定額制サービスに登録しているか否かを記録する
     */
    public void setSubscription(final boolean subscribed) {
        super.putBoolean("subscription", subscribed);
    }

    /**
     * のりかえを行うかを記録する
     *
     * @param takeover true: 行う false: 行わない
     */
    public void setTakeover(final Context context, final boolean takeover) {
        new AppPreferences(context, "Takeover").putBoolean("Takeover_execute", takeover);
    }

    /**
     * 最新規約確認確認済みか否かを記録する
     *
     * @param term true: 確認済み false: 未確認
     */
    public void setTerm(final boolean term) {
        super.putBoolean("term", term);
    }

    /**
     * 「challenge」フラグを記録する
     */
    public void setChallenge(final boolean read) {
        super.putBoolean("challenge", read);
    }

    /**
     * 「comics」フラグを記録する
     */
    public void setComics(final boolean read) {
        super.putBoolean("comics", read);
    }

    /**
     * 「report」フラグを記録する
     */
    public void setReport(final boolean read) {
        super.putBoolean("report", read);
    }

    /**
     * 「schedule」フラグを記録する
     */
    public void setSchedule(final boolean read) {
        super.putBoolean("schedule", read);
    }

    /**
     * 「stamp」フラグを記録する
     */
    public void setStamp(final boolean set) {
        super.putBoolean("stamp", set);
    }

    /**
     * キー指定で文字列を取得する。<br>
     * もしキーが見つからない場合は空の文字列を返す。
     *
     * @param key キー
     */
    public String getStringOrEmpty(final String key) {
        // saveString writes through the same inherited putString, so any key saved there can be
        // read here, including keys this class also uses for its fixed settings.
        return super.getString(key, "");
    }

    /**
     * キャッシュがクリアされたか否かの状態を取得する
     */
    public boolean isDiskCacheCleared() {
        return super.getBoolean("disk_cache_cleared", false);
    }

    /**
     * 有効期限切れの購入のデータを復号する
     *
     * @return データ
     */
    public String getExpiredOrderToken() {
        // A missing key yields null, which is returned without calling decrypt.
        final String pref_token = super.getString("expired_order_token", null);
        String token;
        if (pref_token == null) {
            token = pref_token;
        } else {
            final CipherHelper helper = new CipherHelper(AppUtils.getSecondaryHost(), AppUtils.getPrimaryHost());
            token = helper.decrypt(pref_token);
        }

        return token;
    }

    /**
     * インスタンスIDを復号する
     *
     * @return データ
     */
    public String getInstanceId() {
        final String id;
        // The helper is created before the stored value is checked, so it is built even on calls
        // that return null.
        final CipherHelper helper = new CipherHelper(AppUtils.getSecondaryHost(), AppUtils.getPrimaryHost());
        final String pref_id = super.getString("instance_id", null);

        if (pref_id == null) {
            id = pref_id;
        } else {
            id = helper.decrypt(pref_id);
        }

        return id;
    }

    /**
     * ログインするGoogleアカウントを取得
     *
     * @return Googleアカウント名
     */
    public String getGoogleAccountName(final Context context) {
        return new AppPreferences(context, "googleCalendar").getString("googleAccountName", null);
    }

    /**
     * Home初期化済み状態の有無を取得する
     */
    public boolean isHomeInit() {
        return super.getBoolean("home_init", false);
    }

    /**
     * Home再読込を行うか否かを取得する
     */
    public boolean isHomeReload() {
        return super.getBoolean("home_reload", false);
    }

    /**
     * アプリのチュートリアル状態を取得する
     */
    public boolean isAppTutorial() {
        return super.getBoolean("app_tutorial", false);
    }

    /**
     * 会員登録済み状態か否か
     */
    public boolean isMember() {
        return super.getBoolean("member", false);
    }

    /**
     * 定額制サービスに登録しているか否かを取得する
     */
    public boolean isSubscription() {
        return super.getBoolean("subscription", false);
    }

    /**
     * 最後の終了位置を取得する
     *
     * @return 位置
     */
    public int getLast() {
        return super.getInt("last", 0);
    }

    /**
     * マイページ初期化済み状態の有無を取得する
     *
     * @return 初期化済みならばtrue
     */
    public boolean isMypageInit() {
        return super.getBoolean("mypage_init", false);
    }

    /**
     * 広告の表示有無を取得する
     */
    public boolean isShowAd() {
        // Defaults to true, so ads are reported as shown until show_ad is explicitly written as
        // false.
        return super.getBoolean("show_ad", true);
    }

    /**
     * ログインポイント付与の状態を取得する
     */
    public boolean isLoginPoint() {
        // Like show_ad, this defaults to true when the key has never been written.
        return super.getBoolean("login_point", true);
    }

    /**
     * ポップアップ情報の表示有無を取得する
     */
    public boolean isShowPopupInfo() {
        // Defaults to true; resetDefaults also writes true.
        return super.getBoolean("show_popup_info", true);
    }

    /**
     * 推しキャラを設定済みかどうかを記録する
     */
    public void setFavorCharaInit(final boolean set) {
        super.putBoolean("favor_chara_init", set);
    }

    public boolean isFavorCharaInit() {
        return super.getBoolean("favor_chara_init", false);
    }

    /**
     * 情報ページを既読にしたか
     */
    public boolean isInfoRead() {
        // Defaults to false, and no method of this class writes info_read.
        return super.getBoolean("info_read", false);
    }
}
