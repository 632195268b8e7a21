/*
 * Serves three fixed wiki articles from memory to the search library's loader base class. Listing
 * ids answers which documents of a type exist, and loading by id returns the full documents for
 * the index. All articles carry the configured tenant and reader role.
 */
package de.braretix.search.example

import de.braretix.search.shared.DefaultSolrIndexDataLoader
import de.braretix.search.shared.LoaderContext
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.time.Instant
import java.util.stream.Stream

/**
 * The wiki articles this example holds in memory, all in the tenant `example.tenant-id` and readable
 * by the role `example.reader-role`.
 */
@Component
class ExampleDataLoader(
    queue: SolrIndexQueue,
    @Value("\${example.tenant-id}") tenantId: String,
    @Value("\${example.reader-role}") readerRole: String,
) : DefaultSolrIndexDataLoader(JustApp.WIKI, "1.0.0", queue) {
    /**
     * The configured tenant id is parsed once, so every article carries the same tenant.
     */
    private val tenant = TenantId.fromCanonicalId(tenantId)

    /**
     * Ids come from the position plus one, so "Office plants" at index 2 gets id "3". Keying the
     * map by id turns loadFullData into plain lookups.
     */
    private val articles = listOf(
        "Onboarding checklist" to "Every new colleague receives a laptop, a badge and a buddy in the first week.",
        "Travel expenses" to "Receipts for train tickets and hotels are submitted within thirty days.",
        "Office plants" to "The ficus in the lobby is watered every Monday by the facility team.",
    ).mapIndexed { i, (name, content) ->
        JustSocialFullUpdateSolrDocument(
            id = SearchableId("${i + 1}", SearchType.WIKI_ARTICLE.itemType), type = SearchType.WIKI_ARTICLE, name = name,
            app = JustApp.WIKI, modifiedDate = Instant.parse("2026-01-01T00:00:00Z"),
            publicationDate = Instant.parse("2026-01-01T00:00:00Z"), tenantId = tenant, visibleForRoles = setOf(readerRole),
            content = content,
        )
    }.associateBy { it.id }

    /**
     * A null tenant matches every tenant. Any type but WIKI_ARTICLE, or any other tenant, yields
     * an empty stream.
     */
    override fun getAllSearchableIdForType(type: SearchType, tenantId: TenantId?): Stream<SearchableId> =
        articles.values.filter { it.type == type && (tenantId == null || it.tenantId == tenantId) }.map { it.id }.stream()

    /**
     * An unknown id maps to null instead of being left out. A duplicate id in the list gives one
     * map entry.
     */
    override fun loadFullData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialFullUpdateSolrDocument?> =
        ids.associateWith { articles[it] }
}
