/*
 * Closes the given call-customer dialog when its cancel button is clicked, and does nothing else.
 */
package com.sysadex.amantaxidriver.views

import android.support.v7.app.AlertDialog
import android.view.View

class CallCustomerCancelClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
