package com.google.common.util.concurrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * SmoothRateLimiter's two limiters, run through RateLimiter's setRate, acquire and tryAcquire on a fake clock.
 */
public class SmoothRateLimiterTest {

    /** A clock that moves only when the limiter sleeps or the test lets time pass. */
    static final class FakeStopwatch extends RateLimiter.SleepingStopwatch {
        long micros;

        @Override
        protected long readMicros() {
            return micros;
        }

        @Override
        protected void sleepMicrosUninterruptibly(long sleep) {
            micros += sleep;
        }
    }

    static double[] acquire(RateLimiter limiter, int times) {
        double[] waits = new double[times];
        for (int i = 0; i < times; i++) {
            waits[i] = limiter.acquire();
        }
        return waits;
    }

    @Test
    public void burstyLimiterSpacesRequestsAtTheStableRate() {
        FakeStopwatch clock = new FakeStopwatch();
        RateLimiter limiter = new SmoothRateLimiter.SmoothBursty(clock, 1.0);
        limiter.setRate(5.0);
        assertEquals(5.0, limiter.getRate(), 1e-9);
        assertArrayEquals(new double[]{0.0, 0.2, 0.2, 0.2}, acquire(limiter, 4), 1e-9);
        assertFalse(limiter.tryAcquire());
        clock.micros += 200_000;
        assertTrue(limiter.tryAcquire());
    }

    @Test
    public void burstyLimiterHandsOutASecondOfSavedPermitsWithoutWaiting() {
        FakeStopwatch clock = new FakeStopwatch();
        RateLimiter limiter = new SmoothRateLimiter.SmoothBursty(clock, 1.0);
        limiter.setRate(5.0);
        clock.micros += 3_000_000;
        // Five stored permits, then one fresh permit that is paid for by the request after it.
        assertArrayEquals(new double[]{0, 0, 0, 0, 0, 0, 0.2}, acquire(limiter, 7), 1e-9);
    }

    @Test
    public void warmingUpLimiterWaitsLessUntilTheStableInterval() {
        RateLimiter limiter = new SmoothRateLimiter.SmoothWarmingUp(new FakeStopwatch(), 4000, TimeUnit.MILLISECONDS, 3.0);
        limiter.setRate(2.0);
        assertArrayEquals(new double[]{0, 1.375, 1.125, 0.875, 0.625, 0.5, 0.5}, acquire(limiter, 7), 1e-9);
    }
}
