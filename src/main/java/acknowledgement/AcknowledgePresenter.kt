package acknowledgement

import app.model.Transaction

/** The acknowledge-attachments screen's presenter: the flow-attachments presenter of the review. */
typealias AcknowledgePresenter = AcknowledgeReviewPresenter

/** Binds the presenter to the transaction whose attachments are acknowledged (= setData). */
fun AcknowledgeReviewPresenter.setTransaction(transaction: Transaction?) = setData(transaction)
