/*
 * Maps a child's 0..100 progress into the slice from parentStart to parentStart + parentRange of a
 * parent listener. With a start of 10 and a range of 80, 33 gives 10 + 2640 / 100 = 36 in integer
 * math, and values above 100 count as 100.
 */
package sbgc.service.upgrade;

public class ProgressListenerImpl implements IProgressListener {
    private int parentRange = 100;
    private int parentStart = 0;

    private IProgressListener parent = null;

    public ProgressListenerImpl(int parentStart, int parentRange, IProgressListener parent) {
        this.parentStart = parentStart;
        this.parentRange = parentRange;
        this.parent = parent;
    }

    public synchronized boolean onProgressChange(int progress) {
        if (progress > 100)
            progress = 100;
        if (parent != null)
            parent.onProgressChange(parentStart + progress * parentRange / 100);
        return true;
    }
}
