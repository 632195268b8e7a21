/*
 * Adjusts how springdoc generates the OpenAPI document for the search API and declares its global
 * security requirement.
 */
package de.braretix.search.config

import de.braretix.search.authorization.AuthorizationContext
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.TenantId
import io.swagger.v3.core.jackson.ModelResolver
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.security.SecurityRequirement
import org.springdoc.core.utils.SpringDocUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OpenAPIConfiguration {

  companion object {
    /**
     * Runs once when the companion is initialised. Enums become referenced schemas,
     * AuthorizationContext parameters are left out because an argument resolver fills them rather
     * than the client, and ProfileId and TenantId are shown as plain strings.
     */
    init {
      ModelResolver.enumsAsRef = true
      SpringDocUtils.getConfig()
        .addRequestWrapperToIgnore(AuthorizationContext::class.java)
          .replaceWithClass(TenantId::class.java, String::class.java)
          .replaceWithClass(ProfileId::class.java, String::class.java)
    }
  }

  /**
   * The oauth2 requirement is set at the top level, so every operation is documented as needing
   * that scheme.
   */
  @Bean
  fun searchAPIDocumentation(): OpenAPI =
    OpenAPI()
      .security(listOf(SecurityRequirement().addList("oauth2")))
      .info(
        Info()
          .title("Just Search API")
          .version("1.0.0")
      )
}
