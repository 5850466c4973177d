package com.bridevel.server;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Contract for messages carrying a timestamp, unique id, option flags and a serialized ByteBuffer
 * form. Being Serializable, they can also be written as Java objects.
 */
public interface ChannelMessage extends Serializable {
    
    /**
     * Get the timestamp of this message
     * 
     * @return Timestamp
     */
	long getTimestamp();

    /**
     * Set the timestamp of this message
     */
	void setTimestamp(long timestamp);

    /**
     * Get the unique identifier of this message.
     */
	byte[] getUniqueId();
    
    /**
     * Set the serialized form of the message.
     */
	void setMessage(ByteBuffer buffer);

    /**
     * Get the serialized form of the message.
     */
	ByteBuffer getMessage();
    
    /**
     * Get the options flags for the message.
     */
	int getOptions();
    /**
     * Set the options flags for the message.
     */
	void setOptions(int options);
    
    /**
     * Clone the message.
     */
	Object clone();
    public Object deepclone();
}
