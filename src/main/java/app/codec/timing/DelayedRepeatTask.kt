/*
 * Calls block repeatedly, each after a periodMs wait, until the scope stops being active.
 */
package app.codec.timing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.delayedRepeat(periodMs: Long, block: () -> Unit) {
    while (isActive) {
        delay(periodMs)
        block()
    }
}
