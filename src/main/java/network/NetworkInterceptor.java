/*
 * React Native's networking module asks this factory for its OkHttp client and gets whatever
 * HttpClientFactory.buildCookieClient returns, so its requests share that client's setup.
 */
package network;

import app.ui.ids.HttpClientFactory;

import com.facebook.react.modules.network.OkHttpClientFactory;

import okhttp3.OkHttpClient;

/**
 * Gives React Native's networking the app's cookie client.
 */
public class NetworkInterceptor implements OkHttpClientFactory {
    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        return HttpClientFactory.buildCookieClient();
    }
}
