/*
 * Fetches the member's page from the API, keeps the member data and the explanation URL, and
 * caches the raw reply in AppSettings under MyPageApi. When a request fails with anything other
 * than account deletion or code 40, handleFailure reparses the cached reply through the same
 * parser. Cached and live data therefore take one path into myPage.
 */
package app.favor;

import app.api.ApiResultLoader;
import app.api.error.ApiSchemeException;
import app.log.Logger2;
import app.pref.AppSettings;

import android.content.Context;
import android.text.TextUtils;

import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem;
import jp.co.sylalio.conanportal.android.app.model.MyFavorItem;
import jp.co.sylalio.conanportal.android.app.model.MyPageApiResponse;
import jp.co.sylalio.conanportal.android.app.model.MyPageItem;

/**
 * 最推し設定 - MyPage取得
 */
@SuppressWarnings("rawtypes")
public final class MyPageTask extends ApiResultLoader {

	private MyPageItem myPage;		// マイページデータ
	private String explanationUrl;	// 説明URL

	public MyPageTask( final Context context ){
		super( context, context.getString( 2131886892 ), null );
	}

	private MyPageItem parseMyPage( final String jsonText ){
		try{
			MyPageApiResponse myPageResponse =
					MyPageApiResponse.Companion.fromJson( jsonText );
			// マイページデータチェック. nullなら以降処理しない
			MyPageItem myPage = myPageResponse.getMember();
			if( myPage == null ){
				// Throwing here sends a reply without a member to the catch block. It is reported
				// as a parse error, and the reply is neither cached nor logged, nor is the
				// explanation URL updated.
				throw new Exception();
			}
			// 説明URL
			explanationUrl = myPageResponse.getExplanationUrl();
			//キャッシュに保存
			final AppSettings prefs = new AppSettings( getContext() );
			// explanationUrl is already set and this reply is cached before the favourite log
			// runs. A failure in the logging steps therefore returns null but leaves both updated.
			prefs.saveString( "MyPageApi", jsonText );

			// 最推しデータやキャラがnullの場合は"null"として出力
			// A member may have fewer than two favourites
			final int favorCount = myPage.getFavorList().size();
			final MyFavorItem favor1 = favorCount > 0 ? ( MyFavorItem )myPage.getFavorList().get( 0 ) : null;
			final MyFavorItem favor2 = favorCount > 1 ? ( MyFavorItem )myPage.getFavorList().get( 1 ) : null;
			// A favourite whose character is null logs as null:null in its slot; for example, a
			// single favourite without a character gives favors=(null:null), (null:null).
			final FavorCharacterItem chara1 = favor1 != null ? favor1.getCharacter() : null;
			final FavorCharacterItem chara2 = favor2 != null ? favor2.getCharacter() : null;
			Logger2.log( "favors=(" + ( chara1 != null ? chara1.getId() : null ) + ":"
					+ ( chara1 != null ? chara1.getName() : null )
					+ "), ("
					+ ( chara2 != null ? chara2.getId() : null ) + ":"
					+ ( chara2 != null ? chara2.getName() : null )
					+ ")" );
			return myPage;
		}
		catch( Exception e ){
			e.printStackTrace();
			setErrorMessage( 2131886314 );
		}
		return null;
	}

	@Override
	public boolean parseResponse(){
		myPage = parseMyPage( response );
		return myPage != null;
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
		if( errorCode == STATUS_ACCOUNT_DELETED ){
			errorMessage = getContext().getString( 2131886967 );
			return false;
		}
		if( errorCode == 40 ){
			errorMessage = getContext().getString( 2131886966 );
			return false;
		}
		// それ以外のエラーではキャッシュからマイページを読み出す
		return loadMyPageFromCache();
	}

	// ------------------------------------------------------------------------
	// アクセサ
	// ------------------------------------------------------------------------

	public String getExplanationUrl(){
		return explanationUrl;
	}

	public MyPageItem getMyPage(){
		return myPage;
	}

	public boolean loadMyPageFromCache(){
		final AppSettings prefs = new AppSettings( getContext() );
		response = prefs.getStringOrEmpty( "MyPageApi" );
		// An empty cache leaves myPage untouched, so the return value then reflects any earlier
		// successful parse.
		if( !TextUtils.isEmpty( response ) ){
			myPage = parseMyPage( response );
		}
		return myPage != null;
	}

}
