/*
 * Fixed-size circular store where logical index 0 is the oldest filled slot and size()-1 the
 * newest. advance moves the write slot forward and overwrites the oldest slot once the store is
 * full. clear forgets positions but keeps the slot objects for reuse.
 */
package com.garnevo.movieencoder;

class RingBuffer<T> {

    private final T[] slots;
    private int head; // index of ring buffer
    private int count; // number of inserted item. will be the right index of list.

    public RingBuffer(int bufferSize) {
        slots = (T[]) new Object[bufferSize];
    }

    /**
     * With capacity 4 after six advances, head is 2 and count is 4, so index 0 maps to slot 2 and
     * index 3 to slot 1.
     */
    private int physicalIndex(int i) {
        return ((head - count) + slots.length + i) % slots.length;
    }

    public void advance() {
        head++;
        head %= slots.length;
        if (count < slots.length) {
            count++;
        }
    }

    public T get(int i) {
        return slots[physicalIndex(i)];
    }

    public int capacity() {
        return slots.length;
    }

    public T headSlot() {
        return slots[head];
    }

    public int headIndex() {
        return head;
    }

    public T newest() {
        return get(count - 1);
    }

    public int size() {
        return count;
    }

    public void clear() {
        head = 0;
        count = 0;
    }

    public void set(int i, T t) {
        slots[physicalIndex(i)] = t;
    }
}
