/*
 * Runs one BaseCommand with the stored Context and turns its failures into calls on the command
 * itself. An ordinary exception lowers the command's retry limit, sleeps for its retry delay and
 * runs the command again. Once the limit is 1 or lower, the error is logged to ErrorReporter and
 * passed to failWithMessage or fail. A ServerException or an OutOfMemoryError ends the loop the
 * first time it occurs.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.ErrorReporter;
import com.garrobex.mobile.mailcore.exceptions.ServerException;

public class CommandTask implements Runnable {

	private BaseCommand command;
	private Context context;
	
	CommandTask(Context context, BaseCommand command)
	{
		this.context = context;
		this.command = command;
	}
	
	public int getCommandCode(){
		if(command != null)
			return command.getAccountId();
		else return 0;
	}
	
	@Override
	public void run() {		
		try{
		// An interrupt already set before the run skips the command entirely, and the outer catch
		// only logs it.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		while (command != null) {
			long t1 = System.currentTimeMillis();
			try{				
				Logger2.debug("CommandRunnableTask","Processing cmd: "+command.getBaseUrl() + " req="+command.getClass().getSimpleName());
				
				command.run(context);
				
				break;
			} catch(OutOfMemoryError oome)
			{
				Logger2.errorWithCause("CommandRunnableTask", oome.getLocalizedMessage(), oome);
				System.gc();
				command.failOutOfMemory(oome);
				break;
			} 
			catch (Exception e) {
				Logger2.errorWithCause("CommandRunnableTask","Exception while running command:"+command.getName(),e);
				
				if(e instanceof ServerException) {
					Logger2.errorWithCause("CommandRunnableTask","Authentication expired:"+command.getName(),e);					
					command.failWithCode(((ServerException)e).getErrorCode());
					break;
				} else {				
					int nRetries = command.getRetryLimit();
					// With a limit of 3 the command runs at most three times: the failures take
					// the limit to 2, then to 1, and the third failure goes to the final branch.
					if(nRetries > 1) {
						nRetries--;
						command.setRetryLimit(nRetries);					
						Logger2.error("CommandRunnableTask", "Retry with backoff time: " + command.getRetryDelay() + " " + command.getName());
						// An interrupt during this sleep jumps to the outer catch, so no failure
						// method is called on the command.
						Thread.sleep(command.getRetryDelay());
					   command.setId(0); 
						continue;
					} 
					else {
						ErrorReporter.getInstance().logEvent("client_error", e.toString(),(System.currentTimeMillis() - t1));
						
						// All four types are IOException subclasses, so any IOException reports
						// only its message text.
						if ((e instanceof UnknownHostException)|| (e instanceof ConnectException) || (e instanceof IOException)|| (e instanceof SSLPeerUnverifiedException)) {
							command.failWithMessage(e.getMessage());
						} else {
							command.fail(e);	
						}
						break;
					}
				}
			}
		}
		}
		catch (Exception e)
		{
			Logger2.error("CommandRunnableTask","Error Processing cmd: "+command.getBaseUrl() + " req="+command.getClass().getSimpleName());
		}

		Thread.interrupted();
	}
}
