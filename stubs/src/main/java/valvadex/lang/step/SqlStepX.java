// Stand-in for the APM agent's SQL profile step.
package valvadex.lang.step;

public class SqlStepX {
    public int hash;
    public byte xtype;
    public byte[] p2;
    public byte pcrc;
    public int start_time;
    public int dbc;
    public int elapsed;
    public int error;
}
