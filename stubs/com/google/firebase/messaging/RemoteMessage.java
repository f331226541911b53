// Stand-in for Firebase Cloud Messaging's RemoteMessage (the Firebase SDK isn't served by Maven
// Central): one incoming push, carrying its data payload as a string map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data != null ? new HashMap<>(data) : new HashMap<>();
    }

    /** The push's data payload. */
    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }
}
