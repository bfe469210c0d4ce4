/*
 * Runs a daemon thread that keeps a remote login session alive by calling session_keepalive
 * through the owning SessionClient, then sleeping for a third of the timeout the server returns.
 * The constructor copies the fast keep-alive preference into a static flag. In fast mode no
 * request is sent and each round just sleeps 300 seconds. The loop ends when the thread is
 * interrupted, which SessionClient does before starting a replacement and on logout.
 */
package app.net.status;

import app.remote.ServiceRegistry;
import app.remote.ServiceRequest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;

import logging.Logger;
import de.garverex.android.map.R;

public class KeepAliveThread extends Thread {
	
	private final SessionClient owner;
	/**
	 * Static, so the last constructor or setFastKeepAlive call sets it for every keep-alive thread
	 * at once.
	 */
	private static boolean fastKeepAlive = false;
	/**
	 * Limits the detailed debug output to this thread's first failure; later failures log only the
	 * warning.
	 */
	private boolean loggedFailure = false;

	/**
	 * calls "session_keepalive" before the remote session times out.
	 * 
	 * @param ctx context to read settings from
	 * @param Owner the caller
	 */
	public KeepAliveThread(Context ctx, SessionClient Owner) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		fastKeepAlive = sp.getBoolean(ctx.getString(R.string.PREF_FAST_KEEP_ALIVE), false);
		setDaemon(true);
		
		this.owner = Owner;
	}
	
	private int getKeepAliveInterval() {		
		int timeout = 300;
		if(fastKeepAlive)
		{
			return timeout;
		}
		else
		{
			try {
				ServiceRequest<Object> keepAlive = ServiceRegistry.loginService.invoke("session_keepalive", new HashMap<String, Object>(0));
				// Goes through execute with retry off, so it waits behind a running login, and a
				// 401 here is reported, not answered by a relogin.
				owner.execute(keepAlive, false);
				Object result = keepAlive.getResult();
				timeout = (int) result;
				// The answer is read as a timeout in seconds, e.g. 900 gives a 300 second sleep.
				// If anything fails, the default 300 stays.
				timeout /= 3;
			} catch (Exception e) {
				Logger.warn("Could not keep user session alive. ");
				if (!loggedFailure) {
					Logger.debug(e.getLocalizedMessage());
					Logger.debug("cause: " + ExceptionUtils.getRootCauseMessage(e));
					Logger.debug(ExceptionUtils.getStackTrace(e));
					loggedFailure = true;
				}
			}
			return timeout;
		}
	}
	
	public static void setFastKeepAlive(Context ctx, boolean val)
	{
		fastKeepAlive = val;
	}
	
	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				Thread.sleep(getKeepAliveInterval() * 1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
