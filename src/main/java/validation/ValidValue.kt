package validation

/**
 * This class wraps a value that is valid in the scope of some domain
 * specific condition.
 */
class ValidValue<T>(
    private val value: T,
    private val tag: String,
    private val verificationMode: VerificationMode,
    private val logger: Logger
) : Valid<T>() {

    override fun getValue(): T = value

    /**
     * Returns this instance unchanged when the condition holds, so filters can be chained.
     */
    override fun filter(message: String, condition: (T) -> Boolean): Valid<T> =
        if (condition.invoke(value)) {
            this
        } else {
            // The failing value keeps its tag, logger and mode so reporting can follow the
            // configured mode.
            InvalidValue(value, tag, message, logger, verificationMode)
        }
}
