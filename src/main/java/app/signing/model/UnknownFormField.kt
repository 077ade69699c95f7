/*
 * A form field whose value type and style type are both plain nullable strings.
 */
package app.signing.model

class UnknownFormField: FormField<String?, String?>() {
}
