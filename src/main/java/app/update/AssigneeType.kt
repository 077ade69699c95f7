/*
 * Five assignee kinds; StepWrapper uses NORMAL when none is given.
 */
package app.update

enum class AssigneeType {
    NORMAL, UPLOADER, REVIEWER, APPROVAL_REVIEWER, DOCUSIGN_COPY
}
