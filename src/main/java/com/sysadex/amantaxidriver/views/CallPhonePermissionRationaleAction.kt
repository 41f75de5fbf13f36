/*
 * When OK is tapped on the rationale alert, this action requests CALL_PHONE, using the
 * permission's own request code. It reaches the activity through the confirm listener and that
 * listener's parent click listener.
 */
package com.sysadex.amantaxidriver.views

import android.support.v4.app.ActivityCompat
import com.sysadex.amantaxi.permissionhandler.AppPermission

class CallPhonePermissionRationaleAction(private val permission : AppPermission
                                         , private val confirmListener : CallCustomerConfirmClickListener) : () -> Unit {
    override fun invoke() {
        ActivityCompat.requestPermissions(confirmListener.parent.activity, arrayOf(permission.permissionName),
            permission.requestCode)
    }

}
