/*
 * Callbacks reporting that the item at a position was selected or removed.
 */
package net.dx.cye.transmission.view;

public interface ItemCallback {
	
	public void onSelected(int position);
	
	public void onRemoved(int position);
	
}
