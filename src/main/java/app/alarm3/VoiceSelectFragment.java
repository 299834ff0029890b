/*
 * A web-view screen that loads the URL from its arguments and intercepts links by their scheme,
 * which ResourceStringMatcher classifies. One scheme cancels the hosting settings activity.
 * Another reads a voice choice from the link's query, hands it to the host through
 * OnVoiceSelectedListener and pops this fragment. A third dispatches on the link's host, either
 * popping back or asking the activity to open membership. The host context must implement the
 * listener, which onAttach checks; the listener reference is held only between onAttach and
 * onDetach.
 */
package app.alarm3;

import app.scheme.ComicUriParser;
import app.scheme.ResourceStringMatcher;
import app.web.AbstractWebViewFragment;
import app.log.Logger2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.gui.VoiceAlarmSettingActivity;

public class VoiceSelectFragment
extends AbstractWebViewFragment {

	//-------------------------------------------------------------------------
	// Inner classes
	//-------------------------------------------------------------------------

	public interface OnVoiceSelectedListener {
		/**
		 * Receives the values read from a selection link's query string; muid is 0 when its
		 * parameter is missing or empty, and the string values are null when their parameter is
		 * absent.
		 */
		public void onVoiceSelected(int muid, String muname, String scharname, String simagefile,String ssplayselectsound,String ssplayloginsound,String sscene);
	}

	//-------------------------------------------------------------------------
	// Private data
	//-------------------------------------------------------------------------

	private OnVoiceSelectedListener listener;

	//-------------------------------------------------------------------------
	// Creating
	//-------------------------------------------------------------------------

	// newInstance()
	public static VoiceSelectFragment newInstance(String url, String screenName) {
		VoiceSelectFragment fragment = new VoiceSelectFragment();
		// The URL and screen name are stored in the arguments Bundle, which getInitialUrl and
		// getScreenName read back, so they survive recreation of the fragment.
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("screen_name", screenName);
		fragment.setArguments(args);
		return fragment;
	}

	private void handleSettingsUri(Uri uri) {
		// Only a VoiceAlarmSettingActivity host is finished; with any other host nothing happens,
		// yet handleUrl still reports the link as handled.
		if (getActivity() instanceof VoiceAlarmSettingActivity) {
			((VoiceAlarmSettingActivity) getActivity()).finishWithCancel();
		}
	}

	private void handleInternalUri(Uri uri) {
		ComicUriParser parser = new ComicUriParser(getContext(), uri);
		// A magazine host pops this fragment, a store host opens membership, and any other host is
		// ignored.
		if (parser.isMagazineHost()) {
			popBack(uri);
		} else if (parser.isStoreHost()) {
			((VoiceAlarmSettingActivity) getActivity()).openMemberShip();
		}
	}

	private void popBack(Uri uri) {
		getParentFragmentManager().popBackStack();
	}

	@Override
	protected String getScreenName() {
		return getArguments().getString("screen_name");
	}

	@Override
	protected ArrayList getPostParams() {
		return null;
	}

	@Override
	protected String getInitialUrl() {
		return getArguments().getString("url");
	}

	@Override
	protected boolean shouldPostUrl() {
		return false;
	}

	//-------------------------------------------------------------------------
	// Callbacks
	//-------------------------------------------------------------------------

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Failing at attach time lets handleVoiceSelection call the listener later without
		// casting.
		if (!(context instanceof OnVoiceSelectedListener)) {
			throw new RuntimeException(context.toString() + " must implement OnFragmentEventListener");
		}
		this.listener = (OnVoiceSelectedListener) context;
	}

	@Override
	protected boolean handleUrl(String url) {
		Logger2.log("VoiceAlarmVoiceSelectFragment#onHookUrlLoading: " + "url=" + url);
		// A null URL gives false, the same result as a link whose scheme matches none of the
		// options.
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		final ResourceStringMatcher matcher = new ResourceStringMatcher(getAppContext(), scheme);
		// The scheme checks run in a fixed order, so the settings cancel wins if a scheme matches
		// more than one option; each match returns true.
		if (matcher.matchesOption2()) {
			handleSettingsUri(uri);
			return true;
		}
		if (matcher.matchesOption1()) { // Select an item
			handleVoiceSelection(uri);
			return true;
		}
		if (matcher.matchesOption7()) {
			handleInternalUri(uri);
			return true;
		}
		return false;
	}

	@Override
	protected boolean isJavaScriptEnabled() {
		return true;
	}

	// Query parameter names are read from string resources
	public void handleVoiceSelection(Uri uri) {
		// Android reads "false" or "0" as false and any other value as true; a missing parameter
		// gives false, so the selection is read.
		boolean disable = uri.getBooleanQueryParameter(getString(2131886578), false);
		if (!disable) { // Otherwise, just cancel
			String smuid = uri.getQueryParameter(getString(2131886602));
			// Example: a value of "12" gives 12 and an empty or missing value gives 0, while a
			// non-numeric value makes Integer.valueOf throw NumberFormatException.
			int muid = TextUtils.isEmpty(smuid) ? 0 : Integer.valueOf(smuid);
			String muname = uri.getQueryParameter(getString(2131886603));
			String scharname = uri.getQueryParameter(getString(2131886579));
			String simagefile = uri.getQueryParameter(getString(2131886576));
			String ssplayselectsound = uri.getQueryParameter(getString(2131886585));
			String sloginsound = uri.getQueryParameter(getString(2131886588));
			String scene = uri.getQueryParameter(getString(2131886589));
			// The listener is null after onDetach, so a late link is ignored.
			if (listener != null) {
				listener.onVoiceSelected(muid, muname, scharname, simagefile, ssplayselectsound, sloginsound, scene);
			}
		}
		// The back stack is popped whether or not a voice was reported, so the disable flag acts
		// as a plain cancel.
		getParentFragmentManager().popBackStack();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment holds no reference to the host after onDetach.
		this.listener = null;
	}

}
