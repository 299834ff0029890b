/*
 * Sends the chosen favourite character for one slot to the API and parses the updated favourite
 * list from the reply. The constructor builds the set_no and oshichara_id request parameters
 * through addSetParams. parseResponse keeps the list the server returns. handleFailure maps known
 * error codes to messages and has no cache fallback.
 */
package app.favor;

import app.api.ApiResultLoader;
import app.api.error.ApiSchemeException;
import app.log.Logger2;
import app.util.RequestParam;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.conanportal.android.app.model.FavorCharaSetResponseData;
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem;
import jp.co.sylalio.conanportal.android.app.model.MyFavorItem;

/**
 * 最推し設定 - 設定保存のためのリクエスト
 */
@SuppressWarnings("rawtypes")
public final class FavorSetTask extends ApiResultLoader {

	private final int setNo;
	private List favorList;
	private final FavorCharacterItem selectedFavor;

	/**
	 * コンストラクター
	 *
	 * @param context    コンテキスト
	 * @param setNo      設定位置
	 * @param selectItem 選択された最推しキャラデータ
	 */
	public FavorSetTask( Context context, int setNo, FavorCharacterItem selectItem ){
		super( context, context.getString( 2131886877 ), null );

		this.setNo = setNo;
		this.selectedFavor = selectItem;

		Integer favoriteCharaId = selectItem.getId();
		// The assert runs only when assertions are enabled; otherwise a null id throws
		// NullPointerException when it is unboxed for addSetParams.
		assert favoriteCharaId != null;
		addSetParams( setNo, favoriteCharaId );
	}

	/**
	 * A response that does not parse sets the error message and counts as a failed parse.
	 */
	private List parseSetResponse( final String jsonText ){
		try{
			final FavorCharaSetResponseData favor
					= FavorCharaSetResponseData.Companion.fromJson( jsonText );
			// A null list or an entry that is not a MyFavorItem throws here, and the catch reports
			// it as a parse error.
			final List favorList = favor.getOshicharas();
			// The reply may hold fewer than two favourites
			final MyFavorItem favor1 = favorList.size() > 0 ? ( MyFavorItem )favorList.get( 0 ) : null;
			final MyFavorItem favor2 = favorList.size() > 1 ? ( MyFavorItem )favorList.get( 1 ) : null;
			// Missing entries print as null, so a one-item reply logs as favors=(id:name),
			// (null:null); this log does not affect the returned list.
			Logger2.log( "favors=(" + ( favor1 != null ? favor1.getCharacter().getId() : null ) + ":"
					+ ( favor1 != null ? favor1.getCharacter().getName() : null )
					+ "), ("
					+ ( favor2 != null ? favor2.getCharacter().getId() : null ) + ":"
					+ ( favor2 != null ? favor2.getCharacter().getName() : null )
					+ ")" );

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
		favorList = parseSetResponse(response);
		return favorList != null;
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
		// Every branch returns false, so a failed save is never recovered. Codes other than those
		// listed leave errorMessage unchanged.
		if( errorCode == 40 ){
			errorMessage = getContext().getString( 2131886966 );
			return false;
		}
		else if( errorCode == 1 ||
				errorCode == -1 ){
			errorMessage = getContext().getString( 2131886349 );
			return false;
		}
		else if( errorCode == STATUS_ACCOUNT_DELETED ){
			errorMessage = getContext().getString( 2131886967 );
			return false;
		}
		return false;
	}

	// ------------------------------------------------------------------------
	// アクセサ
	// ------------------------------------------------------------------------

	public void addSetParams( int setNo, int id ){
		//リクエストパラメータを設定します
		params = new ArrayList<>();
		// Because params is recreated first, a later call discards the earlier set_no and id
		// instead of adding to them.
		params.add( new RequestParam( "set_no", setNo ) );
		//キャラクターID
		params.add( new RequestParam( "oshichara_id", id ) );
	}

	public List getFavorList(){
		return favorList;
	}

}
