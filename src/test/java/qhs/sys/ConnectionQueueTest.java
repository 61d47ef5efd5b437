package qhs.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import qhs.interfaces.ObjectQueue;

public class ConnectionQueueTest
{
	@Test
	public void nodesMatchTheirContextsAndComeOutInFifoOrder() throws Exception
	{
		ConnectionContext[] ccs = new ConnectionContext[3];
		for (int i = 0; i < ccs.length; i++)
			ccs[i] = new ConnectionContext(new Object[0][]);
		InactiveConnectionQueue queue = new InactiveConnectionQueue(ccs);
		for (ConnectionContext cc : ccs)
			assertSame(cc, cc.node1.getObject());

		assertSame(ccs[0], queue.get().getObject());
		ObjectQueue.Node<ConnectionContext> second = queue.get();
		assertSame(ccs[1], second.getObject());
		assertSame(ccs[2], queue.get().getObject());
		assertNull(queue.get());

		queue.put(ccs[2].node1);
		queue.put(second);
		assertSame(ccs[2], queue.get().getObject());
		assertSame(ccs[1], queue.get().getObject());

		queue.put(ccs[0].node1);
		try
		{
			queue.put(ccs[0].node1);
			fail("同一节点放回两次");
		}
		catch (IllegalArgumentException e)
		{
		}
		assertEquals(1, queue.size());
		ActiveConnectionQueue active = new ActiveConnectionQueue(ccs);
		try
		{
			active.put(ccs[1].node1);
			fail("节点放回了别的队列");
		}
		catch (IllegalArgumentException e)
		{
		}
	}
}
