/*
 * Serves GET /api/config by returning whatever ConfigService.getConfig yields, so the Config
 * object becomes the response body without any further processing here.
 */
package de.braretix.search.controller

import de.braretix.search.business.Config
import de.braretix.search.business.ConfigService
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/config")
class ConfigController(
    private val configService: ConfigService,
) {

    @GetMapping
    fun getConfig(): Config =
        configService.getConfig()
}
