/*
 * Wraps the companion's fromCanonicalId as a plain (String) -> TenantId function, so it can be
 * passed wherever a parse function is expected.
 */
package de.braretix.search.config

import de.braretix.search.shared.model.TenantId

// Function reference to TenantId.Companion::fromCanonicalId
private class TenantIdFromCanonicalId(private val receiver: TenantId.Companion) : (String) -> TenantId {
  override fun invoke(canonicalId: String): TenantId = receiver.fromCanonicalId(canonicalId)
}
