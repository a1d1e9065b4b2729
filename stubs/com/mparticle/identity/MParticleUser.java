// Stand-in for mParticle's user: an id, and user attributes written to android.util.Log.
package com.mparticle.identity;

import android.util.Log;

public final class MParticleUser {
    private final long id;

    public MParticleUser(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setUserAttribute(String key, Object value) {
        Log.i("mParticle", "user " + id + " attribute " + key + "=" + value);
    }
}
