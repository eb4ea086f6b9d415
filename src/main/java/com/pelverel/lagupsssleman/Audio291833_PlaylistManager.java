package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: LOAD, EXPAND and SAVE run one at a time on its worker thread. CANCEL is acted on
 * in onStartCommand, because a queued intent would only run after the current task ends.
 */
public class Audio291833_PlaylistManager extends IntentService
{
	private static final String PLAYLIST_MANAGER_PREFIX = "com.pelverel.lagupsssleman.Audio291833.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.pelverel.lagupsssleman.PlaylistManager.extra.";
	
	private static final String PREFERENCES_NAME = "com.pelverel.lagupsssleman.Audio291833.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so one playlist is shared by every instance of the service and by callers of
	 * getCurrentPlaylist. It is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Indica si se ha cancelado la tarea actual
	 * de la lista de reproducci&oacute;n.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * El estado actual de esta clase.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Nombres de Action
	
	private static final String ACTION_CANCEL =
	        PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	
	/**
	 * Nombre de Action para carga de lista de reproducci&oacute;n.
	 * <p/>
	 * Se debe incluir en el Intent el nombre del archivo
	 * bajo la clave
	 * {@link #EXTRA_FILENAME}.
	 * Se puede incluir un valor opcional de edad m&aacute;xima de la
	 * playlist (en milisegundos) con la clave
	 * {@link #EXTRA_MAX_AGE_MILLISECS}.
	 * <p/>
	 * Al final de la ejecuci&oacute;n de la tarea, se transmitir&aacute;
	 * una de las siguientes acciones:<br/>
	 * <br/>
	 * {@link #BROADCAST_PLAYLIST_LOADED PLAYLIST_LOADED}: &Eacute;xito,<br/>
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED}: Lista no cargada, o<br/>
	 * {@link #BROADCAST_ERROR ERROR}: Error o cancelaci&oacute;n.
	 */
	private static final String ACTION_LOAD =
		PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND =
		PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	
	// Nombres de Extra
	
	/**
	 * Nombre de Extra para el nombre del archivo
	 * que contiene la lista de reproducci&oacute;n.
	 */
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int, so the int multiplication
	 * does not overflow. It applies only when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
		PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public Audio291833_PlaylistManager()
	{
		super("Audio291833_PlaylistManager");
	}
	
	/**
	 * Crea un Intent para cargar una lista de reproducci&oacute;n
	 * desde el archivo con el nombre especificado,
	 * sin edad m&aacute;xima.
	 * 
	 * @param fileName El nombre del archivo.
	 * @return El Intent listo para ser encolado.
	 */
	static Intent buildLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio291833_PlaylistManager.class
		);
		intent.putExtra(
				EXTRA_FILENAME,
				fileName
		);
		// Usar 0 para indicar que la lista no tiene edad m&aacute;xima.
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0l
		);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, empty, stale, missing or fails. In the cancelled
	 * case the status stays LOADING; an empty or failed load sets ERROR_LOADING, and that status
	 * is what the NOT_LOADED broadcast carries.
	 */
	private Playlist loadPlaylist(
			String fileName,
			long maxAgeMilliseconds
	)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
		{
			try
			{
				// Taken before load, so age is measured from the start of the load, not its end.
				long timeNow = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled())
				{
					return playlist;
				}
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: maxAge 86,400,000 and a timestamp two days old give age 172,800,000,
				// which is stale. A negative age, meaning a timestamp after timeNow, is also
				// treated as stale.
				long ageMilliseconds = timeNow - loader.timestamp;
				// Usar maxAgeMilliseconds = 0 para evitar que
				// se revise la antig&uuml;edad de la lista.
				if (
					0 < maxAgeMilliseconds
					&&
					(
						0 > ageMilliseconds
						||
						maxAgeMilliseconds < ageMilliseconds
					)
				) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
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
	
	/**
	 * Leer el estado actual de la clase almacenado en
	 * preferencias compartidas.
	 * 
	 * @param context El contexto.
	 * @return El &uacute;ltimo estado almacenado en las
	 *         {@link SharedPreferences preferencias compartidas}
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus probableStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			context.getSharedPreferences(
					PREFERENCES_NAME,
					Context.MODE_PRIVATE
			);
		if (null != sharedPreferences)
		{
			if (sharedPreferences.contains(KEY_STATUS))
			{
				String statusString =
					sharedPreferences.getString(
						KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()
					);
				probableStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return probableStatus;
	}
	
	public static String getPrefix()
	{
		return PLAYLIST_MANAGER_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty file name or playlist sets ERROR_SAVING and broadcasts an error without
	 * touching any file.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (null == playlist || null == fileName || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Establecer el estado actual de esta clase y guardarlo en
	 * preferencias compartidas.
	 * 
	 * @param newStatus El nuevo estado a guardar.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor)
			{
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Transmitir un error.
	 * 
	 * @param currentFileName El nombre del archivo para el cual
	 *            la carga, expansi&oacute;n, o guardado es interrumpido.
	 *            Es nulo si no se est&aacute;
	 *            trabajando con un archivo.
	 * @param currentPlaylistId El ID de la playlist cuya expansi&oacute;n
	 *            es interrumpida.
	 *            Es nulo si no se est&aacute;
	 *            trabajando con una playlist.
	 */
	private void broadcastError(
			String currentFileName,
			String currentPlaylistId )
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != currentFileName)
		{
			intent.putExtra(EXTRA_FILENAME, currentFileName);
		}
		if (null != currentPlaylistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Buscar el estado de la tarea actual de la clase.
	 * 
	 * @param context El contexto.
	 * @return <code>true</code> si, de acuerdo
	 *         con las &uacute;ltimas preferencias compartidas,
	 *         la tarea actual es una expansi&oacute;n.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Revisar el estado de la tarea actual de la clase.
	 * 
	 * @param context El contexto.
	 * @return <code>true</code> si, de acuerdo
	 *         con las &uacute;ltimas preferencias compartidas,
	 *         la tarea actual es una carga o expansi&oacute;n.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (
			status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING
		);
	}
	
	/***
	 * Revisar el estado de la tarea actual de la clase.
	 * 
	 * @param context El contexto.
	 * @return <code>true</code> si, de acuerdo
	 *         con las &uacute;ltimas preferencias compartidas,
	 *         la tarea actual es una salvada o expansi&oacute;n.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (
			status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING
		);
	}
	
	/**
	 * Obtener el LocalBroadcastManager.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancelar la carga o expansi&oacute;n en progreso.
	 */
	@Override
	public void onDestroy()
	{
		// No intentar parar una salvada en progreso.
		if (status != PlaylistStatus.SAVING && null != loader)
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (
			null != expander
			&&
			(expander.isRunning() || expander.isPending())
		) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Realizar la tarea indicada por el Intent.
	 * 
	 * @param intent Intent con el nombre de una Intent Action.
	 * @see #onStartCommand(Intent, int, int)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before validation, so observers see LOADING even for an intent that is about
				// to fail.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// buildLoadIntent always puts 0, which disables the age check. The one-day default
				// applies only to intents built without this extra.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS
				);
				if (null == fileName || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
							fileName,
							null
					);
					return;
				}
				final Playlist playlist =
					loadPlaylist(
						fileName,
						maxAgeMilliseconds
					);
				// Cancellation is checked after loadPlaylist returns and wins over any result. A
				// playlist already loaded is then neither broadcast nor made current.
				if (
						cancelled
						|| null != loader && loader.isCancelled()
						|| null != expander && expander.isCancelled()
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(
							fileName,
							null
					);
					return;
				}
				if (null != playlist)
				{
					if (null != playlist)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, so receivers calling
						// getCurrentPlaylist get this playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id
						);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND, or ERROR_LOADING, including when the file
				// was empty.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist is current when it runs. With none, it ends in
				// ERROR_EXPANDING with no file name or ID.
				final Playlist oldPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (null != oldPlaylist)
				{
					String oldPlaylistId = oldPlaylist.id;
					// Each resource extra must name a string-array resource. The default 0 names
					// none.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off here. A null name still lets saving
					// proceed, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(fileName) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false
						);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null,
							oldPlaylist.id
						);
						return;
					}
					else
					{
						if (null != oldPlaylist)
						{
							Resources resources = getResources();
							if (null != resources)
							{
								expander =
									new Playlist.PlaylistExpander(
										oldPlaylist.id,
										oldPlaylist.title
									);
								if (null != expander)
								{
									String[] files =
										resources.getStringArray(filesResId);
									String[] titles =
										resources.getStringArray(titlesResId);
									String[] descriptions =
										resources.getStringArray(
											descriptionsResId
										);
									String[] trackTypes =
										resources.getStringArray(
											trackTypesResId
										);
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.artwork = oldPlaylist.artwork;
									expander.genre = oldPlaylist.genre;
									expandedPlaylist =
										expander
											.expand(
												files,
												titles,
												descriptions,
												trackTypes
											)
											.build();
								}
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it built.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null,
							oldPlaylistId
						);
					}
					else
					{
						if (null != expandedPlaylist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the playlist as it was before expansion, not
							// expandedPlaylist.
							AudioService.onPlaylistExpanded(oldPlaylist);
							
							// Transmitir antes de guardar.
							if (null != expandedPlaylist)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers already see the
								// expanded playlist. Saving, if requested, comes after.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							if (saveAfterExpanding)
								savePlaylist( expandedPlaylist, fileName );
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(
								null,
								oldPlaylistId
							);
						}
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(
					null,
					null
				);
				return;
			}
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the playlist current at handling time, which an earlier LOAD or EXPAND may
				// have replaced.
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
				return;
			}
			
			if (ACTION_CANCEL.equals(action))
			{
				// La cancelaci&oacute;n se realiza en
				// onStartCommand(Intent, int, int).
			}
		}
	}
	
	/**
	 * Revisar el hilo de tareas de acuerdo con el Intent dado.
	 * 
	 * @param intent Si el Intent contiene nuestra Action de costumbre
	 *            para cancelaci&oacute;n, inmediatamente cancelar
	 *            cualquier carga o expansi&oacute;n en progreso.
	 *            Siempre, antes de retornar,
	 *            ejecuta el m&eacute;todo de la clase base.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This flag is never reset, so every later LOAD or EXPAND handled by this instance
				// ends as cancelled.
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				// The CANCEL intent is still passed to the base class and queued. onHandleIntent
				// then ignores it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
