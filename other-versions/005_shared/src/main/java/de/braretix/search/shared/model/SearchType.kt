/*
 * Enumerates the kinds of searchable items and ties each one to an app and an item-type string,
 * with lookups that map that string back to a constant and list the constants of an app.
 */
package de.braretix.search.shared.model

enum class SearchType(val app: JustApp, val itemType: String) {
    PROFILE(JustApp.PEOPLE, "PROFILE"),
    USER_GROUP(JustApp.PEOPLE, "USER_GROUP"),

    NEWS_POST(JustApp.NEWS, "POST"),
    NEWS_CHANNEL(JustApp.NEWS, "CHANNEL"),

    CHAT(JustApp.CHAT, "CHAT"),

    DOCUMENT(JustApp.DRIVE, "DRIVE_DOCUMENT"),

    WIKI_WIKI(JustApp.WIKI, "WIKI_WIKI"),
    WIKI_CHAPTER(JustApp.WIKI, "WIKI_CHAPTER"),
    WIKI_ARTICLE(JustApp.WIKI, "WIKI_ARTICLE"),
    ;

    companion object {
        private val byItemType = values().associateBy { it.itemType }
        private val byAppName = values().groupBy { it.app }

        /**
         * An unknown string throws IllegalStateException, e.g. "DOCUMENT" fails because DOCUMENT
         * is stored as "DRIVE_DOCUMENT".
         */
        fun fromItemType(itemType: String): SearchType =
            checkNotNull(byItemType[itemType]) {
                "$itemType is not a SearchType"
            }

        /**
         * An app with no constant yields an empty list, never null.
         */
        fun getByAppName(app: JustApp) = byAppName[app] ?: emptyList()
    }
}
