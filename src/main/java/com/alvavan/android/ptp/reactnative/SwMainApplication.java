/*
 * Bootstraps the process before any screen runs. It configures the React Native host that serves
 * the JS bundle and native packages. On creation it loads brand configuration, fonts, API setup
 * and the credential vault provider. One brand JSON object is loaded once and handed to each
 * branding holder in turn, and policy links are initialised only when the brand uses them.
 * Two-argument receiver registrations on this Application are routed through a path that adds the
 * not-exported flag on newer Android.
 */
package com.alvavan.android.ptp.reactnative;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.auth.ApiInitializer;
import app.config.BrandInfo;
import app.config.BrandUtil;
import app.util.FontManager;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.soloader.SoLoader;
import com.alvavan.android.ptp.branding.BrandColor;
import com.alvavan.android.ptp.branding.BrandUrl;
import com.alvavan.android.ptp.branding.PolicyLink;

import common.ReactPackageProvider;

import network.NetworkInterceptor;

import java.util.List;

import org.json.JSONObject;

public class SwMainApplication extends Application implements ReactApplication {

    /**
     * Developer support is off, so the host loads the packaged index.bundle asset rather than a
     * development server. The package list is the autolinked packages plus ReactPackageProvider.
     */
    private final ReactNativeHost reactNativeHost =
        new ReactNativeHost(this) {
            @Override
            protected List<ReactPackage> getPackages() {
                @SuppressWarnings("UnnecessaryLocalVariable")
                List<ReactPackage> packages = new PackageList(this).getPackages();

                packages.add(new ReactPackageProvider());
                return packages;
            }

            @Override
            protected String getBundleAssetName() {
                return "index.bundle";
            }

            @Override
            protected String getJSMainModuleName() {
                return "index";
            }

            @Override
            public boolean getUseDeveloperSupport() {
                return false;
            }
        };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        keystore.AndroidKeyStoreProvider.install();
        // SoLoader has to be initialised before React Native loads its native libraries.
        SoLoader.init(this, false);

        // Load the brand configuration object
        JSONObject brandConfiguration = BrandUtil.loadBrandConfiguration(this);
        BrandInfo.loadBrandConfig(brandConfiguration);
        BrandColor.loadFromConfig(brandConfiguration);
        BrandUrl.init(brandConfiguration);

        FontManager.INSTANCE.loadTypefaces(this);

        ApiInitializer.INSTANCE.initialize(this);
        app.credential.VaultProviderKt.installVaultProvider(app.credential.CredentialManager.INSTANCE, this);

        if (BrandUtil.usesPolicyLinks()) {
            PolicyLink.init(brandConfiguration);
        }

        // Replaces the factory that React Native networking uses to build OkHttp clients, so JS
        // network requests use clients from NetworkInterceptor.
        OkHttpClientProvider.setOkHttpClientFactory(new NetworkInterceptor());
    }

    /**
     * On API 34+ with a target SDK of 34+, Android requires a runtime-registered receiver to
     * declare whether it is exported. Two-argument calls made on this Application therefore gain
     * RECEIVER_NOT_EXPORTED, and older setups keep the plain call.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Check for API 34 (Android 14) with targetSdkVersion >= 34
        if (Build.VERSION.SDK_INT >= 34 && getApplicationInfo().targetSdkVersion >= 34) {
            // Register with RECEIVER_NOT_EXPORTED
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Fallback to original behavior for older APIs
            return super.registerReceiver(receiver, filter);
        }
    }
}
