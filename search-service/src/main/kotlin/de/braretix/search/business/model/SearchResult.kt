/*
 * Immutable holder for one search response: an offset, a total count, the result rows and per-type
 * and per-file-type counts.
 */
package de.braretix.search.business.model

/**
 * Generated data class equality compares all five fields, including each list element by element.
 */
data class SearchResult(val offset: Long,
                        val totalCount: Long,
                        val rows: List<SolrSearchResultDto>,
                        val searchTypeResultCounts: List<SearchTypeResultCount>,
                        val fileTypeResultCounts: List<DriveFileTypeResultCount>)
