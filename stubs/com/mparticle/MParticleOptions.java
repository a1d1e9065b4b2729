// Stand-in for mParticle's start options: the credentials and log level given to MParticle.start.
package com.mparticle;

import android.content.Context;

public final class MParticleOptions {
    private final String apiKey;
    private final String apiSecret;
    private final MParticle.LogLevel logLevel;

    private MParticleOptions(Builder builder) {
        apiKey = builder.apiKey;
        apiSecret = builder.apiSecret;
        logLevel = builder.logLevel;
    }

    /** The context is the app's; nothing here needs it. */
    public static Builder builder(Context context) {
        // Unlike the SDK, which keeps the context and needs it to start, this stub drops it.
        return new Builder();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public MParticle.LogLevel getLogLevel() {
        return logLevel;
    }

    public static final class Builder {
        private String apiKey;
        private String apiSecret;
        private MParticle.LogLevel logLevel;

        public Builder credentials(String apiKey, String apiSecret) {
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
            return this;
        }

        public Builder logLevel(MParticle.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public MParticleOptions build() {
            return new MParticleOptions(this);
        }
    }
}
