package com.landeza.videodownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.apperhand.device.android.AndroidSDKProvider;
import com.startapp.android.publish.HtmlAd;
import com.startapp.android.publish.model.AdPreferences;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class VideoDownloader extends ListActivity implements AbsListView.OnScrollListener {

	/** Strings utilisés dans l'application (modifier version de l'appli ICI) */
	String AppName = "Droid Youtube Downloader";
	String AppVersion = "V4.7";

	/** Différents types de menus */
	/** ====================================== */
	// menu de base
	private static final int IDM_ABOUT = Menu.FIRST;
	private static final int IDM_HOME = Menu.FIRST + 1;
	private static final int IDM_CANCEL = Menu.FIRST + 2;
	private static final int IDM_SETTINGS = Menu.FIRST + 3;
	private static final int IDM_CLOSE = Menu.FIRST + 4;

	/** ====================================== */
	/**
	 * liste des différents types de dialogue
	 */
	private static final int DIALOG_PROGRESS = 4;
	private static final int DIALOG_YES_NO_MESSAGE = 5;
	private static final int DIALOG_INFO = 6;
	/**
	 * Diverses variables utilisées au sein de l'application
	 */
	/** ====================================== */
	// The string we are searching
	static String strWhat;
	private static ProgressDialog mProgressDialog;
	private final boolean FULLVERSION = true;
	/**
	 * Membres pour la recherche Contient toutes les vidéos trouvées suite à
	 * une recherche
	 */
	private ArrayList<VideoUint> m_VideoFound = null;
	/**
	 * Contient toutes les vidéos en cours de téléchargement Se rempli au fur
	 * et à mesure
	 */
	private static ArrayList<VideoUint> m_VideoDownload = null;
	/**
	 * Paths are built by plain concatenation, base + subfolder + file name. The base ends with
	 * "/", so each subfolder has to keep its trailing "/". That includes values read from
	 * config.dat, which replace these static fields as they stand.
	 */
	public static String directoryBase = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static String directoryMusic = "Music/";
	public static String directoryVideo = "Video/";
	public static String directoryApp = "DroidYoutubeDownloader/";
	private OrderAdapter m_adapter;
	private DownloadsAdapter m_adapterDownload;
	static Context mContext;
	static searcher mySearch;

	/** êtes vous en recherche? */
	static boolean searching = false;

	private boolean blockRoutine = false;

	/**
	 * Les onglets
	 */
	TabHost tabs;

	TextView leftText;
	TextView rightText;

	/** Ou êtes vous dans la pagination? */
	static int mPage = 1;
	
	private Handler mProgressHandler;
	
	private boolean pubDisplayed = false;



	/**
	 * Called every 2 s on the main thread by mUpdateRefresh. It starts at most one waiting item
	 * (status 0) per call, in list order, and only while fewer than 2 items are at status 1. For
	 * example, with one item downloading and three waiting, this call starts the first waiting
	 * item and the break stops the scan. blockRoutine keeps the body from running again while a
	 * call is still inside it.
	 */
	private void updateResultsInUi() {
						
		int u = 0;
		int nombreDownload = 0;
		
		if (blockRoutine)
			return;
		
		blockRoutine = true;
		m_adapterDownload.notifyDataSetChanged();

		// Y a t il des downloads en cours?
		for (u = 0; u < m_adapterDownload.getCount(); u++) {
			if (m_adapterDownload.getItem(u).StatusDownload == 1) {
				nombreDownload++;
			}
		}

		// On lance le thread de téléchargement si le nombre de téléchargement
		// maximum n'est pas atteint
		if (nombreDownload < 2)
			for (u = 0; u < m_adapterDownload.getCount(); u++) {
				if (m_adapterDownload.getItem(u).StatusDownload == 0) {
					// Remplacer le dossier de téléchargement;
					if (m_adapterDownload.getItem(u).actionType == VideoUint.actionTypeAudioAAC) {
						m_adapterDownload.getItem(u).downloadAudio(
								directoryBase + directoryMusic, "AAC");
					} else if (m_adapterDownload.getItem(u).actionType == VideoUint.actionTypeAudioMp3) {
						m_adapterDownload.getItem(u).downloadAudio(
								directoryBase + directoryMusic, "MP3");
					} else if (m_adapterDownload.getItem(u).actionType == VideoUint.actionTypeVideo) {
						m_adapterDownload.getItem(u).downloadMovie(
								directoryBase + directoryVideo);
					}
					break;
				}
			}
		
		blockRoutine = false;
		
	}

	/**
	 * lancement du Handler qui va lancer l'update du display
	 */
	final Handler mHandlerRefresh = new Handler();
	final Runnable mUpdateRefresh = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/** Cleared by onDestroy, which ends this instance's refresh loop */
	private volatile boolean mRefreshing = true;

	/**
	 * Starts a background loop that posts mUpdateRefresh every 2000 ms until onDestroy. An
	 * interrupt is only logged and the loop goes on.
	 */
	private void refreshThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (mRefreshing) {
					try {
						mHandlerRefresh.post(mUpdateRefresh);
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory;
		View textEntryView;
		TextView myText;

		switch (id) {
		case DIALOG_PROGRESS:
			/** dialog Progress des recherches */
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.info);
			mProgressDialog.setTitle(getString(R.string.searchingTitle));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("");
			mProgressDialog.setButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Vous annulez la recherche en cours
							mySearch.Cancel();
						}
					});
			dialog = mProgressDialog;
			break;
		case DIALOG_YES_NO_MESSAGE:
			/** Etes vous sûr que vous voulez quitter */
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.info)
					.setTitle(getString(R.string.close))
					.setMessage(getString(R.string.currentDownloading))
					.setPositiveButton(getString(R.string.cancelDownloads),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked OK so do some stuff */
									for (int y = 0; y < m_VideoDownload.size(); y++) {
										m_VideoDownload.get(y)
												.cancelDownload();
									}
									mCloseConfirmed = true;
									launchfin();
								}
							})
					.setNegativeButton(getString(R.string.back),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel so do some stuff */
									mCloseConfirmed = false;
								}
							}).create();
			break;
			/** Etes vous sûr que vous voulez quitter */

		case DIALOG_INFO:
			/** Les disclaimer start up */
			factory = LayoutInflater.from(this);
			textEntryView = factory.inflate(R.layout.dialog, null);
			myText = (TextView) textEntryView
					.findViewById(R.id.txtDescriptionDiag);
			myText.setText(getString(R.string.disclaimer1)
					+ getString(R.string.disclaimer2));
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.info)
					.setTitle(getString(R.string.disclaimer))
					.setView(textEntryView)
					.setPositiveButton(getString(R.string.accept),
							new DialogInterface.OnClickListener() {
								// Creates an empty config.dat. Its existence is what onCreate
								// checks to skip the disclaimer and the setup request. Any
								// exception is swallowed, so if the file cannot be created, the
								// disclaimer shows again on the next start.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// je vais créer le fichier

									BufferedOutputStream file;
									try {
										file = new BufferedOutputStream(
												new FileOutputStream(
														directoryBase
																+ directoryApp
																+ "config.dat"));
										file.close();
									} catch (Exception e) {
									}

								}
							})
					.setNegativeButton(getString(R.string.decline),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel so do some stuff */
									finish();
								}
							}).create();
			break;
			/** Les disclaimer start up */

		default:
			break;
		}

		return dialog;
	}

	boolean mCloseConfirmed = false;

	/** tente de fermer proprement le soft */
	public void launchfin() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		
		
		// ===================================
		// ajout des menus de base

		menu.add(Menu.NONE, IDM_CLOSE, Menu.NONE, getString(R.string.exit))
				.setIcon(R.drawable.exit);
		menu.add(Menu.NONE, IDM_CANCEL, Menu.NONE,
				getString(R.string.cancelDownloads)).setIcon(R.drawable.cancel32);
		menu.add(Menu.NONE, IDM_SETTINGS, Menu.NONE,
				getString(R.string.settings)).setIcon(R.drawable.settings);
		menu.add(Menu.NONE, IDM_HOME, Menu.NONE, getString(R.string.home))
		.setIcon(R.drawable.home);
		menu.add(Menu.NONE, IDM_ABOUT, Menu.NONE, getString(R.string.about))
				.setIcon(R.drawable.info);

		// ================================================

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = false;

		switch (item.getItemId()) {

		case IDM_ABOUT:
			// Le menuAbout
			Intent i = new Intent(this, aboutcls.class);
			startActivity(i);
			itemSelected = true;
			break;
		case IDM_HOME:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.videoapp.example")));
			itemSelected = true;
			break;
		// Cancels every download but leaves the items in the list, where they can be restarted or
		// removed.
		case IDM_CANCEL:
			for (int y = 0; y < m_VideoDownload.size(); y++) {
				m_VideoDownload.get(y)
						.cancelDownload();
			}
			itemSelected = true;			
			break;
		case IDM_SETTINGS:
			Intent i2 = new Intent(this, folders.class);
			startActivity(i2);
			itemSelected = true;
			break;
		case IDM_CLOSE:
			finish();
			itemSelected = true;
			break;
		}

		return (itemSelected);
	}

	/** Teste le bon montage/survie de la carte SDCARD */
	public static Boolean testerSDCard() {
		Boolean isSDCardOk = false;

		String auxSDCardStatus = Environment.getExternalStorageState();

		if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED)) {
			// Accès en lecture et écriture
			isSDCardOk = true;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			// Accès limité à la lecture
			isSDCardOk = true;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_NOFS)) {
			// Pas de système de fichiers
			isSDCardOk = false;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_REMOVED)) {
			// MediaCard non présent
			isSDCardOk = false;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_SHARED)) {
			// carte MediaCard utilisée en tant que périphérique de stockage de
			// masse
			isSDCardOk = false;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTABLE)) {
			// la MediaCard ne peut pas être montée
			isSDCardOk = false;
		} else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTED)) {
			// la MediaCard n'est pas montée
			isSDCardOk = false;
		} else {
			isSDCardOk = true;
		}
		return isSDCardOk;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Pub init		
		AndroidSDKProvider.initSDK(this, false);
		AdPreferences adPreferences = new AdPreferences("YOUR_DEVELOPER_ID","YOUR_APP_ID","INAPP_EXIT");
		htmlAd = new HtmlAd(this);
		htmlAd.load(adPreferences, null);

		try {
			String line;
			BufferedReader inputStream = new BufferedReader(new FileReader(
					directoryBase + directoryApp + "config.dat"));

			if ((line = inputStream.readLine()) != null) {
				if (line.length() > 1)
					directoryVideo = line;
			}
			if ((line = inputStream.readLine()) != null) {
				if (line.length() > 1)
					directoryMusic = line;
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// on teste si le fichier des préférences existe et quelles sont les
		// préférences s'il existent
		if (utils.checkmyFile(directoryBase + directoryApp + "config.dat") == 0)
			showDialog(DIALOG_INFO);

		// The setup request is sent only when the SD card is usable and config.dat does not exist
		// yet.
		if (testerSDCard()) {
			try {
				if (utils.checkmyFile(directoryBase + directoryApp
						+ "config.dat") == 0) {
					utils.getSourceURL("http://www.videoapp.example/setup.php?soft=droidYoutubeDownloader");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, getString(R.string.sdMountedMsg),
					Toast.LENGTH_LONG).show();
		}

		/**
		 * On teste le bon montage de la partition sur la SDCard
		 */
		int retour = utils.checkmyDirectory(directoryBase + directoryVideo);

		if (retour < 0) {
			Toast.makeText(
					this,
					getString(R.string.failAccessDir) + directoryBase
							+ directoryVideo + "\n"
							+ getString(R.string.cantStartMsg),
					Toast.LENGTH_LONG).show();
			finish();
		}

		if (utils.checkmyDirectory(directoryBase + directoryMusic) < 0) {
			Toast.makeText(
					this,
					getString(R.string.failAccessDir) + directoryBase
							+ directoryMusic + "\n"
							+ getString(R.string.cantStartMsg),
					Toast.LENGTH_LONG).show();
			finish();
		}
		
		if (utils.checkmyDirectory(directoryBase + directoryApp) < 0) {
			Toast.makeText(
					this,
					getString(R.string.failAccessDir) + directoryBase
							+ directoryApp + "\n"
							+ getString(R.string.cantStartMsg),
					Toast.LENGTH_LONG).show();
			finish();
		}

		mContext = this;

		// Handler de la progress Bar
		SetDialogProgressHandler();

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.tabhost_container);

		setProgressBarIndeterminateVisibility(false);

		tabs = (TabHost) findViewById(R.id.tabhost);
		tabs.setup();

		TabHost.TabSpec one = tabs.newTabSpec("Find Video"); // tabspec onglet n
																// 1, identifié
																// par
																// "Find Video"
		one.setContent(R.id.tab1content); // le contenu comprend l'item de mise
											// en page tab1content
		one.setIndicator(getString(R.string.findVideos),
				getResources().getDrawable(R.drawable.find32)); // le titre et
																// l'icône de
																// l'onglet
		tabs.addTab(one); // on indique que l'on ajoute cet onglet à la liste

		TabHost.TabSpec two = tabs.newTabSpec("Results"); // tabspec onglet n 2,
															// identifié par
															// "Results"
		two.setContent(R.id.tab2content); // le contenu comprend l'item de mise
											// en page tab2content
		two.setIndicator(getString(R.string.results),
				getResources().getDrawable(R.drawable.video32)); // le titre et
																	// l'icône de
																	// l'onglet
		tabs.addTab(two); // on indique que l'on ajoute cet onglet à la liste

		TabHost.TabSpec three = tabs.newTabSpec("Downloads"); // tabspec onglet
																// n 3,
																// identifié
																// par
																// "Downloads"
		three.setContent(R.id.tab3content); // le contenu comprend l'item de
											// mise en page tab3content
		three.setIndicator(getString(R.string.downloads),
				getResources().getDrawable(R.drawable.download)); // le titre et
																	// l'icône de
																	// l'onglet
		tabs.addTab(three); // on indique que l'on ajoute cet onglet à la liste

		// Zone la liste des vidéos
		m_VideoFound = new ArrayList<VideoUint>();

		// The download list and the searcher are static and created only once, so they survive
		// activity recreation within the same process. Downloads listed by an earlier instance are
		// still there.
		if (m_VideoDownload == null)
			m_VideoDownload = new ArrayList<VideoUint>();

		if (mySearch == null)
			mySearch = new searcher();

		myCheckYoutube = (CheckBox) findViewById(R.id.chkYoutube);
		myCheckDaily = (CheckBox) findViewById(R.id.chkDaily);

		myCheckYoutube.setChecked(true);

		this.m_adapter = new OrderAdapter(this,
				R.layout.row, m_VideoFound);
		setListAdapter(this.m_adapter);
		this.getListView().setOnScrollListener(this);

		this.m_adapterDownload = new DownloadsAdapter(this,
				R.layout.rowdownload, m_VideoDownload);

		ListView myDownloads = (ListView) findViewById(R.id.android_myviewdownload);
		myDownloads.setAdapter(m_adapterDownload);
		myDownloads.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView adapter, View view, int position,
					long id) {

				final VideoUint o1 = (VideoUint) adapter.getAdapter().getItem(
						position);

				// Each status has its own menu array, and the case indexes below follow the order
				// of that array.
				if (o1.StatusDownload == 4) // download Annulé
				{
					new AlertDialog.Builder(VideoDownloader.this)
							.setTitle(getString(R.string.chooseAction))
							.setItems(R.array.actionListCancelled,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											/* User clicked so do some stuff */
											int u;
											int nombreDownload = 0;

											switch (which) {
											case 0: // supprimer
												o1.cancelDownload();
												m_adapterDownload.remove(o1);
												break;
											case 1: // download Video
												// These choices cancel the item and start it again
												// at once, not through the waiting queue, so the
												// two-download limit in updateResultsInUi is not
												// applied here.
												o1.cancelDownload();
												// Compte les téléchargements
												// en cours
												for (u = 0; u < m_adapterDownload
														.getCount(); u++) {
													if (m_adapterDownload
															.getItem(u).StatusDownload <= 1) {
														nombreDownload++;
													}
												}
												o1.downloadMovie(directoryBase
														+ directoryVideo);
												break;
											case 2: // Download Audio MP3
												o1.cancelDownload();
												// Compte les téléchargements
												// en cours
												for (u = 0; u < m_adapterDownload
														.getCount(); u++) {
													if (m_adapterDownload
															.getItem(u).StatusDownload <= 1) {
														nombreDownload++;
													}
												}
												o1.downloadAudio(directoryBase
														+ directoryMusic, "MP3");
												break;
											case 3: // Download Audio AAC
												o1.cancelDownload();
												// Compte les téléchargements
												// en cours
												for (u = 0; u < m_adapterDownload
														.getCount(); u++) {
													if (m_adapterDownload
															.getItem(u).StatusDownload <= 1) {
														nombreDownload++;
													}
												}
												o1.downloadAudio(directoryBase
														+ directoryMusic, "AAC");
												break;
											}
										}
									}).create().show();
				} else if (o1.StatusDownload == 1) // Download en cours
				{
					new AlertDialog.Builder(VideoDownloader.this)
							.setTitle(getString(R.string.chooseAction))
							.setItems(R.array.actionListDownloading,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											/* User clicked so do some stuff */
											switch (which) {
											case 0: // cancel
												o1.cancelDownload();
												break;
											case 1: // Supprimer
												o1.cancelDownload();
												m_adapterDownload.remove(o1);
												break;
											}
										}
									}).create().show();
				} else if (o1.StatusDownload == 2) // Download terminé
				{
					new AlertDialog.Builder(VideoDownloader.this)
							.setTitle(getString(R.string.chooseAction))
							.setItems(R.array.actionListDownloaded,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											/* User clicked so do some stuff */
											switch (which) {
											case 0: // player interne
												Intent i = new Intent(
														VideoDownloader.this,
														playerstatic.class);
												i.putExtra(
														"com.landeza.videodownloader.VideoUint",
														o1);
												// An empty "urltoview" extra is sent along with the
												// finished item.
												i.putExtra("urltoview", "");
												startActivity(i);
												break;
											case 1: // supprimer
												m_adapterDownload.remove(o1);
												break;
											case 2: // Informations de l'écran
												Toast.makeText(
														VideoDownloader.this,
														getString(R.string.fileDownloaded)
																+ " \n"
																+ o1.myFileOutput,
														Toast.LENGTH_LONG)
														.show();
												break;
											}
										}
									}).create().show();
				} else if (o1.StatusDownload == 3) // Une erreur necessitant une
													// nouvelle connection est
													// survenue (ex: pause)
				{
					new AlertDialog.Builder(VideoDownloader.this)
							.setTitle(getString(R.string.chooseAction))
							.setItems(R.array.actionListError,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											/* User clicked so do some stuff */
											switch (which) {
											case 0: // Tenter redémarrage
																																						
												// A retry restarts an MP3 item as a fresh download.
												// Any other audio item, and any video item, resumes
												// after the pause.
												if (o1.mAudioMode) {
													if ("MP3".equals(o1.mAudioType)) {
														o1.downloadAudio(
																directoryBase
																		+ directoryMusic,
																"MP3");
													} else {
														o1.restartafterPauseAudio();
													}
												} else {
													o1.restartafterPauseVideo();
												}

												break;
											case 1: // Supprimer
												m_adapterDownload.remove(o1);
												break;
											case 2: // Download la vidéo
												o1.downloadMovie(directoryBase
														+ directoryVideo);
												break;
											case 3: // Download le mp3
												o1.downloadAudio(directoryBase
														+ directoryMusic, "MP3");
												break;
											}
										}
									}).create().show();
				}
			}
		});

		refreshThread();

		Button find = (Button) findViewById(R.id.findBtn);
		find.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A new search resets paging to page 1, clears the results, the ad counters and
				// the pending and cached thumbnails before the query is checked.
				searching = false;
				// clear the actual search
				mySearch.Clear();
				
				// clear the images
				ImageLoader.getInstance().clearQueue();
				ImageLoader.getInstance().clearCache();

				m_VideoFound.clear();
				m_adapter.clear();
				pubDisplayed = false;
				cptPub = 0;
				mPage = 1;
				m_VideoFound = new ArrayList<VideoUint>();
				getListView().destroyDrawingCache();
				getListView().setDrawingCacheEnabled(false);

				EditText whatToFind = (EditText) findViewById(R.id.editFind);
				strWhat = whatToFind.getText().toString();

				boolean canContinue = true;

				// An empty query or no selected site shows a toast and skips the search, but the
				// lists cleared above stay empty.
				if (strWhat.length() == 0) {
					Toast.makeText(
							VideoDownloader.this,
							getString(R.string.noQueryStr) + "\n"
									+ getString(R.string.unableToFind),
							Toast.LENGTH_LONG).show();
					canContinue = false;
				}

				if (!(myCheckYoutube.isChecked()) & !(myCheckDaily.isChecked())) {
					Toast.makeText(
							VideoDownloader.this,
							getString(R.string.noSiteSelected) + "\n",
							Toast.LENGTH_LONG).show();
					canContinue = false;

				}

				if (canContinue) {
					// Lancer la recherche...
					showDialog(DIALOG_PROGRESS);
					
					// le héros met le progress à zero
					mProgressDialog.setProgress(0);
					
				    // Démarrer la mise à jour de la progress bar
				    mProgressHandler.sendEmptyMessage(0);
					m_VideoFound.clear();
					m_adapter.clear();

					mySearch.Cancel();
					mySearch.Clear();
					
					// finished is cleared before the launch so that neither the progress handler
					// nor getNextPage sees the flag from the previous search.
					mySearch.finished=false;
					mySearch.textToFind = strWhat;
					mySearch.youTubeSearch = myCheckYoutube.isChecked();
					mySearch.dailySearch = myCheckDaily.isChecked();
					mySearch.Launchresearch(1);

				}
			}
		});
	}

	/**
	 * A download counts as pending at status 0 (waiting) or 1 (downloading). If any is pending,
	 * the confirm dialog is shown instead of closing. Its positive button cancels every item and
	 * comes back here through launchfin, so the activity closes only once no item is at status 0
	 * or 1. onBackPressed and the exit menu also pass through this check.
	 */
	@Override
	public void finish() {
		mCloseConfirmed = false;

		int u;
		int nombreDownload = 0;

		if (m_adapterDownload != null) {
			for (u = 0; u < m_adapterDownload.getCount(); u++) {
				if (m_adapterDownload.getItem(u).StatusDownload <= 1) {
					nombreDownload++;
				}
			}
		}

		if (nombreDownload > 0)
			showDialog(DIALOG_YES_NO_MESSAGE);
		else {
			if (m_adapterDownload != null) {
				m_adapterDownload.clear();
			}
			super.finish();
		}
	}

	@Override
	public boolean isFinishing() {
		return (super.isFinishing());
	}

	@Override
	protected void onDestroy() {
		mRefreshing = false;
		super.onDestroy();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Each download item is saved under "object0" to "object<n-1>", with the count under
	 * "nbobject". onRestoreInstanceState reads back exactly these keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (m_adapterDownload != null) {
			outState.putInt("nbobject", m_adapterDownload.getCount());
			for (int u = 0; u < m_adapterDownload.getCount(); u++) {
				outState.putSerializable("object" + u,
						m_adapterDownload.getItem(u));
			}
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// After a recreation in the same process the static list still holds these downloads
		int valMax = m_adapterDownload.isEmpty() ? state.getInt("nbobject") : 0;
		VideoUint ounit;

		for (int u = 0; u < valMax; u++) {
			ounit = (VideoUint) state.getSerializable("object" + u);
			m_adapterDownload.add(ounit);

			// Si on avait stoppe un download

			if ((ounit.StatusDownload == 1) && (!ounit.mAudioMode)) {
				ounit.restartafterPauseVideo();
			}

			if ((ounit.StatusDownload == 1) && (ounit.mAudioMode)) {
				ounit.restartafterPauseAudio();
			}

		}

		super.onRestoreInstanceState(state);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	/**
	 * Load the next page of results
	 */

	private void getNextPage() {
		// On lance le thread correspondant
		if (mySearch.finished) {
			// Cleared here, so that another scroll event can't start the same page again
			mySearch.finished = false;

			// On passe à la page suivante
			mPage++;

			// On tourne le cercle en haut à droite
			setProgressBarIndeterminateVisibility(true);

			// On lance le prochain
			Thread t = new Thread() {

				public void run() {

					mySearch.textToFind = strWhat;
					mySearch.youTubeSearch = myCheckYoutube.isChecked();
					mySearch.dailySearch = myCheckDaily.isChecked();
					mySearch.Launchresearch(mPage);
					
					while(!mySearch.finished)
					{
						try {
							Thread.sleep(100);
							mHandler.sendEmptyMessageDelayed(0, 100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					mHandler.post(mUpdateResults);
				}

			};
			t.start();
		}
	}

	private void SetDialogProgressHandler() {
		/**
		 * et la progress dialog associé handler
		 */
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (mySearch.finished) {
					mProgressDialog.setMessage(getString(R.string.finished));
					mProgressDialog.dismiss();
					setProgressBarIndeterminateVisibility(false);
					if (!mySearch.mCancel) {
						getOrders();
						tabs.setCurrentTab(1);
					}
				} else {
					switch (mySearch.mStatus) {
					case 1:
						// search on youtube
						mProgressDialog.setMessage(getString(R.string.searchingQuote)
								+ strWhat + getString(R.string.searchingQuoteEnd) + getString(R.string.on) + getString(R.string.youtube));					
						break;
					case 2:
						// search on google
						mProgressDialog.setMessage(getString(R.string.searchingQuote)
								+ strWhat + getString(R.string.searchingQuoteEnd) + getString(R.string.on) + getString(R.string.google));					
						break;
					case 3:
						// search on dailymotion
						mProgressDialog.setMessage(getString(R.string.searchingQuote)
								+ strWhat + getString(R.string.searchingQuoteEnd) + getString(R.string.on) + getString(R.string.dailymotion));					
						break;
					case 4:
						// search on metacafe
						mProgressDialog.setMessage(getString(R.string.searchingQuote)
								+ strWhat + getString(R.string.searchingQuoteEnd) + getString(R.string.on) + getString(R.string.metacafe));					
						break;
					}
					mProgressHandler.sendEmptyMessageDelayed(0, 100);
				}
			}
		};
	}

	/**
	 * Adds the newly found videos to the results list
	 */	
	private void getOrders() {
		try {
			m_VideoFound = mySearch.retriveListe();

			setProgressBarIndeterminateVisibility(false);

			 // retriveListe returns the accumulated results of every page so far, so only the
			 // entries past the adapter's current count are new. For example, with 20 shown and 35
			 // returned, entries 20 to 34 are appended.
			 for (int i = m_adapter.getCount(); i < m_VideoFound.size(); i++) {
				 nbVideosLoaded++;
				 System.out.println("NB VIDEOS TOTAL === "+nbVideosLoaded);
				 m_adapter.add(m_VideoFound.get(i));
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			getOrders();
		}
	};

	/**
	 * Métohdes qui gèrent le scrollage
	 */

	// load some more results with paging...
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// On appelle la methode seulement si on affiche au moins un element de
		// la liste
		if ((visibleItemCount < totalItemCount) & (totalItemCount > 0)) {
			// si le premier item affiché + le nombre d'items affichés (ou
			// encore le dernier) = nombre d'items,
			// alors c'est qu'on est tout en bas de la liste ;)
			
			
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				// The page cap drops by one for each enabled source. YouTube alone gives MaxPage
				// 5, so pages 2 to 5 load after page 1. YouTube and Dailymotion together give 4,
				// so pages 2 to 4 load.
				int MaxPage = 6;
				try {

					if (mySearch.youTubeSearch)
						MaxPage--;
					if (mySearch.dailySearch)
						MaxPage--;
					if (mySearch.googleSearch)
						MaxPage--;
					if (mySearch.metacafeSearch)
						MaxPage--;

					if (mPage < MaxPage) {
						getNextPage();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mySearch.finished) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	// Et l'implémentation OnScroll ne nous intéresse pas, mais il nous faut
	// l'implémenter
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/** ===================================== */

	CheckBox myCheckYoutube;
	CheckBox myCheckDaily;

	/**
	 * Result menu: 0 opens the player, 1 opens the info screen, 2, 3 and 4 queue a video, MP3 or
	 * AAC download. A queued item gets status 0 and an actionType, and updateResultsInUi starts it
	 * later.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			final VideoUint o1 = (VideoUint) l.getAdapter().getItem(position);
			
			final Dialog dialog = new AlertDialog.Builder(VideoDownloader.this)
			.setTitle(getString(R.string.chooseAction))
			.setItems(R.array.actionList,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							/* User clicked so do some stuff */
							int u;
							int nombreDownload = 0;
							if (which == 0) {
								
								Intent i = new Intent(VideoDownloader.this,
										player.class);
								i.putExtra(
										"com.landeza.videodownloader.VideoUint",
										o1);
								startActivity(i);
							} else if (which == 1) {
								Intent i = new Intent(VideoDownloader.this,
										infosvideos.class);
								i.putExtra(
										"com.landeza.videodownloader.VideoUint",
										o1);
								startActivity(i);
							}
							else if (which == 2) 
							{
								boolean alreadyListed = false;

								// download Video

								// Verifier qu'elle n'est pas deja dans la liste
								// des downloads
								for (u = 0; u < m_adapterDownload
										.getCount(); u++) {
									if (m_adapterDownload
											.getItem(u).StatusDownload <= 1) {
										nombreDownload++;
									}
									if (m_adapterDownload
											.getItem(u).getUrl().equals(o1
											.getUrl())) {
										alreadyListed = true;
									}
								}

								// An item whose URL matched an entry already in the download list
								// is not added again.
								if (!alreadyListed) {
									o1.StatusDownload = 0;
									m_adapterDownload.add(o1);
									o1.actionType = VideoUint.actionTypeVideo;
									
								}
							} else if (which == 3) {
								boolean alreadyListed = false;
								// download Audio MP3

								// Verifier qu'elle n'est pas deja dans la liste
								// des downloads
								for (u = 0; u < m_adapterDownload
										.getCount(); u++) {
									if (m_adapterDownload
											.getItem(u).StatusDownload <= 1) {
										nombreDownload++;
									}
									if (m_adapterDownload
											.getItem(u).getUrl().equals(o1
											.getUrl())) {
										alreadyListed = true;
									}
								}

								if (!alreadyListed) {
									o1.StatusDownload = 0;
									m_adapterDownload.add(o1);

									o1.actionType = VideoUint.actionTypeAudioMp3;
								}
							}

							else if (which == 4) {
								boolean alreadyListed = false;
								// download Audio AAC
								// Verifier qu'elle n'est pas deja dans la liste
								// des downloads
								for (u = 0; u < m_adapterDownload
										.getCount(); u++) {
									if (m_adapterDownload
											.getItem(u).StatusDownload <= 1) {
										nombreDownload++;
									}
									if (m_adapterDownload
											.getItem(u).getUrl().equals(o1
											.getUrl())) {
										alreadyListed = true;
									}
								}

								if (!alreadyListed) {
									o1.StatusDownload = 0;
									m_adapterDownload.add(o1);

									// ici il va falloir l'ajouter au tableau des
									// downloads AAC
									o1.actionType = VideoUint.actionTypeAudioAAC;
								}
							}
						}
					}).create();
											
			dialog.show();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private class DownloadsAdapter extends ArrayAdapter<VideoUint> {

		private ArrayList<VideoUint> items;

		public DownloadsAdapter(Context context, int textViewResourceId,
				ArrayList<VideoUint> items) {
			super(context, textViewResourceId, items);
			try {
				this.items = items;
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row, null);
				}

				VideoUint o = items.get(position);
				if (o != null) {
					ImageView myIcon = (ImageView) v.findViewById(R.id.icon);
					ImageLoader.getInstance().load(myIcon,o.getThumbs(),true); 

					TextView tt = (TextView) v.findViewById(R.id.toptext);
					TextView bt = (TextView) v.findViewById(R.id.bottomtext);
					if (tt != null) {
						tt.setText(o.getTitle());
					}

					// Status codes: 0 waiting, 1 downloading, 2 finished, 3 error needing a new
					// connection, 4 cancelled. Only the colour of the progress text differs
					// between them.
					switch (o.StatusDownload) {
					case 0: // en attente de téléchargement
						if (bt != null) {
							bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">"+getString(R.string.progress)+"</font><font color=\"#FFFFFF\">"+getString(R.string.waiting)+"</font>"));
						}
						break;
					case 1: // en cours de téléchargement
						if (bt != null) {
							bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">"+getString(R.string.progress)+"</font><font color=\"#FFC000\">"
									+ o.Progression + "</font>"));
						}
						break;
					case 2: // terminé
						if (bt != null) {
							bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">"+getString(R.string.progress)+"</font><font color=\"#7CFC00\">"
									+ o.Progression + "</font>"));
						}

						// forceUpdate makes the media scan run only once per finished item, even
						// though getView runs on every redraw.
						if (o.forceUpdate == false) {
							o.forceUpdate = true;
							forceUpdateLibrary();
						}

						break;
					case 3: // Action utilisateur necessaire : une erreur de
							// connection systeme est survenue
						if (bt != null) {
							bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">"+getString(R.string.progress)+"</font><font color=\"#FF0000\">"
									+ o.Progression + "</font>"));
						}
						break;

					case 4: // Download annulé
						if (bt != null) {
							bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">"+getString(R.string.progress)+"</font><font color=\"#FF0000\">"
									+ o.Progression + "</font>"));
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}
	}

	private class OrderAdapter extends ArrayAdapter<VideoUint> {

		private ArrayList<VideoUint> items;

		public OrderAdapter(Context context, int textViewResourceId,
				ArrayList<VideoUint> items) {
			super(context, textViewResourceId, items);
			try {
				this.items = items;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row, null);
				}
				VideoUint o = items.get(position);

				if (o != null) {
					ImageView myIcon = (ImageView) v.findViewById(R.id.icon);
					ImageLoader.getInstance().load(myIcon,o.getThumbs(),true);

					// l'icône du site d'origine
					ImageView myIcon2 = (ImageView) v
							.findViewById(R.id.sourcesite);
					// siteSource 0 to 3 selects the source icon: YouTube, Google, Dailymotion,
					// Metacafe.
					if (o.siteSource == 0)
						myIcon2.setImageDrawable(getResources().getDrawable(
								R.drawable.youtube));
					if (o.siteSource == 1)
						myIcon2.setImageDrawable(getResources().getDrawable(
								R.drawable.google));
					if (o.siteSource == 2)
						myIcon2.setImageDrawable(getResources().getDrawable(
								R.drawable.daily));
					if (o.siteSource == 3)
						myIcon2.setImageDrawable(getResources().getDrawable(
								R.drawable.metacafe));

					TextView tt = (TextView) v.findViewById(R.id.toptext);
					TextView bt = (TextView) v.findViewById(R.id.bottomtext);
					if (tt != null) {
						tt.setText(o.getTitle());
					}
					if (bt != null) {
						bt.setText(getString(R.string.duration) + " " + o.getDuration()
								+ " (" + o.getViews() + ")");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	/**
	 * Asks the media scanner to refresh the external video and audio collections so that finished
	 * files show up in other apps.
	 */
	private void forceUpdateLibrary() {
		Uri mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Intent scanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri);
		sendBroadcast(scanIntent);

		Uri myMediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Intent myScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, myMediaUri);
		sendBroadcast(myScanIntent);
	}
		
	 /* ADS
	 */  
	private int cptPub = 0;

	private int nbVideosLoaded=0;
	private HtmlAd htmlAd = null;
	
	@Override
	public void onBackPressed()
	{
		// The ad is shown before the default back handling, which then goes through finish and its
		// pending-download check.
		if (htmlAd!=null)
			htmlAd.show();
        super.onBackPressed();
	}
	

}
