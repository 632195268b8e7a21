/*
 * Bundles one search request for a tenant and searcher; maxK defaults to 10, and follow-up
 * documents are off unless requested.
 */
package de.braretix.search.shared.model

class RagSearchParam(
  val tenantId: TenantId,
  val searcherId: ProfileId,
  val query: String,

  val recallQuery: String?,
  val bm25Query: String?,
  val domainScopedQuery: String?,
  val resolvedTopic: String?,
  val apps: Set<JustApp>,
  val maxK: Int = 10,
  val includeFollowUpDocs: Boolean = false
)
