/*
 * Stand-in for Firebase Cloud Messaging. The real SDK gets its token through Google Play services
 * and Google's messaging servers, neither of which exists here. This one keeps a random token in
 * memory: getToken gives the same token until deleteToken forgets it, and the next getToken makes
 * a new one. Only the members the app calls are here.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final SecureRandom random = new SecureRandom();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        // Nothing here fetches a token on its own, so there is no auto-init to turn on or off.
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            StringBuilder value = new StringBuilder(152);
            for (int i = 0; i < 152; i++) {
                value.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            token = value.toString();
        }
        return new Task<>(true, token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return new Task<>(true, null);
    }
}
