package com.google.common.util.concurrent;

import com.google.common.annotations.GwtIncompatible;
import com.google.common.annotations.J2ktIncompatible;

import com.google.common.math.LongMath;

import java.util.concurrent.TimeUnit;

/**
 * Smooth rate limiter that stores unused permits up to a maximum and hands them out
 * according to the subclass's cost function.
 */
@ElementTypesAreNonnullByDefault
@GwtIncompatible
@J2ktIncompatible
public abstract class x0_2 extends RateLimiter {
    /**
     * The currently stored permits.
     */
    public double c;

    /**
     * The maximum number of stored permits.
     */
    public double d;

    /**
     * The interval between two unit requests, at our stable rate. E.g., a stable rate of 5 permits
     * per second has a stable interval of 200ms.
     */
    public double e;

    /** The time when the next request (no matter its size) will be granted. After granting a request,
     *         this is pushed further in the future. Large requests push this further than small requests. */
    public long f = 0L;

    public x0_2(RateLimiter.SleepingStopwatch stopwatch) {
        super(stopwatch);
    }

    @Override
    public final double doGetRate() {
        return TimeUnit.SECONDS.toMicros(1L) / e;
    }

    @Override
    public final void doSetRate(double permitsPerSecond, long nowMicros) {
        x(nowMicros);
        double stableIntervalMicros = TimeUnit.SECONDS.toMicros(1L) / permitsPerSecond;
        this.e = stableIntervalMicros;
        w(permitsPerSecond, stableIntervalMicros);
    }

    public abstract void w(double permitsPerSecond, double stableIntervalMicros);

    @Override
    public final long queryEarliestAvailable(long nowMicros) {
        return f;
    }

    /**
     * @param requiredPermits the number of permits required
     * @param nowMicros the time at which the request is made
     * @return the time at which the requested permits may be used, in microseconds
     */
    @Override
    public final long reserveEarliestAvailable(int requiredPermits, long nowMicros) {
        x(nowMicros);
        long returnValue = f;
        double storedPermitsToSpend = Math.min(requiredPermits, this.c);
        double freshPermits = requiredPermits - storedPermitsToSpend;
        long waitMicros = y(this.c, storedPermitsToSpend) + (long) (freshPermits * e);
        this.f = LongMath.saturatedAdd(this.f, waitMicros);
        this.c -= storedPermitsToSpend;
        return returnValue;
    }

    public abstract long y(double storedPermits, double permitsToWaitFor);

    public void x(long nowMicros) {
        // Adds the permits accumulated since the next free ticket time, up to the maximum.
        if (nowMicros > f) {
            double newPermits = (nowMicros - f) / v();
            c = Math.min(d, c + newPermits);
            f = nowMicros;
        }
    }

    public abstract double v();

    /**
     * Limiter whose stored permits are handed out without extra waiting; up to {@code g} seconds'
     * worth of permits can be saved up.
     */
    public static final class b_2 extends x0_2 {
        public final double g;

        public b_2(RateLimiter.SleepingStopwatch stopwatch, double maxBurstSeconds) {
            super(stopwatch);
            this.g = maxBurstSeconds;
        }

        @Override
        public void w(double permitsPerSecond, double stableIntervalMicros) {
            double oldMaxPermits = d;
            d = g * permitsPerSecond;
            if (oldMaxPermits == Double.POSITIVE_INFINITY) {
                // if we don't special-case this, we would get storedPermits == NaN, below
                c = d;
            } else {
                c =
                        (oldMaxPermits == 0.0)
                                ? 0.0 // initial state
                                : c * d / oldMaxPermits;
            }
        }

        @Override
        public long y(double storedPermits, double permitsToWaitFor) {
            return 0L;
        }

        @Override
        public double v() {
            return e;
        }
    }

    /**
     * Limiter that starts cold: stored permits above the threshold are handed out more slowly,
     * so the rate ramps up to the stable rate over the warmup period.
     */
    public static final class c_2 extends x0_2 {
        public final long g;
        /**
         * The slope of the line between the stable interval at the threshold and the cold
         * interval at the maximum number of permits.
         */
        public double h;
        public double i;
        public double j;

        public c_2(RateLimiter.SleepingStopwatch stopwatch, long warmupPeriodDuration, TimeUnit timeUnit, double coldFactor) {
            super(stopwatch);
            this.g = timeUnit.toMicros(warmupPeriodDuration);
            this.j = coldFactor;
        }

        @Override
        public double v() {
            return g / d;
        }

        @Override
        public void w(double permitsPerSecond, double stableIntervalMicros) {
            double oldMaxPermits = this.d;
            double coldIntervalMicros = stableIntervalMicros * j;
            this.i = 0.5 * g / stableIntervalMicros;
            this.d = i + 2.0 * g / (stableIntervalMicros + coldIntervalMicros);
            this.h = (coldIntervalMicros - stableIntervalMicros) / (d - i);
            if (oldMaxPermits == Double.POSITIVE_INFINITY) {
                this.c = 0.0;
            } else {
                this.c =
                        (oldMaxPermits == 0.0)
                                ? d // initial state is cold
                                : c * d / oldMaxPermits;
            }
        }

        @Override
        public long y(double storedPermits, double permitsToWaitFor) {
            long waitMicros = 0L;
            double permitsAboveThresholdToRequire = storedPermits - i;
            if (permitsAboveThresholdToRequire > 0.0) {
                double permitsAboveThresholdToTake = Math.min(permitsAboveThresholdToRequire, permitsToWaitFor);
                double length =
                        z(permitsAboveThresholdToRequire)
                                + z(permitsAboveThresholdToRequire - permitsAboveThresholdToTake);
                waitMicros = (long) (length * permitsAboveThresholdToTake / 2.0);
                permitsToWaitFor -= permitsAboveThresholdToTake;
            }
            waitMicros += (long) (e * permitsToWaitFor);
            return waitMicros;
        }

        public final double z(double permits) {
            return e + permits * h;
        }
    }
}
