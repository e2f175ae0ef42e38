package com.bririzo.merp.remote

/**
 * Result of a block that may throw: [Success] with the value, or [Error] with the thrown error.
 */
sealed class Try<out T> {

    /**
     * The block returned [value].
     */
    data class Success<out T>(val value: T) : Try<T>()

    /**
     * The block threw [error].
     */
    data class Error(val error: Throwable) : Try<Nothing>()

    companion object {
        /**
         * Runs [block] and wraps its value, or the Throwable it throws.
         */
        operator fun <T> invoke(block: () -> T): Try<T> = try {
            Success(block())
        } catch (e: Throwable) {
            Error(e)
        }
    }
}

/**
 * The value of a [Try.Success], or null for a [Try.Error].
 */
fun <T> Try<T>.getOrNull(): T? = when (this) {
    is Try.Success -> value
    is Try.Error -> null
}

/**
 * The value of a [Try.Success], or [default] for a [Try.Error].
 */
fun <T> Try<T>.getOrDefault(default: T): T = when (this) {
    is Try.Success -> value
    is Try.Error -> default
}
