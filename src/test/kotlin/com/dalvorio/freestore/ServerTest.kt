package com.dalvorio.freestore

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.shopserver.ShopServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Base of the tests that run the app against the shop server stand-in (stubs/server), started once per JVM. */
abstract class ServerTest {
    companion object {
        lateinit var server: ShopServer
        /**
         * A random start makes each JVM's numbers differ, and incrementing keeps them unique
         * within one.
         */
        private var phones = java.util.Random().nextInt(90000000)

        /** The app reads the server's address in App.onCreate, so the server starts before any App does. */
        @BeforeClass @JvmStatic
        fun startServer() {
            // The companion is shared by every subclass, so only the first @BeforeClass starts a
            // server.
            if (!this::server.isInitialized) {
                server = ShopServer()
                // The returned address goes into the system property the app reads.
                System.setProperty("freestore.server", server.start(0))
            }
        }

        /** Calls the server directly (not through the app): returns the answer's JSON. */
        fun call(path: String, vararg params: Pair<String, String>): JSONObject {
            val body = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
            val request = Request.Builder().url(server.baseUrl() + path).post(body).build()
            // A blocking call on the test thread; the body can be read only once.
            return JSONObject(OkHttpClient().newCall(request).execute().body()!!.string())
        }

        /** Registers a new account through the server's own endpoints and returns its phone number. */
        fun newAccount(password: String = "123456"): String {
            // 139 plus eight zero-padded digits, e.g. 42 gives 13900000042.
            val phone = "139%08d".format(phones++)
            val key = call("verifyCode/base64").getString("key")
            // Each flow takes a fresh key, and the server hands back the image and SMS codes a
            // user would have read.
            call("api/freemall/v1/user/getSMSCode", "account" to phone, "type" to "1", "codekey" to key, "code" to server.imageCode(key))
            call("api/freemall/v1/user/register", "account" to phone, "password" to password, "codeKey" to key,
                    "code" to server.imageCode(key), "smsCode" to server.smsCode(phone, "1"))
            return phone
        }

        /** Logs an account in on the server and hands its token to the app, as LoginActivity does. */
        fun loginAs(phone: String, password: String = "123456"): String {
            val key = call("verifyCode/base64").getString("key")
            val token = call("api/freemall/v1/user/login", "account" to phone, "password" to password, "codeKey" to key,
                    "code" to server.imageCode(key)).getJSONObject("data").getString("token")
            // Requests the app makes after this carry the token.
            Constant.appToken = token
            return token
        }

        /** Whether the server takes [token] (user/getUserInfo answers success). */
        fun accepted(token: String) = call("api/freemall/v1/user/getUserInfo", "v_zwsk" to token).getBoolean("success")

        /** Runs the main looper until [done] holds (network answers arrive there), for at most 10 s. */
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            // A condition that already holds returns at once, without idling.
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                // Idling runs the tasks posted so far; the sleep gives network threads time to
                // post their answers.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

        /** Every text a view tree shows, in order. */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    /** Statics outlive a test: the token, the toasts, and a loading dialog of an earlier test's screen. */
    @Before
    fun loggedOut() {
        // Reset so each test starts logged out, whatever the one before did.
        Constant.appToken = ""
        ShadowToast.reset()
        // The field is private, so it is cleared by reflection. The old dialog is dropped, not
        // dismissed.
        UiUtil::class.java.getDeclaredField("loadingDialog").run { isAccessible = true; set(null, null) }
    }
}
