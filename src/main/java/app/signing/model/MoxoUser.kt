/*
 * A text form field that adds no members of its own to TextFieldData.
 */
package app.signing.model

class MoxoUser: TextFieldData() {
}
