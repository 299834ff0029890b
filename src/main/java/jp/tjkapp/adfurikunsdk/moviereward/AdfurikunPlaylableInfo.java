/*
 * Remembers which playback callbacks (start, finish, failed, close) are owed for one MovieData so
 * they can be delivered to a listener later. The flags are set one by one through setters.
 * resendingCallback posts to the UI thread of the current activity and fires every flagged
 * callback in the fixed order start, finish, failed, close. reset() clears the data and all flags.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.glossomadslib.util.HandlerUtils;

class AdfurikunPlaylableInfo {
    private MovieData movieData;
    private boolean sendStartCallback = false;
    private boolean sendFinishCallback = false;
    private boolean sendFailedCallback = false;
    private boolean sendCloseCallback = false;

    public MovieData getMovieData() {
        return movieData;
    }

    public boolean isSendCloseCallback() {
        return sendCloseCallback;
    }

    public boolean isSendFailedCallback() {
        return sendFailedCallback;
    }

    public boolean isSendFinishCallback() {
        return sendFinishCallback;
    }

    public boolean isSendStartCallback() {
        return sendStartCallback;
    }

    /**
     * The flags and movieData are read when the runnable runs, not when it is posted, so a reset()
     * in between suppresses the callbacks. A null listener gets nothing. Several flags can be set
     * together, and each one fires.
     */
    public void resendingCallback(final AdfurikunMovieListener listener) {
        HandlerUtils.runOnUiThread(AdfurikunSdk.getCurrentActivity(), new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (isSendStartCallback()) {
                        listener.onStartPlaying(movieData);
                    }
                    if (isSendFinishCallback()) {
                        listener.onFinishedPlaying(movieData);
                    }
                    if (isSendFailedCallback()) {
                        listener.onFailedPlaying(movieData);
                    }
                    if (isSendCloseCallback()) {
                        listener.onAdClose(movieData);
                    }
                }
            }
        });
    }

    /**
     * Clears all state so the object can be reused for the next playback.
     */
    public void reset() {
        movieData = null;
        sendStartCallback = false;
        sendFinishCallback = false;
        sendFailedCallback = false;
        sendCloseCallback = false;
    }

    public void setMovieData(MovieData movieData) {
        this.movieData = movieData;
    }

    public void setSendCloseCallback(boolean sendCloseCallback) {
        this.sendCloseCallback = sendCloseCallback;
    }

    public void setSendFailedCallback(boolean sendFailedCallback) {
        this.sendFailedCallback = sendFailedCallback;
    }

    public void setSendFinishCallback(boolean sendFinishCallback) {
        this.sendFinishCallback = sendFinishCallback;
    }

    public void setSendStartCallback(boolean sendStartCallback) {
        this.sendStartCallback = sendStartCallback;
    }
}
