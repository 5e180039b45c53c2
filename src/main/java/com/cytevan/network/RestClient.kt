/*
 * Builds the Retrofit instance used to reach the backend and declares the backend's endpoints in
 * NetworkCall. Every request goes through an OkHttp client that attaches three identity headers
 * read from Prefs, logs traffic in debuggable builds and restarts the app from the splash screen
 * on a 401 or 403 reply. The returned Retrofit can implement NetworkCall, turning each method into
 * a Call whose JSON reply Gson parses into the declared model type. No client is cached, so each
 * retrofitCallBack invocation builds a new OkHttpClient with its own connection pool.
 */
package com.cytevan.network

import android.content.Intent
import android.content.pm.ApplicationInfo
import com.cytevan.activity.SplashVideoActivity
import com.cytevan.app.App
import com.cytevan.model.CategoryModel
import com.cytevan.model.CountryDataModel
import com.cytevan.model.FeaturedOfferModel
import com.cytevan.model.OfferDetailModel
import com.cytevan.model.OfferModel
import com.cytevan.model.PopUpModel
import com.cytevan.model.PromoCodeModel
import com.cytevan.model.SubCategoryModel
import com.cytevan.model.UserModel
import com.cytevan.prefs.Prefs
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import com.google.gson.GsonBuilder
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Holds no fields; all configuration is rebuilt inside retrofitCallBack on each call.
 */
class RestClient {

    /**
     * Assembles the client, the lenient Gson and the Retrofit builder in that order; the result is
     * ready for create(NetworkCall::class.java).
     */
    fun retrofitCallBack(): retrofit2.Retrofit {
        //For Logging
        val logging = HttpLoggingInterceptor()
        // Requests and replies (OTPs, payment and personal data) are logged only in a debuggable build.
        logging.level = if (App.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            // Kotlin's infix and binds tighter than !=, so this reads as (flags and
            // FLAG_DEBUGGABLE) != 0, true only when the debuggable bit is set.
            HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // Redacted headers still appear in the log, but their values are masked. Only these three
        // names are masked; all other headers and bodies are logged in full at BODY level.
        logging.redactHeader("X-API-KEY")
        logging.redactHeader("accesstoken")
        logging.redactHeader("iUserId")

        // With only MODERN_TLS listed, cleartext connections are not allowed, so the base URL must
        // use https, and a server that cannot negotiate these TLS versions and cipher suites fails
        // the handshake.
        val spec = ConnectionSpec.MODERN_TLS

        // Read and connect wait up to 60 seconds; the write timeout is not set here and keeps
        // OkHttp's default. The header interceptor is added before the logging interceptor, so the
        // log shows the request with the added headers, which is why those names are redacted.
        val client = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .connectionSpecs(Collections.singletonList(spec))
            .addInterceptor { chain ->
                val newRequest = chain.request().newBuilder()
                    .addHeader("X-API-KEY", Prefs(App.instance).apiKey)
                    .addHeader("accesstoken", Prefs(App.instance).accessToken)
                    .addHeader("iUserId", Prefs(App.instance).userId)
                    .build()
                // The three values are read from a fresh Prefs on every request, so a key, token
                // or user id stored after login applies to the next call without rebuilding the
                // client. addHeader appends, so a header of the same name set elsewhere would be
                // sent twice.
                val response = chain.proceed(newRequest)
                // Unauthorized: restart the app from the splash screen
                if (response.code == 401 || response.code == 403) {
                    // Started from the application context rather than an activity, so
                    // FLAG_ACTIVITY_NEW_TASK is required; with CLEAR_TASK the splash screen
                    // replaces every screen in the existing task.
                    val intent = Intent(App.instance, SplashVideoActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    App.instance.startActivity(intent)
                    // Ends the process with status 2 right after asking for the splash screen, so
                    // this response never reaches Retrofit or the caller.
                    exitProcess(2)
                }
                // Every other status, including other errors, is passed through unchanged;
                // Retrofit reports a non-2xx status as an unsuccessful Response, not as an
                // exception.
                response
            }
            .addInterceptor(logging)

            .build()

        // Lenient mode lets Gson accept malformed JSON such as unquoted names or single-quoted
        // strings instead of failing the parse.
        val gson = GsonBuilder()
            .setLenient()
            .create()

        // The RxJava2 factory only affects methods returning RxJava2 types; the methods below
        // return Call and use Retrofit's built-in adapter. Retrofit requires the base URL to end
        // in "/", and relative paths such as "admin/logout" resolve beneath its last segment.
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client)
            // The backend's address is a setting (JVM property backend.url), this URL by default.
            .baseUrl(System.getProperty("backend.url", "https://backend.example/ws20.04/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    interface NetworkCall {

        @POST("admin/createvEndpointArn")
        @FormUrlEncoded
        fun updateEndPoint(
            @Field("eDeviceType") deviceType: String,
            @Field("vDeviceToken") deviceToken: String,
            @Field("UDID") udid: String?
        ): Call<GeneralResponse>

        @POST("user/countryList")
        fun getCountryList(): Call<AppResponse<ArrayList<CountryDataModel>>>


        /**
         * All eight fields are non-null and always sent, including appOTP.
         */
        @POST("admin/prelogin1")
        @FormUrlEncoded
        fun validateUser(
            @Field("vUserName") userName: String,
            @Field("vEmail") email: String,
            @Field("vMobileNo") mobileNo: String,
            @Field("vMobileCountryCode") countryCode: String,
            @Field("eDeviceType") deviceType: String,
            @Field("UDID") udid: String,
            @Field("vDeviceToken") deviceToken: String,
            @Field("appOTP") otp: String
        ): Call<AppResponse<UserModel>>

        /**
         * Takes no parameters; the server can tell the user apart only by the headers the
         * interceptor adds.
         */
        @GET("user/setting")
        fun getUserData(): Call<AppResponse<UserModel>>

        @POST("admin/logout")
        fun logoutUser(): Call<AppResponse<String>>

        /**
         * Int fields are form-encoded as their decimal text, for example 5 becomes "5".
         */
        @POST("offer/categoryList")
        @FormUrlEncoded
        fun getCategoryList(
            @Field("iCountryID") countryId: Int
        ): Call<AppResponse<ArrayList<CategoryModel>>>

        /**
         * Sends all seven profile fields; the update methods at the end of this interface post to
         * the same path with only a subset.
         */
        @POST("admin/postlogin")
        @FormUrlEncoded
        fun userInformation(
            @Field("iUserID") userId: Int,
            @Field("iAge") age: Int,
            @Field("eGender") gender: String,
            @Field("iMembershipCode") membershipCode: String,
            @Field("vCountry") country: String,
            @Field("eMaritalStatus") maritalStatus: String,
            @Field("dBirthdate") birthDate: String,
            @Field("iSpend") spend: String
        ): Call<AppResponse<UserModel>>

        @POST("offer/walletOtp")
        fun getWalletOtp(): Call<AppResponse<UserModel>>

        /**
         * Replies with AppResponse<Int> rather than a user model.
         */
        @POST("offer/checkWalletOTP")
        @FormUrlEncoded
        fun checkWalletOTP(
            @Field("w_otp") otp: String
        ): Call<AppResponse<Int>>

        /**
         * start and limit page the list, so start 20 and limit 10 ask for the third page of ten.
         * Latitude and longitude go as strings, so the caller decides their formatting.
         */
        @POST("offer/walletList")
        @FormUrlEncoded
        fun getWalletList(
            @Field("dCurrentLat") latitude: String,
            @Field("dCurrentLong") longitude: String,
            @Field("iCountryID") countryId: Int,
            @Field("start") start: Int,
            @Field("limit") limit: Int
        ): Call<AppResponse<ArrayList<OfferModel>>>

        @POST("offer/offerList")
        @FormUrlEncoded
        fun getOfferList(
            @Field("dCurrentLat") latitude: String,
            @Field("dCurrentLong") longitude: String,
            @Field("iCountryID") countryId: Int,
            @Field("start") start: Int,
            @Field("limit") limit: Int,
            @Field("iCategoryID") categoryId: Int,
            @Field("iSubCategoryID") subCatId: Int,
            @Field("sortBy") sortBy: String
        ): Call<AppResponse<ArrayList<OfferModel>>>

        @POST("offer/myFavouriteOffers")
        @FormUrlEncoded
        fun myFavouriteOffers(
            @Field("dCurrentLat") latitude: String,
            @Field("dCurrentLong") longitude: String
        ): Call<AppResponse<ArrayList<OfferModel>>>

        @POST("offer/trendingOffers")
        @FormUrlEncoded
        fun getTrendingOffers(
            @Field("iCountryID") countryId: Int,
            @Field("dCurrentLat") latitude: String,
            @Field("dCurrentLong") longitude: String
        ): Call<AppResponse<ArrayList<OfferModel>>>

        /**
         * Replies with GeneralResponse, without a typed payload.
         */
        @POST("offer/redeem")
        @FormUrlEncoded
        fun redeemOffer(
            @Field("iDealID") dealId: Int,
            @Field("iOutletID") outletId: Int,
            @Field("vVerificationCode") verificationCode: String,
            @Field("iTransactionID") transactionId: String,
            @Field("vTotalAmount") totalAmount: String
        ): Call<GeneralResponse>

        /**
         * Posts to the same path as redeemOffer plus isOnlinePayable, transaction_id and order_id,
         * and reads the reply as AppResponse<String> instead of GeneralResponse.
         */
        @POST("offer/redeem")
        @FormUrlEncoded
        fun redeemOfferOfDelivery(
            @Field("iDealID") dealId: Int,
            @Field("iOutletID") outletId: Int,
            @Field("vVerificationCode") verificationCode: String,
            @Field("iTransactionID") transactionId: String,
            @Field("vTotalAmount") totalAmount: String,
            @Field("isOnlinePayable") onlinePayable: String,
            @Field("transaction_id") transactionIdPayTab: String,
            @Field("order_id") orderId: String
        ): Call<AppResponse<String>>

        @POST("offer/walletredeem")
        @FormUrlEncoded
        fun walletRedeem(
            @Field("iWalletID") walletId: Int,
            @Field("iOutletID") outletId: Int,
            @Field("vVerificationCode") verificationCode: String,
            @Field("iTransactionID") transactionId: String,
            @Field("vTotalAmount") totalAmount: String

        ): Call<GeneralResponse>

        /**
         * Sends no vTotalAmount, unlike the two redeem calls above.
         */
        @POST("offer/promoredeem")
        @FormUrlEncoded
        fun redeemPromoCode(
            @Field("iDealID") dealId: Int,
            @Field("iOutletID") outletId: Int,
            @Field("vVerificationCode") verificationCode: String,
            @Field("iTransactionID") transactionId: String
        ): Call<AppResponse<String>>

        @FormUrlEncoded
        @POST("offer/rating")
        fun rateOffer(
            @Field("iDealID") dealId: Int,
            @Field("iOutletID") outletId: Int,
            @Field("iTransactionID") transactionId: String,
            @Field("iRating") rating: Int,
            @Field("iFeedBack") feedback: String
        ): Call<GeneralResponse>

        /**
         * The three ids are nullable; any that is null is left out of the form.
         */
        @FormUrlEncoded
        @POST("offer/fevouriteOffer")
        fun addToFavourite(
            @Field("iDealID") dealId: String?,
            @Field("iMerchantID") merchantId: String?,
            @Field("vOutletID") outletId: String?,
            @Field("favourite") favourite: Int
        ): Call<AppResponse<Int>>

        @POST("offer/redemtionHistory")
        @FormUrlEncoded
        fun getRedemptionHistory(
            @Field("historyType") historyType: String
        ): Call<AppResponse<ArrayList<OfferModel>>>

        @POST("offer/featuredOfferList")
        @FormUrlEncoded
        fun getFeaturedList(
            @Field("iCountryID") countryId: Int
        ): Call<AppResponse<ArrayList<FeaturedOfferModel>>>

        @POST("offer/subCategoryList")
        @FormUrlEncoded
        fun getSubCategoryList(
            @Field("iCountryID") countryId: Int,
            @Field("iCategoryID") categoryId: Int
        ): Call<AppResponse<ArrayList<SubCategoryModel>>>

        @POST("offer/offerListKeySearch")
        @FormUrlEncoded
        fun getSearchData(
            @Field("iCountryID") countryId: Int,
            @Field("tOffer") offer: String,
            @Field("dCurrentLat") latitude: String,
            @Field("dCurrentLong") longitude: String
        ): Call<AppResponse<ArrayList<OfferModel>>>

        /**
         * Its path differs in letter case from getOfferList's, so the two resolve to different
         * URLs.
         */
        @POST("offer/offerlist")
        @FormUrlEncoded
        fun getSearchOfferList(
            @Field("iCountryID") countryId: Int,
            @Field("dCurrentLat") latitude: String,
            @Field("dCurrentLong") longitude: String,
            @Field("vKeyword") keyword: String,
            @Field("sType") type: String,
            @Field("start") start: Int,
            @Field("limit") limit: Int,
            @Field("sortBy") sortBy: String
        ): Call<AppResponse<ArrayList<OfferModel>>>

        @POST("user/dynamicPopUp")
        @FormUrlEncoded
        fun getPopUpInfo(
            @Field("iCountryID") countryId: Int
        ): Call<AppResponse<ArrayList<PopUpModel>>>

        @POST("offer/offerDetailNew")
        @FormUrlEncoded
        fun offerDetail(
            @Field("iDealID") dealId: Int,
            @Field("iOutletID") outletId: Int,
            @Field("iBrandID") brandId: Int,
            @Field("iCountryID") countryId: Int
        ): Call<AppResponse<OfferDetailModel>>

        @POST("admin/updateUDID")
        @FormUrlEncoded
        fun updateUDID(
            @Field("UDID") udid: String?
        ): Call<AppResponse<String>>

        /**
         * The interceptor adds X-API-KEY, accesstoken and iUserId to this call as well, using
         * whatever Prefs currently holds.
         */
        @POST("key")
        fun getApiKey(): Call<GeneralResponse>

        @POST("offer/feedback")
        @FormUrlEncoded
        fun feedbackOffer(
            @Field("iDealID") dealId: Int,
            @Field("iOutletID") outletId: Int,
            @Field("iTransactionID") transactionId: String,
            @Field("iFeedBack") feedback: String
        ): Call<GeneralResponse>

        @POST("offer/recommendOutlet")
        @FormUrlEncoded
        fun recommendOutlet(
            @Field("rOutletTitle") outletTitle: String,
            @Field("dLat") latitude: String,
            @Field("dLong") longitude: String,
            @Field("rOutletLocation") outletLocation: String

        ): Call<AppResponse<String>>

        /**
         * iCityID goes as a String while the other ids are Int.
         */
        @POST("offer/dealListByGroup")
        @FormUrlEncoded
        fun getGroupOfferList(
            @Field("iCountryID") countryId: Int,
            @Field("dCurrentLat") latitude: String,
            @Field("dCurrentLong") longitude: String,
            @Field("group_id") groupId: Int,
            @Field("sortBy") sortBy: String,
            @Field("start") start: Int,
            @Field("limit") limit: Int,
            @Field("iCityID") cityId: String
        ): Call<AppResponse<ArrayList<OfferModel>>>

        /**
         * Sends its String argument as vMobileCountryCode.
         */
        @POST("user/buyMembership")
        @FormUrlEncoded
        fun getMembershipData(
            @Field("vMobileCountryCode") countryId: String
        ): Call<AppResponse<UserModel>>

        /**
         * Every field here is a String, including iAge, which userInformation sends as an Int.
         */
        @POST("user/editProfile")
        @FormUrlEncoded
        fun editUserProfile(
            @Field("eDeviceType") deviceType: String,
            @Field("eGender") gender: String,
            @Field("iAge") age: String,
            @Field("vCountry") country: String,
            @Field("iMembershipCode") membershipCode: String,
            @Field("vEmail") email: String,
            @Field("vMobileCountryCode") countryCode: String,
            @Field("vMobileNo") mobileNo: String,
            @Field("vPromoCode") promoCode: String,
            @Field("vUserName") userName: String,
            @Field("dBirthdate") userBirthDate: String,
            @Field("iSpend") spendAmount: String,
            @Field("eMaritalStatus") maritalStatus: String
        ): Call<AppResponse<UserModel>>

        /**
         * The five values are form-encoded as text; amount and duration are not checked here.
         */
        @POST("user/updatePaymentInfo")
        @FormUrlEncoded
        fun makePayment(
            @Field("pay_key") paymentKey: String,
            @Field("payment_exec_status") paymentStatus: String,
            @Field("amount") amount: String,
            @Field("duration") duration: String,
            @Field("vPromoCode") promoCode: String
        ): Call<GeneralResponse>

        @POST("user/checkPromoCode")
        @FormUrlEncoded
        fun checkUserPromoCode(
            @Field("vPromoCode") promoCode: String
        ): Call<AppResponse<PromoCodeModel>>

        /**
         * Replies with AppResponse<String>.
         */
        @POST("admin/checkEmail")
        @FormUrlEncoded
        fun checkEmail(
            @Field("vEmail") email: String
        ): Call<AppResponse<String>>

        //for update user detail
        @POST("admin/postlogin")
        @FormUrlEncoded
        fun updateGender(
            @Field("iUserID") userId: Int,
            @Field("eGender") gender: String
        ): Call<AppResponse<UserModel>>

        /**
         * Sends the membership code together with iAge.
         */
        @POST("admin/postlogin")
        @FormUrlEncoded
        fun updateMembershipNum(
            @Field("iUserID") userId: Int,
            @Field("iMembershipCode") membershipCode: String,
            @Field("iAge") age: Int
        ): Call<AppResponse<UserModel>>

        /**
         * Sends the birth date together with iAge.
         */
        @POST("admin/postlogin")
        @FormUrlEncoded
        fun updateBirthdate(
            @Field("iUserID") userId: Int,
            @Field("dBirthdate") birthDate: String,
            @Field("iAge") age: Int
        ): Call<AppResponse<UserModel>>

        /**
         * Only iUserID and eMaritalStatus are sent.
         */
        @POST("admin/postlogin")
        @FormUrlEncoded
        fun updateUserStatus(
            @Field("iUserID") userId: Int,
            @Field("eMaritalStatus") status: String
        ): Call<AppResponse<UserModel>>

        /**
         * Only iUserID and iSpend are sent, with iSpend as a String.
         */
        @POST("admin/postlogin")
        @FormUrlEncoded
        fun updateUserSpend(
            @Field("iUserID") userId: Int,
            @Field("iSpend") spend: String
        ): Call<AppResponse<UserModel>>

        /**
         * The nationality argument goes out under the field name vCountry.
         */
        @POST("admin/postlogin")
        @FormUrlEncoded
        fun updateNationality(
            @Field("iUserID") userId: Int,
            @Field("vCountry") nationality: String
        ): Call<AppResponse<UserModel>>

    }

}
