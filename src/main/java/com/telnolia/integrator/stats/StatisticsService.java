/*
 * Keeps one stopwatch per tag per thread, so the same tag can be timed on several threads at once
 * without the timings mixing.
 */
package com.telnolia.integrator.stats;

import java.util.HashMap;
import java.util.Map;

import org.perf4j.StopWatch;
import org.perf4j.slf4j.Slf4JStopWatch;

/**
 * Times the steps of the receivers: start(tag) and stop(tag) on the same thread measure one
 * step, logged through perf4j (SLF4J logger org.perf4j.TimingLogger) under that tag.
 */
public final class StatisticsService {

	private static final StatisticsService INSTANCE = new StatisticsService();

	private final ThreadLocal<Map<String, StopWatch>> watches = new ThreadLocal<Map<String, StopWatch>>() {
		protected Map<String, StopWatch> initialValue() {
			return new HashMap<String, StopWatch>();
		}
	};

	private StatisticsService() {
	}

	public static StatisticsService getInstace() {
		return INSTANCE;
	}

	public void start(String tag) {
		// Calling start twice with one tag before stop replaces the first watch, and the first one
		// is then never stopped or logged.
		watches.get().put(tag, new Slf4JStopWatch(tag));
	}

	public void stop(String tag) {
		// remove keeps the per-thread map from growing; a stop with no matching start on this
		// thread does nothing.
		StopWatch watch = watches.get().remove(tag);
		if (watch != null) {
			watch.stop();
		}
	}
}
