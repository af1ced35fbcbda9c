/*
 * Keeps a running sum of unsigned byte values, and both get and check compare only the low 8 bits.
 */
package sbgc.service;

public class Checksum {

	private int sum = 0;

	public Checksum() {
		
	}
	
	public Checksum(byte arr[], int len) {
		for (int i=0; i<len; i++) {
			sum += arr[i] & 0xFF; //unsigned
		}
	}
	
	public void update(int b) {
		sum += b & 0xFF;
	}
	
	public boolean check(int sum) {
		return (this.sum & 0xFF) == (sum & 0xFF);
	}
	
	public int get() {
		return this.sum & 0xFF;
	}
	
}
