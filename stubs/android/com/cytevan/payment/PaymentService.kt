// A stand-in for the payment service, which can't be had here: it answers unpaid.
// Every request is answered asynchronously on the main looper, as a real service's callback would be.
// Nothing in the app, no key, setting, date, system property or start option makes it pay; only a
// test may swap `processor` for one that answers paid.
package com.cytevan.payment

import android.os.Handler
import android.os.Looper

object PaymentService {

    // Declared first: an object's properties are set in order, and processor starts as this one.
    private val UNPAID = Processor { amount, currency, _, callback ->
        callback.onResult(
            Result(
                false,
                "",
                "NOT_PAID",
                "The payment of $currency $amount did not go through: no payment service is available"
            )
        )
    }

    /** Decides the answer to each request. The app never sets it; tests alone may. */
    var processor: Processor = UNPAID

    /**
     * Asks for [amount] in [currency] (for the store product [productId], if any); [callback] hears
     * the answer later on the main thread.
     */
    fun pay(amount: String, currency: String, productId: String?, callback: Callback) {
        val current = processor
        Handler(Looper.getMainLooper()).post {
            current.pay(amount, currency, productId, callback)
        }
    }

    fun interface Processor {
        fun pay(amount: String, currency: String, productId: String?, callback: Callback)
    }

    fun interface Callback {
        fun onResult(result: Result)
    }

    /** [paymentKey] is the payment's reference; a paid answer must carry one. */
    class Result(val isPaid: Boolean, val paymentKey: String, val status: String, val message: String)
}
