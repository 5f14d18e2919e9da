// Stand-in for React Native's generated com.facebook.react.PackageList (autolinking writes it from the JS
// dependencies). This build links no JS library with native code, so the autolinked list starts empty.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    private final ReactNativeHost reactNativeHost;

    public PackageList(ReactNativeHost reactNativeHost) {
        this.reactNativeHost = reactNativeHost;
    }

    /**
     * Always empty; the generated list always holds MainReactPackage.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
