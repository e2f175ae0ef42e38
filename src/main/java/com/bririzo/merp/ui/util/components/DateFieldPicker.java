/*
 * Shows a date or date-time value as button text and lets the user change it through the platform
 * date and time picker dialogs. setDefinition must run after inflation and before any pick or
 * setDateTime call, because it picks the format that parsing, formatting and the analytics labels
 * rely on. The chosen value lives in mCalendar; every change, from a dialog, the clear view or
 * setDateTime, goes through notifyModelChanged. That method refreshes the button text and
 * mPickerValue and may call the DatePickedListener. Callers read the value back through
 * getPickerValue or the listener.
 */
package com.bririzo.merp.ui.util.components;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ValueHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFieldPicker extends LinearLayout implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ModifiersSupport {

    private TextView mLabel;
    private View mClearDate;
    private Button mPickDateBtn;

    private ErpField mDefinition;
    private Calendar mCalendar;

    private TimeZone mUserTimeZone;
    private SimpleDateFormat mDateFormat;
    /**
     * Boolean false stands for "no date"; otherwise this holds the calendar formatted with
     * mDateFormat as a String.
     */
    private Object mPickerValue = Boolean.valueOf(false);
    private DatePickedListener mListener;

    private View mUnderlineView;
    private boolean mRequired;

    public DateFieldPicker(Context context) {
        super(context);
    }

    public DateFieldPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateFieldPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mClearDate.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mPickDateBtn.setEnabled(enabled);
        mLabel.setEnabled(enabled);
    }

    public void setDefinition(ErpField definition) {
        mDefinition = definition;
        definitionChanged();
    }

    /**
     * Any field type other than DATE or DATE_TIME is rejected with an exception. Each picker works
     * on its own clone of the shared ValueHelper format, since SimpleDateFormat keeps mutable
     * state while parsing and formatting.
     */
    private void definitionChanged() {
        setRequired(mDefinition.isRequired());
        // determine if this is date or datetime
        ErpFieldType fType = mDefinition.getFieldType();
        if(fType != ErpFieldType.DATE && fType != ErpFieldType.DATE_TIME)
            throw new IllegalStateException("Illegal searchField type provided: " + fType);

        if (fType == ErpFieldType.DATE) {
            mDateFormat = (SimpleDateFormat) ValueHelper.ERP_SHORT_DATE_FORMAT.clone();
        } else {
            mDateFormat = (SimpleDateFormat) ValueHelper.ERP_FULL_DATE_FORMAT.clone();
        }
    }

    public TextView getLabel() {
        return mLabel;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Read once at inflation; every calendar created from a pick or a parsed string uses this
        // zone.
        mUserTimeZone = ErpService.getInstance().getSession().getTimeZone();
        mLabel = (TextView) findViewById(R.id.edit_label);
        mPickDateBtn = (Button) findViewById(R.id.edit_pick_date);
        mClearDate = findViewById(R.id.edit_clear_date);
        mUnderlineView = findViewById(R.id.underline);

        // The underline view is left out of this check because it is optional; setRequiredModifier
        // tests it for null.
        if(mLabel == null || mPickDateBtn == null || mClearDate == null)
            throw new IllegalStateException("One of required fields not found. (edit_label, edit_pick_date, edit_clear_date)");

        mPickDateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTimeClicked();
            }
        });

        mClearDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing reports Boolean false to the listener through notifyModelChanged.
                mCalendar = null;
                notifyModelChanged();
            }
        });

        setRequired(false);
    }

    private void pickDateTimeClicked() {
        // Only DATE_TIME and DATE are handled, matching the types definitionChanged accepts;
        // mDefinition must already be set when the button is clicked.
        switch (mDefinition.getFieldType()) {
            case DATE_TIME:
                showDateTimeChooser();
                break;
            case DATE:
                showDatePicker();
                break;
        }
    }

    /**
     * Date and time are picked separately: each button opens its own dialog, and each dialog's
     * result updates mCalendar and notifies on its own.
     */
    private void showDateTimeChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(null);
        builder.setMessage(null);

        builder.setNeutralButton(R.string.dialog_pick_date, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDatePicker();
            }
        });
        builder.setPositiveButton(R.string.dialog_pick_time, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTimePicker();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showDatePicker() {
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "Pick date (" + mDateFormat.toPattern() + ")");

        // The dialog starts at the current value, or at the present moment when nothing is set.
        Calendar calendar = mCalendar == null ? Calendar.getInstance() : mCalendar;
        int initialYear = calendar.get(Calendar.YEAR);
        int initialMonth = calendar.get(Calendar.MONTH);
        int initialDay = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dateDialog = new DatePickerDialog(getContext(), this, initialYear, initialMonth, initialDay);
        dateDialog.show();
    }

    private void showTimePicker() {
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "Pick time (" + mDateFormat.toPattern() + ")");

        Calendar calendar = mCalendar == null ? Calendar.getInstance() : mCalendar;
        int initialHour = calendar.get(Calendar.HOUR_OF_DAY);
        int initialMinute = calendar.get(Calendar.MINUTE);
        // The final true asks for a 24-hour clock.
        TimePickerDialog timeDialog = new TimePickerDialog(getContext(), this, initialHour, initialMinute, true);
        timeDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // With no value yet, a calendar is created for the present moment in the user's zone, so
        // fields the dialog does not set keep today's values; picking only a date, for example,
        // keeps the current hour and minute.
        if (mCalendar == null)
            mCalendar = Calendar.getInstance(mUserTimeZone);
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, monthOfYear);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        notifyModelChanged();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (mCalendar == null)
            mCalendar = Calendar.getInstance(mUserTimeZone);
        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCalendar.set(Calendar.MINUTE, minute);
        notifyModelChanged();
    }

    /**
     * Null or any Boolean clears the value, and a String is parsed with mDateFormat. A string that
     * fails to parse also clears the value. A value of any other type leaves the calendar
     * unchanged but still refreshes the display.
     */
    public void setDateTime(Object value, boolean notify) {
        if(value != null && !(value instanceof Boolean)) {
            if (value instanceof String) {
                mCalendar = Calendar.getInstance(mUserTimeZone);
                try {
                    Date date = mDateFormat.parse((String)value);
                    mCalendar.setTime(date);
                } catch (ParseException e) {
                    mCalendar = null; // bad data
                    Log.d("mERP", "Failed to parse date object: " + value);
                }
            }
        } else {
            mCalendar = null;
        }
        // The notify flag decides whether the listener is called; the display is refreshed either
        // way.
        notifyModelChanged(notify);
    }

    public Object getPickerValue() {
        return mPickerValue;
    }

    private void notifyModelChanged() {
        notifyModelChanged(true);
    }

    /**
     * With no calendar, the button shows the empty string resource and the value becomes false.
     * Otherwise the value is formatted, translated for display, and passed to the listener only
     * when internal is true and a listener is set.
     */
    private void notifyModelChanged(boolean internal) {
        if(mCalendar == null) {
            mPickDateBtn.setText(getContext().getString(R.string.empty));
            mPickerValue = Boolean.valueOf(false);
        } else {
            long timeMillis = mCalendar.getTimeInMillis();
            mPickerValue = mDateFormat.format(timeMillis);

            String translatedText = ValueHelper.dataToString(ValueHelper.applyDateTimeTranslation(getContext(), mPickerValue, mDefinition.getFieldType()));

            if (mDefinition.getFieldType() == ErpFieldType.DATE_TIME) {
                // The last two characters of the translated text are replaced by "00"; for
                // example, a text ending in "12:34:56" is shown ending in "12:34:00".
                String hideSec = translatedText.substring(0, translatedText.length() - 2);
                mPickDateBtn.setText(hideSec + "00");
            } else {
                mPickDateBtn.setText(translatedText);
            }
        }

        if(internal && mListener != null) {
            mListener.datePicked(this, mPickerValue);
        }
    }

    public void setListener(DatePickedListener listener) {
        mListener = listener;
    }

    @Override
    public void setRequiredModifier(boolean required) {
        // Only a true value changes the underline colour, and only when the layout provides an
        // underline view.
        mRequired = required;
        if(required && mUnderlineView != null)
            mUnderlineView.setBackgroundColor(getResources().getColor(R.color.required_edit_field_underline));
    }

    private void setRequired(boolean required) {
    }

    @Override
    public void setReadOnlyModifier(boolean readOnly) {

    }

    @Override
    public void setVisibilityModifier(boolean visible) {

    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Receives the picker and its value: Boolean false when cleared, otherwise the formatted date
     * String.
     */
    public interface DatePickedListener {
        void datePicked(DateFieldPicker picker, Object value);
    }
}
