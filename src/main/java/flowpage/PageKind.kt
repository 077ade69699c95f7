/*
 * How a page is classed by its steps: all forms, all file requests, or anything else.
 */
package flowpage

enum class PageKind {
    FORMS,
    FILE_REQUESTS,
    MORE_ACTIONS
}
