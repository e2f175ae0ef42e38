package com.bririzo.merp.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/**
 * State of a piece of work shown on screen: loading, done with a value, or failed.
 */
sealed class UiState<T> {
    class Loading<T> : UiState<T>()
    data class Success<T>(val value: T) : UiState<T>()
    class Error<T>(val error: Throwable? = null) : UiState<T>()
}

/**
 * Logs when the flow starts, each state it emits and how long it took, under [name].
 */
fun <T> Flow<UiState<T>>.withTraceUiState(name: String): Flow<UiState<T>> {
    var startedAt = 0L
    return onStart { startedAt = System.currentTimeMillis() }
        .onEach { Logger.d(name, "state " + it.javaClass.simpleName) }
        .onCompletion { error ->
            val took = System.currentTimeMillis() - startedAt
            if (error != null) Logger.e(name, "failed after $took ms", error)
            else Logger.d(name, "done in $took ms")
        }
}
