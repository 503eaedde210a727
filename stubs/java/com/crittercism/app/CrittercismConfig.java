/*
 * Stand-in for com.crittercism.app.CrittercismConfig, the settings of the Crittercism agent (see
 * Crittercism in this folder): a plain stand-in with the one setting the app makes.
 */
package com.crittercism.app;

public class CrittercismConfig {

    private boolean logcatReportingEnabled;

    public void setLogcatReportingEnabled(boolean enabled) {
        // Stored only; nothing here reads it.
        this.logcatReportingEnabled = enabled;
    }
}
