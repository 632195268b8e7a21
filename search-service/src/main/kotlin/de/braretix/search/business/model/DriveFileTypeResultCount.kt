/*
 * Pairs a drive file type with its result count, stored as any Number.
 */
package de.braretix.search.business.model

import de.braretix.search.shared.model.SearchDriveFileType

data class DriveFileTypeResultCount(val type: SearchDriveFileType, val count: Number)
