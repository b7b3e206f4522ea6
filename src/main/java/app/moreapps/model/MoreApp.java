/*
 * Gson-mapped record of one listed app, holding a display name, a package name and an icon URL.
 * MoreAppsAdapter reads the name and icon to draw a row, and MoreAppsDialog passes the package
 * name to AdSettings.openApp.
 */
package app.moreapps.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Model representing a single item on MoreApps Dialog list.
 */
public class MoreApp {

    /**
     * Each field is filled from the JSON key of the same name, and a key absent from the JSON
     * leaves its field null.
     */
    @SerializedName("appName")
    public String appName;
    @SerializedName("packageName")
    public String packageName;
    @SerializedName("iconUrl")
    public String iconUrl;

    public String getAppName() {
        return appName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    @NonNull
    @Override
    public String toString() {
        return "MoreApp{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                '}';
    }
}
