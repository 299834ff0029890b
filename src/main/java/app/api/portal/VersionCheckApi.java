/*
 * Compares the installed app version with the version the server reports and records whether an
 * update is available, along with an optional app date. Any non-empty user identifier from the
 * server is passed to CrashLogger. handleFailure can also set the update flag from an error code.
 */
package app.api.portal;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.ApiResultLoader;
import app.util.CrashLogger;
import app.util.PackageInfoUtil;
import app.util.Version;
import app.log.Logger2;
import app.api.error.ApiSchemeException;

public class VersionCheckApi extends ApiResultLoader {

    boolean updateAvailable = false;
    String appDate = "";

    public VersionCheckApi(Context context) {
        super(context, context.getString(R.string.api_version_check), null);
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.has("ver")) {
                setErrorMessage(R.string.api_failure);
                return false;
            }

            String serverVer = json.getString("ver");
            // getVersion can throw NameNotFoundException, which ends in the generic failure below.
            String appVersion = PackageInfoUtil.getVersion(getContext(),
                    getContext().getPackageName());

            appDate = json.optString("app_date", "");
            Logger2.log("appDate is " + appDate);

            String userIdentifier;
            if (json.has("user_unique_identifier")) {
                userIdentifier = json.getString("user_unique_identifier");
                // An empty identifier is not passed on.
                if (!userIdentifier.equals("")) {
                    CrashLogger.INSTANCE.setUserIdentifier(userIdentifier);
                }
            }

            Version version = new Version(serverVer);
            Version clientVersion = new Version(appVersion);
            // The flag is true only when Version.compareTo ranks the installed version below the
            // server's; an equal or higher one leaves it false.
            updateAvailable = (clientVersion.compareTo(version) < 0);

        } catch (JSONException e) {
            Logger2.logException(e);
            setErrorMessage(R.string.api_failure);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            setErrorMessage(R.string.api_failure);
            return false;
        }

        return true;
    }

    @Override
    protected boolean prepareRequest() throws ApiSchemeException {
        return super.prepareRequest();
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean handleFailure() {
        // Code 8 sets updateAvailable and returns true. Codes 100 and 99 return false. Any other
        // code returns true.
        if (errorCode == 8) {
            updateAvailable = true;
        } else if (errorCode == 100) {
            return false;
        } else if (errorCode == 99) {
            return false;
        }
        return true;
    }

    public String getAppDate() {
        return appDate;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }
}
