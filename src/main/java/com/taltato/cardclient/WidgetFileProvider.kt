/*
 * A FileProvider that, on creation, parses the allowed caller packages from a string resource into
 * a shared set. It also offers a logged wrapper around Context.grantUriPermission.
 */
package com.taltato.cardclient

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import com.taltato.cardservice.utils.WidgetLogUtils

/**
 * Shares the card's files (R.xml.ntwidget_fileprovider) with the packages named in
 * R.string.whitelist_callers (comma separated), which FilePermissionProvider may grant.
 */
class WidgetFileProvider : FileProvider() {

    override fun onCreate(): Boolean {
        // Without a context the set stays null. Otherwise " a, b,,c " becomes {a, b, c}: blanks
        // are dropped and duplicates merge in the set.
        context?.let { ctx ->
            fileShareWhitePackages = ctx.getString(R.string.whitelist_callers)
                .split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }
        return super.onCreate()
    }

    companion object {
        /**
         * JvmStatic lets Java read this as a static field; it stays null until onCreate runs.
         */
        @JvmStatic
        var fileShareWhitePackages: Collection<String>? = null

        @JvmStatic
        fun grantUriPermission(context: Context, pkg: String, uri: Uri, modeFlags: Int) {
            WidgetLogUtils.i(WidgetLogUtils.TAG_CLIENT, "grant $uri to $pkg, flags = $modeFlags")
            context.grantUriPermission(pkg, uri, modeFlags)
        }
    }
}
