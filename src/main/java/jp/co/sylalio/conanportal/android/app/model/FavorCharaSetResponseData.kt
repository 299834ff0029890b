/*
 * Holds a favorite-character update response, with error status, optional message and resulting
 * items, converted to and from JSON by the shared Gson.
 */
package jp.co.sylalio.conanportal.android.app.model

import app.scheme.GsonProvider

data class FavorCharaSetResponseData(val err_status: Int, val err_message: String?, val oshicharas: List<MyFavorItem>) {
    fun toJson(): String = GsonProvider.getGson().toJson(this)

    companion object {
        fun fromJson(json: String): FavorCharaSetResponseData = GsonProvider.getGson().fromJson(json, FavorCharaSetResponseData::class.java)
    }
}
