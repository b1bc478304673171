/*
 * Checks that App.onCreate copies the token saved in shared preferences into Constant.appToken,
 * and leaves the field as it was when the saved value is empty.
 */
package com.dalvorio.freestore.base

import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startTakesTheSavedTokenAndKeepsTheOldOneWhenNoneIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        Constant.appToken = "old"
        // With an empty string saved, the preset value "old" is expected to survive the next
        // onCreate.
        SharedPreferencesUtil.saveStr(app, Constant.APP_TOKEN_CACHE_NAME, Constant.APP_TOKEN_KEY, "")
        (app as App).onCreate()
        assertEquals("old", Constant.appToken)

        SharedPreferencesUtil.saveStr(app, Constant.APP_TOKEN_CACHE_NAME, Constant.APP_TOKEN_KEY, "saved-token")
        app.onCreate()
        assertEquals("saved-token", Constant.appToken)
        // Puts the shared field back to empty after the test.
        Constant.appToken = ""
    }
}
