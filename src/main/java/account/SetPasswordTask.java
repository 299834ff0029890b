/*
 * Sets a password by sending mail, password and token, with its own wait message. It reads nothing
 * from the reply and returns false from handleFailure on every failure.
 */
package account;

import jp.co.sylalio.conanportal.android.app.R;
import android.content.Context;

import app.util.RequestParam;
import app.api.ApiResultLoader;

import java.util.ArrayList;

public class SetPasswordTask extends ApiResultLoader {

	public SetPasswordTask(Context c, String mail, String password, String token) {
		super(c, c.getString(R.string.please_wait_set_password), null);

		putMailPasswordToken(mail, password, token);
	}

	@Override
	protected boolean parseResponse() {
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

	protected void putMailPasswordToken(String mail, String password, String token) {
		// A fresh list replaces any earlier parameters, so it holds only these three fields.
		this.params = new ArrayList<>();
		this.params.add(new RequestParam("mail", mail));
		this.params.add(new RequestParam("password", password));
		this.params.add(new RequestParam("token", token));
	}
}
