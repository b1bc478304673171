/*
 * A Robolectric test that starts the launch screen against the shop server and waits until the
 * home tab has loaded from it. It then prints every visible text of the home view and the bottom
 * navigation, and checks the category and shop names the server returned.
 */
package com.dalvorio.freestore

import android.support.v7.widget.RecyclerView
import com.dalvorio.freestore.main.HomeTest
import com.dalvorio.freestore.main.find
import com.dalvorio.freestore.main.noFix
import com.dalvorio.freestore.main.rowTexts
import com.dalvorio.freestore.main.rows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app as its host does (the App, then the launcher activity) against the shop server and prints its first screen. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest : ServerTest() {
    @Test
    fun launcherScreenShowsTheHomeTabFromTheServer() {
        noFix()
        val a = HomeTest.launch().get()
        val home = HomeTest.home(a)
        val rv = home.find<RecyclerView>(R.id.rv_list)
        // Idles the main looper until the home view holds six shops equal to
        // HomeTest.serverShops(3) and the list shows three named rows; if this does not happen
        // within 10 seconds, waitFor throws and the test fails.
        waitFor { HomeTest.shops(home).size == 6 && HomeTest.shops(home) == HomeTest.serverShops(3) && rowTexts(rv, R.id.tv_name).size == 3 }
        rows(rv)
        println("Launcher screen (" + a.javaClass.name + ") against " + server.baseUrl() + ":")
        (texts(home) + texts(a.find(R.id.bbl_navigation))).forEach { println("  " + it) }
        // The three category row names, checked in order.
        assertEquals(listOf("美食", "休闲娱乐", "生活服务"), rowTexts(rv, R.id.tv_name))
        // Compared as a set, so the order of the shops does not matter.
        assertEquals(setOf("老街火锅", "小城快餐", "星光KTV", "光影影城", "洁净洗衣", "剪艺美发"), HomeTest.shops(home).toSet())
    }
}
