/*
 * Tenant identifier wrapping a UUID, whose type is always reported as TENANT.
 */
package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.UUID

class TenantId(override val value: UUID) : UuidId() {
    companion object {
        /**
         * Lets Jackson build a tenant from one string, parsed through the shared UUID factory in
         * UuidId.
         */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun fromCanonicalId(canonicalId: String): TenantId =
            UuidId.fromCanonicalId(canonicalId, ::TenantId)

        /**
         * Uses a fresh version-4 UUID.
         */
        fun random() = TenantId(UUID.randomUUID())
    }

    override val type: String
        get() = "TENANT"
}
