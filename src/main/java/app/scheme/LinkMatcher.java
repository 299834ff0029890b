/*
 * Classifies web URLs by their path. setUrl parses a URL and stores its path with one trailing
 * slash removed, and the is...Link checks compare that path with resource strings by equality,
 * prefix, suffix or regular expression. Until setUrl has been given a non-null URL, every check
 * returns false because rawUrl is null. isAdFreeLink also changes stored settings when it matches.
 */
package app.scheme;

import android.content.Context;
import android.net.Uri;

import app.pref.AppSettings;
import jp.co.sylalio.conanportal.android.R;

public class LinkMatcher {

  Uri uri;
  Context context;
  String rawUrl;
  String path;

  public LinkMatcher(Context context) {
    this.context = context;
  }

  /**
   * Returns the last path segment of the URI stored by setUrl.
   */
  public String getFileName() {
    return uri.getLastPathSegment();
  }

  public String getPath2() {
    return path;
  }

  public Uri getUri() {
    return uri;
  }

  public boolean isHomeLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.equals(context.getString(R.string.b07_scheme_path_home));
  }

  /**
   * A path is valid when it is a cover, search or pattern link, starts with the home path, or
   * fully matches the tag or book expression. String.matches requires the whole path to match.
   */
  public boolean isValidLink() {
    if (null == rawUrl) {
      return false;
    }
    if (isCoverLink() || isSearchLink() || isPatternLink()) {
      return true;
    }
    if (path.startsWith(context.getString(R.string.b07_scheme_path_home))) {
      return true;
    }
    // isTag
    if (path.matches(context.getString(R.string.b07_scheme_tag))) {
      return true;
    }
    // isBook
    if (path.matches(context.getString(R.string.b07_scheme_book))) {
      return true;
    }
    return path.matches(context.getString(R.string.b07_scheme_pattern));
  }

  public boolean isRankingLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.matches(context.getString(R.string.b07_scheme_ranking));
  }

  public boolean isSearchLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.matches(context.getString(R.string.b07_scheme_search));
  }

  public boolean isCoverLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.matches(context.getString(R.string.b07_scheme_cover));
  }

  public boolean isFinishLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.endsWith(context.getString(R.string.b07_scheme_param_finish_behavior0));
  }

  public boolean isRootLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.equals(context.getString(R.string.b07_url_root));
  }

  /**
   * True for the root path or for any entry of the b07_defaut_links array; with an empty array,
   * only the root comparison remains.
   */
  public boolean isRootOrDefaultLink() {
    if (null == rawUrl) {
      return false;
    }
    if (path.equals(context.getString(R.string.b07_url_root))) {
      return true;
    }
    String[] defaultLinks = context.getResources().getStringArray(R.array.b07_defaut_links);
    for (String aLink : defaultLinks) {
      if (path.equals(aLink)) {
        return true;
      }
    }
    return false;
  }


  /**
   * A match also calls setMypageInit(false) through AppSettings, so calling this check changes
   * stored state.
   */
  public boolean isAdFreeLink() {
    if (null == rawUrl) {
      return false;
    }
    if (path.equals(context.getString(R.string.b07_free_link))) {
      new AppSettings(context.getApplicationContext()).setMypageInit(false);
      return true;
    }
    return false;
  }

  public boolean isTrailingLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.endsWith(context.getString(R.string.b07_url_tag_trailing));
  }

  public boolean isSuffixLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.endsWith(context.getString(R.string.b07_url_tag_suffix));
  }

  public boolean isPatternLink() {
    if (null == rawUrl) {
      return false;
    }
    return path.matches(context.getString(R.string.b07_scheme_pattern));
  }

  /**
   * Compares only against the first entry of the array, so the array needs at least one element.
   */
  public boolean isFirstArrayLink() {
    if (null == rawUrl) {
      return false;
    }
    String[] links = context.getResources().getStringArray(R.array.b07_defaut_links);
    if (path.equals(links[0])) {
      return true;
    }
    return false;
  }

  public void setUrl(String url) {
    // A null URL is ignored, leaving the previous URL, URI and path in place.
    if (null == url) {
      return;
    }
    rawUrl = url;
    uri = Uri.parse(url);
    path = uri.getPath();
    // Uri.getPath can return null, for example for an opaque URI. An empty path is used instead so
    // the checks can call String methods on it.
    if (null == path) {
      path = "";
    }
    path = trimTrailingSlash(path);
  }

  /**
   * Removes one slash only when it is the last character and not at index 0. For example, "/a/b/"
   * becomes "/a/b", "/" stays "/", and "/a//" becomes "/a/".
   */
  public String trimTrailingSlash(String url) {
    if (null == url) {
      return null;
    }
    int slashPos = url.lastIndexOf("/");
    if (slashPos > 0 && slashPos == url.length() - 1) {
      url = url.substring(0, slashPos);
    }
    return url;
  }
}
