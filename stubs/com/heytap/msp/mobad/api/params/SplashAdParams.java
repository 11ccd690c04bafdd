package com.heytap.msp.mobad.api.params;

/**
 * Stand-in for the splash-ad SDK's request parameters: the fetch timeout in milliseconds. No
 * preload page is here to show.
 */
public class SplashAdParams {

    public final long fetchTimeout;

    private SplashAdParams(Builder builder){
        fetchTimeout = builder.fetchTimeout;
    }

    public static class Builder {
        private long fetchTimeout;

        public Builder setFetchTimeout(long fetchTimeout){
            this.fetchTimeout = fetchTimeout;
            return this;
        }

        public Builder setShowPreLoadPage(boolean showPreLoadPage){
            return this;
        }

        public SplashAdParams build(){
            return new SplashAdParams(this);
        }
    }
}
