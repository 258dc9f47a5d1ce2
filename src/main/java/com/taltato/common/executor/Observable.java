/*
 * Holds a value and notifies registered observers only when set stores a value that differs from
 * the current one. Comparison uses equals, and two nulls count as equal. The getter, set and
 * observer-list methods synchronize on the instance, so observers are called while that lock is
 * held.
 */
package com.taltato.common.executor;

import java.util.HashSet;

public class Observable<T> {
    private T value;
    private HashSet<Observer> observers = new HashSet<>();

    public Observable(T value) {
        this.value = value;
    }

    public synchronized T value() {
        return value;
    }

    /**
     * Returns whether the value changed; its only caller, set, already holds the instance lock.
     */
    private boolean update(T t) {
        if (valueEquals(t)) {
            return false;
        }
        value = t;
        return true;
    }

    public synchronized void set(T t) {
        if (update(t)) {
            // Iterating over a copy lets an observer add or remove observers from inside its
            // callback without a ConcurrentModificationException.
            for (Observer observer : new HashSet<>(observers)) {
                observer.onValueChanged(value);
            }
        }
    }

    public boolean valueEquals(T t) {
        if (value == null && t == null) {
            return true;
        }

        // For example, value "a" with t "a" gives true, and value null with t "a" gives false.
        return value != null && value.equals(t);
    }

    public synchronized void addObserver(Observer observer) {
        // Duplicates are ignored, so an observer registered twice is still notified once per
        // change.
        if (observers.contains(observer)) return;

        observers.add(observer);
    }

    public synchronized boolean removeObserver(Observer observer) {
        return observers.remove(observer);
    }

    public synchronized void removeObservers() {
        observers.clear();
    }

    @Override
    public String toString() {
        return "Observable&value(" + value + ")";
    }
}
