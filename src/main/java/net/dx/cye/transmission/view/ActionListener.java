/*
 * Declares paired start and stop callbacks, each taking one value of type T.
 */
package net.dx.cye.transmission.view;

public interface ActionListener<T> {
	public void onStart(T t);
	public void onStop(T t);
}
