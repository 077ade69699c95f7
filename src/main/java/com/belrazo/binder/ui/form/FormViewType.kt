package com.belrazo.binder.ui.form

/**
 * Chooses which URL FormFragment loads.
 */
enum class FormViewType {
    TEMPLATE_PREVIEW,
    FORM_PREVIEW,
    FORM_FILLING,   /* go to fillout form */
    RESPONSE      /* go to view form */
}
