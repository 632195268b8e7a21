/*
 * Groups a search's optional criteria; every field is nullable, and archiveStatus can be left out,
 * defaulting to null.
 */
package de.braretix.search.business.model

import de.braretix.search.shared.model.ArchiveStatus
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchType

data class Filter(
    val searchType: SearchType?,
    val fileType: String?,
    val app: JustApp?,
    val archiveStatus: ArchiveStatus? = null,
)
