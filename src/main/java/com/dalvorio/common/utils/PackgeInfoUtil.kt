/*
 * Returns the installed app's own versionCode from the package manager.
 */
package com.dalvorio.common.utils

import android.content.Context

object PackgeInfoUtil {

    fun getVersionCode(context: Context): Int =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
