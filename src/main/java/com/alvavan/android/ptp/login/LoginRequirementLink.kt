package com.alvavan.android.ptp.login

import androidx.annotation.Keep
import ia.c_2

@Keep
data class LoginRequirementLink(
    @field:c_2("rel") val rel: String?,
    @field:c_2("type") val type: String?,
    @field:c_2("uri") val uri: String?
) {
    /**
     * Null fields are left out, so the map can be empty. A new map is built on each call.
     */
    fun asSwPtpApiMap(): HashMap<String, Any> {
        return HashMap<String, Any>().also { map ->
            rel?.let { map["rel"] = it }
            type?.let { map["type"] = it }
            uri?.let { map["uri"] = it }
        }
    }
}
