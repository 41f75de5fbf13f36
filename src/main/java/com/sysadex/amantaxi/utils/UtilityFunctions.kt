/*
 * Builds the app's modal UI. The alert is inflated from a custom layout, with one or two buttons
 * wired to caller lambdas. The spinner dialog is tracked in a single slot, so showProgressDialog
 * and hideProgressDialog pair up through that slot, and only the most recent progress dialog can
 * be hidden this way.
 */
package com.sysadex.amantaxi.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sysadex.amantaxidriver.R

/**
 * The app's shared dialogs: the custom alert, the progress dialog, and the action bar title.
 */
object UtilityFunctions {

    /**
     * Overwritten by each showProgressDialog call and set back to null by hideProgressDialog.
     */
    private var progressDialog: Dialog? = null

    /**
     * Shows R.layout.custom_alert_layout as an alert. The cancel button shows only with two
     * buttons; each button closes the dialog and then runs its action.
     */
    fun showAlertOnActivity(
        activity: Activity,
        message: String,
        positiveText: String,
        negativeText: String,
        isTwoButtons: Boolean,
        isCancelable: Boolean,
        onPositiveBtnClick: () -> Unit,
        onNegativeBtnClick: () -> Unit
    ): AlertDialog {
        // Inflated with no parent, because setView on the builder attaches the view to the dialog.
        val layout = LayoutInflater.from(activity).inflate(R.layout.custom_alert_layout, null)
        val dialog = AlertDialog.Builder(activity).setView(layout).create()
        layout.findViewById<TextView>(R.id.message_tv).text = message
        val okButton = layout.findViewById<Button>(R.id.ok_button)
        okButton.text = positiveText
        okButton.setOnClickListener {
            // The dialog is dismissed before the callback runs, so a callback that opens another
            // dialog does not have this one still on top.
            dialog.dismiss()
            onPositiveBtnClick()
        }
        // With one button, the cancel button keeps whatever the layout gives it, and negativeText
        // and onNegativeBtnClick are not used.
        if (isTwoButtons) {
            val cancelButton = layout.findViewById<Button>(R.id.cancel_button)
            cancelButton.text = negativeText
            cancelButton.visibility = View.VISIBLE
            cancelButton.setOnClickListener {
                dialog.dismiss()
                onNegativeBtnClick()
            }
        }
        // With isCancelable false, back presses and taps outside do not close the alert, so only
        // its buttons can.
        dialog.setCancelable(isCancelable)
        dialog.show()
        return dialog
    }

    /**
     * Shows a platform ProgressDialog and records it so that hideProgressDialog can dismiss it
     * later; the returned dialog is that same object.
     */
    fun showProgressDialog(activity: Activity, isCancelable: Boolean, message: String): Dialog {
        val dialog = ProgressDialog(activity)
        dialog.setMessage(message)
        dialog.setCancelable(isCancelable)
        dialog.show()
        progressDialog = dialog
        return dialog
    }

    /**
     * Hides the progress dialog shown last.
     */
    fun hideProgressDialog() {
        // When nothing is recorded, or the dialog is already gone, this only clears the slot.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
        progressDialog = null
    }

    fun setTitle(actionBar: ActionBar, activity: Activity, title: String) {
        actionBar.title = title
    }
}
