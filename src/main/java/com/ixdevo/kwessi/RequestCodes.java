package com.ixdevo.kwessi;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so that no two PendingIntents of the app are taken as the same. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        return last.incrementAndGet();
    }
}
