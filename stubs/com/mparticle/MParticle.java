// Stand-in for the mParticle SDK entry point: writes each start, screen and event to android.util.Log.
package com.mparticle;

import android.util.Log;

import com.mparticle.identity.MParticleUser;

import java.util.Map;

public final class MParticle {
    static final String TAG = "mParticle";

    public enum LogLevel { VERBOSE }

    public enum EventType { Navigation, Other }

    /** What {@link #Identity()} returns: holds the current user. */
    public static final class IdentityApi {
        /**
         * Always id 1; the SDK's current user comes from its identity service and can be null.
         */
        private final MParticleUser currentUser = new MParticleUser(1L);

        private IdentityApi() {}

        public MParticleUser getCurrentUser() {
            return currentUser;
        }
    }

    private static volatile MParticle instance;
    private final IdentityApi identity = new IdentityApi();

    private MParticle() {}

    public static void start(MParticleOptions options) {
        Log.i(TAG, "start key=" + options.getApiKey() + " secret=" + options.getApiSecret()
                + " logLevel=" + options.getLogLevel());
        instance = new MParticle();
    }

    /** Null until {@link #start(MParticleOptions)} has been called. */
    public static MParticle getInstance() {
        return instance;
    }

    public IdentityApi Identity() {
        return identity;
    }

    public void logScreen(String screenName, Map<String, String> attributes) {
        Log.i(TAG, "screen " + screenName + " " + attributes);
    }

    /**
     * Only logged here; the SDK uploads events to mParticle's servers.
     */
    public void logEvent(MPEvent event) {
        Log.i(TAG, "event " + event.getEventName() + " type=" + event.getEventType()
                + " info=" + event.getInfo() + " flags=" + event.getCustomFlags());
    }
}
