/*
 * Shows the top page by posting its URL with a popup parameter worked out from AppSettings. Back
 * presses are not consumed here, and cookies are flushed before each handled URL.
 */
package app.webview;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.log.Logger2;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.util.RequestParam;
import app.web.HookWebFragment;
import jp.co.sylalio.conanportal.android.app.R;

public class TopPageFragment extends HookWebFragment {
    private final String popupParamName = "popup";

    protected String getScreenName() {
        return "TOP";
    }

    protected ArrayList getPostParams() {
        // The day of month in the Asia/Tokyo time zone is compared with the stored one. On a new
        // day, showAd and the login point are set again. Example: stored last 14, today 15: last
        // becomes 15 and popup is "1". A second call on the 15th sends the stored showAd value.
        ArrayList params = new ArrayList();

        AppSettings appSettings = new AppSettings(getMpoApplication());
        boolean showAd = appSettings.isShowAd();
        int last = appSettings.getLast();
        int today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).get(Calendar.DAY_OF_MONTH);

        if(last != today) {
            appSettings.setLast(today);
            showAd = true;
            appSettings.setShowAd(true);
            appSettings.setLoginPoint(true);
        }

        params.add(new RequestParam(popupParamName, showAd ? "1" : "0"));

        // 確認用
        Logger2.log("Top:params--------------");
        for(Object obj : params) {
            RequestParam p = (RequestParam)obj;
            Logger2.log(p.toString());
        }
        Logger2.log("Top:params--------------");

        return params;
    }

    protected boolean shouldPostUrl() {
        return true;
    }

    /**
     * Returning false leaves the back press to the caller.
     */
    public boolean goBack() {
        // do nothing
        return false;
    }

    protected boolean handleUrl(String url) {
        // Writes the web view's cookies to persistent storage before the URL is handled.
        CookieManager.getInstance().flush();
        return super.handleUrl(url);
    }


    public String getDefaultUrl() {
        return AppUtils.buildUri(getContext(), getString(R.string.url_top));
    }

}
