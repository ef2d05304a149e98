/*
 * Empty methods whose hooks depend on the version of the jar Job is loaded from.
 */
package apmtest.versioned;

public class Job {
    public void run() {
    }

    public void walk() {
    }
}
