/*
 * Builds drawables for group avatars and labels. Some are rounded-rectangle backgrounds tinted
 * from theme attributes or a color resource. Others are letter avatars drawn by TextDrawable from
 * the group's initial. The two letter builders share getGroupInitialLetter and differ only in text
 * color, white or the theme's primary color. Corner radii are given in dp and converted to pixels
 * per device.
 */
package app.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import androidx.core.graphics.ColorUtils
import app.model.GroupObject
import theme.ThemeColors
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import java.util.Locale

class GroupAvatars {
    companion object {
        /**
         * Border and fill both get alpha 25, because (255 * 0.1).toInt() truncates 25.5. The
         * border takes colorOnSurface and falls back to black when the attribute is missing.
         */
        fun createDefaultAvatarBackground(context: Context): Drawable {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.shape = GradientDrawable.RECTANGLE
            //border color: colorOnSurface
            val borderColor = ThemeColors.getColor(context, R.attr.colorOnSurface, Color.BLACK)

            //alpha 0.1
            gradientDrawable.setStroke(
                context.resources.getDimension(R.dimen.dimen_1).toInt(),
                ColorUtils.setAlphaComponent(borderColor, (255 * 0.1).toInt())
            )
            // If colorPrimary does not resolve, the fallback 0 becomes black at alpha 25 once the
            // alpha is applied below.
            val bgColor = ThemeColors.getColor(context, R.attr.colorPrimary, 0)
            gradientDrawable.setColor(ColorUtils.setAlphaComponent(bgColor, (0.1 * 255).toInt()))
            gradientDrawable.cornerRadius = UIDeviceHelper.dpToPx(context, 12f)
            return gradientDrawable
        }

        @JvmStatic
        fun createAvatarDrawable(context: Context, group: GroupObject): Drawable {
            return TextDrawable(
                context.resources,
                Color.WHITE,
                16,
                48f,
                getGroupInitialLetter(group)
            )
        }

        fun createThemedAvatarDrawable(context: Context, group: GroupObject): Drawable {
            return TextDrawable(
                context.resources,
                ThemeColors.getColor(context, R.attr.colorPrimary, 0),
                16,
                48f,
                getGroupInitialLetter(group)
            )
        }

        @JvmStatic
        fun getGroupInitialLetter(group: GroupObject): String {
            // Trimming with it <= ' ' strips every leading and trailing character up to and
            // including space, control characters too. A null, empty or blank name gives an empty
            // string. Otherwise the first character is uppercased in the default locale, so "
            // team" gives "T".
            return if (TextUtils.isEmpty(group.brandNameOrName) || group.brandNameOrName.trim { it <= ' ' }.isEmpty()) {
                ""
            } else group.brandNameOrName.trim { it <= ' ' }.substring(0, 1)
                .uppercase(Locale.getDefault())
        }

        @JvmStatic
        fun createSecondaryLabelBackground(context: Context, view: View?): Drawable {
            // Unlike the avatar background, the fill comes from a fixed color resource rather than
            // a theme attribute, and no stroke is drawn.
            val backgroundColor =
                context.resources.getColor(R.color.light_label_secondary)
            val gradientDrawable = GradientDrawable()
            gradientDrawable.shape = GradientDrawable.RECTANGLE
            gradientDrawable.setColor(backgroundColor)
            gradientDrawable.cornerRadius = UIDeviceHelper.dpToPx(context, 6f)
            return gradientDrawable
        }
    }
}
