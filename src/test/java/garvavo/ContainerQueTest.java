/*
 * Checks ContainerQue: a stamped get hands out only the head, and only once its stamp is at or
 * below the given time. A blocking get waits while other threads still put and take. A plain get
 * on an empty queue makes a buffer only when a provider was given.
 */
package garvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContainerQueTest {

    @Test
    public void getByStampHandsOutOnlyAReadyHead() {
	ContainerQue que = new ContainerQue(null);
	BufferContainer late = new BufferContainer(null, 0);
	BufferContainer early = new BufferContainer(null, 0);
	que.put(late, 200);
	que.put(early, 100);

	// Early (100) is due at 199, but null comes back because late, put first with 200, is the
	// head; order follows the put calls, not the stamps.
	assertNull(que.get(199));
	assertFalse(que.isEmpty());
	assertSame(late, que.get(200));
	assertSame(early, que.get(200));
	assertTrue(que.isEmpty());
    }

    @Test
    public void blockingGetWaitsForAReadyHeadWithoutHoldingTheQueue() throws InterruptedException {
	ContainerQue que = new ContainerQue(null);
	BufferContainer ready = new BufferContainer(null, 0);
	BufferContainer[] got = new BufferContainer[1];
	que.put(new BufferContainer(null, 0), 200);
	Thread getter = new Thread(() -> got[0] = que.blockingGet(100));
	getter.setDaemon(true);
	getter.start();
	for (long end = System.currentTimeMillis() + 2000; getter.getState() != Thread.State.WAITING && System.currentTimeMillis() < end;)
	    Thread.sleep(10);
	assertEquals(Thread.State.WAITING, getter.getState());

	que.get();
	que.put(ready, 100);
	getter.join(2000);
	assertSame(ready, got[0]);
    }

    @Test
    public void getOnAnEmptyQueueMakesABufferOnlyWithAProvider() {
	assertEquals(16, new ContainerQue(new BufferProvider(16)).get().buffer.capacity());
	assertNull(new ContainerQue(null).get());
    }
}
