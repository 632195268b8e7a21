// Stand-in for the maker's permission service client, which no registry serves: answers from role grants
// in a plain file (just.permission.grants-file), only the members this project calls.
package de.braretix.permission.client.model

import java.util.UUID

/** A role by its name, e.g. `profile:42` or `app:news:read:<tenant>`. */
data class Role(val name: String) {
    override fun toString() = name

    companion object {
        fun profileRole(profileId: Long) = Role("profile:$profileId")

        fun appRead(app: CoreApp, tenantId: UUID) = Role("app:${app.name.lowercase()}:read:$tenantId")
    }
}

enum class CoreApp { NEWS, PEOPLE, CHAT, DRIVE, WIKI }

enum class AuthorizationResult { OK, DENIED }
