/*
 * Models a member profile with rank, duration, three boolean flags and a list of favorite
 * characters, and converts it with the shared Gson instance. A secondary constructor takes the
 * flags as integers and turns each into a Boolean before it calls the primary constructor.
 */
package jp.co.sylalio.conanportal.android.app.model

import app.scheme.GsonProvider
import com.google.gson.annotations.SerializedName

data class MyPageItem(
    val memberId: String,
    val name: String,
    val birthDay: String,
    val gender: String,
    val imageUrl: String,
    val duration: String,
    val currentRank: String,
    @SerializedName("real_card_present_lead_flag") val isRealCardPresentLead: Boolean,
    @SerializedName("is_member_info_registered") val isMemberInfoRegistered: Boolean,
    @SerializedName("black_card_flag") val isBlackMember: Boolean,
    @SerializedName("oshicharas") val favorList: List<MyFavorItem>
) {

    // Flags given as Int: only 1 counts as true
    constructor(
        memberId: String,
        name: String,
        birthDay: String,
        gender: String,
        imageUrl: String,
        duration: String,
        currentRank: String,
        isRealCardPresentLead: Int,
        isMemberInfoRegistered: Int,
        isBlackMember: Int,
        favorList: List<MyFavorItem>
    ) : this(memberId, name, birthDay, gender, imageUrl, duration, currentRank, isRealCardPresentLead == 1, isMemberInfoRegistered == 1, isBlackMember == 1, favorList)

    fun toJson(): String = GsonProvider.getGson().toJson(this)

    companion object {
        // Gson returns null for an empty input string, and the nullable return type allows that
        // result.
        fun fromJson(json: String): MyPageItem? = GsonProvider.getGson().fromJson(json, MyPageItem::class.java)
    }
}
