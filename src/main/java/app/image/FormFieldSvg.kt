/*
 * Turns one PDF form field description into SVG element strings, each tagged with a numeric data
 * type. buildFields switches on the field's type string. Text, multi-line text and dropdown fields
 * become a single textArea element built from the first widget, while checkbox and radio fields
 * become one image element per widget. Signature fields and unrecognised types yield null instead
 * of a list.
 */
package app.image

import app.util.XmlEscaper
import app.core2.ApplicationDelegate
import app.feed.model.PdfFormData
import app.util.StringUtils
import com.google.gson.Gson
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import java.util.Locale

class FormFieldSvg {

    companion object {

        /**
         * Builds one self-closing image tag per widget, in widget order, and a null field specific
         * or widget list gives an empty list. Radio buttons also carry a fieldName, so widgets of
         * one group can be matched.
         */
        private fun checkboxSvgs(data: PdfFormData.PdfFormFieldMap, isRadioButton: Boolean = false): List<String> {
            val svgs = ArrayList<String>()

            data.getFieldSpecific()?.pdfFormFieldSpecifics?.forEach { widget ->
                val svgTag = StringBuffer()

                // Locale.US keeps the decimal point a dot whatever the device locale, and %f
                // prints six decimals, so a width of 12.5 becomes "12.500000". The rotation is
                // written as zero for every widget.
                svgTag.append(String.format(Locale.US,
                    "<image x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                    widget.x, widget.y, widget.width, widget.height, 0, 0, 0))


                widget.formFieldFlags?.let {
                    svgTag.append("fieldFlags=\"$it\" ")
                }
                svgTag.append("fromPDFForm=\"1\" ")
                if (isRadioButton) {
                    // The name's hashCode is written rather than the name itself, so two widgets
                    // with the same name get the same value.
                    widget.name?.let {
                        svgTag.append("fieldName=\"${it.hashCode()}\" ")
                    }
                }
                // Export values come from the PDF and are escaped because they sit inside a
                // double-quoted attribute.
                widget.exportValue?.let {
                    svgTag.append("fieldExportValue=\"${XmlEscaper.escape(it)}\" ")
                }
                svgTag.append("xlink:href=\"").append("").append("\" ")
                if (data.getType() == FormFieldType.FORM_FIELD_TYPE_CHECKBOX.value ||
                    data.getType() == FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.value) {
                    svgTag.append("sign-checkbox-value=\"0\" ")
                }
                svgTag.append("/>")


                Log.d("Form2SignSvgUtil", "checkboxSvg=$svgTag")
                svgs.add(svgTag.toString())
            }
            return svgs
        }

        /**
         * Only the first widget spec is read, so it must exist, and an empty list throws. Returns
         * an empty string when the field has no specifics.
         */
        private fun textSvg(data: PdfFormData.PdfFormFieldMap): String {
            data.getFieldSpecific()?.let { appearance ->
                val svgTag = StringBuffer()

                // the widget name is read but the placeholder depends only on the options
                if (!StringUtils.isNullOrEmpty(appearance.pdfFormFieldSpecifics[0].name)) {
                    appearance.pdfFormFieldSpecifics[0].name
                }
                // Fields carrying options get the Select prompt, and all others get the Text
                // prompt.
                val placeholder = if (appearance.options == null) {
                    ApplicationDelegate.getString(R.string.Text)
                } else {
                    ApplicationDelegate.getString(R.string.Select)
                }

                svgTag.append(String.format(Locale.US,
                    "<textArea x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" placeholder=\"%s\" ",
                    appearance.pdfFormFieldSpecifics[0].x, appearance.pdfFormFieldSpecifics[0].y, appearance.pdfFormFieldSpecifics[0].width, appearance.pdfFormFieldSpecifics[0].height, placeholder))

                // The options are serialized to JSON with Gson and then XML-escaped, since the
                // JSON's double quotes would otherwise end the attribute early.
                if (appearance.options != null) {
                    val gson = Gson()
                    val jsonArray : String = gson.toJson(data.getFieldSpecific()!!.options)
                    svgTag.append("options=\"${XmlEscaper.escape(jsonArray)}\" ")
                }

                appearance.pdfFormFieldSpecifics[0].formFieldFlags?.let {
                    svgTag.append("fieldFlags=\"$it\" ")
                }
                svgTag.append("fromPDFForm=\"1\" ")
                appearance.pdfFormFieldSpecifics[0].exportValue?.let {
                    svgTag.append("fieldExportValue=\"${XmlEscaper.escape(it)}\" ")
                }

                // The style is fixed: black fill, no stroke, sans-serif at size 9, with weight,
                // style and alignment left blank.
                svgTag.append("style=\"fill:rgb(0,0,0);stroke:none;stroke-width:0.0px;stroke-opacity:1.000000;" +
                        "font-family:sans-serif;font-weight:;font-style:;font-size:9;vertical-align:;text-align:" +
                        "\"")

                svgTag.append(">")

                svgTag.append("</textArea>")

                Log.d("Form2SignSvgUtil", "TextSvg=$svgTag")
                return svgTag.toString()
            }
            return ""
        }

        /**
         * Text-like types map to data type 90, and checkbox and radio types map to 100. Each
         * branch returns at once, and the else branch returns null for signature and unknown
         * types.
         */
        fun buildFields(data: PdfFormData.PdfFormFieldMap): List<SignatureFieldData>? {
            val sigs = ArrayList<SignatureFieldData>()
            val textDataType = 90
            val checkboxDataType = 100
            when (data.getType()) {
                FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.value,
                FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.value,
                FormFieldType.FORM_FIELD_TYPE_CHOICE.value -> {
                    sigs.add(SignatureFieldData(textDataType, textSvg(data)))
                    return sigs
                }
                FormFieldType.FORM_FIELD_TYPE_CHECKBOX.value -> {
                    checkboxSvgs(data).forEach {
                        sigs.add(SignatureFieldData(checkboxDataType, it))
                    }
                    return sigs
                }
                FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.value -> {
                    checkboxSvgs(data, true).forEach {
                        sigs.add(SignatureFieldData(checkboxDataType, it))
                    }
                    return sigs
                }
                else -> return null
            }
        }

        /** The name the page-assign screen calls [buildFields] by. */
        fun getSignatureFields(data: PdfFormData.PdfFormFieldMap): List<SignatureFieldData>? = buildFields(data)
    }

    /**
     * Values are the type strings in the form field's type that buildFields compares against.
     */
    enum class FormFieldType(val value: String) {
        FORM_FIELD_TYPE_RADIO_BUTTON("SingleSelection"),
        FORM_FIELD_TYPE_CHECKBOX("MultiSelection"),
        FORM_FIELD_TYPE_MULTILINE_TEXT("MultiLineText"),
        FORM_FIELD_TYPE_SINGLE_TEXT("SingleLineText"),
        FORM_FIELD_TYPE_CHOICE("DropdownList"),
        FORM_FIELD_TYPE_SIGNATURE("Signature")
    }

    /**
     * Equality and hashCode both use dataType and svgTag, so two entries built from identical
     * markup compare equal. hashCode is 31 times dataType plus the tag's hash, for example 90 * 31
     * = 2790 plus that hash.
     */
    class SignatureFieldData(val dataType: Int, val svgTag: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SignatureFieldData) return false
            if (dataType != other.dataType) return false
            if (svgTag != other.svgTag) return false
            return true
        }

        override fun hashCode(): Int {
            var result = dataType
            result = 31 * result + svgTag.hashCode()
            return result
        }

        override fun toString(): String {
            return "SignatureFieldData(dataType=$dataType, svgTag=$svgTag)"
        }
    }
}
