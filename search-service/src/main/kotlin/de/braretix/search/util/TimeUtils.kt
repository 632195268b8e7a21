/*
 * Extension properties turn Int and Long counts into java.time.Duration values, such as 5.seconds
 * or 2L.hours, with Int receivers widened to Long first.
 */
package de.braretix.search.util

import java.time.Duration

inline val Long.milliseconds: Duration
  get() = Duration.ofMillis(this)

inline val Int.milliseconds: Duration
  get() = Duration.ofMillis(this.toLong())

inline val Long.seconds: Duration
  get() = Duration.ofSeconds(this)

inline val Int.seconds: Duration
  get() = Duration.ofSeconds(this.toLong())

inline val Long.minutes: Duration
  get() = Duration.ofMinutes(this)

inline val Int.minutes: Duration
  get() = Duration.ofMinutes(this.toLong())

inline val Long.hours: Duration
  get() = Duration.ofHours(this)

inline val Int.hours: Duration
  get() = Duration.ofHours(this.toLong())

/**
 * Duration.ofDays throws ArithmeticException if the day count times 86400 seconds overflows a
 * Long.
 */
inline val Long.days: Duration
  get() = Duration.ofDays(this)

inline val Int.days: Duration
  get() = Duration.ofDays(this.toLong())
