/*
 * Plain holder pairing a name with a count, with a getter and a setter for each.
 */
package net.dx.cye.homepage;

public class ShareItemInfo {

	String name;
	
	int count;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
