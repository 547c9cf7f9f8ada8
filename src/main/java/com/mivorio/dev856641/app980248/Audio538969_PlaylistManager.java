/*
 * Runs playlist work (load from a file, expand with tracks from string-array resources, save to a
 * file) on the IntentService worker thread, one intent at a time, and keeps the current playlist
 * in a static field that all instances share. Each step records its progress through setStatus,
 * which writes a volatile field and also the "STATUS" preference, so the static isLoading,
 * isExpanding and isSaving checks can read it from any Context. Results go out as local broadcasts
 * whose extras carry the filename, playlist id or status name. CANCEL is handled on the main
 * thread in onStartCommand by flagging the instance, the loader and the expander; the worker
 * checks these flags after each step. EXPAND needs a playlist from an earlier load and can chain
 * into a save.
 */
package com.mivorio.dev856641.app980248;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538969_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * setStatus has to run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save; the main thread writes its state on cancel or destroy while
	 * the worker reads it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by each expand and left in place afterwards; onDestroy and CANCEL call cancel() on it.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set on the main thread in onStartCommand and read by the worker. Nothing clears it,
	 * so it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio538969_PlaylistManager() {
		super("Audio538969_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent for this service with the filename and a max age of 0, so any saved
	 * copy is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.LOAD",
						null, context, Audio538969_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(
				"com.mivorio.dev856641.app980248.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is not found, on an IOException, when the data is stale, or when
	 * the read was cancelled or failed. A cancelled read sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// The time is taken before the read, so the age also counts the time spent
				// loading.
				long now = System.currentTimeMillis();
				// This can throw FileNotFoundException or IOException
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// Example: with maxAgeMillis of a day (86,400,000) and a timestamp 1,000
						// ms before now, age is 1,000 and the data is fresh. A timestamp later
						// than now gives a negative age, which is treated as stale.
						long age = now - loader.timestamp;
						// maxAge <= 0 means "don't care"
						if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
							// AudioService gets the playlist here, before onHandleIntent sends its
							// loaded broadcast.
							result = loader.readPlaylist(this);
							
							setStatus(PlaylistStatus.FRESH);
							
							AudioService.playlistLoaded(result);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Reads the same preferences file that putStatus writes. It returns UNKNOWN when no status has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			context.getSharedPreferences("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		
		return status;
	}

	/**
	 * Matches the start of the action, broadcast and preferences names, but not the extra keys,
	 * which have no Audio538969 part.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev856641.app980248.Audio538969" +
			".PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}

	/**
	 * A null playlist, or a null or empty filename, skips to ERROR_SAVING. On success it returns
	 * early after SAVED and the saved broadcast, and an IOException falls through to the same
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if ((filename != null) && !("".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored preference change together, so a later broadcast and a getStatus
	 * call from another component agree.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus("STATUS", value);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(
				"com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
			getSharedPreferences(
					"com.mivorio.dev856641.app980248.Audio538969.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which operation failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(
			String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(
				"com.mivorio.dev856641.app980248.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev856641.app980248.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and IntentService runs onCreate before any
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// saving is not cancelled
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is marked; one that has already finished keeps its
			// state.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, even during a save.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.LOAD".equals(action)) {
				// Stored before the filename is checked, so isLoading is true as soon as the
				// intent starts.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default is a day.
				// createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev856641.app980248.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns, so a cancel that arrives at any point during
				// the load wins. loadedPlaylist is not replaced and no loaded broadcast is sent.
				if (cancelled ||
						((loader != null) && loader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assigned before the broadcast, so receivers calling getLoadedPlaylist
						// see the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME",
								filename);
						broadcastIntent.putExtra(
								"com.mivorio.dev856641.app980248.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
					// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(
							"com.mivorio.dev856641.app980248.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				
				// Works on the playlist from an earlier load; when there is none, it goes to
				// ERROR_EXPANDING below with a null id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// All four ids must name string-array resources, because each is passed to
					// getStringArray.
					int expandFilesResId =
							intent.getIntExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILES_RES_ID", 0);
					int expandTitlesResId =
							intent.getIntExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.TITLES_RES_ID", 0);
					int expandDescriptionsResId =
							intent.getIntExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int expandTrackTypesResId =
						intent.getIntExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME");
					// Example: a null filename gives !"".equals(null) = true, so with the flag set
					// it reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
						intent.getBooleanExtra(
								"com.mivorio.dev856641.app980248.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					// A cancel that arrived before this point is reported here, and expanded stays
					// null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder takes the loaded playlist's id and title, and the
								// four arrays supply the new tracks.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									String[] files =
										resources.getStringArray(expandFilesResId);
									String[] titles =
										resources.getStringArray(expandTitlesResId);
									String[] descriptions =
										resources.getStringArray(expandDescriptionsResId);
									String[] trackTypes =
										resources.getStringArray(expandTrackTypesResId);
									
									// preserve dynamically set values
									expander.currentIndex = playlist.currentIndex;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expander.shuffleOrder = playlist.shuffleOrder;
									expander.key = playlist.key;
									
									expanded = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					
					// A cancel during the build discards any result and reports
					// CANCELLED_EXPANDING.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							// Order: status, AudioService, the static field, the broadcast, then
							// the optional save. The save runs on this worker, so SAVING and SAVED
							// follow EXPANDED.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.playlistExpanded(expanded);
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								loadedPlaylist = expanded;
								broadcastIntent.putExtra(
										"com.mivorio.dev856641.app980248.PlaylistManager.extra.PLAYLIST_ID",
										expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else if (!cancelled) {
							// A cancel set before the expand has been reported above.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.mivorio.dev856641.app980248.PlaylistManager.extra.FILENAME");
				// Saves whatever loadedPlaylist holds at this moment, which may be the expanded
				// playlist.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev856641.app980248.Audio538969.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The state is set directly; loadPlaylist sees it through isCancelled after
					// load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels pending or running work again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
