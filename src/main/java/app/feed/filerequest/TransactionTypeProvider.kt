/*
 * Resolves the renderer for a transaction from a string name, a TransactionType, a numeric code or
 * an ActionType. Each renderer is a lazily built singleton shared by all four lookups, so the same
 * kind always yields the same instance. Input that is not recognized never fails and returns
 * TransactionFeedTextFactory instead. The lookups cover different sets: forName and forCode map
 * seven kinds, forKind four and forLimitedKind three.
 */
package app.feed.filerequest

object TransactionTypeProvider {
    /**
     * Each renderer is built on first access. Kotlin's default lazy is synchronized, so concurrent
     * first calls share one instance.
     */
    private val awaitType: WaitActionRenderer by lazy { WaitActionProvider() }
    private val pdfFormType: WaitActionRenderer by lazy { PdfFormMessages() }
    private val integrationType: WaitActionRenderer by lazy { FeedItemFactory() }
    private val fenvaRiaType: WaitActionRenderer by lazy { MeetingRequestMessages() }
    private val fileRequestType: WaitActionRenderer by lazy { FileRequestFactory() }
    private val decisionType: WaitActionRenderer by lazy { DecisionTransactionType() }
    private val todoType: WaitActionRenderer by lazy { TodoItemBuilder() }

    /**
     * Names must match exactly, including case. For example, "transaction_type_decision" falls
     * back to TransactionFeedTextFactory.
     */
    fun forName(type: String): WaitActionRenderer = when (type) {
        "TRANSACTION_TYPE_PDF_FORM" -> pdfFormType
        "TRANSACTION_TYPE_FILE_REQUEST" -> fileRequestType
        "TRANSACTION_TYPE_TODO" -> todoType
        "TRANSACTION_TYPE_MEET_REQUEST" -> fenvaRiaType
        "TRANSACTION_TYPE_AWAIT" -> awaitType
        "TRANSACTION_TYPE_DECISION" -> decisionType
        "TRANSACTION_TYPE_INTEGRATION" -> integrationType
        else -> TransactionFeedTextFactory
    }

    /**
     * Only four kinds are mapped here; any other TransactionType value falls back to
     * TransactionFeedTextFactory rather than failing.
     */
    fun forKind(type: TransactionType): WaitActionRenderer = when (type) {
        TransactionType.PDF_FORM -> pdfFormType
        TransactionType.AWAIT -> awaitType
        TransactionType.DECISION -> decisionType
        TransactionType.INTEGRATION -> integrationType
        else -> TransactionFeedTextFactory
    }

    // Maps the numeric transaction type code to its handler
    fun forCode(type: Int): WaitActionRenderer = when (type) {
        // For example, forCode(80) returns the same decisionType instance as
        // forName("TRANSACTION_TYPE_DECISION").
        90 -> awaitType
        80 -> decisionType
        40 -> fenvaRiaType
        78 -> integrationType
        30 -> fileRequestType
        70 -> pdfFormType
        79 -> todoType
        else -> TransactionFeedTextFactory
    }

    /**
     * Only decision, integration and PDF form actions resolve; every other ActionType gets
     * TransactionFeedTextFactory.
     */
    fun forLimitedKind(type: ActionType) : WaitActionRenderer = when (type) {
        // ActionType values map onto the same singletons as the other lookups, so the decision
        // renderer here is the one forCode(80) returns.
        ActionType.DECISION -> decisionType
        ActionType.INTEGRATION -> integrationType
        ActionType.PDF_FORM -> pdfFormType
        else -> TransactionFeedTextFactory
    }
}
