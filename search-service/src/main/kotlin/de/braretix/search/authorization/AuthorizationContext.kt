/*
 * Pairs a profile ID with a tenant ID; both properties are read-only after construction.
 */
package de.braretix.search.authorization

import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.TenantId

class AuthorizationContext(
	val profileId: ProfileId,
	val tenantId: TenantId
)
