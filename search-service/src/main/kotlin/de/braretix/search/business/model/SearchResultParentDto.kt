package de.braretix.search.business.model

import de.braretix.search.shared.model.SearchType

/**
 * The parent of a search hit, as shown beside it.
 */
data class SearchResultParentDto(val id: String, val name: String, val type: SearchType)
