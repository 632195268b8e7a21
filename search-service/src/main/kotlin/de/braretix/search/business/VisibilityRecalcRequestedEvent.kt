package de.braretix.search.business

/**
 * Event requesting a recalculation of document visibility.
 */
data object VisibilityRecalcRequestedEvent
