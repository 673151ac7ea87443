/*
 * Hands out consecutive ints from a start value. next returns the current value and then adds one
 * under the object's lock, so concurrent callers get distinct values.
 */
package picbuffer;

/**
 * 从给定值开始递增的计数器（线程安全）。
 */
public class Counter {

    private int value;

    public Counter(int start) {
        value = start;
    }

    public synchronized int next() {
        return value++;
    }
}
