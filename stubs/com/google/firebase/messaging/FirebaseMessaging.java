// Stand-in for Firebase Messaging's FirebaseMessaging (only the members this app calls).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.security.SecureRandom;
import java.util.Base64;

/** getToken completes at once with a token made here: random, URL-safe, 150 chars, one per process. */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token;

    private FirebaseMessaging() { }

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token());
        return source.getTask();
    }

    private static synchronized String token() {
        if (token == null) {
            byte[] bytes = new byte[112];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }
}
