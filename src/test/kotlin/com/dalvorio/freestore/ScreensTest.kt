/*
 * A Robolectric test that starts every manifest activity whose name begins with com.dalvorio. It
 * collects one line for each activity that throws while starting, and passes only when that list
 * is empty, so all failing screens are reported together.
 */
package com.dalvorio.freestore

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ScreensTest : ServerTest() {
    /** Each screen of the manifest starts and binds the views of its own layout (given "1" under each extra key it names). */
    @Test
    fun everyScreenStartsWithItsLayout() {
        val app = RuntimeEnvironment.getApplication()
        // GET_ACTIVITIES is what fills the activities array that the filter reads.
        val failures = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
                .filter { it.name.startsWith("com.dalvorio") }
                .mapNotNull {
                    try {
                        val screen = Class.forName(it.name)
                        val intent = Intent(app, screen)
                        // Every static String field declared on the class is used as an extra key
                        // with the value "1", so a constant holding id adds the extra id=1. A
                        // static String field holding null makes the cast throw, and that is
                        // reported as the screen's failure.
                        screen.declaredFields.filter { f -> Modifier.isStatic(f.modifiers) && f.type == String::class.java }
                                .forEach { f -> f.isAccessible = true; intent.putExtra(f.get(null) as String, "1") }
                        @Suppress("UNCHECKED_CAST")
                        Robolectric.buildActivity(screen as Class<Activity>, intent).setup()
                        null
                    } catch (e: Throwable) {
                        // Catching Throwable also records errors such as a missing class, each as
                        // "name: exception".
                        it.name + ": " + e
                    }
                }
        // Comparing against an empty list makes the assertion message print every failure line.
        assertEquals(emptyList<String>(), failures)
    }
}
