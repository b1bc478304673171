/*
 * Tests the bounty, cash-gift and consume-record lists against the test server. Each test makes a
 * funded account with richAccount, pays shops with payShop (payType 3 from the balance, 4 from the
 * bounty), then builds a list screen and polls its adapter until the rows arrive. records() reads
 * each row as [name, amount, tag], and the paging checks end with a load-more whose no-more-data
 * toast leaves the count unchanged.
 */
package com.dalvorio.freestore.me.wallet

import android.view.View
import android.widget.EditText
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.me.bounty.BountyListActivity
import com.dalvorio.freestore.ui.me.cashGift.CashGiftListActivity
import com.dalvorio.freestore.ui.me.consumeRecord.ConsumeRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordsTest : ServerTest() {

    /**
     * Only the payment made with type 4 (bounty) shows in the bounty list, as "-5.00" with two
     * decimals.
     */
    @Test
    fun bountyListShowsBountySpentAndEndsPaging() {
        val token = richAccount()
        payShop(token, "101", "5", 4)
        payShop(token, "103", "20", 3)   // paid from the balance: no bounty record
        val a = Robolectric.buildActivity(BountyListActivity::class.java).setup().get()
        waitFor { a.list().adapter!!.itemCount == 1 }
        assertEquals(listOf(listOf("老街火锅", "-5.00", "[商家消费]")), a.records())

        // A load-more past the single page brings the no-more-data toast and keeps one row.
        a.refresh().beginLoadingMore()
        waitFor { lastToast() == a.getString(R.string.no_more_data) }
        assertEquals(1, a.list().adapter!!.itemCount)
    }

    /**
     * Both payments earn a gift, whatever their pay type, and the list shows the newest first: the
     * later payment at shop 106 comes before the one at shop 101.
     */
    @Test
    fun cashGiftListShowsGiftsEarnedAndEndsPaging() {
        val token = richAccount()
        payShop(token, "101", "30", 3)
        payShop(token, "106", "10", 4)
        val a = Robolectric.buildActivity(CashGiftListActivity::class.java).setup().get()
        waitFor { a.list().adapter!!.itemCount == 2 }
        assertEquals(listOf(listOf("剪艺美发", "+2.00", "[消费赠送]"), listOf("老街火锅", "+3.00", "[消费赠送]")), a.records())

        a.refresh().beginLoadingMore()
        waitFor { lastToast() == a.getString(R.string.no_more_data) }
        assertEquals(2, a.list().adapter!!.itemCount)
    }

    /** Eleven bounty payments: eleven bounty, cash-gift and consume records each. */
    @Test
    fun recordListsLoadAPageAgainAfterItFailed() {
        val token = richAccount()
        // Eleven payments with type 4 give eleven records in each list, one more than a ten-row
        // page, which failedPageComesWithTheNextLoadMore needs.
        repeat(11) { payShop(token, "101", "5", 4) }
        // The bounty and cash-gift lists load from the same endpoint, so the same endpoint is
        // failed for both.
        Robolectric.buildActivity(BountyListActivity::class.java).setup().get().failedPageComesWithTheNextLoadMore("userAssetsDetail/getUserAssetsList")
        Robolectric.buildActivity(CashGiftListActivity::class.java).setup().get().failedPageComesWithTheNextLoadMore("userAssetsDetail/getUserAssetsList")
        Robolectric.buildActivity(ConsumeRecordActivity::class.java).setup().get().failedPageComesWithTheNextLoadMore("businessOrderInfo/getBusinessOrderInfoList")
    }

    @Test
    fun consumeRecordsListShopPaymentsAndEndPaging() {
        val token = richAccount()
        payShop(token, "104", "45.5", 3)
        val a = Robolectric.buildActivity(ConsumeRecordActivity::class.java).setup().get()
        waitFor { a.list().adapter!!.itemCount == 1 }
        // 45.5 is shown with two decimals, as "-45.50".
        assertEquals(listOf(listOf("光影影城", "-45.50", "[电影]")), a.records())

        a.refresh().beginLoadingMore()
        waitFor { lastToast() == a.getString(R.string.no_more_data) }
        assertEquals(1, a.list().adapter!!.itemCount)
    }

    /**
     * The filter panel sends the pay type, search text and dates with the request; reset clears
     * the search text and the dates.
     */
    @Test
    fun consumeRecordsSendTheirFiltersAndResetClearsThem() {
        val token = richAccount()
        payShop(token, "101", "30", 3)
        payShop(token, "102", "20", 4)
        val a = Robolectric.buildActivity(ConsumeRecordActivity::class.java).setup().get()
        val rows = a.list().adapter!!
        waitFor { rows.itemCount == 2 }

        a.click(R.id.btn_toolbar_right)
        assertEquals(View.VISIBLE, a.v<View>(R.id.layout_filter).visibility)
        // Of the two payments, only the one to shop 102 used type 4, so the bounty filter leaves
        // that row.
        a.click(R.id.btn_pay_bounty)
        a.click(R.id.btn_confirm)
        waitFor { rows.itemCount == 1 }
        assertEquals("小城快餐", a.records()[0][0])

        a.click(R.id.btn_pay_balance)
        // The search text is combined with the balance filter, and the only balance payment is at
        // another shop, so no row matches and the no-content view shows.
        a.v<EditText>(R.id.et_search).setText("小城")
        a.click(R.id.btn_confirm)
        waitFor { rows.itemCount == 0 && a.v<View>(R.id.tv_no_content).visibility == View.VISIBLE }

        a.click(R.id.btn_reset)
        assertEquals(listOf("", ""), listOf(a.text(R.id.et_search), a.text(R.id.btn_start_time)))
        // Picking a start day sets the end picker's minDate to that day's midnight, so the end day
        // cannot come before the start day.
        a.pickDate(R.id.btn_start_time, day())
        assertEquals(day(), a.text(R.id.btn_start_time))
        val end = a.pickDate(R.id.btn_end_time, day())
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd").parse(day()).time, end.datePicker.minDate)
        // Reset cleared the pay type, and both payments fall on today, so today's range shows
        // both.
        a.click(R.id.btn_confirm)
        waitFor { rows.itemCount == 2 }

        a.click(R.id.btn_ali_pay)   // Alipay never pays here, so it has no records
        a.click(R.id.btn_confirm)
        waitFor { rows.itemCount == 0 }
    }
}
