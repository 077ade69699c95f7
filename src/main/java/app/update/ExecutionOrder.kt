/*
 * Two execution order values, SEQUENTIAL and PARALLEL, with no further behavior.
 */
package app.update

enum class ExecutionOrder {
    SEQUENTIAL, PARALLEL
}
