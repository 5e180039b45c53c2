/*
 * Shows a full-screen country picker. Countries are loaded from JSON once when the dialog is
 * built, and the list is refiltered on every edit of the search field. Tapping a country passes it
 * to the caller's listener and closes the dialog. setAdapter must run before the text watcher
 * fires, because filter uses the lateinit adapter.
 */
package com.cytevan.dialog

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.cytevan.R
import com.cytevan.adapter.NationalityAdapter
import com.cytevan.listener.ItemClickListener
import com.cytevan.model.CountryModel
import com.cytevan.utils.ReadCountryFromJson

class NationalityDialog(
    val mContext: Context,
    val valueClickListener: ItemClickListener
) : Dialog(mContext, R.style.CustomDialog) {

    /**
     * Holds the full parsed list, which is never narrowed; each filter starts from it, so clearing
     * the search brings every country back.
     */
    private var countryList: ArrayList<CountryModel> = ArrayList()
    private lateinit var mAdapter: NationalityAdapter

    init {
        setContentView(R.layout.dialog_country_code)
        countryList.addAll(ReadCountryFromJson().getInstance().parseJson(mContext))
        // Runs before the watcher is attached, so mAdapter is set before filter can use it.
        setAdapter()

        findViewById<TextInputEditText>(R.id.edSearch).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                filter(s.toString())
            }
        })

        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    private fun setAdapter() {
        val countryLayoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = countryLayoutManager
        mAdapter = NationalityAdapter(mContext, countryList, object : ItemClickListener {
            override fun onItemClick(position: Int, obj: Any?) {
                // Any item that is not a CountryModel fails this cast.
                val countryModel = obj as CountryModel
                valueClickListener.onItemClick(position, countryModel)
                dismiss()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    /**
     * Matches by case-insensitive substring. An empty query matches every country, because
     * contains("") is true. For example, "ind" matches "India" and "Indonesia". A country with a
     * null name throws here.
     */
    private fun filter(text: String) {
        val list = ArrayList<CountryModel>()

        for (item in countryList) {
            if (item.country!!.toLowerCase().contains(text.toLowerCase())) {
                list.add(item)
            }
        }
        mAdapter.filterList(list)
    }
}
