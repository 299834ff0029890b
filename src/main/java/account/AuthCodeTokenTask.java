/*
 * Trades an auth code for a token. The constructor puts auth_code in as the only parameter,
 * parseResponse stores the reply's token string, and getToken hands it to the caller afterwards.
 */
package account;

import jp.co.sylalio.conanportal.android.app.R;
import android.content.Context;

import app.log.Logger2;
import app.util.RequestParam;
import app.api.ApiResultLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCodeTokenTask extends ApiResultLoader {

	/**
	 * Stays "" until parseResponse reads a token, so getToken returns "" before a successful reply
	 * or after a failed parse.
	 */
	private String token = "";

	public AuthCodeTokenTask(Context c, String authCode) {
		super(c, c.getString(R.string.please_wait_request_token), null);

		putAuthCode(authCode);
	}

	@Override
	protected boolean parseResponse() {
		try {
			JSONObject object = new JSONObject(response);
			token = object.getString("token");
		} catch (JSONException e) {
			Logger2.logException(e);
			this.setErrorMessage(R.string.internal_error);
			return false;
		}

		return true;
	}

	@Override
	protected boolean isNetworkRequired() {
		return true;
	}

	@Override
	protected boolean handleFailure() {
		return false;
	}

	public String getToken() {
		return this.token;
	}

	protected void putAuthCode(String authCode) {
		this.params = new ArrayList<>();
		this.params.add(new RequestParam("auth_code", authCode));
	}
}
