/*
 * Wraps an SLF4J Logger and adds overloads that take an IntegratorMessage, whose UNIQUE_ID
 * property is written as a '{id} ' prefix so that lines about one message can be grouped. The
 * plain and Throwable forms delegate to the message overloads with null, which adds no prefix.
 * fatal writes at ERROR level. Several message overloads test the level first, so the prefix
 * string is built only when the line will actually be logged.
 */
package com.telnolia.integrator.util;

import com.telnolia.integrator.IntegratorMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegratorLog implements LogInterface {

	private final Logger logger;

	public IntegratorLog(final Class<?> clazz) {
		this.logger = LoggerFactory.getLogger(clazz);
	}

	public IntegratorLog(String clazz) {
		this.logger = LoggerFactory.getLogger(clazz);
	}

	@Override
	public void debug(final String msg) {
		// The cast selects the IntegratorMessage overload; a bare null would be ambiguous between
		// the Throwable and varargs forms.
		debug(msg, (IntegratorMessage) null);
	}

	/**
	 * The arguments fill SLF4J {} placeholders in msg. No message prefix is added.
	 */
	public void debug(String msg, Object... arguments) {
		logger.debug(msg, arguments);
	}

	public void debug(final String msg, final IntegratorMessage imsg) {
		// Checked first so that getUniqueID and the string concatenation are skipped when DEBUG is
		// off.
		if (logger.isDebugEnabled()) {
			logger.debug(getUniqueID(imsg) + msg);
		}
	}

	public void debug(String msg, IntegratorMessage imsg, Object... arguments) {
		if (logger.isDebugEnabled()) {
			logger.debug(getUniqueID(imsg) + msg, arguments);
		}
	}

	@Override
	public void debug(final String msg, final Throwable throwable) {
		logger.debug(msg, throwable);
	}

	public void debug(final String msg, Throwable throwable,
			IntegratorMessage imsg) {
		if (logger.isDebugEnabled()) {
			logger.debug(getUniqueID(imsg) + msg, throwable);
		}
	}

	@Override
	public void error(final String msg) {
		error(msg, (IntegratorMessage) null);
	}

	public void error(String msg, Object... arguments) {
		logger.error(msg, arguments);
	}

	public void error(final String msg, final IntegratorMessage imsg) {
		logger.error(getUniqueID(imsg) + msg);
	}

	public void error(String msg, IntegratorMessage imsg, Object... arguments) {
		logger.error(getUniqueID(imsg) + msg, arguments);
	}

	@Override
	public void error(final String msg, final Throwable throwable) {
		// null binds to the three-argument IntegratorMessage overload, a fixed-arity match that is
		// preferred over the varargs form, so no prefix is added.
		error(msg, throwable, null);
	}

	public void error(final String msg, final Throwable throwable,
			IntegratorMessage imsg) {
		logger.error(getUniqueID(imsg) + msg, throwable);
	}

	@Override
	public void fatal(final String msg) {
		fatal(msg, (IntegratorMessage) null);
	}

	/**
	 * Logged at ERROR, the highest level the SLF4J Logger offers; fatal and error lines look the
	 * same in the output.
	 */
	public void fatal(final String msg, final IntegratorMessage imsg) {
		logger.error(getUniqueID(imsg) + msg);
	}

	@Override
	public void fatal(final String msg, final Throwable throwable) {
		fatal(msg, throwable, null);
	}

	public void fatal(final String msg, final Throwable throwable,
			IntegratorMessage imsg) {
		logger.error(getUniqueID(imsg) + msg, throwable);
	}

	/**
	 * Example: a message whose UNIQUE_ID property is 42 yields the prefix '{42} ' in front of the
	 * text, and a null message yields an empty prefix.
	 */
	private String getUniqueID(final IntegratorMessage imsg) {
		if (imsg == null) {
			return "";
		} else {
			return "{" + imsg.getProperty("UNIQUE_ID") + "} ";
		}
	}

	@Override
	public void info(final String msg) {
		logger.info(msg);
	}

	public void info(String msg, Object... arguments) {
		logger.info(msg, arguments);
	}

	public void info(final String msg, final IntegratorMessage imsg) {
		logger.info(getUniqueID(imsg) + msg);
	}

	public void info(String msg, IntegratorMessage imsg, Object... arguments) {
		logger.info(getUniqueID(imsg) + msg, arguments);
	}

	@Override
	public void info(final String msg, final Throwable throwable) {
		info(msg, throwable, null);
	}

	public void info(final String msg, final Throwable throwable,
			IntegratorMessage imsg) {
		logger.info(getUniqueID(imsg) + msg, throwable);
	}

	public boolean isDebugEnabled() {
		return this.logger.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return this.logger.isErrorEnabled();
	}

	public boolean isInfoEnabled() {
		return this.logger.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return this.logger.isTraceEnabled();
	}

	public boolean isWarnEnabled() {
		return this.logger.isWarnEnabled();
	}

	@Override
	public void trace(final Object msg) {
		// msg must not be null, because toString is called on it before delegating.
		trace(msg.toString());
	}

	@Override
	public void trace(final Object msg, final Throwable throwable) {
		trace(msg.toString(), throwable);
	}

	@Override
	public void trace(final String msg) {
		logger.trace(msg);
	}

	public void trace(String msg, Object... arguments) {
		logger.trace(msg, arguments);
	}

	public void trace(String msg, final IntegratorMessage imsg) {
		if (logger.isTraceEnabled()) {
			logger.trace(getUniqueID(imsg) + msg);
		}
	}

	public void trace(String msg, IntegratorMessage imsg, Object... arguments) {
		if (logger.isTraceEnabled()) {
			logger.trace(getUniqueID(imsg) + msg, arguments);
		}
	}

	@Override
	public void trace(final String msg, final Throwable throwable) {
		trace(msg, throwable, null);
	}

	public void trace(final String msg, final Throwable throwable,
			final IntegratorMessage imsg) {
		if (logger.isTraceEnabled()) {
			logger.trace(getUniqueID(imsg) + msg, throwable);
		}
	}

	@Override
	public void warn(final String msg) {
		logger.warn(msg);
	}

	public void warn(String msg, Object... arguments) {
		logger.warn(msg, arguments);
	}

	public void warn(final String msg, final IntegratorMessage imsg) {
		logger.warn(getUniqueID(imsg) + msg);
	}

	public void warn(String msg, IntegratorMessage imsg, Object... arguments) {
		logger.warn(getUniqueID(imsg) + msg, arguments);
	}

	@Override
	public void warn(final String msg, final Throwable throwable) {
		warn(msg, throwable, null);
	}

	public void warn(final String msg, final Throwable throwable,
			final IntegratorMessage imsg) {
		// Unlike the other warn overloads, this one checks the level before building the prefixed
		// text.
		if (logger.isWarnEnabled()) {
			logger.warn(getUniqueID(imsg) + msg, throwable);
		}
	}

}
