/*
 * Builds, from a list of id/object pairs, a fixed bundle of server components, response and
 * request wrappers, header helpers and scratch buffers, and exposes them as public final fields.
 * The constructor fills local variables from the pairs, applies defaults, assigns the fields and
 * wraps the raw responses and URI parsers in outer types. Only after all that does it create the
 * inner ThreadContextImpl, which copies several of those fields. After construction,
 * updateVariables binds the reusable connection wrapper to a ConnectionContext, setPushing
 * switches push mode on both responses and the context flag together, and close shuts the
 * readable-data detector.
 */
package qhs.sys;

import java.nio.ByteBuffer;

import qhs.config.MediaTypes;
import qhs.config.interfaces.Base;
import qhs.codec.StreamCodec;
import qhs.codec.PacketHandler;
import qhs.codec.ResourceStore;
import qhs.codec.Pusher;
import qhs.codec.HeaderCodec;
import qhs.codec.FrameHandler;
import qhs.codec.ServiceHandler;
import qhs.impl.HTTPRequestImpl;
import qhs.impl.HTTPResponseImpl;
import qhs.impl.RequestURIImpl;
import qhs.impl.ResponseHeader_content_range_Impl;
import qhs.impl.ResponseHeader_content_type_Impl;
import qhs.impl.ResponseHeader_date_Impl;
import qhs.impl.ResponseHeader_etag_Impl;
import qhs.impl.ResponseHeader_last_modified_Impl;
import qhs.impl.ResponseHeader_location_Impl;
import qhs.impl.outer.Connection;
import qhs.impl.outer.ErrorResponseCreater;
import qhs.impl.outer.HTTPRequest;
import qhs.impl.outer.ThreadContext;
import qhs.impl.outer.URLRewriter;
import qhs.impl.Http2PushPromiseWriter;
import qhs.interfaces.CurrentTime;
import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.FileRetriever;
import qhs.interfaces.FrameParserListener;
import qhs.interfaces.HTTPResponse;
import qhs.interfaces.HTTPResponse2;
import qhs.interfaces.Mutex;
import qhs.interfaces.ObjectPool;
import qhs.interfaces.PathConverter;
import qhs.interfaces.ReadableDataDetecter;
import qhs.interfaces.ResponseHeader_content_range;
import qhs.interfaces.ResponseHeader_content_type;
import qhs.interfaces.ResponseHeader_date;
import qhs.interfaces.ResponseHeader_etag;
import qhs.interfaces.ResponseHeader_last_modified;
import qhs.interfaces.ResponseHeader_location;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ServiceModulePool;
import qhs.interfaces.URIParser;
import qhs.interfaces.FrameContext;
import app.connection.ResponseMessage;
import app.connection.ObjectPool2;
import app.connection.HpackDecoder;

/**
 * ローカルで使用する情報
 */
public class ThreadAllContext  {
	/**
	 * Implements the handler-facing thread context by holding references copied once from the
	 * owning ThreadAllContext; it never rereads the owner's fields afterwards, so it must be built
	 * only after every field it copies has been assigned. The pushing flag is its one mutable
	 * piece of state and is written both here and by the owner's setPushing.
	 */
	private static class ThreadContextImpl implements qhs.interfaces.ThreadContext {
		/**
		 * True only while push is running; it turns a nested push call into an immediate refusal
		 * instead of a second call into the push handler.
		 */
		private boolean pushing = false;

		private qhs.interfaces.Connection connection;
		private ObjectPool globalPool;
		private ObjectPool threadPool;
		private qhs.interfaces.HTTPRequest request;
		private HTTPResponse response;
		private HTTPResponse pushedResponse;
		private ServerStatus serverStatus;
		private Pusher pushHandler;
		private byte[] tempBytes;
		private char[] tempChars;

		/**
		 * Kept so push can pass the whole owner to the push handler and route flag changes through
		 * owner.setPushing, which also switches the two responses.
		 */
		private ThreadAllContext owner = null;

		/**
		 * connectionOuter and httpRequestOuter come from field initializers, which Java runs
		 * before the owner's constructor body; the responses, status, push handler and temp
		 * buffers come from assignments the owner's constructor makes before calling this.
		 */
		private ThreadContextImpl(ThreadAllContext owner) {
			this.owner = owner;
			this.connection = owner.connectionOuter;
			this.globalPool = owner.globalObjectPool;
			this.threadPool = owner.threadSpecificObjectPool;
			this.request = owner.httpRequestOuter;
			this.response = owner.httpResponseOuter;
			this.pushedResponse = owner.pushedResponseOuter;
			this.serverStatus = owner.serverStatus;
			this.pushHandler = owner.pushHandler;
			this.tempBytes = owner.tempByteBuffer;
			this.tempChars = owner.tempCharBuffer;
		}

		@Override
		public qhs.interfaces.Connection getConnection() {
			return connection;
		}

		@Override
		public Object getGlobalObject(final char[] id) {
			// Rejects a null or empty id before the pool lookup; getThreadSpecificObject below
			// does no such check and passes the id straight through.
			if (id == null) throw new NullPointerException("id == null");
			if (id.length == 0) throw new IllegalArgumentException("id.length == 0");

			return globalPool.get(id);
		}

		@Override
		public Object getThreadSpecificObject(final char[] id) {
			// Dereferences threadPool directly, so this needs a THREAD_SPECIFIC_OBJECT_POOL entry
			// to have been supplied to the owner's constructor, or it throws NullPointerException.
			return threadPool.get(id);
		}

		@Override
		public qhs.interfaces.HTTPRequest getRequest() {
			// The wrapper comes from the owner's field initializer, so this is never null.
			return request;
		}

		@Override
		public HTTPResponse getResponse() {
			return response;
		}

		/**
		 * Returns the FlowControlledResponse wrapper around the pushed response, or null when no
		 * PUSHED_RESPONSE entry was given.
		 */
		@Override
		public HTTPResponse getPushedResponse() {
			return pushedResponse;
		}

		/**
		 * Runs one push through the push handler with the owner marked as pushing, and restores
		 * the non-pushing state afterwards whether the handler returns or throws. Example: a
		 * second push call made while the first is still inside pushHandler.push returns
		 * NO_PUSHING_1 without touching either response.
		 */
		@Override
		public PushResult push(final byte[] url) {
			// No flag or response state changes on this refusal path.
			if (pushing) return PushResult.NO_PUSHING_1;

			pushing = true;
			
			try {
				// owner.setPushing() からも this.pushing が設定される。
				owner.setPushing(pushing);
				
				// The handler receives the owning ThreadAllContext rather than this view, which
				// gives it every public field, including pushedResponse and uriParserOuter_push.
				return pushHandler.push(
					owner,
					url);
			} finally {
				// Reset in finally so an exception from the push handler cannot leave the main
				// response with push disabled and the pushed response enabled;
				// owner.setPushing(false) reverses both switches.
				pushing = false;
				owner.setPushing(pushing);
			}
		}

		@Override
		public boolean isPushing() {
			// Reflects setPushing as well as push, since the owner writes this field directly.
			return pushing;
		}

		@Override
		public ServerStatus getServerStatus() {
			return serverStatus;
		}

		@Override
		public byte[] getTempByteBuffer() {
			// Returns the owner's array itself, so anything written into it is seen by every other
			// user of the same ThreadAllContext; getTempCharBuffer behaves the same way.
			return tempBytes;
		}

		@Override
		public char[] getTempCharBuffer() {
			return tempChars;
		}
	}

	/**
	 * Each non-null entry of objs is { Integer id, value }. A known id whose value has the wrong
	 * type, or is null (isInstance(null) is false), throws an Exception naming the expected type.
	 * Entries that are null, whose id is null or not an Integer, or whose id matches no known
	 * constant are skipped. A later entry with the same id replaces an earlier one.
	 */
	public ThreadAllContext(
				final Object[][] objs
			) throws Throwable {
		if (objs == null) throw new NullPointerException("objs == null");

		String documentRoot = null;
		Base base = null;
		FrameContext frameContext = null;
		FrameParserListener frameParserListener = null;
		// Defaults used when the matching id is absent: frameBufferSize 16384 and timeZoneOffset
		// 0.
		int frameBufferSize = 16384;
		Pusher pushHandler = null;
		CurrentTime currentTime = null;
		HTTPResponseImpl httpResponse = null;
		HTTPResponseImpl pushedResponse = null;
		HpackDecoder hpackDecoder = null;
		Http2PushPromiseWriter pushPromiseWriter = null;
		ByteBuffer primaryBuffer = null;
		ByteBuffer secondaryBuffer = null;
		FileRetriever fileRetriever = null;
		MediaTypes mediaTypes = null;
		PacketHandler requestHandler = null;
		ObjectPool globalObjectPool = null;
		ObjectPool threadSpecificObjectPool = null;
		long timeZoneOffset = 0;
		PathConverter pathConverter = null;
		ServerStatus serverStatus = null;
		URIParser uriParser = null;
		URIParser uriParser_push = null;
		ResourceStore resourceStore = null;
		ReadableDataDetecter readableDataDetecter = null;
		ServiceModulePool serviceModulePool = null;
		ObjectPool2 streamPool = null;
		StreamCodec staticTable = null;
		ServiceHandler errorPageSender = null;
		Mutex mutex = null;
		DebugOutputer debugOutputer = null;
		FrameHandler frameHandler = null;
		// 100 * 1024 = 102400 elements by default; a supplied negative size makes the array
		// allocation below throw NegativeArraySizeException.
		int tempCharBufferSize = 100 * 1024;
		int tempByteBufferSize = 100 * 1024;

		// 各要素は { ID (Integer), オブジェクト } の組
		for (int i = 0; i < objs.length; i++) {
			Object[] set = objs[i];
			if (set == null) continue;

			// Both indexes are read before the id is checked, so a non-null entry needs at least
			// two elements or an ArrayIndexOutOfBoundsException ends the constructor.
			Object id = set[0];
			Object obj = set[1];

			if (id == null) continue;
			if (!(id instanceof Integer)) continue;

			int intId = ((Integer)id).intValue();

			// Each branch type-checks with Class.isInstance before casting, so no
			// ClassCastException escapes; a mismatch is reported as the plain Exception built by
			// unsupportedTypeMessage instead.
			if (intId == ThreadAllContext_ObjectNames.DOCUMENT_ROOT) {
				if (!String.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(String.class));
				}
				documentRoot = (String)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.BASE) {
				if (!Base.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(Base.class));
				}
				 base = (Base)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.SESSION_LISTENER) {
				if (!FrameContext.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(FrameContext.class));
				}
				 frameContext = (FrameContext)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.FRAME_PARSER_LISTENER) {
				if (!FrameParserListener.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(FrameParserListener.class));
				}
				frameParserListener = (FrameParserListener)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.PUSH_HANDLER) {
				if (!Pusher.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(Pusher.class));
				}
				pushHandler = (Pusher)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.CURRENT_TIME) {
				if (!CurrentTime.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(CurrentTime.class));
				}
				currentTime = (CurrentTime)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.HTTP_RESPONSE) {
				// Both response ids require the concrete HTTPResponseImpl; an object that only
				// implements HTTPResponse or HTTPResponse2 is rejected.
				if (!HTTPResponseImpl.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(HTTPResponseImpl.class));
				}
				httpResponse = (HTTPResponseImpl)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.PUSHED_RESPONSE) {
				if (!HTTPResponseImpl.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(HTTPResponseImpl.class));
				}
				pushedResponse = (HTTPResponseImpl)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.FRAME_BUFFER_SIZE) {
				// Only a boxed Integer is accepted here; a Long or Short value for this id is
				// rejected, not widened.
				if (!Integer.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(Integer.class));
				}
				 frameBufferSize = ((Integer)obj).intValue();
			}
			else
			if (intId == ThreadAllContext_ObjectNames.STREAM_HANDLER) {
				if (!HpackDecoder.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(HpackDecoder.class));
				}
				hpackDecoder = (HpackDecoder)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.SESSION_HANDLER) {
				if (!Http2PushPromiseWriter.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(Http2PushPromiseWriter.class));
				}
				pushPromiseWriter = (Http2PushPromiseWriter)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.PRIMARY_BUFFER) {
				if (!ByteBuffer.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ByteBuffer.class));
				}
				primaryBuffer = (ByteBuffer)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.SECONDARY_BUFFER) {
				if (!ByteBuffer.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ByteBuffer.class));
				}
				secondaryBuffer = (ByteBuffer)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.FILE_RETRIEVER) {
				if (!FileRetriever.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(FileRetriever.class));
				}
				fileRetriever = (FileRetriever)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.MEDIA_TYPES) {
				if (!MediaTypes.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(MediaTypes.class));
				}
				 mediaTypes = (MediaTypes)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.PROXY_HANDLER) {
				if (!PacketHandler.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(PacketHandler.class));
				}
				requestHandler = (PacketHandler)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.GLOBAL_OBJECT_POOL) {
				if (!ObjectPool.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ObjectPool.class));
				}
				globalObjectPool = (ObjectPool)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.THREAD_SPECIFIC_OBJECT_POOL) {
				if (!ObjectPool.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ObjectPool.class));
				}
				threadSpecificObjectPool = (ObjectPool)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.TIME_ZONE_OFFSET) {
				// Must be a Long; an Integer value such as 32400 is rejected even though it would
				// fit.
				if (!Long.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(Long.class));
				}
				timeZoneOffset = ((Long)obj).longValue();
			}
			else
			if (intId == ThreadAllContext_ObjectNames.PATH_CONVERTER) {
				if (!PathConverter.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(PathConverter.class));
				}
				pathConverter = (PathConverter)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.SERVER_STATUS) {
				if (!ServerStatus.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ServerStatus.class));
				}
				serverStatus = (ServerStatus)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.URIPARSER) {
				if (!URIParser.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(URIParser.class));
				}
				uriParser = (URIParser)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.URIPARSER_PUSH) {
				if (!URIParser.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(URIParser.class));
				}
				uriParser_push = (URIParser)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.EXTENSION_HANDLER) {
				if (!ResourceStore.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ResourceStore.class));
				}
				resourceStore = (ResourceStore)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.READABLE_DATA_DETECTER) {
				if (!ReadableDataDetecter.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ReadableDataDetecter.class));
				}
				readableDataDetecter = (ReadableDataDetecter)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.SERVICE_MODULE_POOL) {
				if (!ServiceModulePool.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ServiceModulePool.class));
				}
				serviceModulePool = (ServiceModulePool)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.ROUTE_HANDLER) {
				if (!ObjectPool2.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ObjectPool2.class));
				}
				streamPool = (ObjectPool2)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.TRANSPORT_HANDLER) {
				if (!StreamCodec.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(StreamCodec.class));
				}
				staticTable = (StreamCodec)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.SERVICE_HANDLER) {
				if (!ServiceHandler.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(ServiceHandler.class));
				}
				errorPageSender = (ServiceHandler)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.MUTEX) {
				if (!Mutex.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(Mutex.class));
				}
				mutex = (Mutex)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.DEBUG_OUTPUTER_OUTER) {
				if (!DebugOutputer.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(DebugOutputer.class));
				}
				debugOutputer = (DebugOutputer)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.FRAME_HANDLER) {
				if (!FrameHandler.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(FrameHandler.class));
				}
				frameHandler = (FrameHandler)obj;
			}
			else
			if (intId == ThreadAllContext_ObjectNames.TEMP_CHAR_BUFFER_SIZE) {
				if (!Integer.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(Integer.class));
				}
				tempCharBufferSize = ((Integer)obj).intValue();
			}
			else
			if (intId == ThreadAllContext_ObjectNames.TEMP_BYTE_BUFFER_SIZE) {
				if (!Integer.class.isInstance(obj)) {
					throw new Exception(unsupportedTypeMessage(Integer.class));
				}
				tempByteBufferSize = ((Integer)obj).intValue();
			}
		}

		// MediaTypes is the only component given a default object, so mediaTypes, and the
		// content-type header built from it below, are never null; every other missing component
		// leaves its field null.
		if (mediaTypes == null) mediaTypes = new MediaTypes();

		this.documentRoot = documentRoot;
		this.base = base;
		this.frameContext = frameContext;
		this.frameParserListener = frameParserListener;
		this.pushHandler = pushHandler;
		this.currentTime = currentTime;
		this.httpResponse = httpResponse;
		this.pushedResponse = pushedResponse;
		this.frameBufferSize = frameBufferSize;
		this.hpackDecoder = hpackDecoder;
		this.pushPromiseWriter = pushPromiseWriter;
		this.primaryBuffer = primaryBuffer;
		this.secondaryBuffer = secondaryBuffer;
		this.fileRetriever = fileRetriever;
		this.mediaTypes = mediaTypes;
		this.requestHandler = requestHandler;
		this.globalObjectPool = globalObjectPool;
		this.threadSpecificObjectPool = threadSpecificObjectPool;
		this.timeZoneOffset = timeZoneOffset;
		this.pathConverter = pathConverter;
		this.serverStatus = serverStatus;
		this.uriParser = uriParser;
		this.uriParser_push = uriParser_push;
		this.resourceStore = resourceStore;
		this.readableDataDetecter = readableDataDetecter;
		this.serviceModulePool = serviceModulePool;
		this.streamPool = streamPool;
		this.staticTable = staticTable;
		this.errorPageSender = errorPageSender;
		this.mutex = mutex;
		this.debugOutputerOuter = debugOutputer;
		this.frameHandler = frameHandler;
		// Allocated once per ThreadAllContext and handed by reference to ThreadContextImpl; sizes
		// come from the size ids or the 102400 default.
		this.tempCharBuffer = new char[tempCharBufferSize];
		this.tempByteBuffer = new byte[tempByteBufferSize];

		// Without an HTTP_RESPONSE entry, both httpResponse and httpResponseOuter stay null; the
		// same holds for the pushed pair below.
		if (httpResponse != null) {
			this.httpResponseOuter = new FlowControlledResponse(this.httpResponse, this);
		}
		else {
			this.httpResponseOuter = null;
		}

		if (pushedResponse != null) {
			this.pushedResponseOuter = new FlowControlledResponse(this.pushedResponse, this);
		}
		else {
			this.pushedResponseOuter = null;
		}

		// Both the outer wrapper and requestURI are built around the same URIParser instance;
		// requestURI stays null when no parser is given.
		if (uriParser != null) {
			this.uriParserOuter = new qhs.impl.outer.URIParser(uriParser);
			this.requestURI = new RequestURIImpl(uriParser);
		}
		else {
			this.uriParserOuter = null;
			this.requestURI = null;
		}

		// The push parser gets only an outer wrapper and no RequestURIImpl.
		if (uriParser_push != null) {
			this.uriParserOuter_push = new qhs.impl.outer.URIParser(uriParser_push);
		}
		else {
			this.uriParserOuter_push = null;
		}

		// Built here rather than as a field initializer because it takes the resolved mediaTypes,
		// a constructor value; the other header helpers need no arguments.
		this.header_content_type = new ResponseHeader_content_type_Impl(mediaTypes);

		// Must stay last: ThreadContextImpl copies httpResponseOuter, pushedResponseOuter,
		// serverStatus, pushHandler and the temp buffers at construction. Through the owner
		// reference it would read null for any of them not yet assigned.
		this.threadContextImpl = new ThreadContextImpl(this);
		// threadContextImpl is also kept privately so setPushing can write its pushing flag.
		this.threadContextOuter = new ThreadContext(threadContextImpl);
	}

	/**
	 * Uses the expected type's canonical name; for a local or anonymous class getCanonicalName
	 * returns null, which string concatenation renders as "null".
	 */
	private static String unsupportedTypeMessage(final Class type) {
		return "对象不属于“" + type.getCanonicalName() + "”类型";
	}

	public final String documentRoot;
	public final Base base;
	public final FrameContext frameContext;
	public final FrameParserListener frameParserListener;
	public final Pusher pushHandler;
	public final CurrentTime currentTime;
	/**
	 * The raw responses are typed HTTPResponse2, the type setPushing calls setPushEnabled on; the
	 * Outer fields hold the FlowControlledResponse wrappers that ThreadContextImpl hands out.
	 */
	public final HTTPResponse2 httpResponse;
	public final HTTPResponse httpResponseOuter;
	public final HTTPResponse2 pushedResponse;
	public final HTTPResponse pushedResponseOuter;
	public final HpackDecoder hpackDecoder;
	public final Http2PushPromiseWriter pushPromiseWriter;
	public final int frameBufferSize;
	public final ByteBuffer primaryBuffer;
	public final ByteBuffer secondaryBuffer;
	public final FileRetriever fileRetriever;
	public final MediaTypes mediaTypes;
	public final PacketHandler requestHandler;
	public final ObjectPool globalObjectPool;
	public final ObjectPool threadSpecificObjectPool;
	public final long timeZoneOffset;
	public final PathConverter pathConverter;
	public final ServerStatus serverStatus;
	public final ServiceHandler errorPageSender;
	public final Mutex mutex;
	public final FrameHandler frameHandler;
	public final URIParser uriParser;
	public final qhs.impl.outer.URIParser uriParserOuter;
	public final RequestURIImpl requestURI;
	public final URIParser uriParser_push;
	public final qhs.impl.outer.URIParser uriParserOuter_push;
	public final ResourceStore resourceStore;
	public final ReadableDataDetecter readableDataDetecter;
	public final ServiceModulePool serviceModulePool;
	public final ObjectPool2 streamPool;
	public final StreamCodec staticTable;
	public final DebugOutputer debugOutputerOuter;
	public final char[] tempCharBuffer;
	public final byte[] tempByteBuffer;

	/**
	 * Created per context at construction, independent of objs; httpRequestOuter wraps httpRequest
	 * and is what ThreadContextImpl returns from getRequest.
	 */
	public final HTTPRequestImpl httpRequest = new HTTPRequestImpl();
	public final qhs.interfaces.HTTPRequest httpRequestOuter = new HTTPRequest(httpRequest);
	public final DebugStringCreater debugStringCreater = new DebugStringCreaterImpl();
	public final URLRewriter urlRewriterOuter = new URLRewriter();
	public final ErrorResponseCreater errorResponseCreaterOuter = new ErrorResponseCreater();
	public final HeaderCodec responseMessage = new ResponseMessage();

	public final ResponseHeader_content_range header_content_range = new ResponseHeader_content_range_Impl();
	public final ResponseHeader_content_type header_content_type;
	public final ResponseHeader_date header_date = new ResponseHeader_date_Impl();
	public final ResponseHeader_etag header_etag = new ResponseHeader_etag_Impl();
	public final ResponseHeader_last_modified header_last_modified = new ResponseHeader_last_modified_Impl();
	public final ResponseHeader_location header_location = new ResponseHeader_location_Impl();

	/**
	 * Two fixed 10240-byte arrays, unlike the temp buffers whose sizes come from objs.
	 */
	public final byte[] ioByteBuffer = new byte[10240];
	public final byte[] scratchByteBuffer = new byte[10240];
	
	/**
	 * Null until the first updateVariables call, so getConnectionContext returns null before then.
	 */
	private ConnectionContext connectionContext;
	/**
	 * Created once and reconfigured per connection by updateVariables, so connectionOuter, which
	 * ThreadContextImpl copied at construction, remains the object to use across connections.
	 */
	private final qhs.interfaces.Connection connectionImpl = new ConnectionImpl();
	public final Connection connectionOuter = new Connection(connectionImpl);

	private ThreadContextImpl threadContextImpl;
	public final ThreadContext threadContextOuter;

	public void updateVariables(
			final ConnectionContext connectionContext
		) {
		// Records the context for getConnectionContext, then hands it to setup together with the
		// secondary buffer and debug helpers; the cast holds because connectionImpl is always the
		// ConnectionImpl from its initializer.
		this.connectionContext = connectionContext;
		((ConnectionImpl)connectionImpl).setup(
			connectionContext,
			secondaryBuffer,
			debugOutputerOuter,
			debugStringCreater);
	}

	public ConnectionContext getConnectionContext() {
		return connectionContext;
	}

	/**
	 * Switches push mode as a unit: the main response has push disabled while the pushed response
	 * has it enabled, and the thread context flag follows b. Example: setPushing(true) gives
	 * httpResponse false, pushedResponse true, pushing true; setPushing(false) reverses all three.
	 * Both raw responses must have been supplied, or this throws NullPointerException at its first
	 * line.
	 */
	public void setPushing(final boolean b) {
		httpResponse.setPushEnabled(!b);
		pushedResponse.setPushEnabled(b);
		threadContextImpl.pushing = b;
	}

	public void clear() {
	}

	/**
	 * Closes the detector only when one was supplied and it does not already report closed, so a
	 * repeated close call skips it once isClosed returns true.
	 */
	public void close() {
		if (
			(readableDataDetecter != null) &&
			(!readableDataDetecter.isClosed())) {
			readableDataDetecter.close();
		}
	}
}
