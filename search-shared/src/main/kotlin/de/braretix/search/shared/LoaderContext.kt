package de.braretix.search.shared

import de.braretix.search.shared.model.SearchType

/**
 * What a load request is about: the search type of the ids it asks for.
 */
data class LoaderContext(val type: SearchType)
