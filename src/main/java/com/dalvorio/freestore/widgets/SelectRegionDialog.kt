package com.dalvorio.freestore.widgets

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.main.countryList.CountryData
import com.dalvorio.freestore.ui.shoppingCart.editReceiveAddress.RegionAdapter

/**
 * Province -> city -> area picker. Each level's list is asked from the host through
 * getRegionList(parent id) and arrives through refreshRegionData; picking an area reports
 * "province city area" and the three ids.
 */
class SelectRegionDialog(context: Context, private val listener: SelectRegionDialogListener) : Dialog(context) {
    private val regionAdapter = RegionAdapter()
    /**
     * The chosen levels, in tap order: index 0 is the province, 1 the city, 2 the area.
     */
    private val selected = mutableListOf<CountryData.Body>()
    private var tvRegion: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_select_region)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvRegion = findViewById(R.id.tv_region)
        findViewById<View>(R.id.btn_close)?.setOnClickListener { dismiss() }
        findViewById<RecyclerView>(R.id.rv_region)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = regionAdapter
        }
        regionAdapter.onItemClickListener = object : RegionAdapter.OnItemClickListener {
            override fun onContainerClick(value: CountryData.Body) {
                // Each tap appends one level and nothing removes one, so there is no stepping
                // back.
                selected.add(value)
                // A null name adds an empty part but keeps its separating space.
                tvRegion?.text = selected.joinToString(" ") { it.name ?: "" }
                if (selected.size == 3) {
                    // Ids go out as area, city, province, the reverse of tap order; a null id is
                    // sent as an empty string.
                    listener.result(tvRegion?.text.toString(), selected[2].id ?: "", selected[1].id ?: "", selected[0].id ?: "")
                    dismiss()
                } else {
                    // the old level is cleared so it cannot be tapped again while the next one loads
                    regionAdapter.refreshData(ArrayList())
                    // The tapped item's id is the parent of the next level's list; a null id is
                    // sent as an empty string.
                    listener.getRegionList(value.id ?: "")
                }
            }
        }
    }

    override fun show() {
        super.show()
        // asked after the dialog is up, so the host's loading indicator shows above it
        if (selected.isEmpty()) listener.getRegionList(ROOT_ID)
    }

    fun refreshRegionData(data: CountryData) {
        // Any list that arrives replaces the shown one, with no check of which level it belongs
        // to.
        regionAdapter.refreshData(data.data)
    }

    interface SelectRegionDialogListener {
        fun result(region: String, areaId: String, cityId: String, proId: String)
        fun getRegionList(id: String)
    }

    companion object {
        // parent code of the province level
        private const val ROOT_ID = "0"
    }
}
