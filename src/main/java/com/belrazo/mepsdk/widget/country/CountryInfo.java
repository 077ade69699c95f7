/*
 * Immutable pairing of a region code with the string resource naming it.
 */
package com.belrazo.mepsdk.widget.country;

import androidx.annotation.StringRes;

final class CountryInfo {
    final String code;
    final int nameResId;

    CountryInfo(final String code, @StringRes final int nameResId) {
        this.code = code;
        this.nameResId = nameResId;
    }
}
