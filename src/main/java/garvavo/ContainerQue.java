package garvavo;

import java.util.LinkedList;

/**
 * FIFO of buffers. Time-checked gets look only at the head, so a ready entry behind an unready
 * head waits too.
 */
public class ContainerQue {
    LinkedList<BufferContainer> que;
    BufferProvider provider;

    ContainerQue(BufferProvider provider) {
	this.provider = provider;
	que = new LinkedList<BufferContainer>();
    }

    /**
     * Overwrites any earlier stamp. notifyAll wakes threads parked in blockingGet.
     */
    public synchronized void put(BufferContainer bc, long ts) {
	bc.timeStamp = ts;
	que.addLast(bc);
	notifyAll();
    }

    /**
     * Adds a buffer to the queue with a zero time stamp.  Null buffers are ignored.
     */
    public synchronized void put(BufferContainer bc) {
	if (bc == null) {
	    return;
	}
	bc.timeStamp = 0;
	que.addLast(bc);
	notifyAll();
    }

    public synchronized boolean isEmpty() {
	return (que.size() == 0);
    }

    /**
     * Returns only when the head's stamp is at or below ts, waiting for the queue to change until
     * then. Interrupts don't end the wait.
     */
    public synchronized BufferContainer blockingGet(long ts) {
	BufferContainer bc = null;
	while (bc == null) { //loop while cont == null
	    while (que.size() < 1) { //wait until the queue has an entry.
		try {
		    wait();
		} catch (InterruptedException e){
		    //doesn't matter.
		}
	    }
	    bc = que.getFirst();
	    if (bc.timeStamp > ts) {//doesn't meet time stamp requirment.
		bc = null;
		try {
		    wait();
		} catch (InterruptedException e){
		    //doesn't matter.
		}
	    }
	}//isolated good one.
	que.removeFirst();
	notifyAll();
	return bc;
    }

    static long lastReport = 0;
    public synchronized BufferContainer get(long ts) {
	BufferContainer bc = null;
	if (que.size() > 0) {
	    bc = que.getFirst();
	    if (bc != null && bc.timeStamp <= ts) {
		que.removeFirst();
		notifyAll();

		long cur = System.currentTimeMillis();

		if (cur - lastReport > 1000) {
		    lastReport = cur;
		}
	    } else {//doesn't meet time stamp requirment or first was null
		bc = null;//doesn't meet then release and don't remove.
	    }
	}

	return bc;
    }


    /**
     * Ignores stamps. On an empty queue a fresh buffer is made, or null is returned when there is
     * no provider.
     */
    public synchronized BufferContainer get() {
	BufferContainer bc = null;
	if (que.size() > 0) {
	    bc = que.removeFirst();
	    notifyAll();
	} else {//used when the que is empty, a new buffer needs to be created.
	    if (provider != null){
		bc = new BufferContainer(provider.createBuffer(), 0);
	    }
	}
	return bc;
    }

}//class
