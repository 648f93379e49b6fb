/*
 * Receiver-side channel component; it adds nothing to the inherited receiver behavior.
 */
package com.telnolia.integrator.components.wschannel;

import com.telnolia.integrator.jbi.ReceiverChannelComponent;

public class WSChannelReceiver extends ReceiverChannelComponent {

}
