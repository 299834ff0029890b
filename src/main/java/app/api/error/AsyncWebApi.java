/*
 * Runs a JSON API call off the main thread: executeAsync stores the params and starts an AsyncTask
 * whose execute() picks POST or GET via usesPost(). parseJson then screens for common errors
 * before the subclass's parseResponse() decides success. The result reaches the listener on the
 * main thread, where status 8 goes to onSessionExpired instead of onResult.
 */
package app.api.error;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

import app.log.Logger2;
import app.log.ResourceKeys;

abstract public class AsyncWebApi extends WebApi {

    protected String path;
    protected ArrayList params;

    // 通信ステータスコード
    protected String errorMessage = null;
    /**
     * Holds the last nonzero status from the server; it starts at 0 and is not reset between
     * calls.
     */
    protected int status = 0;

    protected String responseBody = null;

    // 非同期対応のコールバック
    protected ApiCallback listener = null;

    // 非同期対応のタスク
    protected AsyncTask task = null;
    /**
     * Once status 8 is seen this stays true, so every later completion on this object reports
     * onSessionExpired.
     */
    protected boolean sessionExpired = false;

    // クラス毎に実装が異なる処理
    abstract protected boolean parseResponse();

    abstract protected boolean usesPost();

    abstract protected boolean onFailure();

    // コンストラクタ
    public AsyncWebApi(final Context context, final String path) {
        super(context);
        this.path = path;
    }

    //非同期リクエストキャンセル
    public void cancel() {

        if (task == null) {
            return;
        }

        if (task.isCancelled()) {
            return;
        }

        if (task.getStatus() == AsyncTask.Status.FINISHED) {
            return;
        }

        // cancel(true) may interrupt the background thread; the task then calls onCancelled, which
        // notifies the listener instead of onResult.
        task.cancel(true);
        task = null;
    }

    //同期リクエスト実行
    protected boolean execute() throws ApiSchemeException {

        boolean result;

        if (usesPost()) {
            responseBody = doPost(path, params);
        } else {
            responseBody = doGet(path, params);
        }

        result = parseJson(responseBody);
        // succeeded takes the parse result, so a 200 reply whose JSON reports an error still ends
        // as false.
        succeeded = result;
        return getSucceeded();
    }

    //非同期リクエスト実行
    public void executeAsync(final ArrayList params) {
        this.params = params;

        task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                try {
                    return AsyncWebApi.this.execute();

                } catch (final Exception e) {
                    // Any exception, including ApiSchemeException, becomes a false result rather
                    // than escaping the worker thread.
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (listener != null) {
                    listener.onCancelled();
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                // セッション切れの場合専用通知
                if (listener != null) {
                    if (sessionExpired) {
                        listener.onSessionExpired();
                    } else {
                        listener.onResult(result);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    // レスポンスをパース
    protected boolean parseJson(final String responseBody) {

        this.responseBody = responseBody;
        errorMessage = null;

        // A null or empty body skips JSON parsing and fails with the emptyResponse message.
        if (responseBody == null || responseBody.length() == 0) {
            setErrorMessage(ResourceKeys.emptyResponse);
            return onFailure();
        }
        Logger2.log(responseBody);

        try {
            final JSONObject jsonObj = new JSONObject(responseBody);
            // Example: {"status":8,"error_msg":"x"} stores 8, flags the session as expired and
            // returns onFailure(). A body with no status field, or with status 0, falls through to
            // parseResponse().
            if (jsonObj.has("status") && jsonObj.getInt("status") != 0) {
                status = jsonObj.getInt("status");
                errorMessage = jsonObj.getString("error_msg");

                if (status == 8) {
                    sessionExpired = true;
                }

                return onFailure();
            }

        } catch (final Exception e) {
            // Reached for non-JSON text, or for a nonzero status without error_msg, in which case
            // status has already been stored.
            Logger2.logException(e);
            setErrorMessage(ResourceKeys.parseError);
            return onFailure();
        }
        // 共通エラーではないのでクラス毎の処理
        return parseResponse();
    }

    // エラーメッセージを設定
    protected void setErrorMessage(final int resourceId) {
        errorMessage = context.getString(resourceId);
    }

    // Getter
    public String getErrorMessage() {
        return errorMessage;
    }

    public int getStatus() {
        return status;
    }

    // Setter
    public void setListener(final ApiCallback listener) {
        this.listener = listener;
    }
}
