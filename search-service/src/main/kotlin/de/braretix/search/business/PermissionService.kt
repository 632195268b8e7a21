/*
 * Answers permission questions for a profile through the permission request connector: it lists
 * the profile's search roles as strings and narrows a set of requested apps to those the profile
 * may read within one tenant.
 */
package de.braretix.search.business

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.TenantId
import org.springframework.stereotype.Service

@Service
class PermissionService(private val permissionRequestConnector: PermissionRequestConnector) {

    fun getSearchRoles(id: ProfileId): List<String> {
        return permissionRequestConnector.searchRoles(Role.profileRole(id.value)).map(Role::toString)
    }

    fun filterReadableApps(profileId: ProfileId, tenantId: TenantId, requestedApps: Set<JustApp>): Set<JustApp> {
        if (requestedApps.isEmpty()) {
            return emptySet()
        }
        
        // Each app maps to its tenant-scoped read role, and all roles are checked together in a
        // single connector call against the profile role.
        val requiredRoleByApp = requestedApps.associateWith { app -> Role.appRead(app.toCoreApp(), tenantId.value) }
        
        val results = permissionRequestConnector.hasRoles(
            requiredRoleByApp.values,
            setOf(Role.profileRole(profileId.value.toLong()))
        )
        
        // An app is kept only when its role's result is OK, so a role missing from the results
        // drops that app.
        return requiredRoleByApp.filterValues { results[it] == AuthorizationResult.OK }.keys
    }

    private fun JustApp.toCoreApp(): CoreApp = when(this) {
        JustApp.NEWS -> CoreApp.NEWS
        JustApp.PEOPLE -> CoreApp.PEOPLE
        JustApp.CHAT -> CoreApp.CHAT
        JustApp.DRIVE -> CoreApp.DRIVE
        JustApp.WIKI -> CoreApp.WIKI
    }

}
