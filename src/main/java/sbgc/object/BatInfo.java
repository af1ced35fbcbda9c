/*
 * Describes a battery pack by a name and three thresholds. These are either given directly or
 * derived from a chemistry type and a cell count.
 */
package sbgc.object;

public class BatInfo {

    /**
     * Per-cell values; the type-and-cells constructor multiplies them by the cell count.
     */
    public static final int LIPO_FULL_CHARGE = 420;
    public static final int LIPO_ALARM_THRESHOLD = 360;
    public static final int LIPO_CUTOFF_THRESHOLD = 330;
    public static final int LIFE_FULL_CHARGE = 330;
    public static final int LIFE_ALARM_THRESHOLD = 300;
    public static final int LIFE_CUTOFF_THRESHOLD = 280;

    /**
     * Type codes accepted by the second constructor.
     */
    public static final int TYPE_LIPO = 1;
    public static final int TYPE_LIFE = 2;

    public String name;
    public int alarm_threshold;
    public int cutoff_threshold;
    public int full_charge;


    public BatInfo(String name, int alarm_threshold, int cutoff_threshold, int full_charge) {
        this.name = name;
        this.alarm_threshold = alarm_threshold;
        this.cutoff_threshold = cutoff_threshold;
        this.full_charge = full_charge;
    }

    
    /**
     * For TYPE_LIPO with 3 cells this gives the name "3s LiPo", full charge 1260, alarm 1080 and
     * cutoff 990. Any other type leaves the name null and all thresholds 0.
     */
    public BatInfo(int type, int cells) {

        switch (type) {
            case TYPE_LIPO:
                this.name = cells + "s LiPo";
                this.full_charge = cells * LIPO_FULL_CHARGE;
                this.alarm_threshold = cells * LIPO_ALARM_THRESHOLD;
                this.cutoff_threshold = cells * LIPO_CUTOFF_THRESHOLD;
                break;
            case TYPE_LIFE:
                this.name = cells + "s LiFe";
                this.full_charge = cells * LIFE_FULL_CHARGE;
                this.alarm_threshold = cells * LIFE_ALARM_THRESHOLD;
                this.cutoff_threshold = cells * LIFE_CUTOFF_THRESHOLD;
                break;
        }
    }
}
