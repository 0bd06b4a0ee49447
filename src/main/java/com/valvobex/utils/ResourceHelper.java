package com.valvobex.utils;

import android.content.Context;

/**
 * Looks resources up by name in the host application's package, so the SDK needs no R class.
 */
public class ResourceHelper {

    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringById(Context context, String name) {
        return context.getResources().getString(getIdByName(context, "string", name));
    }

    public static int getColorById(Context context, String name) {
        return context.getResources().getColor(getIdByName(context, "color", name));
    }
}
