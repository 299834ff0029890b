/*
 * Logs a user in with mail and password. On success, parseResponse passes the reply's non-empty
 * user_unique_identifier to CrashLogger. On failure, handleFailure keeps the reply's status string
 * for getStatus unless the error code is 99.
 */
package account;

import jp.co.sylalio.conanportal.android.app.R;
import android.content.Context;

import app.log.Logger2;
import app.util.CrashLogger;
import app.util.RequestParam;
import app.api.ApiResultLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends ApiResultLoader {

	/**
	 * Stays null when errorCode is 99 or the response has no "status" field.
	 */
	private String status = null;

	public LoginTask(Context c, String mail, String password) {
		super(c, c.getString(R.string.please_wait_login), null);

		putCredentials(mail, password);
	}

	@Override
	protected boolean parseResponse() {
		try {
			JSONObject object = new JSONObject(response);

			// The identifier is optional, and an empty one is skipped so no blank ID is set.
			if (object.has("user_unique_identifier")) {
				String uuid = object.getString("user_unique_identifier");

				if (!uuid.equals("")) {
					CrashLogger.INSTANCE.setUserIdentifier(uuid);
				}
			}
		} catch (JSONException e) {
			Logger2.logException(e);
			this.setErrorMessage(R.string.internal_error);
		}

		// Returns true even when the reply can't be parsed; that case only sets the internal error
		// message.
		return true;
	}

	@Override
	public String getResultText() {
		return this.resultText;
	}

	@Override
	protected boolean isNetworkRequired() {
		return true;
	}

	@Override
	protected boolean handleFailure() {
		if (this.errorCode == 99) {
			return false;
		}

		try {
			JSONObject json = new JSONObject(this.response);
			status = json.getString("status");
		} catch (JSONException e) {
			this.setErrorMessage(R.string.internal_error);
		}

		// Every path returns false, so callers tell failure reasons apart through getStatus.
		return false;
	}

	public String getStatus() {
		return this.status;
	}

	protected void putCredentials(String mail, String password) {
		this.params = new ArrayList<>();
		this.params.add(new RequestParam("mail", mail));
		this.params.add(new RequestParam("password", password));
	}
}
