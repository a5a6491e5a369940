/*
 * Turns a command's argument list into one comma-separated string for tracing. extractAllParams
 * walks the arguments up to a configured count, extractArgValue converts each by its concrete
 * argument class, and handleByteArray classifies raw bytes as text, serialized object or binary.
 * Text results are passed through WeaveConf.cutRedisParam, and any conversion error is logged and
 * yields null for that argument.
 */
package io.lettuce.core.protocol;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.SkipMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public class CommandArgs <K, V> {

	@SkipLoad
	abstract static class SingularArgument {
	}

	/**
	 * The list of command arguments in order; it is only read here.
	 */
	final List<SingularArgument> singularArguments = new ArrayList<SingularArgument>(10);

	@SkipLoad
	static class KeyArgument<K, V> extends SingularArgument {
		K key;
		RedisCodec<K, V> codec;

	}

	@SkipLoad
	static class ValueArgument<K, V> extends SingularArgument {
		V val;
		RedisCodec<K, V> codec;
	}

	@SkipLoad
	static class BytesArgument extends SingularArgument {
		byte[] val;

		@Override
		@SkipMethod
		public String toString() {
			return OriginMethod.call();
		}
	}

	@SkipLoad
	static class ProtocolKeywordArgument extends BytesArgument {
		@Override
		@SkipMethod
		public String toString() {
			return OriginMethod.call();
		}
	}

	@SkipLoad
	static class StringArgument extends SingularArgument {
		String val;

		@Override
		@SkipMethod
		public String toString() {
			return OriginMethod.call();
		}
	}

	@SkipLoad
	static class IntegerArgument extends SingularArgument {
		@Override
		@SkipMethod
		public String toString() {
			return OriginMethod.call();
		}
	}

	@SkipLoad
	static class DoubleArgument extends SingularArgument {
		@Override
		@SkipMethod
		public String toString() {
			return OriginMethod.call();
		}
	}

	/**
	 * Returns null when there are no arguments, or when every examined argument yields null or
	 * empty.
	 */
	public String extractAllParams() {
		if (singularArguments == null || singularArguments.isEmpty()) {
			return null;
		}
		List<String> params = new ArrayList<>();
		int count = 0;
		final int LIMIT = WeaveConf.trace_redis_lettuce_args_count;

		for (SingularArgument arg : singularArguments) {
			// count rises for every argument examined, including ones that yield nothing. With
			// LIMIT 2 and five arguments, only the first two are examined, so at most two values
			// appear.
			if (count++ >= LIMIT) break;
			String param = extractArgValue(arg);
			if (param != null && !param.isEmpty()) {
				params.add(param);
			}
		}

		return params.isEmpty() ? null : String.join(",", params);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String extractArgValue(SingularArgument arg) {
		if (arg == null) return null;

		try {
			if (arg instanceof KeyArgument) {
				KeyArgument keyArg = (KeyArgument) arg;

				if (keyArg.key instanceof ByteBuffer) {
					ByteBuffer buffer = (ByteBuffer) keyArg.key;
					// get() moves the position to the limit. It is set back to where it was so the
					// buffer can still be encoded for the write.
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes);
					buffer.position(buffer.position() - bytes.length);
					return handleByteArray(bytes);

				}

				if (keyArg.key instanceof byte[]) {
					return handleByteArray((byte[]) keyArg.key);
				}
				// Keys of other types are encoded with their own codec and decoded back as a
				// string, which gives readable text for any codec.
				if(keyArg.codec != null && keyArg.key != null) {
					return WeaveConf.cutRedisParam(new StringCodec().decodeValue(keyArg.codec.encodeKey(keyArg.key)));
				}

			} else if (arg instanceof ValueArgument) {
				ValueArgument valArg = (ValueArgument) arg;
				if (valArg.val instanceof ByteBuffer) {
					// Restores the position just as for keys, so the value can still be written.
					ByteBuffer bytes = (ByteBuffer) valArg.val;
					byte[] b = new byte[bytes.remaining()];
					bytes.get(b);
					bytes.position(bytes.position() - b.length);
					return handleByteArray(b);

				}
				if(valArg.val instanceof byte[]) {
					return handleByteArray((byte[]) valArg.val);

				}
				if(valArg.codec != null && valArg.val != null) {
					return WeaveConf.cutRedisParam(new StringCodec().decodeValue(valArg.codec.encodeValue(valArg.val)));
				}

			} else if (arg instanceof BytesArgument) {
				BytesArgument bytesArgument = (BytesArgument) arg;
				if (bytesArgument.val != null) {
					return handleByteArray(bytesArgument.val);
				}
			} else if (arg instanceof StringArgument) {
				return WeaveConf.cutRedisParam(((StringArgument) arg).val);
			} else if (arg instanceof ProtocolKeywordArgument) {
				return arg.toString();
			} else {
				// Integer, Double and any other argument type use their own toString.
				return arg.toString();
			}
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		return null;
	}

	/**
	 * Returns null for null or empty input.
	 */
	private String handleByteArray(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		// Java serialization stream magic (0xACED)
		if (bytes.length >= 2 && bytes[0] == (byte) 0xAC && bytes[1] == (byte) 0xED) {
			return "[Serialized]";
		}

		boolean isText = true;
		// Only the first 100 bytes are checked, so a long value with non-printable bytes after
		// byte 100 is still treated as text. For example, bytes "ab" followed by 0x00 become
		// "[Binary]", while "a\tb" is text.
		for (int i = 0; i < Math.min(bytes.length, 100); i++) {
			if ((bytes[i] < 32 || bytes[i] > 126) && bytes[i] != '\t' && bytes[i] != '\n' && bytes[i] != '\r') {
				isText = false;
				break;
			}
		}

		if (isText) {
			// Decodes with the platform default charset before cutRedisParam shortens the result.
			String text = new String(bytes);
			return WeaveConf.cutRedisParam(text);
		} else {
			return "[Binary]";
		}
	}
}
