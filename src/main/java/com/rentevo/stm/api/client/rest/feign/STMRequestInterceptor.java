/*
 * Adds the STM API key and a User-Agent header to each request the Feign client sends;
 * Configuration.build creates the single instance with the key before handing it to Feign.
 */
package com.rentevo.stm.api.client.rest.feign;

import com.rentevo.jce.Provider;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * to intercept current request
 */
public final class STMRequestInterceptor implements RequestInterceptor {

    private static final String USER_AGENT = String.format("SoftwareTrustManager-JCE/%s (%s; %s)", Provider.VERSION,
            System.getProperty("os.name"), System.getProperty("os.arch"));

    private String xApiKey;

    private STMRequestInterceptor() {
    }

    private static STMRequestInterceptor instance;

    /**
     * Only the first call sets the key; later calls, even with another key, are ignored, and
     * getInstance returns null until the first call.
     */
    public static void createInstance(String apiKey) {
        if (instance == null) {
            instance = new STMRequestInterceptor();
            instance.xApiKey = apiKey;
        }
    }

    public static STMRequestInterceptor getInstance() {
        return instance;
    }

    @Override
    public void apply(RequestTemplate template) {
        template.header("X-API-Key", xApiKey);
        template.header("User-Agent", USER_AGENT);
    }
}
