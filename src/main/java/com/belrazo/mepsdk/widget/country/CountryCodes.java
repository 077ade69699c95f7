/*
 * Static table of the regions offered by the country picker and the phone number view, with
 * helpers that look a region up in it and turn a region into its dial prefix through
 * libphonenumber. The array order is the order rows appear in CountryPickerDialog, and positions
 * in it are what that dialog stores as its selected row. EditPhoneNumberView checks a detected
 * region with isSupportedRegion and falls back to defaultRegion when the region is not listed, so
 * the view always starts on a listed region.
 */
package com.belrazo.mepsdk.widget.country;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.belrazo.mepsdk.R;

final class CountryCodes {
    /**
     * Each entry pairs an uppercase two-letter region code, the form libphonenumber looks up, with
     * the string resource for its display name. Entries are ordered by that name, not by code
     * (Bosnia_and_Herzegovina sits under BA between Belgium and Brazil), so a new region must be
     * inserted by name to keep the picker alphabetical. The picker wraps this array with
     * Arrays.asList, which is backed by it, so replacing an element here changes the picker rows
     * too.
     */
    static final CountryInfo[] COUNTRIES = { //
            new CountryInfo("AF", R.string.Afghanistan), //
            new CountryInfo("AL", R.string.Albania), //
            new CountryInfo("DZ", R.string.Algeria), //
            new CountryInfo("AD", R.string.Andorra), //
            new CountryInfo("AR", R.string.Argentina), //
            new CountryInfo("AM", R.string.Armenia), //
            new CountryInfo("AW", R.string.Aruba), //
            new CountryInfo("AU", R.string.Australia), //
            new CountryInfo("AT", R.string.Austria), //
            new CountryInfo("AZ", R.string.Azerbaijan), //
            new CountryInfo("BH", R.string.Bahrain), //
            new CountryInfo("BD", R.string.Bangladesh), //
            new CountryInfo("BY", R.string.Belarus), //
            new CountryInfo("BE", R.string.Belgium), //
            new CountryInfo("BA", R.string.Bosnia_and_Herzegovina), //
            new CountryInfo("BR", R.string.Brazil), //
            new CountryInfo("BN", R.string.Brunei), //
            new CountryInfo("BG", R.string.Bulgaria), //
            new CountryInfo("CA", R.string.Canada), //
            new CountryInfo("CL", R.string.Chile), //
            new CountryInfo("CN", R.string.China), //
            new CountryInfo("CO", R.string.Colombia), //
            new CountryInfo("CR", R.string.Costa_Rica), //
            new CountryInfo("HR", R.string.Croatia), //
            new CountryInfo("CY", R.string.Cyprus), //
            new CountryInfo("CZ", R.string.Czech_Republic), //
            new CountryInfo("DK", R.string.Denmark), //
            new CountryInfo("DO", R.string.Dominican_Republic), //
            new CountryInfo("EC", R.string.Ecuador), //
            new CountryInfo("EG", R.string.Egypt), //
            new CountryInfo("SV", R.string.El_Salvador), //
            new CountryInfo("EE", R.string.Estonia), //
            new CountryInfo("FI", R.string.Finland), //
            new CountryInfo("FR", R.string.France), //
            new CountryInfo("GE", R.string.Georgia), //
            new CountryInfo("DE", R.string.Germany), //
            new CountryInfo("GR", R.string.Greece), //
            new CountryInfo("GT", R.string.Guatemala), //
            new CountryInfo("HN", R.string.Honduras), //
            new CountryInfo("HK", R.string.HongKong), //
            new CountryInfo("HU", R.string.Hungary), //
            new CountryInfo("IS", R.string.Iceland), //
            new CountryInfo("IN", R.string.India), //
            new CountryInfo("ID", R.string.Indonesia), //
            new CountryInfo("IE", R.string.Ireland), //
            new CountryInfo("IL", R.string.Israel), //
            new CountryInfo("IT", R.string.Italy), //
            new CountryInfo("JP", R.string.Japan), //
            new CountryInfo("JO", R.string.Jordan), //
            new CountryInfo("KZ", R.string.Kazakhstan), //
            new CountryInfo("KE", R.string.Kenya), //
            new CountryInfo("XK", R.string.Kosovo), //
            new CountryInfo("KW", R.string.Kuwait), //
            new CountryInfo("LV", R.string.Latvia), //
            new CountryInfo("LB", R.string.Lebanon), //
            new CountryInfo("LT", R.string.Lithuania), //
            new CountryInfo("LU", R.string.Luxembourg), //
            new CountryInfo("MK", R.string.Macedonia), //
            new CountryInfo("MG", R.string.Madagascar), //
            new CountryInfo("MY", R.string.Malaysia), //
            new CountryInfo("MV", R.string.Maldives), //
            new CountryInfo("MT", R.string.Malta), //
            new CountryInfo("MU", R.string.Mauritius), //
            new CountryInfo("MX", R.string.Mexico), //
            new CountryInfo("MD", R.string.Moldova), //
            new CountryInfo("MA", R.string.Morocco), //
            new CountryInfo("NP", R.string.Nepal), //
            new CountryInfo("NL", R.string.Netherlands), //
            new CountryInfo("NZ", R.string.New_Zealand), //
            new CountryInfo("NI", R.string.Nicaragua), //
            new CountryInfo("NG", R.string.Nigeria), //
            new CountryInfo("NO", R.string.Norway), //
            new CountryInfo("OM", R.string.Oman), //
            new CountryInfo("PK", R.string.Pakistan), //
            new CountryInfo("PA", R.string.Panama), //
            new CountryInfo("PY", R.string.Paraguay), //
            new CountryInfo("PE", R.string.Peru), //
            new CountryInfo("PH", R.string.Philippines), //
            new CountryInfo("PL", R.string.Poland), //
            new CountryInfo("PT", R.string.Portugal), //
            new CountryInfo("QA", R.string.Qatar), //
            new CountryInfo("RO", R.string.Romania), //
            new CountryInfo("RU", R.string.Russia), //
            new CountryInfo("SA", R.string.Saudi_Arabia), //
            new CountryInfo("RS", R.string.Serbia), //
            new CountryInfo("SG", R.string.Singapore), //
            new CountryInfo("SK", R.string.Slovakia), //
            new CountryInfo("SI", R.string.Slovenia), //
            new CountryInfo("ZA", R.string.South_Africa), //
            new CountryInfo("KR", R.string.South_Korea), //
            new CountryInfo("ES", R.string.Spain), //
            new CountryInfo("LK", R.string.Sri_Lanka), //
            new CountryInfo("SE", R.string.Sweden), //
            new CountryInfo("CH", R.string.Switzerland), //
            new CountryInfo("TW", R.string.Taiwan), //
            new CountryInfo("TH", R.string.Thailand), //
            new CountryInfo("TR", R.string.Turkey), //
            new CountryInfo("UA", R.string.Ukraine), //
            new CountryInfo("AE", R.string.United_Arab_Emirates), //
            new CountryInfo("GB", R.string.United_Kingdom), //
            new CountryInfo("US", R.string.United_States_of_America), //
            new CountryInfo("UY", R.string.Uruguay), //
            new CountryInfo("VN", R.string.Vietnam) //
    };


    /**
     * Fallback for a detected region that is not in COUNTRIES; the returned code is itself listed,
     * so it always passes isSupportedRegion.
     */
    static String defaultRegion() {
        return "US";
    }

    /**
     * Returns the calling code with a leading '+', e.g. "DE" gives "+49" and "GB" gives "+44".
     * libphonenumber returns 0 for a region it does not know, which yields "+0". The lookup runs
     * on every call, including each row bind in the picker.
     */
    static String getDialCode(String code) {
        PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
        int countryCodeForRegion = instance.getCountryCodeForRegion(code);
        return "+" + countryCodeForRegion;
    }

    /**
     * Linear, case-insensitive scan, so "gb" and "GB" both match; a null or empty region matches
     * nothing and returns false. The picker's setInitialCountry compares with exact case, so only
     * uppercase codes also preselect a row there.
     */
    static boolean isSupportedRegion(String region) {
        for (CountryInfo info : COUNTRIES) {
            if (info.code.equalsIgnoreCase(region)) {
                return true;
            }
        }
        return false;
    }

}
