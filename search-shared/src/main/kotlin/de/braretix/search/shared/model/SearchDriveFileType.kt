package de.braretix.search.shared.model

/**
 * Values of the drive file type additional field ([GlobalAdditionalFields.FILE_TYPE]).
 */
enum class SearchDriveFileType {
    /**
     * OTHER covers files that fit none of the listed kinds.
     */
    DOCUMENT,
    SPREADSHEET,
    PRESENTATION,
    PDF,
    IMAGE,
    VIDEO,
    AUDIO,
    ARCHIVE,
    OTHER
}
