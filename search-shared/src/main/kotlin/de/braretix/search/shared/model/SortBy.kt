/*
 * Pairs each sort option with its fixed sortField string.
 */
package de.braretix.search.shared.model

enum class SortBy(
    val sortField: String,
) {
    NAME("name_sort"),
    JUST_APP_ID("just_app_id"),
    MODIFY_DATE("modify_date"),
    SCORE("score")
}
