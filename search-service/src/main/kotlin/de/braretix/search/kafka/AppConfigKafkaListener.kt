/*
 * Consumes app-config records and keeps each tenant's AI-app flag in the tenant content chunk
 * config table. Only keys starting with the AI prefix are handled, and the rest of such a key must
 * parse as a tenant UUID. A record without payload counts as deactivation; otherwise the payload's
 * active field decides. After the state is stored, a content chunk synchronization for that tenant
 * is started asynchronously. The listener exists only when just.kafka.enabled is true or absent.
 */
package de.braretix.search.kafka

import de.braretix.search.business.TenantContentChunkSynchronizer
import de.braretix.search.persistence.TenantContentChunkConfigRepository
import de.braretix.search.persistence.model.DbTenantContentChunkConfig
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.support.KafkaHeaders
import org.springframework.messaging.handler.annotation.Header
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Component
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import java.util.UUID

@Component
@ConditionalOnProperty("just.kafka.enabled", havingValue = "true", matchIfMissing = true)
class AppConfigKafkaListener(
    private val configRepository: TenantContentChunkConfigRepository,
    private val synchronizer: TenantContentChunkSynchronizer,
) {

    @KafkaListener(
        id = LISTENER_ID,
        containerFactory = "appConfigListenerContainerFactory",
        topics = [APP_CONFIG_TOPIC],
    )
    fun onAppConfig(
        @Header(KafkaHeaders.RECEIVED_KEY) key: String,
        @Payload(required = false) json: String?,
    ) {
        if (!key.startsWith(AI_APP_KEY_PREFIX)) return
        val tenantId = key.removePrefix(AI_APP_KEY_PREFIX).toUuidOrNull() ?: run {
            LOG.warn("Ignoring app config with unparsable key {}.", key)
            return
        }
        // A null payload means inactive, and a missing active field yields false; unparsable JSON
        // makes parseActive return null, which ends handling without storing or syncing.
        val active = if (json == null) false else parseActive(key, json) ?: return
        storeAiState(tenantId, active)
        // Runs even when storeAiState skipped the save because the state was unchanged.
        synchronizer.synchronizeTenantContentChunksAsync(tenantId)
    }

    private fun storeAiState(tenantId: UUID, active: Boolean) {
        val existing = configRepository.findById(tenantId).orElse(null)
        // Skips the save when the stored flag already matches. When no row exists, existing is
        // null, the comparison fails, and a new row is created.
        if (existing?.aiAppEnabled == active) return
        val config = existing?.apply { aiAppEnabled = active } ?: DbTenantContentChunkConfig(tenantId, active)
        configRepository.save(config)
    }

    private fun parseActive(key: String, json: String): Boolean? =
        try {
            JSON_MAPPER.readTree(json).path("active").asBoolean(false)
        } catch (e: Exception) {
            LOG.warn("Ignoring app config {} with unparsable payload.", key, e)
            null
        }

    private fun String.toUuidOrNull(): UUID? =
        runCatching { UUID.fromString(this) }.getOrNull()

    companion object {
        const val APP_CONFIG_TOPIC = "just.appConfig"

        private const val LISTENER_ID = "just.search-service.appConfigConsumer"
        private const val AI_APP_KEY_PREFIX = "APP,ai_"

        private val JSON_MAPPER = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .build()

        private val LOG = LoggerFactory.getLogger(AppConfigKafkaListener::class.java)
    }
}
