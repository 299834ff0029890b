/*
 * Describes one favorite character by optional id, name, image URL and detail URL, and can be
 * passed between Android components as a Parcelable through its own creator.
 */
package jp.co.sylalio.conanportal.android.app.model

import android.os.Parcel
import android.os.Parcelable

data class FavorCharacterItem(
    val id: Int? = null,
    val name: String? = null,
    val image_url: String? = null,
    val detail_url: String? = null
) : Parcelable {

    /**
     * True if any field is missing; an empty name or URL counts as missing, like null.
     */
    fun isEmpty() = id == null || name.isNullOrEmpty() || image_url.isNullOrEmpty() || detail_url.isNullOrEmpty()

    /**
     * Writes fields in the order createFromParcel reads them, so reordering only one side shifts
     * every value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(image_url)
        parcel.writeString(detail_url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FavorCharacterItem> = object : Parcelable.Creator<FavorCharacterItem> {
            override fun createFromParcel(parcel: Parcel): FavorCharacterItem {
                return FavorCharacterItem(
                    parcel.readValue(Int::class.java.classLoader) as? Int,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<FavorCharacterItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
