// Stand-in for the APM agent's mutable byte holder.
package valvadex.lang.ref;

public class BYTE {
    public byte value;
}
