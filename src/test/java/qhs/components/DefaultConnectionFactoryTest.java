package qhs.components;

import static org.junit.Assert.*;

import org.junit.Test;

import qhs.config.Objects;
import qhs.sys.ConnectionContext;

public class DefaultConnectionFactoryTest {

	@Test
	public void connectionContextGetsWhatTheFactoryPasses() throws Throwable {
		ConnectionContext cc = new DefaultConnectionFactory().createConnection(
				new Objects.ConnectionSpecificObjectClass[] {new Objects.ConnectionSpecificObjectClass(StringBuilder.class, "sb")},
				true, 7, 100L, 200L, 1000, 2000);
		assertTrue(cc.block);
		assertEquals(7, cc.initialRequestMaxTimes);
		assertEquals(100L, cc.sleepTime);
		assertEquals(200L, cc.socketTimeout);
		assertNotNull(cc.startTimes);
		assertTrue(cc.connectionSpecificObjectPool.get("sb".toCharArray()) instanceof StringBuilder);
		// backlog与sendInitialSendQuantity是临时读、写缓冲区的大小，各有200个条目。
		assertEquals(1000, cc.readBuffer.getBlockSize());
		assertEquals(2000, cc.writeBuffer.getBlockSize());
		assertEquals(200, cc.readBuffer.getFreeCount());
		assertEquals(200, cc.writeBuffer.getFreeCount());
	}
}
