/*
 * Allocates direct byte buffers of one fixed size, and a requested size below one becomes 8192.
 */
package garvavo;

import java.nio.ByteBuffer;

public class BufferProvider {
    int bufferSize;

    BufferProvider(int size) {
	this.bufferSize = size;
	if (size < 1) {
	    this.bufferSize = 8192;
	}
    }


    public ByteBuffer createBuffer() {
	return ByteBuffer.allocateDirect(this.bufferSize);
    }
}
