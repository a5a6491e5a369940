// Stand-in for the APM agent's string helpers.
package valvadex.util;

public class StringUtil {
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
