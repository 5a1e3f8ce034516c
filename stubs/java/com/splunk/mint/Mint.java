// Stand-in for Splunk MINT (com.splunk.mint.Mint), the crash-reporting service. Reports nothing:
// no crash data leaves the device.
package com.splunk.mint;

import android.app.Application;

public final class Mint {

    private Mint() {
    }

    public static void setApplicationEnvironment(String environment) {
    }

    public static void initAndStartSession(Application application, String apiKey) {
    }
}
