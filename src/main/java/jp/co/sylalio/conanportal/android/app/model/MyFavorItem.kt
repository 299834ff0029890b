/*
 * Pairs a favorite character with a month duration from JSON; it is empty when either part is
 * missing.
 */
package jp.co.sylalio.conanportal.android.app.model

import com.google.gson.annotations.SerializedName

data class MyFavorItem(
    @SerializedName("oshichara") val character: FavorCharacterItem = FavorCharacterItem(),
    @SerializedName("duration") val monthDuration: String? = null
) {

    fun isEmpty() = character.isEmpty() || monthDuration.isNullOrEmpty()
}
