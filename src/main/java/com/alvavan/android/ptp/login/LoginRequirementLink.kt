/*
 * Holds one login requirement link that Gson fills from the JSON keys rel, type and uri, and turns
 * it into a plain map.
 */
package com.alvavan.android.ptp.login

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LoginRequirementLink(
    @field:SerializedName("rel") val rel: String?,
    @field:SerializedName("type") val type: String?,
    @field:SerializedName("uri") val uri: String?
) {
    /**
     * Null fields are left out rather than stored, so the map has zero to three entries. For
     * example, rel "a", type null and uri "b" gives only the keys rel and uri.
     */
    fun asSwPtpApiMap(): HashMap<String, Any> {
        return HashMap<String, Any>().also { map ->
            rel?.let { map["rel"] = it }
            type?.let { map["type"] = it }
            uri?.let { map["uri"] = it }
        }
    }
}
