/*
 * Decodes one automatic PID tuning status message into per-axis arrays and writes it through a
 * DataLogger. log_header sets the columns that each later log_data row follows.
 */
package sbgc.object;

import java.util.ArrayList;

import sbgc.service.SerialCommand;
import sbgc.utils.DataLogger;

public class AutoPIDInfo {

    /**
     * Each array holds one value per axis, indexed 0 to 2 as in BoardParams.getAxisName.
     */
    public int[] P = {0,0,0};
    public int[] I = {0,0,0};
    public int[] D = {0,0,0};
    public int[] rms_err = {0,0,0};
    public int[] freq = {0,0,0};
    public int[] good_cnt = {0,0,0};
    public int[] state = {0,0,0};


    public static AutoPIDInfo parse(SerialCommand cmd) throws Exception {

        AutoPIDInfo info = new AutoPIDInfo();

        cmd.readByteArr(info.P);
        cmd.readByteArr(info.I);
        cmd.readByteArr(info.D);

        for (int i=0; i<3; i++) {
            info.rms_err[i] = cmd.readWordUnsigned();
            info.freq[i] = cmd.readWordUnsigned();
        }

        cmd.readByteArr(info.good_cnt);
        cmd.readByteArr(info.state);

        cmd.skipBytes(30);

        return info;
    }


    public static void log_header(DataLogger dataLogger) {

        ArrayList<String> header = new ArrayList<String>(30);

        for (int i=0; i<3; i++) {
            String axis = BoardParams.getAxisName(i);
            header.add("P[" + axis + "]");
            header.add("I[" + axis + "]");
            header.add("D[" + axis + "]");
            header.add("RMS_ERR[" + axis + "]");
            header.add("FREQ[" + axis + "]");
            // STATE comes before GOOD_CNT here although parse reads good_cnt first; log_data uses
            // this same column order.
            header.add("STATE[" + axis + "]");
            header.add("GOOD_CNT[" + axis + "]");
        }

        dataLogger.setHeader(header);
    }


    public void log_data(DataLogger dataLogger) {

        // This sets capacity only. The row gets seven values per axis, 21 in all, matching the
        // header.
        ArrayList<String> row = new ArrayList<String>(dataLogger.getHeader().size());

        for (int i=0; i<3; i++) {
            row.add(Integer.toString(P[i]));
            row.add(Integer.toString(I[i]));
            row.add(Integer.toString(D[i]));
            row.add(Integer.toString(rms_err[i]));
            row.add(Integer.toString(freq[i]));
            row.add(Integer.toString(state[i]));
            row.add(Integer.toString(good_cnt[i]));
        }

        dataLogger.logData(row);
    }
}
