/*
 * Listens on a loopback TCP port for a password line and reports whether a shutdown request with
 * the right SHA-256 digest has arrived. initialize opens a non-blocking server channel and
 * selector. After that, check or tryToRead is polled and never blocks: it accepts one connection
 * at a time and reads it on a later readable event. The line is normalized to end in one LF,
 * hashed and compared with the stored digest, and a text reply is written before the connection is
 * closed. Wrong answers are counted, and once accessMaxTimes is reached, attempts are refused
 * until a lockout period passes; finish closes everything and resets the counters.
 */
package qhs.sys;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;

import qhs.interfaces.CurrentTime;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.Shutdown;

public class ShutdownImpl implements Shutdown
{

	private final int port;
	/**
	 * Expected SHA-256 of the password line including its trailing LF; it is cloned on the way in
	 * and on the way out, so callers cannot change it after construction.
	 */
	private final byte[] digest;
	private ServerSocketChannel serverSocketChannel = null;
	private Selector selector = null;
	private MessageDigest sha256 = null;
	/**
	 * The single connection being served, non-null from its accept until the readable event that
	 * handles it; any other connection arriving in that window is accepted and closed at once.
	 */
	private SocketChannel acceptedSocket = null;
	private final TempIterator<SelectionKey> keyIterator = new TempIterator<>();
	/**
	 * Shared by every read and every reply; one read takes at most 1024 bytes of whatever has
	 * already arrived.
	 */
	private final ByteBuffer buffer = ByteBuffer.allocate(1024);
	private final int accessMaxTimes;
	/**
	 * Wrong passwords since the last reset; once it reaches accessMaxTimes, readable connections
	 * get the lockout reply instead of being checked.
	 */
	private int times = 0;
	private long errorTime = 0;
	private final CurrentTime lockoutClock;
	private final CurrentTime errorClock;
	private ServerStatus serverStatus = null;

	// 错误位置代码.
	private int codeLocation;

	public ShutdownImpl(int port, byte digest[], CurrentTime lockoutClock, CurrentTime errorClock, int accessMaxTimes)
	{
		this.port = port;
		this.digest = digest.clone();
		this.lockoutClock = lockoutClock;
		this.errorClock = errorClock;
		this.accessMaxTimes = accessMaxTimes;
	}

	public ShutdownImpl(int port, byte digest[])
	{
		this(port, digest, new CurrentTimeImpl(), new CurrentTimeImpl(), 10);
	}

	public int getPort()
	{
		return port;
	}

	public byte[] getDigest()
	{
		return digest.clone();
	}

	public CurrentTime getLockoutClock()
	{
		return lockoutClock;
	}

	public CurrentTime getErrorClock()
	{
		return errorClock;
	}

	public int getAccessMaxTimes()
	{
		return accessMaxTimes;
	}

	public SocketChannel getAcceptedSocket()
	{
		return acceptedSocket;
	}

	/**
	 * 测试服务器套接字通道是否已经关闭的方法.
	 *
	 * @return 已经关闭了或是从来没有进行过初始化才会返回 {@code true},否则就只会返回
	 *         {@code false}.
	 */
	public boolean isServerSocketChannelClosed()
	{
		if (serverSocketChannel != null)
		{
			return !serverSocketChannel.isOpen();
		}
		return true;
	}

	public boolean isSelectorClosed()
	{
		if (selector != null)
		{
			return !selector.isOpen();
		}
		return true;
	}

	@Override
	public void initialize() throws Throwable
	{
		// A second call fails while the channel is open, but after finish has closed it the
		// channel can be opened again.
		if (serverSocketChannel != null && serverSocketChannel.isOpen())
			throw new Throwable("错误：已初始化了Shutdown功能。");
		try
		{
			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			// Binds only to the loopback address with a backlog of 100, so the port is reachable
			// from the local host only.
			serverSocketChannel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 100);
		} catch (Throwable e)
		{
			try
			{
				// Closing may itself fail, or meet a null channel if open threw; either is ignored
				// so the caller gets the bind error instead.
				serverSocketChannel.close();
			} catch (Exception e1)
			{
				;
			}
			serverSocketChannel = null;
			throw new Throwable("不能把服务器套接字绑定到127.0.0.1:" + port + "。");
		}
		// Non-blocking mode must be set before register, which the selector API rejects for
		// blocking channels; it also keeps accept and read from waiting.
		serverSocketChannel.configureBlocking(false);
		selector = Selector.open();
		serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
		sha256 = MessageDigest.getInstance("SHA-256");
	}

	private void clearCodeLocation()
	{
		codeLocation = 0;
	}

	/**
	 * 程序代码范围表.
	 *
	 * <p>
	 * <ul>
	 * <li>[1000,1020]:预备工作部分.
	 * <li>[1010]:没有请求到达的地方.
	 * <li>[1020]:尝试终止qhs的运行的次数太多,冻结一段时间.
	 * <li>[1030]:{@code acceptedSocket.read()}方法失败的地方.
	 * <li>[1040]:密码错误的地方
	 * </ul>
	 * </p>
	 */
	public int getCodeLocation()
	{
		return codeLocation;
	}

	/**
	 * 尝试接收终止指令,但并不等待.
	 *
	 * <p>
	 * 这个方法在接收到来自服务端口的连接请求时会连同连接请求发送过来的数据({@code CR LF}或是{@code LF}结尾的密码原语)进行读取,
	 * 而不会等待.<br/>
	 * 通过{@link #getCodeLocation()}方法可获取详细的各方法分支的执行情况以便排错.
	 * </p>
	 *
	 * @return 如果接收到合法的终止指令则会返回 {@code true},否则均会返回 {@code false}.
	 */
	public boolean tryToRead()
	{
		clearCodeLocation();
		if (serverSocketChannel != null && serverSocketChannel.isOpen())
		{
			try
			{
				// selectNow returns at once, so a poll with nothing pending costs no wait and
				// leaves code 1010.
				if (selector.selectNow() <= 0)
				{
					codeLocation = 1010;
					return false;
				} else
				{
					keyIterator.setIterator(selector.selectedKeys().iterator());
					for (; keyIterator.hasNext();)
					{
						SelectionKey key = keyIterator.next();
						if (key.isAcceptable())
						{
							if (acceptedSocket != null)
							{
								// A second client arriving before the first has been read is
								// accepted and dropped, marked 1015.
								serverSocketChannel.accept().close();
								codeLocation = 1015;
								continue;
							}
							acceptedSocket = serverSocketChannel.accept();
							acceptedSocket.configureBlocking(false);
							acceptedSocket.setOption(StandardSocketOptions.TCP_NODELAY, true);
							// Reading is left to a later readable event, usually a later call,
							// rather than done right after accept.
							acceptedSocket.register(selector, SelectionKey.OP_READ);
						} else if (key.isReadable())
						{
							try
							{
								if (times >= accessMaxTimes)
								{
									long dTime = lockoutClock.time() - errorTime;
									// The lockout lasts 1080000 ms (18 minutes) after the last
									// wrong attempt. The elapsed time uses lockoutClock, while errorTime
									// was stored from errorClock.
									if (dTime < 1080000)
									{
										// Turns elapsed time into time left: 1000000 ms elapsed
										// leaves 80000 ms, so tmpD is 80 and the reply shows 1
										// minute and 20 seconds; below 60 seconds only the seconds
										// figure is shown.
										dTime = 1080000 - dTime;
										buffer.clear();
										String byWhichTime;
										long tmpD = dTime / 1000;
										if (tmpD < 60)
											byWhichTime = "" + tmpD + "\u79D2";
										else
											byWhichTime = "" + (tmpD / 60) + "\u5206" + (tmpD % 60) + "\u79D2";
										buffer.put((
												"\u5c1d\u8bd5\u7ec8\u6b62qhs\u8fd0\u884c\u7684\u6b21\u6570\u592a\u591a\uff0c\u9700\u8981\u7ecf\u8fc7" + byWhichTime + "\u540e\u518d\u5c1d\u8bd5\u3002")
												.getBytes());
										buffer.flip();
										acceptedSocket.write(buffer);
										codeLocation = 1020;
									} else
									{
										// The lockout has run out, so the counters are cleared and
										// this connection is checked the same way as in the
										// unlocked branch below.
										times = 0;
										errorTime = 0;
										buffer.clear();
										int read = acceptedSocket.read(buffer);
										if (read <= 0)
										{
											codeLocation = 1030;
											continue;
										}
										int index;
										// Classifies the ending as 0 for CR LF, 1 for LF alone and
										// 2 for neither; read is at least 1 here.
										if (2 <= read && buffer.get(read - 2) == '\r' && buffer.get(read - 1) == '\n')
											index = 0;
										else if (1 <= read && buffer.get(read - 1) == '\n')
											index = 1;
										else
											index = 2;
										buffer.flip();
										// Three spare bytes leave room to append an LF when the
										// line has none.
										byte[] password = new byte[read + 3];
										buffer.get(password, 0, read);
										int len = read;
										switch (index)
										{
										case 0:
											// CR LF becomes LF: for the 4 bytes a b CR LF, len
											// drops to 3 and index 2 receives LF, giving a b LF;
											// case 2 turns a b into a b LF with len 3.
											password[--len - 1] = '\n';
											break;

										case 1:
											break;

										case 2:
											password[len++] = '\n';
											break;

										default:
											break;
										}
										sha256.reset();
										sha256.update(password, 0, len);
										password = sha256.digest();
										boolean matching = true;
										// Compares only as many bytes as the shorter array holds;
										// a SHA-256 result is 32 bytes.
										index = password.length > digest.length ? digest.length : password.length;
										for (int i = 0; i < index; i++)
										{
											if (password[i] != digest[i])
											{
												matching = false;
												break;
											}
										}
										buffer.clear();
										String output = null;
										if (matching)
										{
											output = "\u5bc6\u7801\u6b63\u786e\uff0c\u6b63\u5728\u7ec8\u6b62qhs\u7684\u8fd0\u884c...";
										} else
										{
											// With the default limit of 10, the tenth wrong
											// password reports 0 chances left and its errorClock
											// time starts the lockout.
											times++;
											errorTime = errorClock.time();
											output = ("\u5bc6\u7801\u9519\u8bef\uff0c\u8fd8\u6709" + (accessMaxTimes - times)
													+ "\u6b21\u7ec8\u6b62qhs\u8fd0\u884c\u7684\u673a\u4f1a\u3002");
											codeLocation = 1040;
										}
										buffer.put(output.getBytes());
										buffer.flip();
										acceptedSocket.write(buffer);
										if (matching)
										{
											// Advances the iterator past the remaining selected
											// keys before reporting success.
											for (; keyIterator.hasNext();)
												keyIterator.next();
											return true;
										}

									}
								} else
								{
									buffer.clear();
									// Unlocked path: the same read, normalize, hash, compare and
									// reply steps as after an expired lockout.
									int read = acceptedSocket.read(buffer);
									if (read <= 0)
									{
										codeLocation = 1030;
										continue;
									}
									int index;
									if (2 <= read && buffer.get(read - 2) == '\r' && buffer.get(read - 1) == '\n')
										index = 0;
									else if (1 <= read && buffer.get(read - 1) == '\n')
										index = 1;
									else
										index = 2;
									buffer.flip();
									byte[] password = new byte[read + 3];
									buffer.get(password, 0, read);
									int len = read;
									switch (index)
									{
									case 0:
										password[--len - 1] = '\n';
										break;

									case 1:
										break;

									case 2:
										password[len++] = '\n';
										break;

									default:
										break;
									}
									sha256.reset();
									sha256.update(password, 0, len);
									password = sha256.digest();
									boolean matching = true;
									index = password.length > digest.length ? digest.length : password.length;
									for (int i = 0; i < index; i++)
									{
										if (password[i] != digest[i])
										{
											matching = false;
											break;
										}
									}
									buffer.clear();
									String output = null;
									if (matching)
									{
										output = "\u5bc6\u7801\u6b63\u786e\uff0c\u6b63\u5728\u7ec8\u6b62qhs\u7684\u8fd0\u884c...";
									} else
									{
										times++;
										errorTime = errorClock.time();
										output = ("\u5bc6\u7801\u9519\u8bef\uff0c\u8fd8\u6709" + (accessMaxTimes - times)
												+ "\u6b21\u7ec8\u6b62qhs\u8fd0\u884c\u7684\u673a\u4f1a\u3002");
										codeLocation = 1040;
									}
									buffer.put(output.getBytes());
									buffer.flip();
									acceptedSocket.write(buffer);
									if (matching)
									{
										for (; keyIterator.hasNext();)
											keyIterator.next();
										return true;
									}

								}
							} finally
							{
								// Runs after continue and return too, so each readable event ends
								// its connection and frees acceptedSocket for the next client,
								// giving one attempt per connection.
								try
								{
									acceptedSocket.close();
									acceptedSocket = null;
								} catch (Throwable e)
								{
									;
								}
							}
						} else
						{
							// A key that is neither acceptable nor readable drops the current
							// connection.
							acceptedSocket.close();
							acceptedSocket = null;
						}
					}
					return false;
				}
			} catch (Throwable e)
			{
				// Any I/O or other failure is reported as no shutdown, and codeLocation keeps
				// whatever it last held.
				return false;
			}
		} else
		{
			codeLocation = 1000;
			return false;
		}
	}

	@Override
	public void setServerStatus(ServerStatus serverStatus)
	{
		this.serverStatus = serverStatus;
	}

	@Override
	public boolean check()
	{
		// On success the server status, if one was set, is switched to exiting before the result
		// is returned.
		boolean state = tryToRead();
		if (state && serverStatus != null)
			serverStatus.setExiting();
		return state;
	}

	@Override
	public void finish()
	{
		// Each close is tried on its own and its failure ignored, so one failure does not keep the
		// others open.
		if (serverSocketChannel != null)
		{
			try
			{
				serverSocketChannel.close();
			} catch (Throwable e)
			{
				;
			}
		}
		if (selector != null)
		{
			try
			{
				selector.close();
			} catch (Throwable e)
			{
				;
			}
		}
		if (acceptedSocket != null)
		{
			try
			{
				acceptedSocket.close();
			} catch (Throwable e)
			{
				;
			}
			acceptedSocket = null;
		}
		// Resetting the counters clears any lockout, so a later initialize starts with the full
		// number of attempts.
		times = 0;
		errorTime = 0;
	}

}
