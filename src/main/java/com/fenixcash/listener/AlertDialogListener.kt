package com.fenixcash.listener

interface AlertDialogListener {
    /**
     * True for the positive button, false for the negative one.
     */
    fun alertDialog(isPositiveClick: Boolean)
}
