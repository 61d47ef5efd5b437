/*
 * Turns the header fields of each HTTP/2 frame type, and the state of a dynamic header table read
 * from a Codec, into pretty-printed JSON text for debugging. Each frame method builds a fresh
 * JsonObject with frameType, frameFlags and streamIdentifier first, then adds that frame's own
 * fields, and renders it through the one shared Gson instance, which holds no per-call state. Flag
 * bits become comma-joined names. Several int parameters use a negative value to mean the field is
 * absent, so that key is left out of the JSON rather than written.
 */
package qhs.sys;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import qhs.codec.Codec;
import qhs.interfaces.DebugStringCreater;

/**
 * <p>默认调试字符串创建器实现类。</p>
 *
 */
public class DebugStringCreaterImpl implements DebugStringCreater {
	/**
	 * {@link Gson}对象。
	 */
	private final Gson gson;
	
	/**
	 * 构造。
	 */
	public DebugStringCreaterImpl() {
		// Pretty printing makes each result multi-line indented JSON. A built Gson instance is
		// thread-safe, so this one instance serves every call.
		this.gson = new GsonBuilder().setPrettyPrinting().create();
	}//DebugStringCreaterImpl
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createGOAWAYFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			int lastStreamID,
			int errorCode,
			int additionalDebugDataLength) {
		// The frameFlags argument is not read here, and the JSON always carries an empty
		// frameFlags string for GOAWAY.
		final var jo = new JsonObject();
		jo.addProperty("frameType", "GOAWAY");
		jo.addProperty("frameFlags", "");
		jo.addProperty("streamIdentifier", streamIdentifier);
		jo.addProperty("lastStreamID", lastStreamID);
		jo.addProperty("errorCode", errorCode);
		// Zero is kept, so a GOAWAY with no debug data still shows additionalDebugDataLength 0;
		// only a negative length drops the key.
		if (0 <= additionalDebugDataLength)
			jo.addProperty("additionalDebugDataLength", additionalDebugDataLength);
		return this.gson.toJson(jo);
	}//createGOAWAYFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createHEADERSFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			int padLength,
			int e,
			int streamDependency,
			int weight,
			int headerBlockFragmentLength) {
		final var jo = new JsonObject();
		jo.addProperty("frameType", "HEADERS");
		// Each set bit appends its name, with a comma separator only after the first. For example,
		// frameFlags 0x25 has bits 0x1, 0x4 and 0x20 set and gives "END_STREAM, END_HEADERS,
		// PRIORITY"; bits outside these four are ignored.
		var frameFlagsStr = new String();
		if ((frameFlags & 0x1) > 0) {//END_STREAM
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "END_STREAM";
		}//~if
		if ((frameFlags & 0x4) > 0) {//END_HEADERS
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "END_HEADERS";
		}//~if
		if ((frameFlags & 0x8) > 0) {//PADDED
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "PADDED";
		}//~if
		if ((frameFlags & 0x20) > 0) {//PRIORITY
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "PRIORITY";
		}//~if
		// With no known bit set the value is the empty string, not a missing key.
		jo.addProperty("frameFlags", frameFlagsStr);
		jo.addProperty("streamIdentifier", streamIdentifier);
		// A negative padLength, e, streamDependency or weight means the field is absent.
		if (padLength >= 0)
			jo.addProperty("padLength", padLength);
		// e is written as the string "false" or "true" rather than as a JSON boolean: 0 gives
		// "false" and any positive value gives "true".
		if (e >= 0)
			jo.addProperty("e", e == 0 ? "false" : "true");
		if (streamDependency >= 0)
			jo.addProperty("streamDependency", streamDependency);
		if (weight >= 0)
			jo.addProperty("weight", weight);
		// headerBlockFragmentLength is always written, with no negative check.
		jo.addProperty("headerBlockFragmentLength", headerBlockFragmentLength);
		return this.gson.toJson(jo);
	}//createHEADERSFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createDATAFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			int dataLength,
			int padLength) {
		final var jo = new JsonObject();
		jo.addProperty("frameType", "DATA");
		// Only END_STREAM (0x1) and PADDED (0x8) are named for DATA, so frameFlags 0x9 yields
		// "END_STREAM, PADDED".
		var frameFlagsStr = new String();
		if ((frameFlags & 0x1) > 0) {//END_STREAM
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "END_STREAM";
		}//~if
		if ((frameFlags & 0x8) > 0) {//PADDED
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "PADDED";
		}//~if
		jo.addProperty("frameFlags", frameFlagsStr);
		jo.addProperty("streamIdentifier", streamIdentifier);
		jo.addProperty("dataLength", dataLength);
		// padLength is omitted when negative, so a caller signals an unpadded frame with any
		// negative value.
		if (padLength >= 0)
			jo.addProperty("padLength", padLength);
		return this.gson.toJson(jo);
	}//createDATAFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createPRIORITYFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			boolean e,
			int streamDependency,
			int weight) {
		final var jo = new JsonObject();
		jo.addProperty("frameType", "PRIORITY");
		jo.addProperty("frameFlags", "");
		jo.addProperty("streamIdentifier", streamIdentifier);
		// Unlike the HEADERS method, e arrives as a boolean and is written as a JSON true or
		// false, and streamDependency and weight are always present.
		jo.addProperty("e", e);
		jo.addProperty("streamDependency", streamDependency);
		jo.addProperty("weight", weight);
		return this.gson.toJson(jo);
	}//createPRIORITYFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createRST_STREAMFrameDebugString(
			int streamIdentifier,
			int errorCode) {
		// RST_STREAM takes no flags argument, so its frameFlags is always the empty string.
		final var jo = new JsonObject();
		jo.addProperty("frameType", "RST_STREAM");
		jo.addProperty("frameFlags", "");
		jo.addProperty("streamIdentifier", streamIdentifier);
		jo.addProperty("errorCode", errorCode);
		return this.gson.toJson(jo);
	}//createRST_STREAMFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createSETTINGSFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			final int[] identifiers,
			final int[] values) {
		final var jo = new JsonObject();
		jo.addProperty("frameType", "SETTINGS");
		// Only the ACK bit 0x1 is named; any other bits give an empty string.
		jo.addProperty("frameFlags", (frameFlags & 0x1) > 0 ? "ACK" : "");
		jo.addProperty("streamIdentifier", streamIdentifier);
		final var jo1 = new JsonObject();
		var count = 0;
		if (identifiers != null && values != null) {
			// Pairs are walked up to the shorter array's length, so extra identifiers or values
			// are ignored. A null array leaves the parameters key out.
			for (var i = 0; i < identifiers.length && i < values.length; i++) {
				final var value = values[i];
				// A negative value marks a setting that is not present, and it is skipped before
				// its identifier is examined.
				if (value < 0) continue;
				final var identifier = identifiers[i];
				String name = null;
				if (identifier == 0x1)
					name = "SETTINGS_HEADER_TABLE_SIZE";
				else if (identifier == 0x2)
					name = "SETTINGS_ENABLE_PUSH";
				else if (identifier == 0x3)
					name = "SETTINGS_MAX_CONCURRENT_STREAMS";
				else if (identifier == 0x4)
					name = "SETTINGS_INITIAL_WINDOW_SIZE";
				else if (identifier == 0x5)
					name = "SETTINGS_MAX_FRAME_SIZE";
				else if (identifier == 0x6)
					name = "SETTINGS_MAX_HEADER_LIST_SIZE";
				// Identifiers other than 0x1 to 0x6 get no name and are dropped without counting.
				// For example, identifiers {0x1, 0x9} with values {4096, 1} give only
				// SETTINGS_HEADER_TABLE_SIZE: 4096 and a count of 1.
				if (name != null) {
					jo1.addProperty(name, (long) value);
					count++;
				}//~if
			}//~for
		}//~if
		// The parameters object is added only when at least one named setting survived, so a
		// SETTINGS frame with no usable pairs has no parameters key.
		if (0 < count)
			jo.add("parameters", jo1);
		return this.gson.toJson(jo);
	}//createSETTINGSFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createPINGFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			int opaqueDataLength) {
		final var jo = new JsonObject();
		jo.addProperty("frameType", "PING");
		// As with SETTINGS, only the ACK bit is named here.
		jo.addProperty("frameFlags", (frameFlags & 0x1) > 0 ? "ACK" : "");
		jo.addProperty("streamIdentifier", streamIdentifier);
		jo.addProperty("opaqueDataLength", opaqueDataLength);
		return this.gson.toJson(jo);
	}//createPINGFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createWINDOW_UPDATEFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			int windowSizeIncrement) {
		final var jo = new JsonObject();
		jo.addProperty("frameType", "WINDOW_UPDATE");
		jo.addProperty("frameFlags", "");
		jo.addProperty("streamIdentifier", streamIdentifier);
		jo.addProperty("windowSizeIncrement", windowSizeIncrement);
		return this.gson.toJson(jo);
	}//createWINDOW_UPDATEFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createCONTINUATIONFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			int headerBlockFragmentLength) {
		final var jo = new JsonObject();
		jo.addProperty("frameType", "CONTINUATION");
		// CONTINUATION names only END_STREAM and END_HEADERS, using the same comma-joined scheme
		// as HEADERS.
		var frameFlagsStr = new String();
		if ((frameFlags & 0x1) > 0) {//END_STREAM
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "END_STREAM";
		}//~if
		if ((frameFlags & 0x4) > 0) {//END_HEADERS
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "END_HEADERS";
		}//~if
		jo.addProperty("frameFlags", frameFlagsStr);
		jo.addProperty("streamIdentifier", streamIdentifier);
		jo.addProperty("headerBlockFragmentLength", headerBlockFragmentLength);
		return this.gson.toJson(jo);
	}//createCONTINUATIONFrameDebugString

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createPUSH_PROMISEFrameDebugString(
			int frameFlags,
			int streamIdentifier,
			int promisedStreamID,
			int headerBlockFragmentLength) {
		final var jo = new JsonObject();
		jo.addProperty("frameType", "PUSH_PROMISE");
		var frameFlagsStr = new String();
		// PUSH_PROMISE names only END_HEADERS; every other bit is left out of the string.
		if ((frameFlags & 0x4) > 0) {//END_HEADERS
			if (!frameFlagsStr.isEmpty()) frameFlagsStr += ", ";
			frameFlagsStr += "END_HEADERS";
		}//~if
		jo.addProperty("frameFlags", frameFlagsStr);
		jo.addProperty("streamIdentifier", streamIdentifier);
		jo.addProperty("promisedStreamID", promisedStreamID);
		jo.addProperty("headerBlockFragmentLength", headerBlockFragmentLength);
		return this.gson.toJson(jo);
	}//createPUSH_PROMISEFrameDebugString
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDynamicTableDebugString(Codec codec) {
		final var jo = new JsonObject();
		//编码器属性。
		//---------------------------------------------------------------------------------------------------------------
		final var availableSpace = codec.getCapacity();
		final var usedSpace = codec.getSize();
		// unusedSpace is derived rather than read: a capacity of 4096 with a size of 300 gives
		// 3796.
		final var unusedSpace = availableSpace - usedSpace;
		// The trim scans back only from the end and stops at the first entry not in the header
		// buffer. With 5 entries where entries 3 and 4 are flagged, headerCount becomes 3, and
		// that trimmed number is what gets reported.
		var headerCount = codec.getEntryCount();
		// 本块解码时被淘汰（已移入辅助缓存）的尾部条目在resetState前仍计入getEntryCount，不列出。
		while (0 < headerCount && codec.getEntry(headerCount - 1).isInHeaderBuffer()) headerCount--;
		jo.addProperty("availableSpace", availableSpace);
		jo.addProperty("usedSpace", usedSpace);
		jo.addProperty("unusedSpace", unusedSpace);
		jo.addProperty("headerCount", headerCount);
		// The headers object is keyed by the entry index as a string, "0" upward, and each value
		// is the name and value joined by a colon. It is left out when no entries remain.
		if (0 < headerCount) {
			final var jo1 = new JsonObject();
			for (var i = 0; i < headerCount; i++) {
				final var transform = codec.getEntry(i);
				jo1.addProperty(
						i + "",
						new String(transform.getName()) + ':' + new String(transform.getValue()));
			}//~for
			jo.add("headers", jo1);
		}//~if
		//---------------------------------------------------------------------------------------------------------------
		return this.gson.toJson(jo);
	}//getDynamicTableDebugString
}//DebugStringCreaterImpl
