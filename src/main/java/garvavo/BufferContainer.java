/*
 * Pairs a byte buffer with a long time stamp; both are given to the package-private constructor.
 */
package garvavo;

import java.nio.ByteBuffer;

public class BufferContainer {
    protected ByteBuffer buffer;
    protected long timeStamp;


    BufferContainer(ByteBuffer buffer, long timeStamp){
	this.buffer = buffer;
	this.timeStamp = timeStamp;
    }
}//class
