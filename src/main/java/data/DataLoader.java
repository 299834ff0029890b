package data;

import android.content.Context;

import app.api.portal.UserGetApi;

/**
 * The start's user-data load (splash loader 4): the user's data from the server, kept for the
 * screens that read it.
 */
public class DataLoader extends UserGetApi {

    public DataLoader(Context context) {
        super(context);
    }
}
