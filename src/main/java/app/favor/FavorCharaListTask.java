/*
 * Loads the favourite-character list from the API and keeps the last parsed reply as a fallback.
 * parseResponse parses the body and stores the raw JSON in AppSettings. For errors other than
 * account deletion and code 40, handleFailure reparses that stored JSON instead. The favour index
 * and cache flag are only kept for callers to read back.
 */
package app.favor;

import app.api.ApiResultLoader;
import app.api.error.ApiSchemeException;
import app.pref.AppSettings;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import jp.co.sylalio.conanportal.android.app.model.FavorCharaData;

/**
 * 最推し設定 - キャラ一覧取得
 */
@SuppressWarnings("rawtypes")
public final class FavorCharaListTask extends ApiResultLoader {

	private List favorCharas;
	private final boolean cacheEnabled;
	// デフォルトは-1
	private final int favorIndex;

	public FavorCharaListTask( final Context context ) {
		// The one-argument form uses favour index -1 with the cache flag off.
		this( context, -1, false );
	}

	public FavorCharaListTask(
			final Context context, final int favorIndex, final boolean cacheEnabled ){
		super( context, context.getString( 2131886876 ), null );

		this.favorIndex = favorIndex;
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * The raw text is saved only after parsing and list extraction succeed, so an unparseable
	 * reply never replaces the cache. Any exception sets the error message and yields null.
	 */
	private List parseFavorList( final String jsonText ){
		try{
			final FavorCharaData listResponse = FavorCharaData.Companion.fromJson( jsonText );
			final List favorList = listResponse.getOshicharas();
			// キャッシュに保存
			AppSettings prefs = new AppSettings( getContext() );
			prefs.saveString( "FavorCharaListApi", jsonText);
			return favorList;
		}
		catch( Exception e ){
			e.printStackTrace();
			setErrorMessage( 2131886314 );
		}
		return null;
	}

	@Override
	public boolean parseResponse(){
		favorCharas = parseFavorList( response );
		return favorCharas != null;
	}

	@Override
	protected boolean prepareRequest() throws ApiSchemeException{
		return super.prepareRequest();
	}

	@Override
	public boolean isNetworkRequired(){
		return true;
	}

	@Override
	public boolean handleFailure(){
		// Returns true only when the stored JSON parses into a list, so errors other than these
		// two can still end in success from cache.
		if( errorCode == STATUS_ACCOUNT_DELETED ){
			errorMessage = getContext().getString( 2131886967 );
			return false;
		}
		if( errorCode == 40 ){
			errorMessage = getContext().getString( 2131886966 );
			return false;
		}
		// それ以外のエラーではキャッシュから読み込む
		return loadFavorsFromCache();
	}

	public List getFavorList(){
		return favorCharas;
	}

	public boolean isCacheEnabled(){
		return cacheEnabled;
	}

	public int getFavorIndex(){
		return favorIndex;
	}

	public boolean loadFavorsFromCache(){
		AppSettings prefs = new AppSettings( getContext() );
		response = prefs.getStringOrEmpty( "FavorCharaListApi" );
		// With nothing cached, favorCharas is left as it was, and the return value then reflects
		// any earlier successful parse.
		if( !TextUtils.isEmpty( response ) ){
			favorCharas = parseFavorList( response );
		}
		return favorCharas != null;
	}

}
