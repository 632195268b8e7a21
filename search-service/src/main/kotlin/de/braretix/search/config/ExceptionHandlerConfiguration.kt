/*
 * Maps exceptions that escape controller methods to HTTP status codes and plain response bodies.
 * Spring picks the handler whose declared exception type is closest to the thrown one, so the
 * catch-all Exception handler only answers what the narrower handlers leave. UnauthorizedException
 * becomes 401, and argument mismatches, message conversion errors and IllegalArgumentException
 * become 400. HttpClientErrorException and HttpServerErrorException, which RestTemplate raises for
 * error replies, are relayed with the upstream status and body.
 */
package de.braretix.search.config

import de.braretix.search.exception.UnauthorizedException
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.http.converter.HttpMessageConversionException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.HttpStatusCodeException
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException
import org.springframework.web.server.ResponseStatusException

@Configuration
@ControllerAdvice
class ExceptionHandlerConfiguration {

  companion object {
    private val LOG = LoggerFactory.getLogger(ExceptionHandlerConfiguration::class.java)
    private const val DEFAULT_ERROR = "An unexpected error occurred."
  }

  @ExceptionHandler(Exception::class)
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ResponseBody
  fun handleAllExceptions(e: Exception): String {
    // The stack trace goes only to the log; the client sees the fixed DEFAULT_ERROR text.
    LOG.error("Internal Server Error:", e)
    return DEFAULT_ERROR
  }

  @ExceptionHandler(ResponseStatusException::class)
  @ResponseBody
  fun handleResponseStatusException(e: ResponseStatusException, response: HttpServletResponse): String {
    // The status is set from the exception at runtime instead of by annotation; a null reason
    // gives an empty body.
    response.status = e.statusCode.value()
    return e.reason ?: ""
  }

  @ExceptionHandler(UnauthorizedException::class)
  @ResponseStatus(HttpStatus.UNAUTHORIZED)
  @ResponseBody
  fun handleUnauthorizedException(e: UnauthorizedException) = e.message

  @ExceptionHandler(
    MethodArgumentTypeMismatchException::class,
    HttpMessageConversionException::class,
    IllegalArgumentException::class
  )
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ResponseBody
  fun handleBadRequestExceptions(e: Exception) = e.message

  @ExceptionHandler(HttpClientErrorException::class, HttpServerErrorException::class)
  @ResponseBody
  fun forwardRestOperationsExceptions(e: HttpStatusCodeException, response: HttpServletResponse): ByteArray {
    response.status = e.statusCode.value()
    // The upstream body is returned as raw bytes, so its content is passed through unchanged.
    return e.responseBodyAsByteArray
  }
}
