/*
 * Supplies organization branding: a brand colour, chat bubble and header colours, a theme resource
 * picked to match the brand colour, client and internal terms, and four maps of wording overrides.
 * Values come from a BrandingInteractor that start() creates, read by string key; most getters
 * fall back to app colour resources or fixed strings when branding is off or a key is empty. A
 * colour in "#rgb" or any form Color.parseColor accepts is turned into an int by
 * parseColorOrDefault. init() must run before start(): it reads the offline flag and restores
 * wording saved earlier. Colour, wording and theme choices are cached in fields of the single
 * instance, and the brand colour and wording are written back through ApplicationDelegate whenever
 * they change.
 */
package app.branding;

import app.core2.ApplicationDelegate;


import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.update.TracerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.binder.BrandingInteractor;
import app.binder.BrandingInteractorImpl;

import org.json.JSONException;
import org.json.JSONObject;

import chatclient.DeviceUtils;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.config.FeatureFlags;

import com.google.android.material.color.utilities.Scheme;

import app.meet.client.FeatureConfig;

/**
 * This object handles the organization branding
 */
public class BrandingManager {
    private static final String TAG = "OrgBranding";

    /**
     * getThemeRes recomputes both theme resources only when the current primary colour differs
     * from this value; it starts at -1.
     */
    private int lastPrimaryColor = -1; // last primary color to create the theme res.
    /**
     * The brand colour last returned by getBrandingColor2; it also serves as the fallback when a
     * new B_Branding_Color value fails to parse. It starts at 0 until the first call.
     */
    private int brandingColor;
    /**
     * Assigned by loadEnvironment from ApplicationDelegate.getBinderProvider().
     */
    private app.core2.SecondaryContainer environment;
    /**
     * Set in init from a feature flag. When true, the wording loaders and the term getters ignore
     * the interactor, and isBrandingDisabled reports true unless tracing is on.
     */
    private boolean offlineMode;
    /**
     * Once cleanup sets this, the wording loaders reparse even when the interactor returns the
     * same JSON string as before.
     */
    private boolean forceReload;
    /**
     * Cache key for colorFilter: a new filter is built only when the action colour differs from
     * this value.
     */
    private int lastFilterColor;
    private ColorFilter colorFilter;
    /**
     * Null until start() runs; every getter checks for null and falls back to defaults.
     */
    private BrandingInteractor interactor;
    /**
     * The raw JSON string each wording map was last parsed from. Each starts null, so the first
     * non-empty value from the interactor is always parsed.
     */
    private String binderWordingSource;
    private String bindersWordingSource;
    private String meetWordingSource;
    private String meetingWordingSource;
    /**
     * Defaults used until getThemeRes first runs the nearest-colour search.
     */
    private int lightThemeRes = R.style.GEN_LIGHT_000_030_015;
    private int darkThemeRes = R.style.GEN_DARK_000_030_015;
    /**
     * These initializers resolve colour resources through ApplicationDelegate when the singleton
     * is first created. The incoming and outgoing getters update them on a successful parse and
     * return them when branding is disabled.
     */
    private int incomingBgColor = ApplicationDelegate.getColor2(R.color.mx_chat_feed_from_bg);
    private int outgoingBgColor = ApplicationDelegate.getColor2(R.color.mx_chat_feed_to_bg);

    /**
     * Key-to-text wording overrides. restoreWording fills them from local storage, and the
     * load*Wording2 methods replace them with the interactor's JSON.
     */
    private Map<String, String> binderWording = new HashMap<>();
    private Map<String, String> bindersWording = new HashMap<>();
    private Map<String, String> meetWording = new HashMap<>();
    private Map<String, String> meetingWording = new HashMap<>();

    /**
     * The theme colors in light mode
     * Format: { themeRes, color1, color2 }
     */
    private final static int lightThemes[][] = {
            {R.style.GEN_LIGHT_000_030_015, -6799263, -9758 },
            {R.style.GEN_LIGHT_000_075_035, -5104030, -9758 },
            {R.style.GEN_LIGHT_000_090_045, -4652957, -9758 },
            {R.style.GEN_LIGHT_010_060_025, -5819058, -9763 },
            {R.style.GEN_LIGHT_010_090_035, -4712376, -9763 },
            {R.style.GEN_LIGHT_014_090_045, -4325318, -9509 },
            {R.style.GEN_LIGHT_020_075_025, -5296844, -9512 },
            {R.style.GEN_LIGHT_020_090_035, -4581845, -9512 },
            {R.style.GEN_LIGHT_024_030_035, -6536646, -9514 },
            {R.style.GEN_LIGHT_024_105_045, -4194282, -9514 },
            {R.style.GEN_LIGHT_028_075_045, -5035495, -9516 },
            {R.style.GEN_LIGHT_030_090_045, -4580352, -9517 },
            {R.style.GEN_LIGHT_036_060_025, -6275041, -9264 },
            {R.style.GEN_LIGHT_038_075_045, -5687552, -9265 },
            {R.style.GEN_LIGHT_052_030_015, -6928120, -9272 },
            {R.style.GEN_LIGHT_072_030_015, -8104960, -8778 },
            {R.style.GEN_LIGHT_086_030_035, -8890112, -8291 },
            {R.style.GEN_LIGHT_094_030_015, -9348096, -7813 },
            {R.style.GEN_LIGHT_098_075_085, -9544192, -7587 },
            {R.style.GEN_LIGHT_102_060_075, -9740544, -203970 },
            {R.style.GEN_LIGHT_102_075_085, -9740544, -72928 },
            {R.style.GEN_LIGHT_110_030_015, -10264320, -1316754 },
            {R.style.GEN_LIGHT_112_060_065, -10460672, -1578413 },
            {R.style.GEN_LIGHT_114_075_085, -10591488, -1840095 },
            {R.style.GEN_LIGHT_120_030_075, -11115264, -2560901 },
            {R.style.GEN_LIGHT_120_075_075, -11115264, -2887618 },
            {R.style.GEN_LIGHT_122_060_065, -11311872, -3018913 },
            {R.style.GEN_LIGHT_122_090_085, -11311872, -3411423 },
            {R.style.GEN_LIGHT_128_075_075, -12032000, -4590269 },
            {R.style.GEN_LIGHT_130_030_015, -12031985, -3608439 },
            {R.style.GEN_LIGHT_130_060_055, -12293888, -4263056 },
            {R.style.GEN_LIGHT_130_090_085, -12293888, -5572319 },
            {R.style.GEN_LIGHT_134_075_065, -13014528, -5899945 },
            {R.style.GEN_LIGHT_136_060_065, -13473024, -5245315 },
            {R.style.GEN_LIGHT_136_090_075, -13473024, -7340737 },
            {R.style.GEN_LIGHT_136_105_085, -13473024, -7995871 },
            {R.style.GEN_LIGHT_138_030_015, -13014498, -4590954 },
            {R.style.GEN_LIGHT_140_075_045, -14848768, -6489735 },
            {R.style.GEN_LIGHT_140_090_065, -14848768, -8389035 },
            {R.style.GEN_LIGHT_142_075_055, -16421376, -7799696 },
            {R.style.GEN_LIGHT_144_060_035, -15307494, -6228077 },
            {R.style.GEN_LIGHT_144_075_045, -16749039, -7275900 },
            {R.style.GEN_LIGHT_144_090_065, -16749039, -9109652 },
            {R.style.GEN_LIGHT_146_030_015, -14259157, -5573212 },
            {R.style.GEN_LIGHT_148_060_045, -16749019, -7210601 },
            {R.style.GEN_LIGHT_148_075_065, -16749019, -9568383 },
            {R.style.GEN_LIGHT_152_030_025, -15766219, -6293841 },
            {R.style.GEN_LIGHT_154_060_065, -16749258, -8324188 },
            {R.style.GEN_LIGHT_154_075_075, -16749258, -10420328 },
            {R.style.GEN_LIGHT_160_030_025, -16749245, -7145540 },
            {R.style.GEN_LIGHT_162_060_065, -16749499, -9372489 },
            {R.style.GEN_LIGHT_162_075_085, -16749499, -11599952 },
            {R.style.GEN_LIGHT_170_060_075, -16749488, -10945081 },
            {R.style.GEN_LIGHT_170_075_085, -16749488, -13238331 },
            {R.style.GEN_LIGHT_172_030_015, -16749486, -8193841 },
            {R.style.GEN_LIGHT_182_060_075, -16749731, -10880033 },
            {R.style.GEN_LIGHT_182_060_085, -16749731, -13369888 },
            {R.style.GEN_LIGHT_184_030_025, -16749729, -9045789 },
            {R.style.GEN_LIGHT_196_060_075, -16749974, -10749704 },
            {R.style.GEN_LIGHT_196_060_085, -16749975, -13304839 },
            {R.style.GEN_LIGHT_204_030_015, -16750225, -8915457 },
            {R.style.GEN_LIGHT_208_030_025, -16750221, -7147009 },
            {R.style.GEN_LIGHT_218_030_015, -16750469, -5313281 },
            {R.style.GEN_LIGHT_236_030_015, -16751221, -3807233 },
            {R.style.GEN_LIGHT_254_030_015, -16424540, -3021569 },
            {R.style.GEN_LIGHT_260_030_015, -14655578, -2759681 },
            {R.style.GEN_LIGHT_266_060_045, -16753982, -2563329 },
            {R.style.GEN_LIGHT_270_030_035, -12887127, -2432257 },
            {R.style.GEN_LIGHT_270_060_035, -14657341, -2432257 },
            {R.style.GEN_LIGHT_274_075_045, -16756764, -2301441 },
            {R.style.GEN_LIGHT_276_075_035, -14725407, -2235905 },
            {R.style.GEN_LIGHT_278_060_025, -12757820, -2170369 },
            {R.style.GEN_LIGHT_280_090_035, -14597634, -2105089 },
            {R.style.GEN_LIGHT_282_075_025, -12891930, -2039553 },
            {R.style.GEN_LIGHT_286_030_015, -11184727, -1908737 },
            {R.style.GEN_LIGHT_286_090_035, -12371713, -1908737 },
            {R.style.GEN_LIGHT_288_075_055, -11450154, -1843201 },
            {R.style.GEN_LIGHT_294_060_025, -10401089, -1646849 },
            {R.style.GEN_LIGHT_294_090_035, -10475009, -1646849 },
            {R.style.GEN_LIGHT_296_075_035, -10143007, -1581313 },
            {R.style.GEN_LIGHT_302_090_035, -9100305, -1384961 },
            {R.style.GEN_LIGHT_304_030_015, -9613663, -1254145 },
            {R.style.GEN_LIGHT_306_075_025, -8962873, -1188609 },
            {R.style.GEN_LIGHT_308_090_045, -8060688, -1123329 },
            {R.style.GEN_LIGHT_310_090_055, -8181290, -992257 },
            {R.style.GEN_LIGHT_314_060_035, -8437586, -861441 },
            {R.style.GEN_LIGHT_318_090_045, -7012139, -599553 },
            {R.style.GEN_LIGHT_320_075_035, -7264066, -468737 },
            {R.style.GEN_LIGHT_322_030_015, -8435565, -403201 },
            {R.style.GEN_LIGHT_328_075_025, -7195231, -10498 },
            {R.style.GEN_LIGHT_328_090_045, -6160198, -10499 },
            {R.style.GEN_LIGHT_332_090_035, -6218328, -10504 },
            {R.style.GEN_LIGHT_338_030_015, -7519360, -10254 },
            {R.style.GEN_LIGHT_338_090_045, -5504865, -10254 },
            {R.style.GEN_LIGHT_342_075_035, -5759090, -10002 },
            {R.style.GEN_LIGHT_348_075_025, -6147718, -10006 },
            {R.style.GEN_LIGHT_348_090_045, -5046140, -10006 },
    };

    /**
     * The theme colors in Android's dark mode
     * Format: { themeRes, color1, color2 }
     */
    private final static int darkThemes[][] = {
            {R.style.GEN_DARK_000_030_015, -20024, -8705719 },
            {R.style.GEN_DARK_000_075_035, -20024, -7471030 },
            {R.style.GEN_DARK_010_060_025, -19780, -7922632 },
            {R.style.GEN_DARK_012_075_035, -19782, -7274448 },
            {R.style.GEN_DARK_022_030_045, -19538, -8508888 },
            {R.style.GEN_DARK_022_075_025, -19538, -7466726 },
            {R.style.GEN_DARK_026_090_035, -19287, -7143419 },
            {R.style.GEN_DARK_032_060_025, -19293, -8051958 },
            {R.style.GEN_DARK_046_030_015, -18799, -8834816 },
            {R.style.GEN_DARK_060_030_015, -18566, -9618944 },
            {R.style.GEN_DARK_070_030_035, -18080, -10142208 },
            {R.style.GEN_DARK_078_060_065, -17856, -10469120 },
            {R.style.GEN_DARK_082_060_075, -17636, -10599936 },
            {R.style.GEN_DARK_094_030_015, -1653687, -11123456 },
            {R.style.GEN_DARK_094_060_085, -1195512, -11123456 },
            {R.style.GEN_DARK_104_060_075, -2438882, -11581440 },
            {R.style.GEN_DARK_108_030_045, -3093676, -11843328 },
            {R.style.GEN_DARK_108_060_065, -2962632, -11777792 },
            {R.style.GEN_DARK_108_075_085, -2831616, -11777792 },
            {R.style.GEN_DARK_116_075_075, -4009955, -12236032 },
            {R.style.GEN_DARK_120_060_065, -4533695, -12563456 },
            {R.style.GEN_DARK_120_075_085, -4730112, -12497920 },
            {R.style.GEN_DARK_122_030_015, -4599451, -12694528 },
            {R.style.GEN_DARK_126_075_075, -5908707, -13021952 },
            {R.style.GEN_DARK_128_060_085, -5778094, -13283840 },
            {R.style.GEN_DARK_128_090_085, -6498048, -13218304 },
            {R.style.GEN_DARK_130_075_065, -6563526, -13480192 },
            {R.style.GEN_DARK_132_030_015, -5712780, -13742336 },
            {R.style.GEN_DARK_132_090_075, -7545826, -13742336 },
            {R.style.GEN_DARK_134_090_085, -8462848, -14004224 },
            {R.style.GEN_DARK_136_060_045, -7022237, -14397184 },
            {R.style.GEN_DARK_136_075_065, -8135357, -14397184 },
            {R.style.GEN_DARK_138_090_075, -10100450, -14855680 },
            {R.style.GEN_DARK_138_105_085, -10558976, -14855680 },
            {R.style.GEN_DARK_140_030_015, -6629760, -14921206 },
            {R.style.GEN_DARK_140_090_065, -10231494, -15445504 },
            {R.style.GEN_DARK_142_060_035, -8004751, -16559360 },
            {R.style.GEN_DARK_142_075_055, -9642153, -16559360 },
            {R.style.GEN_DARK_142_090_065, -11607238, -16559360 },
            {R.style.GEN_DARK_142_105_075, -13703905, -16559360 },
            {R.style.GEN_DARK_142_105_085, -15800832, -16559360 },
            {R.style.GEN_DARK_144_090_075, -13245377, -16755958 },
            {R.style.GEN_DARK_144_105_085, -16718288, -16755958 },
            {R.style.GEN_DARK_146_030_015, -7350134, -16428267 },
            {R.style.GEN_DARK_146_075_055, -10231959, -16755948 },
            {R.style.GEN_DARK_146_090_065, -11738533, -16755949 },
            {R.style.GEN_DARK_146_090_085, -15669944, -16755949 },
            {R.style.GEN_DARK_148_060_045, -8987522, -16755942 },
            {R.style.GEN_DARK_148_090_075, -13900707, -16755942 },
            {R.style.GEN_DARK_150_090_085, -16718492, -16755937 },
            {R.style.GEN_DARK_152_075_065, -11673221, -16755933 },
            {R.style.GEN_DARK_154_030_035, -8332904, -16756184 },
            {R.style.GEN_DARK_154_060_085, -10232181, -16756184 },
            {R.style.GEN_DARK_154_075_075, -13835396, -16756185 },
            {R.style.GEN_DARK_156_075_085, -16718976, -16756181 },
            {R.style.GEN_DARK_162_060_065, -11542628, -16756173 },
            {R.style.GEN_DARK_162_075_075, -13835880, -16756173 },
            {R.style.GEN_DARK_164_045_065, -9446488, -16756170 },
            {R.style.GEN_DARK_164_075_085, -16719205, -16756171 },
            {R.style.GEN_DARK_174_060_065, -11477578, -16756417 },
            {R.style.GEN_DARK_174_060_075, -13770828, -16756417 },
            {R.style.GEN_DARK_174_060_085, -16719692, -16756417 },
            {R.style.GEN_DARK_188_030_015, -11478064, -16756661 },
            {R.style.GEN_DARK_188_060_075, -13705778, -16756662 },
            {R.style.GEN_DARK_188_060_085, -16720177, -16756662 },
            {R.style.GEN_DARK_204_060_085, -16720920, -16756908 },
            {R.style.GEN_DARK_206_060_075, -13640983, -16756907 },
            {R.style.GEN_DARK_208_030_025, -11609878, -16756905 },
            {R.style.GEN_DARK_224_030_055, -10562307, -16757407 },
            {R.style.GEN_DARK_234_030_015, -8728321, -16757656 },
            {R.style.GEN_DARK_246_030_015, -7090945, -16757900 },
            {R.style.GEN_DARK_260_030_035, -5781249, -16758904 },
            {R.style.GEN_DARK_268_030_015, -5191937, -15055985 },
            {R.style.GEN_DARK_270_060_035, -5061121, -16760672 },
            {R.style.GEN_DARK_276_075_035, -4668161, -16762950 },
            {R.style.GEN_DARK_278_060_025, -4537345, -14665045 },
            {R.style.GEN_DARK_280_030_015, -4406273, -13418608 },
            {R.style.GEN_DARK_280_075_035, -4406529, -16701484 },
            {R.style.GEN_DARK_284_075_025, -4144641, -14343470 },
            {R.style.GEN_DARK_284_090_035, -4144641, -15400724 },
            {R.style.GEN_DARK_288_060_025, -3882753, -12831575 },
            {R.style.GEN_DARK_288_090_035, -3882753, -13565724 },
            {R.style.GEN_DARK_292_075_025, -3620865, -12378170 },
            {R.style.GEN_DARK_294_030_015, -3424513, -11978356 },
            {R.style.GEN_DARK_294_090_045, -3490049, -12058410 },
            {R.style.GEN_DARK_300_060_025, -3031809, -11326302 },
            {R.style.GEN_DARK_302_075_035, -2900993, -10876990 },
            {R.style.GEN_DARK_310_030_015, -2311937, -10800252 },
            {R.style.GEN_DARK_310_075_025, -2311937, -10216794 },
            {R.style.GEN_DARK_312_075_035, -2115585, -9830223 },
            {R.style.GEN_DARK_318_060_025, -1526785, -9821298 },
            {R.style.GEN_DARK_322_075_035, -1134337, -9043813 },
            {R.style.GEN_DARK_324_030_015, -937985, -10014857 },
            {R.style.GEN_DARK_328_075_025, -349185, -8972409 },
            {R.style.GEN_DARK_334_075_035, -21771, -8388478 },
            {R.style.GEN_DARK_336_030_055, -21521, -9426071 },
            {R.style.GEN_DARK_338_075_025, -21269, -8514189 },
            {R.style.GEN_DARK_346_075_035, -20771, -7864215 },
            {R.style.GEN_DARK_348_060_025, -20775, -8316065 },
    };

    /**
     * Private so that getInstance is the only way to reach the object.
     */
    private BrandingManager() {
    }

    /**
     * The holder class is initialized by the JVM only on the first getInstance call, and class
     * initialization runs once, so exactly one BrandingManager is built.
     */
    private static class InstanceHolder {
        private static final BrandingManager instance = new BrandingManager();
    }

    /**
     * Calculate the distance between two pairs of colors
     */
    private static double colorDistance(int c1, int c2, int c3, int c4) {
        // Takes the Euclidean distance over six channel differences, three from each colour pair,
        // so both pairs weigh equally in the nearest-theme search.
        int r1, g1, b1, r2, g2, b2;

        // Each pair is split into bits 0-7, 8-15 and 16-23. The top byte (alpha) is masked away,
        // so masked values are never negative even though opaque ARGB ints are. For example,
        // c1=0x10 and c2=0x13 give -3 here and 0 in the two higher bytes; with the second pair
        // equal, the result is sqrt(9)=3.
        r1 = (c1 & 0xff) - (c2 & 0xff);
        g1 = ((c1 & 0xff00) >> 8) - ((c2 & 0xff00) >> 8);
        b1 = ((c1 & 0xff0000) >> 16) - ((c2 & 0xff0000) >> 16);

        r2 = (c3 & 0xff) - (c4 & 0xff);
        g2 = ((c3 & 0xff00) >> 8) - ((c4 & 0xff00) >> 8);
        b2 = ((c3 & 0xff0000) >> 16) - ((c4 & 0xff0000) >> 16);

        // No overflow is possible: each difference is at most 255 in size, so the sum of six
        // squares stays below 400000.
        return Math.sqrt(r1 * r1 + g1 * g1 + b1 * b1
                + r2 * r2 + g2 * g2 + b2 * b2);
    }

    /**
     * Pick the dark theme resource whose colors are closest to the primary color
     */
    private void updateThemeResDark(int primaryColor) {
        // Builds a Material dark scheme from the brand colour. Its primary and secondary colours
        // are what the table rows are matched against.
        Scheme color = Scheme.dark(primaryColor);
        int[][] colors = darkThemes;
        int color1 = color.getPrimary();
        int color2 = color.getSecondary();
        int mColor1, mColor2;
        // Starting at MAX_VALUE ensures the first row always wins the first comparison, so theme
        // is always set from the non-empty darkThemes table.
        double minDist = Double.MAX_VALUE;
        int theme = -1;

        for (final int[] c : colors) {
            mColor1 = c[1];
            mColor2 = c[2];
            double dist = colorDistance(color1, mColor1, color2, mColor2);
            // The comparison is strict, so on equal distances the earlier row in the table is
            // kept.
            if (dist < minDist) {
                minDist = dist;
                theme = c[0];
            }
        }
        // The chosen theme id is returned by getThemeRes in dark mode until the primary colour
        // changes again.
        darkThemeRes = theme;
        // getResourceName is used only to log a readable name for the chosen style.
        Log.d(TAG, "updateThemeResDark: minDist={}, themeName={}", minDist, ApplicationDelegate.getContext().getResources().getResourceName(theme));
    }

    /**
     * Pick the light theme resource whose colors are closest to the primary color
     */
    private void updateThemeResLight(int primaryColor) {
        // Same search as updateThemeResDark, but over lightThemes with the light scheme of the
        // primary colour.
        Scheme color = Scheme.light(primaryColor);
        int[][] themes = lightThemes;
        int color1 = color.getPrimary();
        int color2 = color.getSecondary();
        int mColor1, mColor2;
        double minDist = Double.MAX_VALUE;
        int theme = -1;

        for (final int[] c : themes) {
            mColor1 = c[1];
            mColor2 = c[2];
            double dist = colorDistance(color1, mColor1, color2, mColor2);
            if (dist < minDist) {
                minDist = dist;
                theme = c[0];
            }
        }
        lightThemeRes = theme;
        Log.d(TAG, "updateThemeResLight: minDist={}, themeName={}", minDist, ApplicationDelegate.getContext().getResources().getResourceName(theme));
    }

    /** Branding applies: not offline, not a large screen (desktops excepted), or forced on. */
    public boolean isBrandingEnabled() {
        return !isBrandingDisabled();
    }

    private boolean isBrandingDisabled() {
        // While the tracer is enabled, branding is forced on and both offline mode and the
        // large-screen check are ignored.
        if (TracerManager.getTracer().isEnabled()) {
            return false;
        }

        // Offline mode alone disables branding.
        boolean disabled = offlineMode;
        // disable branding on large-screen devices, except on desktop devices
        if (!disabled && isLargeScreen() && !DeviceUtils.isDesktop()) {
            disabled = true;
        }

        return disabled;
    }

    /**
     * Get branding color by using the color from Feature Configuration.
     */
    private Integer getOverrideColor() {
        // use the cached color
        if (FeatureConfig.getCachedIntegerValue() != null) {
            // A non-null cached feature-configuration value takes priority over every branding
            // source in getBrandingColor2 and hasCustomPrimaryColor.
            return FeatureConfig.getCachedIntegerValue();
        }

        return null;
    }

    /**
     * BrandingManager is a singleton
     */
    public static BrandingManager getInstance() {
        // Returns the one instance created by InstanceHolder.
        return InstanceHolder.instance;
    }

    private boolean isLargeScreen() {
        return AndroidUtils.isLargeScreen(ApplicationDelegate.getContext());
    }

    private void loadBinderWording2() {
        // In offline mode, or before start(), this is null, which skips the reparse below; the map
        // then keeps whatever restoreWording loaded.
        String wordings = !offlineMode && interactor != null ? interactor.getString("W_Binder", "") : null;

        Log.d(TAG, "loadBinderWording(), tag value: {}", wordings);
        // Reparses only a non-empty string that differs from the last one parsed, unless
        // forceReload is set. For example, a second call with an unchanged JSON string does
        // nothing here.
        if (!TextUtils.isEmpty(wordings)
                && (!TextUtils.equals(wordings, binderWordingSource)
                || this.forceReload)) {
            binderWordingSource = wordings;
            // The map is cleared before parsing. Malformed JSON throws from the JSONObject
            // constructor before any put, which leaves the map empty while binderWordingSource
            // already holds the bad string.
            binderWording.clear();
            try {
                JSONObject json = new JSONObject(wordings);
                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        // optString turns each value into text, so non-string JSON values are kept
                        // as their string form.
                        binderWording.put(key, json.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The map is written back to local storage on every call while it has entries, including
        // restored entries when nothing new was parsed.
        if (!binderWording.isEmpty()) {
            JSONObject json = new JSONObject(binderWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_WORDING_BINDER", json.toString());
        }
    }

    private void loadAllWording() {
        // Each loader reads, parses and stores its own key independently, so a failure in one does
        // not stop the others.
        loadBinderWording2();
        loadBindersWording2();
        loadMeetWording2();
        loadMeetingWording2();
    }

    private void loadMeetingWording2() {

        // Same flow as loadBinderWording2, for the W_Meeting key, meetingWording and
        // PREF_KEY_WORDING_MEETING.
        String wordings = !offlineMode && interactor != null ? interactor.getString("W_Meeting", "") : null;

        Log.d(TAG, "loadMeetingWording(), tag value: {}", wordings);
        if (!TextUtils.isEmpty(wordings)
                && (!TextUtils.equals(wordings, meetingWordingSource)
                || this.forceReload)) {
            meetingWordingSource = wordings;
            meetingWording.clear();
            try {
                JSONObject json = new JSONObject(wordings);
                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        meetingWording.put(key, json.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!meetingWording.isEmpty()) {
            JSONObject json = new JSONObject(meetingWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_WORDING_MEETING", json.toString());
        }
    }

    private void loadMeetWording2() {
        // Same flow as loadBinderWording2, for the W_Meet key, meetWording and
        // PREF_KEY_WORDING_MEET.
        String wordings = !offlineMode && interactor != null ? interactor.getString("W_Meet", "") : null;

        Log.d(TAG, "loadMeetWording(), tag value: {}", wordings);
        if (!TextUtils.isEmpty(wordings)
                && (!TextUtils.equals(wordings, meetWordingSource)
                || this.forceReload)) {
            meetWordingSource = wordings;
            meetWording.clear();
            try {
                JSONObject json = new JSONObject(wordings);
                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        meetWording.put(key, json.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!meetWording.isEmpty()) {
            JSONObject json = new JSONObject(meetWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_WORDING_MEET", json.toString());
        }
    }

    private void loadBindersWording2() {
        // Same flow as loadBinderWording2, for the W_Binders key, bindersWording and
        // PREF_KEY_WORDING_BINDERS.
        String wordings = !offlineMode && interactor != null ? interactor.getString("W_Binders", "") : null;

        Log.d(TAG, "loadBindersWording(), tag value: {}", wordings);
        if (!TextUtils.isEmpty(wordings)
                && (!TextUtils.equals(wordings, bindersWordingSource)
                || this.forceReload)) {
            bindersWordingSource = wordings;
            bindersWording.clear();
            try {
                JSONObject json = new JSONObject(wordings);
                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        bindersWording.put(key, json.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!bindersWording.isEmpty()) {
            JSONObject json = new JSONObject(bindersWording);
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_WORDING_BINDERS", json.toString());
        }
    }

    /**
     * Releases the interactor's resources and empties the wording maps. The interactor field keeps
     * its reference, so later getters still call it.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup: ");
        if (interactor != null) {
            interactor.cleanup();
        }
        binderWording.clear();
        bindersWording.clear();
        meetWording.clear();
        meetingWording.clear();
        // Makes the next load*Wording2 calls reparse the interactor's JSON even when it matches
        // the last source string, refilling the maps just cleared.
        forceReload = true;
    }

    public int getBrandingColor2() {
        // The order is override colour first, then the interactor's B_Branding_Color, then the
        // app's mxColorPrimary resource.
        Integer color = getOverrideColor();
        if (color != null) {
            return color;
        }

        String value = null;
        // The interactor is read only while branding is enabled, so in offline mode or on a
        // non-desktop large screen the resource default is used.
        if (!isBrandingDisabled() && interactor != null) {
            value = interactor.getString("B_Branding_Color", "");
            Log.d(TAG, "getBrandingColor(), tag value: {}", value);
        }
        // An empty value selects the resource colour. A value that fails to parse keeps the
        // previous brandingColor, for example "#12" or an unknown name leaves the last good colour
        // in place.
        int primaryColor = TextUtils.isEmpty(value) ? ApplicationDelegate.getColor2(R.color.mxColorPrimary) : parseColorOrDefault(value, brandingColor);
        // The colour is persisted only when it changes, so repeated calls do not rewrite local
        // storage.
        if (primaryColor != brandingColor) {
            brandingColor = primaryColor;
            ApplicationDelegate.getInstance().writeOrgBrandingToLocal2("PREF_KEY_BRANDING_COLOR", String.valueOf(primaryColor));
        }
        return brandingColor;
    }

    /** The org gives its own brand colour (an override, or branding on with B_Branding_Color set). */
    public boolean hasCustomPrimaryColor() {
        // Matches the priority in getBrandingColor2: an override counts as custom even when
        // branding is disabled.
        if (getOverrideColor() != null) {
            return true;
        }
        // Only the presence of a non-empty string is checked, so a value that fails to parse still
        // counts as custom here.
        return !isBrandingDisabled() && interactor != null
                && !TextUtils.isEmpty(interactor.getString("B_Branding_Color", ""));
    }

    public int getCustomPrimaryColor() {
        // Returns the same resolved colour as getBrandingColor2, including its side effect of
        // persisting a changed value.
        return getBrandingColor2();
    }

    /** The text colour on the brand colour is the org's too whenever its brand colour is. */
    public boolean hasCustomOnPrimaryColor() {
        return hasCustomPrimaryColor();
    }

    /** The org's foreground colour, else the on-primary colour of its brand colour's scheme. */
    public int getCustomOnPrimaryColor() {
        // Transparent is the "not set" marker, so an explicit foreground parsed to 0 is also
        // treated as unset.
        int foreground = getNewBrandingForegroundColor();
        if (foreground != getDefaultColor()) {
            return foreground;
        }
        int primary = getBrandingColor2();
        boolean isDarkMode = AndroidUtils.isDarkTheme(ApplicationDelegate.getContext());
        // The fallback derives the on-primary colour from the brand colour's scheme for the
        // current mode, not from the new-branding background.
        return (isDarkMode ? Scheme.dark(primary) : Scheme.light(primary)).getOnPrimary();
    }

    public int getDefaultColor() {
        // Transparent (0) is used as the sentinel for "no colour configured" by the foreground
        // getters.
        return Color.TRANSPARENT;
    }

    public int getActionColor(Context context) {
        // The action colour comes only from the app resource and is not affected by branding.
        return context.getResources().getColor(R.color.colorAction);
    }

    public ColorFilter getColorFilter(Context context) {
        int primaryColor = getActionColor(context);
        if (primaryColor != lastFilterColor) {
            lastFilterColor = primaryColor;
            // A LightingColorFilter multiplies RGB by the first colour and adds the second. With
            // black as the multiplier, every pixel's RGB becomes the action colour and only its
            // alpha is kept.
            colorFilter = new LightingColorFilter(Color.BLACK, primaryColor);
        }
        return colorFilter;
    }

    public String getClientTerm2() {
        String value = null;
        // The check uses offlineMode directly rather than isBrandingDisabled, so terms still come
        // from the interactor on large screens.
        if (!offlineMode && interactor != null) {
            value = interactor.getString("B_Term_Set_Client", null);
            Log.d(TAG, "getClientTerm(), tag value: {}", value);
        }
        // The fallback applies only to null. An empty string from the interactor is returned as
        // is.
        return value == null ? "Client" : value;
    }

    public ColorFilter getDefaultColorFilter() {
        return null;
    }

    public int getIncomingBackgroundColor2() {
        // Dark mode picks the dark-mode key first and falls back to the light key when it is
        // empty.
        boolean isDarkMode = AndroidUtils.isDarkTheme(ApplicationDelegate.getContext());
        String key = isDarkMode ? "B_Incomming_Msg_BgColor_Dark_Mode" : "B_Incomming_Msg_BgColor";

        if (!isBrandingDisabled() && interactor != null) {
            String value = interactor.getString(key, "");
            if (isDarkMode && TextUtils.isEmpty(value)) {
                value = interactor.getString("B_Incomming_Msg_BgColor", "");
            }
            Log.d(TAG, "getIncomingBackgroundColor(), tag value: {}", value);
            if (!TextUtils.isEmpty(value)) {
                // A parse failure keeps the previously cached colour, and a success replaces the
                // cache used when branding is disabled.
                incomingBgColor = parseColorOrDefault(value, incomingBgColor);
            } else {
                // With no value at all, the mode's resource colour is returned and the cached
                // field is left untouched.
                return isDarkMode ?
                        ApplicationDelegate.getColor2(R.color.mx_chat_feed_from_bg_dark) :
                        ApplicationDelegate.getColor2(R.color.mx_chat_feed_from_bg);
            }
        }
        // Reached when branding is disabled, when there is no interactor, or after a successful
        // parse. In the first two cases this is the last cached value, which starts as the
        // light-mode resource colour.
        return incomingBgColor;
    }

    public String getInternalTerm2() {
        String value = null;
        // Same rules as getClientTerm2, with key B_Term_Set_Internal and fallback "Internal".
        if (!offlineMode && interactor != null) {
            value = interactor.getString("B_Term_Set_Internal", null);
            Log.d(TAG, "getInternalTerm(), tag value: {}", value);
        }
        return value == null ? "Internal" : value;
    }

    public ColorFilter getNullColorFilter() {
        return null;
    }

    public int getNewBrandingBackgroundColor() {
        String value = null;
        // With branding disabled or no interactor, value stays null and the result falls back to
        // the brand colour below.
        if (!isBrandingDisabled() && interactor != null) {
            if (AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
                value = interactor.getString("B_Branding_Background_Color_Dark_Mode", "");

                // An explicit dark-mode background is returned as parsed, skipping the
                // Scheme.dark conversion below.
                if (!TextUtils.isEmpty(value)) {
                    // use dark mode color
                    return parseColorOrDefault(value, ApplicationDelegate.getColor2(R.color.mxColorPrimary));
                }
            }

            // The mobile-specific key takes priority over the generic background key.
            value = interactor.getString("B_Branding_Mobile_Background_Color", "");
            if (TextUtils.isEmpty(value)) {
                value = interactor.getString("B_Branding_Background_Color", "");
            }
            Log.d(TAG, "getNewBrandingColor(), tag value: {}", value);
        }

        // An empty value uses the brand colour, and an unparseable one uses mxColorPrimary.
        int color = TextUtils.isEmpty(value) ? getBrandingColor2() : parseColorOrDefault(value, ApplicationDelegate.getColor2(R.color.mxColorPrimary));

        boolean isDarkMode = AndroidUtils.isDarkTheme(ApplicationDelegate.getContext());
        // In dark mode, a colour that did not come from the explicit dark-mode key is replaced by
        // its dark scheme's primary.
        if (isDarkMode) {
            Scheme themeColor = Scheme.dark(color);
            color = themeColor.getPrimary();
        }

        return color;
    }

    public int getNewBrandingForegroundColor() {
        String value = null;
        boolean isDarkMode = AndroidUtils.isDarkTheme(ApplicationDelegate.getContext());

        if (!isBrandingDisabled() && interactor != null) {
            // In dark mode the light-mode foreground keys are never read.
            if (isDarkMode) {
                value = interactor.getString("B_Branding_Foreground_Color_Dark_Mode", "");
                if (!TextUtils.isEmpty(value)) {
                    // use dark mode color
                    return parseColorOrDefault(value, getDefaultColor());
                }
            } else {
                // The mobile-specific key takes priority over the generic foreground key.
                value = interactor.getString("B_Branding_Mobile_Foreground_Color", "");
                if (TextUtils.isEmpty(value)) {
                    value = interactor.getString("B_Branding_Foreground_Color", "");
                }
            }
            Log.d(TAG, "getNewBrandingFgColor(), tag value: {}", value);
        }

        // Without an explicit dark-mode foreground, dark mode always derives the colour from the
        // background. It is the on-primary colour of the dark scheme built from
        // getNewBrandingBackgroundColor, and that background may itself already be a dark-scheme
        // primary.
        if (isDarkMode) {
            Scheme themeColor = Scheme.dark(getNewBrandingBackgroundColor());
            return themeColor.getOnPrimary();
        }

        // In light mode, an empty or unparseable value yields transparent.
        return TextUtils.isEmpty(value) ? getDefaultColor() : parseColorOrDefault(value, getDefaultColor());
    }

    public int getOutgoingBackgroundColor2() {
        boolean isDarkMode = AndroidUtils.isDarkTheme(ApplicationDelegate.getContext());
        // Same flow as getIncomingBackgroundColor2, for the outgoing keys, outgoingBgColor and the
        // mx_chat_feed_to_bg resources.
        String key = isDarkMode ? "B_Outgoing_Msg_BgColor_Dark_Mode" : "B_Outgoing_Msg_BgColor";

        if (!isBrandingDisabled() && interactor != null) {
            String value = interactor.getString(key, "");
            if (isDarkMode && TextUtils.isEmpty(value)) {
                value = interactor.getString("B_Outgoing_Msg_BgColor", "");
            }
            Log.d(TAG, "getOutgoingBackgroundColor(), tag value: {}", value);
            if (!TextUtils.isEmpty(value)) {
                outgoingBgColor = parseColorOrDefault(value, outgoingBgColor);
            } else {
                return isDarkMode ?
                        ApplicationDelegate.getColor2(R.color.mx_chat_feed_to_bg_dark) :
                        ApplicationDelegate.getColor2(R.color.mx_chat_feed_to_bg);
            }
        }
        return outgoingBgColor;
    }

    public int getThemeRes(Context context) {
        // Resolving the brand colour here can persist a changed value, as in getBrandingColor2.
        int primaryColor = getBrandingColor2();

        Log.d(TAG, "getThemeRes: oldPrimaryColor={}, newPrimaryColor={}", lastPrimaryColor, primaryColor);
        // Both light and dark choices are refreshed together, so switching mode later needs no new
        // search.
        if (primaryColor != lastPrimaryColor) {
            lastPrimaryColor = primaryColor;
            updateThemeResLight(primaryColor);
            updateThemeResDark(primaryColor);
        }

        // The mode is read from the application context on each call, so the result follows the
        // current night-mode setting.
        if (AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
            return darkThemeRes;
        } else {
            return lightThemeRes;
        }
    }

    public boolean hasNewBrandingColor() {
        // This check needs only the interactor; unlike the colour getters, it does not consult
        // isBrandingDisabled or offline mode.
        if (interactor == null) {
            Log.w(TAG, "hasNewBrandingColor: invalid interactor!");
            return false;
        }

        // The mobile key is checked first in both modes, and only then the mode-specific key.
        // getNewBrandingBackgroundColor instead tries the dark-mode key first when in dark mode.
        String value = interactor.getString("B_Branding_Mobile_Background_Color", "");
        if (TextUtils.isEmpty(value)) {
            String key = AndroidUtils.isDarkTheme(ApplicationDelegate.getContext()) ? "B_Branding_Background_Color_Dark_Mode" : "B_Branding_Background_Color";
            value = interactor.getString(key, "");
        }

        // Only presence is tested, so a value that fails to parse still returns true.
        return !TextUtils.isEmpty(value);
    }

    public boolean hasNewBrandingFgColor() {
        if (interactor == null) {
            Log.w(TAG, "hasNewBrandingFgColor: invalid interactor!");
            return false;
        }

        // Same lookup order as hasNewBrandingColor, using the foreground keys.
        String value = interactor.getString("B_Branding_Mobile_Foreground_Color", "");
        if (TextUtils.isEmpty(value)) {
            String key = AndroidUtils.isDarkTheme(ApplicationDelegate.getContext()) ? "B_Branding_Foreground_Color_Dark_Mode" : "B_Branding_Foreground_Color";
            value = interactor.getString(key, "");
        }

        return !TextUtils.isEmpty(value);
    }

    private int parseColorOrDefault(String color, int defaultColor) {
        try {
            // Null or empty input returns defaultColor without calling Color.parseColor.
            if (!TextUtils.isEmpty(color)) {
                // Three-digit shorthand is expanded by doubling each digit, for example "#abc"
                // becomes "#aabbcc", which parses to opaque 0xFFAABBCC.
                if (color.startsWith("#") && color.length() == 4) {
                    return Color.parseColor(new StringBuffer("#")
                            .append(color.substring(1,2)).append(color.substring(1,2))
                            .append(color.substring(2,3)).append(color.substring(2,3))
                            .append(color.substring(3,4)).append(color.substring(3,4))
                            .toString());
                } else {
                    // Other forms go straight to Color.parseColor, which accepts "#rrggbb",
                    // "#aarrggbb" and a set of colour names, and throws IllegalArgumentException
                    // otherwise.
                    return Color.parseColor(color);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "parseColor: unknownColor {}", color, e);
        }
        // Reached for empty input or after a parse failure that was logged.
        return defaultColor;
    }

    public void init() {
        // offlineMode must be set before start(), because the wording loaders read it.
        offlineMode = FeatureFlags.getInstance().getBoolean(R.bool.enable_offline_branding);
        loadEnvironment();
        // Despite its name, this reads the four saved wording maps back from local storage so they
        // are usable before start() fetches fresh values.
        saveWordingToPrefs();
    }

    private void saveWordingToPrefs() {
        restoreWording("PREF_KEY_WORDING_BINDER", binderWording);
        restoreWording("PREF_KEY_WORDING_BINDERS", bindersWording);
        restoreWording("PREF_KEY_WORDING_MEET", meetWording);
        restoreWording("PREF_KEY_WORDING_MEETING", meetingWording);
    }

    private void restoreWording(String prefKey, Map<String, String> wording) {
        // Stored entries are merged into the existing map without clearing it first.
        if (wording == null) return;
        String value = ApplicationDelegate.getInstance().readOrgBrandingFromLocal2(prefKey);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject json = new JSONObject(value);
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // getString throws JSONException for a missing key. The catch below then stops
                    // the loop, keeping the entries already added.
                    wording.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "readWording error for key {}", prefKey, e);
            }
        }
    }

    public void start() {
        // A new interactor replaces any previous one on each call; the getters depend on it being
        // set.
        interactor = new BrandingInteractorImpl();
        // Wording is fetched right after the interactor exists. Entries restored by init are
        // replaced only when the interactor's JSON differs from the last parsed source or
        // forceReload is set.
        loadAllWording();
    }

    public void loadEnvironment() {
        // Called from init and may be called again to refresh the reference.
        environment = ApplicationDelegate.getBinderProvider();
    }
}
