/*
 * Loads typefaces for font requests and caches them under a key built from the request id and
 * style. fetchTypeface does the work: cache lookup, fetching the font family, mapping its status
 * to a result code and building the typeface. requestSync runs it on the calling thread or on the
 * shared executor with a timeout. requestAsync runs it on an executor and, under lock, gathers
 * concurrent requests for the same key into one pending list so a single load answers them all.
 * Result code 0 means success; any other code is a failure.
 */
package app.font;

import app.util.ResultConsumer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.collection.g_2;
import androidx.collection.h_2;
import androidx.core.graphics.c_2;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * フォントを取得するヘルパー・クラス。
 * 取得したフォントはキャッシュし、同じフォントへの同時リクエストはまとめて処理します。
 */
abstract class TypefaceLoader {

	/**
	 * Default executor for asynchronous loads, also used by requestSync when a timeout other than
	 * -1 is given.
	 */
	private static final ExecutorService executor = TypefaceExecutors
			.createExecutor( "fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND, 10000 );
	static final g_2<String, Typeface> typefaceCache =
			new g_2<>( 16 );
	/**
	 * Guards pendingRequests; the typeface cache itself is read and written without taking this
	 * lock.
	 */
	static final Object lock = new Object();
	/**
	 * Maps a cache key to the consumers waiting on the load already running for that key; an entry
	 * exists only while that load is in flight.
	 */
	static final h_2<String, ArrayList<ResultConsumer<TypefaceResult>>>
			pendingRequests = new h_2<>();

    // 戻り値を呼び出し元に伝えるためのクラス
    static final class TypefaceResult {
        final Typeface typeface;
        final int resultCode;

        //取得失敗
        TypefaceResult( int resultCode ){
            this.typeface = null;
            this.resultCode = resultCode;
        }
        // 取得成功
        TypefaceResult( @NonNull Typeface typeface ){
            this.typeface = typeface;
            // Success is encoded as code 0, so a failure passed to the other constructor must use
            // a nonzero code.
            this.resultCode = 0;
        }

        // 取得の成功可が判定できるようにするためのゲッター
        boolean isSuccess(){
            return resultCode == 0;
        }

    }

    /**
     * フォントを取得するためのキーを生成するヘルパーメソッド。
     * @param request FontRequest
     * @param style Typeface.NORMAL等のフォント種別
     * @return String型の文字列
     */
	private static String createCacheKey( FontRequest request, int style ){
		// For example, request id abc with style 1 gives abc-1, so the same request with another
		// style is cached separately.
		return request.getId() + "-" + style;
	}

    /**
     * ステータスをマッピング
     * @param result FontFamilyResult
     * @return int 0: 成功, それ以外: 失敗
     */
	private static int resultCodeFor( FontProvider.FontFamilyResult result ){
		int errorCode;
		switch( result.getStatusCode() ){
			// Status 0 with no fonts gives 1. Otherwise the first font with a nonzero code
			// decides: fonts with codes 0 and 2 give 2, while codes 0 and -5 give -3.
			case 0:
				// フォントがない場合は1
				errorCode = 1;
				FontProvider.FontInfo[] fonts = result.getFonts();
				if( fonts != null && fonts.length != 0 ){
					errorCode = 0;
					// 各フォントの結果コードをチェック
					for( FontProvider.FontInfo fi : fonts ){
						if( fi.getResultCode() != 0 ){
							final int tempCode = fi.getResultCode();
							errorCode = tempCode < 0 ? -3 : tempCode;
							break;
						}
					}
				}
				break;
			// Status 1 maps to -2, and every other status maps to -3.
			case 1:
                errorCode = -2;
                break;
			default:
                errorCode = -3;
                break;
		}
		return errorCode;
	}

	// TypefaceResultを生成し返すメソッド
    static TypefaceResult fetchTypeface( String key, Context context, FontRequest request, int style ){
        // 先にキャッシュをチェック
        Typeface cachedTypeface = typefaceCache.get( key );
        if( cachedTypeface != null ){
            return new TypefaceResult( cachedTypeface );
        }
        // キャッシュになかったときはフォントファイルをフェッチしに行く
        FontProvider.FontFamilyResult result;
        try {
            result = FontFetcher.fetchFontFamilyResult( context, request, null );
        } catch( PackageManager.NameNotFoundException e ){
            // パッケージ発見できず
            return new TypefaceResult( -1 );
        }
        // fail fast
        int resultCode = resultCodeFor(result);
        if (resultCode != 0) return new TypefaceResult( resultCode );

        // フォント情報からTypefaceを生成
        Typeface typeface =
                c_2.b( context, null, result.getFonts(), style);
        // キャッシュを追加
        if( typeface != null ){
            // Only successful typefaces are cached, so a failed key is fetched again on the next
            // request.
            typefaceCache.put( key, typeface );
            // 成功したTypefaceの実体を返す
            return new TypefaceResult( typeface );
        }
        // A successful fetch that still yields a null typeface reports -3.
        return new TypefaceResult( -3 );
    }
    // コールバックベースでフォントを非同期に取得する
	static Typeface requestAsync(final Context context, final FontRequest request,
                                 final int style, final Executor executor, final CallbackWrapper callback) {
       // The executor parameter shadows the static field, so the default is reached as
       // TypefaceLoader.executor when null is passed.
       final String key = createCacheKey(request, style);
       // キャッシュをチェック
       final Typeface cachedTypeface = typefaceCache.get(key);
       if (cachedTypeface != null) {
           // A cache hit delivers the result on the calling thread and returns the typeface
           // without touching pendingRequests.
           callback.deliverResult(new TypefaceResult(cachedTypeface));
           return cachedTypeface;
       }
       ResultConsumer<TypefaceResult> consumer = new ResultConsumer<TypefaceResult>() {
           public void handleResult(TypefaceResult typefaceResult) {
               // nullは失敗として扱う
               TypefaceResult resolvedTypefaceResult;
               if (typefaceResult == null) {
                   resolvedTypefaceResult = new TypefaceResult(-3);
               } else {
                   resolvedTypefaceResult = typefaceResult;
               }
               // 結果をcallbackに渡す
               callback.deliverResult(resolvedTypefaceResult);
           }

           @Override
           public void accept(TypefaceResult typefaceResult) {
               handleResult(typefaceResult);
           }
       };
       // キャッシュにないので非同期でロードする
       synchronized (lock) {
           // pending要求があれば登録して終了、なければ作って登録。
           final h_2<String, ArrayList<ResultConsumer<TypefaceResult>>> pendingReplies =
                   pendingRequests; // 一時変数に格納しておく
           ArrayList<ResultConsumer<TypefaceResult>> pendingCallbacks = pendingReplies.get(key);
           // pendingの要求があるときは登録して終わる
           if (pendingCallbacks != null) {
               pendingCallbacks.add(consumer);
               // A load for this key is already running and its reply will serve this consumer, so
               // no second fetch starts and null is returned.
               return null;
           }
           // なければ作成
           pendingCallbacks = new ArrayList<>();
           pendingCallbacks.add(consumer);
           pendingReplies.put(key, pendingCallbacks);
       }
      final Callable<TypefaceResult> loader = new Callable<TypefaceResult>() {
          @Override
          public TypefaceResult call() {
              try {
                  // Any Throwable becomes -3, so a failing fetch still produces a result for the
                  // reply to hand to the waiting consumers.
                  return fetchTypeface( key, context, request, style );
              } catch (Throwable t) {
                  return new TypefaceResult(-3);
              }
          }
      };

      final ResultConsumer<TypefaceResult> reply = new ResultConsumer<TypefaceResult>() {
          public void handleResult(TypefaceResult result) {
              final ArrayList<ResultConsumer<TypefaceResult>> pending;
              synchronized (lock) {
                  // The list is taken and removed under the lock, and consumers are called after
                  // the lock is released. Callbacks therefore never run while the lock is held,
                  // and a request arriving after removal starts a new load.
                  pending = pendingRequests.get(key);
                  // 待機中のリクエストがなければ何もせず終わる。
                  if (pending == null) {
                      return;
                  }
                  // 待機リストを削除
                  pendingRequests.remove(key);
              }
              for (int i = 0; i < pending.size(); i++) {
                  pending.get(i).accept(result);
              }
          }

          @Override
          public void accept(TypefaceResult result) {
              handleResult(result);
          }
      };
      // 非同期タスクとしてロード
      TypefaceExecutors.executeAsync(executor == null ? TypefaceLoader.executor : executor, loader, reply);
      // 非同期の場合はnullを返す
      return null;
  }
    // Typefaceを同期的に取得する
    static Typeface requestSync(final Context context, final FontRequest request,
                                final CallbackWrapper callback, final int style, final int timeout) {
        final String key = createCacheKey(request, style);
        Typeface cachedTypeface = typefaceCache.get(key);
        if (cachedTypeface != null) {
            callback.deliverResult(new TypefaceResult(cachedTypeface));
            return cachedTypeface;
        }
        // 呼び出し元のスレッドでフェッチする場合
        if (timeout == -1) {
            // timeout -1 fetches directly on the caller's thread, bypassing both the executor and
            // pendingRequests.
            TypefaceResult result = fetchTypeface(key, context, request, style);
            callback.deliverResult(result);
            return result.typeface;
        }
        // executorでロードし、タイムアウトまで待つ
        final Callable<TypefaceResult> loader = new Callable<TypefaceResult>() {
            @Override
            public TypefaceResult call() {
                return fetchTypeface(key, context, request, style);
            }
        };
        try {
            // requestSync does not join pendingRequests, so it can fetch the same key at the same
            // time as an asynchronous load.
            TypefaceResult result =
                    (TypefaceResult) TypefaceExecutors.submitAndWait(executor, loader, timeout);
            callback.deliverResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            // 割り込み時は失敗として扱う
            callback.deliverResult(new TypefaceResult(-3));
            return null;
        }
    }
}
