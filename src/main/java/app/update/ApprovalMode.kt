/*
 * Three approval modes, declared in the order ANYONE, MAJORITY, ALL.
 */
package app.update

enum class ApprovalMode {
    ANYONE, MAJORITY, ALL
}
