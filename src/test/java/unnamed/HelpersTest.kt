/*
 * Tests the coroutine and collection helpers in PatcherUtils and related classes. consumeChannel
 * is driven over a ValueChannel through the Source receiver, which records whether, and with what
 * cause, cancel was called. The segment list is grown and pruned through findSegment and the
 * cleanup counters. handleCoroutineException is checked against a context handler and the thread's
 * uncaught exception handler. Smaller tests cover toBundle, bitToIndex, addSuppressedSafely,
 * subscribeWithDefaults, SuspendLambda and Lists.listOf.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
  /**
   * The channel is filled with v, then closed with cause unless open is set. cancelled starts as
   * "no", so a cancel with a null cause is told apart from no cancel at all.
   */
  class Source(vararg v: Any, cause: Throwable? = null, open: Boolean = false) : ChannelReceiver {
    private val ch = ValueChannel().apply { v.forEach(::send); if (!open) close(cause) }
    var cancelled: Any? = "no"
    override fun getChannel() = ch
    override fun cancel(cause: CancellationException?) { cancelled = cause }
  }

  /**
   * The coroutine is started on the calling thread; ValueChannel.receive blocks in wait, and the
   * assertions rely on it finishing before startCoroutine returns, so that out is set.
   */
  private fun drain(s: Source, publisher: Boolean, emit: (Any?) -> Unit): Throwable? {
    var out: Throwable? = null
    suspend { PatcherUtils.consumeChannel(ChannelConsumer { emit(it) }, s, publisher) }
      .startCoroutine(Continuation(EmptyCoroutineContext) { out = it.exceptionOrNull() })
    return out
  }

  @Test fun consumeChannel() {
    val got = ArrayList<Any?>()
    var s = Source(1, 2, 3)
    // The channel closes normally and publisher is true: all three values are emitted, and cancel
    // is called with a null cause.
    assertNull(drain(s, true) { got += it })
    assertEquals(listOf(1, 2, 3), got)
    assertNull(s.cancelled)
    val live = Source(open = true) // fed by another thread while the consumer waits
    Thread { Thread.sleep(20); live.channel.send(4); live.channel.close(null) }.start()
    // The consumer waits in receive until the other thread sends 4 and closes the channel.
    assertNull(drain(live, false) { got += it })
    assertEquals(listOf(1, 2, 3, 4), got)
    val cause = IOException()
    s = Source(1, cause = cause)
    // The close cause is returned as the failure; with publisher false, cancel is never called.
    assertSame(cause, drain(s, false) {})
    assertEquals("no", s.cancelled)
    val boom = IllegalStateException()
    s = Source(1)
    assertSame(boom, drain(s, true) { throw boom })
    // With publisher true, a failing emit cancels the receiver with a CancellationException whose
    // cause is the thrown error.
    assertSame(boom, (s.cancelled as CancellationException).cause)
    val ce = CancellationException()
    s = Source(1)
    drain(s, true) { throw ce }
    // A CancellationException thrown by emit is passed to cancel unchanged, not wrapped.
    assertSame(ce, s.cancelled)
    s = Source(1)
    drain(s, false) { throw boom }
    // With publisher false, even a failing emit leaves the receiver uncancelled.
    assertEquals("no", s.cancelled)
  }

  @Test fun toBundleBitToIndexSuppressed() {
    val b = PatcherUtils.toBundle(mapOf("a" to "1", "b" to "2"))
    assertEquals(2, b.size())
    assertEquals("2", b.getString("b"))
    // Each single bit 1 shl i maps back to i, for example 8 to 3.
    for (i in 0..9) assertEquals(i, PatcherUtils.bitToIndex(1 shl i))
    // 3 has two bits set, so it is rejected.
    assertThrows(IllegalArgumentException::class.java) { PatcherUtils.bitToIndex(3) }
    val e = Exception()
    val s = Exception()
    // Throwable.addSuppressed throws when given the throwable itself; the safe version skips that
    // case, so only s is recorded.
    PatcherUtils.addSuppressedSafely(e, e)
    PatcherUtils.addSuppressedSafely(e, s)
    assertArrayEquals(arrayOf(s), e.suppressed)
  }

  private fun seg(id: Long, start: InitialSegment) = PatcherUtils.findSegment(id, start)
  /**
   * Calls incrementPointers once for each of the SLOT_COUNT slots.
   */
  private fun clean(s: CleanableReference) = repeat(CleanupLimits.SLOT_COUNT) { s.incrementPointers() }

  @Test fun findSegmentAndCleaning() {
    val s0 = InitialSegment(0, null, 0)
    // Looking up id 3 from the head appends segments 1, 2 and 3 in order.
    val s3 = seg(3, s0) as CleanableReference
    val s1 = s0.next as CleanableReference
    val s2 = s1.next as CleanableReference
    assertEquals(listOf(1L, 2L, 3L), listOf(s1.id, s2.id, s3.id))
    assertSame(s3, s2.next)
    assertSame(s0, seg(0, s0))
    clean(s1) // all slots cleaned, no pointer: unlinked
    assertSame(s2, s0.next)
    assertSame(s0, s2.prev)
    // tryIncrement succeeds while the segment is live, and the held count keeps it linked after
    // all its slots are cleaned.
    assertTrue(s2.tryIncrement()) // a held pointer keeps it
    clean(s2)
    assertSame(s2, s0.next)
    // Releasing the last hold reports the segment as removable, and no new hold can then be taken.
    assertTrue(s2.releaseAndCheck())
    assertFalse(s2.tryIncrement())
    assertSame(s3, seg(1, s0)) // steps over the cleanable one
    clean(s3) // the tail stays until a successor is appended
    assertSame(s3, s2.next)
    // Appending segment 4 unlinks the cleaned tail s3, so s2 links directly to s4.
    val s4 = seg(4, s0) as CleanableReference
    assertEquals(4L, s4.id)
    assertSame(s4, s2.next)
    assertSame(s2, s4.prev)
    // Writes the closed token into s4's next field at its raw offset; findSegment then returns the
    // token instead of appending.
    UnsafeAccess.unsafe.putObjectVolatile(s4, CleanupBase.nextOffset, PatcherUtils.closedToken)
    assertSame(PatcherUtils.closedToken, seg(9, s0))
  }

  @Test fun handleCoroutineException() {
    val handled = ArrayList<Throwable>()
    val fallback = ArrayList<Throwable>()
    val t = Thread.currentThread()
    val old = t.uncaughtExceptionHandler
    // The thread's uncaught handler is swapped for a recorder, and the finally block restores it.
    t.setUncaughtExceptionHandler { _, e -> fallback += e }
    // The context answers only the exception handler key, and gives h or null.
    fun ctx(h: ExceptionHandler?) = Releaser { if (it === PatchUtils.exceptionHandlerKey) h else null }
    try {
      val e = RuntimeException()
      PatcherUtils.handleCoroutineException(ctx { handled += it }, e)
      assertEquals(listOf(e), handled)
      assertTrue(fallback.isEmpty())
      // With no handler in the context, e goes to the thread's uncaught handler as fallback[0].
      PatcherUtils.handleCoroutineException(ctx(null), e)
      val boom = IllegalStateException()
      PatcherUtils.handleCoroutineException(ctx { throw boom }, e)
      PatcherUtils.handleCoroutineException(ctx { throw it }, e)
      assertSame(e, fallback[0])
      assertSame(boom, fallback[1].cause)
      // A handler that throws boom sends a new exception to the fallback, with boom as its cause
      // and e suppressed.
      assertArrayEquals(arrayOf(e), fallback[1].suppressed)
      // A handler that rethrows e itself sends e unchanged to the fallback.
      assertSame(e, fallback[2])
    } finally {
      t.uncaughtExceptionHandler = old
    }
  }

  @Test fun subscribeWithDefaults() {
    val seen = ArrayList<String>()
    val cause = Exception()
    var done: Throwable? = null
    // The registry records the replay and immediate flags, then calls the callback with cause at
    // once.
    val registry = WsListenerRegistry { r, i, cb -> seen += "$r $i"; cb.invoke(cause); object : ListenerHandle {} }
    for (flags in 0..2) PatcherUtils.subscribeWithDefaults(registry, true, { done = it }, flags)
    // Flags 0, 1 and 2 map to replay/immediate pairs true/false, false/false and true/true.
    assertEquals(listOf("true false", "false false", "true true"), seen)
    assertSame(cause, done)
  }

  @Test fun suspendLambda() {
    var got: Result<Any?>? = null
    // Both a success and a failure passed to resumeWith reach the wrapped continuation unchanged.
    val step = SuspendLambda(Continuation<Any?>(EmptyCoroutineContext) { got = it }, Releaser { null })
    step.resumeWith(Result.success(5))
    assertEquals(5, got!!.getOrNull())
    val e = Exception()
    step.resumeWith(Result.failure(e))
    assertSame(e, got!!.exceptionOrNull())
  }

  @Test fun listOf() {
    // An empty call returns the shared empty instance rather than a new list.
    assertSame(EmptyReadOnlyList.INSTANCE, Lists.listOf())
    assertEquals(listOf(1, 2), Lists.listOf(1, 2))
  }
}
