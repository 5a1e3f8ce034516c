/*
 * Holds one app's icon, names and version values in package-private fields.
 */
package allview.allviewassistant.util;

import android.graphics.drawable.Drawable;

class PInfo {
    Drawable icon;
    String appname = "";
    String pname = "";
    String versionName = "";
    int versionCode = 0;

    void prettyPrint() {
    }
}
