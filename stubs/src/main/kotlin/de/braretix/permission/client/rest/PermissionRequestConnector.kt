// Stand-in for the maker's permission service client, which no registry serves: answers from role grants
// in a plain file (just.permission.grants-file), only the members this project calls.
package de.braretix.permission.client.rest

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import
import java.io.File

/**
 * Reads the grants file on every call: one line per role, `role = granted role, granted role`;
 * blank lines and lines starting with # are skipped. A role holds itself and what it is granted.
 */
class PermissionRequestConnector(private val grantsFile: File) {
    private fun grants(): Map<String, Set<String>> =
        if (!grantsFile.exists()) emptyMap() else grantsFile.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && "=" in it }
            .associate { line ->
                line.substringBefore("=").trim() to
                    line.substringAfter("=").split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            }

    /** The roles a search by [role] is allowed to see. */
    fun searchRoles(role: Role): List<Role> = (listOf(role.name) + grants()[role.name].orEmpty()).distinct().map(::Role)

    /** For each role asked for: OK when one of [holders] holds it. */
    fun hasRoles(roles: Collection<Role>, holders: Set<Role>): Map<Role, AuthorizationResult> {
        val held = holders.flatMap { searchRoles(it) }.toSet()
        return roles.associateWith { if (it in held) AuthorizationResult.OK else AuthorizationResult.DENIED }
    }
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Import(PermissionRequestConnectorConfiguration::class)
annotation class EnablePermissionRequestConnector

class PermissionRequestConnectorConfiguration {
    @Bean
    fun permissionRequestConnector(@Value("\${just.permission.grants-file:permissions.grants}") grantsFile: String) =
        PermissionRequestConnector(File(grantsFile))
}
