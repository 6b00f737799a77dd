/*
 * Wraps a native media-playback engine behind an Android-style player API; every call passes this
 * instance's random classUuid so the native side can tell players apart. Control methods forward
 * integer command codes through nativeCommand and return its raw integer result. The engine
 * reports back through the cb* methods, which check the uuid and post Messages to EventHandler, so
 * listener callbacks run on the thread whose Looper created the player; cbAudioCallback is the
 * exception and calls its listener directly. The expected order is construct, wait for the
 * init-complete callback, setDisplay or setSurface, setDataSource, prepare, start, then release.
 */
package com.pelbedex.android.ovenmediaplayer;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Map;

public class OvenMediaPlayer {

	// ===============================================================================================
	// Constant
	// ===============================================================================================
	private static final String TAG = "OvenPlayerLib";

	// ===============================================================================================
	// Message ID (JNI to App)
	// ===============================================================================================
	private static final int _OVEN_MSG_TYPE_INIT_COMPLETE = 10000;
	private static final int _OVEN_MSG_TYPE_LOG = 2000;
	private static final int _OVEN_MSG_TYPE_DISPLAY_CHANGE = 2001;
	private static final int _OVEN_MSG_TYPE_METADATA_UPDATE = 2002;

	/**
	 * Static, so one flag serves every instance: each constructor clears it, and any player's
	 * init-complete message sets it again. setSurface refuses to act while it is false.
	 */
	private static boolean initializeComplete;
	private static void SetInitializeComplete(boolean enable) { initializeComplete = enable; }
	private static boolean GetInitializeComplete() { return initializeComplete; }

	/**
	 * Holds the player only through a WeakReference, so queued messages do not keep the player
	 * alive. The no-argument Handler constructor binds to the constructing thread's Looper, so the
	 * player must be created on a thread that has one.
	 */
	private static class EventHandler extends Handler {
		private final WeakReference<OvenMediaPlayer> mRefCore;

		public EventHandler(OvenMediaPlayer coreRef) {
			mRefCore = new WeakReference<OvenMediaPlayer>(coreRef);
		}

        @Override
        public void handleMessage(Message msg) {
            // If the player has been collected, the message is dropped.
            OvenMediaPlayer core = mRefCore.get();
            if(core == null) { return; }
            // Ids 10000, 2000, 2001 and 2002 come from the constants above; the other ids arrive
            // unchanged from cbEvent. Any id not listed here is ignored without a log.
            switch (msg.what) {
        	case _OVEN_MSG_TYPE_DISPLAY_CHANGE:
                Log.i(TAG, String.format("[JNI Callback] ID: %d, onDisplayChange(%d/%d)", msg.what, msg.arg1, msg.arg2));
        		core.onDisplayChange(msg.arg1, msg.arg2);
         		break;
             case _OVEN_MSG_TYPE_METADATA_UPDATE:
                 // The object is cast to OvenTimedMetadata, which is what sendTimedMetadata and
                 // cbTimedMeta put in msg.obj.
                 core.onTimedMetadateUpdate((OvenTimedMetadata)msg.obj);
            	 break;
        	case _OVEN_MSG_TYPE_INIT_COMPLETE:
                core.onInitComplete();
        		break;
        	case 1000:
        	case 1001:
                // Both ids route to the same listener; the object is cast to String, matching the
                // data1 string that cbEvent places in msg.obj.
                core.onError(msg.arg1, msg.arg2, (String)msg.obj);
        		break;
        	case 101:
                core.onPrepared(false);
        		break;
        	case 100:
                core.onPrepared(true);
        		break;
			case 200:
		 		core.onCompletion();
				break;
            case 110:
				core.onBuffering(msg.arg1);
				break;
            case 105:
                core.onSeekComplete();
    			break;
		    case _OVEN_MSG_TYPE_LOG:
                // The level comes from arg2. cbLog always sets it to 0, so log lines posted that
                // way reach the listener with level 0.
                core.onLog(msg.arg2, (String)msg.obj);
    	        break;
            }
        }
    }



	// ===============================================================================================
	// Callback
	// ===============================================================================================
	public OvenLibInitComplete cbInitComplete = null;
	/**
	 * Listener slots are public and may also be set directly. Each on* method checks its slot for
	 * null first, so an unset listener means the event is dropped.
	 */
	public OvenLibError cbError = null;
	public OvenLibPrepared cbPrepared = null;
	public OvenLibCompletion cbCompletion = null;
	public OvenLibBuffering cbBuffering = null;
	public OvenLibSeekComplete cbSeekComplete = null;
	public OvenLibLog cbLog = null;
	/**
	 * Unlike the other listeners, this one is called from cbAudioCallback on whatever thread the
	 * native side uses, not through the handler.
	 */
	public OvenLibAudioPcmCallback cbAudioPcmCallback = null;
	public OvenTimedMetadataUpdated cbTimedMetaUpdate = null;
	public OvenDisplayChange cbDisplayChange = null;

	// ===============================================================================================
	// Member
	// ===============================================================================================
	private final EventHandler mHandler = new EventHandler(this);
	/**
	 * Used for resources, the content resolver and the cache directories. It is kept for the life
	 * of the player.
	 */
	Context	mContext = null;
	/**
	 * Filled once in OvenMediaPlayerCreate. It is passed to every per-instance native call, and
	 * cbEvent compares it against incoming events.
	 */
	String classUuid = "";
	String mUserAgent = getDefaultUserAgent();
	PowerManager.WakeLock mWakeLock = null;
    /**
     * Last size reported through cbChangeSurfaceDimension. The fields are written on the callback
     * thread before the change message is posted.
     */
    public int _dimsW, _dimsH;

	private SurfaceHolder mSurfaceHolder = null;
	private OvenAudio mAudio = null;

	// Cache
	private int _cacheDomain = 0;
	private boolean _cacheEnable = false;
	private String _cacheCustomDir = "";
	/**
	 * Defaults to 10,000,000. It is only stored and returned by the setter and getter in this
	 * class.
	 */
	private long _cacheSizeMax = 10*1000*1000;

	// Bandwidth
	private int _limitBandwidthMin = -1;
	private int _limitBandwidthMax = -1;

	private float mPlaybackSpeed = 1.0f;

	private String mDataSourceUri = "";
	/**
	 * Sent with the data source and prepare commands. prepareInternal resets it to 0 after use, so
	 * it applies to one prepare only.
	 */
	private int mStartPosition = 0;
	private boolean mAllowBackgroundTask = false;

	private boolean mScreenOnWhilePlaying = false;
	/**
	 * Tracks the keep-screen-on value last written to the holder. The non-forced branch of
	 * updateSurfaceScreenOff reads it to skip redundant calls.
	 */
	private boolean mScreenOnWhilePlayingCurr = false;

	/**
	 * Optional ad plugin. When it is set, prepare, start, stop, completion, pause, resume and
	 * destroy are also routed to it.
	 */
	private OvenVASTPluginsAbstract mVast = null;

	// ===============================================================================================
	// System Function
	// ===============================================================================================
    public static String getDefaultUserAgent() {

		// Builds a string of the form "OvenPlayer/<ver> (Linux; U; Android <release>[; <model>]
		// Build/<id>)". The model is included only on builds whose codename is "REL", and an empty
		// release string is replaced with "1.0".
		String PLAYER_VERSION = "3.1.3";

		StringBuilder result = new StringBuilder(64);
		result.append("OvenPlayer/");
		result.append(PLAYER_VERSION);
		result.append(" (");

		result.append("Linux; U; Android ");
		String version = Build.VERSION.RELEASE;	// "1.0" or "3.4b5"
		result.append(version.length() > 0 ? version : "1.0");
		if ("REL".equals(Build.VERSION.CODENAME)) {
		    String model = Build.MODEL;
		    if (model.length() > 0) {
		    	result.append("; ");
		    	result.append(model);
		    }
		}
		String id = Build.ID;		// "MASTER" or "M4-rc20"
		// An empty Build.ID drops the whole " Build/" part, leaving just the closing parenthesis.
		if (id.length() > 0) {
			result.append(" Build/");
			result.append(id);
		}
		result.append(")");

		return result.toString();
    }

	@Override
	protected void finalize() throws Throwable {
		// Logs the uuid at error level when the object is garbage-collected. This helps spot
		// players that were never released.
		Log.e(TAG, String.format("%s:%s", classUuid, "finalize"));

		super.finalize();
	}

	/**
	 * All setup, including the native library load and init, happens here synchronously. Readiness
	 * is signalled later, through the init-complete message.
	 */
	public OvenMediaPlayer(Context context) {
		OvenMediaPlayerCreate(context);
	}

	/**
	 * The order matters. The uuid and flag are set first, then the library is loaded, then system
	 * info is sent, then nativeInit with the uuid, then audio setup, and finally authentication.
	 */
	private void OvenMediaPlayerCreate(Context context) {

		mContext = context;
		classUuid =  OvenUtil.getUuid();
		SetInitializeComplete(false);
		_limitBandwidthMin = -1;
		_limitBandwidthMax = -1;

		Resources resources = mContext.getResources();
		// Requires the host app to define a string resource named "app_name". Otherwise
		// getIdentifier yields 0 and getText throws Resources.NotFoundException.
		String appName = (String) resources.getText(resources.getIdentifier("app_name", "string", mContext.getPackageName()));
		String packageName = mContext.getPackageName();
		mUserAgent = getDefaultUserAgent();
		Log.i(TAG, "");
		Log.i(TAG, "===[OvenPlayer for Android SDK 3.0] ========================================");
		Log.i(TAG, String.format("Guid : %s",classUuid));
		Log.i(TAG, String.format("Application : %s", appName));
		Log.i(TAG, String.format("Package : %s", packageName));
		Log.i(TAG, String.format("OS Version : SDK %d/%s/%s", Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.CODENAME));
		Log.i(TAG, String.format("Board : %s", Build.BOARD.toLowerCase()));
		Log.i(TAG, String.format("Manufacturer : %s",Build.MANUFACTURER));
		Log.i(TAG, String.format("Model: %s",Build.MODEL));
		Log.i(TAG, String.format("Product : %s",Build.PRODUCT));
		Log.i(TAG, String.format("LibDir : %s", mContext.getApplicationInfo().nativeLibraryDir));
		Log.i(TAG, String.format("UserAgent: %s", mUserAgent));
		Log.i(TAG, String.format("Processor Count : %d", Runtime.getRuntime().availableProcessors()));
		Log.i(TAG, "===========================================================================");

		// If loading fails, the constructor returns early. Native init, audio and auth are then
		// skipped, and mAudio stays null, so getAudioSessionId returns -1.
		try {
			OvenLibLoadLibrary loadLib = new OvenLibLoadLibrary(mContext);
			loadLib.loadLib();
		} catch (Exception e) {
			Log.e(TAG, "failed load library");
			return;
		}

		// Static native call carrying device, storage, user-agent and CPU-count details. It is
		// made before nativeInit registers this instance.
		nativeSetSystemInfo(Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT,
				Build.BOARD.toLowerCase(), mContext.getApplicationInfo().nativeLibraryDir,
				Environment.getExternalStorageDirectory().getAbsolutePath(), mUserAgent, packageName,
				Runtime.getRuntime().availableProcessors()
				);

		nativeInit(getClassUuid());

		// Audio is created and started only after the native instance exists, because OvenAudio
		// receives this player.
		mAudio = new OvenAudio(this);
		mAudio.run();

		// Authenticate with the application name and package name
		nativeAuth(appName, packageName);
	}


	// ===============================================================================================
	// SurfaceHolder
	//   - Surface 는 View 에서 나오는 것임.
	//   - 따라서, 만들어져 있지 않다면, 나오지 않는다.
	// ===============================================================================================
	public void setDisplay(SurfaceHolder holder) {
		// Switching to a different holder first clears keep-screen-on on the old one. This happens
		// even when the new holder is null, although the old holder then stays stored.
		if(null != mSurfaceHolder && mSurfaceHolder != holder) {
			mSurfaceHolder.setKeepScreenOn(false);
		}

		if(null == holder) {
			Log.e(TAG, "[SURFACE] invalid parameters. setDisplay(Holder) is null.");
			return;
		}

		mSurfaceHolder = holder;

		// A holder whose surface does not exist yet is still stored, but nothing is sent natively.
		// setSurface can push the surface later.
		if(null != holder.getSurface()) {
			setDisplaySurface(getClassUuid(), holder.getSurface());
		}
		else {
			Log.e(TAG, "[SURFACE] invalid parameters. setDisplay(Surface) is null.");
		}

        // Applies the current screen-on preference to the new holder straight away instead of
        // waiting for start().
        if(mScreenOnWhilePlaying) {
            updateSurfaceScreenOn(true);
        }
        else {
            updateSurfaceScreenOff(true);
        }
	}

	public SurfaceHolder getDisplayHolder() {
		return mSurfaceHolder;
	}

	/**
	 * Logs on every call. It returns null when no holder is set.
	 */
	public Surface getSurface() {
		if(null == mSurfaceHolder) {
			Log.e(TAG, "[SURFACE] getSurface is null");
			return null;
		}

		Log.i(TAG, "[SURFACE] getSurface" + mSurfaceHolder.getSurface());
		return mSurfaceHolder.getSurface();
	}

	public void setSurface(Surface surface) {
		if(null == surface) {
			Log.e(TAG, "[SURFACE] invalid parameters. setSurface is null.");
			return;
		}

		// Unlike setDisplay, this path requires the init-complete flag. Calling it before
		// onInitComplete has run only logs an error.
		if(isInitalized()) {
			Log.d(TAG, "[SURFACE] setSurface(Surface): " + surface);
			setDisplaySurface(getClassUuid(), surface);
		}
		else {
			Log.e(TAG, "[SURFACE] setSurface failed. not initalized ");
		}
	}

	//TODO : Does it need to be handled in the native?
	public void setSurfaceFixedSize(int width, int height) {
	}

	/**
	 * The native surface is cleared even when no holder was set. Keep-screen-on is turned off only
	 * when one was.
	 */
	public void clearDisplay() {
		if(null != mSurfaceHolder) {
			updateSurfaceScreenOff(true);
		}
		mSurfaceHolder = null;
		clearDisplaySurface(getClassUuid());
	}

	public boolean isInitalized() {
		return GetInitializeComplete();
	}

	public String getClassUuid() {
		return classUuid;
	}


	// ===============================================================================================
	// Main Control
	//   - setDataSource()
	//   - play / stop
	// ===============================================================================================
	public boolean setDataSource(String uri) {
		// A null or empty string is rejected without touching mDataSourceUri or the native side.
		if(uri == null || uri.length() == 0) {
			return false;
		}

		try {
			URI u = new URI(uri);
			String scheme = u.getScheme();
			if(scheme != null) {
				if(scheme.toLowerCase().contains("file")) {
					mDataSourceUri = URLDecoder.decode(uri, "UTF-8");
				}
				else {
					mDataSourceUri = uri;
				}
			}
			else {
				mDataSourceUri = uri;
			}

			if (OvenContentUriUtils.isContentUri(Uri.parse(mDataSourceUri))) {
				ParcelFileDescriptor parcelFileDescriptor =
						mContext.getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(mDataSourceUri), "r");
				if (parcelFileDescriptor != null) {
					int fd= parcelFileDescriptor.detachFd();
					Log.d(TAG, String.format("file descriptor(%d) from content uri(%s)", fd, mDataSourceUri));
					mDataSourceUri = String.format("fd://%d", fd);	// CONTENT* -> FD* format
				} else {
					Log.e(TAG, "Failed to open parcel file descriptor. uri(" + mDataSourceUri + ")");
				}
			}
		}
		catch(URISyntaxException e) {
			Log.e(TAG, "URISyntaxException:" + e.toString());
			mDataSourceUri = uri;
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException:" + e.toString());
			return false;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found:" + e.toString());
			return false;
		}

		// Command 1 carries the current start position. Only a native result of 0 counts as
		// success.
		int result = nativeCommand(getClassUuid(), 1, this.mStartPosition, this.mDataSourceUri);
		if(0 == result) {
			return true;
		}

		return false;
	}

	public String getDataSource() {
		return mDataSourceUri;
	}

	public void setHttpRequestProperties(Map<String, String> requestProperties) {

		// Only the keys are logged; values may carry credentials
		for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
			Log.d(TAG, String.format("%s : %s", entry.getKey(), "***"));
		}

		// The map is handed to the native side under the property name "http_request_props"; the
		// boolean result is discarded. A null map fails earlier, at entrySet().
		nativeSetProperties(getClassUuid(), "http_request_props", requestProperties);
	}

    public int getStartPosition() {
        return mStartPosition;
    }

    public void setStartPosition(int startPosition) {
        this.mStartPosition = startPosition;
    }

	public boolean prepare() {
		// With a plugin set, the plugin is initialised and its Prepare decides the result.
		// Otherwise prepareInternal is used directly.
		if(null != mVast) {
			mVast.Init(mContext, this);
			return mVast.Prepare();
		}
		else {
			return prepareInternal();
		}
	}

	/**
	 * Sends command 10 with the start position and then resets the start position to 0 and the
	 * speed to 1.0. It returns true whatever the native side reports, so preparation errors arrive
	 * only through the error or prepared callbacks.
	 */
	public boolean prepareInternal() {
		if (null == mDataSourceUri || mDataSourceUri.equals("")) {
			return false;
		}
		else {
			nativeCommand(getClassUuid(), 10, this.mStartPosition, mDataSourceUri);
			mStartPosition = 0;
			mPlaybackSpeed = 1.0f;
		    return true;
		}
	}

	public void reset() {
		nativeCommand(getClassUuid(), 200, 0, null);
	}


	public boolean play() {
		return start();
	}

	/**
	 * Screen-on is applied before the native command, and the plugin is told after it. The result
	 * is always true.
	 */
	public boolean start() {

		updateSurfaceScreenOn(true);
		nativeCommand(getClassUuid(), 2, 0, null);
		if(null != mVast) {
			mVast.onPlay();
		}
		return true;
	}

	public void pause() {
		updateSurfaceScreenOff(true);
		nativeCommand(getClassUuid(), 3, 0, null);
	}

	/**
	 * Native stop comes first, then the plugin is reset. stopInternal skips the plugin.
	 */
	public void stop() {
		stopInternal();
		if(null != mVast) {
			mVast.Reset();
		}
	}

	public void stopInternal() {
		updateSurfaceScreenOff(true);
		nativeCommand(getClassUuid(), 4, 0, null);
	}

	/**
	 * Same screen handling as stopInternal, but uses command 35 instead of 4.
	 */
	public void stopAsync() {
		updateSurfaceScreenOff(true);
		nativeCommand(getClassUuid(), 35, 0, null);
	}

	public int getDuration() {
		return nativeCommand(getClassUuid(), 13, 0, null);
	}

	public void SetMaxDuration(int duration) {
	    nativeCommand(getClassUuid(), 25, duration, null);
	}

	public void setMaxDuration(int duration) {
		SetMaxDuration(duration);
	}

	public int getCurrentPosition() {
		return nativeCommand(getClassUuid(), 14, 0, null);
	}

	public void seekTo(int msec) {
		nativeCommand(getClassUuid(), 5, msec, null);
	}

	public float getVolume() {
		// The native side works in hundredths, so the integer is divided by 100. For example, 75
		// becomes 0.75.
		return nativeCommand(getClassUuid(), 31, 0, null) / 100.0f;
	}

	public void setVolume(float volume) {
		// Scales to hundredths and truncates toward zero. For example, 0.755 becomes 75, so
		// getVolume then reports 0.75.
		nativeCommand(getClassUuid(), 30, (int)(volume*100.0f), null);
	}

	public int getStreamInfo(int type) {
		return nativeCommand(getClassUuid(), 6, type, null);
	}

	public int switchStreamByIndex(int index) {
		return nativeCommand(getClassUuid(), 22, index, null);
	}

	public void setAllowBackgroundTask(boolean enable) {
		mAllowBackgroundTask = enable;
	}

	public boolean getAllowBackgoundTask() {
		return mAllowBackgroundTask;
	}

	/**
	 * Returns -1 when audio was never created or has been released.
	 */
	public int getAudioSessionId() {
		if(null != mAudio) {
			return mAudio.getAudioSessionId();
		}

		return -1;		// default
	}

	public void release() {
		// Delegates to onDestroy. After this the native instance is uninitialised and further
		// native commands use a released uuid.
		onDestroy();
	}

	public int getMediaType() {
		return nativeCommand(getClassUuid(), 16, 0, null);
	}

	public int getStreamType() {
		return nativeCommand(getClassUuid(), 17, 0, null);
	}

	public int getVideoWidth() {
		return nativeCommand(getClassUuid(), 23, 0, null);
	}

	public int getVideoHeight() {
		return nativeCommand(getClassUuid(), 24, 0, null);
	}

	public int getCoreStatus() {
		return nativeCommand(getClassUuid(), 100, 0, null);
	}

	public void setScreenMode(int mode) {
		nativeCommand(getClassUuid(), 8, mode, null);
		//TODO : _dimsW, _dimsH 를 가져오기 위해서 sync 하게 가져올 수 있도록 구조를 변경해야 함
	}

	public float getSpeed() {return mPlaybackSpeed;}

	/**
	 * Clamps to the range 0.25 to 4.0 and then truncates to thousandths.
	 */
	public void setSpeed(float speed)
	{
	    if (speed > 4.0f)
	    {
	        speed = 4.0f;
	    }
	    else if (speed < 0.25f)
	    {
	        speed = 0.25f;
	    }

	    // Example: 1.23456 becomes floor(1234.56) = 1234. The cached speed is then 1.234, and 1234
	    // is what the native side receives.
	    float impl_speed = (float)Math.floor(speed*1000.0f);
	    mPlaybackSpeed = impl_speed / 1000.0f;
	    nativeCommand(getClassUuid(), 9, (int)impl_speed, null);
	}

	public boolean isPlaying() {
		// Reads the same command 15 that getStatus returns unchanged.
		int status = nativeCommand(getClassUuid(), 15, 0, null);
		// Only status 4 and 6 count as playing
		if(status == 4 || status == 6) {
			return true;
		}

		return false;
	}

	public int getStatus() {
	    return nativeCommand(getClassUuid(), 15, 0, null);
	}

	@Deprecated
	public int getBufferSizeMin() {
		return nativeCommand(getClassUuid(), 29, 0, null);
	}

	@Deprecated
	public void setBufferSizeMin(int sizeMin) {
		nativeCommand(getClassUuid(), 28, sizeMin, null);
	}

	@Deprecated
	public int getBufferSizeMax() {
		return nativeCommand(getClassUuid(), 19, 0, null);
	}

	@Deprecated
	public void setBufferSizeMax(int sizeMax) {
		nativeCommand(getClassUuid(), 18, sizeMax, null);
	}

	@Deprecated
	public int getBufferSizeCurr() {
		return nativeCommand(getClassUuid(), 20, 0, null);
	}

	/**
	 * Makes five separate native queries, so the values may come from slightly different moments.
	 * Codes 29 and 19 are the same ones the deprecated min and max getters use.
	 */
	public OvenSourcePakcetBuffer getSourcePacketBuffer() {
		OvenSourcePakcetBuffer outputPacketBuffer = new OvenSourcePakcetBuffer();

		int mode = nativeCommand(getClassUuid(), 27, 0, null);
		int min = nativeCommand(getClassUuid(), 29, 0, null);
		int max = nativeCommand(getClassUuid(), 19, 0, null);

		// Current Packet Size
		int currVideoPacketSize = nativeCommand(getClassUuid(), 20, 1, null);
		int currAudioPacketSize = nativeCommand(getClassUuid(), 20, 0, null);

		outputPacketBuffer.setMode(mode);
		outputPacketBuffer.setMinimum(min);
		outputPacketBuffer.setMaximum(max);
		outputPacketBuffer.setCurrent(1, currVideoPacketSize);
		outputPacketBuffer.setCurrent(0, currAudioPacketSize);

		return outputPacketBuffer;
	}

	/**
	 * Writes mode, minimum and maximum in that order. Commands 28 and 18 are shared with the
	 * deprecated setters, so either API changes the same native values.
	 */
	public void setSourcePacketBuffer(OvenSourcePakcetBuffer packetBuffer) {
		nativeCommand(getClassUuid(), 26, packetBuffer.getMode(), null);
		nativeCommand(getClassUuid(), 28, packetBuffer.getMinimum(), null);
		nativeCommand(getClassUuid(), 18, packetBuffer.getMaximum(), null);
	}

	public int getBitrate()
	{
		return nativeCommand(getClassUuid(), 50, 0, null);
	}

	public float getCpuUsage()
	{
		return OvenUtil.getCpuUsage();
	}

	// ========================================
	// Log
	// ========================================
	public void setSystemLogDisable(boolean disable) {
		// All three log toggles below send command 99. They differ only in whether true or false
		// maps to mode 1.
		int mode = 0;
		if(disable) {
			mode = 1;		// disable for 'native/engine/core' logger
		}
		nativeCommand(getClassUuid(), 99, mode, null);
	}

	public void setSystemLogEnable(boolean enable) {
	    int mode = 0;
	    if(!enable) {
	        mode = 1;
	    }
	    nativeCommand(getClassUuid(), 99, mode, null);
	}

	public void setLogEnable(boolean enable) {
		int mode = 0;
		if(!enable) {
			mode = 1;
		}
		nativeCommand(getClassUuid(), 99, mode, null);
	}

	/**
	 * Only records the preference. It reaches the holder at the next setDisplay, start or seek
	 * completion.
	 */
	public void setScreenOnWhilePlaying (boolean screenOn) {
		if (mScreenOnWhilePlaying != screenOn) {
			mScreenOnWhilePlaying = screenOn;
		}
	}

	/**
	 * The forced path writes the stored preference to the holder. The unforced path writes only
	 * when the preference is false. Every caller in this class passes true. Exceptions from the
	 * holder are caught and logged under a different tag.
	 */
	private void updateSurfaceScreenOn(boolean isForce) {
		try {
			if(null != mSurfaceHolder) {
				if(isForce) {
					mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying);
					mScreenOnWhilePlayingCurr = mScreenOnWhilePlaying;
				}
				else {
					if(!mScreenOnWhilePlaying) {
						mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying);
						mScreenOnWhilePlayingCurr = mScreenOnWhilePlaying;
					}
				}
			}
		} catch (Exception e) {
			Log.e("OvenPlayerApp", "Acquire Waunlock Exeception");
		}
	}

	/**
	 * The unforced path calls the holder only if the last applied value was true. This avoids
	 * repeated setKeepScreenOn(false) calls.
	 */
	private void updateSurfaceScreenOff(boolean isForce) {
		try {
			if(null != mSurfaceHolder) {
				if(isForce) {
					mSurfaceHolder.setKeepScreenOn(false);
					mScreenOnWhilePlayingCurr = false;
				}
				else {
					if(mScreenOnWhilePlayingCurr) {
						mSurfaceHolder.setKeepScreenOn(false);
						mScreenOnWhilePlayingCurr = false;
					}
				}
			}
		} catch (Exception e) {
			Log.e("OvenPlayerApp", "Acquire Wakeunlock Exeception");
		}
	}


	// ========================================
	// Codec
	// ========================================
	public void setUseHardwareCodecAudio(boolean enable) {
		// Type 1 selects audio and type 0 selects video, matching setUseHardwareCodecVideo below.
		nativeSetUseHardwareCodec(getClassUuid(), 1, enable);
	}

	public void setUseHardwareCodecVideo(boolean enable) {
		nativeSetUseHardwareCodec(getClassUuid(), 0, enable);
	}


	// ========================================
	// NativeLog
	//  with ffmpeg engine log
	// ========================================
	public void setNatvieLogEnable(boolean enable) {
		// Both spellings call the same process-wide native switch. It takes no uuid, so it is not
		// tied to this instance.
		nativeSetFFmpegLogEnable(enable);
	}

	public void setNativeLogEnable(boolean enable) {
		nativeSetFFmpegLogEnable(enable);
	}

	// ===============================================================================================
	// Cache
	// ===============================================================================================

 	public int getCacheDomain() {
 		// Domain 0 is internal cache, 1 is external cache and 2 is the custom directory.
 		// getCacheDir and getCacheUsage both switch on this value.
 		return _cacheDomain;
 	}

 	public void setCacheDomain(int domain) {
 		_cacheDomain = domain;
 	}

 	/**
 	 * For domains 0 and 1 this returns the "_oven_cache_" subfolder of the app cache directory.
 	 * Any other domain value returns null.
 	 */
 	public String getCacheDir() {
 		if(_cacheDomain == 0) {
 			return String.format("%s/%s", mContext.getCacheDir().toString(), "_oven_cache_");
 		}
 		else if(_cacheDomain == 1) {
 			return String.format("%s/%s", mContext.getExternalCacheDir().toString(), "_oven_cache_");
 		}
 		else if(_cacheDomain == 2) {
 			return _cacheCustomDir;
 		}

 		return null;
 	}

 	/**
 	 * Used only when the domain is 2.
 	 */
 	public void setCacheDir(String dir) {
 		//TODO : Check path.

 		_cacheCustomDir = dir;
 	}

	/**
	 * For domains 0 and 1 this measures the whole app cache directory, not only the "_oven_cache_"
	 * subfolder that getCacheDir returns. An unknown domain yields 0.
	 */
	public long getCacheUsage() {

		long folderSize = 0;
		if (_cacheDomain == 0) {
			folderSize = OvenUtil.getFolderSize(mContext.getCacheDir());
			Log.d(TAG, String.format("Internal Cache Dir : %s,  size : %d", mContext.getCacheDir(), folderSize));
		} else if (_cacheDomain == 1) {
			folderSize = OvenUtil.getFolderSize(mContext.getExternalCacheDir());
			Log.d(TAG, String.format("Get External Cache Dir : %s, size : %d", mContext.getExternalCacheDir(), folderSize));
		} else if (_cacheDomain == 2) {
			folderSize = OvenUtil.getFolderSize(new File(_cacheCustomDir));
			Log.d(TAG, String.format("Get Custom Cache Dir : %s, size : %d", _cacheCustomDir, folderSize));
		}

		return folderSize;
	}

 	public long getCacheSizeMax() {
 		return _cacheSizeMax;
 	}

 	public void setCacheSizeMax(long sizeMax) {
 		_cacheSizeMax = sizeMax;
 	}

 	public boolean getCacheEnable() {
 		return _cacheEnable;
 	}

 	// TODO : Implement.
 	public void setCacheEnable(boolean enable) {
 		_cacheEnable = false;
 	}


	// ===============================================================================================
	// Bandwidth
	// ===============================================================================================

	// TODO : Implement.
	public void setLimitBandwidth(int minPercent, int maxPercent) {
		// The values are only stored in fields. Nothing in this class reads them.
		_limitBandwidthMin = minPercent;
		_limitBandwidthMax = maxPercent;
	}


    // ===============================================================================================
    // Event
    // ===============================================================================================
    public void setInitCompleteListener(OvenLibInitComplete cb) { cbInitComplete = cb;}
    /**
     * Sets the shared init flag before calling the listener, so the listener can already call
     * setSurface.
     */
    public void onInitComplete() {
        SetInitializeComplete(true);
        if(null != cbInitComplete) {
            cbInitComplete.onInitComplete(this);
        }
    }

    public void setOnErrorListener(OvenErrorListener cb) { cbError = cb;}
    public void onError(int error, int code, String message) {
        if(null != cbError) {
            cbError.onError(this, error, code, message);
        }
    }

    public void setOnPreparedListener(OvenLibPrepared cb) { cbPrepared = cb;}
    public void onPrepared(boolean isIncludeMeta) {
        if(null != cbPrepared) {
            cbPrepared.onPrepared(this, isIncludeMeta);
        }
    }

    public void setOnCompletionListener(OvenLibCompletion cb) { cbCompletion = cb;}
    /**
     * While an ad is shown, completion goes only to the plugin and returns, so the app's listener
     * is not called. Otherwise the plugin is notified first and then the app.
     */
    public void onCompletion() {

	if(null != mVast) {
		if(mVast.IsAdDisplayed()) {
			mVast.onComplete();
			return;
		}
		else {
			mVast.onComplete();
		}
	}

        if(null != cbCompletion) {
        	// Keep-screen-on is cleared only when a completion listener is registered.
        	updateSurfaceScreenOff(true);
            cbCompletion.onCompletion(this);
        }
    }

    public void setOnBufferingUpdateListener(OvenLibBuffering cb) { cbBuffering = cb;}
    public void onBuffering(int percent) {
        if(null != cbBuffering) {
            cbBuffering.onBuffering(this, percent);
        }
    }

    public void setOnSeekCompleteListener(OvenLibSeekComplete cb) { cbSeekComplete = cb;}
    /**
     * Keep-screen-on is restored only when a seek listener is registered.
     */
    public void onSeekComplete() {
        if(null != cbSeekComplete) {
        	updateSurfaceScreenOn(true);
            cbSeekComplete.onSeekComplete(this);
        }
    }

    public void setOnLogListener(OvenLibLog cb) {cbLog = cb;}
    public void onLog(int level, String message) {
        if(null != cbLog) {
            cbLog.onLog(this, level , message);
        }
    }


    public void setOnTimedMetadataUpdateListener(OvenTimedMetadataUpdated cb) {
        cbTimedMetaUpdate = cb;
    }

    public void onTimedMetadateUpdate(OvenTimedMetadata metadata) {
        if (null != cbTimedMetaUpdate) {
            cbTimedMetaUpdate.onTimedMetadataUpdate(this, metadata);
        }
    }

    /**
     * Builds metadata locally and posts it through the handler. The listener therefore runs on the
     * handler's thread, as it does for native metadata.
     */
    public void sendTimedMetadata(String key, String value)
    {
    	OvenTimedMetadata metadata = new OvenTimedMetadata();
        metadata.setKey(key);
        metadata.setValue(value);

		Message message =  getMessageHandler().obtainMessage();

		message.what = _OVEN_MSG_TYPE_METADATA_UPDATE;

		message.arg1 = 0;
		message.arg2 = 0;
		message.obj = metadata;

		getMessageHandler().sendMessage(message);
    }

    public void setDisplayChangeListener(OvenDisplayChange cb) {
        cbDisplayChange = cb;
    }

    public void onDisplayChange(int dimsW, int dimsH) {
        if(null != cbDisplayChange) {
            cbDisplayChange.onDisplayChange(this, dimsW, dimsH);
        }
    }

    public void setAudioPcmCallbackListener(OvenLibAudioPcmCallback cb) {
        cbAudioPcmCallback = cb;
    }

	/**
	 * Package-private accessor for the one handler that every cb* method and sendTimedMetadata
	 * post to.
	 */
	EventHandler getMessageHandler() {
		return mHandler;
	}


	// ===============================================================================================
	// on System (Activity or Service's Callback)
	// ===============================================================================================
	public void onDestroy() {
		// clearDisplay runs first, which already drops the holder and clears the native surface.
		// nativeUninit follows, then the audio reference is dropped and the plugin is released.
		clearDisplay();
		nativeUninit(classUuid);

        if(null != mSurfaceHolder) {
            Log.i(TAG, "[SURFACE] turn off keep screen");
            mSurfaceHolder.setKeepScreenOn(false);
        }

		if(mSurfaceHolder != null) {
		    mSurfaceHolder = null;
		}


		if(null != mAudio) {
			mAudio = null;
		}

		if(null != mVast) {
			mVast.Release();
			mVast = null;
		}
	}

	/**
	 * Native command 11 runs before the plugin is paused. onResume mirrors this with command 12.
	 */
	public void onPause() {

		nativeCommand(getClassUuid(), 11, 0, null);

		if(null != mVast) {
			mVast.onPause();
		}
	}

	public void onResume() {

		nativeCommand(getClassUuid(), 12, 0, null);

		if(null != mVast) {
			mVast.onResume();
		}
	}

	public String getUserAgent() { return mUserAgent; }

	/**
	 * Updates both the cached string and the native side. The native setter takes no uuid.
	 */
	public void setUserAgent(String userAgent)
	{
	    mUserAgent = userAgent;
	    nativeSetUserAgent(userAgent);
	}

	// ===============================================================================================
	// [JNI Callback]
	// ===============================================================================================
	public void cbEvent(String uuid, int what, int arg1, int arg2, String data1) throws InterruptedException {

		// Events whose uuid does not match this instance are logged and dropped. This keeps
		// several players from receiving each other's events.
		if(!getClassUuid().equals(uuid)) {
			Log.e(TAG, String.format("callback dismiss. invalid uuid %s / %s", getClassUuid(), uuid));
			return;
		}

		// Events with id 300 are discarded. All other ids are reposted with arg1, arg2 and the
		// data string as msg.obj.
		if(what == 300) {
			// ignored
		}
		else {
			Message message =  getMessageHandler().obtainMessage(what, arg1, arg2, data1);
			getMessageHandler().sendMessage(message);
		}
	}

	/**
	 * Posts the text with both args set to 0, so the handler reports it at level 0.
	 */
	public void cbLog(String log) {
	    Message message = getMessageHandler().obtainMessage();

	    message.what = _OVEN_MSG_TYPE_LOG;

	    message.arg1 = 0;
	    message.arg2 = 0;
	    message.obj = log;

	    getMessageHandler().sendMessage(message);
	}

    /**
     * Both byte arrays are decoded as UTF-8. If decoding throws, the value and description stay as
     * empty strings.
     */
    public void cbTimedMeta(String key, byte[] value, byte[] description) {
        String resultString = "";
        String resultDesc = "";
        try {
            resultString = new String(value, "UTF-8");
            resultDesc = new String(description, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Couldn't convert the jbyte to string. unsupport encoding");
        }

        OvenTimedMetadata metadata = new OvenTimedMetadata();
        metadata.setKey(key);
        metadata.setValue(resultString);
        metadata.setDescription(resultDesc);

		Message message =  getMessageHandler().obtainMessage();

		message.what = _OVEN_MSG_TYPE_METADATA_UPDATE;

		message.arg1 = 0;
		message.arg2 = 0;
		message.obj = metadata;

		getMessageHandler().sendMessage(message);
    }

	/**
	 * Stores the size immediately on the calling thread, then posts it so onDisplayChange receives
	 * it on the handler thread.
	 */
	public void cbChangeSurfaceDimension(int width, int height) {

		Log.e(TAG, String.format("callback %s", classUuid));

		_dimsW = width;
		_dimsH = height;

	    Message message =  getMessageHandler().obtainMessage();

		message.what = _OVEN_MSG_TYPE_DISPLAY_CHANGE;

		message.arg1 = _dimsW;
		message.arg2 = _dimsH;
		message.obj = null;

		getMessageHandler().sendMessage(message);
	}

    /**
     * Called synchronously on the native caller's thread. Any listener work here runs on that
     * thread and blocks it.
     */
    public void cbAudioCallback(byte[] data, int size, int sampleRate, int channels, int codec) {
        if (null != cbAudioPcmCallback) {
            cbAudioPcmCallback.onPcm(this, data, size, sampleRate, channels, codec);
        }
    }



	// ===============================================================================================
	// DRM
	// ===============================================================================================

	public int DRMSetCARM(String profile, String provider, String id ,String sub, String assets, String cid, String license) {
		// Each DRM method forwards its arguments in order, with this instance's uuid prepended,
		// and returns the native result unchanged.
		return nativeDRMSetCARM(getClassUuid(), profile, provider, id, sub, assets, cid, license);
	}

	public int DRMOpenCARM(String srcText, String keyInfo, int flag) {
		return nativeDRMOpenCARM(getClassUuid(), srcText, keyInfo, flag);
	}

	public int DRMAgentCommand(int type, boolean flag) {
		return nativeDRMAgentCommand(getClassUuid(), type, flag);
	}

	public int DRMIsCARM(String wfd) {
		return nativeDRMIsCARM(getClassUuid(), wfd);
	}

	public void DRMCloseCARM() {
		nativeDRMCloseCARM(getClassUuid());
	}


	// ===============================================================================================
	// VAST plugins
	// ===============================================================================================

	public void setVASTAdTagUrl(String url) {
		// Does nothing unless a plugin has already been set with setVASTPlugins.
		if(null != mVast) {
			mVast.setAdTagSourceUri(url);
		}
	}

	/**
	 * A null plugin is rejected and any existing plugin is kept. Otherwise the new plugin replaces
	 * the old one without releasing it.
	 */
	public boolean setVASTPlugins(OvenVASTPluginsAbstract plugin) {
		if(null == plugin) {
			Log.w(TAG, "The Vast plug-in is Null.");
			return false;
		}
		mVast = plugin;
		return true;
	}

	// ===============================================================================================
	// JNI function
	// ===============================================================================================
	// System
	private static native void nativeSetSystemInfo(int sdkVersion, String androidVersion, String manufacturer,
			String model, String product, String boardName, String libFolder, String externalStorageDirectory,
			String userAgent, String packageName, int processorCount);

	// Core
	private native void nativeInit(String classUuid);
	/**
	 * Called only from onDestroy. The uuid must match the one passed to nativeInit.
	 */
	private native void nativeUninit(String classUuid);

	private native int nativeAuth(String strId, String strPkg);

	public native void nativeSetFFmpegLogEnable(boolean enable);
	private native void nativeSetUseHardwareCodec(String classUuid, int type, boolean enable);
	public native boolean nativeSetProperties(String paramClassUuid, String paramName, Map<String,String> mapValue);
	private native void nativeSetUserAgent(String strUserAgent);

	private native void setDisplaySurface(String classUuid, Surface surface);
	private native void clearDisplaySurface(String classUuid);

	/**
	 * Generic command channel: cmd selects the operation, command0 is an integer argument and
	 * command1 an optional string. Most control methods in this class go through it.
	 */
	private native int nativeCommand(String classUuid, int cmd, int command0, String command1);

	// DRM
	private native int nativeDRMSetCARM(String paramClassUuid, String paramSrcText, String paramUrlProfile, String paramUrlProvider, String paramUrlAsset, String paramCid, String paramLicenseKoreaType, String paramDataInfo);
	/**
	 * The remaining DRM natives are reached only through the DRM wrapper methods above.
	 */
	private native int nativeDRMOpenCARM(String paramClassUuid, String paramSrcText, String paramKeyInfo, int paramLicenseType);
	private native int nativeDRMAgentCommand(String paramClassUuid, int paramCmd, boolean paramFlag);
	private native int nativeDRMIsCARM(String paramClassUuid, String paramSrcText);
	private native void nativeDRMCloseCARM(String paramClassUuid);
}
