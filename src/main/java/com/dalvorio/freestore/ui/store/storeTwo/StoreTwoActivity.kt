/*
 * Shows a category picker for the parent category passed to start(), with child categories in a
 * vertical list on the left and the chosen child's third-level items in a three-column grid on the
 * right. initView reads the extras, sets up the toolbar, view model and both adapters, and then
 * initData shows a loading indicator and requests the children. The left list is filled when the
 * view model's data arrives, and the indicator is hidden when it signals completion. Tapping a
 * left item fills the grid and remembers its classId. Tapping a grid item or the back button then
 * returns that id to the caller through setResult.
 */
package com.dalvorio.freestore.ui.store.storeTwo

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_store_two.*

class StoreTwoActivity : BaseActivity() {
    companion object {
        private const val PARENT_ID = "PARENT_ID"
        private const val PARENT_NAME = "PARENT_NAME"
        const val RESULT_TWO_ID = "RESULT_TWO_ID"
        const val RESULT_THIRD_ID = "RESULT_THIRD_ID"
        /**
         * Request code the calling activity should match in onActivityResult to read RESULT_TWO_ID
         * and RESULT_THIRD_ID.
         */
        const val REQUEST_STORE_TWO = 100
        fun start(activity: BaseActivity, parentId: String, parentName: String) {
            val intent = Intent(activity, StoreTwoActivity::class.java)
            intent.putExtra(PARENT_ID, parentId)
            intent.putExtra(PARENT_NAME, parentName)
            // Started for a result because the picked ids go back to the caller rather than
            // opening another screen.
            activity.startActivityForResult(intent, REQUEST_STORE_TWO)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_store_two
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        parentId = intent.getStringExtra(PARENT_ID)
        parentName = intent.getStringExtra(PARENT_NAME)
        initToolbar()
        initViewModel()
        rv_list_left?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        storeTwoLeftAdapter = StoreTwoLeftAdapter(this)
        storeTwoLeftAdapter?.setOnItemClickListener(object :  StoreTwoLeftAdapter.OnItemClickListener {
            override fun onContainerClick(value: StoreTwoData.Body) {
                storeTwoRightAdapter?.refreshData(value.thirs)
                tv_two_type_title?.text = value.name
                // Remembered so the back button and grid taps can report which left category was
                // chosen; a null classId becomes the text "null" through toString().
                resultTwoId = value.classId.toString()
            }
        })
        rv_list_left?.adapter = storeTwoLeftAdapter
        rv_list_right?.layoutManager = GridLayoutManager (this, 3)
        storeTwoRightAdapter = StoreTwoRightAdapter(this)
        storeTwoRightAdapter?.setOnItemClickListener(object : StoreTwoRightAdapter.OnItemClickListener {
            override fun onItemClick(value: StoreTwoData.Third) {
                val intent = Intent()
                intent.putExtra(RESULT_TWO_ID, resultTwoId)
                intent.putExtra(RESULT_THIRD_ID, value.id.toString())
                // Returns both levels together, e.g. left classId "5" and grid id "12", and closes
                // the picker.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        rv_list_right?.adapter = storeTwoRightAdapter
    }

    override fun initData() {
        super.initData()
        // Stays visible until isComplete() fires in initViewModel.
        UiUtil.showLoading(this)
        getStoreTwoData()

    }

    private var parentId = ""
    private var parentName = ""

    private fun getStoreTwoData() {
        val body = HashMap<String, String>()
        // The parent category's id is sent under the classId key.
        body["classId"] = parentId
        storeTwoViewModel?.getStoreTwoData(body, this)
    }

    private var storeTwoViewModel: StoreTwoViewModel? = null
    private var storeTwoLeftAdapter: StoreTwoLeftAdapter? = null
    private var storeTwoRightAdapter: StoreTwoRightAdapter? = null
    private fun initViewModel() {
        storeTwoViewModel = ViewModelProviders.of(this).get(StoreTwoViewModel::class.java)
        storeTwoViewModel?.storeTwoData?.observe(this, object : Observer<StoreTwoData> {
            override fun onChanged(t: StoreTwoData?) {
                // A null response or null list falls back to an empty list, so the left column is
                // cleared rather than left stale.
                storeTwoLeftAdapter?.refreshData(t?.data?: arrayListOf())
            }
        })
        storeTwoViewModel?.isComplete()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                // Hides on any emitted value, true or otherwise.
                UiUtil.hideLoading()
            }
        })
    }

    private fun initToolbar() {
        SizeUtil.resetCustomToolbarMarginTop(this, custom_toolbar)
        btn_toolbar_left?.setImageResource(R.drawable.left_white)
        btn_toolbar_left?.setOnClickListener {
            // With no left item tapped, the activity finishes without calling setResult, so the
            // caller receives RESULT_CANCELED and no ids.
            if (resultTwoId.isEmpty()) {
                finish()
            } else {
                val intent = Intent()
                intent.putExtra(RESULT_TWO_ID, resultTwoId)
                // An empty third-level id tells the caller that only a second-level category was
                // chosen.
                intent.putExtra(RESULT_THIRD_ID, "")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        tv_toolbar_title?.setTextColor(Color.WHITE)
        tv_toolbar_title?.text = parentName
    }

    // Empty until a left item is tapped; the back button uses this to decide whether to return a
    // result.
    private var resultTwoId = ""

}
