/*
 * Describes each searchable kind of item by its owning app, the item-type string used in the index
 * and a rank for ordering. The companion builds lookup maps once, so code can resolve a type from
 * an item string or list an app's types by rank.
 */
package de.braretix.search.shared.model

import de.braretix.search.shared.model.JustApp.DRIVE
import de.braretix.search.shared.model.JustApp.NEWS
import de.braretix.search.shared.model.JustApp.PEOPLE
import de.braretix.search.shared.model.JustApp.WIKI

enum class SearchType(val app: JustApp, val itemType: String, val indexOrder: Int) {
    PROFILE(PEOPLE, "PROFILE", 2),
    USER_GROUP(PEOPLE, "USER_GROUP", 1),
    NEWS_POST(NEWS, "POST", 6),
    NEWS_CHANNEL(NEWS, "CHANNEL", 3),
    CHAT(JustApp.CHAT, "CHAT", 5),
    DRIVE_SHARE(DRIVE, "DRIVE_DOCUMENT", 9),
    DRIVE_FOLDER(DRIVE, "DRIVE_DOCUMENT", 10),
    DRIVE_FILE(DRIVE, "DRIVE_DOCUMENT", 11),
    WIKI_WIKI(WIKI, "WIKI_WIKI", 4),
    WIKI_CHAPTER(WIKI, "WIKI_CHAPTER", 7),
    WIKI_ARTICLE(WIKI, "WIKI_ARTICLE", 8);

    companion object {
        /**
         * associateBy keeps the last entry for a duplicate key, so the three DRIVE entries sharing
         * DRIVE_DOCUMENT all resolve to DRIVE_FILE.
         */
        private val byItemType: Map<String, SearchType> = entries.associateBy { it.itemType }
        /**
         * An unknown string throws IllegalStateException from checkNotNull instead of returning
         * null.
         */
        fun fromItemType(itemType: String): SearchType =
            checkNotNull(byItemType[itemType]) { "$itemType is not a SearchType" }

        private val byAppName = entries.groupBy { it.app }
        /**
         * Sorts on every call by ascending indexOrder. For example, PEOPLE gives USER_GROUP (1)
         * then PROFILE (2), and an app with no entries gives an empty list.
         */
        fun getByAppName(app: JustApp): List<SearchType> = byAppName.getOrDefault(
            app,
            emptyList()
        ).sortedBy { it.indexOrder }
    }
}
