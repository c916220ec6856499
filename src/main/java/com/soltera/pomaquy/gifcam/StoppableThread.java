/*
 * Thread with a volatile stop flag that requestStop sets.
 */
package com.soltera.pomaquy.gifcam;

public class StoppableThread extends Thread {
	
	protected volatile boolean stopRequested = false;
	
	public void requestStop(){
		stopRequested = true;
	}

}
