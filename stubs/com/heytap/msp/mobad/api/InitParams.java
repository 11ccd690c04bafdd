package com.heytap.msp.mobad.api;

/**
 * Stand-in for the splash-ad SDK's init parameters. No ad network is here; it only carries the
 * debug switch that LogoActivity sets.
 */
public class InitParams {

    public final boolean debug;

    private InitParams(boolean debug){
        this.debug = debug;
    }

    public static class Builder {
        private boolean debug;

        public Builder setDebug(boolean debug){
            this.debug = debug;
            return this;
        }

        public InitParams build(){
            return new InitParams(debug);
        }
    }
}
