package de.braretix.search.config.security

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.verifier.JwtVerifier

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher

@Configuration
@EnableWebSecurity
internal class WebSecurityConfiguration {

    @Bean
    fun configureSecurity(http: HttpSecurity, jwtVerifier: JwtVerifier): SecurityFilterChain {
        val jwt = JwtAuthenticationProcessingFilter(jwtVerifier)
            .applyIgnoreFilterMatcher(PathPatternRequestMatcher.withDefaults().matcher(INTERNAL_API))
        // With STATELESS, no HTTP session is created or read, so each request has to bring its own
        // token.
        http
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
            .exceptionHandling(Customizer.withDefaults())
            .csrf { it.disable() }
            .headers { it.cacheControl(Customizer.withDefaults()) }
            .anonymous(Customizer.withDefaults())
            .authorizeHttpRequests {
                // This rule must come before anyRequest(), which Spring Security only accepts as
                // the last matcher. Anonymous access stays enabled so that unauthenticated
                // internal calls still get an authentication object that permitAll accepts.
                it.requestMatchers(INTERNAL_API).permitAll()
                // fullyAuthenticated rejects both anonymous and remember-me authentication, so
                // only a token the JWT filter accepts gets through.
                it.anyRequest().fullyAuthenticated()
            }

        return http
            .addFilterAfter(jwt, AbstractPreAuthenticatedProcessingFilter::class.java)
            .build()
    }

    companion object {
        private const val INTERNAL_API = "/internal/**"
    }
}
