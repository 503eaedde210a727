/*
 * Stand-in for com.crittercism.app.Crittercism, the Crittercism crash-reporting and analytics
 * service. The served agent needs the maker's own app id and its servers, neither of which can be
 * had here, so this is a plain stand-in with the members the app calls: it reports nothing.
 */
package com.crittercism.app;

import android.content.Context;

import org.json.JSONObject;

/**
 * All bodies are empty, so nothing is sent, unlike the agent, which uploads to its servers.
 */
public final class Crittercism {

    private Crittercism() {
    }

    public static void initialize(Context context, String appId, CrittercismConfig config) {
    }

    public static void setUsername(String username) {
    }

    public static void setMetadata(JSONObject metadata) {
    }

    public static void leaveBreadcrumb(String breadcrumb) {
    }

    public static void logHandledException(Throwable throwable) {
    }

    public static void beginTransaction(String name) {
    }

    public static void endTransaction(String name) {
    }

    public static void failTransaction(String name) {
    }

    public static void setTransactionValue(String name, int value) {
    }
}
