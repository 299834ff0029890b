/*
 * Checks a mail address with the server. A successful reply must hold auth_code. On failure,
 * handleFailure reads the reply's status string, logs it and keeps it for getStatus; error code 99
 * skips that read.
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

public class MailStatusTask extends ApiResultLoader {

	/**
	 * Null until handleFailure reads a status. It stays null for error code 99 or a failure reply
	 * that can't be parsed.
	 */
	private String status = null;

	public MailStatusTask(Context c, String mail) {
		super(c, c.getString(R.string.please_wait_mail_status), null);

		putMail(mail);
	}

	@Override
	protected boolean parseResponse() {
		try {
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
		if (this.errorCode == 99) {
			return false;
		}

		try {
			JSONObject json = new JSONObject(this.response);
			status = json.getString("status");
			Logger2.log("mErrorStatus:" + status);
		} catch (JSONException e) {
			// A failure reply without a status is logged and given the internal error message
			// instead.
			Logger2.logException(e);
			this.setErrorMessage(R.string.internal_error);
			return false;
		}

		// A refused mail fails; the status read here tells the caller why.
		return false;
	}

	public String getStatus() {
		return this.status;
	}

	protected void putMail(String mail) {
		this.params = new ArrayList<>();
		this.params.add(new RequestParam("mail", mail));
	}
}
