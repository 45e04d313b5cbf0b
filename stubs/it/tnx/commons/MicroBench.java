/*
 * Stand-in for it.tnx.commons, the maker's helper library that no registry serves:
 * prints the time passed since it was started.
 */
package it.tnx.commons;

public class MicroBench {

    long inizio;

    public MicroBench(boolean avvia) {
        if (avvia) {
            inizio = System.nanoTime();
        }
    }

    public void out(String cosa) {
        System.out.println("microbench " + cosa + ": " + (System.nanoTime() - inizio) / 1000 + " us");
    }
}
