/*
 * Answers URI-permission requests from other packages through call(): "check_permission" reports
 * whether the caller already holds access to "check_uri" for the given "mode_flags".
 * "check_grant_permission" also grants that access when the caller is in
 * WidgetFileProvider.fileShareWhitePackages and lacks it. Every other path returns "grant_result"
 * false, and the data operations do nothing.
 */
package com.taltato.cardclient

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

import com.taltato.cardservice.utils.WidgetLogUtils

/**
 * Checks URI permissions of callers and grants them to whitelisted packages.
 */
class FilePermissionProvider : ContentProvider() {


    override fun onCreate(): Boolean {
        //Do nothing
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // delete and update report -1 instead of a row count.
        return -1
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return -1
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        WidgetLogUtils.i("Client",
            "FilePermissionProvider call method: $method, extras = $extras")
        val resultBundle = Bundle().apply {
            putBoolean("grant_result", false)
        }
        // Without a "check_uri" string the answer is false whatever the method.
        val uri = extras?.getString("check_uri")?.let { Uri.parse(it) } ?: return resultBundle
        extras.apply {
            // A missing "mode_flags" reads as 0.
            val modeFlags = getInt("mode_flags")
            if (method == "check_permission") {
                return Bundle().apply {
                    putBoolean("grant_result",
                        context?.checkCallingUriPermission(uri, modeFlags)?.let {
                            it == PackageManager.PERMISSION_GRANTED
                        } ?: false)
                }
            }
            val callerPkg = callingPackage
            if (method == "check_grant_permission" && callerPkg != null) {
                if (WidgetFileProvider.fileShareWhitePackages?.contains(callerPkg) == true) {
                    context?.apply {

                        val result = checkCallingUriPermission(uri, modeFlags)
                            .let { it == PackageManager.PERMISSION_GRANTED }

                        // A grant is requested only when the caller lacks access. The answer is
                        // true on this path whether or not a grant was needed.
                        if (!result) {
                            WidgetFileProvider.grantUriPermission(
                                this,
                                callerPkg,
                                uri,
                                modeFlags
                            )
                        }

                        return Bundle().apply {
                            putBoolean("grant_result", true)
                        }
                    }
                }
            }
        }
        // Reached for unknown methods, a null calling package, or an unlisted caller.
        return resultBundle
    }
}
