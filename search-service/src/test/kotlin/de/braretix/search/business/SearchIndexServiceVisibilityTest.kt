/*
 * Unit tests for how SearchIndexService derives a document's visibility from its parent's
 * visibility row. The test reads the documents the service sends to Solr from the recorded add
 * calls on a mocked SolrClient. The repository mock plays the store of visibility rows:
 * findAllById hands back the parent, and in the recalculation tests the child as well. The first
 * two tests index fresh documents. The last two run recalculateVisibilityBatch on rows flagged as
 * pending and check both the mutated row and whether Solr was called.
 */
package de.braretix.search.business

import de.braretix.search.persistence.SolrDocumentVisibilityRepository
import de.braretix.search.persistence.model.DbSolrDocumentVisibility
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import io.micrometer.core.instrument.simple.SimpleMeterRegistry
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.common.SolrInputDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.mockito.Mockito.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.`when`
import org.springframework.context.ApplicationEventPublisher
import java.time.Instant
import java.util.Date
import java.util.UUID

/** Solr and the database are mocked; the visibility rules run for real. */
class SearchIndexServiceVisibilityTest {
    private val solr = mock(SolrClient::class.java)
    private val repository = mock(SolrDocumentVisibilityRepository::class.java)
    private val service = SearchIndexService(
        solr, mock(SolrIndexQueue::class.java), mock(SearchService::class.java), mock(ContentChunkService::class.java),
        repository, mock(ApplicationEventPublisher::class.java), SimpleMeterRegistry(), 300,
    )
    /**
     * All rows default to this tenant, so when a child takes over the parent's tenant the test can
     * compare against one value.
     */
    private val tenant = UUID.randomUUID()
    /**
     * This date is earlier than the child's own archive date of 2030-01-01, so taking it shows
     * that the earlier of the two dates wins.
     */
    private val parentArchive = Instant.parse("2029-06-01T00:00:00Z")

    /**
     * Builds a visibility row. One archive argument fills both archiveDate and ownArchiveDate, and
     * a null tenantId gives a row without a tenant.
     */
    private fun row(id: String, roles: Array<String>, restricted: Array<String> = emptyArray(), useRestricted: Boolean = false,
                    visibleBy: String? = null, directParent: String? = null, archive: Instant? = null, tenantId: UUID? = tenant) =
        DbSolrDocumentVisibility(
            id = id, type = SearchType.NEWS_CHANNEL, visibleByParentId = visibleBy, visibleForRoles = roles,
            restrictedVisibleForRoles = restricted, useRestrictedVisibility = useRestricted, tenantId = tenantId,
            createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH, app = JustApp.NEWS, archiveDate = archive,
            ownArchiveDate = archive, directParentId = directParent,
        )

    /**
     * Collects every document passed to add on the Solr mock, across all calls. Each call's first
     * argument is flattened as a collection of documents.
     */
    private fun addedDocuments(): List<SolrInputDocument> =
        mockingDetails(solr).invocations.filter { it.method.name == "add" }.flatMap { it.arguments[0] as Collection<SolrInputDocument> }

    /**
     * Fields written as Solr atomic updates hold a map such as {"set": value}. Unwrapping it lets
     * full and atomic documents be read the same way.
     */
    private fun SolrInputDocument.value(field: String): Any? = getField(field)?.value.let { if (it is Map<*, *>) it["set"] else it }

    /**
     * A news post POST,2 under CHANNEL,1. With roles left null it has no roles of its own and must
     * inherit them.
     */
    private fun child(roles: Set<String>? = null) = JustSocialFullUpdateSolrDocument(
        id = SearchableId("2", "POST"), type = SearchType.NEWS_POST, name = "child", app = JustApp.NEWS,
        modifiedDate = Instant.EPOCH, publicationDate = Instant.EPOCH, visibleForRoles = roles,
        visibleByParentId = SearchableId("1", "CHANNEL"), archiveDate = Instant.parse("2030-01-01T00:00:00Z"),
    )

    @Test
    fun `a child inherits tenant and the parent's restricted roles, and the earlier archive date`() {
        // The parent uses its restricted roles ["members"] instead of its normal roles ["all"].
        // The child must carry "members", the parent's tenant, the parent's earlier archive date
        // and CHANNEL,1 as its direct parent.
        `when`(repository.findAllById(any())).thenReturn(
            listOf(row("CHANNEL,1", arrayOf("all"), arrayOf("members"), useRestricted = true, archive = parentArchive)),
        )
        service.indexSolrDocuments(listOf(child()))

        val doc = addedDocuments().single()
        assertEquals(listOf("members"), (doc.value("visible_for_roles") as Collection<*>).toList())
        assertEquals(TenantId(tenant).toCanonicalId(), doc.value("tenant_id"))
        assertEquals(Date.from(parentArchive), doc.value("archive_date"))
        assertEquals("CHANNEL,1", doc.value("direct_parent_id"))
    }

    @Test
    fun `own roles win over the parent's, and an unrestricted parent passes its normal roles`() {
        `when`(repository.findAllById(any())).thenReturn(listOf(row("CHANNEL,1", arrayOf("all"), arrayOf("members"))))
        // POST,2 has no roles and takes the unrestricted parent's normal roles ["all"]. POST,3
        // keeps its own roles ["own"].
        service.indexSolrDocuments(listOf(child(), child(setOf("own")).copy(id = SearchableId("3", "POST"))))

        val roles = addedDocuments().associate { it.value("id") to (it.value("visible_for_roles") as Collection<*>).toList() }
        assertEquals(listOf("all"), roles["POST,2"])
        assertEquals(listOf("own"), roles["POST,3"])
    }

    @Test
    fun `recalculation follows a changed parent and clears the pending flag`() {
        // A stale child: its roles are "old", it has no tenant, and it is flagged as pending.
        // findAllById returns it together with its changed parent.
        val stale = row("POST,2", arrayOf("old"), visibleBy = "CHANNEL,1", directParent = "CHANNEL,1", tenantId = null)
            .apply { visibilityRecalcPending = true }
        `when`(repository.findAllById(any())).thenReturn(
            listOf(row("CHANNEL,1", arrayOf("new"), archive = parentArchive), stale),
        )

        // The 1 counts the one row that needed a change. The row is updated in place and re-sent
        // to Solr with the parent's new roles.
        assertEquals(1L, service.recalculateVisibilityBatch(listOf(stale)))

        assertEquals(listOf("new"), stale.visibleForRoles.toList())
        assertEquals(tenant, stale.tenantId)
        assertEquals(parentArchive, stale.archiveDate)
        assertFalse(stale.visibilityRecalcPending)
        assertEquals(listOf("new"), (addedDocuments().single().value("visible_for_roles") as Collection<*>).toList())
    }

    @Test
    fun `a consistent row is not sent to Solr again`() {
        // This child already matches its parent in roles, in tenant and in the missing archive
        // date.
        val child = row("POST,2", arrayOf("all"), visibleBy = "CHANNEL,1").apply { visibilityRecalcPending = true }
        `when`(repository.findAllById(any())).thenReturn(listOf(row("CHANNEL,1", arrayOf("all")), child))

        // Nothing is counted and nothing is sent to Solr, yet the pending flag is still cleared.
        assertEquals(0L, service.recalculateVisibilityBatch(listOf(child)))
        assertEquals(emptyList<SolrInputDocument>(), addedDocuments())
        assertFalse(child.visibilityRecalcPending)
    }
}
