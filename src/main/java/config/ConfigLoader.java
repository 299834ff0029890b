package config;

import android.content.Context;

import app.api.portal.UserGetApi;

/**
 * Reloads the user's data after a takeover login (takeover loader 50), before the restart.
 */
public class ConfigLoader extends UserGetApi {

    public ConfigLoader(Context context) {
        super(context);
    }
}
