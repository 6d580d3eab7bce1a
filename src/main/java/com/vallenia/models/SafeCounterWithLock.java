/*
 * Keeps an int counter whose increment, decrement and read all synchronize on the instance, so
 * concurrent updates are not lost.
 */
package com.vallenia.models;

class SafeCounterWithLock {
    private int counter;

    public synchronized void increment() {
        counter++;
    }

    public synchronized void decrement() {
        counter--;
    }

    public SafeCounterWithLock(int val) {
        counter = val;
    }

    public synchronized int getCounter() {
        return counter;
    }
}
