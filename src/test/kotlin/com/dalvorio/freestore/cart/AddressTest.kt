/*
 * Drives the receive-address screens against the test server: the list opened from Settings, the
 * edit screen in add and edit mode, its region dialog, and delete. Each test logs in a fresh
 * account and seeds addresses through the API with addAddress. It then clicks real views under
 * Robolectric and checks what the screens show and what the server returns through address and
 * receivers. Screens are built from the intent the previous screen started, so each step clicks,
 * reads the started intent, and only then builds the next activity.
 */
package com.dalvorio.freestore.cart

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.me.setting.SettingActivity
import com.dalvorio.freestore.ui.shoppingCart.editReceiveAddress.EditReceiveAddressActivity
import com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress.SelectReceiveAddressActivity
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddressTest : ServerTest() {

    /** The address list as Settings opens it. */
    private fun addressList(): SelectReceiveAddressActivity {
        // Goes through the Settings button and builds the list from the intent it started, so the
        // list gets exactly the extras Settings puts on it.
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.v<View>(R.id.btn_receiver_address).performClick()
        val select = Robolectric.buildActivity(SelectReceiveAddressActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // Waits until tv_no_content is no longer GONE, which these tests take as the first load
        // having finished. Then quiet lets any trailing requests settle, so later row reads are
        // stable.
        waitFor { select.v<View>(R.id.tv_no_content).visibility != View.GONE }
        quiet()
        return select
    }

    /**
     * Starts the editor through its own start helper from the application context, then builds it
     * from the captured intent. An empty id gives add mode, as the add tests expect.
     */
    private fun editScreen(id: String): EditReceiveAddressActivity {
        val app = RuntimeEnvironment.getApplication()
        EditReceiveAddressActivity.start(app, id)
        return Robolectric.buildActivity(EditReceiveAddressActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun EditReceiveAddressActivity.type(id: Int, text: String) = v<EditText>(id).setText(text)

    /** Taps the region field and picks province, city and area in the region dialog. */
    private fun pickRegion(edit: EditReceiveAddressActivity, vararg names: String) {
        edit.v<View>(R.id.et_area).performClick()
        // The click on et_area is what creates the dialog; the !! fails the test at once if it is
        // missing.
        val dialog = edit.selectRegionDialog!!
        val list = dialog.v<RecyclerView>(R.id.rv_region)
        for (name in names) {
            // The rows change after each pick, so it waits for a row whose only text is exactly
            // the name before clicking it. After the last name the dialog must have closed.
            waitFor { rows(list).any { texts(it) == listOf(name) } }
            rows(list).first { texts(it) == listOf(name) }.performClick()
        }
        assertFalse(dialog.isShowing)
    }

    /**
     * Returns one stored address as eight strings in a fixed order, so a whole address can be
     * compared in one assertion. isDefault comes back as the "1" or "2" that was sent.
     */
    private fun address(token: String, id: String) = call("api/freemall/v1/address/getAddress", "v_zwsk" to token, "dataId" to id).getJSONObject("data")
            .let { a -> listOf("receiver", "phone", "area", "address", "proId", "cityId", "areaId", "isDefault").map { a.getString(it) } }

    /**
     * Lists receiver names in server order; used to show that an address is gone, or was never
     * saved.
     */
    private fun receivers(token: String) = call("api/freemall/v1/address/searchAddress", "v_zwsk" to token).getJSONArray("data")
            .let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("receiver") } }

    @Test
    fun addressListFromSettingsOpensEditAndAdd() {
        val token = loginAs(newAccount())
        addAddress(token, "张三", "文三路1号")
        val id = addAddress(token, "李四", "文二路2号", false)
        val select = addressList()
        val list = select.v<RecyclerView>(R.id.rv_list)
        // Each row reads as receiver, phone, and then the region and the street joined by a space.
        assertEquals(listOf(listOf("张三", "13800000001", "浙江省 杭州市 西湖区 文三路1号"), listOf("李四", "13800000001", "浙江省 杭州市 西湖区 文二路2号")),
                rows(list).map { texts(it) })
        // When the list is opened from Settings, tapping a row neither picks it nor closes the
        // list. The row's edit button instead starts the editor with that row's id.
        rows(list)[1].performClick()
        assertFalse(select.isFinishing)
        rows(list)[1].v<View>(R.id.btn_redact).performClick()
        assertEquals(id, shadowOf(select).nextStartedActivity.getStringExtra("ID"))
        select.v<View>(R.id.btn_toolbar_right).performClick()
        val add = shadowOf(select).nextStartedActivity
        assertEquals(EditReceiveAddressActivity::class.java.name, add.component!!.className)
        // The toolbar's add button starts the editor with an empty ID extra, which is add mode.
        assertEquals("", add.getStringExtra("ID"))

        // A second new account has no addresses, so a freshly opened list shows its no-content
        // view.
        loginAs(newAccount())
        assertEquals(View.VISIBLE, addressList().v<View>(R.id.tv_no_content).visibility)
    }

    @Test
    fun addingAnAddressTakesItsRegionFromTheDialog() {
        val token = loginAs(newAccount())
        val edit = editScreen("")
        // The toolbar's right button, which edit mode labels for deleting, is invisible when
        // adding.
        assertEquals(View.INVISIBLE, edit.v<View>(R.id.btn_toolbar_right).visibility)
        edit.type(R.id.et_receive_people, "王五")
        edit.type(R.id.et_phone_number, "13800000003")
        pickRegion(edit, "浙江省", "杭州市", "西湖区")
        assertEquals("浙江省 杭州市 西湖区", edit.text(R.id.et_area))
        edit.type(R.id.et_detail_address, "文一路3号")
        edit.v<SwitchButton>(R.id.btn_set_default).isChecked = true
        edit.v<View>(R.id.btn_add).performClick()
        waitFor { edit.isFinishing }
        // The account is new, so the first stored address is the one just saved.
        val id = call("api/freemall/v1/address/searchAddress", "v_zwsk" to token).getJSONArray("data").getJSONObject(0).getString("dataId")
        // The dialog supplies the ids 33, 3301 and 330106 for the three picked names, and the
        // checked default switch is stored as "1".
        assertEquals(listOf("王五", "13800000003", "浙江省 杭州市 西湖区", "文一路3号", "33", "3301", "330106", "1"), address(token, id))
    }

    @Test
    fun editingAnAddressLoadsItAndSavesTheChange() {
        val token = loginAs(newAccount())
        addAddress(token, "张三", "文三路1号")
        val id = addAddress(token, "李四", "文二路2号", false)
        val edit = editScreen(id)
        waitFor { edit.text(R.id.et_receive_people) == "李四" }
        assertEquals(listOf("13800000001", "浙江省 杭州市 西湖区", "文二路2号", "删除"),
                listOf(R.id.et_phone_number, R.id.et_area, R.id.et_detail_address, R.id.btn_toolbar_right).map { edit.text(it) })
        assertFalse(edit.v<SwitchButton>(R.id.btn_set_default).isChecked)
        edit.type(R.id.et_detail_address, "文二路9号")
        edit.v<View>(R.id.btn_add).performClick()
        waitFor { edit.isFinishing }
        // The switch was left off, so the address is saved with "2", the same value addAddress
        // sends for false.
        assertEquals(listOf("李四", "13800000001", "浙江省 杭州市 西湖区", "文二路9号", "33", "3301", "330106", "2"), address(token, id))
    }

    @Test
    fun saveStopsSilentlyOnAnEmptyFieldAndShowsWhatTheServerRefuses() {
        val token = loginAs(newAccount())
        val edit = editScreen("")
        // Each save click is followed by quiet, so any request it might start has finished before
        // the next check.
        val save = {
            edit.v<View>(R.id.btn_add).performClick()
            quiet()
        }
        save()
        edit.type(R.id.et_receive_people, "王五")
        save()
        edit.type(R.id.et_phone_number, "12345")
        save()
        pickRegion(edit, "江苏省", "南京市", "玄武区")
        save()
        // While any field is empty, save stops without a toast and the screen stays open. Even the
        // malformed phone number draws no message yet.
        assertNull(lastToast())
        assertFalse(edit.isFinishing)
        edit.type(R.id.et_detail_address, "中山路1号")
        edit.v<View>(R.id.btn_add).performClick()
        // Only with all four fields filled does the save reach the server. The server's refusal of
        // the phone number is shown as a toast, the screen stays, and nothing is stored.
        waitFor { lastToast() == "手机号格式不正确" }
        assertFalse(edit.isFinishing)
        assertEquals(emptyList<String>(), receivers(token))
    }

    @Test
    fun deletingAnAddressRemovesIt() {
        val token = loginAs(newAccount())
        addAddress(token, "张三", "文三路1号")
        val id = addAddress(token, "李四", "文二路2号", false)
        val edit = editScreen(id)
        // Two editors are open on the same id, so the second one deletes after the first has
        // already removed the address.
        val again = editScreen(id)
        waitFor { edit.text(R.id.et_receive_people) == "李四" && again.text(R.id.et_receive_people) == "李四" }
        edit.v<View>(R.id.btn_toolbar_right).performClick()
        waitFor { edit.isFinishing }
        // Only the other address remains on the server.
        assertEquals(listOf("张三"), receivers(token))

        // gone from the server meanwhile: the refusal is shown and the screen stays
        again.v<View>(R.id.btn_toolbar_right).performClick()
        waitFor { lastToast() == "地址不存在" }
        assertFalse(again.isFinishing)
    }
}
