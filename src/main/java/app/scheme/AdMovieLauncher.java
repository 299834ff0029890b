/*
 * Launches a rewarded movie ad for a URI and, when the ad activity returns, records the reward and
 * hands back the URI to open. launchAdMovie reads a token from the URI query and skips the ad if
 * AdRewardHelper already reports that token as rewarded. Otherwise it starts the ad activity with
 * request code 115, through either a ComicActivity or a HookWebFragment. The matching activity
 * result must then be passed to handleMovieAdResult, where the same code 115 selects the reward
 * path.
 */
package app.scheme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.ad.AdRewardHelper;
import app.web.HookWebFragment;
import app.log.Logger2;
import jp.co.obraria.android.adlibrary.gui.AdfurikunAdMovieActivity;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.ComicActivity;

public abstract class AdMovieLauncher {

  /**
   * Reads the "url" and "adGlossomId" extras from the ad result and records the reward before
   * returning the URI, so a caller only gets a URI once the reward is stored.
   */
  private static Uri parseRewardUri(Context context, Intent data) {

    Uri uri = Uri.parse(data.getStringExtra("url"));
    String glossomId = data.getStringExtra("adGlossomId");
    AdRewardHelper.recordReward(context, glossomId);

    return uri;
  }

  public static Uri handleMovieAdResult(Context context, int requestCode, int resultCode, Intent data) {

    // Only a successful result carrying request code 115, the code set in launchAdMovie, counts as
    // a reward; every other pair returns null.
    if (resultCode == Activity.RESULT_OK
        && requestCode == 115) {
      Logger2.log("#onMovieAdRewardResult() REQUEST_CODE_ADFURIKUN_AD_REWARD " + data);
      Uri uri = parseRewardUri(context, data);
      return uri;
    }
    return null;
  }

  public static boolean launchAdMovie(Object from, Uri uri) throws UrlResolveException {
    Context context;
    if (from instanceof Activity) {
      context = (Context) from;
    } else if (from instanceof Fragment) {
      context = ((Fragment) from).getActivity();
    } else {
      throw new UrlResolveException("fromにはActivityかFragmentを指定して下さい");
    }

    Logger2.log("#launchAdfurikunAdMovieActivity() uri=" + uri);
    // The query parameter name comes from a string resource, and the same value serves both as the
    // reward key checked below and as the code handed to the ad intent.
    String code = uri.getQueryParameter(context.getString(R.string.b07_movie_ad_token));
    // Returns false without starting anything when this code was already rewarded; true further
    // down means the ad activity was launched.
    if (AdRewardHelper.isRewarded(context, code)) {
      return false;
    }

    Intent intent = AdfurikunAdMovieActivity.createIntent(context, code, uri);
    try {
      // The Activity branch casts to ComicActivity and the Fragment branch to HookWebFragment.
      if (from instanceof Activity) {
        ((ComicActivity) from).requestCode = 115;
        ((ComicActivity) from).resultLauncher.launch(intent);
      } else if (from instanceof Fragment) {
        ((HookWebFragment) from).startActivityForResultCode(intent, 115);
      } else {
        throw new UrlResolveException("fromにはActivityかFragmentを指定して下さい");
      }
      return true;
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
      // A missing ad activity is rethrown as UrlResolveException with the same message, so callers
      // handle one exception type for both failure paths.
      throw new UrlResolveException(e.getMessage());
    }
  }
}
