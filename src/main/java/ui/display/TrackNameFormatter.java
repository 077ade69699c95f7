/*
 * Builds a readable label for a media track. It first classifies the format as video, audio or
 * other, then joins the parts that apply: roles, resolution and bitrate for video; name, channel
 * layout and bitrate for audio; only the name otherwise. Each part is an empty string when its
 * data is unset, and joinNonEmpty drops empty parts and joins the rest with a localized list
 * pattern. If nothing remains, the label falls back to an unknown-track string, which includes the
 * language when one is set.
 */
package ui.display;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.media3.ui.R;

import app.notification3.LocalizedResources;
import app.notification3.Util;
import media.Format;
import media.MimeTypes;

import java.util.Locale;

/** Track name formatter that presents a human readable description of the format. */
public class TrackNameFormatter implements LabelFormatter {
    private final Resources resources;

    public TrackNameFormatter(Resources resources) {
        this.resources = LocalizedResources.create(resources);
    }

    @Override
    public String getTrackLabel(Format format) {
        String trackName;
        int trackType = getTrackType(format);
        // Track type 2 is video, 1 is audio.
        if (trackType == 2) {
            trackName =
                    joinNonEmpty(
                            getRoleFlagsLabel(format),
                            getResolutionLabel(format),
                            getBitrateLabel(format));
        } else if (trackType == 1) {
            trackName =
                    joinNonEmpty(
                            getNameLabel(format),
                            getChannelDescription(format),
                            getBitrateLabel(format));
        } else {
            trackName = getNameLabel(format);
        }
        // A language that is null or only whitespace selects the plain unknown string.
        return trackName.length() == 0
                ? (format.language != null &&
                !format.language.trim().isEmpty() ?
                resources.getString(R.string.exo_track_unknown_name, format.language)
                : resources.getString(R.string.exo_track_unknown)) : trackName;
    }

    private String getChannelDescription(Format format) {
        // Six or seven channels both map to 5.1, and eight to 7.1. Any other count of at least 3,
        // such as 4 or 10, gives the generic surround label, and 0 or the unset -1 gives an empty
        // string.
        switch (format.channelCount) {
            case 1:
                return resources.getString(R.string.exo_track_mono);
            case 2:
                return resources.getString(R.string.exo_track_stereo);
            case 6:
            case 7:
                return resources.getString(R.string.exo_track_surround_5_point_1);
            case 8:
                return resources.getString(R.string.exo_track_surround_7_point_1);
            default:
                return format.channelCount >= 1
                        ? resources.getString(R.string.exo_track_surround)
                        : "";
        }
    }

    private String getBitrateLabel(Format format) {
        // -1 means unset. Otherwise the value is divided by 1,000,000 before formatting, e.g.
        // 1500000 gives 1.5.
        return format.bitrate == -1
                ? ""
                : resources.getString(R.string.exo_track_bitrate, format.bitrate / 1000000f);
    }

    private String getLabelOrEmpty(Format format) {
        return TextUtils.isEmpty(format.label) ? "" : format.label;
    }

    private String getNameLabel(Format format) {
        // Language and roles come first; the format's own label is used only when both are empty.
        String name = joinNonEmpty(getLanguageLabel(format), getRoleFlagsLabel(format));
        return TextUtils.isEmpty(name) ? getLabelOrEmpty(format) : name;
    }

    private String getLanguageLabel(Format format) {
        // "und" is treated the same as having no language.
        if (TextUtils.isEmpty(format.language) || "und".equals(format.language)) {
            return "";
        }
        Locale languageLocale =
                Util.SDK_INT >= 21
                        ? Locale.forLanguageTag(format.language)
                        : new Locale(format.language);
        Locale displayLocale = Util.getDefaultLocale();
        String languageName = languageLocale.getDisplayName(displayLocale);
        if (TextUtils.isEmpty(languageName)) {
            return "";
        }
        // Uppercase the first code point only.
        try {
            // offsetByCodePoints finds the end of the first code point, so a character outside the
            // basic plane is uppercased whole and not split.
            int firstChLength = languageName.offsetByCodePoints(0, 1);
            languageName =
                    languageName.substring(0, firstChLength).toUpperCase(displayLocale)
                            + languageName.substring(firstChLength);
        } catch (IndexOutOfBoundsException e) {
            // Leave languageName as is.
        }
        return languageName;
    }

    private String getResolutionLabel(Format format) {
        int width = format.width;
        int height = format.height;
        return width == -1 || height == -1
                ? ""
                : resources.getString(R.string.exo_track_resolution, width, height);
    }

    private String getRoleFlagsLabel(Format format) {
        String roleFlagsString = "";
        // The checks run in a fixed order, so flags 6 give the alternate label followed by the
        // supplementary one.
        if ((format.roleFlags & 2) != 0) {
            roleFlagsString = resources.getString(R.string.exo_track_role_alternate);
        }
        if ((format.roleFlags & 4) != 0) {
            roleFlagsString =
                    joinNonEmpty(
                            roleFlagsString, resources.getString(R.string.exo_track_role_supplementary));
        }
        if ((format.roleFlags & 8) != 0) {
            roleFlagsString = joinNonEmpty(roleFlagsString, resources.getString(R.string.exo_track_role_commentary));
        }
        if ((format.roleFlags & 0x440) != 0) {
            roleFlagsString =
                    joinNonEmpty(
                            roleFlagsString, resources.getString(R.string.exo_track_role_closed_captions));
        }
        return roleFlagsString;
    }

    // Returns 2 for video, 1 for audio and -1 if unknown.
    private static int getTrackType(Format format) {
        int trackType = MimeTypes.getTrackType(format.sampleMimeType);
        if (trackType != -1) {
            return trackType;
        }
        // The codecs string is checked before width, height and the audio fields, so a codec hint
        // decides the type even when those fields say otherwise.
        if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
            return 2;
        }
        if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
            return 1;
        }
        if (format.width != -1 || format.height != -1) {
            return 2;
        }
        if (format.channelCount != -1 || format.sampleRate != -1) {
            return 1;
        }
        return -1;
    }

    private String joinNonEmpty(String... items) {
        String itemsJoined = "";
        for (String item : items) {
            // Items must be non-null, since length() is called on each. The pattern is applied
            // left to right, e.g. (A, "", B) gives exo_item_list applied to A and B.
            if (item.length() > 0) {
                if (TextUtils.isEmpty(itemsJoined)) {
                    itemsJoined = item;
                } else {
                    itemsJoined = resources.getString(R.string.exo_item_list, itemsJoined, item);
                }
            }
        }
        return itemsJoined;
    }
}
