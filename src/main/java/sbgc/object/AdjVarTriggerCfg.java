/*
 * Trigger configuration made of a source channel byte followed by a five-entry action array. It is
 * serialised to a command in that order, deep-copied and compared by value.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.IOException;
import java.util.Arrays;

import sbgc.service.SerialCommand;

@XStreamAlias("adj-var-trigger-cfg")
public class AdjVarTriggerCfg implements Cloneable {

    public int src_ch = 0;
    /**
     * Allocated with five entries before any read, because readCfgCmd hands this existing array to
     * readByteArr instead of creating one.
     */
    public int[] action = new int[5];


    public void readCfgCmd(SerialCommand cmd) throws IOException {

        this.src_ch = cmd.readByte();
        cmd.readByteArr(this.action);
    }


    public void writeCfgCmd(SerialCommand cmd) throws IOException {

        cmd.writeByte(this.src_ch);
        cmd.writeByteArr(this.action);
    }


    public AdjVarTriggerCfg clone() throws CloneNotSupportedException {
        AdjVarTriggerCfg copy = (AdjVarTriggerCfg) super.clone();
        // The action array is copied so the clone and the original do not share it.
        copy.action = Arrays.copyOf(this.action, this.action.length);
        return copy;
    }


    public static AdjVarTriggerCfg[] copyOf(AdjVarTriggerCfg[] arr) throws CloneNotSupportedException {

        if (arr != null) {
            AdjVarTriggerCfg[] copy = new AdjVarTriggerCfg[arr.length];
            for (int i = 0; i < arr.length; i++)
                copy[i] = arr[i].clone();
            return copy;
        }

        return null;
    }


    @Override
    public boolean equals(Object o) {

        if (!(o instanceof AdjVarTriggerCfg))
            return false;

        AdjVarTriggerCfg other = (AdjVarTriggerCfg) o;

        // Arrays.equals compares the actions element by element, not by reference.
        return this.src_ch == other.src_ch &&
                Arrays.equals(this.action, other.action);
    }
}
