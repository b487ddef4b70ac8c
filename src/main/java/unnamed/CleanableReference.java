/*
 * Keeps two counters in one volatile int, reached both through an AtomicIntegerFieldUpdater and
 * through raw Unsafe CAS on the same field offset. A node counts as cleanable when that int equals
 * getPointerBase() and a next node exists. tryIncrement, releaseAndCheck and incrementPointers
 * change the int; isCleanable only reads it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import sun.misc.Unsafe;

/**
 * Node whose state packs the number of cleaned slots into the low 16 bits and the
 * number of pointers to it into the bits above.
 */
public abstract class CleanableReference extends CleanupBase implements Cleanable {

    private volatile int cleanedAndPointers$volatile;
    public static final AtomicIntegerFieldUpdater<CleanableReference> cleanedAndPointersUpdater =
            AtomicIntegerFieldUpdater.newUpdater(CleanableReference.class, "cleanedAndPointers$volatile");
    public static final long cleanedAndPointersOffset;
    public final long id;

    static {
        try {
            final Unsafe unsafe = UnsafeAccess.unsafe;
            cleanedAndPointersOffset = unsafe.objectFieldOffset(CleanableReference.class.getDeclaredField("cleanedAndPointers$volatile"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public CleanableReference(final long id, final LinkedNode prev, final int pointers) {
        super(prev);
        this.id = id;
        // The starting count goes into the high part, so pointers 2 gives 131072 (2 << 16) with
        // the low part at zero.
        this.cleanedAndPointers$volatile = pointers << 16;
    }

    public abstract int getPointerBase();

    public abstract void cleanUpRange(int index, SlotContext context);

    @Override
    public final boolean isCleanable() {
        return UnsafeAccess.unsafe.getIntVolatile(this, cleanedAndPointersOffset) == getPointerBase() && getNext() != null;
    }

    public final boolean releaseAndCheck() {
        // Subtracts one from the high part and reports, from the updated value, whether this
        // release made the node cleanable.
        return cleanedAndPointersUpdater.addAndGet(this, -(1 << 16)) == getPointerBase() && getNext() != null;
    }

    public final void incrementPointers() {
        // Adds 1 to the low part; remove() runs only when the whole int equals
        // CleanupLimits.SLOT_COUNT exactly.
        final int counter = cleanedAndPointersUpdater.incrementAndGet(this);
        if (counter == CleanupLimits.SLOT_COUNT) {
            remove();
        }
    }

    public final boolean tryIncrement() {
        for (;;) {
            final Unsafe unsafe = UnsafeAccess.unsafe;
            final int old = unsafe.getIntVolatile(this, cleanedAndPointersOffset);
            // A node that is already cleanable must not gain a new high count, so the call
            // refuses; a lost CAS race retries with the fresh value.
            if (old == getPointerBase() && getNext() != null) {
                return false;
            }
            if (unsafe.compareAndSwapInt(this, cleanedAndPointersOffset, old, old + (1 << 16))) {
                return true;
            }
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
