// Launcher for a real Kafka broker on this machine (not the maker's code): one KRaft node from
// kafka_2.13, broker and controller, listening on 127.0.0.1 only.
@file:JvmName("KafkaLauncher")

package de.braretix.search.servers

import kafka.tools.StorageTool
import org.apache.kafka.common.Uuid
import java.io.File

/** Usage: KafkaLauncher <dir> [port]. Starts empty each time; the controller listens on port + 1. */
fun main(args: Array<String>) {
    val dir = File(args[0]).apply { mkdirs() }
    val port = args.getOrNull(1)?.toInt() ?: 9092
    File(dir, "data").deleteRecursively()
    val config = File(dir, "server.properties")
    config.writeText(
        """
        process.roles=broker,controller
        node.id=1
        listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:${port + 1}
        advertised.listeners=PLAINTEXT://127.0.0.1:$port
        controller.listener.names=CONTROLLER
        listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
        controller.quorum.voters=1@127.0.0.1:${port + 1}
        log.dirs=${File(dir, "data").absolutePath}
        offsets.topic.replication.factor=1
        transaction.state.log.replication.factor=1
        transaction.state.log.min.isr=1
        group.initial.rebalance.delay.ms=0
        """.trimIndent(),
    )
    StorageTool.execute(arrayOf("format", "-t", Uuid.randomUuid().toString(), "-c", config.path), System.out)
    kafka.Kafka.main(arrayOf(config.path))
}
