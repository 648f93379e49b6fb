/*
 * Keeps process-wide registries of HTTP and web-service queue names in two static sets.
 * Registering a name twice has no effect, and lookups are exact matches.
 */
package com.telnolia.integrator;

import java.util.HashSet;
import java.util.Set;

public final class IntegratorQueues {
    private IntegratorQueues(){};

    private static final Set<String> HTTP_QUEUES = new HashSet<String>();
    private static final Set<String> WS_QUEUES = new HashSet<String>();

    public static boolean httpQueueExists(String queueName){
        return HTTP_QUEUES.contains(queueName);
    }

    public static void registerHttpQueue(String queueName){
        HTTP_QUEUES.add(queueName);
    }

    public static boolean wsQueueExists(String queueName){
        return WS_QUEUES.contains(queueName);
    }

    public static void registerWsQueue(String queueName){
        WS_QUEUES.add(queueName);
    }
}
