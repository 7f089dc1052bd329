package com.vs.ezlicrun;

import java.util.TimerTask;

/* Interrupts the given thread when the timer fires. */
class TimeoutInterruptHandler extends TimerTask {
    Thread parentThread;
    public TimeoutInterruptHandler(Thread parentThread) {
            this.parentThread = parentThread;
    }
    public void run() {
            parentThread.interrupt();
            cancel();
    }
}
