/*
 * A lazily created, stateless singleton; getVersion asks the PackageManager about the context's
 * own package and returns its versionName, or an empty string when the package is not found.
 */
package com.miralia.app.managers;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Answers the app's versionName, as the manifest gives it.
 */
public class VersionManager {

    private static VersionManager instance;

    public static VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    private VersionManager() {
    }

    public String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
