/*
 * Four-byte configuration entry that is read from and written to a serial command in one fixed
 * field order, and is copied and compared field by field.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.IOException;

import sbgc.service.SerialCommand;

@XStreamAlias("adj-var-analog-cfg")

public class AdjVarAnalogCfg implements Cloneable {

    public int src_ch = 0;
    public int var_id = 0;
    public int min_val = 0;
    public int max_val = 255;


    /**
     * Field order here must match writeCfgCmd, since both walk the same four bytes.
     */
    public void readCfgCmd(SerialCommand cmd) throws IOException {

        this.src_ch = cmd.readByte();
        this.var_id = cmd.readByte();
        this.min_val = cmd.readByte();
        this.max_val = cmd.readByte();
    }


    public void writeCfgCmd(SerialCommand cmd) throws IOException {

        cmd.writeByte(this.src_ch);
        cmd.writeByte(this.var_id);
        cmd.writeByte(this.min_val);
        cmd.writeByte(this.max_val);
    }


    /**
     * A shallow copy is enough because every field is a primitive int.
     */
    public AdjVarAnalogCfg clone() throws CloneNotSupportedException {
        return (AdjVarAnalogCfg) super.clone();
    }


    /**
     * Returns null for a null array. Otherwise each element is cloned, so a null element stops the
     * copy with a NullPointerException.
     */
    public static AdjVarAnalogCfg[] copyOf(AdjVarAnalogCfg[] arr) throws CloneNotSupportedException {

        if (arr != null) {
            AdjVarAnalogCfg[] copy = new AdjVarAnalogCfg[arr.length];
            for (int i = 0; i < arr.length; i++)
                copy[i] = arr[i].clone();
            return copy;
        }

        return null;
    }


    @Override
    public boolean equals(Object o) {

        if (!(o instanceof AdjVarAnalogCfg))
            return false;

        AdjVarAnalogCfg other = (AdjVarAnalogCfg) o;

        // Equal only when all four values match; any other type, including null, is unequal.
        return this.src_ch == other.src_ch &&
                this.var_id == other.var_id &&
                this.min_val == other.min_val &&
                this.max_val == other.max_val;
    }
}
