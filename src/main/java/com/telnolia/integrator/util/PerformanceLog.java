package com.telnolia.integrator.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Log utils do to log of Performance.
 */
public final class PerformanceLog {

    private static final Log LOG = LogFactory.getLog(PerformanceLog.class);
    /**
     * This is shared by all instances, so the STARTED banner is logged only once per class load,
     * on the first end().
     */
    private static boolean started = false;
    private final transient String componentType;
    private final transient String componentName;
    private transient String methodName;
    private transient String queueName;
    private transient long beginTime;

    /**
     * Private method instantiation.
     * @param componentType String
     * @param componentName String
     */
    private PerformanceLog(String componentType, String componentName) {
        this.componentType = componentType;
        this.componentName = componentName;
    }

    /**
     * Create a PerformanceLog in the received component type and name.
     *
     * @param componentType the Component Type.
     * @param componentName the Component Name.
     * @return the PerformanceLog.
     */
    public static PerformanceLog getInstance(String componentType, String componentName) {
        return new PerformanceLog(componentType, componentName);
    }

    /**
     * Begin the process of log of performance.
     */
    public void begin() {
        this.beginTime = System.currentTimeMillis();
        // Clears the method and queue names so values from an earlier measurement do not leak into
        // this one.
        this.methodName = "";
        this.queueName = "";
    }

    /**
     * Defines the current method name.
     *
     * @param methodName the Method Name.
     */
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Defines the current queue name.
     *
     * @param queueName the Queue Name.
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /**
     * Do end of the log of performance.
     */
    public void end() {

        // Logs the elapsed ms since begin() at debug level. With no method or queue name the line
        // is "type;name;ms". With either set, the names are joined by '-' and componentName is
        // left out, so type "WS", method "send" and 15 ms give "WS-send;15".
        if (!started) {
            started = true;
            if (LOG.isDebugEnabled()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss:SSS", Locale.ENGLISH);
                LOG.debug("############### STARTED AT " + sdf.format(new Date()));
            }
        }

        long dif = System.currentTimeMillis() - beginTime;
        boolean isFromWS = false;
        String printLine1 = componentType;
        String printLine2 = componentName;

        if (!StringUtils.isEmpty(methodName)) {
            printLine1 = printLine1 + '-' + methodName;
            isFromWS = true;
        }

        if (!StringUtils.isEmpty(queueName)) {
            printLine1 = printLine1 + '-' + queueName;
            isFromWS = true;
        }

        String line = printLine1 + ';' + printLine2 + ';' + dif;
        if (isFromWS) {
            line = printLine1 + ';' + dif;
        }

        LOG.debug(line);
    }

    /**
     * Verify if the performanceTest its to be used on environment.
     * @return true or false.
     */
    public static boolean isEnable() {
        // Timing is switched on by enabling debug for this class's logger.
        return LOG.isDebugEnabled();
    }

}
