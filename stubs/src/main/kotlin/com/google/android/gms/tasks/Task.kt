/*
 * Stands in for Play services' Task (com.google.android.gms.tasks; Google's Maven is not reachable here): the outcome
 * of a sign-in stand-in call. The stand-in's work finishes before the Task is handed out, so listeners run at once;
 * kotlinx-coroutines-play-services' await() reads it through the members it calls.
 */
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

/** Thrown by [Task.getResult] when the task failed. */
class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

abstract class Task<TResult> {
    abstract val isComplete: Boolean
    abstract val isSuccessful: Boolean
    abstract val isCanceled: Boolean
    abstract val result: TResult
    abstract val exception: Exception?

    /** The result; a failure of [exceptionType] is thrown as it is, any other as a RuntimeExecutionException. */
    abstract fun <X : Throwable> getResult(exceptionType: Class<X>): TResult

    abstract fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult>
    abstract fun addOnFailureListener(listener: OnFailureListener): Task<TResult>
    abstract fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult>
    abstract fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult>
}

/** A Task that has finished with [value] or [failure]. */
internal class CompletedTask<TResult>(private val value: TResult, private val failure: Exception?) : Task<TResult>() {
    override val isComplete: Boolean get() = true
    override val isSuccessful: Boolean get() = failure == null
    /**
     * Always false here; a Play services Task can also end cancelled.
     */
    override val isCanceled: Boolean get() = false
    override val exception: Exception? get() = failure

    override val result: TResult
        get() {
            if (failure != null) throw RuntimeExecutionException(failure)
            return value
        }

    override fun <X : Throwable> getResult(exceptionType: Class<X>): TResult {
        if (failure != null && exceptionType.isInstance(failure)) throw exceptionType.cast(failure)
        return result
    }

    /**
     * The listener runs at once on the calling thread. Play services calls listeners added without
     * an executor, here and in addOnCompleteListener, on the main thread.
     */
    override fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        if (failure == null) listener.onSuccess(value)
        return this
    }

    override fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        if (failure != null) listener.onFailure(failure)
        return this
    }

    override fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }

    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        executor.execute { listener.onComplete(this) }
        return this
    }

    companion object {
        fun <TResult> success(value: TResult): Task<TResult> = CompletedTask(value, null)

        @Suppress("UNCHECKED_CAST")
        fun <TResult> failure(exception: Exception): Task<TResult> = CompletedTask(null as TResult, exception)
    }
}
