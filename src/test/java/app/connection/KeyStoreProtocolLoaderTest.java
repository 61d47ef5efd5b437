package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static qhs.TestSupport.KEY_STORE_PASSWORD;
import static qhs.TestSupport.keyStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qhs.TestSupport;
import qhs.codec.KeyStoreConfig;
import qhs.config.interfaces.Base;

/**
 * 密钥库密码的来源与检查（密码错误时的消息见LauncherTlsTest）。
 */
public class KeyStoreProtocolLoaderTest
{
	private static Base.ServerSocket ssl(int port, String password) throws Exception
	{
		return new Base.ServerSocket("127.0.0.1", port, 10, 10000L, false, 10000L, true, keyStore().getPath(), password, false, 4, 100);
	}

	@Test
	public void passwordComesFromProviderOnlyWhenConfigHasNone() throws Exception
	{
		List<String> asked = new ArrayList<String>();
		List<String> log = new ArrayList<String>();
		KeyStoreProtocolLoader loader = new KeyStoreProtocolLoader();
		// 配置中有密码时不询问。
		KeyStoreConfig[] configs = loader.loadProtocols(log::add, TestSupport.base(ssl(1, KEY_STORE_PASSWORD)), path -> {
			asked.add(path);
			return "other";
		});
		assertEquals(KEY_STORE_PASSWORD, configs[0].getPassword());
		// The config holds the absolute path, while the provider is asked with the path as
		// configured.
		assertEquals(keyStore().getAbsolutePath(), configs[0].getKeyStore());
		assertTrue(asked.isEmpty());
		// 没有密码时由提供者输入。
		configs = loader.loadProtocols(log::add, TestSupport.base(ssl(1, null)), path -> {
			asked.add(path);
			return KEY_STORE_PASSWORD;
		});
		assertEquals(KEY_STORE_PASSWORD, configs[0].getPassword());
		assertEquals(keyStore().getPath(), asked.get(0));
		// 0 after a successful load.
		assertEquals(0, loader.getCodeLocation());
		// 未输入（取消）时停止。
		assertNull(loader.loadProtocols(log::add, TestSupport.base(ssl(1, "")), path -> null));
		assertEquals(1000, loader.getCodeLocation());
		// This is the first message, so the earlier successful loads logged nothing.
		assertEquals("错误：未输入解密“" + keyStore().getPath() + "”密钥库文件的密码。", log.get(0));
	}

	@Test
	public void twoPasswordsForOneKeyStoreStopWith1010() throws Exception
	{
		List<String> log = new ArrayList<String>();
		KeyStoreProtocolLoader loader = new KeyStoreProtocolLoader();
		// 同一密码只留一项。
		assertEquals(1, loader.loadProtocols(log::add, TestSupport.base(ssl(1, KEY_STORE_PASSWORD), ssl(2, KEY_STORE_PASSWORD)), null).length);
		// The same key store with two different passwords fails.
		assertNull(loader.loadProtocols(log::add, TestSupport.base(ssl(1, KEY_STORE_PASSWORD), ssl(2, "other")), null));
		assertEquals(1010, loader.getCodeLocation());
		assertEquals("错误：使用2个以上不同的密码解密" + keyStore().getPath() + "文件。", log.get(0));
	}
}
