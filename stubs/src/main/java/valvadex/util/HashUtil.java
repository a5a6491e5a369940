// Stand-in for the APM agent's text hash.
package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
    public static int hash(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }
}
