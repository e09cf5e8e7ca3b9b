/*
 * Tracks registered threads so a caller can block in awaitAll until every thread has been removed
 * or clear is called. The threads list is locked for membership changes, and lock is notified
 * whenever the list becomes empty.
 */
package net.dorrovo.net;

import java.util.ArrayList;
import java.util.List;

class ThreadRegistry {
	
	private List<Thread> threads = new ArrayList<Thread>();
	private Object lock = new Object();
	
	public ThreadRegistry(){
	}
	
	void addThread(Thread t){
		synchronized(threads){
			threads.add(t);
		}
	}
	
	void removeThread(Thread t){
		synchronized(threads){
			threads.remove(t);
			if(threads.size()==0){
				synchronized(lock){
					lock.notify();
				}
			}
		}
	}
	
	public void awaitAll(){
		synchronized(lock){
			// Size is re-checked after each wake-up and after an interrupt, so the method returns
			// only once the list is empty.
			while(threads.size()>0){
				try {
					lock.wait();
				} catch (InterruptedException e) {}
			}
		}
	}
	
	public List<Thread> getThreads(){
		// Returns a copy, so callers can iterate while threads are added or removed.
		List<Thread> ret = new ArrayList<Thread>();
		synchronized(threads){
			ret.addAll(threads);
		}
		return ret;
	}
	
	public void clear(){
		synchronized(threads){
			threads.clear();
			synchronized(lock){
				lock.notify();
			}
		}
	}

}
