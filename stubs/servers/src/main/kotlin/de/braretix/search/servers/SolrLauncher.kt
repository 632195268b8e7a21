// Launcher for a real Solr on this machine (not the maker's code): JettySolrRunner on 127.0.0.1.
@file:JvmName("SolrLauncher")

package de.braretix.search.servers

import org.apache.solr.embedded.JettyConfig
import org.apache.solr.embedded.JettySolrRunner
import java.io.File

/**
 * Usage: SolrLauncher <config dir> <solr home> [port]. Copies the config dir (solr.xml and the core
 * folders) into the Solr home, keeping existing index data, and serves it under /solr.
 */
fun main(args: Array<String>) {
    val home = File(args[1])
    File(args[0]).copyRecursively(home, overwrite = true)
    val solr = JettySolrRunner(
        home.absolutePath,
        JettyConfig.builder().setPort(args.getOrNull(2)?.toInt() ?: 8983).setContext("/solr").stopAtShutdown(true).build(),
    )
    solr.start()
    println("Solr started at ${solr.baseUrl}")
}
