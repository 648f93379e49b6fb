/*
 * Builds a text from a pattern and argument rules read from the properties resource named after
 * the prefix. The constructor loads PATTERN and the PARAM entries. getMessage then asks
 * MessageIdentifier for one identification per argument, formats them into the pattern with
 * MessageFormat, and passes the result through IntegratorUtil.evalFileName. argStds carries each
 * identification from getArgs to rules that depend on an earlier argument. Without a pattern, both
 * getMessage methods return null.
 */
package com.telnolia.integrator;

import com.telnolia.integrator.MessageIdentifier;
import com.telnolia.integrator.util.IntegratorLog;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class ContextMessageBuilder {

	private final transient MessageIdentifier msgIdent = new MessageIdentifier();
	private static final IntegratorLog LOG = new IntegratorLog(ContextMessageBuilder.class);
	private transient String pattern;
	private final transient String prefix;
	private final transient ArrayList<Argument> alArgs = new ArrayList<Argument>();
	/**
	 * Latest identification per argument index; it is sized in filterParams and filled in index
	 * order by getArgs, so a rule can read the values of earlier arguments.
	 */
	private transient String[] argStds;
	
	public ContextMessageBuilder(String prefix) {
		this.prefix = prefix;
		Properties props = new Properties();
		// The system class loader is tried first, then the thread context class loader; if neither
		// finds the file, pattern stays null.
		InputStream input = ClassLoader.getSystemResourceAsStream(prefix + "_info.props");
		if (input == null) {
			input = Thread.currentThread().getContextClassLoader().getResourceAsStream(prefix + "_info.props");	
			if (input == null) {
				LOG.warn("Context file not found: " + prefix + "_info.props");
			}	
		}
		
		if (input != null) {
			try {
				props.load(input);
				input.close();
				init(props);
			} catch(Exception e) {
				// Load or parse failures are only logged at debug level, and the builder is still
				// created.
				LOG.debug(e.getMessage());
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
	}
	
	private void init(Properties props) {	
		this.pattern = props.getProperty("PATTERN");
		if (this.pattern != null) {
			filterParams(props);
		}
	}
	private void filterParams(Properties props) {
		int cont = 0;
		String value;
		// Indexes are read upward from zero and stop at the first missing key, so with PARAM0,
		// PARAM1 and PARAM3 only two arguments are built.
		while ((value = props.getProperty("PARAM" + cont++)) != null) {
			alArgs.add(new Argument(value));
		}
		argStds = new String[alArgs.size()];
	}
	public String getMessage(IntegratorMessage iMsg) {
		if (this.pattern == null)
			return null;
		return IntegratorUtil.evalFileName(getMessage(iMsg.toString()), this.prefix, iMsg);
	}
	public String getMessage(String msg) {
		if (this.pattern == null)
			return null;
		String finalMsg;
		try {
			finalMsg = MessageFormat.format(this.pattern, getArgs(msg));
			// A result containing "context(" is returned as is; any other result goes to
			// IntegratorUtil.evalFileName with an empty prefix and context.
			return finalMsg.indexOf("context(") > -1 ? finalMsg : IntegratorUtil.evalFileName(finalMsg, "", "");
		} catch(Exception me) {
			return "Could not identify Message ! (" + me.getClass().getName() +")";
		}
	}
	private Object[] getArgs(String msg) {
		Object[] args = new Object[this.argStds.length];
		for(int i = 0; i < args.length; i++) {
			try {
				Argument arg = alArgs.get(i);
				String msgId = msgIdent.getIdentification(arg.getStandard(), msg);
				argStds[i] = msgId;
				args[i] = msgId == null ? "?" : msgId;
			} catch(Exception e) {
				args[i] = "Unknown";
			}
		}
		return args;
	}
	
	private interface ArgToken {
		String getStandard();
	}
		
	private class RuleBasedArg implements ArgToken {
		
		private final transient int argNumber;
		private final transient String refValue;
		private final transient String refStd;
		private final transient String elseStd;
		
		public RuleBasedArg(String val) {
			// A token such as "0|A|S1|S2" gives argNumber 0, refValue "A", refStd "S1" and the
			// optional elseStd "S2".
			StringTokenizer st = new StringTokenizer(val, "|#$");
			this.argNumber = Integer.parseInt(st.nextToken());
			this.refValue = st.nextToken();
			this.refStd = st.nextToken();
			this.elseStd = st.hasMoreTokens() ? st.nextToken() : null;
		}

		public String getStandard() {
			String otherVal = argStds[this.argNumber];
			return this.refValue.equals(otherVal)? this.refStd : this.elseStd;
		}

	}
	
	private class ConstantArg implements ArgToken {
		private final transient String std;
		public ConstantArg(String arg) {
			this.std = arg;
		}
		public String getStandard() {
			return this.std;
		}
	}
	
	private class Argument {
	
		public Argument(String value) {
			StringTokenizer tokenizer = new StringTokenizer(value, ";");
			while(tokenizer.hasMoreTokens()) {
				final String token = tokenizer.nextToken();
				ArgToken argToken;
				if (Character.isDigit(token.charAt(0))) {
					argToken = new RuleBasedArg(token);
				} else {
					argToken = new ConstantArg(token);
				}
				this.argTokens.add(argToken);
			}
		}
		
		public String getStandard() {
			String std = null;
			int i = 0;
			// Returns the first non-null standard among the tokens, so a constant placed after a
			// rule acts as its fallback.
			while (i < this.argTokens.size() && std == null) {
				ArgToken argToken = argTokens.get(i);
				std = argToken.getStandard();
				i++;
			}
			return std;
		}
		
		private final transient ArrayList<ArgToken> argTokens = new ArrayList<ArgToken>();
		
	} 

}
