package app.config

import android.content.Context
import android.util.Log

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class BrandUtil {

    companion object BrandUtilImpl {

        /**
         * Default brand. setBrandName() with no argument restores it, and the isBrand checks
         * compare this string exactly, case included.
         */
        private var brandName: String = "BrandOne"

        /**
         * Get the current brand name.
         *
         * @return Brand name
         */
        @JvmStatic
        fun getBrandName(): String {
            return brandName
        }

        /**
         * Set brand name
         *
         * @param brandNameOverride Brand name to override
         */
        @JvmStatic
        @JvmOverloads
        fun setBrandName(brandNameOverride: String = "BrandOne") {
            brandName = brandNameOverride
        }

        /**
         * Check if brand is BrandOne
         *
         * @return true if the current brand is BrandOne
         */
        @JvmStatic
        val isBrandOne: Boolean
            get() = brandName == "BrandOne"

        /**
         * Check if brand is BrandTwo
         *
         * @return true if the current brand is BrandTwo
         */
        @JvmStatic
        val isBrandTwo: Boolean
            get() = brandName == "BrandTwo"

        /**
         * Check if brand is BrandThree
         *
         * @return true if the current brand is BrandThree
         */
        val isBrandThree: Boolean
            get() = brandName == "BrandThree"

        /**
         * Check if brand is BrandFour
         *
         * @return true if the current brand is BrandFour
         */
        @JvmStatic
        val isBrandFour: Boolean
            get() = brandName == "BrandFour"

        @JvmStatic
        fun getCurrentBrandName(): String = brandName

        // Brand traits. Traits that share preference keys, strings or links are one brand:
        // BrandOne reviews its terms (global stock), BrandTwo checks for root and uses SSO,
        // policy links and the stock-plan screens, BrandThree is the partner brand with its own
        // permissions flag, and BrandFour takes every default.

        @JvmStatic
        val isGlobalStockBrand: Boolean
            get() = isBrandOne

        @JvmStatic
        fun isTermsReviewBrand(): Boolean = isBrandOne

        @JvmStatic
        val isStockPlanBrand: Boolean
            get() = isBrandTwo

        @JvmStatic
        fun isRootCheckBrand(): Boolean = isBrandTwo

        @JvmStatic
        fun isMorganStanley(): Boolean = isBrandTwo

        @JvmStatic
        fun isShareworks(): Boolean = isBrandTwo

        @JvmStatic
        fun isSsoBrand(): Boolean = isBrandTwo

        @JvmStatic
        fun usesPolicyLinks(): Boolean = isBrandTwo

        @JvmStatic
        fun usesBiometricIdToken(): Boolean = isBrandTwo

        @JvmStatic
        fun isAlternateBrand(): Boolean = isBrandTwo

        @JvmStatic
        fun isSeparatePermissionsBrand(): Boolean = isBrandThree

        @JvmStatic
        fun isPartnerBrand(): Boolean = isBrandThree

        @JvmStatic
        fun usesUsernameLogin(): Boolean = isBrandThree

        @JvmStatic
        fun isTopAligned(): Boolean = isBrandThree

        @JvmStatic
        fun hasCenteredLogo(): Boolean = isBrandThree

        @JvmStatic
        fun isCenteredLayout(): Boolean = isBrandThree

        @JvmStatic
        fun isDarkBrand(): Boolean = isBrandThree

        /**
         * Reset the brand name to its default and load the brand configuration.
         *
         * @param context Context whose assets hold the configuration file
         * @return Brand configuration as a JSONObject, empty if it could not be read
         */
        @JvmStatic
        fun loadBrandConfiguration(context: Context): JSONObject {
            // Stays an empty object if the file can't be opened or parsed, so callers never get
            // null.
            var brandConfiguration = JSONObject()
            try {
                // Resets to the default before reading, so a failed load leaves BrandOne rather
                // than an earlier override. brandName is not taken from the file here.
                setBrandName()
                val inputStream = context.assets.open("BrandConfiguration.json")
                // The buffer is sized by available() and filled by a single read().
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                val json = String(buffer, Charsets.UTF_8)
                brandConfiguration = JSONObject(json)
            } catch (e: IOException) {
                Log.d("BrandUtil - ", "Unable to load BrandConfiguration.json file")
            } catch (e: JSONException) {
                Log.d("BrandUtil - ", "Could not parse BrandConfiguration.json file")
            }

            return brandConfiguration
        }
    }
}
