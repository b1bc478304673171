/*
 * Drives the after-sale request list and its service-order detail, the review centre, the review
 * form, the success screen and the review detail under Robolectric. Each test first sets up a
 * logged-in shopper and orders. It then opens a screen, waits with waitFor for the asynchronous
 * load, clicks through and picks up each screen that opens with next. Expected values such as
 * order numbers and review ids are read back from the server through api() rather than hard-coded.
 * The centre controller is built lazily and kept, so a test can pause and resume the same activity
 * and see it reload.
 */
package com.dalvorio.freestore.me.order

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.me.editEvaluateProduct.EditEvaluateProductActivity
import com.dalvorio.freestore.ui.me.evaluateProductCenter.EvaluateProductCenterActivity
import com.dalvorio.freestore.ui.me.evaluateProductDetail.EvaluateProductDetailActivity
import com.dalvorio.freestore.ui.me.evaluateProductSuccess.EvaluateProductSuccessActivity
import com.dalvorio.freestore.ui.me.refund.RefundActivity
import com.dalvorio.freestore.ui.me.serviceOrderDetail.ServiceOrderDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** After-sale list and detail, the review centre, writing a review and seeing it (M11-M15). */
@RunWith(RobolectricTestRunner::class)
class AfterSaleAndReviewTest : OrderTestBase() {
    /**
     * Fetched from RuntimeEnvironment on every access, so it is the application of the test that
     * is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Asks order/getDetails for the server-generated order number, so assertions compare against
     * what the server actually issued.
     */
    private fun orderNo(id: Int) = api("order/getDetails", "dataId" to "$id").getJSONObject("data").getString("orderNo")

    @Test
    fun afterSaleListOpensARequestsDetail() {
        shopper()
        // A status-5 order (shown as applying for a refund in MeOrderTest), so exactly one
        // after-sale request is listed.
        val id = order(5)
        val a = open<RefundActivity>(Intent(app, RefundActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rv_list)!!
        waitFor { rv.adapter!!.itemCount == 1 }
        val row = rows(rv)[0]
        // Expected texts in the order of the view ids below: label plus order number, state,
        // schedule title and content, quantity with spec ("1 银色"), then the price.
        assertEquals(listOf(s(R.string.service_order_number) + orderNo(id), s(R.string.wait), s(R.string.message), s(R.string.wait_check_refund),
                s(R.string.amount_and_colon) + " 1 银色", "￥39.90"),
                listOf(R.id.tv_number, R.id.tv_state, R.id.tv_schedule_title, R.id.tv_schedule_content, R.id.tv_amount, R.id.tv_price).map { text(row, it) })

        // The call must return without throwing; since it starts nothing, the activity that next()
        // finds below can only come from the row click.
        ServiceOrderDetailActivity.start(null, "$id")   // no context: nothing starts
        row.findViewById<View>(R.id.cl_container)!!.performClick()
        val d = next<ServiceOrderDetailActivity>(a)
        // The detail screen loads asynchronously, so the test waits until the service number shows
        // before reading the other fields.
        waitFor { text(d, R.id.tv_service_order_number) == s(R.string.service_number) + orderNo(id) }
        assertEquals(listOf(s(R.string.wait_check_refund), s(R.string.wait_check_refund), "￥39.90", s(R.string.service_type) + s(R.string.refund)),
                listOf(R.id.tv_state, R.id.tv_notice_info, R.id.tv_price, R.id.tv_service_order_type).map { text(d, it) })
        // Only the label and the leading "20" of the year are checked, because the apply time
        // depends on when the order was made.
        assertTrue(text(d, R.id.tv_order_time).startsWith(s(R.string.apply_time) + "20"))
        assertEquals(1, rows(d.findViewById<RecyclerView>(R.id.rv_list)!!).size)
    }

    @Test
    fun afterSaleListPagesByTenUntilNoMore() {
        shopper()
        // Eleven requests, one more than the page size of ten, so the second page holds exactly
        // one row.
        repeat(11) { order(5, goods = 5) }
        val a = open<RefundActivity>(Intent(app, RefundActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rv_list)!!
        waitFor { rv.adapter!!.itemCount == 10 }
        // The load-more callback is called directly with a null layout; each call requests the
        // next page.
        a.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { rv.adapter!!.itemCount == 11 }
        // No toast after the second page shows that a short, non-empty page is not taken as the
        // end of the data.
        assertNull(lastToast())
        a.onBGARefreshLayoutBeginLoadingMore(null)
        // The third request comes back empty, and only then is the no-more-data toast shown.
        waitFor { lastToast() == s(R.string.no_more_data) }
    }

    /**
     * Built on first use, after the shopper and orders exist. Later centre() calls and the
     * pause/resume below all reach this same controller and activity.
     */
    private val centre = lazy { Robolectric.buildActivity(EvaluateProductCenterActivity::class.java, Intent(app, EvaluateProductCenterActivity::class.java)).setup() }

    private fun centre(): Pair<EvaluateProductCenterActivity, RecyclerView> = centre.value.get() to centre.value.get().findViewById<RecyclerView>(R.id.rv_list)!!

    /**
     * Both tab labels end with a count, for example wait_evaluate_and_line_feed followed by 2.
     */
    private fun tabs(a: EvaluateProductCenterActivity) = listOf(text(a, R.id.btn_wait_evaluate), text(a, R.id.btn_evaluated))

    @Test
    fun reviewCentreOpensTheReviewFormWhichNeedsTextThenSendsStarsAndPhotos() {
        val phone = shopper()
        order(4)
        // The second order's spec "白色,L" is shown on row 0 as "白色xL", so the most recently ordered
        // line is listed first.
        order(4, goods = 1, attrs = "白色,L")
        val (a, rv) = centre()
        waitFor { rv.adapter!!.itemCount == 2 && tabs(a) == listOf(s(R.string.wait_evaluate_and_line_feed) + 2, s(R.string.evaluated_and_line_feed) + 0) }
        val row = rows(rv)[0]
        // shown() keeps only visible views, so the single "评价晒单" entry means just one of the two
        // action buttons is visible.
        assertEquals(listOf("纯棉圆领T恤", s(R.string.standard) + "白色xL", "评价晒单"), shown(row, R.id.tv_name, R.id.tv_amount, R.id.btn_operation, R.id.btn_operation2))
        row.findViewById<View>(R.id.btn_operation)!!.performClick()
        val edit = next<EditEvaluateProductActivity>(a)
        // The first entry of the waiting-for-review list (type 1) must be the line that row 0
        // passed to the form as extras.
        val line = api("assessCenter/searchAssess", "type" to "1").getJSONArray("data").getJSONObject(0)
        assertEquals(line.getString("orderDetailsId"), edit.intent.getStringExtra("ORDER_DETAILS_ID"))
        assertEquals(line.getString("icon"), edit.intent.getStringExtra("ICON"))

        // Submitting with no text is refused with the hint toast, and the form stays open.
        edit.findViewById<View>(R.id.btn_submit)!!.performClick()
        assertEquals(s(R.string.hint_evaluate), lastToast())
        edit.findViewById<RatingBar>(R.id.rb_star)!!.rating = 4f
        edit.findViewById<EditText>(R.id.et_evaluate)!!.setText("很合身")
        pickPhoto(edit, edit.findViewById<View>(R.id.iv_update_image1)!!)
        edit.findViewById<View>(R.id.btn_submit)!!.performClick()
        // A successful submit finishes the form and starts the success screen.
        waitFor { edit.isFinishing }
        val success = next<EvaluateProductSuccessActivity>(edit)
        // After submitting, the review appears in the reviewed list (type 2). Its dataId is what
        // the success screen receives as ORDER_ID.
        val reviewId = api("assessCenter/searchAssess", "type" to "2").getJSONArray("data").getJSONObject(0).getString("dataId")
        assertEquals(reviewId, success.intent.getStringExtra("ORDER_ID"))

        // the success screen opens the review just written
        success.findViewById<View>(R.id.tv_see_evaluate)!!.performClick()
        // The click finishes the success screen at once, without waiting for any load.
        assertTrue(success.isFinishing)
        val d = next<EvaluateProductDetailActivity>(success)
        waitFor { text(d, R.id.tv_content) == "很合身" }
        // The phone number is masked: an 11-digit number keeps its first three and last four
        // digits, with "****" in between.
        assertEquals(listOf(phone.substring(0, 3) + "****" + phone.substring(7), "纯棉圆领T恤", "白色xL"),
                listOf(R.id.tv_user_phone, R.id.tv_name, R.id.tv_product_type).map { text(d, it) })
        assertEquals(4f, d.findViewById<RatingBar>(R.id.rb_star)!!.rating)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.iv_image1)!!.visibility)
        // The server keeps the picked photo under its uploads path, which proves the photo was
        // uploaded and not just shown locally.
        assertTrue(api("goods/getAssessDetail", "dataId" to reviewId).getJSONObject("data").getJSONArray("imgs").getString(0).contains("/uploads/"))

        // back in the centre: the counts move on; the reviewed tab's row opens the review
        centre.value.pause().resume()
        waitFor { tabs(a) == listOf(s(R.string.wait_evaluate_and_line_feed) + 1, s(R.string.evaluated_and_line_feed) + 1) }
        a.findViewById<View>(R.id.btn_evaluated)!!.performClick()
        // In the reviewed tab, "查看评价" is the only visible action.
        waitFor { rv.adapter!!.itemCount == 1 && shown(rows(rv)[0], R.id.btn_operation, R.id.btn_operation2) == listOf("查看评价") }
        rows(rv)[0].findViewById<View>(R.id.btn_operation2)!!.performClick()
        // The review id travels to the detail screen in the PRODUCT_ID extra.
        assertEquals(reviewId, next<EvaluateProductDetailActivity>(a).intent.getStringExtra("PRODUCT_ID"))
    }

    @Test
    fun reviewSentTwiceIsRefusedAndTheSuccessScreenGoesBack() {
        shopper()
        order(4)
        val lineId = api("assessCenter/searchAssess", "type" to "1").getJSONArray("data").getJSONObject(0).getString("orderDetailsId")
        // Both forms are opened on the same line before either is submitted, so the second form's
        // submit gets past the client and reaches the server.
        val forms = (1..2).map { open<EditEvaluateProductActivity>(startedBy { EditEvaluateProductActivity.start(it, lineId, "") }) }
        // The star rating is left at its default. Text alone is enough for the first form to go
        // through.
        forms.forEach { it.findViewById<EditText>(R.id.et_evaluate)!!.setText("好") }
        forms[0].findViewById<View>(R.id.btn_submit)!!.performClick()
        waitFor { forms[0].isFinishing }
        forms[1].findViewById<View>(R.id.btn_submit)!!.performClick()
        // The server's refusal message is shown verbatim as a toast.
        waitFor { lastToast() == "该商品已评价" }
        val success = next<EvaluateProductSuccessActivity>(forms[0])
        // The back-to-main button finishes the success screen.
        success.findViewById<View>(R.id.tv_back_main)!!.performClick()
        assertTrue(success.isFinishing)
    }

    @Test
    fun reviewCentrePagesByTenUntilNoMore() {
        shopper()
        // Eleven reviewable lines, one more than a page of ten.
        repeat(11) { order(4, goods = 5) }
        val (a, rv) = centre()
        waitFor { rv.adapter!!.itemCount == 10 }
        a.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { rv.adapter!!.itemCount == 11 }
        assertNull(lastToast())
        a.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { lastToast() == s(R.string.no_more_data) }
    }
}
