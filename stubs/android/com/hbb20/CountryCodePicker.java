/*
 * Stand-in for com.hbb20:ccp, whose served build is androidx-based and whose resources Debian's
 * aapt rejects beside support library 28: shows the chosen country's calling code and hands the
 * number's validity and its +form to libphonenumber. Only what the app calls.
 */
package com.hbb20;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Only text of the name code and calling code, without ccp's flag or tap-to-choose country dialog.
 */
public class CountryCodePicker extends TextView {
    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private String nameCode = "US";
    private boolean showNameCode = true;
    private EditText carrierNumberEditText;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        showCountry();
    }

    public void setTypeFace(Typeface typeface) {
        setTypeface(typeface);
    }

    /**
     * Does nothing, since this stub has no country dialog whose typeface ccp would set.
     */
    public void setDialogTypeFace(Typeface typeface) {
    }

    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
    }

    public void setCountryForNameCode(String nameCode) {
        this.nameCode = nameCode.toUpperCase();
        showCountry();
    }

    public void showNameCode(boolean show) {
        showNameCode = show;
        showCountry();
    }

    public boolean isValidFullNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && phoneNumberUtil.isValidNumberForRegion(number, nameCode);
    }

    public String getFullNumberWithPlus() {
        Phonenumber.PhoneNumber number = parse();
        return number == null ? "+" + countryCode()
                : phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    private Phonenumber.PhoneNumber parse() {
        try {
            return phoneNumberUtil.parse(carrierNumberEditText.getText().toString(), nameCode);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private int countryCode() {
        return phoneNumberUtil.getCountryCodeForRegion(nameCode);
    }

    private void showCountry() {
        setText((showNameCode ? "(" + nameCode + ") " : "") + "+" + countryCode());
    }
}
