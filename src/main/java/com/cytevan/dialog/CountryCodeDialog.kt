/*
 * Shows a full-screen, searchable list of countries read from JSON and hands the chosen one back
 * to the caller. The init block fills countryList once and builds the adapter over it. It then
 * wires the search box so each edit re-filters that list. A row tap reports the model to
 * valueClickListener and closes the dialog.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytevan.R
import com.cytevan.adapter.CountryCodeAdapter
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.CountryModel
import com.cytevan.utils.ReadCountryFromJson
import kotlinx.android.synthetic.main.dialog_country_code.*

class CountryCodeDialog(
    val mContext: Context,
    val valueClickListener: ItemClickListener
) :
    Dialog(mContext, R.style.CustomDialog) {
    // Master list, filled once in init and never changed afterwards; filter always starts from it,
    // so deleting search text brings hidden rows back.
    private var countryList = ArrayList<CountryModel>()
    private lateinit var mAdapter: CountryCodeAdapter

    init {
        setContentView(R.layout.dialog_country_code)

        countryList.addAll(
            ReadCountryFromJson().getInstance().parseJson(mContext)
        )

        // Must run after countryList is filled and before the search listener is attached, because
        // filter relies on mAdapter being initialised.
        setAdapter()

        edSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                filter(p0.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /*
* to set adapter
* */
    private fun setAdapter() {
        val linearLayoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        mAdapter = CountryCodeAdapter(mContext, countryList, object : ItemClickListener {
            override fun onItemClick(position: Int, obj: Any?) {
                // The cast assumes the adapter passes a CountryModel as obj; the same position and
                // model go to the caller before the dialog closes itself.
                val model = obj as CountryModel
                valueClickListener.onItemClick(position, model)
                dismiss()
            }
        })
        recyclerView.adapter = mAdapter
    }

    private fun filter(text: String) {
        val filteredList = ArrayList<CountryModel>()

        for (item in countryList) {
            // Case-insensitive substring match: typing "IND" keeps "India", and an empty query
            // matches every country, restoring the full list.
            if (item.country?.toLowerCase()?.contains(text.toLowerCase())!!) {
                filteredList.add(item)
            }
        }

        mAdapter.filterList(filteredList)
    }
}
