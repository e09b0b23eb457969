/*
 * Fills a lock detail screen from a JSON string and provides two small helpers: a check of the
 * phone's location setting and an inactivity logout timer. LockViews looks up the screen's widgets
 * once, then setLockViews reads JSON keys named by each widget's tag. It fills the widgets whose
 * keys are present, hides those whose keys are absent, and builds editors for user-defined fields
 * on the fly. Loaded values are copied into LockViewActivity's static temp fields and the static
 * subsystemId. The timer, once started, ends admin mode and posts a LOG_OUT event after thirty
 * minutes.
 */
package com.dormerex.cyberlink;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.dormerex.cyberlink.logic.AppEvent;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.SupportLog;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LockHelper {
    /**
     * JSON key names. The first four are compared with widget tags in setLockViews, and the others
     * name the access code, tag and user-defined sections of the lock JSON.
     */
    public static final String latitude = "latitude";
    public static final String longitude = "longitude";
    public static final String keyList = "keyList";
    public static final String accessCode = "accessCodeList";
    public static final String lockTags = "tags";
    public static final String userDefined = "userDefined";
    public static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 1;
    public static final int REQUEST_TURN_ON_LOCATION = 2;
    public static final int CAMERA_REQUEST = 1888;
    public static final int MY_CAMERA_PERMISSION_CODE = 100;
    /**
     * Shared by every LockViews instance. It is overwritten only when the JSON carries
     * subsystemID, so otherwise it keeps the value from an earlier lock.
     */
    public static int subsystemId = 0;
    /**
     * Holds one lock screen's widgets plus values cached across repeated calls to setLockViews.
     * Each widget's tag doubles as the JSON key it displays.
     */
    public static class LockViews {
        public TextView lockIdView;
        public TextView lockNameView;
        public TextView lockSubCodeView;
        public TextView lockLostKeyView;
        public TextView lockLatitudeView;
        public TextView lockLongitudeView;
        public ImageView lockPhotoView;
        /**
         * The six plain text views, in the order setLockViews walks them.
         */
        public ArrayList<TextView> textViewArray = new ArrayList<>();
        /**
         * One "udN:value" entry per user-defined field, for example "ud3:INTEGER", added as each
         * field is built. The two constraint lists below use the same form.
         */
        public ArrayList<String> udTypeArray = new ArrayList<>();
        public ArrayList<String> udConstraintMin = new ArrayList<>();
        public ArrayList<String> udConstraintMax = new ArrayList<>();
        public Spinner modeDelaySpinner;
        public Spinner accessCodeSpinner;
        public Spinner secondaryCodeSpinner;
        public CheckBox chkEnableGen2;
        public CheckBox chkReset;
        /**
         * Null means not yet loaded. Once set, these override the JSON on later calls, so a
         * location changed on screen survives a redraw.
         */
        public String tempLatitude = null;
        public String tempLongitude = null;
        /**
         * Either the decoded stored photo or the bitmap already shown in the photo view.
         */
        public Bitmap tempPhotoBitmap;

        public LockViews(View view_lock) {
            lockIdView = (TextView) view_lock.findViewById(R.id.lock_id_value);
            lockNameView = (TextView) view_lock.findViewById(R.id.lock_name_value);
            lockSubCodeView = (TextView) view_lock.findViewById(R.id.lock_subCode_value);
            lockLostKeyView = (TextView) view_lock.findViewById(R.id.lock_disable_list);
            lockLatitudeView = (TextView) view_lock.findViewById(R.id.lock_latitude_value);
            lockLongitudeView = (TextView) view_lock.findViewById(R.id.lock_longitude_value);
            lockPhotoView = (ImageView) view_lock.findViewById(R.id.lock_photo);
            modeDelaySpinner = (Spinner) view_lock.findViewById(R.id.lock_mode_delay_value);
            accessCodeSpinner = (Spinner) view_lock.findViewById(R.id.lock_accessCode_value);
            secondaryCodeSpinner = (Spinner) view_lock.findViewById(R.id.lock_secondary_value);
            chkEnableGen2 = (CheckBox) view_lock.findViewById(R.id.checkBoxGenTwo);
            chkReset = (CheckBox) view_lock.findViewById(R.id.checkBoxReset);
            // Only these six views go through the generic tag-driven loop. Spinners, check boxes
            // and the photo are handled separately.
            textViewArray.add(lockIdView);
            textViewArray.add(lockNameView);
            textViewArray.add(lockSubCodeView);
            textViewArray.add(lockLostKeyView);
            textViewArray.add(lockLatitudeView);
            textViewArray.add(lockLongitudeView);
        }

        public void setLockViews(Context context, View view_lock, String jsonStr) {
            LinearLayout lockView = view_lock.findViewById(R.id.lock_full_display);
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // While a photo has just been taken, the whole refresh is skipped, so widgets keep
                // their current contents and the new photo is not overwritten.
                if (!LockViewActivity.photoTaken) {
                    if (jsonObject.has("subsystemID")) {
                        subsystemId = jsonObject.getInt("subsystemID");
                    }

                    // Stays empty when the JSON has no access code list. setAccessCodes then fails
                    // on its lookup and logs instead of filling the spinner.
                    JSONObject tempObj = new JSONObject();
                    if (jsonObject.has(accessCode)) {
                        tempObj = jsonObject.getJSONObject(accessCode);
                    }
                    for (TextView textView : textViewArray) {
                        String tagStr = textView.getTag().toString();
                        // A view that is already hidden is treated like a missing key, so it stays
                        // hidden on later calls.
                        if (jsonObject.has(tagStr) && textView.getVisibility() == View.VISIBLE) {
                            if (tagStr.equals(keyList) || tagStr.equals(lockTags)) {
                                setListViews(jsonObject, textView, view_lock);
                            } else if (tagStr.equals(latitude)) {
                                // The cached coordinate wins after the first load. For example, a
                                // latitude already stored in tempLatitude is shown even if the
                                // JSON now carries a different one.
                                if (tempLatitude == null) {
                                    tempLatitude = jsonObject.getString(tagStr);
                                    textView.setText(tempLatitude);
                                } else {
                                    textView.setText(tempLatitude);
                                }
                            } else if (tagStr.equals(longitude)) {
                                if (tempLongitude == null) {
                                    tempLongitude = jsonObject.getString(tagStr);
                                    textView.setText(tempLongitude);
                                } else {
                                    textView.setText(tempLongitude);
                                }
                            } else {
                                textView.setText(jsonObject.getString(tagStr));
                            }
                        } else {
                            // Without a latitude, the location section's title and its photo
                            // button are hidden too.
                            if (tagStr.equals(latitude)) {
                                TextView location_title = view_lock.findViewById(R.id.lock_location_title);
                                location_title.setVisibility(View.GONE);
                                ImageView location_photo = view_lock.findViewById(R.id.lock_photo_location);
                                location_photo.setVisibility(View.GONE);
                            }
                            // The view with the same tag under lock_full_display is hidden
                            // together with the text view, so a label and its value disappear as a
                            // pair.
                            View taggedView = lockView.findViewWithTag(tagStr);
                            taggedView.setVisibility(View.GONE);
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //Add reset check box
                    if (jsonObject.has(chkReset.getTag().toString())) {
                        // The value must be a JSON boolean. The cast fails for a string such as
                        // "true", and that ClassCastException is not caught here.
                        boolean value = (Boolean) jsonObject.get(chkReset.getTag().toString());
                        chkReset.setChecked(value);
                        // The loaded state is mirrored into LockViewActivity so it can later be
                        // compared with or restored from the on-screen state.
                        LockViewActivity.tempReset = value;
                    } else {
                        chkReset.setVisibility(View.GONE);
                    }

                    //Add GenTwo check box
                    if (jsonObject.has(chkEnableGen2.getTag().toString())) {
                        boolean value = (Boolean) jsonObject.get(chkEnableGen2.getTag().toString());
                        chkEnableGen2.setChecked(value);
                        LockViewActivity.tempGen2 = value;
                    } else {
                        chkEnableGen2.setVisibility(View.GONE);
                    }

                    //Set photo
                    if (jsonObject.has(lockPhotoView.getTag().toString())) {
                        String base64Image = jsonObject.getString(lockPhotoView.getTag().toString());
                        // The marker "no_picture" keeps whatever drawable the view already shows
                        // and captures its bitmap instead of decoding anything.
                        if (!base64Image.equals("no_picture")) {
                            byte[] imageAsBytes = Base64.getDecoder().decode(base64Image);
                            tempPhotoBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                            lockPhotoView.setImageBitmap(tempPhotoBitmap);
                        } else {
                            tempPhotoBitmap = ((BitmapDrawable)lockPhotoView.getDrawable()).getBitmap();
                        }
                    } else {
                        lockPhotoView.setVisibility(View.GONE);
                    }

                    //Set UD to editText
                    ArrayList<String> udList = new ArrayList<>();
                    // Only the keys ud1 to ud10 are read, in that order. Any other key inside
                    // userDefined is ignored.
                    for (int i = 1; i <= 10; i++ ) {
                        udList.add("ud" + i);
                    }

                    // An empty userDefined object is treated the same as a missing one: the whole
                    // user-defined card is hidden.
                    if (jsonObject.has(userDefined) && jsonObject.getJSONObject(userDefined).length() != 0) {
                        JSONObject temp = jsonObject.getJSONObject(userDefined);
                        LinearLayout userStatus = (LinearLayout) lockView.findViewById(R.id.lock_ud_titles);
                        // Clearing both columns keeps a repeated call from adding duplicate rows.
                        // The titles and values columns stay parallel, with one child per field in
                        // each.
                        userStatus.removeAllViews();
                        LinearLayout userValue = (LinearLayout) lockView.findViewById(R.id.lock_ud_values);
                        userValue.removeAllViews();
                        for (String str : udList) {
                            if (temp.has(str)) {
                                JSONObject data = temp.getJSONObject(str);
                                // The first key the iterator yields is taken as the field's
                                // display name, and that key's value is the field's current value.
                                // The other keys hold metadata such as dataType.
                                String udName = data.keys().next();

                                TextView textView = new TextView(context);
                                textView.setText(udName);

                                Resources r = context.getResources();
                                // Converts dp to pixels with rounding. At density 2.0, 15 dp gives
                                // 15*2+0.5 = 30.5, which truncates to 30 px, and 12 dp gives 24
                                // px.
                                int px15 = (int) (15 * r.getDisplayMetrics().density + 0.5f);
                                int px12 = (int) (12 * r.getDisplayMetrics().density + 0.5f);
                                textView.setPadding(0, px12, 0, px15);
                                userStatus.addView(textView);

                                String dataType = data.getString("dataType");
                                udTypeArray.add(str + ":" + dataType);

                                String udConstraint_max_str = data.getString("constraint_max_str");
                                udConstraintMax.add(str + ":" + udConstraint_max_str);

                                String udConstraint_min_str = data.getString("constraint_min_str");
                                udConstraintMin.add(str + ":" + udConstraint_min_str);

                                switch (dataType) {
                                    case "INTEGER":
                                    case "INTEGER_MT":
                                        EditText edt_int = new EditText(context);
                                        // Each editor is tagged with its udN key so it matches its
                                        // entries in udTypeArray and the constraint lists.
                                        edt_int.setTag(str);
                                        edt_int.setText(data.getString(udName));
                                        edt_int.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        userValue.addView(edt_int);
                                        break;
                                    case "DOUBLE":
                                    case "DOUBLE_MT":
                                        EditText edt_double = new EditText(context);
                                        edt_double.setTag(str);
                                        edt_double.setText(data.getString(udName));
                                        edt_double.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                                        userValue.addView(edt_double);
                                        break;
                                    case "SELECT":
                                        // A SELECT field takes its choices from the info table
                                        // whose id equals info_table_id. The mode decides between
                                        // a single-choice spinner and a list of check boxes.
                                        String table_id = data.getString("info_table_id");
                                        String table_mode = data.getString("info_table_mode");
                                        String selected_data = (String) data.get(udName);
                                        JSONObject info_tables;
                                        JSONObject info_table = new JSONObject();
                                        String list;
                                        ArrayList<String> info_list = new ArrayList<>();
                                        int position_none = 0;
                                        int position_default = 0;
                                        try {
                                            info_tables = jsonObject.getJSONObject("info_tables");
                                            Iterator<String> iterator = info_tables.keys();
                                            String key;
                                            // Walks the keys of info_tables until it finds the one
                                            // equal to table_id. If none matches, info_table stays
                                            // an empty object and the list stays empty.
                                            while (iterator.hasNext()) {
                                                key = iterator.next();
                                                if (table_id.equals(key)) {
                                                    info_table = info_tables.getJSONObject(key);
                                                    break;
                                                }
                                            }
                                            if (info_table != null) {
                                                Iterator<String> iterator_table = info_table.keys();
                                                while (iterator_table.hasNext()) {
                                                    key = iterator_table.next();
                                                    list = info_table.getString(key);
                                                    // Every "null," substring is removed from each entry
                                                    // before it is shown or compared.
                                                    list = list.replace("null,", "");
                                                    info_list.add(list);
                                                    // Records the index of the entry equal to the stored
                                                    // value. With entries A, B, C and value B,
                                                    // position_default ends as 1. If several entries
                                                    // match, the last one wins; if none matches, it
                                                    // stays 0.
                                                    if (selected_data.equals(list))
                                                        position_default = position_none;
                                                    position_none++;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // A JSON error while reading the table is only logged.
                                            // The widget below is still built from whatever
                                            // entries were gathered.
                                            SupportLog.log(e.getMessage());
                                        }
                                        final Spinner spinner_table = new Spinner(context);
                                        // The tag combines the field key with a marker, for
                                        // example "ud4 , info_table_selector".
                                        spinner_table.setTag(str + " , info_table_selector");
                                        spinner_table.setPadding(0, px15, 0, px12);
                                        switch (table_mode) {
                                            case "M1":
                                                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.small_spinner, info_list);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                spinner_table.setAdapter(adapter);
                                                spinner_table.setSelection(position_default);
                                                userValue.addView(spinner_table);
                                                break;
                                            case "M0_1":
                                                // Inserting "None" at index 0 shifts every real
                                                // entry by one. A stored "(None)" selects index 0,
                                                // and stored value B in A, B, C selects 1+1 = 2.
                                                info_list.add(0, "None");
                                                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(context, R.layout.small_spinner, info_list);
                                                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                spinner_table.setAdapter(adapter2);
                                                int position = 0;
                                                if (!selected_data.equals("(None)"))
                                                    position = position_default + 1;
                                                spinner_table.setSelection(position);
                                                userValue.addView(spinner_table);
                                                break;
                                            case "M1_N":
                                            case "M0_N":
                                                NestedScrollView scrollView = new NestedScrollView(context);
                                                // A fixed 47 dp window, so a long list scrolls
                                                // inside the card instead of stretching it.
                                                scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (47 * r.getDisplayMetrics().density + 0.5f)));
                                                scrollView.setTag(str + " , " + table_mode);
                                                LinearLayout linearLayout = new LinearLayout(context);
                                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                                for (String item : info_list) {
                                                    CheckBox checkBox = new CheckBox(context);
                                                    checkBox.setText(item);
                                                    // This is a substring test, so an item "A" is also
                                                    // checked when the stored value only contains "AB".
                                                    if (selected_data.contains(item))
                                                        checkBox.setChecked(true);
                                                    linearLayout.addView(checkBox);
                                                }
                                                scrollView.addView(linearLayout);
                                                userValue.addView(scrollView);
                                                break;
                                        }
                                        break;
                                    case "YES_NO":
                                        final Spinner spinner_yes_no = new Spinner(context);
                                        spinner_yes_no.setTag(str);
                                        spinner_yes_no.setPadding(0, px12, 0, px15);
                                        ArrayList<String> yes_no = new ArrayList<>();
                                        yes_no.add("No");
                                        yes_no.add("Yes");
                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.small_spinner, yes_no);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinner_yes_no.setAdapter(adapter);
                                        // The stored string is the index into No/Yes: an empty
                                        // string or "0" shows No, and "1" shows Yes. Any other
                                        // text must still parse as an integer.
                                        if (((String) data.get(udName)).equals(""))
                                            spinner_yes_no.setSelection(0);
                                        else
                                            spinner_yes_no.setSelection(Integer.parseInt((String) data.get(udName)));
                                        userValue.addView(spinner_yes_no);
                                        break;
                                    case "TRUE_FALSE":
                                        final Spinner spinner_true_false = new Spinner(context);
                                        spinner_true_false.setTag(str);
                                        spinner_true_false.setPadding(0, px15, 0, px12);
                                        ArrayList<String> true_false = new ArrayList<>();
                                        true_false.add("False");
                                        true_false.add("True");
                                        adapter = new ArrayAdapter<>(context, R.layout.small_spinner, true_false);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinner_true_false.setAdapter(adapter);
                                        // Uses the same index rule as YES_NO: an empty string or
                                        // "0" shows False, and "1" shows True.
                                        if (((String) data.get(udName)).equals(""))
                                            spinner_true_false.setSelection(0);
                                        else
                                            spinner_true_false.setSelection(Integer.parseInt((String) data.get(udName)));
                                        userValue.addView(spinner_true_false);
                                        break;
                                    case "DATE":
                                    case "DATE_MT":
                                        LinearLayout linearLayout = new LinearLayout(context);
                                        // Only the row carries the udN tag. The day and month
                                        // spinners and the year field inside it are untagged and
                                        // are told apart by their position in the row.
                                        linearLayout.setTag(str);
                                        linearLayout.setPadding(0, 1, 0, 0);
                                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                        String value = data.getString(udName);
                                        String[] values;
                                        int day = 0;
                                        int month = 0;
                                        int year = 0;
                                        if (!value.equals("")) {
                                            // The value is split at "-" into year, month and day,
                                            // in that order. Each number is used directly as a
                                            // position or text. An empty value leaves all three at
                                            // 0, so the year field shows "0".
                                            values = value.split("-");
                                            day = Integer.parseInt(values[2]);
                                            month = Integer.parseInt(values[1]);
                                            year = Integer.parseInt(values[0]);
                                        }
                                        Spinner spinner_day = new Spinner(context);
                                        ArrayAdapter<CharSequence> day_adapter = ArrayAdapter.createFromResource(context, R.array.date_day, R.layout.small_spinner);
                                        day_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinner_day.setAdapter(day_adapter);
                                        spinner_day.setSelection(day);
                                        linearLayout.addView(spinner_day);

                                        Spinner spinner_month = new Spinner(context);
                                        ArrayAdapter<CharSequence> month_adapter = ArrayAdapter.createFromResource(context, R.array.date_month, R.layout.small_spinner);
                                        month_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spinner_month.setAdapter(month_adapter);
                                        spinner_month.setSelection(month);
                                        linearLayout.addView(spinner_month);

                                        EditText edt_year = new EditText(context);
                                        edt_year.setText(String.valueOf(year));
                                        edt_year.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        linearLayout.addView(edt_year);
                                        userValue.addView(linearLayout);
                                        break;
                                    default:
                                        EditText edt_txt = new EditText(context);
                                        edt_txt.setTag(str);
                                        // Any other data type gets a plain text field. The cast
                                        // requires the stored value to be a JSON string.
                                        edt_txt.setText((String) data.get(udName));
                                        userValue.addView(edt_txt);
                                        break;
                                }
                            }
                        }
                    } else {
                        // Hides the user-defined card when the JSON has no userDefined key or an
                        // empty one.
                        View view_list_card = view_lock.findViewById(R.id.lock_card_user_defined);
                        view_list_card.setVisibility(View.GONE);
                    }

                    //Set options and preselected value
                    if (jsonObject.has(modeDelaySpinner.getTag().toString())) {
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.lock_mode_delay_array, R.layout.small_spinner);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        modeDelaySpinner.setAdapter(adapter);
                        String value = jsonObject.getString(modeDelaySpinner.getTag().toString());
                        // The stored number is used directly as the spinner position in
                        // lock_mode_delay_array and is mirrored into LockViewActivity.
                        modeDelaySpinner.setSelection(Integer.parseInt(value));
                        LockViewActivity.tempModeDelay = Integer.parseInt(value);
                    } else {
                        // Hides both the labelled row found by the spinner's tag and the spinner
                        // itself.
                        View view_list_spinner = lockView.findViewWithTag(modeDelaySpinner.getTag());
                        view_list_spinner.setVisibility(View.GONE);
                        modeDelaySpinner.setVisibility(View.GONE);
                    }

                    if (jsonObject.has(accessCodeSpinner.getTag().toString())) {
                        // Both spinners draw from the same access code list. Only the flag
                        // differs, and it controls where a "None" choice appears.
                        setAccessCodes(jsonObject, tempObj, accessCodeSpinner, false, context);
                    } else {
                        View view_list_spinner = lockView.findViewWithTag(accessCodeSpinner.getTag());
                        view_list_spinner.setVisibility(View.GONE);
                        accessCodeSpinner.setVisibility(View.GONE);
                    }

                    if (jsonObject.has(secondaryCodeSpinner.getTag().toString())) {
                        setAccessCodes(jsonObject, tempObj, secondaryCodeSpinner, true, context);
                    } else {
                        View view_list_spinner = lockView.findViewWithTag(secondaryCodeSpinner.getTag());
                        view_list_spinner.setVisibility(View.GONE);
                        secondaryCodeSpinner.setVisibility(View.GONE);
                    }

                    //Set Tags
                    if (jsonObject.has(lockTags) && jsonObject.getString(lockTags).contains(":")) {
                        String tags = jsonObject.getString(lockTags);
                        tags = tags.replace("\"", "");
                        // Drops the first and last characters and splits at commas. For example,
                        // {"a":1,"b":2} loses its quotes to become {a:1,b:2}, giving a:1 and b:2,
                        // which are labelled a and b.
                        String tags_array[] = tags.substring(1, tags.length()-1).split(",");
                        String selected_tags = jsonObject.getString("selectedTags");
                        selected_tags = selected_tags.replace("\"", "");
                        // From here this local layout hides the constant of the same name, so the
                        // constant cannot be reached by its bare name in the rest of the block.
                        LinearLayout lockTags = view_lock.findViewById(R.id.lock_tags_container);
                        lockTags.removeAllViews();
                        for (String tag : tags_array) {
                            CheckBox checkBox = new CheckBox(context);
                            checkBox.setText(tag.split(":")[0]);
                            // A tag is checked when the whole name:value text occurs anywhere in
                            // the selectedTags string.
                            if (selected_tags.contains(tag)) {
                                checkBox.setChecked(true);
                            }
                            lockTags.addView(checkBox);
                        }
                    } else {
                        View view_list_card = view_lock.findViewById(R.id.lock_card_tags);
                        view_list_card.setVisibility(View.GONE);
                    }
                    // Runs last so the enabled states reflect the reset flag just loaded.
                    resetCheck();
                }

            } catch (JSONException e) {
                // A JSON error stops the refresh where it occurred. Widgets filled before that
                // point keep their new contents.
                System.out.println(e.getMessage());
            }
        }

        /**
         * Lists the keys of the JSON object named by the text view's tag, one per line. The values
         * are not shown.
         */
        public void setListViews(JSONObject jsonObject, TextView textView, View view) {
            try {
                Iterator<String> iterator = (jsonObject.getJSONObject(textView.getTag().toString())).keys();
                StringBuilder builder = new StringBuilder();
                if (!iterator.hasNext()) {
                    // When the object is empty, the lock_card_disable card is hidden, whichever
                    // tagged view was passed in.
                    View card = view.findViewById(R.id.lock_card_disable);
                    card.setVisibility(View.GONE);
                } else {
                    while (iterator.hasNext()) {
                        builder.append(iterator.next());
                        builder.append("\n");
                    }
                    textView.setText(builder);
                }
            } catch (JSONException e) {
                System.out.println(e.getMessage());
            }
        }

        /**
         * Fills an access code spinner so that position 0 is the lock's current code, letting the
         * spinner's default selection show it. The JSON value under the spinner's tag is a key
         * into tempObj, and "0" means no code is set.
         */
        public void setAccessCodes(JSONObject jsonObject, JSONObject tempObj, Spinner spinner, boolean isSecondary, Context context) {
            ArrayList<String> access_code_list = new ArrayList<>();
            try {
                String tag = spinner.getTag().toString();
                String value = jsonObject.getString(tag);
                if (!value.equals("0")) {
                    // Example: with tempObj {"1":"A","2":"B"} and value "2", the list starts with
                    // B. A key missing from tempObj throws, and the spinner is left without an
                    // adapter.
                    String selected = tempObj.getString(value); // Move selected to beginning of list
                    access_code_list.add(selected);
                    if (tag.equals("secondaryAccessCode"))
                        LockViewActivity.tempSecondaryCode = selected;
                    else
                        LockViewActivity.tempAccessCode = selected;
                } else {
                    // For the primary spinner, "0" adds nothing here, so the first remaining code
                    // in iteration order becomes position 0.
                    if (tag.equals("secondaryAccessCode")) {
                        access_code_list.add("None");
                        LockViewActivity.tempSecondaryCode = "None";
                    }
                }

                // Adds every other code in the order the keys are iterated, skipping the current
                // one so it is not listed twice.
                Iterator<String> iterator = tempObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!key.equals(value)) {
                        access_code_list.add(tempObj.getString(key));
                    }
                }
                // For the secondary spinner, None goes last when a code is set. The example above
                // then gives B, A, None, while value "0" gives None, A, B.
                if (isSecondary && !value.equals("0")) {
                    access_code_list.add("None");
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.small_spinner, access_code_list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            } catch (JSONException e) {
                System.out.println(e.getMessage());
            }
        }

        /**
         * A checked reset box clears the Gen2 box and disables it along with all three spinners.
         * Unchecking enables them again but does not restore the Gen2 tick.
         */
        public void resetCheck() {
            boolean tempReset = chkReset.isChecked();
            if (tempReset) {
                chkEnableGen2.setChecked(false);
            }

            setEnableDisable(chkEnableGen2, tempReset);
            setEnableDisable(accessCodeSpinner, tempReset);
            setEnableDisable(secondaryCodeSpinner, tempReset);
            setEnableDisable(modeDelaySpinner, tempReset);
        }

        public void setEnableDisable(View view, boolean tempReset) {
            view.setEnabled(!tempReset);
        }

    }

    /**
     * Returns true when location is switched on. From KitKat on it reads LOCATION_MODE, where 0
     * means off, and a missing setting counts as off. On older versions, any non-empty list of
     * allowed providers counts as on.
     */
    public static boolean locationCheckPhone(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != 0;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return !TextUtils.isEmpty(locationProviders);
    }

    public static class LogoutUserTimer {
        /**
         * 1,800,000 ms = 30 × 60 × 1000.
         */
        int MAX_TIME = 1800000; // 30 min

        public CountDownTimer timer;

        LogoutUserTimer(KeyValuePrefs prefs) {
            // Building the timer does not start it. The countdown only runs after timer.start(),
            // and onTick fires each second with nothing to do.
            timer = new CountDownTimer(MAX_TIME, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //Nothing to do here
                }
                @Override
                public void onFinish() {
                    // When the countdown finishes, admin mode is switched off, the request screen
                    // is flagged to show as if for the first time, and a LOG_OUT event is handed
                    // to the worker thread.
                    prefs.setAdminMode(false);
                    RequestModeActivity.firstDisplay = true;
                    AppEvent appEvent = new AppEvent(AppEventType.LOG_OUT);
                    WorkerThread.instance.postAppEvent(appEvent);
                }
            };
        }
    }
}
