/*
 * Holds one Solr document from a query, with each property bound to the index field named in its
 * annotation so SolrJ can fill it by reflection. Fields missing from a document keep their
 * defaults: empty strings and lists, false, 0.0, or the current time for the date.
 */
package de.braretix.search.business.model

import org.apache.solr.client.solrj.beans.Field
import java.io.Serializable
import java.util.Date

/**
 * Because every parameter has a default, Kotlin also generates the no-argument constructor that
 * the binder needs.
 */
data class SolrSearchResult(
        @field:Field("id")
        var id: String = "",

        @field:Field("type")
        var type: String = "",

        @field:Field("modify_date")
        var modifyDate: Date = Date(),

        @field:Field("name")
        var name: String = "",

        @field:Field("content")
        var content: List<String?> = emptyList(),

        @field:Field("just_app_id")
        var justApp: String = "",

        @field:Field("parent_id")
        var parentId: String = "",

        @field:Field("use_restricted_visibility")
        var useRestrictedVisibility: Boolean = false,

        @field:Field("visible_by_parent_id")
        var visibleByParentId: String = "",

        @field:Field("visible_for_roles")
        var visibleForRoles: List<String> = emptyList(),

        @field:Field("restricted_visible_for_roles")
        var restrictedVisibleForRoles: List<String> = emptyList(),

        @field:Field("tenant_id")
        var tenantId: String = "",

        @field:Field("score")
        var score: Double = 0.0

) : Serializable
