/*
 * Holds the server table and the current server environment, and decides which base URL API
 * services use. The environment is read from preferences when the class loads, changed through
 * setServerEnv, and read by isProduction and getBaseUrl, which ApiManager consults when it builds
 * services.
 */
package com.xiaomi.wifichain.common.api;

import com.xiaomi.wifichain.base.ChainApplication;
import com.xiaomi.wifichain.common.api.service.WifiChainApi;
import com.xiaomi.wifichain.common.util.PrefUtils;

public class ApiConfig {
    /**
     * Static fields initialize top to bottom, so this table exists before the environment is read
     * from preferences. That read needs ChainApplication.appContext to be set before this class is
     * first used.
     */
    public static final ServerEntry[] SERVERS = createServers();
    public static final String API_NAME = getApiName();
    // 1 selects the production servers, 0 the preview servers
    private static volatile int serverEnv = PrefUtils.getInt(ChainApplication.appContext, "wifichain_server_env", 1);

    private static ServerEntry[] createServers() {
        return new ServerEntry[] {
                new ServerEntry(
                        WifiChainApi.class,
                        "https://api.service.example/",
                        "http://preview.api.service.example/"
                )
        };
    }

    private static synchronized String getApiName() {
        return "wifichain_api";
    }

    /**
     * A linear scan that compares classes with equals, so a subclass or sub-interface of a
     * registered service does not match. Returns null when nothing matches.
     */
    public static ServerEntry findServer(Class<?> clazz) {
        for (int i = 0; i < SERVERS.length; ++i) {
            if (SERVERS[i].getServiceClass().equals(clazz)) {
                return SERVERS[i];
            }
        }
        return null;
    }

    public static int getServerEnv() {
        return serverEnv;
    }

    /**
     * Writes and persists only when the value differs, and reports whether it did so that
     * ApiManager.switchEnvironment refreshes login only on a real change. Setting 1 twice returns
     * true, then false.
     */
    static synchronized boolean setServerEnv(int serverEnv) {
        boolean changed = false;
        if (ApiConfig.serverEnv != serverEnv) {
            ApiConfig.serverEnv = serverEnv;
            PrefUtils.putInt(
                    ChainApplication.appContext,
                    "wifichain_server_env",
                    serverEnv);
            changed = true;
        }
        return changed;
    }

    public static synchronized boolean isProduction() {
        return serverEnv == 1;
    }

    public static class ServerEntry {
        private final String productionUrl;
        private final String previewUrl;
        private final Class<?> serviceClass;

        public ServerEntry(Class<?> serviceClass, String productionUrl, String previewUrl) {
            this.serviceClass = serviceClass;
            this.productionUrl = productionUrl;
            this.previewUrl = previewUrl;
        }

        public Class<?> getServiceClass() {
            return serviceClass;
        }

        public String getProductionUrl() {
            return productionUrl;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }
    }

    public static synchronized String getBaseUrl() {
        String url;
        // Only 0 picks the preview URL; every other value gives production. The lookup always uses
        // the first entry of SERVERS.
        if (serverEnv == 0) {
            url = ApiConfig.SERVERS[0].previewUrl;
        } else {
            url = ApiConfig.SERVERS[0].productionUrl;
        }
        return url;
    }
}
