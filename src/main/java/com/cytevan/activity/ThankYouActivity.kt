/*
 * Shows a redemption confirmation screen. It reads the deal and transaction from the launching
 * intent, shows the transaction id as text and as a CODE_128 barcode, loads the offer image, and
 * fetches the user's profile to fill in name, membership code and expiry. init drives all of this
 * after the toolbar is set. encodeAsBitmap turns the id into a bitmap, with
 * guessAppropriateEncoding choosing a charset hint, and getUserProfile fills the profile fields
 * asynchronously. The values copied from the extras are the ones forwarded to the rating screen
 * when the user proceeds.
 */
package com.cytevan.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.squareup.picasso.Picasso
import com.cytevan.BaseActivity
import com.cytevan.R
import com.cytevan.dialog.InternetDialog
import com.cytevan.dialog.PermissionDialog
import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.UserModel
import com.cytevan.network.AppResponse
import com.cytevan.network.WebServiceResponse
import com.cytevan.widget.CircularImageView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.EnumMap

import retrofit2.Call

class ThankYouActivity : BaseActivity() {

    private lateinit var mContext: Context
    private var response: Call<AppResponse<UserModel>>? = null
    private var transactionId = ""
    private var offerRatingCount = 0
    private var special = ""
    private var dealType = ""
    private var dealId = 0
    private var outletId = 0
    private var dealTitle = ""
    private var permissionDialog: PermissionDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thankyou)
        mContext = this
        setToolbar()
        init()
    }

    /**
     * Without extras, the transaction text, barcode and image keep their layout state, but the
     * profile request, buttons and timestamp are still set up. The proceed button then forwards
     * the empty id and zero ids.
     */
    private fun init() {
        val extras = intent.extras
        if (extras != null) {
            findViewById<AppCompatTextView>(R.id.tvTransactionId).text =
                extras.getString("TransactionId")
            val dealImgUrl = extras.getString("OfferImage")
            dealId = extras.getInt("DealId")
            outletId = extras.getInt("OutletId")
            // DealTitle and TransactionId must be present in the extras, since the !! throws when
            // either is missing.
            dealTitle = extras.getString("DealTitle")!!
            offerRatingCount = extras.getInt("RatingCount")
            dealType = extras.getString("DealType") ?: "null"
            special = extras.getString("Special") ?: "null"
            transactionId = extras.getString("TransactionId")!!
            // Auto-size shrinks long ids to fit, from 15 to 36 in steps of 2. API
            // 26+ has this natively, and older versions go through TextViewCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                findViewById<AppCompatTextView>(R.id.tvTransactionId).setAutoSizeTextTypeUniformWithConfiguration(
                    15,
                    36,
                    2,
                    TypedValue.COMPLEX_UNIT_DIP
                )
            else
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    findViewById(R.id.tvTransactionId),
                    15,
                    36,
                    2,
                    TypedValue.COMPLEX_UNIT_DIP
                )
            // A WriterException from the encoder lands here and leaves the barcode view unchanged.
            // An IllegalArgumentException is handled inside encodeAsBitmap, which returns null, so
            // setImageBitmap clears the view instead.
            try {
                val bitmap: Bitmap? =
                    encodeAsBitmap(
                        transactionId,
                        BarcodeFormat.CODE_128,
                        1500,
                        300
                    )
                findViewById<AppCompatImageView>(R.id.barCode).setImageBitmap(bitmap)
            } catch (e: WriterException) {
                e.printStackTrace()
            }
            // An empty or missing image URL falls back to the placeholder drawable rather than
            // asking Picasso to load it.
            if (!TextUtils.isEmpty(dealImgUrl)) {
                Picasso.get()
                    .load(dealImgUrl)
                    .into(findViewById<CircularImageView>(R.id.ivOffer))
            } else {
                findViewById<CircularImageView>(R.id.ivOffer).setImageResource(R.drawable.ic_placeholder_v)
            }
        }
        getUserProfile()
        // Forwards the deal and transaction fields to the rating screen, then finishes so that
        // back navigation does not return to this confirmation.
        findViewById<TextView>(R.id.tvProceed).setOnClickListener {
            startActivityWithAnim(
                Intent(mContext, RateExperienceActivity::class.java)
                    .putExtra("TransactionId", transactionId)
                    .putExtra("DealId", dealId)
                    .putExtra("OutletId", outletId)
                    .putExtra("DealTitle", dealTitle)
                    .putExtra("RatingCount", offerRatingCount),
                false
            )
            finish()
        }

        findViewById<AppCompatTextView>(R.id.tvNeedHelp).setOnClickListener {
            checkContactAddedOrNot(
                mContext,
                "Hi,I need help to redeem the $dealTitle offer in the Deem Offers app."
            )
        }
        // The time shown is the device's local clock when this screen is set up, not a time
        // supplied in the extras or by the server.
        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm")
        val strDate: String = sdf.format(calendar.time)
        findViewById<AppCompatTextView>(R.id.tvTime).text = strDate
    }

    /**
     * Returns null for null contents or when the writer throws IllegalArgumentException, while a
     * WriterException propagates to the caller. The bitmap takes the size of the matrix the writer
     * returns, which the requested width and height guide.
     */
    internal fun encodeAsBitmap(
        contents: String?,
        format: BarcodeFormat,
        imgWidth: Int,
        imgHeight: Int
    ): Bitmap? {
        if (contents == null) {
            return null
        }
        // Hints stay null for content that fits in one byte per character, so the writer uses its
        // default charset, and a map is built only when UTF-8 is needed.
        var hints: MutableMap<EncodeHintType, Any>? = null
        val encoding = guessAppropriateEncoding(contents)
        if (encoding != null) {
            hints = EnumMap(
                EncodeHintType::class.java
            )
            hints[EncodeHintType.CHARACTER_SET] = encoding
        }
        val writer = MultiFormatWriter()
        val result: BitMatrix
        result = try {
            writer.encode(contents, format, imgWidth, imgHeight, hints)
        } catch (iae: IllegalArgumentException) {
            return null
        }
        val width = result.width
        val height = result.height
        // Each matrix cell becomes one ARGB pixel, stored row by row at index y * width + x. For
        // the 1500 by 300 request from init, that is 450,000 entries if the matrix keeps that
        // size.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (result[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Offset 0 and stride width match the row-major layout filled above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    // Returns UTF-8 when any character lies outside ISO-8859-1, otherwise null
    private fun guessAppropriateEncoding(contents: CharSequence): String? {
        for (i in 0 until contents.length) {
            // For example, 'é' (0xE9) fits in one byte and keeps the result null, while '€'
            // (0x20AC) returns UTF-8 at its first occurrence.
            if (contents[i].toInt() > 0xFF) {
                return "UTF-8"
            }
        }
        return null
    }

    private fun getUserProfile() {
        // Offline, only the dialog is shown and the profile fields keep their layout values.
        if (!isNetworkAvailable(mContext)) {
            InternetDialog(mContext).show()
            return
        }
        showProgress(mContext)
        response = WebServiceResponse.getInstance()
            .getUserData(object : ServiceResponseListener {
                override fun serviceResponse(resStatus: Int?, objectRes: Any?, errorMessage: String?) {
                    // The spinner is hidden first so it goes away on every outcome, and a null
                    // objectRes shows nothing else.
                    hideProgress()
                    if (objectRes != null) {
                        val response = objectRes as AppResponse<*>
                        if (response.DATA != null) {
                            val data = response.DATA as UserModel
                            findViewById<AppCompatTextView>(R.id.tvUserName).text = data.vUserName
                            findViewById<AppCompatTextView>(R.id.tvMembershipCode).text =
                                data.iMembershipCode
                            // The server value is read as year-month-day with a 24-hour time and
                            // shown as day-month-year without the time. A non-empty string in
                            // another format makes parse throw.
                            if (!TextUtils.isEmpty(data.dExpiredDate)) {
                                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                val dateFormat1 = SimpleDateFormat("dd-MM-yyyy")
                                val expDate = dateFormat.parse(data.dExpiredDate)
                                val date = dateFormat1.format(expDate!!)
                                findViewById<AppCompatTextView>(R.id.tvExpDate).text =
                                    "MEMBERSHIP NO  EXP DATE: $date"
                            }
                        } else {
                            // Reached when the response arrives without DATA, and errorMessage
                            // must then be non-null.
                            showToast(mContext, errorMessage!!)
                        }
                    }
                }
            })
    }


}
