/*
 * The static helpers are shared with AudioCacheServiceTest: recordBroadcasts collects the replies,
 * parse builds intents from short text and runStartedServices drives the queued services. run
 * gives each AudioCacheService command the next start id. It counts how many recorded broadcasts
 * it has printed, so each one appears once, right after the entry that caused it.
 */
package com.calvaro.XXXTentacion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start. Android hosts AudioCacheService; here Robolectric stands in for it and this example
 * does the host's part: it creates the service, delivers the intents of the system property
 * "intents" as start commands, runs each service that the app starts, and prints each local
 * broadcast that the app sends. For example:
 * mvn -q test -Dtest=AudioCacheExample -Dintents='DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3; SAVE_CACHE FILENAME=music'
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
	/**
	 * Prefix of every action, extra and class name. parse adds it and the printout strips it
	 * again.
	 */
	private static final String PACKAGE = "com.calvaro.XXXTentacion.";
	
	/**
	 * Each sender's short name, then the actions of its local broadcasts.
	 */
	private static final String[] BROADCASTS = {
			"AudioCache STATUS_CHANGE LOADED SAVED CANCELLED DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR",
			"FileDownloader DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
			"AudioCacheSaver SAVED CANCELLED ERROR",
			"AudioCacheLoader LOADED FILE_NOT_FOUND CANCELLED ERROR",
			"AudioCacheUpdater SAVED CANCELLED ERROR"};
	
	/**
	 * Collects every local broadcast that the app sends, in the order they are delivered.
	 */
	static List<Intent> recordBroadcasts()
	{
		// The filter must list CATEGORY_DEFAULT, because every sender adds that category to its
		// broadcasts, and an intent whose categories the filter lacks does not match.
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		for(final String sender : BROADCASTS)
		{
			final String[] words = sender.split(" ");
			
			for(int index = 1; index < words.length; index++)
			{
				// Example: the words "FileDownloader" and "PROGRESS" give PACKAGE +
				// "FileDownloader.broadcast.PROGRESS".
				filter.addAction(PACKAGE + words[0] + ".broadcast." + words[index]);
			}
		}
		
		// The list is returned while it is still empty and grows as broadcasts are delivered,
		// which happens only when the main looper runs.
		final List<Intent> broadcasts = new ArrayList<>();
		
		// Registered on the current LocalBroadcastManager instance, which AudioCacheServiceTest
		// replaces before each test.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		
		return broadcasts;
	}
	
	/**
	 * Reads `[Class:] ACTION NAME=value …` with the short names of the code's actions and extras.
	 * The action is optional, `true` and `false` are booleans, and the class is AudioCacheService
	 * unless one is given.
	 */
	static Intent parse(final String text)
	{
		final Intent intent = new Intent();
		String className = "AudioCacheService";
		
		// Words are split on whitespace, so no value can contain a space.
		for(final String word : text.trim().split("\\s+"))
		{
			final int equalsPos = word.indexOf('=');
			
			// A word ending in ':' with no '=' sets the class only for the words that follow it.
			if(word.endsWith(":") && (equalsPos < 0))
			{
				className = word.substring(0, word.length() - 1);
			}
			else if(equalsPos < 0)
			{
				// "Service" is dropped from the class name, so DOWNLOAD for AudioCacheService
				// becomes PACKAGE + "AudioCache.action.DOWNLOAD". A later action word replaces an
				// earlier one.
				intent.setAction(PACKAGE + className.replace("Service", "") + ".action." + word);
			}
			else
			{
				// The word is split at the first '=', so a value may itself contain '=', as a URI
				// query does.
				final String name = PACKAGE + "extra." + word.substring(0, equalsPos);
				final String value = word.substring(equalsPos + 1);
				
				// Only the exact words true and false become booleans; numbers stay strings.
				if(value.equals("true") || value.equals("false"))
				{
					intent.putExtra(name, Boolean.parseBoolean(value));
				}
				else
				{
					intent.putExtra(name, value);
				}
			}
		}
		
		// With no action word, the intent has no action at all.
		return intent.setClassName(RuntimeEnvironment.getApplication(), PACKAGE + className);
	}
	
	/**
	 * Android's part for the services that the app starts: creates each with its intent and runs
	 * the main looper until every one has stopped itself and the background deletes are done, or
	 * nothing has happened for a few seconds.
	 */
	static void runStartedServices() throws Exception
	{
		// Robolectric's application queues the intents given to startService instead of starting
		// them, and this loop drains that queue.
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		final List<ServiceController<? extends Service>> running = new ArrayList<>();
		long lastChange = System.currentTimeMillis();
		
		// The loop gives up after five seconds with no service started or stopped, since every
		// change resets lastChange.
		while((System.currentTimeMillis() - lastChange) < 5000)
		{
			// Runs posted work such as local broadcast deliveries and AsyncTask results, which can
			// start more services.
			mainLooper.idle();
			
			// The loop's update part resets lastChange for each intent taken from the queue.
			for(Intent intent; (intent = application.getNextStartedService()) != null; lastChange = System.currentTimeMillis())
			{
				// Builds the class named in the intent and runs onCreate and onStartCommand with
				// start id 1. For an IntentService this hands the work to its worker thread.
				running.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(
						Service.class), intent).create().startCommand(0, 1));
			}
			
			for(final ServiceController<? extends Service> controller : new ArrayList<>(running))
			{
				// An IntentService stops itself once its work is done, and the shadow records
				// that.
				if(shadowOf(controller.get()).isStoppedBySelf())
				{
					// destroy returns the controller, so it is removed in the same step. Looping
					// over a copy allows that removal.
					running.remove(controller.destroy());
					
					lastChange = System.currentTimeMillis();
				}
			}
			
			// AsyncTasks run one after another, so when this one runs, those before it have posted
			// their results to the main looper.
			final CountDownLatch deletesDone = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(deletesDone::countDown);
			// The result of await is ignored, so after five seconds the loop simply goes on.
			deletesDone.await(5, TimeUnit.SECONDS);
			
			// Finishes only when no service runs, the main looper has nothing pending and nothing
			// is queued. These are checked after the wait on deletes, so results those deletes
			// posted are counted.
			if(running.isEmpty() && mainLooper.isIdle() && (application.peekNextStartedService() == null))
			{
				return;
			}
			
			// A short pause lets the worker threads make progress between polls.
			Thread.sleep(10);
		}
	}
	
	@Test
	public void run() throws Exception
	{
		final List<Intent> broadcasts = recordBroadcasts();
		// Built and created once; the same instance takes every AudioCacheService command.
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		int startId = 0;
		int printed = 0;
		
		// Without the property, the single command START is sent.
		for(final String text : System.getProperty("intents", "START").split(";"))
		{
			final Intent intent = parse(text);
			
			if(intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
			{
				// AudioCacheService commands skip the start queue and go straight to
				// onStartCommand with rising start ids.
				service.onStartCommand(intent, 0, ++startId);
			}
			else
			{
				// Other classes are started through the service's context, so Robolectric queues
				// them for runStartedServices.
				service.startService(intent);
			}
			
			runStartedServices();
			
			// printed carries over from one entry to the next, so only the broadcasts new since
			// the last entry are printed.
			for(; printed < broadcasts.size(); printed++)
			{
				final Intent broadcast = broadcasts.get(printed);
				
				// Both the action and the extra names lose the package prefix, so for example an
				// extra prints as FILENAME.
				System.out.println(broadcast.getAction().replace(PACKAGE, "") + " " + String.valueOf(
						broadcast.getExtras()).replace(PACKAGE + "extra.", ""));
			}
		}
	}
}
