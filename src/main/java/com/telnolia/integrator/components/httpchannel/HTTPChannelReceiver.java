/*
 * Declares the HTTP receiver channel, which adds no members of its own to the inherited
 * ReceiverChannelComponent behaviour.
 */
package com.telnolia.integrator.components.httpchannel;

import com.telnolia.integrator.jbi.ReceiverChannelComponent;

public class HTTPChannelReceiver extends ReceiverChannelComponent {

}
