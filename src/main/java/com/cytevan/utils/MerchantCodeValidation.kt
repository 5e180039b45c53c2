package com.cytevan.utils

import java.security.MessageDigest

object MerchantCodeValidation {
    /**
     * SHA-256 of the UTF-8 bytes, as 64 lowercase hex digits: the form the server keeps its
     * merchant-code and OTP hashes in.
     */
    fun HashSHA256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
