/*
 * Adds one unit to ProgressCounter's progress per run, caps it at target and reschedules itself on
 * the counter's handler.
 */
package net.dx.cye.homepage;

class ProgressTicker implements Runnable {
    final ProgressCounter counter;

    ProgressTicker(ProgressCounter counter) {
        this.counter = counter;
    }

    @Override
    public void run() {
        counter.progress++;
        if (counter.progress >= counter.target) {
            counter.progress = counter.target;
        }
        // Rescheduling stops only once progress reaches 99; below that the ticker keeps running,
        // even while progress is held at a lower target.
        if (counter.progress < 99) {
            counter.handler.postDelayed(counter.ticker, 100);
        }
    }
}
