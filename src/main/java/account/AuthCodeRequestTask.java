/*
 * Requests an auth code for a mail address, with a wait message shown meanwhile. The constructor
 * sets the sole request parameter, and parseResponse succeeds only when the JSON reply carries an
 * auth_code string.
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

public class AuthCodeRequestTask extends ApiResultLoader {

	public AuthCodeRequestTask(Context c, String mail) {
		super(c, c.getString(R.string.please_wait_request_authcode), null);

		putMail(mail);
	}

	@Override
	protected boolean parseResponse() {
		try {
			// Text that isn't a JSON object, or a reply without auth_code, throws here and fails
			// the task with the internal error message.
			JSONObject object = new JSONObject(response);

			// only checks that the code is present; its value is not logged
			object.getString("auth_code");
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

	protected void putMail(String mail) {
		// A fresh list replaces any earlier one, so only mail is in it.
		this.params = new ArrayList<>();
		this.params.add(new RequestParam("mail", mail));
	}
}
