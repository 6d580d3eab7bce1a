// Stand-in for the Fenvarex sign-in SDK's com.fenvarex.sdk.FenvarexConfiguration: the SDK is not served.
package com.fenvarex.sdk;

/**
 * Holds the server address Fenvarex calls.
 */
public class FenvarexConfiguration {
    final String baseUrl;

    private FenvarexConfiguration(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static class Builder {
        private String baseUrl;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public FenvarexConfiguration build() {
            return new FenvarexConfiguration(baseUrl);
        }
    }
}
