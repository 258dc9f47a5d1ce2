/*
 * Reports whether a package is installed by looking up its ApplicationInfo. An empty name and
 * NameNotFoundException both yield false.
 */
package com.taltato.cardwidget.mediaplayer.utils

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

fun Context.isAppExist(packageName: String): Boolean {
    if (TextUtils.isEmpty(packageName)) return false
    return try {
        packageManager.getApplicationInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
