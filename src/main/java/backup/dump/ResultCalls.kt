/*
 * Three static wrappers in the Java class ResultCalls that forward to kotlin.Result's own
 * isFailure, isSuccess and exceptionOrNull; the last gives null for a success.
 */
@file:JvmName("ResultCalls")

package backup.dump

/*
 * kotlin.Result members for the Java callers of this package, which hold a Result as its raw
 * value: the value itself, or the failure object of kotlin.ResultKt.createFailure.
 */

@JvmName("isFailure")
fun isFailure(result: Result<Any?>): Boolean = result.isFailure

@JvmName("isSuccess")
fun isSuccess(result: Result<Any?>): Boolean = result.isSuccess

@JvmName("exceptionOrNull")
fun exceptionOrNull(result: Result<Any?>): Throwable? = result.exceptionOrNull()
