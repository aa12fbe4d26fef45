package com.fendelin.pos.version.domain.error

/**
 * Outcome of a kit operation; failures are values rather than thrown exceptions, so every layer
 * branches on Success or Error.
 */
sealed interface Result<out T, out E> {
    /**
     * Nothing in the error slot lets a Success fit any Result with a matching value type.
     */
    data class Success<out T>(val value: T) : Result<T, Nothing>

    data class Error<out E>(val error: E) : Result<Nothing, E>
}
