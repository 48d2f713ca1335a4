/*
 * Checks whether the app's expansion file is already on external storage and, if it is missing,
 * starts the downloader service and shows its state and progress. The host activity must implement
 * OnFragmentResultListener, which onAttach enforces and onDetach clears. onActivityCreated either
 * reports completion at once or creates a client stub, which onResume connects and onPause
 * disconnects. Service callbacks then update the text and progress bar. Completion is reported
 * through onComplete when no check is needed, when the service has nothing to download, or when
 * the download reaches STATE_COMPLETED.
 */
package com.renratia.activity.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IDownloaderService
import com.google.android.vending.expansion.downloader.IStub
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaDownloaderService
import com.renratia.view.TBProgressBar
import java.io.File

class ExpansionFragment() : Fragment(), IDownloaderClient {

	/**
	 * Bound only on the download path in onActivityCreated; the client stub is created after this
	 * binding, so the service callbacks that use these views find them set.
	 */
	private lateinit var downloadingTextView: TextView
	private lateinit var downloadingProgress: TBProgressBar
	/**
	 * Created with this fragment as the IDownloaderClient, so messages from the service are
	 * dispatched to the callback methods below.
	 */
	private var mDownloaderClientStub: IStub? = null
	private var mListener: OnFragmentResultListener? = null
	private val logTag: String = ExpansionFragment::class.java.simpleName
	/**
	 * Joined with the external storage root and the package name to form the folder searched for
	 * the expansion file, e.g. root + "/Android/obb/" + package name.
	 */
	private val EXP_PATH: String = "/Android/obb/"

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		Logging.log(logTag, "onViewCreated")
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		Logging.log(logTag, "onActivityCreated")
		super.onActivityCreated(savedInstanceState)
		// When expansion files are not used, or the file is already present, no view setup or
		// service start happens.
		if (TocaConfiguration.USES_APK_EXPANSION && !expansionFileExists()) {
			val context = requireActivity()
			// The views are looked up through the activity, so the downloader layout must already
			// be in the activity's view hierarchy at this point.
			downloadingTextView = context.findViewById<View>(R.id.downloadingTextView) as TextView
			downloadingProgress = context.findViewById<View>(R.id.downloadingProgress) as TBProgressBar

			// A font that fails to load is only logged; the text keeps its default typeface and
			// the download still goes ahead.
			try {
				val customTypeFace = Typeface.createFromAsset(requireActivity().assets, "fonts/SagoMiniRounded-Bold_v2.otf")

				downloadingTextView.setTypeface(customTypeFace)
				// Flags are combined with "or" so the paint's existing flags are kept.
				downloadingTextView.paint.flags = downloadingTextView.paint.flags or Paint.SUBPIXEL_TEXT_FLAG
				downloadingTextView.paint.flags = downloadingTextView.paint.flags or Paint.LINEAR_TEXT_FLAG
				downloadingTextView.paint.isAntiAlias = true

			} catch (e: RuntimeException) {
				Logging.logErrorWithException(logTag, "Failed to load custom font", e)
			}

			try {
				// Build an Intent to start this activity from the download notification
				val launchIntent = requireActivity().intent
				// Copying the launch intent's action and categories lets a tap on the notification
				// reopen this activity the way it was first launched, and CLEAR_TOP removes
				// activities stacked above an existing instance.
				val intentToLaunchThisActivityFromNotification = Intent(context, requireActivity().javaClass)
				intentToLaunchThisActivityFromNotification.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
				intentToLaunchThisActivityFromNotification.action = launchIntent.action
				val categories = launchIntent.categories
				if (categories != null) {
					for (category in categories) {
						intentToLaunchThisActivityFromNotification.addCategory(category)
					}
				}


				// FLAG_UPDATE_CURRENT reuses a matching pending intent with this intent's extras,
				// and FLAG_IMMUTABLE stops the notification from altering it.
				val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0,
						intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

				val startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, RenraTiaDownloaderService::class.java)

				// Only attach a client stub when the service was actually started; with no stub,
				// onResume and onPause do nothing and onServiceConnected ignores the service. When
				// the service finds nothing to download, this step is complete.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService::class.java)
				} else {
					onComplete()
				}
			} catch (e: PackageManager.NameNotFoundException) {
				// Only logged: no stub is created and onComplete is not called, so the fragment
				// stays on the download screen.
				Logging.logErrorWithException(logTag, "Name not found exception while launching intent for download", e)
			}
		} else {
			Logging.log(logTag, "ExpansionFragment should not check for expansion file, removing ExpansionFragment")
			onComplete()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		return inflater.inflate(R.layout.downloader, container, false)
	}

	override fun onResume() {
		Logging.log(logTag, "onResume()")
		if (mDownloaderClientStub != null) {
			// Connecting on resume and disconnecting on pause limits service updates to the time
			// the fragment is in the foreground.
			mDownloaderClientStub!!.connect(activity)
		}
		super.onResume()
	}

	override fun onPause() {
		Logging.log(logTag, "onPause()")
		mDownloaderClientStub?.disconnect(activity)
		super.onPause()
	}

	override fun onAttach(context: Context) {
		Logging.log(logTag, "onAttache()")
		super.onAttach(context)
		// A host without the listener interface fails at attach time, before any download starts.
		if (context is OnFragmentResultListener) {
			Logging.log(logTag, "Adding context as OnFragmentResultListener")
			mListener = context
		} else {
			throw RuntimeException("$context must implement OnFragmentResultListener")
		}
	}

	override fun onDetach() {
		Logging.log(logTag, "onDetach()")
		super.onDetach()
		// Once this is cleared, a late onComplete does nothing.
		mListener = null
	}

	private fun onComplete() {
		mListener?.onFragmentComplete(ExpansionComplete())
	}

	override fun onServiceConnected(m: Messenger) {
		Logging.log(logTag, "onServiceConnected")
		if (mDownloaderClientStub != null) {
			val remoteService: IDownloaderService = DownloaderServiceMarshaller.CreateProxy(m)
			// Passing the stub's messenger to the service gives it the channel for sending state
			// and progress back to this fragment.
			remoteService.onClientUpdated(mDownloaderClientStub!!.messenger)
		}
	}

	override fun onDownloadStateChanged(newState: Int) {
		Logging.log(logTag, "onDownloadStateChanged($newState)")
		val activity: FragmentActivity? = activity

		// The text changes only while attached; the state handling below still runs when detached.
		if (activity != null) {
			downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState))
		}
		when (newState) {
			IDownloaderClient.STATE_DOWNLOADING -> Logging.log(logTag, "STATE_DOWNLOADING")
			IDownloaderClient.STATE_FETCHING_URL -> Logging.log(logTag, "STATE_FETCHING_URL")
			IDownloaderClient.STATE_IDLE -> Logging.log(logTag, "STATE_IDLE")
			IDownloaderClient.STATE_COMPLETED -> {
				Logging.log(logTag, "STATE_COMPLETED")
				// Sets the bar to full before reporting, even if no progress update reached 100.
				downloadingProgress.setProgress(100)
				onComplete()
			}
			IDownloaderClient.STATE_FAILED_CANCELED -> Logging.log(logTag, "STATE_FAILED_CANCELED")
			IDownloaderClient.STATE_FAILED -> Logging.log(logTag, "STATE_FAILED")
			IDownloaderClient.STATE_FAILED_FETCHING_URL -> Logging.log(logTag, "STATE_FAILED_FETCHING_URL")
			IDownloaderClient.STATE_FAILED_UNLICENSED -> Logging.log(logTag, "STATE_FAILED_UNLICENSED")
			IDownloaderClient.STATE_PAUSED_BY_REQUEST -> Logging.log(logTag, "STATE_PAUSED_BY_REQUEST")
			IDownloaderClient.STATE_PAUSED_ROAMING -> Logging.log(logTag, "STATE_PAUSED_ROAMING")
			IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE -> Logging.log(logTag, "STATE_PAUSED_SDCARD_UNAVAILABLE")
			IDownloaderClient.STATE_CONNECTING -> Logging.log(logTag, "STATE_IDLE")
			IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION -> Logging.log(logTag, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION")
			IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION -> Logging.log(logTag, "STATE_PAUSED_NEED_CELLULAR_PERMISSION")
			else -> {
				// Ignore other states
			}
		}
	}

	override fun onDownloadProgress(progress: DownloadProgressInfo) {
		// Dividing as floats keeps fractions: 250 of 1000 gives 0.25 * 100 = 25, whereas integer
		// division of the two counts would give 0 until the very end.
		val percent = progress.mOverallProgress.toFloat() / progress.mOverallTotal * 100
		downloadingProgress.setProgress(percent.toInt())
	}

	// Does the expansion file exist?
	private fun expansionFileExists(): Boolean {
		// If external storage is not mounted, the file counts as missing, which sends
		// onActivityCreated down the download path.
		val ext = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
		if (ext) {
			activity ?: return false

			val rootPath = Environment.getExternalStorageDirectory()
			val expansionFilePath = File(rootPath.toString() + EXP_PATH + requireActivity().packageName)

			try {
				val pInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)

				// The name depends on the installed versionCode, so a file made for another
				// version code is not found.
				val expansionFileName = Helpers.getExpansionAPKFileName(requireActivity(), true, pInfo.versionCode)

				val expansionFile = File(expansionFilePath, expansionFileName)

				return expansionFile.exists()

			} catch (e: Exception) {
				// Any lookup failure counts as a missing file.
				Logging.logErrorWithException(logTag, "Exception while looking for expansion file", e)
				return false
			}
		}
		return false
	}

	companion object {
		val TAG = ExpansionFragment::class.java.simpleName
		/**
		 * Gives the fragment an empty argument bundle.
		 */
		fun newInstance(): ExpansionFragment {
			val fragment = ExpansionFragment()
			val args = Bundle()
			fragment.arguments = args
			return fragment
		}
	}


}
