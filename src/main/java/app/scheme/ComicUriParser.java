/*
 * Interprets a custom-scheme URI for comics. The authority is captured once and compared with
 * resource strings by the is...Host checks. createComicIntent turns query parameters into an
 * Intent for ComicLoadingActivity, and parseParams splits the raw URI string into an index and a
 * URL that getComicId and getComicTitle read back. For non-temporary comics, createComicIntent
 * consults ComicCache and throws NoPaidDataException when there is neither cached data nor an
 * expire parameter.
 */
package app.scheme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import cache.ComicCache;
import app.log.Logger2;
import app.pref.AppUtils;
import jp.co.obraria.android.comicviewer.model.ComicData;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.ComicLoadingActivity;

public class ComicUriParser {

  Uri uri;
  Context context;
  String authority;

  public ComicUriParser(Context context, Uri uri) {
    this.context = context;
    this.uri = uri;
    authority = uri.getAuthority();
  }

  /**
   * Maps an index taken from the URI: 0 becomes 2, 1 stays 1, 2 becomes 0, 3 stays 3, 4 becomes 0,
   * and any other value, including negatives, becomes 0. For example, an index of 2 yields 0.
   */
  private int remapValue(int val) {
    Map<Integer, Integer> m = new HashMap<Integer, Integer>();

    m.put(0, 2);
    m.put(1, 1);
    m.put(2, 0);
    m.put(3, 3);
    m.put(4, 0);

    if (!m.containsKey(val)) {
      return 0;
    }
    return m.get(val);
  }

  /**
   * Each is...Host check returns false when the URI has no authority, and otherwise compares the
   * authority exactly, case included, with one resource string.
   */
  public boolean isTopHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_top));
  }

  public Intent createComicIntent() throws NoPaidDataException {

    String comicIdStr;
    String spreadFlagStr;
    String tempStr;
    String title;
    String groupIdStr;
    String expireStr;
    String binaryUrlStr;
    String finishParamStr;

    comicIdStr = uri.getQueryParameter(context.getString(R.string.b07_schemeParam_comic_id));
    String episodeIdStr = uri.getQueryParameter(context.getString(R.string.b07_schemeParam_episode_id));
    // At least one of comic_id or episode_id must be present and non-empty; otherwise null is
    // returned and no intent is built.
    if ((comicIdStr == null || comicIdStr.length() == 0) && (episodeIdStr == null || episodeIdStr
        .length() == 0)) {
      Logger2.log("comic_viewerがスキームパラメータに指定されましたが、comic_idもepisode_idも指定されていません。");
      return null;
    }
    spreadFlagStr = uri.getQueryParameter(context.getString(R.string.b07_schemeParam_spread));
    tempStr = uri.getQueryParameter(context.getString(R.string.b07_schemeParam_temp));
    title = uri.getQueryParameter(context.getString(R.string.b07_schemeParam_title));
    groupIdStr = uri.getQueryParameter(context.getString(R.string.b07_schemeParam_group_id));
    expireStr = uri.getQueryParameter(context.getString(R.string.b07_schemeParam_expire));
    binaryUrlStr = uri.getQueryParameter(context.getString(R.string.b07_schemeParam_binary_url));
    finishParamStr =
        uri.getQueryParameter(context.getString(R.string.b07_schemeParam_viewer_finish_param));

    Intent startIntent = new Intent(context, ComicLoadingActivity.class);
    // comic_id takes priority over episode_id when both are given.
    if (comicIdStr != null && comicIdStr.length() > 0) {
      // When temp equals "1", the id is passed through directly and the cache is not consulted.
      if ("1".equals(tempStr)) {
        startIntent.putExtra("comic_id", Integer.valueOf(comicIdStr));
      } else {
        ComicCache cache = new ComicCache(context.getApplicationContext());
        cache.open();
        ComicData data;
        // The cache is closed in finally, so it is released even when Integer.valueOf throws
        // NumberFormatException on a non-numeric id.
        try {
          data = cache.getComic(Integer.valueOf(comicIdStr));
        } finally {
          cache.close();
        }

        // With no cached data, an expire parameter lets the comic open as a campaign by id;
        // without one, NoPaidDataException is thrown.
        if (null == data) {
          if (expireStr == null) {
            throw new NoPaidDataException();
          }
          startIntent.putExtra("campaign", true);
          startIntent.putExtra("comic_id", Integer.valueOf(comicIdStr));
        } else {
          // Cached ComicData is passed whole in place of the id.
          startIntent.putExtra("comic_data", data);
        }
      }
    } else {
      startIntent.putExtra("comic_id", Integer.valueOf(episodeIdStr));
    }

    // Optional extras are added only when present. For flags, only the exact string "1" gives true
    // and any other value gives false.
    if (spreadFlagStr != null) {
      startIntent.putExtra("spread_flag", spreadFlagStr.equals("1"));
    }
    if (tempStr != null) {
      startIntent.putExtra("temp", tempStr.equals("1"));
    }
    if (title != null) {
      // Single quotes are stripped from title, expire, binary_url and viewer_finish_param before
      // they are stored.
      startIntent.putExtra("title", title.replace("'", ""));
    }
    if (groupIdStr != null) {
      // group_id must be numeric, otherwise Integer.valueOf throws NumberFormatException out of
      // this method.
      startIntent.putExtra("group_id", Integer.valueOf(groupIdStr));
    }
    if (expireStr != null) {
      startIntent.putExtra("expire", expireStr.replace("'", ""));
    }
    if (binaryUrlStr != null) {
      startIntent
          .putExtra("binary_url", binaryUrlStr.replace("'", ""));
    }
    if (finishParamStr != null) {
      String param = finishParamStr.replace("'", "");
      try {
        // The finish parameter is URL-encoded after its quotes are removed. If encoding fails, the
        // quote-stripped value is stored unencoded.
        param = URLEncoder.encode(param, "UTF-8");
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      }
      startIntent.putExtra("viewer_finish_param", param);
    }
    return startIntent;
  }

  /**
   * Expects a map from parseParams, which always stores an Integer under the index key; a null map
   * yields -1.
   */
  public int getComicId(HashMap paramMap) {
    if (null == paramMap) {
      return -1;
    }
    return (Integer) paramMap.get(context.getString(R.string.b07_schemeParam_index));
  }

  /**
   * Returns the URL that parseParams stored under the url key, or null for a null map.
   */
  public String getComicTitle(HashMap paramMap) {
    if (null == paramMap) {
      return null;
    }
    return (String) paramMap.get(context.getString(R.string.b07_schemeParam_url));
  }

  public HashMap parseParams() {

    // The default URL is built from the root resource and is kept when the URI carries no url
    // parameter.
    String url = AppUtils.buildUri(context, context.getString(R.string.b07_url_root));
    // Splits the whole URI text on & and each piece on =, not just the query, so the first piece
    // still includes the scheme and host. For example, a piece whose key contains the index name
    // and whose value is 3 sets comicId to 3 after remapping.
    String[] arrOfStr = uri.toString().split("&");
    int comicId = 0;
    for (String aStr : arrOfStr) {
      String[] keyVal = aStr.split("=");
      // The index key matches by containment, while the url key must match exactly. Later pieces
      // overwrite earlier ones, and a non-numeric index value makes parseInt throw
      // NumberFormatException.
      if (keyVal[0].indexOf(context.getString(R.string.b07_schemeParam_index)) != -1) {
        comicId = Integer.parseInt(keyVal[1]);
        comicId = this.remapValue(comicId);
      } else if (keyVal[0].equals(context.getString(R.string.b07_schemeParam_url))) {
        url = keyVal[1];
      }
    }
    // Single quotes are removed from whichever URL was chosen, the default included.
    url = url.replaceAll("\'", "");
    HashMap paramsMap = new HashMap();
    paramsMap.put(context.getString(R.string.b07_schemeParam_index), comicId);
    paramsMap.put(context.getString(R.string.b07_schemeParam_url), url);
    return paramsMap;
  }

  public boolean isFreeHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_free));
  }

  public boolean isSeriesHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_series));
  }

  public boolean isEpisodeHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_episode));
  }

  public boolean isBookHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_book));
  }

  public boolean isMagazineHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_magazine));
  }

  public boolean isCampaignHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_campaign));
  }

  public boolean isCouponHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_coupon));
  }

  public boolean isNewsHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_news));
  }

  public boolean isEventHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_event));
  }

  public boolean isRankingHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_ranking));
  }

  public boolean isSettingsHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_settings));
  }

  public boolean isHelpHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_help));
  }

  public boolean isNoticeHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_notice));
  }

  public boolean isMypageHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_mypage));
  }

  public boolean isShopHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_shop));
  }

  public boolean isPointHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_point));
  }

  public boolean isStoreHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_store));
  }

  public boolean isTicketHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_ticket));
  }

  public boolean isGiftHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_gift));
  }

  public boolean isMemberHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_member));
  }

  public boolean isSurveyHost() {
    if (null == authority) {
      return false;
    }
    return authority.equals(context.getString(R.string.b07_scheme_authority_survey));
  }

  /**
   * A non-static inner class, so each instance belongs to an enclosing ComicUriParser.
   * createComicIntent throws it when neither cached comic data nor an expire parameter is
   * available.
   */
  @SuppressWarnings("serial")
  public class NoPaidDataException extends Exception {

    public NoPaidDataException() {
      super("有料巻データが見つかりません");
    }
  }
}
