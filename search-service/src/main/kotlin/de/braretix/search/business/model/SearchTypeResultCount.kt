/*
 * Pairs a search type with its result count, stored as any Number.
 */
package de.braretix.search.business.model

import de.braretix.search.shared.model.SearchType

data class SearchTypeResultCount(val type: SearchType, val count: Number)
