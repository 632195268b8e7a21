package de.braretix.search.exception

/**
 * The caller is not (or not validly) logged in; answered with 401.
 */
class UnauthorizedException(msg: String?) : ApiMessageException(msg)
