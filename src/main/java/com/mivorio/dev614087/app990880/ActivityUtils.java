package com.mivorio.dev614087.app990880;

import android.content.Context;

/**
 * The application's name, used in share texts.
 */
public final class ActivityUtils {

    /**
     * The application label's resource id, 0 if the label is not a resource.
     */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest gives the label as literal text rather than as a string
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the package manager's application label when id is 0.
     */
    public static String getAppName(Context context, int id) {
        // 0 is never a valid resource id, so it is used as the sign to ask the package manager for
        // the label instead.
        if (id != 0) {
            return context.getString(id);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
