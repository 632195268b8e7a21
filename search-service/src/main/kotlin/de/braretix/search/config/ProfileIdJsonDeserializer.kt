/*
 * Turns the text of the current JSON token into a ProfileId by handing it to the parse function
 * given at construction.
 */
package de.braretix.search.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import de.braretix.search.shared.model.ProfileId

private class ProfileIdJsonDeserializer(private val parse: (String) -> ProfileId) :
  JsonDeserializer<ProfileId>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId = parse(p.text)
}
