/*
 * Version checker contract: register listeners, start a check, await it and read any error.
 */
package sbgc.service.upgrade;

public interface IVersionChecker {
    public void addListener(IVersionCheckerListener listener);
    public boolean check();
    public boolean hasError();
    public String getError();
    public void await();
}
