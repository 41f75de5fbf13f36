/*
 * Runs when the driver confirms the call. It closes the dialog, then dials the passenger's number
 * from the activity with ACTION_CALL. On API 23 and up, the call starts only if CALL_PHONE is
 * already granted. Otherwise it shows a rationale alert, whose OK button requests the permission
 * through CallPhonePermissionRationaleAction, or it requests the permission directly. This
 * listener never dials after a grant, so the grant result is left to the activity.
 */
package com.sysadex.amantaxidriver.views

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.PermissionChecker
import android.support.v7.app.AlertDialog
import android.view.View
import com.sysadex.amantaxi.permissionhandler.AppPermission
import com.sysadex.amantaxi.permissionhandler.PermissionHandler
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R

class CallCustomerConfirmClickListener(val parent : CallCustomerClickListener, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The dialog is dismissed first so that it closes on every path, including when no call is
        // placed.
        dialog.dismiss()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ActivityCompat.checkSelfPermission(parent.activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
                val callIntent = Intent(Intent.ACTION_CALL)
                // passengerMobileNo must be non-null here or the !! throws. An empty number makes
                // the click do nothing beyond closing the dialog.
                if (parent.activity.passengerMobileNo!!.isNotEmpty()) {
                    callIntent.data = Uri.parse("tel:" + parent.activity.passengerMobileNo)
                    parent.activity.startActivity(callIntent)
                }
            }
            else
            {
                // Ask for the call permission, explaining it first when the user declined it before
                val permission: AppPermission = AppPermission.CALL_PHONE
                // If PermissionHandler reports Lollipop or below, or this second check finds the
                // permission granted, the click ends with no request and no call.
                if (!PermissionHandler.isLollipopOrBelow()
                    && PermissionChecker.checkSelfPermission(parent.activity, permission.permissionName)
                    != PackageManager.PERMISSION_GRANTED) {
                    // This is true when the user declined the permission before without asking not
                    // to be asked again, so an explanation is shown before requesting.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(parent.activity, permission.permissionName)) {
                        UtilityFunctions.showAlertOnActivity(parent.activity,
                            parent.activity.getString(permission.explanationMessageId),
                            parent.activity.getString(R.string.ok), "",
                            isTwoButtons = false,
                            isCancelable = true,
                            onPositiveBtnClick = CallPhonePermissionRationaleAction(permission, this),
                            onNegativeBtnClick = CallPermissionNoOpAction)
                    } else {
                        // The user's answer arrives in the activity's permission result callback
                        // under permission.requestCode, not in this listener.
                        ActivityCompat.requestPermissions(parent.activity, arrayOf(permission.permissionName),
                            permission.requestCode)
                    }
                }
            }
        }
        else
        {
            // Below API 23, CALL_PHONE is granted at install time, so the call is placed without a
            // runtime check.
            val callIntent = Intent(Intent.ACTION_CALL)
            if (parent.activity.passengerMobileNo!!.isNotEmpty()) {
                callIntent.data = Uri.parse("tel:" + parent.activity.passengerMobileNo)
                parent.activity.startActivity(callIntent)
            }
        }
    }
}
