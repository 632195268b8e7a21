/*
 * Spring calls selectImports when it processes an @Import naming this selector and registers the
 * returned class as configuration; the metadata argument is ignored.
 */
package de.braretix.search.shared.config

import org.springframework.context.annotation.ImportSelector
import org.springframework.core.type.AnnotationMetadata

/**
 * Imports [SearchServiceInternalConnectorConfiguration].
 */
class SearchServiceInternalConnectorImporter : ImportSelector {
    override fun selectImports(importingClassMetadata: AnnotationMetadata) =
        arrayOf(
            SearchServiceInternalConnectorConfiguration::class.java.name,
        )
}
