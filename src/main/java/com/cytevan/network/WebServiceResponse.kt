package com.cytevan.network

import com.cytevan.listener.ServiceResponseListener
import com.cytevan.model.CategoryModel
import com.cytevan.model.CountryDataModel
import com.cytevan.model.FeaturedOfferModel
import com.cytevan.model.OfferDetailModel
import com.cytevan.model.OfferModel
import com.cytevan.model.PopUpModel
import com.cytevan.model.PromoCodeModel
import com.cytevan.model.SubCategoryModel
import com.cytevan.model.UserModel

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Retrofit

/**
 * Class For Calling Web Api's
 */
class WebServiceResponse {

    /**
     * Built once per instance and shared by every request this class makes.
     */
    private val retrofit: Retrofit = RestClient().retrofitCallBack()
    /**
     * Retrofit.create returns a proxy that implements NetworkCall. Each method on it only builds a
     * Call object, and nothing goes over the network until enqueue is called.
     */
    private val networkCall: RestClient.NetworkCall = retrofit.create(RestClient.NetworkCall::class.java)

    /**
     * getApiKey Method is used for getting the api key for using services in the application
     */
    @Throws(RuntimeException::class)
    fun getApiKey(listener: ServiceResponseListener): Call<GeneralResponse>? {
        try {
            val call = networkCall.getApiKey()
            // enqueue sends the request on Retrofit's background executor and returns at once. The
            // outcome is delivered later to the callback, which is given the listener. The
            // returned Call lets the caller cancel the request.
            call.enqueue(GetApiKeyCallback(listener))
            return call
        } catch (e: Exception) {
            // Any failure while building or enqueuing the call is only printed. The method then
            // returns null and no callback runs, so callers must treat null as "request not sent".
            e.printStackTrace()
        }
        // Reached only after a caught exception. When the call is enqueued, it is returned from
        // inside the try.
        return null
    }

    /**
     * validateUser Method is used for registering the user to the traveller.
     * @param userName: The name of the user
     * @param email: email address of the user
     * @param mobileNo: mobile number of the user
     * @param countryCode: country code selected by the user
     * @param deviceToken: Unique identification token for identifying the device on which user is using the application
     * @param uniqueId: Unique identification Number of the device
     * @param otp: OTP value for validation
     */
    @Throws(RuntimeException::class)
    fun validateUser(userName: String, email: String, mobileNo: String, countryCode: String, deviceToken: String, uniqueId: String,
                     otp: String, listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            // The device type is always sent as "android". The service takes uniqueId before
            // deviceToken, the reverse of this method's parameter order, so keep the two swapped
            // when editing either signature.
            val call = networkCall.validateUser(userName, email, mobileNo, countryCode, "android", uniqueId, deviceToken, otp)
            call.enqueue(ValidateUserCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * checkEmail Method API call is used for Checking that email is already been registered or not
     * @param email: email Address of the user
     */
    @Throws(RuntimeException::class)
    fun checkEmail(email: String, listener: ServiceResponseListener): Call<AppResponse<String>>? {
        try {

            val call = networkCall.checkEmail(email)
            call.enqueue(CheckEmailCallback(listener))
            return call
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * logoutUser Method is used for logging out of the user.
     */
    @Throws(RuntimeException::class)
    fun logoutUser(listener: ServiceResponseListener): Call<AppResponse<String>>? {
        try {

            val call = networkCall.logoutUser()
            call.enqueue(LogoutUserCallback(listener))
            return call
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught here. Any other exception propagates to the caller.
            e.printStackTrace()
        }

        return null
    }

    /**
     * updateMembershipNum Method is used for updating the membership number of the user
     * @param userId: user id of the user
     * @param membershipCode: entered membership number by the user
     */
    @Throws(RuntimeException::class)
    fun updateMembershipNum(userId: Int, membershipCode: String, age: Int, listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            // age is sent alongside the membership code in the same request.
            val call = networkCall.updateMembershipNum(userId, membershipCode, age)
            call.enqueue(UpdateMembershipNumCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * updateUserBirthDate Method is used for updating the birth date of the user
     * @param userId: user id of the user
     * @param birthDate: birth date of the user
     */
    @Throws(RuntimeException::class)
    fun updateUserBirthDate(userId: Int, birthDate: String, age: Int, listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            // The birth date string is sent as given, together with age. Nothing here checks that
            // the two values agree.
            val call = networkCall.updateBirthdate(userId, birthDate, age)
            call.enqueue(UpdateUserBirthDateCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * updateUserNationality Method is used for updating the country selected by the user
     * @param userId: user id of the user
     * @param nationality: country name selected
     */
    @Throws(RuntimeException::class)
    fun updateUserNationality(userId: Int, nationality: String, listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {

            val call = networkCall.updateNationality(userId, nationality)
            call.enqueue(UpdateUserNationalityCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * updateUserGender Method is used for updating the gender of the user
     * @param userId: user id of the user
     * @param gender: gender selected by the user
     */
    @Throws(RuntimeException::class)
    fun updateUserGender(userId: Int, gender: String, listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            // The call is enqueued without being kept, so this method always returns null, even
            // when the request is sent. The result reaches the caller only through the listener,
            // and the request cannot be cancelled through a returned handle.
            networkCall.updateGender(userId, gender).enqueue(UpdateUserGenderCallback(listener))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * updateUserStatus Method is used for updating the Marital Status of the user
     * @param userId: user id of the user
     * @param maritalStatus: current marital status value
     */
    @Throws(RuntimeException::class)
    fun updateUserStatus(userId: Int, maritalStatus: String, listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            // The marital status value is sent to updateUserStatus.
            val call = networkCall.updateUserStatus(userId, maritalStatus)
            call.enqueue(UpdateUserStatusCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * updateUserSpend Method is used for updating the spend amount of the user
     * @param userId: user id of the user
     * @param spend: spend amount
     */
    @Throws(RuntimeException::class)
    fun updateUserSpend(userId: Int, spend: String, listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            val call = networkCall.updateUserSpend(userId, spend)
            call.enqueue(UpdateUserSpendCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getUserData Method is used for getting the latest profile data of the user
     */
    @Throws(RuntimeException::class)
    fun getUserData(listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            val call = networkCall.getUserData()
            call.enqueue(UserDataCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getCategoryList Method is used for getting the list of all the categories
     */
    @Throws(RuntimeException::class)
    fun getCategoryList(countryId: Int, listener: ServiceResponseListener): Call<AppResponse<ArrayList<CategoryModel>>>? {
        try {
            val call = networkCall.getCategoryList(countryId)
            call.enqueue(GetCategoryListCallback(listener))
            return call
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getSubcategoryList Method is used for getting the subcategories list of all the categories
     * @param countryId: country id of the user selected country
     * @param categoryId: The category id present in the app
     */
    @Throws(RuntimeException::class)
    fun getSubcategoryList(countryId: Int, categoryId: Int, listener: ServiceResponseListener): Call<AppResponse<ArrayList<SubCategoryModel>>>? {
        try {
            val call = networkCall.getSubCategoryList(countryId, categoryId)
            call.enqueue(SubcategoryListCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getOfferListing Method is used for getting the list of all the offers according to the category and subcategory selected
     * @param latitude: Latitude value of the user device
     * @param longitude: Longitude value of the user device
     * @param countryId: country id of the user selected country
     * @param start: start value of the list
     * @param limit: limit value of the list
     * @param categoryId: The category id present in the app
     * @param subcategoryId: The subcategory id present on the basis of the category id selected by the user
     * @param sortBy: The text for sorting the list
     */
    @Throws(RuntimeException::class)
    fun getOfferListing(latitude: String, longitude: String, countryId: Int, start: Int, limit: Int, categoryId: Int, subcategoryId: Int, sortBy: String, listener: ServiceResponseListener): Call<AppResponse<ArrayList<OfferModel>>>? {
        try {
            // start, limit, sortBy and the coordinates are forwarded unchanged. Nothing here
            // checks their ranges or formats before sending.
            val call = networkCall.getOfferList(latitude, longitude, countryId, start, limit, categoryId, subcategoryId, sortBy)
            call.enqueue(OfferListingCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * getOfferDetail Method is used for getting the detail data of the selectes Offer
     * @param dealId: offer id against which the detail is to be fetched
     * @param outletId: outlet id against which the detail is to be fetched
     * @param brandId: brand id against which the detail is to be fetched
     * @param countryId: country id of the user selected country
     */
    @Throws(RuntimeException::class)
    fun getOfferDetail(dealId: Int, outletId: Int, brandId: Int, countryId: Int, listener: ServiceResponseListener): Call<AppResponse<OfferDetailModel>>? {
        try {
            val call = networkCall.offerDetail(dealId, outletId, brandId, countryId)
            call.enqueue(OfferDetailCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * editUserProfile Method is used for updating the user profile data
     * @param deviceType: device type of the user
     * @param gender: gender of the user
     * @param age: age of the user
     * @param country: country name selected by the user
     * @param membershipCode: entered membership number by the user
     * @param email: email address of the user
     * @param countryCode: country code selected by the user
     * @param mobileNo: mobile number of the user
     * @param promoCode: entered promocode value by the user
     */
    fun editUserProfile(deviceType: String, gender: String, age: String, country: String, membershipCode: String,
                        email: String, countryCode: String, mobileNo: String, promoCode: String, userName: String, birthDate: String, spendAmount: String, maritalStatus: String,
                        listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            // All thirteen fields are sent as strings, in this exact order. age is a String here,
            // although updateMembershipNum and updateUserBirthDate take it as an Int.
            val call = networkCall.editUserProfile(deviceType, gender, age, country, membershipCode, email, countryCode, mobileNo, promoCode, userName, birthDate, spendAmount, maritalStatus)
            call.enqueue(EditUserProfileCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * getRedemptionHistory Method API is used for getting the redemption history of coupons according to the type selected
     * @param historyType: type selected
     */
    @Throws(RuntimeException::class)
    fun getRedemptionHistory(historyType: String, listener: ServiceResponseListener): Call<AppResponse<ArrayList<OfferModel>>>? {
        try {

            val call = networkCall.getRedemptionHistory(historyType)
            call.enqueue(RedemptionHistoryCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * The Method is used for redeem the offer or coupon at the outlet
     * @param dealId: offer id
     * @param outletId: outlet id
     * @param verificationCode: verification code of the merchant
     * @param transactionId: transaction id of the redeem
     * @param totalAmount: total amount of the bill
     */
    @Throws(RuntimeException::class)
    fun validateMerchantCode(dealId: Int, outletId: Int, verificationCode: String, transactionId: String, totalAmount: String, listener: ServiceResponseListener): Call<GeneralResponse>? {
        try {
            // The amount and codes are forwarded exactly as given, with no formatting or checks,
            // so the caller must supply the final values.
            val call = networkCall.redeemOffer(dealId, outletId, verificationCode, transactionId, totalAmount)
            call.enqueue(ValidateMerchantCodeCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * The Method is used for redeem the wallet offer at the outlet
     * @param walletId: wallet id
     * @param outletId: outlet id
     * @param verificationCode: verification code of the merchant
     * @param transactionId: transaction id of the redeem
     * @param totalAmount: total amount of the bill
     */
    @Throws(RuntimeException::class)
    fun validateWalletCode(walletId: Int, outletId: Int, verificationCode: String, transactionId: String, totalAmount: String, listener: ServiceResponseListener): Call<GeneralResponse>? {
        try {
            // Same request shape as validateMerchantCode, but keyed by walletId and sent through
            // the wallet redeem endpoint.
            val call = networkCall.walletRedeem(walletId, outletId, verificationCode, transactionId, totalAmount)
            call.enqueue(ValidateWalletCodeCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getMembershipPrice Method is used for getting the membership price against the country for extending the subscription time
     * @param countryId: country id of the current country selected by the user
     */
    @Throws(RuntimeException::class)
    fun getMembershipPrice(countryId: String, listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {
            // countryId is a String here, while the other country-scoped calls take an Int.
            val call = networkCall.getMembershipData(countryId)
            call.enqueue(MembershipPriceCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * makePayment Method is used for making the transaction of the payment
     * @param paymentKey: key for making the payment against the payment method used
     * @param paymentStatus: status of the payment
     * @param amount: amount to be paid
     * @param duration: duration count for extending the subscription
     * @param promoCode: promo code entered for extending the membership
     */
    @Throws(RuntimeException::class)
    fun makePayment(paymentKey: String, paymentStatus: String, amount: String, duration: String, promoCode: String, listener: ServiceResponseListener): Call<GeneralResponse>? {
        try {
            // The payment key, status, amount, duration and promo code are all forwarded
            // unchanged. Nothing here checks paymentStatus before sending.
            val call = networkCall.makePayment(paymentKey, paymentStatus, amount, duration, promoCode)
            call.enqueue(MakePaymentCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * rateOffer Method is used for adding the Rating and feedback to the offer against the outlet
     * @param dealId: offer id
     * @param outletId: outlet id
     * @param transactionId: transaction id
     * @param rating: rating value
     * @param feedback: feedback against the rating
     */
    fun rateOffer(dealId: Int, outletId: Int, transactionId: String, rating: Int, feedback: String, listener: ServiceResponseListener): Call<GeneralResponse>? {
        try {
            val call = networkCall.rateOffer(dealId, outletId, transactionId, rating, feedback)
            call.enqueue(RateOfferCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * feedbackOffer Method is used for adding the feedback to the offer against the outlet
     * @param dealId: offer id
     * @param outletId: outlet id
     * @param transactionId: transaction id
     * @param feedback: feedback text
     */
    fun feedbackOffer(dealId: Int, outletId: Int, transactionId: String, feedback: String, listener: ServiceResponseListener): Call<GeneralResponse>? {
        try {
            val call = networkCall.feedbackOffer(dealId, outletId, transactionId, feedback)
            call.enqueue(FeedbackOfferCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getSearchOfferList Method is used for getting results against the search API
     * @param countryId: country id
     * @param latitude: latitude value
     * @param longitude: longitude value
     * @param keyword: text entered in search bar
     * @param type: search type
     * @param start: current start value of the offer list
     * @param limit: current limit value of the offer list
     * @param sortBy: The text for sorting the list
     */
    @Throws(RuntimeException::class)
    fun getSearchOfferList(countryId: Int, latitude: String, longitude: String, keyword: String, type: String, start: Int, limit: Int, sortBy: String, listener: ServiceResponseListener): Call<AppResponse<ArrayList<OfferModel>>>? {
        try {
            // The service takes the arguments in the same order as this method, so no reordering
            // happens here.
            val call = networkCall.getSearchOfferList(countryId, latitude, longitude, keyword, type, start, limit, sortBy)
            call.enqueue(SearchOfferListCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * getFeaturedList Method is used for getting the featured list data from the API
     * @param countryId: current country ID
     */
    @Throws(RuntimeException::class)
    fun getFeaturedList(countryId: Int, listener: ServiceResponseListener): Call<AppResponse<ArrayList<FeaturedOfferModel>>>? {
        try {

            val call = networkCall.getFeaturedList(countryId)
            call.enqueue(FeaturedListCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getSearchResult Method is used for getting result suggestions while typing in search bar
     * @param countryId: country id of the selected country by the user from the list
     * @param offer: keyword entered by the user while search
     * @param latitude: latitude value of the user device
     * @param longitude: longitude value of the user device
     */
    @Throws(RuntimeException::class)
    fun getSearchResult(countryId: Int, offer: String, latitude: String, longitude: String, listener: ServiceResponseListener): Call<AppResponse<ArrayList<OfferModel>>>? {
        try {

            val call = networkCall.getSearchData(countryId, offer, latitude, longitude)
            call.enqueue(SearchResultCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * updateEndPoint Method is used for connecting the user to the particular device
     * @param deviceToken: Unique identification token for identifying the device on which user is using the application
     * @param uniqueId: Unique identification Number of the device
     */
    @Throws(RuntimeException::class)
    fun updateEndPoint(deviceToken: String?, uniqueId: String?, listener: ServiceResponseListener): Call<GeneralResponse>? {
        try {

            // deviceToken!! throws NullPointerException when the token is null. The catch below
            // swallows it, so a null token means no request is sent, no callback runs and the
            // method returns null. uniqueId may be null and is passed through as is. The device
            // type is always sent as "android".
            val call = networkCall.updateEndPoint("android", deviceToken!!, uniqueId)
            call.enqueue(UpdateEndPointCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /** Refers to the group OFFER List API.
     * @param latitude: latitude value of the user device
     * @param longitude: longitude value of the user device
     * @param countryId:  country id of the selected country by the user from the list
     * @param groupId: Group id of the selected offer list
     * @param sortBy: The text for sorting the list
     * @param start: current start value of the list
     * @param limit: current limit value of the list
     * @param cityId: Current city of the user
     */
    @Throws(RuntimeException::class)
    fun getGroupOfferList(latitude: String, longitude: String, countryId: Int, groupId: Int, sortBy: String, start: Int, limit: Int, cityId: String, listener: ServiceResponseListener): Call<AppResponse<ArrayList<OfferModel>>>? {
        try {
            // The service takes countryId first, ahead of latitude and longitude, unlike this
            // method's own parameter order. Keep the mapping in step if either signature changes.
            val call = networkCall.getGroupOfferList(countryId, latitude, longitude, groupId, sortBy, start, limit, cityId)
            call.enqueue(GroupOfferListCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * getTrendingOffers Method is used for getting the trending offers
     * @param countryId: country id of the selected country by the user from the list
     * @param latitude: latitude value of the user device
     * @param longitude: longitude value of the user device
     */
    @Throws(RuntimeException::class)
    fun getTrendingOffers(countryId: Int, latitude: String, longitude: String, listener: ServiceResponseListener): Call<AppResponse<ArrayList<OfferModel>>>? {
        try {

            val call = networkCall.getTrendingOffers(countryId, latitude, longitude)
            call.enqueue(TrendingOffersCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * addToFavourite Method is used for adding the item to the user favourite list
     * @param dealId: offer id which is to be added to the favourites
     * @param merchantId: merchant id which is to be added to the favourites
     * @param outletId: outlet id which is to be added to the favourites
     * @param favourite: favourite status value
     */
    @Throws(RuntimeException::class)
    fun addToFavourite(dealId: String?, merchantId: String?, outletId: String?, favourite: Int, listener: ServiceResponseListener): Call<AppResponse<Int>>? {
        try {

            // Null ids are forwarded unchanged. favourite is the status value to store, not a
            // toggle computed here.
            val call = networkCall.addToFavourite(dealId, merchantId, outletId, favourite)
            call.enqueue(AddToFavouriteCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getFavouriteList Method is used for getting list of offers that has been added to the favourites by the user
     * @param latitude: latitude value of the user device
     * @param longitude: longitude value of the user device
     */
    @Throws(RuntimeException::class)
    fun getFavouriteList(latitude: String, longitude: String, listener: ServiceResponseListener): Call<AppResponse<ArrayList<OfferModel>>>? {
        try {
            val call = networkCall.myFavouriteOffers(latitude, longitude)
            call.enqueue(FavouriteListCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getWalletOTP Method is used for getting OTP of the wallet values
     */
    @Throws(RuntimeException::class)
    fun getWalletOTP(listener: ServiceResponseListener): Call<AppResponse<UserModel>>? {
        try {

            val call = networkCall.getWalletOtp()
            call.enqueue(WalletOtpCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * checkWalletOTP Method is used for checking the wallet OTP entered by the user with server OTP
     * @param otp: otp value entered by the user
     */
    @Throws(RuntimeException::class)
    fun checkWalletOTP(otp: String, listener: ServiceResponseListener): Call<AppResponse<Int>>? {
        try {
            // The entered OTP is sent as is. Any match check against the server value happens only
            // in the response handled by the callback.
            val call = networkCall.checkWalletOTP(otp)
            call.enqueue(CheckWalletOTPCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getWalletList Method is used for getting the wallet list offers
     * @param latitude: latitude value of the user device
     * @param longitude: longitude value of the user device
     * @param countryId: country id of the selected country by the user from the list
     * @param start: current start value of the offer list
     * @param limit: current limit value of the offer list
     */
    @Throws(RuntimeException::class)
    fun getWalletList(latitude: String, longitude: String, countryId: Int, start: Int, limit: Int, listener: ServiceResponseListener): Call<AppResponse<ArrayList<OfferModel>>>? {
        try {
            val call = networkCall.getWalletList(latitude, longitude, countryId, start, limit)
            call.enqueue(WalletListCallback(listener))
            return call
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * updateUDID Method is used for updating device unique id of the mobile of the user
     * @param udid: udid value of the device of the user
     */
    @Throws(RuntimeException::class)
    fun updateUDID(udid: String?, listener: ServiceResponseListener): Call<AppResponse<String>>? {
        try {
            // udid may be null and is forwarded as is.
            val call = networkCall.updateUDID(udid)
            call.enqueue(UpdateUdidCallback(listener))
            return call
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * checkUserPromoCode Method is used for checking user promo code if entered
     * @param promoCode: promo code entered by the user
     */
    @Throws(RuntimeException::class)
    fun checkUserPromoCode(promoCode: String, listener: ServiceResponseListener): Call<AppResponse<PromoCodeModel>>? {
        try {
            // The promo code is sent as is. An empty string is not rejected here.
            val call = networkCall.checkUserPromoCode(promoCode)
            call.enqueue(CheckUserPromoCodeCallback(listener))
            return call
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * redeemPromoCode Method is used for redeeming the Promo code
     * @param dealId: offer id
     * @param outletId: outlet id
     * @param verificationCode: verification code of the redeem
     * @param transactionId: transaction id of the redeem
     */
    @Throws(RuntimeException::class)
    fun redeemPromoCode(dealId: Int, outletId: Int, verificationCode: String, transactionId: String, listener: ServiceResponseListener): Call<AppResponse<String>>? {
        try {
            // The call is enqueued without being kept, so this method always returns null, even
            // when the request is sent. The outcome reaches the caller only through the listener.
            networkCall.redeemPromoCode(dealId, outletId, verificationCode, transactionId).enqueue(RedeemPromoCodeCallback(listener))
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * recommendOutlet Method is used to send the recommended outlet from the user to the server
     * @param outletTitle: merchant name which was entered by the user for the outlet to be added in the system
     * @param latitude: latitude value of the selected marker while adding the outlet
     * @param longitude: longitude value of the selected marker while adding the outlet
     * @param address: address of the location selected by the user
     */
    @Throws(RuntimeException::class)
    fun recommendOutlet(outletTitle: String, latitude: String, longitude: String, address: String, listener: ServiceResponseListener): Call<AppResponse<String>>? {
        try {
            // The call is enqueued without being kept, so this method always returns null, even
            // when the request is sent. The outcome reaches the caller only through the listener.
            networkCall.recommendOutlet(outletTitle, latitude, longitude, address).enqueue(RecommendOutletCallback(listener))
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * getCountryList Method is used to fetch the list of all the countries from the api
     */
    @Throws(RuntimeException::class)
    fun getCountryList(listener: ServiceResponseListener): Call<AppResponse<ArrayList<CountryDataModel>>>? {
        try {
            val call = networkCall.getCountryList()
            call.enqueue(GetCountryListCallback(listener))
            return call
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * getPopUpInfo Method is used for fetching the latest banner pop ups from the server
     * @param countryId: Current selected country id of the user
     */
    @Throws(RuntimeException::class)
    fun getPopUpInfo(countryId: Int, listener: ServiceResponseListener): Call<AppResponse<ArrayList<PopUpModel>>>? {
        try {
            val call = networkCall.getPopUpInfo(countryId)
            call.enqueue(PopUpInfoCallback(listener))
            return call
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * redeemOfferDelivery Method is used for redeeming the offer for the delivery option
     * @param dealId: offer id
     * @param outletId: current outlet id
     * @param verificationCode: verification code of the redeem
     * @param transactionId: transaction id of the redeem
     * @param totalAmount: total Amount of the user bill
     * @param onlinePaying: whether bill paid online or not
     * @param transactionIdPay: payment transaction id
     * @param orderId: active order id
     */
    @Throws(RuntimeException::class)
    fun redeemOfferDelivery(dealId: Int, outletId: Int, verificationCode: String, transactionId: String, totalAmount: String, onlinePaying: String, transactionIdPay: String, orderId: String, listener: ServiceResponseListener): Call<AppResponse<String>>? {
        try {
            // Eight fields are sent in this exact order. onlinePaying is a String flag and is
            // passed through without interpretation.
            val call = networkCall.redeemOfferOfDelivery(dealId, outletId, verificationCode, transactionId, totalAmount, onlinePaying, transactionIdPay, orderId)
            call.enqueue(RedeemOfferDeliveryCallback(listener))
            return call

        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        return null
    }


    companion object {
        /**
         * Holds the shared instance, so callers of getInstance reuse one Retrofit client and one
         * service proxy.
         */
        private var instance: WebServiceResponse? = null

        fun getInstance(): WebServiceResponse {
            // Created lazily on the first call. The null check and the assignment are not atomic,
            // so two threads making the first call at the same moment could each build an
            // instance, each with its own Retrofit client.
            if (instance == null) {
                instance = WebServiceResponse()
            }
            // Non-null here because the branch above assigns it when empty, and nothing in this
            // class sets it back to null.
            return instance!!
        }
    }
}
