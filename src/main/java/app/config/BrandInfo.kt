package app.config

import android.util.Log

import org.json.JSONException
import org.json.JSONObject

class BrandInfo {

    companion object BrandInfoCompanion {

        /**
         * Get brand name based on brand configuration JSON file's [appName] field.
         *
         * @return Brand name
         */
        var brandName: String = ""
            /**
             * Stays empty until loadBrandConfig reads appName; writable only inside the companion.
             */
            private set

        /**
         * Load brand configuration
         *
         * @param brandConfiguration JSONObject configuration
         */
        @JvmStatic
        fun loadBrandConfig(brandConfiguration: JSONObject) {
            try {
                // If appName is missing or null, brandName keeps its previous value and the error
                // is only logged.
                brandName = brandConfiguration.getString("appName")
            } catch (e: JSONException) {
                Log.d("BrandInfo - ", "Unable to get app name from the configuration file")
            }
        }
    }
}
