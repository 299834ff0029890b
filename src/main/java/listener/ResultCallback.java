/*
 * Declares onFinished, with no arguments or result, and getResponse, which returns a Response.
 */
package listener;

import model.Response;

public interface ResultCallback {

	void onFinished();

	Response getResponse();
}
