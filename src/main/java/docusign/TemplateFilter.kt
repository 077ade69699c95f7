/*
 * Defines a fixed set of four template filter choices.
 */
package docusign

enum class TemplateFilter constructor() {
    /**
     * Reordering these constants changes their ordinal values.
     */
    MY_TEMPLATES, SHARED_WITH_ME, FAVOURITES, ALL_TEMPLATES
}
