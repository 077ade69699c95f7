package app.image;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import android.text.TextUtils;

import app.feed.model.ContactInfo;
import app.model.User;

/**
 * A helper class for formatting phone numbers
 */
public final class PhoneFormatter {

    /**
     * Parse the given phone number, and return formatted phone number in International format.
     *
     * @param number Phone number in national format or international format
     * @return Formatted phone number in international format.
     */
    public static String toInternationalFormat(String number) {
        try {
            PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
            // A null region means only numbers in international form such as "+1 ..." can parse;
            // national numbers fail and fall through.
            Phonenumber.PhoneNumber phone = instance.parse(number, null);
            if (instance.isValidNumber(phone)) {
                return instance.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (Exception e) {
            //ignore exception, return the original number
        }
        // Invalid or unparseable input is returned unchanged rather than null.
        return number;

    }

    /**
     * Get Formatted phone number in International format from {@link User} object
     */
    public static String getUserPhone(User user) {
        String phone = user.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            // Null or empty phones are returned as given, so the result may be null.
            return phone;
        }
        return toInternationalFormat(phone);
    }

    /**
     * Get Formatted phone number in International format from {@link ContactInfo} object
     */
    public static String getContactPhone(ContactInfo contact) {
        String phone = contact.getPhone();

        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        return toInternationalFormat(phone);
    }
}
