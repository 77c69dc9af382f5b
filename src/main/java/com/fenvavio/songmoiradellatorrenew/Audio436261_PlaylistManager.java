package com.fenvavio.songmoiradellatorrenew;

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

/******************************************************************************************
 * Gestisce la lettura dal file e la scrittura su file delle playlist di brani audio.
 * Espande le tracce dei brani audio.
 */
public class Audio436261_PlaylistManager extends IntentService {
    //==================================================================================== Costanti
    //---- Intent actions ---------------------------------------------------------------- Actions
    public static final String ACTION_LOAD =
        getActionPrefix () + "action.LOAD";
    /**
     * Actions and broadcasts share the prefix returned by getActionPrefix. Extras use a different
     * prefix, so senders and receivers must use these constants rather than rebuilding the
     * strings.
     */
    public static final String ACTION_EXPAND =
        getActionPrefix () + "action.EXPAND";
    public static final String ACTION_SAVE =
        getActionPrefix () + "action.SAVE";
    public static final String ACTION_CANCEL =
        getActionPrefix () + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix () + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix () + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix () + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        getActionPrefix () + "broadcast.ERROR";

    // Tags per i valori degli extras
    public static final String EXTRA_PLAYLIST_ID =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.STATUS";
    @SuppressWarnings ("SpellCheckingInspection")
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    @SuppressWarnings ("SpellCheckingInspection")
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    @SuppressWarnings ("SpellCheckingInspection")
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.sampleartist.sampleartistapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //---- Constants --------------------------------------------------------------------------- Constants
    // Riferimento alla playlist corrente, valida in tutti i contesti
    private static Playlist lastPlaylist = null;
    /**
     * This is set in onCreate, which runs before any intent is delivered, so it is never null in
     * the handlers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread. volatile keeps those reads current.
     */
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /*====================================================================== Costruttori e metodi */
    //------------------------------------------------------------------------------- Costruttori
    // Costruttore
    @SuppressWarnings ("SameParameterValue")
    public Audio436261_PlaylistManager() {
        super("Audio436261_PlaylistManager");
    }

    // Imposta la playlist corrente
    static void setCurrentPlaylist(Playlist playlist) {
        Audio436261_PlaylistManager.lastPlaylist = playlist;
    }

    // Restituisce la playlist corrente
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    //=============================================================================== Utilities
    // Chiamato quando il servizio viene creato.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    // Chiamato quando il servizio deve cessare l'attività.
    @Override
    public void onDestroy() {
        // Se sta salvando il file, non lo interrompe
        if (status != PlaylistManagerStatus.SAVING) {
            // Se sta leggendo il file, abortisce la lettura
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // Aborts expansion operations
        if (expander != null) {
            if (expander.isExpanding() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Gestisce il comando di cancellazione inviato al servizio
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Verifica se il comando di cancellazione e' stato chiamato
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction ()))) {
            // IntentService runs intents one at a time on a worker thread. Cancel is therefore
            // handled here, on the main thread, so it reaches work already in progress instead of
            // waiting in the queue.
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf ();
        }

        // The cancel intent is still queued by super. It reaches onHandleIntent later, where it
        // does nothing.
        return super.onStartCommand (intent, flags, startId);
    }

    // Gestisce i comandi di lettura, espansione e salvataggio
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if ((filename != null) && !"".equals(filename)) {
                final Playlist playlist =
                    loadPlaylist(filename, maxAgeMillis);

                // A cancel that arrives during the load discards the result even if the file was
                // read completely.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (null != playlist) {
                        // Ritorna il risultato
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //noinspection AssignmentToStaticFieldFromInstanceMethod
                        lastPlaylist = playlist;// Passa l'identificatore della playlist in un extra.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // Ritorna il risultato
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);

            // This takes a single reading of the shared static field, so a concurrent
            // setCurrentPlaylist cannot change the playlist partway through the expansion.
            final Playlist currentPlaylist = lastPlaylist;
            // Senza playlist corrente non c'e' nulla da espandere
            if (currentPlaylist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist newPlaylist = null;
            final String playlistId = currentPlaylist.id;
            // Callers must supply all four resource ids. 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException on it.
            final int filesResId =
                intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename passes this test. savePlaylist then refuses it and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding =
                ((!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Espande la nuova traccia, ma solo se l'operazione non e' stata cancellata.

            String[] fileNames, titles, descriptions, trackTypes;
            Resources resources;

            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if ((resources = getResources()) != null) {
                // Ottiene le tracce da espandere e le
                // assegna all'espansore
                expander = new Playlist.PlaylistExpander(
                    currentPlaylist.id, currentPlaylist.title);
                if (expander != null) {
                    fileNames =
                        resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions =
                        resources.getStringArray(descriptionsResId);
                    trackTypes =
                        resources.getStringArray(trackTypesResId);
                    expander.activityClassName = currentPlaylist.activityClassName;
                    newPlaylist =
                        expander.addTracks(
                            fileNames, titles, descriptions, trackTypes).build();
                }
            }

            // A cancel during expand takes precedence over any playlist it produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                if (newPlaylist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // Aggiorna la playlist nella mappa delle playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // Ritorna il risultato
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //noinspection AssignmentToStaticFieldFromInstanceMethod
                        lastPlaylist = newPlaylist;// Passa l'identificatore della playlist in un extra.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs inside the same intent, so the status moves from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // lastPlaylist may be null here, for example if nothing has been loaded in this
            // process. savePlaylist then reports ERROR_SAVING.
            savePlaylist(
                lastPlaylist,
                intent.getStringExtra (EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // La cancellazione e' gestita in onStartCommand
        }
    }

    // Legge la playlist dal file.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist newPlaylist = null;
        long systemTime;
        long ageMillis;

        // Carica la playlist
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {
                // Acquisisce il tempo prima di caricare.
                systemTime = java.lang.System.currentTimeMillis();
                // Carica playlist dal file.
                playlistStore.read(this, filename);

                // La lettura puo' essere stata cancellata o non riuscita.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    newPlaylist = null; // Nessuna playlist
                    if (playlistStore.hasFailed())
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                else {
                    // Calcola l'eta' della playlist letta.
                    ageMillis = systemTime - playlistStore.timestampMillis;
                    // Se richiesto, verifica la recenza.
                    if ((maxAgeMillis <= 0L || ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        // Costruisce la playlist.
                        newPlaylist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // Aggiunge o aggiorna la playlist nella mappa
                        // delle playlist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else
                        setStatus(PlaylistManagerStatus.STALE);
                }
            }
            catch (FileNotFoundException ignored) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    // Salva la playlist nel file
    private void savePlaylist(Playlist savedPlaylist, String filename) {
        // A null playlist, or a null or empty filename, skips to the error report at the end.
        if ((savedPlaylist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing playlistStore lets onDestroy see this writer while the status is SAVING
            // and leave it alone.
            playlistStore =
                new Playlist.PlaylistLoader(savedPlaylist);
            if (playlistStore == null) {
                return;
            }
            try {
                // Scrive la playlist nel file.
                playlistStore.write(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the error report below to the failure paths only.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Impone un nuovo stato
    private void setStatus(PlaylistManagerStatus newStatus) {
        // The status is also persisted so other components can read it through getStatus. commit
        // writes synchronously, so the value is on disk before the next step. The preferences name
        // must match the one in getStatus.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
            "com.songartist.songartistnew.Audio436261.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    // Restituisce lo stato del servizio salvato nelle preferenze
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = context.
            getSharedPreferences("com.songartist.songartistnew.Audio436261.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is no longer a
                // PlaylistManagerStatus constant, for example after an enum value is renamed.
                status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    // Verifica lo stato di espansione da parte di altri threads.
    // Puo' essere usato da altre parti del modulo Audio436261 per evitare di avviare
    // lavori concorrenti.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        // The status comes from the persisted preferences, so it can still read EXPANDING after
        // the service has stopped without reaching a final state.
        return (status == PlaylistManagerStatus.EXPANDING);
    }

    @SuppressWarnings("unused")
    // Verifica lo stato di espansione o di lettura da parte di altri threads.
    // Puo' essere usato da altre parti del modulo Audio436261 per evitare di avviare
    // lavori concorrenti.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }
    @SuppressWarnings("unused")
    // Verifica lo stato di espansione o di salvataggio da parte di altri threads.
    // Puo' essere usato da altre parti del modulo Audio436261 per evitare di avviare
    // lavori concorrenti.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    // Crea l'intent usato per invocare il gestore della
    // playlist e caricare la playlist.
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD,
            null, context, Audio436261_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the freshness check, so any playlist that is found is loaded whatever its
        // age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    // Invia un messaggio di errore al ricevitore di intents.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set the error status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Prefisso comune delle actions del servizio
    public static String getActionPrefix() {
        return "com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.";
    }
}
