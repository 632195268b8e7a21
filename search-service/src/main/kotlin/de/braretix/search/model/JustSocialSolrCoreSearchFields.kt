/*
 * Gathers Solr field names as compile-time string constants, one per field, so code that builds
 * queries or documents can refer to a field by its constant instead of repeating the literal name.
 */
package de.braretix.search.model

object JustSocialSolrCoreSearchFields {
    const val SCORE = "score"
    const val ID = "id"
    const val NAME = "name"

    const val NAME_SUBSTRING = "name_substring"
    const val NAME_SORT = "name_sort"

    const val TYPE = "type"
    const val MODIFY_DATE = "modify_date"
    const val PUBLICATION_DATE = "publication_date"
    const val ARCHIVE_DATE = "archive_date"

    const val APP_ID = "just_app_id"

    const val TENANT_ID = "tenant_id"

    const val CONTENT = "content"

    /**
     * Contains the tags of the document.
     */
    const val TAGS = "tags"

    const val PARENT_ID = "parent_id"
    const val VISIBLE_FOR_ROLES = "visible_for_roles"
    const val VISIBLE_BY_PARENT_ID = "visible_by_parent_id"
    const val DIRECT_PARENT_ID = "direct_parent_id"

    const val RESTRICTED_VISIBLE_FOR_ROLES = "restricted_visible_for_roles"
    const val USE_RESTRICTED_VISIBILITY = "use_restricted_visibility"

    /**
     * Both values end in an underscore and act as prefixes rather than complete field names; a
     * full field name is formed by appending a suffix to them.
     */
    const val SEARCHABLE_FIELDS_PREFIX = "searchable_fields_"
    const val ADDITIONAL_FIELDS_PREFIX = "additional_fields_"
}
