package validation

/**
 * Three verification modes; ValidValue hands its mode on to InvalidValue.
 */
enum class VerificationMode {
    STRICT,
    LOG,
    QUIET
}
