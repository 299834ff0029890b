/*
 * Wraps a list of favorite character items and converts it to and from JSON with the shared Gson
 * instance.
 */
package jp.co.sylalio.conanportal.android.app.model

import app.scheme.GsonProvider

data class FavorCharaData(val oshicharas: List<FavorCharacterItem>) {
    fun toJson(): String = GsonProvider.getGson().toJson(this)

    companion object {
        fun fromJson(json: String): FavorCharaData? = GsonProvider.getGson().fromJson(json, FavorCharaData::class.java)
    }
}
