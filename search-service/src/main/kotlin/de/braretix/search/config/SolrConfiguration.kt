/*
 * Builds two Solr clients for the same core, one at the leader URL and one at the follower URL,
 * both using the same basic-auth credentials. Both are created when the configuration is
 * constructed and are exposed unchanged as beans. When SSL is enabled they also carry an SSL
 * context from the "just" bundle.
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
    @Value("\${just.search.leader.url}") solrLeaderUrl: String,
    @Value("\${just.search.follower.url}") solrFollowerUrl: String,
    @Value("\${just.solr.username}") username: String,
    @Value("\${just.solr.password}") password: String,
    @Value("\${just.ssl.enabled:true}") sslEnabled: Boolean,
    sslBundles: SslBundles
) {

    /**
     * The SSL switch defaults to true when its property is missing, so SSL is turned off only by
     * an explicit false.
     */
    private val justSocialCoreLeaderSolrClient = buildSolrClient(
        baseUrl = solrLeaderUrl,
        coreName = JUST_SOCIAL,
        username = username,
        password = password,
        sslBundles = if (sslEnabled) sslBundles else null
    )
    private val justSocialCoreFollowerSolrClient = buildSolrClient(
        baseUrl = solrFollowerUrl,
        coreName = JUST_SOCIAL,
        username = username,
        password = password,
        sslBundles = if (sslEnabled) sslBundles else null
    )

    /**
     * Spring calls close on this client at context shutdown.
     */
    @Bean(destroyMethod = "close")
    fun justSocialCoreLeaderSolrClient(): SolrClient = justSocialCoreLeaderSolrClient

    @Bean(destroyMethod = "close")
    fun justSocialCoreFollowerSolrClient(): SolrClient = justSocialCoreFollowerSolrClient

    companion object {
        private const val JUST_SOCIAL = "justsocial"
        private fun buildSolrClient(
            baseUrl: String,
            coreName: String,
            username: String,
            password: String,
            sslBundles: SslBundles?
        ): SolrClient {
            // A base of "x/solr" yields "x/solr/justsocial". A trailing slash on the base would
            // leave a double slash.
            val builder = HttpJdkSolrClient.Builder("$baseUrl/$coreName")
                .withBasicAuthCredentials(username, password)
            // With a null bundle, no SSL context is set, so the builder's default applies.
            if (sslBundles != null) { builder.withSSLContext(sslBundles.getBundle("just").createSslContext()) }

            return builder.build()
        }
    }
}
