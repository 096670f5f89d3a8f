// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging, not served): reads the
// message type from the received intent and registers this install under a generated id, kept in preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** A push without a "message_type" extra is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences pref = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
        String key = "id-" + String.join(",", senderIds);
        String id = pref.getString(key, null);
        if (id == null) {
            // Unlike the real register, this never reaches a network or throws IOException; the id
            // is random and kept for each sender list.
            id = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString(key, id).apply();
        }
        return id;
    }
}
