/*
 * Runs the connector against an in-process JDK HttpServer on a free loopback port. Each test runs
 * twice, once with the RestClient-based SearchHttpClient and once with the WebClient-based one.
 * The server records each request body by path and answers with fixed text or JSON, or with 500
 * while failing is set. The tests check the /internal paths, the JSON the connector sends, the
 * parsing of responses, and that HTTP errors reach the caller.
 */
package de.braretix.search.shared

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpServer
import de.braretix.search.shared.config.SearchServiceInternalConnectorConfiguration
import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.RagSearchParam
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.springframework.web.client.RestClient
import org.springframework.web.reactive.function.client.WebClient
import java.net.InetSocketAddress
import java.time.Instant

/**
 * A per-class instance lets the lifecycle methods be non-static and shares one server and one
 * received map across all runs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchServiceInternalConnectorTest {
    /**
     * A later request to the same path overwrites the body recorded before it.
     */
    private val received = mutableMapOf<String, String>()
    private lateinit var server: HttpServer
    private val tenant = TenantId.random()
    private var failing = false

    @BeforeAll
    fun start() {
        // Port 0 makes the system pick a free port. The chosen port is read back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            received[path] = exchange.requestBody.readAllBytes().decodeToString()
            // failing is read on each request, so a test can switch it without restarting the
            // server.
            val (status, type, body) = if (failing) Triple(500, "text/plain", "boom") else when (path) {
                "/internal/version" -> Triple(200, "text/plain", "1.2.3")
                "/internal/search" -> Triple(
                    200, "application/json",
                    """{"totalCount":1,"results":[{"id":"POST,7","app":"NEWS","type":"NEWS_POST","name":"n","parentId":null,
                    "content":"c","modifyDate":0,"additionalFields":{},"searchableFields":{},"highlightedFields":{},"score":1.5}]}""",
                )
                "/internal/ragSearch" -> Triple(
                    200, "application/json",
                    """{"chunks":[{"documentId":"POST,7","chunkIndex":0,"title":"t","content":"c","score":0.9,"contentScope":"CHUNK"}],
                    "profiles":[],"followUpDocumentInfo":[]}""",
                )
                else -> Triple(200, "text/plain", "")
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", type)
            // A length of -1 sends no body. Otherwise the response has a fixed length equal to the
            // byte count.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // Closing the response body stream completes the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @AfterAll
    fun stop() = server.stop(0)

    private fun client(variant: String): SearchHttpClient {
        // The base URL has no /internal. Calls on paths such as /search still arrive under
        // /internal/search, which is the key the assertions read.
        val baseUrl = "http://127.0.0.1:${server.address.port}"
        val configuration = SearchServiceInternalConnectorConfiguration()
        return if (variant == "restclient") {
            configuration.searchHttpClientRestClient(baseUrl, RestClient.builder())
        } else {
            configuration.searchHttpClientWebClient(baseUrl, 5_242_880, WebClient.builder())
        }
    }

    @ParameterizedTest
    @ValueSource(strings = ["restclient", "webclient"])
    fun `every call reaches its internal path with the JSON the service reads`(variant: String) {
        // received is shared across both parameterized runs, so it is cleared first.
        received.clear()
        val connector = SearchServiceInternalConnector(client(variant))

        assertEquals("1.2.3", connector.getVersion())

        val response = connector.search(SearchParam(tenantId = tenant, searcherId = ProfileId(3), query = "hello"))
        assertEquals(SearchableId("7", "POST"), response.results.single().id)
        val searchBody = SharedSearchObjectMapper.readTree(received.getValue("/internal/search"))
        assertEquals(tenant.toCanonicalId(), searchBody["tenantId"].asText())
        // ProfileId(3) is sent in its canonical form PROFILE,3.
        assertEquals("PROFILE,3", searchBody["searcherId"].asText())
        val searchResponseType = object : TypeReference<SearchResponse>() {}
        // The raw client, called with the same kind of parameters, must parse to a response equal
        // to the connector's.
        assertEquals(response, client(variant).postJsonWithTypeRef("/search", SearchParam(tenantId = tenant, query = "hello"), searchResponseType))

        val rag = connector.ragSearch(
            RagSearchParam(tenant, ProfileId(3), "q", null, null, null, null, setOf(JustApp.NEWS), maxK = 4),
        )
        assertEquals("POST,7", rag.chunks.single().documentId)
        // maxK from the RAG parameters must reach the request body unchanged.
        assertEquals(4, SharedSearchObjectMapper.readTree(received.getValue("/internal/ragSearch"))["maxK"].asInt())

        // One document of each kind is sent. The metadata update is derived from a full document.
        val docs = listOf(
            JustSocialFullUpdateSolrDocument(
                id = SearchableId("7", "POST"), type = SearchType.NEWS_POST, name = "n", app = JustApp.NEWS,
                modifiedDate = Instant.parse("2026-01-01T00:00:00Z"), publicationDate = Instant.parse("2026-01-01T00:00:00Z"),
                tenantId = tenant, content = "text", searchableFields = mapOf("author" to listOf("a")),
            ),
            JustSocialFullUpdateSolrDocument(
                id = SearchableId("8", "POST"), type = SearchType.NEWS_POST, name = "m", app = JustApp.NEWS,
                modifiedDate = Instant.parse("2026-01-01T00:00:00Z"), publicationDate = Instant.parse("2026-01-01T00:00:00Z"),
            ).toMetadataAtomicUpdateSolrDocument(),
            JustSocialContentAtomicUpdateSolrDocument(SearchableId("9", "POST"), "only content"),
        )
        connector.indexSolrDocuments(docs)
        // Reading the body back as a polymorphic list, which relies on the indexType property,
        // must give the sent documents.
        assertEquals(docs, SharedSearchObjectMapper.readValue<List<JustSocialSolrDocument>>(received.getValue("/internal/indexSolrDocuments")))

        connector.deleteSolrDocuments(listOf(SearchableId("7", "POST")))
        // The delete body is a JSON array of canonical ids.
        assertEquals("""["POST,7"]""", received.getValue("/internal/deleteSolrDocuments"))
    }

    @ParameterizedTest
    @ValueSource(strings = ["restclient", "webclient"])
    fun `a failing call reaches the caller with the client's exception`(variant: String) {
        val connector = SearchServiceInternalConnector(client(variant))
        // failing is set after the connector is built. The finally block clears it even when an
        // assertion fails, so the other test still gets normal answers.
        failing = true
        try {
            assertThrows(Exception::class.java) { connector.getVersion() }
            // Even an empty document list sends a request, which here fails with a 500.
            assertThrows(Exception::class.java) { connector.indexSolrDocuments(emptyList()) }
        } finally {
            failing = false
        }
    }
}
