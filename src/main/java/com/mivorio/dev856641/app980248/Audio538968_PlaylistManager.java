/*
 * Runs playlist work as a queued background service: it loads a playlist file, expands the current
 * playlist from string-array resources, or saves the current playlist to a file. Intents are
 * handled one at a time on the IntentService worker thread, while a cancel intent is acted on at
 * once from onStartCommand and reaches the worker through volatile fields. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers. Results go out as in-process broadcasts carrying that
 * status, and the playlist shared between requests lives in the static currentPlaylist.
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

public class Audio538968_PlaylistManager extends IntentService
{

	private static final String _PACKAGE = "com.mivorio.dev856641.app980248";
	private static final String _ACTION_PREFIX = ".Audio538968.PlaylistManager.action.";
	private static final String PLAYLIST_LOAD_MAX_AGE_MILLISECS_EXTRA = _PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_TITLES_RES_ID_EXTRA = _PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = _PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = _PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_STATUS_EXTRA = _PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_FILES_RES_ID_EXTRA = _PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_FILENAME_EXTRA = _PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = _PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_LOAD = _PACKAGE + _ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = _PACKAGE + _ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = _PACKAGE + _ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = _PACKAGE + _ACTION_PREFIX + "CANCEL";

	private static final String STATUS_STORE_PREFS = _PACKAGE + ".Audio538968.PlaylistManager";
	private static final String BROADCAST_PREFIX = _PACKAGE + ".Audio538968.PlaylistManager.broadcast.";

	private static final long PLAYLIST_LOAD_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Kept in memory so the broadcast helpers can put its name in the STATUS extra; setStatus must
	 * run before a broadcast for the extra to match.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance: it is set when a load or expand is
	 * broadcast, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent and never cleared within an instance, so every later intent
	 * handled by the same instance also sees it.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager broadcastManager;

	public Audio538968_PlaylistManager()
	{
		super("Audio538968_PlaylistManager");
	}

	/**
	 * Reads the status last persisted by storeStatus, defaulting to UNKNOWN when none is stored;
	 * Enum.valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_STORE_PREFS
				, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS"
					, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public static String getPrefixString()
	{
		return STATUS_STORE_PREFS + ".";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this extra
	 * the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio538968_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_LOAD_MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// cancel right away instead of waiting behind the intent being handled
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Marks the running loader and builder directly, so the work on the worker thread
				// can stop early rather than only after it finishes.
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(builder != null)
				{
					builder.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			// keep the loader alive if we are saving the loaded playlist
			if((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The builder is cancelled even during a save, unlike the loader above.
		if((builder != null) && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(PLAYLIST_FILENAME_EXTRA);

				long maxAgeMillis = intent.getLongExtra(PLAYLIST_LOAD_MAX_AGE_MILLISECS_EXTRA
						, PLAYLIST_LOAD_MAX_AGE_MILLISECS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals makes the load count as cancelled, even if a
					// playlist was read.
					boolean wasCancelled = cancelled || (loader != null
							&& loader.isCancelled())
							 || (builder != null && builder.isCancelled());
					if(!wasCancelled)
					{
						if(playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// The status extra gives the reason: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio538968_PlaylistManager.getCurrentPlaylist();

				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				String playlistId = playlist.id;

				// Resource ids default to 0 when the caller did not supply them.
				int filesResId = intent
						.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);

				int titlesResId = intent
						.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);

				int descriptionsResId = intent
						.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);

				int trackTypesResId = intent
						.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);

				String filenameAfterExpanding = intent
						.getStringExtra(PLAYLIST_FILENAME_EXTRA);

				boolean saveAfterExpanding = false;
				if (!("".equals(filenameAfterExpanding))) {
					saveAfterExpanding = intent
							.getBooleanExtra(
									"com.mivorio.dev856641.app980248.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else
				{

					Resources resources = getResources();
					if (resources != null) {
						// The new builder is stored in the field so a cancel or onDestroy arriving
						// during addTracks can reach it.
						this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

						if (this.builder != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies the current playlist's metadata so the expanded playlist
							// keeps it and only its tracks are replaced from resources.
							builder.description = playlist.description;

							builder.imageUrl = playlist.imageUrl;
							builder.author = playlist.author;
							builder.link = playlist.link;
							builder.key = playlist.key;
							builder.shuffleMode = playlist.shuffleMode;
							builder.repeatMode = playlist.repeatMode;

							expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				boolean wasCancelled = (this.builder != null && this.builder.isCancelled());
				if(!wasCancelled)
				{
					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service gets the expanded playlist before the broadcast goes
						// out.
						AudioService.playlistExpanded(expandedPlaylist);

						broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filenameAfterExpanding);
						}

					}
					else if(!cancelled)
					{
						// A cancel set before the expand has been reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio538968_PlaylistManager.getCurrentPlaylist();

				String filename = intent
						.getStringExtra(PLAYLIST_FILENAME_EXTRA);

				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}

		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled loader matches neither branch: the status stays LOADING, null is
				// returned, and the caller reports the cancel.
				if(!loader.isCancelled() && !loader.isFailed())
				{
					long fileAge = (now - loader.timestamp);

					// The condition reads as maxAge <= 0 OR (0 <= age <= maxAge). With the one-day
					// default, a file stamped two hours ago is FRESH and one stamped two days ago
					// is STALE; a timestamp later than now gives a negative age and is STALE
					// unless maxAge is 0.
					if(maxAgeMillis <= 0L || fileAge >= 0L && fileAge <= maxAgeMillis)
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.playlistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		boolean saved = false;
		if(p != null && (filename != null && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced by a loader that wraps the playlist to save; onDestroy leaves
			// it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if(loader != null)
			{
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if(saved)
		{
			broadcastPlaylistSaved(filename);
		}
		else
		{
			// Reached on a null playlist, a null or empty filename, or an IOException; all three
			// send the same error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The key "STATUS" must match the one readStatus looks up.
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_STORE_PREFS
				, Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}


	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is set before sending, so a receiver calling getCurrentPlaylist gets
		// the one just loaded.
		setCurrentPlaylist(playlist);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist == null)
		{
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must cope
	 * with either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());

		if(filename != null)
		{
			intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}

		if(playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

}
