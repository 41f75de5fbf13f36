/*
 * When tapped, this listener asks the driver to confirm cancelling the trip in a two-button alert
 * that cannot be cancelled. Yes runs YesCancelTripAction, which is given this listener so it can
 * reach the activity. No runs CancelTripNoAction, which does nothing.
 */
package com.sysadex.amantaxidriver.views

import android.view.View
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R

class CancelTripClickListener(val activity : TrackTripActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        UtilityFunctions.showAlertOnActivity(
            activity,
            activity.getString(R.string.are_you_sure),
            activity.getString(R.string.yes),
            activity.getString(R.string.no),
            isTwoButtons = true,
            isCancelable = false,
            onPositiveBtnClick = YesCancelTripAction(this),
            onNegativeBtnClick = CancelTripNoAction)
    }
}
