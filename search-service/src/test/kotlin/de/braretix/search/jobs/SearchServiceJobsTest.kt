/*
 * Integration tests that start the whole application on a random port and drive its internal and
 * public HTTP endpoints. Results are checked through search answers, direct SQL on content_chunk
 * and solr_document_visibility, and the Kafka queue and config topics. Indexing, embedding and
 * recalculation finish asynchronously, so assertions are retried with eventually() until they pass
 * or time out. Each test instance has a random tenant and profile. Document ids get a prefix from
 * the tenant through u(n), and the profile's roles are appended to a grants file shared by the
 * class, which the application reads through a dynamic property.
 */
package de.braretix.search.jobs

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.search.business.VisibilityRecalcWorker
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import java.util.UUID

/**
 * One test per job of the service, through the running application against the real servers that
 * `bin/servers start` runs on this machine (PostgreSQL/pgvector, Solr, Kafka) and the E5 model.
 * Each test works in a tenant of its own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SearchServiceJobsTest {
    /**
     * Spring injects the random port the server listens on, and call() builds every URL from it.
     */
    @LocalServerPort
    var port = 0

    @Autowired
    lateinit var jwtGenerator: JwtGenerator

    @Autowired
    lateinit var jdbc: JdbcTemplate

    @Autowired
    lateinit var visibilityRecalcWorker: VisibilityRecalcWorker

    private val http = HttpClient.newHttpClient()
    private val json = JsonMapper()
    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * tenant and profile.
     */
    private val tenant = UUID.randomUUID()
    /**
     * A random six-digit profile id, so the lines of different tests in the shared grants file
     * name different profiles.
     */
    private val profile = (100_000..999_999).random()

    companion object {
        // Kept in the companion object so the file exists before the Spring context starts, when
        // properties() hands its path to the application.
        private val grants: File = Files.createTempFile("grants", ".txt").toFile()

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            // A fresh 2048-bit RSA pair is made for each context. Both halves are passed as Base64
            // of their encoded form, so tokens from jwtGenerator and the application's checks use
            // the same keys.
            val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            registry.add("just.common.jwt.publicKey") { Base64.getEncoder().encodeToString(keys.public.encoded) }
            registry.add("just.common.jwt.privateKey") { Base64.getEncoder().encodeToString(keys.private.encoded) }
            registry.add("just.permission.grants-file") { grants.absolutePath }
        }
    }

    // region helpers

    private fun grant(vararg roles: String) = grants.appendText("profile:$profile = ${roles.joinToString()}\n")

    /**
     * For example, "NEWS" gives "app:news:read:<tenant>".
     */
    private fun appRead(app: String) = "app:${app.lowercase()}:read:$tenant"

    /**
     * A null body is sent as an empty body. The JSON content type is always set, and an
     * Authorization header is added only when a token is given.
     */
    private fun call(method: String, path: String, body: String? = null, token: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        return http.send(request, HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Fails the test on any status outside 200–299 and includes the path and the response body in
     * the message.
     */
    private fun post(path: String, body: String? = null) = call("POST", path, body).also {
        assertTrue(it.statusCode() in 200..299) { "$path answered ${it.statusCode()}: ${it.body()}" }
    }

    /**
     * A five-minute token for this profile whose tenantId claim names this test's tenant.
     */
    private fun token() = jwtGenerator.generate("PROFILE,$profile", mapOf("tenantId" to "TENANT,$tenant"), Duration.ofMinutes(5))

    /**
     * Builds a fullIndex JSON document. The extra text is pasted in raw and must begin with a
     * comma. Names and contents are not escaped, so they must not contain quotes.
     */
    private fun doc(id: String, type: String, name: String, app: String = "NEWS", extra: String = "") =
        """{"indexType":"fullIndex","id":"$id","type":"$type","name":"$name","app":"$app",
            "modifiedDate":"2026-01-01T00:00:00Z","publicationDate":"2026-01-01T00:00:00Z"$extra}"""

    /**
     * A channel carries its tenant and its role list directly.
     */
    private fun channel(id: String, vararg roles: String) =
        doc("CHANNEL,$id", "NEWS_CHANNEL", "Channel $id", extra = ""","tenantId":"TENANT,$tenant","visibleForRoles":[${roles.joinToString { "\"$it\"" }}]""")

    /**
     * A post names its channel as both its visibility parent and its parent and has no tenantId of
     * its own, so chunks() finds it in this tenant only once it has taken the channel's tenant.
     */
    private fun post(id: String, channel: String, name: String, content: String, extra: String = "") =
        doc("POST,$id", "NEWS_POST", name, extra = ""","visibleByParentId":"CHANNEL,$channel","parentId":"CHANNEL,$channel","content":"$content"$extra""")

    private fun index(vararg docs: String) = post("/internal/indexSolrDocuments", docs.joinToString(",", "[", "]"))

    /**
     * Returns the ids of the results in the order the search answers them. The extra text adds
     * request fields such as a name filter.
     */
    private fun search(query: String, extra: String = ""): List<String> =
        json.readTree(post("/internal/search", """{"tenantId":"TENANT,$tenant","searcherId":"PROFILE,$profile","query":"$query"$extra}""").body())["results"]
            .items().map { it["id"].asString() }

    /**
     * Only AssertionError is retried, every 500 ms. Any other exception fails at once, and once
     * the deadline has passed the last assertion error is rethrown.
     */
    private fun <T> eventually(seconds: Int = 60, block: () -> T): T {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            try {
                return block()
            } catch (e: AssertionError) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
    }

    /**
     * The values are positional, so they follow the column order of tenant_content_chunk_config:
     * this tenant, the flag true, and two timestamps.
     */
    private fun enableChunks() = jdbc.update("INSERT INTO tenant_content_chunk_config VALUES (?, true, now(), now())", tenant)

    /**
     * Counts only chunks whose document has a visibility row in this tenant, ordered by index, and
     * reports whether each chunk has an embedding yet.
     */
    private fun chunks(documentId: String): List<Map<String, Any?>> = jdbc.queryForList(
        "SELECT chunk_index, content, embedding IS NOT NULL AS embedded FROM content_chunk WHERE document_id = ? AND EXISTS " +
            "(SELECT 1 FROM solr_document_visibility v WHERE v.id = document_id AND v.tenant_id = ?) ORDER BY chunk_index",
        documentId, tenant,
    )

    /**
     * For example, a tenant starting "3f2a9c1e" with n 1 gives "3f2a9c1e1", so ids differ between
     * tests and between runs.
     */
    private fun u(n: Int) = "${tenant.toString().take(8)}$n"

    private fun JsonNode.items(): List<JsonNode> = iterator().asSequence().toList()

    // endregion

    @Test
    fun `index full, metadata and content updates - a child inherits visibility, chunks get embedded`() {
        grant(appRead("NEWS"), "group:${u(1)}")
        enableChunks()
        // The channel is indexed in its own call, before the post that inherits its visibility.
        index(channel(u(1), "group:${u(1)}"))
        index(post(u(1), u(1), "Holiday rules", "Employees get thirty days of paid vacation per year."))
        eventually { assertEquals(listOf("POST,${u(1)}"), search("vacation")) }
        eventually { assertEquals(listOf(true), chunks("POST,${u(1)}").map { it["embedded"] }) }

        // A metadata update renames the post to "Leave policy", and a content update then replaces
        // its text.
        index("""{"indexType":"metadataUpdate","id":"POST,${u(1)}","type":"NEWS_POST","name":"Leave policy","app":"NEWS",
            "modifiedDate":"2026-02-01T00:00:00Z","publicationDate":"2026-01-01T00:00:00Z","visibleByParentId":"CHANNEL,${u(1)}"}""")
        index("""{"indexType":"contentUpdate","id":"POST,${u(1)}","content":"Parental leave lasts fourteen months."}""")
        // The post is found only once both updates have landed: "fourteen" comes from the new
        // content and the name filter "leave" from the new name.
        eventually { assertEquals(listOf("POST,${u(1)}"), search("fourteen", ""","name":"leave"""")) }
        // A single chunk holding the new text shows that the old chunk was replaced rather than
        // kept beside it.
        eventually { assertEquals(listOf("Parental leave lasts fourteen months." to true), chunks("POST,${u(1)}").map { it["content"] to it["embedded"] }) }
    }

    @Test
    fun `delete a parent together with its child`() {
        grant(appRead("NEWS"), "group:${u(2)}")
        index(channel(u(2), "group:${u(2)}"))
        index(post(u(2), u(2), "Cantina", "The cantina opens at noon."))
        // The empty query matches every document the searcher can see, here the channel and its
        // post.
        eventually { assertEquals(setOf("CHANNEL,${u(2)}", "POST,${u(2)}"), search("").toSet()) }
        // Only the channel is deleted, yet the post must disappear as well, along with all of the
        // tenant's visibility rows.
        post("/internal/deleteSolrDocuments", """["CHANNEL,${u(2)}"]""")
        eventually { assertEquals(emptyList<String>(), search("")) }
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM solr_document_visibility WHERE tenant_id = ?", Int::class.java, tenant))
    }

    @Test
    fun `internal search finds only what the searcher's roles may see`() {
        grant(appRead("NEWS"), "group:${u(3)}")
        // Both posts have the same text, but channel u(4) is visible only to group:other, which
        // this profile lacks.
        index(channel(u(3), "group:${u(3)}"), channel(u(4), "group:other"),
            post(u(3), u(3), "Visible memo", "quarterly figures"), post(u(4), u(4), "Hidden memo", "quarterly figures"))
        eventually { assertEquals(listOf("POST,${u(3)}"), search("quarterly")) }
    }

    @Test
    fun `user search with a JWT gives facets, sorting, the file type filter and the parent's name, and 401 without a token`() {
        grant(appRead("NEWS"), "group:${u(5)}")
        index(channel(u(5), "group:${u(5)}"), post(u(5), u(5), "Beta report", "sales report"),
            post(u(6), u(5), "Alpha report", "sales report", ""","additionalFields":{"FILE_TYPE":"PDF"}"""))
        // The wait lasts until both posts are counted, so the later assertions see a complete
        // result.
        val result = eventually {
            json.readTree(call("POST", "/api/search?query=report&sortBy=NAME&sortDirection=ASC", "{}", token()).body())
                .also { assertEquals(2, it["totalCount"].asInt(), it.toString()) }
        }
        assertEquals(listOf("Alpha report", "Beta report"), result["rows"].items().map { it["name"].asString() })
        assertEquals("Channel ${u(5)}", result["rows"][0]["parent"]["name"].asString())
        // Only types with a non-zero count are kept, and the two news posts must be the only hits.
        assertEquals(listOf("NEWS_POST" to 2), result["searchTypeResultCounts"].items().filter { it["count"].asInt() > 0 }.map { it["type"].asString() to it["count"].asInt() })
        // The PDF filter matches the FILE_TYPE that only "Alpha report" carries in its
        // additionalFields.
        val pdfs = json.readTree(call("POST", "/api/search?query=report", """{"fileType":"PDF"}""", token()).body())
        assertEquals(listOf("Alpha report"), pdfs["rows"].items().map { it["name"].asString() })
        assertEquals(401, call("POST", "/api/search?query=report", "{}").statusCode())
    }

    @Test
    fun `config, version, health with Solr and the OpenAPI docs answer`() {
        assertTrue(call("GET", "/api/config", token = token()).body().contains("rchiveEnabled\":false"))
        assertEquals("1.0.0-SNAPSHOT", call("GET", "/internal/version").body())
        val health = json.readTree(call("GET", "/actuator/health", token = token()).body())
        assertEquals("UP", health["components"]["solr"]["status"].asString(), health.toString())
        assertTrue(call("GET", "/v3/api-docs", token = token()).body().contains("/api/search"))
    }

    @Test
    fun `reindex all and reindex one type clear Solr and queue REINDEX instructions`() {
        grant(appRead("NEWS"), "group:${u(7)}")
        index(channel(u(7), "group:${u(7)}"), post(u(7), u(7), "Old post", "text"))
        eventually { assertEquals(2, search("").size) }
        // The Solr checks run inside the action, so they see the state right after each reindex
        // request, before any reindex has run.
        val instructions = queueAfter {
            post("/internal/reindex/NEWS_POST")
            // Reindexing NEWS_POST clears only the posts from Solr, and the channel stays.
            // reindexAll then clears everything.
            assertEquals(listOf("CHANNEL,${u(7)}"), search(""))
            post("/internal/reindexAll")
            assertEquals(emptyList<String>(), search(""))
        }
        // Both requests queue a REINDEX for NEWS_POST, one each, and reindexAll also queues the
        // other types.
        assertTrue(instructions.count { it["indexType"].asString() == "REINDEX" && it["type"].asString() == "NEWS_POST" } == 2)
        assertTrue(instructions.map { it["type"].asString() }.containsAll(listOf("PROFILE", "WIKI_ARTICLE", "DRIVE_FILE")))
    }

    /**
     * Reads every message that the action puts on the index queue topic. A manual assignment
     * without a consumer group is enough for this.
     */
    private fun queueAfter(action: () -> Unit): List<JsonNode> =
        KafkaConsumer(
            mapOf<String, Any>(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to "127.0.0.1:9092"), StringDeserializer(), StringDeserializer(),
        ).use { consumer ->
            val partitions = consumer.partitionsFor("just.search-service.solr.index.queue").map { TopicPartition(it.topic(), it.partition()) }
            consumer.assign(partitions)
            consumer.seekToEnd(partitions)
            // seekToEnd is lazy in Kafka, and position() resolves it now. Otherwise the first poll
            // could seek past messages the action has already produced.
            partitions.forEach { consumer.position(it) }
            action()
            val found = mutableListOf<JsonNode>()
            val deadline = System.currentTimeMillis() + 5_000
            // Polls for a fixed five seconds and collects everything that arrives, since the
            // number of messages is not known in advance.
            while (System.currentTimeMillis() < deadline) consumer.poll(Duration.ofMillis(500)).forEach { found.add(json.readTree(it.value())) }
            found
        }

    @Test
    fun `embeddings reindex of all tenants and of one tenant rebuild the chunks`() {
        grant(appRead("NEWS"), "group:${u(8)}")
        enableChunks()
        index(channel(u(8), "group:${u(8)}"))
        index(post(u(8), u(8), "Parking", "Parking spaces are assigned by facility management."))
        eventually { assertEquals(listOf(true), chunks("POST,${u(8)}").map { it["embedded"] }) }

        // 202 means the rebuild was only accepted, so the check afterwards waits for the embedding
        // again.
        assertEquals(202, call("POST", "/internal/reindexEmbeddings").statusCode())
        eventually { assertEquals(listOf(true), chunks("POST,${u(8)}").map { it["embedded"] }) }

        // Deleting the post's chunks means only the reindex for one tenant can bring them back.
        // The request is retried until it is accepted with 202.
        jdbc.update("DELETE FROM content_chunk WHERE document_id = ?", "POST,${u(8)}")
        eventually { assertEquals(202, call("POST", "/internal/reindexEmbeddings/$tenant").statusCode()) }
        eventually { assertEquals(listOf(true), chunks("POST,${u(8)}").map { it["embedded"] }) }
    }

    @Test
    fun `orphan chunk cleanup removes chunks of unknown documents`() {
        val orphan = "POST,orphan-${u(9)}"
        // A chunk whose document has no visibility row. The cleanup reports its count, which may
        // include orphans left by other runs, hence at least 1.
        jdbc.update(
            "INSERT INTO content_chunk (id, document_id, chunk_index, content, content_md5, created_at, updated_at) VALUES (?, ?, 0, 'x', 'x', now(), now())",
            UUID.randomUUID(), orphan,
        )
        assertTrue(post("/internal/cleanupOrphanContentChunks").body().toLong() >= 1)
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM content_chunk WHERE document_id = ?", Int::class.java, orphan))
    }

    @Test
    fun `rag search returns the nearest chunk of the searcher's tenant and roles, maxK 0 is refused`() {
        grant(appRead("NEWS"), "group:${u(10)}")
        enableChunks()
        // Both channels belong to this tenant, but only u(10) is readable by the profile, so the
        // board's "Secret travel" post in u(11) must never be returned.
        index(
            channel(u(10), "group:${u(10)}"), channel(u(11), "group:other"),
        )
        index(
            post(u(10), u(10), "Travel", "Business trips are booked through the travel office."),
            post(u(11), u(10), "Lunch", "The cafeteria serves vegetarian lunch every day."),
            post(u(12), u(11), "Secret travel", "Business trips of the board are booked elsewhere."),
        )
        // Waits until all three short posts have an embedded chunk in this tenant.
        eventually { assertEquals(3, jdbc.queryForObject("SELECT count(*) FROM content_chunk c JOIN solr_document_visibility v ON v.id = c.document_id WHERE v.tenant_id = ? AND c.embedding IS NOT NULL", Int::class.java, tenant)) }

        val rag = json.readTree(post("/internal/ragSearch", """{"tenantId":"TENANT,$tenant","searcherId":"PROFILE,$profile","query":"how do I book a business trip","apps":["NEWS"],"maxK":1}""").body())
        assertEquals(listOf("POST,${u(10)}"), rag["chunks"].items().map { it["documentId"].asString() })
        // maxK 0 is rejected with 400 instead of being answered.
        assertEquals(400, call("POST", "/internal/ragSearch", """{"tenantId":"TENANT,$tenant","searcherId":"PROFILE,$profile","query":"x","apps":["NEWS"],"maxK":0}""").statusCode())
    }

    @Test
    fun `an app config record enables and then disables the tenant's chunks, after a record that keeps failing`() {
        grant(appRead("NEWS"), "group:${u(13)}")
        index(channel(u(13), "group:${u(13)}"))
        index(post(u(13), u(13), "Onboarding", "New colleagues get a laptop on day one."))
        eventually { assertEquals(2, search("").size) }
        // The keyless record is sent first, so the enabling record for this tenant follows it on
        // the topic.
        KafkaProducer(mapOf<String, Any>("bootstrap.servers" to "127.0.0.1:9092"), StringSerializer(), StringSerializer()).use { producer ->
            // A record without a key fails on every try; once its retries are used up it is skipped.
            producer.send(ProducerRecord("just.appConfig", null, """{"active":true}""")).get()
            producer.send(ProducerRecord("just.appConfig", "APP,ai_$tenant", """{"active":true}""")).get()
            // The wait is longer because the enabling record is handled only after the failing
            // one.
            eventually(240) { assertEquals(listOf(true), chunks("POST,${u(13)}").map { it["embedded"] }) }
            // Deactivation must remove the post's chunks entirely, not just stop new ones being
            // made.
            producer.send(ProducerRecord("just.appConfig", "APP,ai_$tenant", """{"active":false}""")).get()
            eventually { assertEquals(emptyList<Any>(), chunks("POST,${u(13)}")) }
        }
    }

    @Test
    fun `the visibility worker fixes a child whose parent changed`() {
        // The profile holds only the "-new" group, while the channel is first indexed with "-old".
        grant(appRead("NEWS"), "group:${u(14)}-new")
        index(channel(u(14), "group:${u(14)}-old"), post(u(14), u(14), "Moved", "visibility follows the channel"))
        // Waiting for both visibility rows makes the empty search below mean "hidden" rather than
        // "not indexed yet".
        eventually { assertEquals(2, jdbc.queryForObject("SELECT count(*) FROM solr_document_visibility WHERE tenant_id = ?", Int::class.java, tenant)) }
        assertEquals(emptyList<String>(), search("visibility"))
        // Re-indexing only the channel must make the post visible without the post being indexed
        // again.
        index(channel(u(14), "group:${u(14)}-new"))
        eventually { assertEquals(listOf("POST,${u(14)}"), search("visibility")) }
    }

    @Test
    fun `the inconsistency check marks a child that lost its parent's roles, and the worker repairs it`() {
        grant(appRead("NEWS"), "group:${u(15)}")
        index(channel(u(15), "group:${u(15)}"))
        index(post(u(15), u(15), "Drift", "stored roles drifted away"))
        eventually { assertEquals(listOf("POST,${u(15)}"), search("drifted")) }
        val child = "POST,${u(15)}"
        // Empties the child's stored roles and clears its flag, so only the inconsistency check
        // can find the drift.
        jdbc.update("UPDATE solr_document_visibility SET visible_for_roles = '{}', visibility_recalc_pending = false WHERE id = ?", child)

        // The check marks the child pending and requests a recalculation run at once.
        visibilityRecalcWorker.runVisibilityInconsistencyCheck()
        val pending = "SELECT visibility_recalc_pending FROM solr_document_visibility WHERE id = ?"
        eventually {
            // The flag is cleared and the roles come back, shown in PostgreSQL's array text form.
            assertEquals(false, jdbc.queryForObject(pending, Boolean::class.java, child))
            assertEquals("{group:${u(15)}}", jdbc.queryForObject("SELECT visible_for_roles::text FROM solr_document_visibility WHERE id = ?", String::class.java, child))
        }
    }
}
