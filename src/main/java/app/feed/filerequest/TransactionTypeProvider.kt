package app.feed.filerequest

object TransactionTypeProvider {
    /**
     * Each handler is built lazily on first lookup and then shared, so every resolver below
     * returns the same instance for a given kind.
     */
    private val awaitType: TransactionType by lazy { AwaitTransactionType() }
    private val pdfFormType: TransactionType by lazy { PdfFormTransactionType() }
    private val integrationType: TransactionType by lazy { IntegrationTransactionType() }
    private val fenvaRiaType: TransactionType by lazy { FenvaRiaTransactionType() }
    private val fileRequestType: TransactionType by lazy { FileRequestTransactionType() }
    private val decisionType: TransactionType by lazy { DecisionTransactionType() }
    private val todoType: TransactionType by lazy { ToDoTransactionType() }

    fun forName(type: String): TransactionType = when (type) {
        "TRANSACTION_TYPE_PDF_FORM" -> pdfFormType
        "TRANSACTION_TYPE_FILE_REQUEST" -> fileRequestType
        "TRANSACTION_TYPE_TODO" -> todoType
        "TRANSACTION_TYPE_MEET_REQUEST" -> fenvaRiaType
        "TRANSACTION_TYPE_AWAIT" -> awaitType
        "TRANSACTION_TYPE_DECISION" -> decisionType
        "TRANSACTION_TYPE_INTEGRATION" -> integrationType
        else -> UnknownTransactionType
    }

    /**
     * Only four kinds are mapped here; any other TransactionType2 value falls back to
     * UnknownTransactionType rather than failing.
     */
    fun forKind(type: TransactionType2): TransactionType = when (type) {
        TransactionType2.PDF_FORM -> pdfFormType
        TransactionType2.AWAIT -> awaitType
        TransactionType2.DECISION -> decisionType
        TransactionType2.INTEGRATION -> integrationType
        else -> UnknownTransactionType
    }

    // Maps the numeric transaction type code to its handler
    fun forCode(type: Int): TransactionType = when (type) {
        90 -> awaitType
        80 -> decisionType
        40 -> fenvaRiaType
        78 -> integrationType
        30 -> fileRequestType
        70 -> pdfFormType
        79 -> todoType
        else -> UnknownTransactionType
    }

    /**
     * Only decision, integration and PDF form actions resolve; every other ActionType gets
     * UnknownTransactionType.
     */
    fun forLimitedKind(type: ActionType) : TransactionType = when (type) {
        ActionType.DECISION -> decisionType
        ActionType.INTEGRATION -> integrationType
        ActionType.PDF_FORM -> pdfFormType
        else -> UnknownTransactionType
    }
}
