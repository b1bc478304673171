package com.dalvorio.freestore.login

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.login.login.LoginViewModel
import com.dalvorio.freestore.ui.login.register.ImageCodeData
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

// Steps shared by the login and settings tests: opening screens as the app opens them, filling forms.

private var freshPhones = java.util.Random().nextInt(90000000)

/** A phone number no account uses yet. */
fun freshPhone(): String = "137%08d".format(freshPhones++)

/** The launcher screen with its "me" tab (the bottom bar's fourth tab) shown. */
fun launchOnMeTab(): ActivityController<MainActivity> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The child at index 3 is the fourth tab, "me".
    main.get().view<ViewGroup>(R.id.bbl_navigation).getChildAt(3).performClick()
    // The tab's view exists only after the pager created the fragment. Until then me() would fail.
    ServerTest.waitFor { main.get().fragments[3]?.view != null }
    return main
}

/**
 * Throws on null if the "me" tab was never created, which launchOnMeTab takes care of.
 */
fun ActivityController<MainActivity>.me(id: Int): View = get().fragments[3]!!.view!!.findViewById(id)!!

/** The next screen the app started, of class [cls], started from the intent the app built. */
fun <T : Activity> opened(cls: Class<T>): T = Robolectric.buildActivity(cls, started(cls)).setup().get()

/** The next intent the app started for [cls] (intents for other screens before it are skipped). */
fun started(cls: Class<*>): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // Intents are used up in order. Starts of other screens are dropped, so later calls will not
    // see them.
    while (true) {
        val intent = app.nextStartedActivity
        // This fails the test when the queue runs dry without a start of cls.
        assertNotNull("no start of " + cls.simpleName, intent)
        if (intent.component?.className == cls.name) return intent
    }
}

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!
fun Activity.tap(id: Int) = view<View>(id).performClick()
fun Activity.type(id: Int, text: String) = view<TextView>(id).setText(text)
fun Activity.text(id: Int): String = view<TextView>(id).text.toString()
fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** Waits for a captcha the screen loaded after [oldKey] and reads its text from the server. */
fun captcha(data: LiveData<ImageCodeData>, oldKey: String? = null): String {
    // With no oldKey, the first loaded captcha is enough. An error marker key would also end the
    // wait.
    ServerTest.waitFor { data.value != null && data.value?.key != oldKey }
    return ServerTest.server.imageCode(data.value!!.key!!)
}

/** Fills the login form with the captcha the screen loaded and taps "log in". */
fun LoginActivity.logIn(phone: String, password: String = "123456") {
    type(R.id.et_input_phone, phone)
    type(R.id.et_input_pwd, password)
    type(R.id.et_input_image_code, captcha(ViewModelProviders.of(this)[LoginViewModel::class.java].imageCodeData))
    tap(R.id.btn_login)
}

/** The toast shown after [action] (waiting for a network answer if needed). */
fun toastAfter(action: () -> Unit): String {
    // The reset comes first, so a toast from an earlier step is not taken as this action's toast.
    ShadowToast.reset()
    action()
    ServerTest.waitFor { ServerTest.lastToast() != null }
    return ServerTest.lastToast()!!
}
