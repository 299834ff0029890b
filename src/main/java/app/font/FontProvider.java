/*
 * Public entry point for loading a Typeface from a font request. requestFont wraps the caller's
 * callback and the optional Handler in a CallbackWrapper and hands it to TypefaceLoader. It takes
 * the synchronous path with a timeout or the asynchronous path on the loader's default executor.
 * FontInfo and FontFamilyResult hold the per-font data and overall status that a fetch yields,
 * which TypefaceLoader turns into result codes.
 */
package app.font;

import app.util.Preconditions;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class FontProvider {

	public static abstract class FontResultCallback {

		/**
		 * フォントの取得が成功した場合に呼ばれる
		 * @param typeface フォント
		 */
		public abstract void onFontRetrieved( @NonNull Typeface typeface );

		/**
		 * フォントの取得が失敗した場合に呼ばれる
		 * @param resultCode 失敗原因
		 */
		public abstract void onFailed( int resultCode );
	}

    /**
     * Typefaceを取得し返すメソッド。FontRequestを受け取って、
     * Typefaceクラスオブジェクトを返す。
     * <p>
     * 結果はコールバックにも渡されます。
     * @param context コンテキスト
     * @param request リクエスト
     * @param style 書体（Typeface.NORMAL etc.）
     * @param isBlocking 同期・非同期リクエスト（true=同期）
     * @param timeout タイムアウト
     * @param handler HandlerまたはnullでCallbackWrapper実装オブジェクトに渡す
     * @param callback 結果を受け取るコールバック
     * @return フォントオブジェクト
     */
    public static Typeface requestFont( @NonNull Context context, @NonNull FontRequest request,
                                        int style, boolean isBlocking, int timeout, @Nullable Handler handler,
                                        @NonNull FontResultCallback callback ){
        // Both paths report through this wrapper's deliverResult, whether the typeface comes from
        // the cache or from a fetch.
        CallbackWrapper cb = new CallbackWrapper( callback, handler );
        if( isBlocking ){
            // Blocking mode returns the loaded typeface or null; a timeout of -1 loads on the
            // calling thread rather than the executor.
            return TypefaceLoader.requestSync( context, request, cb, style, timeout );
        }else{
            // Passing null as executor makes TypefaceLoader use its own background executor. The
            // return is the cached typeface if there is one; otherwise it is null and the result
            // arrives later through the callback.
            return TypefaceLoader.requestAsync( context, request, style, null, cb );
        }
    }

    /**
     * フォント情報の構造体
     */
    public static class FontInfo {

        private final Uri uri;
        private final int weight;
        private final int ttcIndex;
        private final boolean italic;
        private final int resultCode;

        public FontInfo( @NonNull Uri uri, int weight, int ttcIndex, boolean italic, int resultCode ){
            // uri goes through Preconditions.checkNotNull, which matches the NonNull contract of
            // getUri.
            this.uri = ( Uri )Preconditions.checkNotNull( uri );
            this.weight = weight;
            this.ttcIndex = ttcIndex;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        // Internal factory
        static FontInfo create( Uri uri, int weight, int ttcIndex, boolean italic, int resultCode ){
            return new FontInfo( uri, weight, ttcIndex, italic, resultCode );
        }

        public int getResultCode(){
            return resultCode;
        }

        public int getWeight(){
            return weight;
        }

        @NonNull
        public Uri getUri(){
            return uri;
        }

        public int getTtcIndex(){
            return ttcIndex;
        }

        public boolean isItalic(){
            return italic;
        }

    }

    /**
     * フォント取得結果
     */
    public static class FontFamilyResult {

        private final FontInfo[] fonts;
        private final int statusCode;

        // 提供フォントリスト（FontInfo）とステータスコードの結果
        public FontFamilyResult( int statusCode, FontInfo[] fonts ){
            // In TypefaceLoader.resultCodeFor, statusCode 0 means the fonts array is checked; 1
            // and all other values map straight to failure codes.
            this.statusCode = statusCode;
            this.fonts = fonts;
        }

        @NonNull
        static FontFamilyResult create( int statusCode, FontInfo[] fonts ){
            return new FontFamilyResult( statusCode, fonts );
        }

        public FontInfo[] getFonts(){
            return fonts;
        }

        public int getStatusCode(){
            return statusCode;
        }

    }

}
