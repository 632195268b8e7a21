/*
 * Checks that PermissionService keeps only the requested apps whose read grant the profile holds
 * in the given tenant. The grants are read from a temporary file handed to the permission
 * connector.
 */
package de.braretix.search.business

import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.TenantId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class PermissionServiceTest {
    /**
     * JUnit creates a fresh temporary directory for the test.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `only apps whose read role the profile holds in the tenant stay`() {
        val tenant = TenantId.random()
        val grants = File(dir, "grants").apply {
            // The news grant names this tenant. The wiki grant names another random tenant, so it
            // must not count, and DRIVE has no grant at all.
            writeText("profile:1 = app:news:read:${tenant.value}, app:wiki:read:${TenantId.random().value}\n")
        }
        val service = PermissionService(PermissionRequestConnector(grants))

        assertEquals(setOf(JustApp.NEWS), service.filterReadableApps(ProfileId(1), tenant, setOf(JustApp.NEWS, JustApp.WIKI, JustApp.DRIVE)))
        // An empty request set yields an empty result.
        assertEquals(emptySet<JustApp>(), service.filterReadableApps(ProfileId(1), tenant, emptySet()))
    }
}
