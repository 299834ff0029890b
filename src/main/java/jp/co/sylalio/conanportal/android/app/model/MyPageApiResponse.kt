/*
 * Response with an optional member record and optional explanation URL, converted to and from JSON
 * by the shared Gson instance.
 */
package jp.co.sylalio.conanportal.android.app.model

import app.scheme.GsonProvider

data class MyPageApiResponse(val member: MyPageItem?, val explanationUrl: String?) {
    fun toJson(): String = GsonProvider.getGson().toJson(this)

    companion object {
        fun fromJson(json: String): MyPageApiResponse = GsonProvider.getGson().fromJson(json, MyPageApiResponse::class.java)
    }
}
