/*
 * Handles a click by building and showing a yes/no dialog from a custom layout that asks whether
 * to call the customer. The yes button gets a CallCustomerConfirmClickListener that holds this
 * listener and the dialog, so it can reach the activity and dismiss the dialog. The no button gets
 * a CallCustomerCancelClickListener, which only dismisses the dialog.
 */
package com.sysadex.amantaxidriver.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sysadex.amantaxidriver.R

class CallCustomerClickListener(val activity : TrackTripActivity) : View.OnClickListener {

    override fun onClick(v: View?) {

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is inflated with a null parent, so it is attached only through setView on the
        // builder.
        val layout: View = inflater.inflate(R.layout.custom_alert_layout, null)
        builder.setView(layout)
        // The dialog is created before the buttons are wired, because both button listeners need
        // this instance to dismiss it.
        val dialog = builder.create()

        val cancelButton = layout.findViewById<Button>(R.id.cancel_button)
        val okButton = layout.findViewById<Button>(R.id.ok_button)
        val messageTV = layout.findViewById<TextView>(R.id.message_tv)
        messageTV.text = activity.getString(R.string.call_customer_qn)
        okButton.text = activity.getString(R.string.yes)
        cancelButton.text = activity.getString(R.string.no)

        okButton.setOnClickListener(CallCustomerConfirmClickListener(this, dialog))

        cancelButton.visibility = View.VISIBLE
        cancelButton.setOnClickListener(CallCustomerCancelClickListener(dialog))

        dialog.setCancelable(true)
        dialog.show()
    }
}
