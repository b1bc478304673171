/*
 * Helpers for app notifications: a one-time prompt that sends the user to the app's system
 * settings when notifications are off, and creation of the update notification channel.
 * openNotification keeps a boolean in SharedPreferences so the prompt is skipped once the user has
 * answered it. makeUpdateChannel guards on the API level before calling createNotificationChannel,
 * which needs Android O or later.
 */
package com.dalvorio.freestore.hepler

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.view.View

import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.utils.SharedPreferencesUtil
import com.dalvorio.freestore.utils.UiUtil

class NotificationHelper {

    /**
     * 打开app的通知
     */
    fun openNotification(context: Context) {
        val isNotificationEnabled = NotificationManagerCompat.from(App.appContext).areNotificationsEnabled()

        // The dialog appears only when both conditions hold: notifications are disabled, and no
        // answer has been stored yet.
        if (!isNotificationEnabled && !SharedPreferencesUtil.getBoolean(App.appContext, Constant.APP_NOTIFICATION_CACHE_NAME, Constant.APP_NOTIFICATION_KEY)) {
            //没有开启app的通知能力, 并且还没有弹出过提示
            UiUtil.confirm(context, context.getString(R.string.request_notification_content), context.getString(R.string.request_notification_title), context.getString(R.string.not_allow ), context.getString(R.string.go_set ), View.OnClickListener {
                // Either button stores the flag. Closing the dialog some other way stores nothing,
                // so the prompt can appear again on a later call.
                SharedPreferencesUtil.saveBoolean(App.appContext, Constant.APP_NOTIFICATION_CACHE_NAME, Constant.APP_NOTIFICATION_KEY, true)
            }, View.OnClickListener {
                SharedPreferencesUtil.saveBoolean(App.appContext, Constant.APP_NOTIFICATION_CACHE_NAME, Constant.APP_NOTIFICATION_KEY, true)

                val intent = Intent()
                // Opens the system's details screen for this app, where the user can turn
                // notifications on. The package: URI is what selects this app's page.
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", App.appContext.packageName, null)
                intent.data = uri

                context.startActivity(intent)
            })
        }
    }

    /**
     * 初始化更新通知
     */
    fun makeUpdateChannel(context: Context) {
        // Notification channels exist only from API 26 onward, so older devices skip this step
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = context.getString(R.string.notification_channel_update_id)
            val name = context.getString(R.string.notification_channel_update_name)
            createNotificationChannel(context, id, name, NotificationManager.IMPORTANCE_HIGH)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(context: Context, channelId: String, channelName: String, importance: Int) {
        NotificationChannel(channelId, channelName, importance).apply {
            // The safe cast means a missing NotificationManager simply creates no channel. Calling
            // again with the same id does not add a second channel.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(this)
        }
    }
}
