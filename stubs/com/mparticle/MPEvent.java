// Stand-in for mParticle's custom event: a name, an event type, info attributes and custom flags.
package com.mparticle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MPEvent {
    private final String eventName;
    private final MParticle.EventType eventType;
    private final Map<String, String> info;
    private final Map<String, String> customFlags;

    private MPEvent(Builder builder) {
        eventName = builder.eventName;
        eventType = builder.eventType;
        info = builder.info == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(builder.info));
        customFlags = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customFlags));
    }

    public String getEventName() {
        return eventName;
    }

    public MParticle.EventType getEventType() {
        return eventType;
    }

    /** The attributes given to {@link Builder#info}, or null when none were given. */
    public Map<String, String> getInfo() {
        return info;
    }

    public Map<String, String> getCustomFlags() {
        return customFlags;
    }

    public static final class Builder {
        private final String eventName;
        private final MParticle.EventType eventType;
        private Map<String, String> info;
        private final Map<String, String> customFlags = new LinkedHashMap<>();

        public Builder(String eventName, MParticle.EventType eventType) {
            this.eventName = eventName;
            this.eventType = eventType;
        }

        public Builder info(Map<String, String> info) {
            this.info = info;
            return this;
        }

        public Builder addCustomFlag(String key, String value) {
            customFlags.put(key, value);
            return this;
        }

        public MPEvent build() {
            return new MPEvent(this);
        }
    }
}
