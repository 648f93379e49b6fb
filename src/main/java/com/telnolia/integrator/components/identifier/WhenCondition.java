/*
 * Tests a message's IDENTIFIER_KEY against a configured value. matches reads the property, compare
 * orders the two strings as dataType says, and checkOperation maps the sign of that result onto
 * the configured operation. dataType is semicolon-separated: the first token picks string, number
 * or timestamp comparison, and an optional second token gives a date pattern or, for strings,
 * "true" to ignore case. Parse failures mean no match rather than an error.
 */
package com.telnolia.integrator.components.identifier;

import com.telnolia.integrator.IntegratorMessage;
import com.telnolia.integrator.util.IntegratorLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class WhenCondition implements Condition {

    private String target;
    private static IntegratorLog log = new IntegratorLog(WhenCondition.class);
    private int operation;
    /**
     * Default "0" is case-sensitive string order. "1" compares numbers, "2;yyyyMMdd" compares
     * dates in that pattern, and "0;true" compares strings ignoring case.
     */
    private String dataType = "0";
    /**
     * Built from the pattern on the first timestamp comparison and then reused, so later dataType
     * changes do not alter the pattern.
     */
    private transient SimpleDateFormat sdf;
    private String value;
    public static final int EQUALS_OP = 0;
    public static final int NOT_EQUALS_OP = 1;
    public static final int LESS_OP = 2;
    public static final int LESS_EQUALS_OP = 3;
    public static final int GREATER_OP = 4;
    public static final int GREATER_EQUALS_OP = 5;
    public static final int BETWEEN_OP = 6;
    public static final int STRING_DATA_TYPE = 0;
    public static final int NUMBER_DATA_TYPE = 1;
    public static final int TIMESTAMP_DATA_TYPE = 2;

    @Override
    public boolean matches(IntegratorMessage message) {
        if (WhenCondition.log.isDebugEnabled()) {
            WhenCondition.log.debug("Start matches", message);
        }
        String identifier = message.getProperty("IDENTIFIER_KEY");
        boolean retorno = identifier != null && checkOperation(identifier);
        if (WhenCondition.log.isDebugEnabled()) {
            WhenCondition.log.debug("Matches > Identifier:" + identifier + " - retorno: " + retorno, message);
        }
        return retorno;
    }

    protected boolean checkOperation(String val) {
        int result;
        try {
            // The configured value is the left operand. With value "5", identifier "7" and number
            // type, the result is -1, so LESS_OP matches when the value is below the identifier.
            result = compare(this.value, val);
            switch (this.operation) {
            case EQUALS_OP:
                return result == 0;
            case NOT_EQUALS_OP:
                return result != 0;
            case LESS_OP:
                return result < 0;
            case LESS_EQUALS_OP:
                return result <= 0;
            case GREATER_OP:
                return result > 0;
            case GREATER_EQUALS_OP:
                return result >= 0;
            default:
                return false;
            }
        } catch (ParseException pe) {
            return false;
        } catch (java.lang.NumberFormatException nfe) {
            return false;
        }
    }

    public int compare(String firstValue, String secValue) throws ParseException, NumberFormatException {
        StringTokenizer tokenizer = new StringTokenizer(this.dataType, ";");
        int type = Integer.parseInt(tokenizer.nextToken());
        switch (type) {
        // Value "10" against identifier "9" gives 1 here, but a negative result when compared as
        // strings.
        case NUMBER_DATA_TYPE:
            Double first = new Double(firstValue);
            Double second = new Double(secValue);
            return first.compareTo(second);
        case TIMESTAMP_DATA_TYPE:
            if (this.sdf == null) {
                if (tokenizer.hasMoreTokens()) {
                    this.sdf = new SimpleDateFormat(tokenizer.nextToken(), Locale.ENGLISH);
                } else {
                    this.sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                }
            }
            // SimpleDateFormat is not thread-safe, so parses on the shared instance are
            // serialized.
            synchronized (this.sdf) {
                // now() on either side means the current time. Value now() with GREATER_OP matches
                // identifiers dated earlier than the call.
                Date firstDate = ("now()".equals(firstValue)) ? new Date() : this.sdf.parse(firstValue);
                Date secDate = ("now()".equals(secValue)) ? new Date() : this.sdf.parse(secValue);
                return firstDate.compareTo(secDate);
            }
        case STRING_DATA_TYPE:
        default:
            if (tokenizer.hasMoreTokens()) {
                String nextToken = tokenizer.nextToken();
                // Only a second token that is exactly "true" ignores case.
                if ("true".equals(nextToken)) {
                    return firstValue.compareToIgnoreCase(secValue);
                }
            }
            return firstValue.compareTo(secValue);
        }
    }

    public String getDataType() {
        return this.dataType;
    }

    public int getOperation() {
        return this.operation;
    }

    public String getValue() {
        return this.value;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns -1 only against an OtherwiseCondition and 0 for anything else.
     * IdentifierEndpoint.validate sorts its conditions with this.
     */
    public int compareTo(Object condition) {
        if (condition instanceof OtherwiseCondition) {
            return -1;
        }
        return 0;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return this.target;
    }

}
