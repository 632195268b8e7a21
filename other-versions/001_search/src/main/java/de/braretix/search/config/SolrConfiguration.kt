/*
 * Creates two Solr clients for the same justsocial core, one aimed at the leader URL and one at
 * the follower URL, and publishes each as a Spring bean. Both are built eagerly in the init block
 * with the same basic-auth credentials. SSL is on unless the property says otherwise.
 */
package de.braretix.search.config

import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.impl.HttpJdkSolrClient
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.ssl.SslBundles
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SolrConfiguration(
    @Value("\${just.search.leader.url}")
    solrLeaderUrl: String,
    @Value("\${just.search.follower.url}")
    solrFollowerUrl: String,
    @Value("\${just.solr.username}")
    username: String,
    @Value("\${just.solr.password}")
    password: String,
    @Value("\${just.ssl.enabled:true}")
    sslEnabled: Boolean,
    sslBundles: SslBundles
) {
    /**
     * Assigned exactly once in init, so each bean method hands out the same client instance.
     */
    private val justSocialCoreLeaderSolrClient: SolrClient
    private val justSocialCoreFollowerSolrClient: SolrClient

    /**
     * Spring calls close on the client when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    fun justSocialCoreLeaderSolrClient(): SolrClient = justSocialCoreLeaderSolrClient

    @Bean(destroyMethod = "close")
    fun justSocialCoreFollowerSolrClient(): SolrClient = justSocialCoreFollowerSolrClient

    companion object {
        private const val JUST_SOCIAL = "justsocial"

        private fun buildSolrClient(
            baseUrl: String, coreName: String, username: String, password: String,
            sslBundles: SslBundles?
        ): SolrClient {
            // The core name is appended to the base URL, so a base ending in /solr targets
            // /solr/justsocial.
            val builder = HttpJdkSolrClient.Builder("$baseUrl/$coreName")
                .withBasicAuthCredentials(username, password)
            // Null means SSL is disabled, and no SSL context is set.
            if (sslBundles != null) {
                builder.withSSLContext(sslBundles.getBundle("just").createSslContext())
            }
            return builder.build()
        }
    }

    init {
        // Passing null when sslEnabled is false keeps the SSL bundle from being looked up at all.
        this.justSocialCoreLeaderSolrClient = buildSolrClient(
            solrLeaderUrl,
            JUST_SOCIAL,
            username,
            password,
            if (sslEnabled) sslBundles else null
        )
        this.justSocialCoreFollowerSolrClient = buildSolrClient(
            solrFollowerUrl,
            JUST_SOCIAL,
            username,
            password,
            if (sslEnabled) sslBundles else null
        )
    }
}
