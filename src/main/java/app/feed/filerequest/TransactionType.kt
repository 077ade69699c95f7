/*
 * Maps integer transaction codes to named types; fromCode returns the first constant with a
 * matching code.
 */
package app.feed.filerequest

enum class TransactionType(val code: Int) {
    INVALID(0),

    SEND_FILE(10), FORM_FILLING(20), FILE_REQUEST(30), MEET_REQUEST(31),
    APPROVAL(40), ACKNOWLEDGE(41), SIGNATURE(50), TODO(60), DOCSIGN(70),
    LAUNCH_WEB_APP(72), INTEGRATION(73), NEW_TODO(74),
    AB(2), DECISION(75), AWAIT(76), PDF_FORM(77), AUTOMATION(3);

    companion object {
        @JvmStatic
        fun fromCode(code: Int): TransactionType {
            // Throws NoSuchElementException when no constant matches.
            return values().first { it.code == code }
        }
    }
}
