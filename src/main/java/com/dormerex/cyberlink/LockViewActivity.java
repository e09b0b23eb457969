/*
 * Displays one lock's details and lets the user edit them: name, subsystem code, GPS position,
 * photo, user-defined fields, option checkboxes, code spinners and tags. It then hands the result
 * to the worker thread. The worker thread drives rendering by calling wrkMoveToLockPage, which
 * fills the LockHelper.LockViews built in onCreate. onBtnSubmit reads those same views, validates
 * the user-defined fields, builds one JSON object and posts SEND_LOCK_CHANGES, plus
 * SEND_LOCK_PICTURE when the photo differs. It compares the option controls with the static temp*
 * fields to decide whether to finish with CANCEL or reload the lock with VIEW_LOCK, and it turns a
 * validation failure into a VIEW_LOCK event carrying the message instead of sending.
 */
package com.dormerex.cyberlink;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.SupportLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Renders the "View Lock" screen and collects lock attributes
// Sends the changes on through the worker thread
public class LockViewActivity extends CoordinatedActivity {
    /**
     * Baselines for the option controls: onBtnSubmit sets changesMade only when the reset
     * checkbox, Gen2 checkbox, access code, secondary code or mode delay position differs from
     * these static values, which every instance of the activity shares.
     */
    public static boolean tempGen2;
    public static boolean tempReset;
    public static int tempModeDelay;
    public static String tempAccessCode;
    public static String tempSecondaryCode;
    /**
     * Reset to false in onCreate and at the start of each submit; only the five option comparisons
     * set it, so edits to name, GPS, photo, tags or user-defined fields alone leave it false.
     */
    public boolean changesMade;

    /**
     * Set true just before the camera is launched and cleared on submit, back and cancel; being
     * static, its value outlives this activity instance.
     */
    public static boolean photoTaken;

    /**
     * Built once in onCreate from the root view; wrkMoveToLockPage fills it, and every read in
     * onBtnSubmit and sendPhoto goes through it.
     */
    private LockHelper.LockViews lockViews;

    /**
     * Created by the first Get GPS tap and removed from the location manager in onDestroy.
     */
    private LocationListener mlocListener;

    public LockViewActivity() {
        super(R.string.locks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_view);

        changesMade = false;

        View rootView = findViewById(R.id.lock_full_display).getRootView();
        lockViews = new LockHelper.LockViews(rootView);
    }

    @Override
    public void onBackPressed() {
        // Does not call super.onBackPressed; instead it clears photoTaken, opens MainActivity and
        // finishes, the same path as the Cancel button.
        photoTaken = false;
        startActivity(new Intent(LockViewActivity.this, com.dormerex.cyberlink.MainActivity.class));
        finish();
    }


    @Override
    public void wrkMoveToLockPage(String lockInfo, String errorMsg) {
        View rootView = findViewById(R.id.lock_full_display).getRootView();

        // lockInfo is handed to setLockViews to fill the views; the lock_error view is made
        // visible and filled only when errorMsg is non-null.
        lockViews.setLockViews(this, rootView, lockInfo);

        // Error message
        if (errorMsg != null) {
            TextView lockError = (TextView) findViewById(R.id.lock_error);
            lockError.setVisibility(View.VISIBLE);
            lockError.setText(errorMsg);
        }
    }

    // Check if location is enabled
    private boolean isLocationEnabled() {
        // Below API 23 there are no runtime permissions and true is returned at once. Otherwise
        // coarse location is checked first, then fine. Only one permission is requested per call,
        // and false is returned right after the request, so the caller does nothing on that tap.
        // The user must tap again once it is granted, since onRequestPermissionsResult reacts only
        // to CAMERA_REQUEST.
        if (Build.VERSION.SDK_INT >= 23) {
            // check Android 6 permissions
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LockHelper.MY_PERMISSIONS_REQUEST_FOR_LOCATION);
                return false;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LockHelper.MY_PERMISSIONS_REQUEST_FOR_LOCATION);
                return false;
            }
        }
        return true;
    }

    /**
     * Asks only for CAMERA under LockHelper.CAMERA_REQUEST; the answer arrives in
     * onRequestPermissionsResult, which opens the camera if it was granted.
     */
    private void requestCameraAccess() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.CAMERA,
                },
                LockHelper.CAMERA_REQUEST);
    }

    // Check if camera is enabled
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted CAMERA_REQUEST continues, so granting the location permissions requested
        // by isLocationEnabled launches nothing. grantResults is empty when the request is
        // interrupted, hence the length check.
        boolean requiredPermissionsGranted =
                (requestCode == LockHelper.CAMERA_REQUEST && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        if (requiredPermissionsGranted) {
            // Open camera after checking permissions is granted
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Same launch sequence as onChangePhoto; the result comes back to onActivityResult
            // under the same request code.
            photoTaken = true;
            startActivityForResult(cameraIntent, LockHelper.CAMERA_REQUEST);
        }
    }

    // Update lock photo
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT returns a small thumbnail Bitmap in the "data"
        // extra. It only replaces the image on screen, and sendPhoto later decides whether it
        // differs from the original; a cancelled capture leaves the image unchanged.
        if (requestCode == LockHelper.CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() != null) {
                Bitmap pic = (Bitmap) data.getExtras().get("data");
                lockViews.lockPhotoView.setImageBitmap(pic);
            }
        }
    }

    private boolean isVisible(View v) {
        // Decides which optional fields are sent: a view that is GONE or INVISIBLE is left out of
        // the JSON.
        return v.getVisibility() == View.VISIBLE;
    }

    // send changed information to cloud and back to main
    public void onBtnSubmit(View v) {
        //get reminder setting
        KeyValuePrefs prefs = new KeyValuePrefs(this);

        // The whole change set is built before anything is posted. Any exception thrown while
        // reading or validating fields jumps to the catch at the end, so nothing from this submit
        // is sent unless every field passes. Because photoTaken and changesMade are cleared first,
        // a failed submit still leaves them false.
        JSONObject changes = new JSONObject();
        photoTaken = false;
        changesMade = false;

        // Collect actual field data and concat with field data and field type
        try {
            // Lock ID
            changes.put("id", lockViews.lockIdView.getText());

            // Lock name
            changes.put("name", lockViews.lockNameView.getText());
            if (isVisible(lockViews.lockSubCodeView)) {
                changes.put("subsystemCode", lockViews.lockSubCodeView.getText());
                // The subsystem code is sent only while its view is visible; subsystemID is taken
                // from LockHelper.subsystemId.
                changes.put("subsystemID", LockHelper.subsystemId);
            }

            // GPS
            if (isVisible(lockViews.lockLatitudeView)) {
                // Both coordinates are sent only while the latitude view is visible, as raw text
                // with no numeric check.
                changes.put("latitude", lockViews.lockLatitudeView.getText());
                changes.put("longitude", lockViews.lockLongitudeView.getText());
            }

            // Child i of lock_ud_values is matched by index with udTypeArray, udConstraintMin and
            // udConstraintMax, so those lists need one entry per child in the same order; the
            // child's view class picks the branch below.
            LinearLayout lockUdView = (LinearLayout) findViewById(R.id.lock_full_display).getRootView()
                    .findViewById(R.id.lock_ud_values);
            for (int i = 0; i < lockUdView.getChildCount(); i++) {
                View udValue = lockUdView.getChildAt(i);
                String udType = lockViews.udTypeArray.get(i);

                // A constraint contributes its second colon-separated piece, so "min:3" gives
                // min_val "3". Null, or a string without a colon, leaves it empty, meaning no
                // limit.
                String udConstraintMin = lockViews.udConstraintMin.get(i);
                String min_val = "";
                if (udConstraintMin != null) {
                    String[] min = udConstraintMin.split(":");
                    if (min.length > 1) min_val = min[1];
                }

                String udConstraintMax = lockViews.udConstraintMax.get(i);
                String max_val = "";
                if (udConstraintMax != null) {
                    String[] max = udConstraintMax.split(":");
                    if (max.length > 1) max_val = max[1];
                }

                if (udValue instanceof EditText) {
                    String udName = (String) udValue.getTag();
                    String udEText = ((EditText) udValue).getText().toString();
                    // Blank text is rejected unless the type contains "MT" or "FF_TEXT". A blank
                    // numeric field that passes this check still fails below when a limit is set,
                    // because parsing "" throws NumberFormatException, which the outer catch
                    // reports with its own message.
                    if (udEText.equals("") && !(udType.contains("MT") || udType.contains("FF_TEXT"))) {
                        throw (new SubmittedItemsException("User Defined field #" + (i + 1) + " cannot be empty"));
                    }
                    // The second colon-separated piece of the type selects the validation. DOUBLE
                    // and INTEGER compare the value against numeric limits, FORMATED_TEXT treats
                    // the min constraint as a regular expression, and anything else compares the
                    // text length.
                    String udParam = udType.split(":")[1];

                    boolean validMin = true;
                    boolean validMax = true;
                    boolean isFormatedValueCorrect = true;
                    // Default message suffix; only the FORMATED_TEXT branch replaces it, so
                    // numeric range failures are also reported as "is not the proper length".
                    String isFormatedStr = " is not the proper length";
                    // Example: INTEGER with min_val "1" and max_val "10" accepts "10", since the
                    // bounds are inclusive, and rejects "11"; text that is not a number throws
                    // NumberFormatException.
                    if (udParam.equals("DOUBLE") || udParam.equals("INTEGER")) {
                        // Min validation
                        if (!min_val.equals("")) {
                            if (udParam.equals("DOUBLE"))
                                validMin = validDoubleMinLength(Double.parseDouble(min_val),
                                        Double.parseDouble(udEText));
                            else
                                validMin = validMinLength(Integer.parseInt(min_val),
                                        Integer.parseInt(udEText));
                        }

                        // Max validation
                        if (max_val.equals("")) validMax = true;
                        else {
                            if (udParam.equals("DOUBLE"))
                                validMax = validDoubleMaxLength(Double.parseDouble(max_val),
                                        Double.parseDouble(udEText));
                            else
                                validMax = validMaxLength(Integer.parseInt(max_val),
                                        Integer.parseInt(udEText));
                        }
                    } else {
                        // String validation
                        // Min validation
                        if (!min_val.equals("") && !min_val.equals("null")) {
                            if (udParam.equals("FORMATED_TEXT")) {
                                isFormatedValueCorrect = udEText.matches(min_val);
                                isFormatedStr = " does not match the constraints";
                            } else {
                                validMin = validMinLength(Integer.parseInt(min_val),
                                        udEText.length());
                            }
                        }

                        // Max validation
                        if (max_val.equals("") || max_val.equals("null")) validMax = true;
                        else {
                            validMax = validMaxLength(Integer.parseInt(max_val), udEText.length());
                        }
                    }

                    if (!validMin || !validMax || !isFormatedValueCorrect) {
                        throw (new SubmittedItemsException("User Defined field #" + (i + 1) + isFormatedStr));
                    }

                    // Save user defined text
                    changes.put(udName, udEText);

                } else if (udValue instanceof Spinner && udValue.getTag() != null
                        && ((String) udValue.getTag()).contains("info_table_selector")) {
                    // The tag holds parts separated by " , "; the first part is the JSON key, and
                    // the spinner's selected item is stored as the value. This branch must stay
                    // before the plain Spinner branch, which would otherwise take these spinners
                    // and store a position instead.
                    String[] returnToLockPiece = ((String) udValue.getTag()).split(" , ");
                    changes.put(returnToLockPiece[0], ((Spinner) udValue).getSelectedItem());

                } else if (udValue instanceof NestedScrollView) {
                    // Multiple selection
                    StringBuilder udMSValue = new StringBuilder();
                    // Checked boxes are collected from every LinearLayout row in the scroll view,
                    // each label wrapped as ",label,". After one character is trimmed from each
                    // end, one box "A" yields "A" and two boxes "A" and "B" yield "A,,B".
                    String[] returnToLockPiece = ((String) udValue.getTag()).split(" , ");
                    // Find the view group that holds all the choices
                    for (int j = 0; j < ((NestedScrollView) udValue).getChildCount(); j++) {
                        View rowLayoutView = ((NestedScrollView) udValue).getChildAt(j);
                        if (rowLayoutView instanceof LinearLayout) {
                            // Find the chosen option from the view group
                            for (int k = 0; k < ((LinearLayout) rowLayoutView).getChildCount(); k++) {
                                View cbView = ((LinearLayout) rowLayoutView).getChildAt(k);
                                if ((cbView instanceof CheckBox) && ((CheckBox) cbView).isChecked()) {
                                    String cbVal = (String) ((CheckBox) cbView).getText();
                                    udMSValue.append(",").append(cbVal).append(",");
                                }
                            }
                        }
                    }

                    // Validate data
                    String newUDMsVAlue = udMSValue.toString();
                    // With nothing checked the field is an error unless the tag contains "M0_N",
                    // in which case the literal "None" is sent.
                    if (!newUDMsVAlue.equals("")) {
                        newUDMsVAlue = newUDMsVAlue.substring(1, newUDMsVAlue.length() - 1);
                    } else {
                        // If there is "M0_N" in ud type, allow an empty value
                        if (!((String) udValue.getTag()).contains("M0_N"))
                            throw (new SubmittedItemsException("User Defined field #" + (i + 1) + " cannot be empty"));
                        else newUDMsVAlue = "None";
                    }

                    // Fill object
                    changes.put(returnToLockPiece[0], newUDMsVAlue);

                } else if (udValue instanceof Spinner) {
                    // Pick list: store the selected position
                    String picOListUDName = (String) udValue.getTag();
                    // Plain pick lists send the selected index, not the text; a spinner without a
                    // tag is skipped entirely.
                    if (picOListUDName != null) {
                        changes.put(picOListUDName, ((Spinner) udValue).getSelectedItemPosition());
                    }

                } else if (udValue instanceof LinearLayout) {
                    // Date
                    String udDateName = (String) udValue.getTag();
                    // The date layout must hold the day spinner at child 0, the month spinner at
                    // child 1 and the year EditText at child 2. Spinner position 0 counts as not
                    // chosen, and the positions are used directly as the day and month numbers.
                    Spinner month = (Spinner) ((LinearLayout) udValue).getChildAt(1);
                    Spinner day = (Spinner) ((LinearLayout) udValue).getChildAt(0);
                    EditText year = (EditText) ((LinearLayout) udValue).getChildAt(2);

                    int day_val = day.getSelectedItemPosition();
                    int month_val = month.getSelectedItemPosition();
                    String year_val = year.getText().toString();

                    // Missing parts are only allowed when the ud type permits empty values (MT)
                    if ((day_val == 0 || month_val == 0 || year_val.equals("")) &&
                            !udType.contains("MT")) {
                        throw (new SubmittedItemsException("User Defined field #" + (i + 1) + " cannot be empty"));

                    } else if (day_val == 0 && month_val == 0 && year_val.equals("") &&
                            udType.contains("MT")) {
                        // Only a fully blank MT date is sent as an empty string. A partly filled
                        // one falls through to the checks below, where an empty year, for example,
                        // makes the parse fail.
                        changes.put(udDateName, "");

                    } else                     // Save value in format: mm/dd/yyyy
                    {
                        // Validates the date
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                        // These rejected day and month pairs, like a date that does not parse,
                        // throw SubmittedItemsException, so nothing is sent.
                        if (((month_val == 9 || month_val == 4 || month_val == 6 || month_val == 11)
                                && (day_val == 31)))
                            throw (new SubmittedItemsException("User Defined field #" + (i + 1) + " is not a valid date"));
                        else if (month_val == 2 && (day_val == 30 || day_val == 31))
                            throw (new SubmittedItemsException("User Defined field #" + (i + 1) + " is not a valid date"));
                        else if ((month_val == 2 && day_val == 29) && (Integer.parseInt(year_val) % 4 != 0))
                            throw (new SubmittedItemsException("User Defined field #" + (i + 1) + " is not a valid date"));
                        else {
                            // Months 4, 6, 9 and 11 reject day 31, month 2 rejects 30 and 31, and
                            // 29 February needs a year divisible by 4, so 2/29/2023 fails because
                            // 2023 % 4 is 3. With the default lenient parsing, the parse rejects
                            // text it cannot read, such as a non-numeric year. The value is sent
                            // unpadded, e.g. "3/7/2024".
                            try {
                                dateFormat.parse(month_val + "/" + day_val + "/" + year_val);
                                changes.put(udDateName, month_val + "/" + day_val + "/" + year_val);

                            } catch (ParseException e) {
                                SupportLog.log("PARSE EXCEPTION: " + e.getMessage());
                                throw (new SubmittedItemsException("User Defined field #" + (i + 1) + " is not a valid date"));
                            }
                        }
                    }
                }
            }

			/*  IF CONDITIONS, sets values of checked boxes	*/
            if (isVisible(lockViews.chkReset)) {
                // Checkboxes go out as JSON booleans; a mismatch with the matching temp* baseline
                // marks the submit as a real change.
                changes.put("reset", lockViews.chkReset.isChecked());
                if (lockViews.chkReset.isChecked() != tempReset) changesMade = true;
            }

            if (isVisible(lockViews.chkEnableGen2)) {
                changes.put("enableGenTwo", lockViews.chkEnableGen2.isChecked());
                if (lockViews.chkEnableGen2.isChecked() != tempGen2) changesMade = true;
            }

            // Access codes are sent and compared as the selected item's text, while mode_delay
            // below uses the spinner position.
            if (isVisible(lockViews.accessCodeSpinner)) {
                changes.put("accessCode", lockViews.accessCodeSpinner.getSelectedItem().toString());
                if (!lockViews.accessCodeSpinner.getSelectedItem().toString().equals(tempAccessCode))
                    changesMade = true;
            }

            if (isVisible(lockViews.secondaryCodeSpinner)) {
                changes.put("secondaryAccessCode", lockViews.secondaryCodeSpinner.
                        getSelectedItem().toString());
                if (!lockViews.secondaryCodeSpinner.getSelectedItem().toString().
                        equals(tempSecondaryCode)) changesMade = true;
            }

            if (isVisible(lockViews.modeDelaySpinner)) {
                changes.put("mode_delay", lockViews.modeDelaySpinner.getSelectedItemPosition());
                if (lockViews.modeDelaySpinner.getSelectedItemPosition() != tempModeDelay)
                    changesMade = true;
            }

			/*	Tags (classes) that a lock belongs to	*/
            ViewGroup tagsCheckBoxes = (ViewGroup) findViewById(R.id.lock_tags_container);
            // The checked labels are sent as a JSON array, possibly empty, only while the
            // container is visible. Every child of lock_tags_container is cast to CheckBox.
            if (isVisible(tagsCheckBoxes)) {
                JSONArray tags = new JSONArray();
                int n = tagsCheckBoxes.getChildCount();
                for (int i = 0; i < n; ++i) {
                    CheckBox tag = (CheckBox) tagsCheckBoxes.getChildAt(i);
                    if (tag.isChecked()) {
                        tags.put(tag.getText());
                    }
                }
                changes.put("tags", tags);
            }

            // IF CONDITIONS END

            /* Alert popup ********************************************************************************************************************/
            if (prefs.getReminder() && changesMade) {
                // With the reminder on and a change detected, sending waits for the dialog's OK
                // button; dismissing the dialog any other way sends nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setView(getLayoutInflater().inflate(R.layout.sync_lock_alert, null))
                        .setNeutralButton(R.string.ok, (dialog, id) -> {
                            sendPhoto();
                            sendLockChanges(changes);
                            WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (changesMade) {
                // changed values
                sendPhoto();
                // Posted in this order: picture (if changed), lock changes, then CANCEL.
                sendLockChanges(changes);
                WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
            } else {

                // send the photo to the cloud
                sendPhoto();
                // send constraints
                sendLockChanges(changes);

                // return to the lock view if no changes were made
                AppEvent myEvent = new AppEvent(AppEventType.VIEW_LOCK);
                // Even without option changes the JSON and any new photo are still sent; the
                // difference is that the lock is reloaded with VIEW_LOCK instead of posting
                // CANCEL.
                myEvent.lockID = lockViews.lockIdView.getText().toString();
                WorkerThread.instance.postAppEvent(myEvent);
            }

        } catch (SubmittedItemsException | JSONException | NumberFormatException err) {
            // Validation, JSON and number-parsing failures all end here, before anything from this
            // submit has been posted. The lock is reloaded through VIEW_LOCK with the message in
            // lockErrorMsg.
            System.out.println(err.getMessage());
            AppEvent myEvent = new AppEvent(AppEventType.VIEW_LOCK);
            myEvent.lockErrorMsg = err.getMessage();
            myEvent.lockID = lockViews.lockIdView.getText().toString();
            WorkerThread.instance.postAppEvent(myEvent);
        }
    }

    private void sendLockChanges(JSONObject changes) {
        AppEvent cloudMessage = new AppEvent(AppEventType.SEND_LOCK_CHANGES);
        cloudMessage.changes = changes;
        // The lock ID is read from the on-screen ID view at send time and travels as lastLockID
        // alongside the JSON.
        cloudMessage.lastLockID = lockViews.lockIdView.getText().toString();
        WorkerThread.instance.postAppEvent(cloudMessage);
    }

    private void sendPhoto() {
        // Only if the photo view is currently visible
        if (isVisible(lockViews.lockPhotoView)) {
            // only send a picture if it's different than the one from the beginning
            Bitmap bitmap = ((BitmapDrawable) lockViews.lockPhotoView.getDrawable()).getBitmap();
            if (!bitmap.sameAs(lockViews.tempPhotoBitmap)) {
                AppEvent cloudMessage = new AppEvent(AppEventType.SEND_LOCK_PICTURE);
                cloudMessage.photo = bitmap;
                cloudMessage.lastLockID = lockViews.lockIdView.getText().toString();
                WorkerThread.instance.postAppEvent(cloudMessage);
            }
        }
    }

    // Cancel button	--> return to main
    public void onBtnCancel(View w) {
        // Leaves without posting anything, so edits on screen are dropped.
        photoTaken = false;
        startActivity(new Intent(LockViewActivity.this, MainActivity.class));
        finish();
    }

    // When Edit button is clicked, open camera and change image
    public void onChangePhoto(View v) {
        // Below API 23 the tap does nothing. Without camera permission it only requests it, and
        // onRequestPermissionsResult opens the camera once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraAccess();
            } else {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoTaken = true;
                startActivityForResult(cameraIntent, LockHelper.CAMERA_REQUEST);
            }
        }
    }

    // When the Get GPS button is clicked, automatically populate the latitude and longitude fields
    public void onGetLocation(View v) {
        // When locationCheckPhone reports location off, the user is offered the system location
        // settings. Nothing is filled on that tap, and onActivityResult does not handle the
        // settings result.
        if (!LockHelper.locationCheckPhone(LockViewActivity.this)) {
            new AlertDialog.Builder(LockViewActivity.this)
                    .setTitle(R.string.location_required)
                    .setMessage(R.string.turn_on_location)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, LockHelper.REQUEST_TURN_ON_LOCATION);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // canceled
                }
            }).create().show();
        } else {
            // The listener ignores updates. Requesting them keeps GPS active until this screen is
            // destroyed, while the fields are filled from a cached last-known fix.
            if (mlocListener == null)
                mlocListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                    }
                };

            // On API levels below 23 the fields are never filled. isLocationEnabled may request a
            // permission and return false, which ends this tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLocationEnabled()) {
                LocationManager mlocManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && ActivityCompat.checkSelfPermission(LockViewActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(LockViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Registers for GPS updates with no minimum time or distance; repeated taps
                    // reuse the same listener object, so the earlier registration is replaced.
                    mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
                    List<String> providers = mlocManager.getProviders(true);
                    Location bestLocation = null;
                    // Takes the first provider in getProviders order that has any last-known fix,
                    // not the newest or most accurate; if none has one, the fields keep their
                    // text.
                    for (String provider : providers) {
                        Location l = mlocManager.getLastKnownLocation(provider);
                        if (l != null) {
                            bestLocation = l;
                            break;
                        }
                    }
                    if (bestLocation != null) {
                        String latitude = String.valueOf(bestLocation.getLatitude());
                        String longitude = String.valueOf(bestLocation.getLongitude());
                        lockViews.lockLatitudeView.setText(latitude);
                        lockViews.lockLongitudeView.setText(longitude);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the GPS registration from onGetLocation; the listener exists only if Get GPS was
        // tapped and got past the location-off dialog.
        if (mlocListener != null)
            ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
    }

    // Function called when check boxes are clicked and reset needs to be checked/unchecked
    public void onResetClicked(View view) {
        lockViews.resetCheck();
    }

    // If activity is resumed, the logout timer cancels and starts again
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the logout countdown held by ReadyForLockActivity, so it counts from the moment
        // this screen returns; onUserInteraction below does the same on every touch or key.
        ReadyForLockActivity.logoutTimer.timer.cancel();
        ReadyForLockActivity.logoutTimer.timer.start();
    }

    // If user touches the screen the timer cancels and starts again
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        ReadyForLockActivity.logoutTimer.timer.cancel();
        ReadyForLockActivity.logoutTimer.timer.start();
    }

    // For Notification Pop-up
    public void onBtnNoReminder(View view) {
        // Looks up do_not_remind within the view passed in and stores the opposite of its state,
        // so a checked box turns the sync reminder off for later submits.
        CheckBox myDoNotRemind = view.findViewById(R.id.do_not_remind);
        KeyValuePrefs prefs = new KeyValuePrefs(this);
        prefs.setReminder(!myDoNotRemind.isChecked());
    }

    // check if double doesnt exceed max value
    private boolean validDoubleMaxLength(double maxVal, double num) {
        // Bounds are inclusive here and in the three helpers below: a value or length equal to the
        // limit passes, so max 10 accepts 10 and min 3 accepts a length of 3.
        if (num <= maxVal) return true;
        else return false;
    }

    // check if double greater than double min
    private boolean validDoubleMinLength(double minVal, double num) {
        if (num >= minVal) return true;
        else return false;
    }

    // check that the value doesn't exceed the max
    private boolean validMaxLength(int maxLength, int textLength) {
        if (textLength <= maxLength) return true;
        else return false;
    }

    // min length must be larger than min
    private boolean validMinLength(int minLength, int textLength) {
        if (textLength >= minLength) return true;
        else return false;
    }

    // Desc: Custom exception class that notifies the user when info was not submitted properly in
    //       information table methods
    // Input:
    //      1.) String -  message to describe error
    public static class SubmittedItemsException extends Exception {
        public SubmittedItemsException(String message) {
            super(message);
        }
    }
}
