// Stand-in for Firebase Messaging's RemoteMessage (only the members this app calls).
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RemoteMessage {
    private static final Set<String> RESERVED = Set.of("from", "message_type", "collapse_key");
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = new Bundle(bundle); }

    /** The bundle's String entries, less google.*, gcm.*, from, message_type and collapse_key. */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !RESERVED.contains(key)) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) { this.title = title; this.body = body; }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }

    public static final class Builder {
        private final Bundle bundle = new Bundle();

        /**
         * An empty or null recipient is stored as given in this stub, unlike Firebase, which
         * throws IllegalArgumentException for it.
         */
        public Builder(String to) { bundle.putString("google.to", to); }

        public Builder addData(String key, String value) { bundle.putString(key, value); return this; }

        public RemoteMessage build() { return new RemoteMessage(bundle); }
    }
}
