/*
 * Immutable value holding five optional session settings, each null when not provided. equals,
 * hashCode and toString all cover the same five fields in the same order, so instances with equal
 * fields behave alike as map keys.
 */
package app.sessionconfig;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigs {

    private final Boolean sessionEnabled;


    private final Double sessionSamplingRate;

    private final Integer sessionRestartTimeout;

    private final Integer cacheDuration;

    private final Long cacheUpdatedTime;

    public final Integer getCacheDuration() {
        return this.cacheDuration;
    }

    public final Long getCacheUpdatedTime() {
        return this.cacheUpdatedTime;
    }

    public final Boolean getSessionEnabled() {
        return this.sessionEnabled;
    }

    public final Integer getRestartTimeout() {
        return this.sessionRestartTimeout;
    }

    public final Double getSamplingRate() {
        return this.sessionSamplingRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionConfigs)) {
            return false;
        }
        SessionConfigs other = (SessionConfigs) o;
        // Intrinsics.areEqual is null-safe: two nulls are equal, while null and a value are not.
        // Doubles compare through Double.equals, so NaN matches NaN while 0.0 and -0.0 differ.
        if (!Intrinsics.areEqual(this.sessionEnabled, other.sessionEnabled)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionSamplingRate, other.sessionSamplingRate)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionRestartTimeout,
                other.sessionRestartTimeout)) {
            return false;
        }
        return Intrinsics.areEqual(this.cacheDuration, other.cacheDuration) && Intrinsics.areEqual(this.cacheUpdatedTime, other.cacheUpdatedTime);
    }


    @Override
    public int hashCode() {
        // Combines the fields as (((h1*31 + h2)*31 + h3)*31 + h4)*31 + h5, with null counting as 0
        // and int overflow wrapping. With only sessionEnabled = TRUE (hash 1231) the result is
        // 1231*31^4 = 1136854351, and with all fields null it is 0.
        Boolean enabled = this.sessionEnabled;
        int updatedTimeHash = 0;
        int hashEnabled = (enabled == null ? 0 : enabled.hashCode()) * 31;
        Double samplingRate = this.sessionSamplingRate;
        int hashRate = (hashEnabled + (samplingRate == null ? 0 : samplingRate.hashCode())) * 31;
        Integer restartTimeout = this.sessionRestartTimeout;
        int hashTimeout = (hashRate + (restartTimeout == null ? 0 : restartTimeout.hashCode())) * 31;
        Integer duration = this.cacheDuration;
        int hashDuration = (hashTimeout + (duration == null ? 0 : duration.hashCode())) * 31;
        Long updatedTime = this.cacheUpdatedTime;
        if (updatedTime != null) {
            updatedTimeHash = updatedTime.hashCode();
        }
        return hashDuration + updatedTimeHash;
    }

    @Override
    public String toString() {
        return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.sessionSamplingRate + ", sessionRestartTimeout=" + this.sessionRestartTimeout + ", cacheDuration=" + this.cacheDuration + ", cacheUpdatedTime=" + this.cacheUpdatedTime + ')';
    }

    /**
     * Stores the arguments as given; any of them may be null.
     */
    public SessionConfigs(Boolean sessionEnabled, Double sessionSamplingRate, Integer sessionRestartTimeout, Integer cacheDuration, Long cacheUpdatedTime) {
        this.sessionEnabled = sessionEnabled;
        this.sessionSamplingRate = sessionSamplingRate;
        this.sessionRestartTimeout = sessionRestartTimeout;
        this.cacheDuration = cacheDuration;
        this.cacheUpdatedTime = cacheUpdatedTime;
    }
}
