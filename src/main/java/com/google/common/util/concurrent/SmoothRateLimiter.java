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
public abstract class SmoothRateLimiter extends RateLimiter {
    /**
     * The currently stored permits.
     */
    public double storedPermits;

    /**
     * The maximum number of stored permits.
     */
    public double maxPermits;

    /**
     * The interval between two unit requests, at our stable rate. E.g., a stable rate of 5 permits
     * per second has a stable interval of 200ms.
     */
    public double stableIntervalMicros;

    /** The time when the next request (no matter its size) will be granted. After granting a request,
     *         this is pushed further in the future. Large requests push this further than small requests. */
    public long nextFreeTicketMicros = 0L;

    public SmoothRateLimiter(RateLimiter.SleepingStopwatch stopwatch) {
        super(stopwatch);
    }

    @Override
    public final double doGetRate() {
        return TimeUnit.SECONDS.toMicros(1L) / stableIntervalMicros;
    }

    @Override
    public final void doSetRate(double permitsPerSecond, long nowMicros) {
        resync(nowMicros);
        double stableIntervalMicros = TimeUnit.SECONDS.toMicros(1L) / permitsPerSecond;
        this.stableIntervalMicros = stableIntervalMicros;
        doSetRate(permitsPerSecond, stableIntervalMicros);
    }

    public abstract void doSetRate(double permitsPerSecond, double stableIntervalMicros);

    @Override
    public final long queryEarliestAvailable(long nowMicros) {
        return nextFreeTicketMicros;
    }

    /**
     * @param requiredPermits the number of permits required
     * @param nowMicros the time at which the request is made
     * @return the time at which the requested permits may be used, in microseconds
     */
    @Override
    public final long reserveEarliestAvailable(int requiredPermits, long nowMicros) {
        resync(nowMicros);
        long returnValue = nextFreeTicketMicros;
        double storedPermitsToSpend = Math.min(requiredPermits, this.storedPermits);
        double freshPermits = requiredPermits - storedPermitsToSpend;
        long waitMicros = storedPermitsToWaitTime(this.storedPermits, storedPermitsToSpend) + (long) (freshPermits * stableIntervalMicros);
        this.nextFreeTicketMicros = LongMath.saturatedAdd(this.nextFreeTicketMicros, waitMicros);
        this.storedPermits -= storedPermitsToSpend;
        return returnValue;
    }

    public abstract long storedPermitsToWaitTime(double storedPermits, double permitsToWaitFor);

    public void resync(long nowMicros) {
        // Adds the permits accumulated since the next free ticket time, up to the maximum.
        if (nowMicros > nextFreeTicketMicros) {
            double newPermits = (nowMicros - nextFreeTicketMicros) / coolDownIntervalMicros();
            storedPermits = Math.min(maxPermits, storedPermits + newPermits);
            nextFreeTicketMicros = nowMicros;
        }
    }

    public abstract double coolDownIntervalMicros();

    /**
     * Limiter whose stored permits are handed out without extra waiting; up to
     * {@code maxBurstSeconds} seconds' worth of permits can be saved up.
     */
    public static final class SmoothBursty extends SmoothRateLimiter {
        public final double maxBurstSeconds;

        public SmoothBursty(RateLimiter.SleepingStopwatch stopwatch, double maxBurstSeconds) {
            super(stopwatch);
            this.maxBurstSeconds = maxBurstSeconds;
        }

        @Override
        public void doSetRate(double permitsPerSecond, double stableIntervalMicros) {
            double oldMaxPermits = maxPermits;
            maxPermits = maxBurstSeconds * permitsPerSecond;
            if (oldMaxPermits == Double.POSITIVE_INFINITY) {
                // if we don't special-case this, we would get storedPermits == NaN, below
                storedPermits = maxPermits;
            } else {
                storedPermits =
                        (oldMaxPermits == 0.0)
                                ? 0.0 // initial state
                                : storedPermits * maxPermits / oldMaxPermits;
            }
        }

        @Override
        public long storedPermitsToWaitTime(double storedPermits, double permitsToWaitFor) {
            return 0L;
        }

        @Override
        public double coolDownIntervalMicros() {
            return stableIntervalMicros;
        }
    }

    /**
     * Limiter that starts cold: stored permits above the threshold are handed out more slowly,
     * so the rate ramps up to the stable rate over the warmup period.
     */
    public static final class SmoothWarmingUp extends SmoothRateLimiter {
        public final long warmupPeriodMicros;
        /**
         * The slope of the line between the stable interval at the threshold and the cold
         * interval at the maximum number of permits.
         */
        public double slope;
        public double thresholdPermits;
        public double coldFactor;

        public SmoothWarmingUp(RateLimiter.SleepingStopwatch stopwatch, long warmupPeriodDuration, TimeUnit timeUnit, double coldFactor) {
            super(stopwatch);
            this.warmupPeriodMicros = timeUnit.toMicros(warmupPeriodDuration);
            this.coldFactor = coldFactor;
        }

        @Override
        public double coolDownIntervalMicros() {
            return warmupPeriodMicros / maxPermits;
        }

        @Override
        public void doSetRate(double permitsPerSecond, double stableIntervalMicros) {
            double oldMaxPermits = this.maxPermits;
            double coldIntervalMicros = stableIntervalMicros * coldFactor;
            this.thresholdPermits = 0.5 * warmupPeriodMicros / stableIntervalMicros;
            this.maxPermits = thresholdPermits + 2.0 * warmupPeriodMicros / (stableIntervalMicros + coldIntervalMicros);
            this.slope = (coldIntervalMicros - stableIntervalMicros) / (maxPermits - thresholdPermits);
            if (oldMaxPermits == Double.POSITIVE_INFINITY) {
                this.storedPermits = 0.0;
            } else {
                this.storedPermits =
                        (oldMaxPermits == 0.0)
                                ? maxPermits // initial state is cold
                                : storedPermits * maxPermits / oldMaxPermits;
            }
        }

        @Override
        public long storedPermitsToWaitTime(double storedPermits, double permitsToWaitFor) {
            long waitMicros = 0L;
            double permitsAboveThresholdToRequire = storedPermits - thresholdPermits;
            if (permitsAboveThresholdToRequire > 0.0) {
                double permitsAboveThresholdToTake = Math.min(permitsAboveThresholdToRequire, permitsToWaitFor);
                double length =
                        permitsToTime(permitsAboveThresholdToRequire)
                                + permitsToTime(permitsAboveThresholdToRequire - permitsAboveThresholdToTake);
                waitMicros = (long) (length * permitsAboveThresholdToTake / 2.0);
                permitsToWaitFor -= permitsAboveThresholdToTake;
            }
            waitMicros += (long) (stableIntervalMicros * permitsToWaitFor);
            return waitMicros;
        }

        public final double permitsToTime(double permits) {
            return stableIntervalMicros + permits * slope;
        }
    }
}
