/*
 * Runs the whole index loop against real servers. The built search service jar runs as a child
 * process on a free port, and the example application starts in-process pointing at it. The test
 * then asks the service for a reindex of wiki articles and polls the internal search until the
 * example's article shows up. send and eventually let each step wait for asynchronous work.
 */
package de.braretix.search.example

import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.TenantId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.boot.SpringApplication
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The README's loop with the real servers (`bin/servers start`): the search service (its built jar,
 * started here) queues a reindex, this example loads its documents and sends them back, and the
 * internal search finds them.
 */
class ExampleLoopTest {
    private val http = HttpClient.newHttpClient()

    /**
     * Any exception, such as a refused connection while the service is still starting, turns into
     * null so that polling continues.
     */
    private fun send(request: HttpRequest.Builder) =
        runCatching { http.send(request.build(), HttpResponse.BodyHandlers.ofString()) }.getOrNull()

    /**
     * Retries every 500 ms for up to 120 s and returns the first non-null result. Otherwise it
     * throws with "timed out".
     */
    private fun <T> eventually(check: () -> T?): T {
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            check()?.let { return it }
            Thread.sleep(500)
        }
        error("timed out")
    }

    @Test
    fun `a reindex on the service brings the example's documents into the search`() {
        // Binding port 0 lets the OS choose a free port, and the socket is closed before the
        // service is given that port.
        val port = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:$port/internal"
        // The jar path is relative to the working directory. Standard error is merged into the log
        // file under target.
        val service = ProcessBuilder("java", "-jar", "../search-service/target/search-service-1.0.0-SNAPSHOT.jar", "--server.port=$port")
            .redirectErrorStream(true).redirectOutput(File("target/search-service.log")).start()
        try {
            // Waits until the service answers /internal/version with 200.
            eventually { send(HttpRequest.newBuilder(URI("$base/version")))?.takeIf { it.statusCode() == 200 } }
            // use closes the example context when the block ends. The base URL override points the
            // example's connector at the child service.
            SpringApplication.run(ExampleApplication::class.java, "--just.search.service.baseUrl=http://127.0.0.1:$port").use { example ->
                val reindex = send(HttpRequest.newBuilder(URI("$base/reindex/WIKI_ARTICLE")).POST(HttpRequest.BodyPublishers.noBody()))
                // The reindex call must answer 200 right away, but the documents arrive later,
                // which is why the search below is polled.
                assertEquals(200, reindex?.statusCode())

                val connector = example.getBean(SearchServiceInternalConnector::class.java)
                // The tenant comes from the example's own environment, so it matches the tenant
                // the loader stamps on its articles.
                val tenant = TenantId.fromCanonicalId(example.environment.getProperty("example.tenant-id")!!)
                val found = eventually {
                    // An empty result list becomes null and keeps the polling going.
                    connector.search(SearchParam(tenantId = tenant, query = "ficus")).results.takeIf { it.isNotEmpty() }
                }
                // Only article 3 mentions the ficus, so exactly one hit is expected, with
                // canonical id "WIKI_ARTICLE,3".
                assertEquals(listOf("WIKI_ARTICLE,3" to "Office plants"), found.map { it.id.toCanonicalId() to it.name })
            }
        } finally {
            service.destroy()
            // waitFor blocks until the process has exited, so the service is gone before the test
            // finishes.
            service.waitFor()
        }
    }
}
