package com.bridevel.server;

import java.io.IOException;

/**    
 * ChannelReceiver发送接收通道 
 *    
 */
public interface ChannelReceiver extends Heartbeat {
    
    /**
     * Start the receiver.
     */
	void start() throws IOException;
    
    /**
     * Stop the receiver.
     */
	void stop();
    
    /**
     * @return the local host name
     */
	String getHost();
    
    /**
     * @return the TCP port
     */
	int getPort();

    /**
     * @return the secure port for secure mode
     */
	int getSecurePort();
    
    /**
     * Set the message listener.
     */
	void setMessageListener(MessageListener listener);
    
    /**
     * @return the message listener
     */
	MessageListener getMessageListener();
    
}
