/*
 * Runs playlist loading, expansion and saving as an IntentService, so each LOAD, EXPAND or SAVE
 * intent is handled one at a time on a worker thread and the outcome is reported by local
 * broadcast. The static loadedPlaylist carries state between intents: LOAD fills it, EXPAND reads
 * it and replaces it with the expanded result, and SAVE writes it to a file. Every state change
 * goes through setStatus, which stores it both in a field and in shared preferences, so the static
 * helpers such as isLoadingOrExpanding can read it from any context. A CANCEL intent is caught in
 * onStartCommand on the main thread, ahead of the queue, and flags the current loader and expander
 * to stop.
 */
package com.cyritix.loudalarms;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio141871_PlaylistManager extends IntentService {
	
	/**
	 * Action names use this prefix, while extras use a different prefix without the Audio141871
	 * segment, so the two sets of keys never collide.
	 */
	private static final String ACTION_PREFIX = 
		"com.cyritix.loudalarms.Audio141871.PlaylistManager.";
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT, so receiver filters must match both the
	 * action and that category.
	 */
	private static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_FILENAME = 
		"com.cyritix.loudalarms.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.cyritix.loudalarms.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyritix.loudalarms.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyritix.loudalarms.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyritix.loudalarms.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyritix.loudalarms.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyritix.loudalarms.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.cyritix.loudalarms.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyritix.loudalarms.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Names both the shared preferences file and the key namespace in which the last status is
	 * kept.
	 */
	static final String PLAYLIST_MANAGER = "com.cyritix.loudalarms.Audio141871.PlaylistManager";
	
	/**
	 * Static so it outlives a single service instance: the playlist loaded by one intent stays
	 * available to a later EXPAND or SAVE intent and to getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sets the maximum age to 0, which loadPlaylist treats as no age limit and which overrides the
	 * 24-hour default applied when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String selectedFilename) {
		final Intent intent = 
			new Intent(
					Audio141871_PlaylistManager.ACTION_LOAD, 
				null,
				context, Audio141871_PlaylistManager.class);
		intent.putExtra(
				Audio141871_PlaylistManager.EXTRA_FILENAME,
				selectedFilename);
		intent.putExtra(
				Audio141871_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}
	
	/**
	 * Returns null whenever no playlist was accepted, and records the reason in the status: STALE,
	 * NOT_FOUND or ERROR_LOADING. If the loader reports finished or FAILED, the status stays as
	 * the caller left it.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured against the moment
				// loading started.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isFinished() || (this.playlistLoader.mode == Playlist.PlaylistLoader.LoaderMode.FAILED)) {
					// nothing usable was loaded
				} else {
					long ageMillisecs = now - this.playlistLoader.timestamp;
					// A limit of 0 or less disables the check. For example, with the one-day
					// default of 86400000 ms, a file stamped 90000000 ms earlier is STALE. A
					// timestamp in the future gives a negative age, which is also STALE unless the
					// limit is disabled.
					if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
						loadedPlaylist = 
							new Playlist(this.playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist here, before onHandleIntent
						// stores it in the static field and broadcasts it.
						AudioService.playlistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	} 

	/**
	 * Reads the value that setStatus last committed, and returns UNKNOWN if nothing was ever
	 * stored. The stored string always comes from an enum name(), so valueOf gets back the same
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper currentContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = currentContext.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@SuppressWarnings("unused")
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio141871_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	public Audio141871_PlaylistManager() {
		super("Audio141871_PlaylistManager");
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast and no write attempt.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the playlist being saved and stored in the field, so
			// onDestroy sees it; onDestroy skips cancelling it while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the in-memory status, which broadcasts report, in step with the persisted one, which
	 * the static getters read.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent
				.setAction(Audio141871_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audio141871_PlaylistManager.EXTRA_FILENAME,
				filename);

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String statusName,
			final PlaylistStatus value) {

		final SharedPreferences preferences = this.getSharedPreferences(
				PLAYLIST_MANAGER, MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusName, value.name());
				// commit is synchronous, so another component calling getStatus right after
				// setStatus already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name always goes into the error broadcast, so receivers can tell a
	 * cancellation from a loading, expanding or saving failure. The filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent
				.setAction(Audio141871_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Audio141871_PlaylistManager.EXTRA_STATUS,
				this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra(Audio141871_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio141871_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}


		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper currentContext) {
		return getStatus(currentContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper currentContext) {
		PlaylistStatus status = getStatus(currentContext);
		return (status == PlaylistStatus.LOADING)
		|| (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper currentContext) {
		PlaylistStatus status = getStatus(currentContext);
		return (status == PlaylistStatus.SAVING)
		|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is left to run so the file is not abandoned halfway; only a pending
		// or running load is marked cancelled.
		if ( (this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && 
				((this.playlistLoader.mode == Playlist.PlaylistLoader.LoaderMode.PENDING) ||
						(this.playlistLoader.mode == Playlist.PlaylistLoader.LoaderMode.RUNNING)) ) {
			this.playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if ( (this.playlistExpander != null) && ((this.playlistExpander.mode == Playlist.PlaylistBuilder.PlaylistBuilderMode.PENDING) ||
				(this.playlistExpander.mode == Playlist.PlaylistBuilder.PlaylistBuilderMode.RUNNING)) ) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is persisted before any work starts, so isLoadingOrExpanding reports true
			// while this intent runs.
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(Audio141871_PlaylistManager.EXTRA_FILENAME);
				// defaults to 24 hours
				final long maxAgeMillisecs = 
					intent.getLongExtra(
							Audio141871_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
							DateUtils.DAY_IN_MILLIS
							);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Loaded results are discarded if a cancel arrived, if the loader reports
					// finished, or if an expander was cancelled. A finished loader therefore ends
					// in CANCELLED_LOADING rather than in PLAYLIST_NOT_LOADED.
					if (!this.cancelled && ((this.playlistLoader == null) || !this.playlistLoader.isFinished()) && ((this.playlistExpander == null) || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
		
								broadcastIntent
										.setAction(Audio141871_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent
										.putExtra(
												Audio141871_PlaylistManager.EXTRA_FILENAME,
												filename);
								broadcastIntent
										.putExtra(
												Audio141871_PlaylistManager.EXTRA_PLAYLIST_ID,
												playlist.playlistId);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
	
							broadcastIntent
									.setAction(Audio141871_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									Audio141871_PlaylistManager.EXTRA_STATUS,
									this.status.name());
							broadcastIntent.putExtra(
									Audio141871_PlaylistManager.EXTRA_FILENAME,
									filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = Audio141871_PlaylistManager.loadedPlaylist;
				// EXPAND requires an earlier LOAD in this process; with no static playlist it
				// fails at once with no playlist id.
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.playlistId;
					// A missing resource extra leaves the id at 0, and Resources.getStringArray
					// throws NotFoundException for that id.
					final int filesResourceId = 
						intent.getIntExtra(Audio141871_PlaylistManager.EXTRA_FILES_RES_ID, 0); 
					final int titlesResourceId = 
						intent.getIntExtra(Audio141871_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = 
						intent.getIntExtra(Audio141871_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = 
						intent.getIntExtra(Audio141871_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(Audio141871_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename is filtered here. A null filename with the flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : 
						intent.getBooleanExtra(Audio141871_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) );
					Playlist playlist = null;
					// A cancel that arrived before this intent was dequeued skips building
					// entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = 
								new Playlist.PlaylistBuilder(
										loadedPlaylist.playlistId, 
										loadedPlaylist.folderId);
							if (this.playlistExpander != null) {
								final String[] files = 
									resources.getStringArray(filesResourceId);
								final String[] titles =
									resources.getStringArray(titlesResourceId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResourceId);
								// Metadata is carried over from the loaded playlist field by
								// field, with the name taken from source and folderId taken from
								// targetFolderId, exactly as assigned here.
								this.playlistExpander.title = loadedPlaylist.name;
								this.playlistExpander.description = loadedPlaylist.description;
								this.playlistExpander.name = loadedPlaylist.source;
								this.playlistExpander.folderId = loadedPlaylist.targetFolderId;
								playlist = 
									this.playlistExpander.withTracks(
											files, 
											titles, 
											descriptions, 
											trackTypes).build();
							}
						}
					}
					// The cancellation check comes first, because a builder cancelled mid-build
					// may still return a playlist that must not be published.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Audio141871_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE intent
						// writes the expanded version.
						Audio141871_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(
								Audio141871_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.playlistId);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						// Saving runs after the EXPANDED broadcast, so receivers learn of the
						// expansion before the status moves to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else if (!this.cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently held in the static field, which is null if
				// nothing was loaded, and that gives ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				// save playlist
				this.savePlaylist(loadedPlaylist, intent.getStringExtra(Audio141871_PlaylistManager.EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the flags reach work
		// already running on the worker thread. Nothing here clears the cancelled flag, so later
		// intents handled by this instance also see it.
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still passed to the superclass and so queued; onHandleIntent
		// matches it and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
