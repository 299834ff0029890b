package app.pref;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;

import app.log.CipherStrings;
import app.log.Logger2;

import D4.DataReader;

import app.api.portal.ContentImageApi;
import app.api.portal.SnsPostImageApi;

/**
 * Static helpers for paths, purchase intents, URLs and product-id checks.
 */
public abstract class AppUtils {
    public static boolean enabled = false;

    /** Carrier builds show web pages in the fragment_web_page layout; this build is none. */
    public static boolean isCarrierApp = false;

    /**
     * The primary and secondary values are passed to CipherHelper by AppSettings, secondary first.
     */
    public static String getPrimaryHost() {
        return CipherStrings.getFirstString();
    }

    public static String getSecondaryHost() {
        return CipherStrings.getSecondString();
    }

    public static String getTertiaryHost() {
        return CipherStrings.getFifthString();
    }

    /**
     * 設定データを読み込む
     * <p>
     * 最初の取得元に無い場合は別の取得元から読み込む
     *
     * @param context 呼び出し元Context
     * @param genre   ジャンル
     * @param id      ID
     * @return 設定データ
     */
    public static String loadSetting(final Context context, final String genre, final String id) {
        String settings = DataReader.read(context, ContentImageApi.buildImagePath(genre, id));

        // The fallback source is tried only when the first read returns null; an empty string
        // counts as found.
        if (settings == null) {
            settings = DataReader.read(context, SnsPostImageApi.buildImagePath(genre, id));
        }

        return settings;
    }

    /**
     * 購入画面を起動するIntentを返す（複数巻パック）
     *
     * @param context 呼びだし元Activity
     * @param index   タブのインデックス
     * @return Intent
     */
    public static Intent buildMultiComicIntent(final Context context, final int index) {
        // Each extra name is the only link to the receiving activity, so a name changed here must
        // also change where it is read.
        final Intent intent = new Intent(context, BuyActivity.class);
        intent.putExtra("multiple_comic", true);
        intent.putExtra("tab_index", index);
        return intent;
    }

    /**
     * 購入画面を起動するIntentを返す
     *
     * @param context 呼びだし元Activity
     * @param bid     購入対象タイトル
     * @return Intent
     */
    public static Intent buildBuyTitleIntent(final Context context, final int bid) {
        final Intent intent = new Intent(context, BuyActivity.class);
        intent.putExtra("buy_title", bid);
        return intent;
    }

    /**
     * 購入画面を起動するIntentを返す
     *
     * @param context 呼びだし元Activity
     * @param cid     コミックID
     * @return Intent
     */
    public static Intent buildComicIdIntent(final Context context, final String cid) {
        final Intent intent = new Intent(context, BuyActivity.class);
        intent.putExtra("comic_id", cid);
        return intent;
    }

    /**
     * 購入画面を起動するIntentを返す
     *
     * @param context 呼びだし元Activity
     * @param groupId グループID
     * @return Intent
     */
    public static Intent buildGroupIntent(final Context context, final int groupId) {
        final Intent intent = new Intent(context, BuyActivity.class);
        // The boxed Integer makes Java resolve putExtra to its Serializable overload rather than
        // the int one.
        intent.putExtra("group_id", Integer.valueOf(groupId));
        return intent;
    }

    public static String getAnimeVideoCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "animvideocache";
    }

    /**
     * アニメ本編のPATH取得
     *
     * @param context 呼び出し元Context
     * @param videoID ビデオID
     * @return ファイルシステム上パス
     */
    public static String getVideoPath(Context context, int videoID) {
        String path = AppUtils.getAnimeVideoCacheDir(context);
        File file = new File(path);
        // Only this path creates its directory; the zip path helpers below leave the directory for
        // callers to create. Example: videoID 12 gives "<cache>/animvideocache/12.mp4".
        if (!file.exists()) {
            file.mkdirs();
        }

        return path + File.separator + videoID + ".mp4";
    }

    /**
     * アニメ本編ダウンロード後解凍に使うZIPのPATH
     *
     * @param context 呼び出し元Context
     * @param videoID ビデオID
     * @return ファイルシステム上パス
     */
    public static String getAnimeZipPath(Context context, int videoID) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "animvideodl" + File.separator + videoID + ".zip";
    }

    /**
     * コミック解凍時に使うZIPPATH
     *
     * @param context 呼び出し元Context
     * @param id      ID
     * @return ファイルシステム上パス
     */
    public static String getComicZipPath(Context context, int id) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "comiczip" + File.separator + id + ".zip";
    }

    /**
     * エピソード解凍時に使うZIPPATH
     *
     * @param context 呼び出し元Context
     * @param id      ID
     * @return ファイルシステム上パス
     */
    public static String getEpisodeZipPath(Context context, int id) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "episodezip" + File.separator + id + ".zip";
    }

    /**
     * SAMPLE解凍時に使うZIPPATH
     *
     * @param context 呼び出し元Context
     * @param id      ID
     * @return ファイルシステム上パス
     */
    public static String getTrialZipPath(Context context, int id) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "trialzip" + File.separator + id + ".zip";
    }

    /**
     * URLを生成する
     *
     * @param context 呼びだし元Context
     * @param path    パス
     * @return URL文字列
     */
    public static String buildUri(final Context context, final String path) {
        final Uri.Builder builder = new Uri.Builder();
        // encodedAuthority takes the resource string without escaping it, while path() below
        // encodes characters other than '/'.
        builder.scheme(context.getString(R.string.server_scheme));
        builder.encodedAuthority(context.getString(R.string.hmac_auth));
        builder.path(path);
        return builder.build().toString();
    }

    public static String getVoiceDir(final Context context) {
        // getDir creates the private directory if it does not exist; voice files and their zips
        // share it and differ only by extension.
        return context.getDir("voicezip", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * ファイルシステム上のパス（.wav）
     *
     * @param context 呼び出し元Context
     * @param file    ファイル名
     * @return ファイルシステム上のパス
     */
    public static String getVoicePath(final Context context, final String file) {
        return getVoiceDir(context) + File.separator + file + ".wav";
    }

    /**
     * ファイルシステム上のパス（.zip）
     *
     * @param context 呼び出し元Context
     * @param file    ファイル名
     * @return ファイルシステム上のパス
     */
    public static String getZipPath(final Context context, final String file) {
        return getVoiceDir(context) + File.separator + file + ".zip";
    }

    /**
     * ディスプレイの density に応じたサムネイルサイズの取得
     *
     * @param context Context
     * @return サムネイル用サイズ
     */
    public static int getThumbnailSize(final Context context) {
        // Screens at medium density (160 dpi) or lower get 90; anything denser gets 180.
        return (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM) ? 90 : 180;
    }

    /**
     * 有効な購入対象かを確認する
     *
     * @param sku Sku
     * @return true:有効 / false:無効
     */
    public static boolean isValidPlanSku(final String sku) {
        // Null as well as empty input is logged and rejected here.
        if (TextUtils.isEmpty(sku)) {
            Logger2.log("sku is empty!");
            return false;
        }

        // Three ids must match exactly; the last check accepts any id that starts with the given
        // prefix.
        return "jp.co.sylalio.conanportal.android.anime30".equals(sku)
                || "jp.co.sylalio.conanportal.android.anime60".equals(sku)
                || "jp.co.sylalio.conanportal.android.multiplecomics".equals(sku)
                || sku.startsWith("jp.co.sylalio.conanportal.android.animeseason");
    }

    /**
     * サブスクリプションの購入対象かを確認する
     *
     * @param sku Sku
     * @return true:購入対象 / false:購入対象外
     */
    public static boolean isSubscriptionSku(final String sku) {
        // Only exact matches count; a null sku returns false because equals is called on the
        // literal.
        return "jp.co.sylalio.conanportal.android.subscription30.500".equals(sku)
                || "jp.co.sylalio.conanportal.android.subscription365.5500".equals(sku);
    }
}
