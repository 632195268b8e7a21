package de.braretix.search.shared.model

/**
 * Additional fields that the search results pass on to the client, by their field key.
 */
enum class GlobalAdditionalFields {
    /**
     * SearchDriveFileType lists the values this field holds.
     */
    FILE_TYPE
}
