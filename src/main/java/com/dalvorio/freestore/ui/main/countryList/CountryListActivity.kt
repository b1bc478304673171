/*
 * Shows a country picker. A RecyclerView driven by a VirtualLayoutManager and a DelegateAdapter
 * puts one current-location row above the country list, and a column of letter buttons jumps into
 * that list. initData shows a loading dialog and asks CountryListViewModel for data; its
 * countryListData observer fills countryData, refreshes the list and rebuilds the letter index,
 * and isComplete() hides the dialog. Typing in the search field filters countryData into
 * searchData and rebuilds the list and index the same way. Tapping a row sends the chosen name
 * back with RESULT_OK and closes the screen.
 */
package com.dalvorio.freestore.ui.main.countryList

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.hepler.CountryListAdapter
import com.dalvorio.freestore.hepler.CurrentLocationAdapter
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_country_list.*

import java.util.ArrayList

class CountryListActivity : BaseActivity() {

    private var virtualLayoutManager: VirtualLayoutManager? = null
    private var delegateAdapter: DelegateAdapter? = null
    private var currentLocationAdapter: CurrentLocationAdapter? = null
    private var countryListAdapter: CountryListAdapter? = null
    private var viewModel: CountryListViewModel? = null

    /**
     * Full list from the last server response. Only the LiveData observer changes it, so each
     * search filters the complete data and not earlier search results.
     */
    private var countryData: MutableList<CountryData.Body> = ArrayList()
    /**
     * Reused buffer for the filtered rows. It is cleared on every text change, and the adapter
     * shows it until the next response hands countryData back to the adapter.
     */
    private var searchData: MutableList<CountryData.Body> = ArrayList()

    companion object {
        const val REQUEST_TYPE_SELECT_COUNTRY = 0X58
        // Key of the String extra in the result Intent. It holds either Constant.locationCity or
        // the name of the tapped country.
        const val RESULT_COUNTRY_DATA = "resultCountryData"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_country_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   //android6.0以后可以对状态栏文字颜色和图标进行修改
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        initViewModel()
        virtualLayoutManager = VirtualLayoutManager(this)
        rv_list?.layoutManager = virtualLayoutManager
        delegateAdapter = DelegateAdapter(virtualLayoutManager)
        //当前位置
        var singleLayoutHelper = SingleLayoutHelper()
        // A single item means this helper lays out only the location row at adapter position 0.
        // Country rows therefore start at position 1, and the letter index relies on that offset.
        singleLayoutHelper.itemCount = 1
        currentLocationAdapter = CurrentLocationAdapter(singleLayoutHelper)
        currentLocationAdapter?.setOnItemClickListener(
            object : CurrentLocationAdapter.OnItemClickListener {
                override fun onItemClick() {
                    val intent = Intent()
                    // Constant.locationCity is read when the row is tapped, not when the screen is
                    // built.
                    intent.putExtra(RESULT_COUNTRY_DATA, Constant.locationCity)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        )
        delegateAdapter?.addAdapter(currentLocationAdapter)
        //国家列表
        var linearLayoutHelper = LinearLayoutHelper()
        countryListAdapter = CountryListAdapter(linearLayoutHelper)
        countryListAdapter?.setOnItemClickListener(object :CountryListAdapter.OnItemClickListener{
            override fun onItemClick(value: CountryData.Body) {
                val intent = Intent()
                intent.putExtra(RESULT_COUNTRY_DATA, value.name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            }
        )
        // The order of addAdapter calls sets the order of rows, so the location row stays above
        // the countries.
        delegateAdapter?.addAdapter(countryListAdapter)

        rv_list?.adapter = delegateAdapter

    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        // The result arrives later through the countryListData observer. If viewModel is still
        // null, the call is skipped and no data arrives.
        viewModel?.getCountryListInfo(this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(CountryListViewModel::class.java)
        viewModel?.countryListData?.observe(this, object : Observer<CountryData> {
            override fun onChanged(response: CountryData?) {
                countryData.clear()
                // A null response or null data leaves the list empty, and the letter column ends
                // up empty too.
                countryData.addAll(response?.data ?: ArrayList())
                countryListAdapter?.setData(countryData)
                ll_letter_container?.removeAllViews()
                // Adds one letter button for each run of rows with equal firstName, so the list
                // must be grouped by firstName. For example, firstName values A, A, B give buttons
                // A (index 0) and B (index 2), and tapping B scrolls to position 3.
                for (index in countryData.indices) {
                    if (index == 0 || countryData[index].firstName != countryData[index - 1].firstName) {
                        val letterView = LayoutInflater.from(this@CountryListActivity)
                            .inflate(R.layout.item_letter, null)
                        val tvLetter = letterView.findViewById<TextView>(R.id.tv_letter)
                        tvLetter.text = countryData[index].firstName
                        tvLetter.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // The + 1 skips the current-location row at position 0. index is
                                // captured separately for each button.
                                rv_list?.scrollToPosition(index + 1)
                            }
                        })
                        ll_letter_container.addView(letterView)
                    }
                }
            }
        })
        viewModel?.isComplete()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                //隐藏加载中的弹框
                UiUtil.hideLoading()
            }
        })
    }

    private fun initToolbar() {
        //关闭页面
        btn_close?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        //国家搜索
        btn_search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchData.clear()
                // Matching is a case-insensitive substring test on name. Rows with a null name
                // never match, and empty text matches every row that has a name.
                for (bean in countryData.filter {
                    it.name?.contains(s.toString(), true) ?: false
                }) {
                    searchData.add(bean)
                }
                countryListAdapter?.setData(searchData)
                ll_letter_container?.removeAllViews()
                // Same index building as in the observer, but over searchData, so each button's
                // position points into the filtered list now on screen.
                for (index in searchData.indices) {
                    if (index == 0 || searchData[index].firstName != searchData[index - 1].firstName) {
                        val letterView = LayoutInflater.from(this@CountryListActivity)
                            .inflate(R.layout.item_letter, null)
                        val tvLetter = letterView.findViewById<TextView>(R.id.tv_letter)
                        tvLetter.text = searchData[index].firstName
                        tvLetter.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                rv_list?.scrollToPosition(index + 1)
                            }
                        })
                        ll_letter_container.addView(letterView)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }
}
