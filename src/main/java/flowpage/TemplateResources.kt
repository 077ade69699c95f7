/*
 * Maps a few fixed template title strings to integer resource values and to text. Each function
 * needs an exact, case-sensitive match on the raw title, and any other title gets that function's
 * fallback. The formatted title adds the current profile's email to a string resource.
 */
package flowpage

import android.content.Context
import app.binder.MyProfileInteractorImpl

object TemplateResources {
    @JvmStatic
    fun getTemplateIcon(realTemplateTitle: String, ctx: Context): Int {
        return when (realTemplateTitle) {
            "[Signup] Client Onboarding - [Client Name]" -> 2131231391
            "[Signup] Order Approval For [Vendor Name]" -> 2131231392
            "[Signup] Consulting Project For [Customer Name]" -> 2131231574
            "[Signup] Client Service Project - [Client Name]" -> 2131231393
            else -> 2131231391
        }
    }

    @JvmStatic
    fun getFormattedTemplateTitle(realTemplateTitle: String, ctx: Context): String {
        return when (realTemplateTitle) {
            "[Signup] Client Onboarding - [Client Name]" -> {
                ctx.getString(
                    2132017593,
                    MyProfileInteractorImpl.getInstance().getEmail()
                )
            }
            "[Signup] Order Approval For [Vendor Name]" -> {
                ctx.getString(
                    2132018778,
                    MyProfileInteractorImpl.getInstance().getEmail()
                )
            }
            "[Signup] Consulting Project For [Customer Name]" -> {
                ctx.getString(
                    2132017650,
                    MyProfileInteractorImpl.getInstance().getEmail()
                )
            }
            else -> ""
        }
    }

    /**
     * Titles that don't match return the description the caller passed in, unchanged.
     */
    @JvmStatic
    fun getTemplateDescription(
        realTemplateTitle: String,
        description: String,
        ctx: Context
    ): String {
        return when (realTemplateTitle) {
            "[Signup] Client Onboarding - [Client Name]" -> {
                ctx.getString(
                    2132017594
                )
            }
            "[Signup] Order Approval For [Vendor Name]" -> {
                ctx.getString(
                    2132018779
                )
            }
            "[Signup] Consulting Project For [Customer Name]" -> {
                ctx.getString(
                    2132017651
                )
            }
            else -> description
        }
    }

    /**
     * Titles that don't match, including the client service one, are returned as given.
     */
    @JvmStatic
    fun getTemplateTitle(realTemplateTitle: String, ctx: Context): String {
        return when (realTemplateTitle) {
            "[Signup] Client Onboarding - [Client Name]" -> {
                ctx.getString(2132017592)
            }
            "[Signup] Order Approval For [Vendor Name]" -> {
                ctx.getString(2132018777)
            }
            "[Signup] Consulting Project For [Customer Name]" -> {
                ctx.getString(2132017649)
            }
            else -> realTemplateTitle
        }
    }
}
