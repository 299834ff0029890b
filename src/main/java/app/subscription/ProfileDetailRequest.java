/*
 * Requests profile details from the path in R.string.api_profile_detail_path. When parseResponse
 * gets the response text, it stores the mail address, gender and birth date for the getters. Until
 * a parse succeeds, the getters return null or 0.
 */
package app.subscription;

import android.content.Context;

import app.api.ApiResultLoader;
import app.api.error.ApiSchemeException;
import jp.co.sylalio.conanportal.android.app.R;

import org.json.JSONObject;

/**
 * プロフィール詳細のリクエスト
 */
public class ProfileDetailRequest extends ApiResultLoader {
    private String mailAddress;
    private int gender;
    private int birthYear, birthMonth, birthDay;

    public ProfileDetailRequest(Context context) {
        super(context, context.getString(R.string.api_profile_detail_path), null);
    }

    @Override
    protected boolean parseResponse() {
        try {
            final JSONObject json = new JSONObject(response);
            mailAddress = json.getString("mail_address");
            gender = json.getInt("gender");
            // birth_day is split on '-' and read as year, month and day in that order. A value
            // with fewer parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
            // throws NumberFormatException.
            final String[] ss = json.getString("birth_day").split("-");
            birthYear = Integer.parseInt(ss[0]);
            birthMonth = Integer.parseInt(ss[1]);
            birthDay = Integer.parseInt(ss[2]);
            return true;
        } catch (Exception e) {
            // The catch takes any Exception. Fields assigned before the failure keep their new
            // values, so a false result can leave the object partly filled.
            e.printStackTrace();
            setErrorMessage(R.string.error_server_data);
            return false;
        }
    }


    @Override
    protected boolean prepareRequest()  throws ApiSchemeException {
        return super.prepareRequest();
    }

    @Override
    protected boolean handleFailure() {
        return false;
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public int getGender() {
        return gender;
    }

    public int getBirthYear() {
        return birthYear;
    }
}
