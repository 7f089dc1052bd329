package com.vs.ezlicrun;

import java.util.TimerTask;

/* Interrupts the given thread when the timer fires. */
class TimeoutInterruptHandler extends TimerTask {
    Thread parentThread;
    public TimeoutInterruptHandler(Thread tin) {
            parentThread = tin;
    }
    public void run() {
            parentThread.interrupt();
            cancel();
    }
}
