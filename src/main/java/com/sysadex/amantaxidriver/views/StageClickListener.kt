/*
 * Handles taps on the trip's stage control by branching on the activity's currentStage string.
 * "to_pick_customer" launches a front-camera photo capture, while "arrived" and "started" start a
 * background location-name task tagged "start_trip" or "end_trip". Every branch first shows a
 * yes/no confirmation, then needs a network connection and a non-null currentLocation, and
 * otherwise shows an OK-only alert. The state involved lives on TrackTripActivity, and a capture's
 * outcome returns to that activity's onActivityResult under request code 1 or 3.
 */
package com.sysadex.amantaxidriver.views

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Toast
import com.sysadex.amantaxi.utils.ConnectivityReceiver
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R
import java.io.File

/**
 * Keeps only a reference to the activity and reads its stage and location fields at click time, so
 * changes made between taps are seen on the next tap.
 */
class StageClickListener(private val activity: TrackTripActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // The three stage checks compare one string against distinct literals, so at most one
        // branch runs per tap, and an unrecognised stage makes the tap do nothing.
        if (activity.currentStage.equals("to_pick_customer")) {
            val message = activity.getString(R.string.are_you_sure);
            // The work happens only in the positive callback; the negative callback is empty, so
            // answering no leaves every activity field as it was.
            UtilityFunctions.showAlertOnActivity(activity, message, activity.getString(R.string.yes), activity.getString(R.string.no), true, false, onPositiveBtnClick = {
                //launch camera
                if (ConnectivityReceiver.isConnected()) {
                    // This branch also requires a location fix, though the photo path below never
                    // reads the location.
                    if (activity.currentLocation != null) {
                        if (!activity.isDeviceSupportCamera()) {
                            Toast.makeText(activity.applicationContext, activity.getString(R.string.device_doesnt_support_camera), Toast.LENGTH_LONG).show()
                        } else {
                            // Writable external storage selects a file in the external storage
                            // root with request code 1; otherwise an app-private directory is used
                            // with request code 3.
                            if (activity.isExternalStorageWritable()) {
                                //should use the external storage
                                val captureImageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Despite its name this is a file, and the fixed name means each
                                // capture overwrites the previous temp.jpg.
                                val imagesFolder = File(Environment.getExternalStorageDirectory(), "temp.jpg");
                                // When no camera app can handle the intent, this branch launches
                                // nothing and shows no message.
                                if (captureImageIntent.resolveActivity(activity.packageManager) != null) {
                                    // Unlike the internal branch, this URI is kept only in a local
                                    // and is not stored on the activity.
                                    val imageUriProfileExternal = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), imagesFolder);
                                    captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriProfileExternal);
                                    // On API 21 and below the URI is also placed in ClipData with
                                    // read and write grant flags, so the camera app is granted
                                    // access to the content URI it must write into.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                        captureImageIntent.clipData = ClipData.newRawUri("", imageUriProfileExternal);
                                        captureImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    }
                                    //ask for the front camera
                                    captureImageIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                    // Request code 1 tells the activity's result handling that the
                                    // photo went to the external temp.jpg.
                                    activity.startActivityForResult(captureImageIntent, 1);
                                }
                            } else {
                                //fall back to the app's internal storage
                                val captureImageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // getDir creates the directory when it does not exist yet, inside
                                // the app's private data area.
                                val directory = activity.getDir("directory", Context.MODE_PRIVATE);
                                val mypath = File(directory, "temp.jpg");
                                // The URI is kept on the activity so the result for request code 3
                                // can find the file. A capture written to EXTRA_OUTPUT is not
                                // returned in the result data. The camera app reaches this private
                                // file only through the FileProvider.
                                activity.imageUriProfileInternal = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), mypath);
                                // The intent carries the URI read back from the activity field,
                                // the same value the result handling for request code 3 uses.
                                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.imageUriProfileInternal);
                                //ask for the front camera
                                captureImageIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                // Unlike the external branch, this launch is not guarded by
                                // resolveActivity.
                                activity.startActivityForResult(captureImageIntent, 3);
                            }
                        }
                    } else {
                        // location not available yet
                        val dialogMessage = activity.getString(R.string.unable_to_fetch_location)
                        // Both callbacks of this alert are empty, so it only informs, and the
                        // driver must tap the stage control again once a fix arrives.
                        var dialogPositive = activity.getString(R.string.ok)
                        var dialogNegative = ""
                        UtilityFunctions.showAlertOnActivity(activity, dialogMessage, dialogPositive, dialogNegative, false, true, onPositiveBtnClick = {
                        }, onNegativeBtnClick = {
                        })
                    }
                } else {
                    //no internet connection
                    val dialogMessage = activity.getString(R.string.unable_to_connect)
                    // As with the location alert, nothing is retried; the flow ends once this
                    // alert is dismissed.
                    var dialogPositive = activity.getString(R.string.ok)
                    var dialogNegative = ""
                    UtilityFunctions.showAlertOnActivity(activity, dialogMessage, dialogPositive, dialogNegative, false, true, onPositiveBtnClick = {
                    }, onNegativeBtnClick = {
                    })
                }

            }, onNegativeBtnClick =
            {

            })
        }

        // Confirming here does not change the stage directly; it hands off to an asynchronous task
        // on the activity.
        if (activity.currentStage.equals("arrived")) {
            val message = activity.getString(R.string.are_you_sure);
            UtilityFunctions.showAlertOnActivity(activity, message, activity.getString(R.string.yes), activity.getString(R.string.no), true, false, onPositiveBtnClick = {
                if (ConnectivityReceiver.isConnected()) {
                    // The null check is on currentLocation, while the value passed on is
                    // currentPosition, asserted non-null.
                    if (activity.currentLocation != null) {
                        //resolve the location name in the background
                        activity.GetLocationNameBackground(activity.currentPosition!!, "start_trip").execute()
                    } else {
                        // location not available yet
                        val dialogMessage = activity.getString(R.string.unable_to_fetch_location)
                        var dialogPositive = activity.getString(R.string.ok)
                        var dialogNegative = ""
                        // Same OK-only alert as the other branches, with empty callbacks, so no
                        // state changes.
                        UtilityFunctions.showAlertOnActivity(activity, dialogMessage, dialogPositive, dialogNegative, false, true, onPositiveBtnClick = {
                        }, onNegativeBtnClick = {
                        })
                    }
                } else {
                    //no internet connection
                    val dialogMessage = activity.getString(R.string.unable_to_connect)
                    var dialogPositive = activity.getString(R.string.ok)
                    var dialogNegative = ""
                    // No connection ends this flow without starting the background task.
                    UtilityFunctions.showAlertOnActivity(activity, dialogMessage, dialogPositive, dialogNegative, false, true, onPositiveBtnClick = {
                    }, onNegativeBtnClick = {
                    })
                }

            }, onNegativeBtnClick =
            {

            })
        }
        // Mirrors the "arrived" branch but passes "end_trip", so the same background task serves
        // both starting and ending a trip.
        if (activity.currentStage.equals("started")) {

            val message = activity.getString(R.string.are_you_sure);
            UtilityFunctions.showAlertOnActivity(activity, message, activity.getString(R.string.yes), activity.getString(R.string.no), true, false, onPositiveBtnClick = {
                if (ConnectivityReceiver.isConnected()) {
                    // The location must be present before the end-of-trip lookup starts.
                    if (activity.currentLocation != null) {
                        //resolve the location name in the background
                        activity.GetLocationNameBackground(activity.currentPosition!!, "end_trip").execute()
                    } else {
                        // location not available yet
                        val dialogMessage = activity.getString(R.string.unable_to_fetch_location)
                        var dialogPositive = activity.getString(R.string.ok)
                        var dialogNegative = ""
                        UtilityFunctions.showAlertOnActivity(activity, dialogMessage, dialogPositive, dialogNegative, false, true, onPositiveBtnClick = {
                        }, onNegativeBtnClick = {
                        })
                    }
                } else {
                    //no internet connection
                    val dialogMessage = activity.getString(R.string.unable_to_connect)
                    var dialogPositive = activity.getString(R.string.ok)
                    var dialogNegative = ""
                    // As in every branch, this alert only reports the missing connection and
                    // changes nothing.
                    UtilityFunctions.showAlertOnActivity(activity, dialogMessage, dialogPositive, dialogNegative, false, true, onPositiveBtnClick = {
                    }, onNegativeBtnClick = {
                    })
                }

            }, onNegativeBtnClick =
            {

            })
        }
    }
}
