// Stand-in for the APM agent's SQL tracer: parameter text as bytes with their checksum.
package valvadex.agent.trace.sql;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import valvadex.lang.ref.BYTE;

public class TraceSQL {
    public static byte[] toParamBytes(String params, BYTE crc) {
        byte[] bytes = params.getBytes(StandardCharsets.UTF_8);
        CRC32 checksum = new CRC32();
        checksum.update(bytes);
        crc.value = (byte) checksum.getValue();
        return bytes;
    }
}
