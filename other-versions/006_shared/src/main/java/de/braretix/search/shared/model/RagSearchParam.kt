/*
 * Holds the inputs of a RAG search request, and maxK defaults to 10.
 */
package de.braretix.search.shared.model

class RagSearchParam(
    val tenantId: TenantId,
    val searcherId: ProfileId,
    val query: String,
    val maxK: Int = 10,
)
