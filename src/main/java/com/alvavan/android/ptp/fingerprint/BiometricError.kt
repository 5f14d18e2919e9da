/*
 * Pairs each biometric error case with the string code it carries.
 */
package com.alvavan.android.ptp.fingerprint

enum class BiometricError(val errorCode: String) {
    USER_CANCELLED("BIOMETRIC_USER_CANCELLED"),
    GENERIC_ERROR("BIOMETRIC_GENERIC_ERROR")
}
