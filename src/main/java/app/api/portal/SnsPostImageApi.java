/*
 * Downloads a content image like ContentImageApi but under a path without the images_ prefix. When
 * the download succeeds, it copies the saved file's absolute path into an attached SnsPostData.
 */
package app.api.portal;

import android.content.Context;

import java.io.File;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.SnsPostData;

import app.pref.AppUtils;

public class SnsPostImageApi extends ContentImageApi {

	SnsPostData snsPost = null;

	public SnsPostImageApi(Context context, String genreId, String contentId, boolean isCacheable) {

		// The unqualified buildImagePath resolves to this class's static method, so genre "3" and
		// content "100" give root/3/100.
		super(context, AppUtils.buildUri(context, context.getString(R.string.api_content_image)),
                buildImagePath(genreId, contentId), isCacheable, true);
		this.contentId = contentId;
		this.genreId = genreId;
	}

    public static String buildImagePath(String genreId, String contentId) {
        return "ConanPortal" + File.separator + genreId + File.separator + contentId;
    }

	@Override
	public Boolean runInBackground() {

		if (!super.runInBackground()) {
			return false;
		}

		// The path is recorded only if setSnsPost was called before the download ran.
		if (snsPost != null) {
			snsPost.imagePath = getFile().getAbsolutePath();
		}

		return true;
	}

	public SnsPostData getSnsPost() {
		return snsPost;
	}

	public void setSnsPost(SnsPostData snsPost) {
		this.snsPost = snsPost;
	}

}
