@file:JvmName("SearchServiceApplicationKt")

package de.braretix.search

import org.springframework.boot.SpringApplication

fun main(args: Array<String>) {
	SpringApplication.run(SearchServiceApplication::class.java, *args)
}
