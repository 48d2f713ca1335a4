package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * VideoPlayer class which will wrap Android's video capabilities for playing videos in RenraTia games.<br>
 * <b>Usage:</b>
 * 	<ol>
 * 		<li>Build a {@link VideoPlayerProperties} instance describing the video and how it should be shown
 * 			(movieUri, isAbsolutePath, closeOnClick, aspectRatio, showUi, closeOnFinish, showCloseButton,
 * 			startPos and the background color components red, green, blue and alpha in the range 0f - 1f).
 * 		</li>
 * 		<li>Get a VideoPlayer instance<br>
 * 			<pre>
 * 			{@code
 * 			VideoPlayer videoPlayer = new VideoPlayer();
 * 			}
 * 			</pre>
 * 		</li>
 * 		<li>Initialize it by calling init<br>
 * 			<pre>
 * 			{@code
 * 			videoPlayer.init(activity, props, root);
 * 			}
 * 			</pre>
 * 		</li>
 * 		<li>Done!</li>
 * 	</ol>
 */
public class VideoPlayer implements RenraTiaGameActivity.BackButtonListener {

	
	// ------------------------------------------------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------------------------------------------------
	private static final String TAG = VideoPlayer.class.getSimpleName();
	private static final int SURFACE_CURTAIN_LAG = 300;
	private static final DateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");


	
	// ------------------------------------------------------------------------------------------------------------------
	// Private Members
	// ------------------------------------------------------------------------------------------------------------------
	private Activity mContext;
	private VideoPlayerProperties mProps;
	private MediaController mMediaController;
	private MediaPlayer mMediaPlayer;
	private TextureView mSurface;
	private View mSurfaceCurtain;
	private ImageButton mCloseButton;
	private ViewGroup mVideoRootContainer;
	private View mInputReceiver;
	private boolean finished = false;
	private boolean activityPaused = false;
	private boolean isDestroying = false;
	private int mBufferPercentage = 0;
	private VideoPlayerListener listener;
	private boolean shouldPlayAtResume = false;
	private int pausedPosition = -1;

	
	public void init(final Activity context, final VideoPlayerProperties properties, ViewGroup root) {

		Logging.log(TAG, "VideoPlayer.init");
	
		mContext = context;					// We need the context when creating media controller later
		mProps = properties;				// Save the properties so settings won't get lost
		
		// To receive global events
		EventBus.getDefault().register(this);
		
		// Register for back button event if the context is RenraTiaGameActivity
		if(mContext instanceof RenraTiaGameActivity) {
			RenraTiaGameActivity activity = (RenraTiaGameActivity)mContext;
			activity.setBackButtonListener(this);
		}
		
		// Create the view holding the surface on which the video will be rendered
		mVideoRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.videoplayer, root);
		
		// Find the surface to show curtains on while seeking, buffering, etc.
		mSurfaceCurtain = mVideoRootContainer.findViewById(R.id.video_texture_surface_curtain);
		
		// Grab the view holding and setup the desired video streaming texture surface
		mSurface = mVideoRootContainer.findViewById(R.id.video_texture_surface);
		mSurface.setSurfaceTextureListener(new TBSurfaceTextureListener());

		// Grab the close button view and add a listener to it if it should be visible
		mCloseButton = mVideoRootContainer.findViewById(R.id.video_texture_close);
		
		// Adjust the height of the video root container to the screen height
		int screenHeight = ViewUtil.getScreenResolution(context).second;
		Logging.log(TAG, "Setting screen height to " + screenHeight);
		// A freshly inflated container may have no layout params yet, so full-width params are
		// created with the screen height.
		if(mVideoRootContainer.getLayoutParams() == null) {
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight);
			mVideoRootContainer.setLayoutParams(layoutParams);
		} else {
			mVideoRootContainer.getLayoutParams().height = screenHeight;
		}
		mVideoRootContainer.requestLayout();
		
		// Apply the background color to the container and the curtain
		Logging.log(TAG, "Setting background colors. Bg r: " + mProps.red + ", g: " + mProps.green + ", b: " + mProps.blue + ", a: " + mProps.alpha);
		int textureContainerColor = Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue));
		mVideoRootContainer.findViewById(R.id.video_texture_container).setBackgroundColor(textureContainerColor);
		mSurfaceCurtain.setBackgroundColor(textureContainerColor);
		
		if(mProps.showCloseButton) {
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFinished();
				}
			});
		} else {
			mCloseButton.setVisibility(View.GONE);
		}

		// Pause Unity while watching videos....
		pauseUnity();

		// The input receiver layer receives the key events
		mInputReceiver = mVideoRootContainer.findViewById(R.id.video_texture_touchreceiver);
		mInputReceiver.setVisibility(View.VISIBLE);

		// If the video is to be closed when clicked - use the touch receiver layer for the clicks
		if(mProps.closeOnClick) {
			Logging.log(TAG, "close on click = true -> using touchReceiver layer");
			mInputReceiver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logging.log(TAG, "touchReceiver.onClick()");
					onFinished();
				}
			});
		}

		mInputReceiver.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Logging.log(TAG, "Input receiver received key event.");
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					Logging.log(TAG, "InputReceiver received onKey() -> ");
					onFinished();
					return true;
				}
				return false;
			}
		});
		
		// Add the player view to the root container
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is added on the UI thread. The container was inflated before this, so
				// its children were found beforehand.
				ViewUtil.getRootContainer(context).addView(mVideoRootContainer);
			}
		});
		Logging.log(TAG, "View added.");
	}

	/**
	 * Show or hide the surface that is normally showing where the video texture is.<br>
	 * This can be useful in some situations where the surface has invalidated states, for example on
	 * configuration changes. Delay should be less than the time it takes for the configuration rendering
	 * to complete.
	 * @param show Show or hide the surface curtain
	 * @param delay Hide the curtain after a delay. A value of zero or less means that the curtain is hidden without that delay
	 */
	public void toggleCurtain(boolean show, long delay) {
		if(show)
			mSurfaceCurtain.setVisibility(View.VISIBLE);
		else {
			// The curtain is already gone, so no hiding work is scheduled.
			if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.GONE)
				return;

			// Any positive delay gives the same fixed 150 ms wait before the curtain is hidden.
			if(delay > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Delayed runnables can fire after destroy has nulled the curtain and the
						// context, so each one checks them again before touching views.
						if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Logging.log(TAG, "Setting curtain visibility to gone");
									mSurfaceCurtain.setVisibility(View.GONE);
								}
							});
						}
					}
				}, 150);
			} else {
				// On devices whose model name contains "Nexus", the curtain fades out after 300 ms
				// and is set to gone at 600 ms. Other devices drop it at once.
				if(Build.MODEL.contains("Nexus")) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
										animation.setDuration(SURFACE_CURTAIN_LAG);
										mSurfaceCurtain.setAnimation(animation);
										mSurfaceCurtain.startAnimation(animation);
									}
								});
							}
						}
					}, SURFACE_CURTAIN_LAG);
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE && mContext != null) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Logging.log(TAG, "Setting curtain visibility to gone");
										mSurfaceCurtain.setVisibility(View.GONE);
									}
								});
							}
						}
					}, SURFACE_CURTAIN_LAG * 2);
				} else {
					mSurfaceCurtain.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Set the video player listener, which will be notified when the video has finished.
	 * @param listener
	 */
	public void setVideoPlayerListener(VideoPlayerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Cleans up all connections in the hierachy and releases so that memory is cleared.
	 */
	private void destroy() {
		Logging.log(TAG, "destroy() -> Resuming unity and stopping media player");
		// This flag is set first so that code reached during teardown does not start a second
		// destroy.
		isDestroying = true;
		// Release the media controller
		if(mMediaController != null) {
			// The controller is hidden, which stops its progress updates, before the player is
			// released.
			mMediaController.hide();
		}

		// Release the MediaPlayer instance
		if(mMediaPlayer != null) {
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
		}
			
		// Release the TextureView
		if(mSurface != null) {
			mSurface.setSurfaceTextureListener(null);
		}
		
		// Release the close button
		if(mCloseButton != null) {
			mCloseButton.setOnClickListener(null);
		}
		
		if(mSurfaceCurtain != null && mSurfaceCurtain.getVisibility() == View.VISIBLE)
			mSurfaceCurtain.setVisibility(View.GONE);
		
		// Unregister for global events
		EventBus.getDefault().unregister(this);
		
		// Unregister for back button event from RenraTiaGameActivity
		if(mContext instanceof RenraTiaGameActivity) {
			RenraTiaGameActivity activity = (RenraTiaGameActivity)mContext;
			activity.setBackButtonListener(null);
		}
		
		// Remove the view hierachy
		Logging.log(TAG, "destroy() -> Removing view!");
		// The view must be removed before mContext is nulled below, because getRootContainer looks
		// the container up through mContext.
		getRootContainer().removeView(mVideoRootContainer);
		getRootContainer().requestLayout();
		
		// Resume Unity
		resumeUnity();

		// Nullify all members and views
		mMediaPlayer = null;
		mMediaController = null;
		mSurface = null;
		mSurfaceCurtain = null;
		mCloseButton = null;
		mVideoRootContainer = null;
		mInputReceiver = null;
		mBufferPercentage = 0;
		// After this the instance is spent. init is the only place that recreates the views, and
		// mContext is now null.
		finished = true;
		mContext = null;
		
		// Report to listener if they exist
		if(listener != null) {
			// The listener is notified last, after the views are removed and Unity has been
			// resumed.
			listener.onVideoFinished();
		}

	}

	/**
	 * Unity is paused through the event bus for the whole time the video is shown. Every path that
	 * ends the player reaches destroy, which posts the matching resume.
	 */
	private void pauseUnity() {
		Logging.log(TAG, "Posting pauseUnity event");
		EventBus.getDefault().post(new Events.PauseUnityEvent());
	}
	
	private void resumeUnity() {
		Logging.log(TAG, "Posting resumeUnity event");
		EventBus.getDefault().post(new Events.ResumeUnityEvent());
	}
	
	/**
	 * @return True if the video has finished playing or closed prematurely
	 */
	public boolean isFinished() {
		return finished;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	// RenraTia event receivers
	// ------------------------------------------------------------------------------------------------------------------

	private ViewGroup getRootContainer() {
		// The root is taken as the parent of the deepest leaf view under android.R.id.content, not
		// the content view itself.
		return (ViewGroup) ViewUtil.getLeafView(mContext.findViewById(android.R.id.content)).getParent();
	}
	
	public void onFinished() {
		destroy();
	}
	
	public void onError() {
		destroy();
	}


	// ------------------------------------------------------------------------------------------------------------------
	// Private methods
	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Called when the surface is available and VideoPlayer can start playing it.
	 * @param surface The TextureView surface upon which the movie will be drawn
	 */
	private void prepareAndStartVideoPlayer(final Surface surface) {

		Logging.log(TAG, "prepareAndStartVideoPlayer() -> called.");

		// A player that already exists means the surface was recreated, for example after a size
		// change. The new surface is attached and playback continues without preparing again.
		if(mMediaPlayer != null) {
			Logging.log(TAG, "prepareAndStartVideoPlayer() -> mMediaPlayer is not null. probably ready to play. " +
					"Paused position: " + pausedPosition + ", file length: " + mMediaPlayer.getDuration());
			mMediaPlayer.setSurface(surface);
			// A saved position is honoured only if it is positive and still inside the clip.
			// Playback starts from the seek-complete callback, so it resumes at the saved spot
			// rather than at the old one.
			if(pausedPosition > 0 && mMediaPlayer.getDuration() > pausedPosition) {
				mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {

						mp.start();
						logTime("MediaPlayer.onSeekComplete");
						// The one-shot listener is removed so that later seeks, for example from
						// the media controller, do not call start again.
						mMediaPlayer.setOnSeekCompleteListener(null);
						// On API level 16 and lower the curtain is lifted here, after a fixed lag.
						// Newer levels lift it from the rendering-start info callback instead.
						if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
							toggleCurtain(false, SURFACE_CURTAIN_LAG);
					}
				});
				mMediaPlayer.seekTo(pausedPosition);
			} else {
				logTime("MediaPlayer not null and starting....");
				mMediaPlayer.start();
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
					toggleCurtain(false, SURFACE_CURTAIN_LAG);
			}
		} else {

			Logging.log(TAG, "prepareAndStartVideoPlayer() -> MediaPlayer is null, creating new....");

			// MUST call create to build a MediaPlayer instance
			if(mProps.isAbsolutePath) {
				Logging.log(TAG, "Treating " + mProps.movieUri + " as an absolute path.");
				mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
			} else {
				String filePathFromAssets = getFilePathFromAssets(mProps.movieUri);
				if(filePathFromAssets == null) {
					Logging.logError(TAG, "prepareAndStartVideoPlayer() -> Failed to get file path from assets for file: " + mProps.movieUri);
					File absolutePathFile = new File(mProps.movieUri);
					if(absolutePathFile.exists()) {
						Logging.logWarning(TAG, "prepareAndStartVideoPlayer() -> Using path " + mProps.movieUri + " as absolute path. Please update referencing call to add correct prop.");
						mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
					} else {
						Logging.logError(TAG, "And path is not absolute");
						// Nothing playable was found, so the player is torn down and the listener
						// is told it finished.
						destroy();
					}
				} else {
					Logging.log(TAG, "prepareAndStartVideoPlayer() -> Setting video uri to " + filePathFromAssets);
					mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(filePathFromAssets));
				}
			}

			// MediaPlayer.create returns null when it cannot open the source. The isDestroying
			// check stops destroy from running a second time after the missing-file branch above
			// has already called it.
			if(mMediaPlayer == null) {
				Logging.log(TAG, "Failed to create MediaPlayer. Will destroy VideoPlayer instance.");
				if(!isDestroying)
					this.destroy();
				return;
			}

			// Setting the OnInfoListener to receive rendering start to show the surface later
			mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					// The curtain stays up until the first video frame is actually drawn. This
					// hides the empty or stale surface while the video is preparing.
					if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
						Logging.log(TAG, "onInfo(MEDIA_INFO_VIDEO_RENDERING_START): " + extra);
						toggleCurtain(false, -1);
					}

					return false;
				}
			});

			mMediaPlayer.setSurface(surface);

			if(mProps.showUi) {
				mMediaController = new TBMediaController(mContext);
				mMediaController.setAnchorView(mSurface);
				TBMediaPlayerControl mediaPlayerControl = new TBMediaPlayerControl();
				mMediaController.setMediaPlayer(mediaPlayerControl);
			}

			if(mProps.startPos > 0) {
				// startPos is in seconds and seekTo takes milliseconds, so a startPos of 3 seeks
				// to 3000 ms.
				mMediaPlayer.seekTo(mProps.startPos * 1000);
			}

			mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					mBufferPercentage = percent;
				}
			});
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {

					logTime("MediaPlayer.onPrepared()");

					// Enable the media controller in a later pass of the message queue
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Logging.log(TAG, "onPrepared() -> enabling media controller");
							if(mMediaController != null)
								mMediaController.setEnabled(true);
						}
					});

					// Recalculate the surface layout now that we have prepared
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mSurface.getLayoutParams();
					FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams)mVideoRootContainer.getLayoutParams();
					float videoWidth = mp.getVideoWidth();
					float videoHeight = mp.getVideoHeight();
					float screenWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
					float screenHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
					float wRatio, hRatio, aRatio;
					float videoRatio = videoWidth / videoHeight;
					float screenRatio = screenWidth / screenHeight;


					if(mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT) {
						Logging.log(TAG, "onPrepared() -> AspectFit. Screen w: " + screenWidth + ", h: " + screenHeight + ". " +
								"Video w: " + videoWidth + ", h: " + videoHeight);
						// Aspect fit letterboxes the video. With a 1920x1080 screen (ratio 1.78)
						// and a 1440x1080 video (ratio 1.33), the else branch sizes the surface to
						// 1440x1080. A wider video is limited by the screen width instead.
						if(videoRatio > screenRatio) {
							params.width = (int)screenWidth;
							params.height = (int)(screenWidth / videoRatio);
						} else {
							params.width = (int)(screenHeight * (videoWidth / videoHeight));
							params.height = (int)screenHeight;
						}
					} else if(mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FILL) {
						// Aspect fill takes the larger of the two scale factors so the video
						// covers the screen. With a 1920x1080 screen and a 1440x1080 video, wRatio
						// is 1.333 and hRatio is 1.0, so the video is scaled to 1920x1440.
						wRatio = screenWidth / videoWidth;
						hRatio = screenHeight / videoHeight;
						aRatio = Math.max(wRatio, hRatio);

						// Overflowing parts are centered by negative margins
						int horizontalMarg = 0;
						int verticalMarg = 0;
						float setWidth = videoWidth * aRatio;
						float setHeight = videoHeight * aRatio;
						float horizontalMargins = setWidth - screenWidth;
						float verticalMargins = setHeight - screenHeight;
						// Only the overflowing axis gets a negative margin, half the overflow on
						// each side. In the example above the 360 px vertical overflow gives -180
						// at the top and -180 at the bottom.
						if (horizontalMargins > 0)
							horizontalMarg = -(int)(horizontalMargins / 2.0f);
						if (verticalMargins > 0)
							verticalMarg = -(int)(verticalMargins / 2.0f);

						Logging.log(TAG, String.format("onPrepared() -> AspectFill. Screen w: %s, h: %s. Video w: %s, h: %s. wRatio: %s, hRatio: %s, Ratio: %s. Set w: %s, h: %s, Margins horizontal: %s, vertical: %s",
								screenWidth, screenHeight, videoWidth, videoHeight, wRatio, hRatio, aRatio, setWidth, setHeight, horizontalMarg, verticalMarg));

						params.width = (int)setWidth;
						params.height = (int)setHeight;
						containerParams.width = params.width;
						containerParams.height = params.height;
						// The container is given the same oversized size and is centered, so the
						// cropped parts fall evenly off both edges.
						containerParams.gravity = Gravity.CENTER;

						if(horizontalMarg < 0 || verticalMarg < 0) {
							Logging.log(TAG, "onPrepared() -> Setting negative margins on surface");
							params.setMargins(horizontalMarg, verticalMarg, horizontalMarg, verticalMarg);
							containerParams.setMargins(horizontalMarg, verticalMarg, horizontalMarg, verticalMarg);
						}

					} else if(videoRatio > screenRatio) {
						params.width = (int)screenWidth;
						params.height = (int)(screenWidth / videoRatio);
						containerParams.width = (int)screenWidth;
						containerParams.height = (int)(screenWidth / videoRatio);
					} else {
						params.width = (int)(screenHeight * videoRatio);
						params.height = (int)screenHeight;
						containerParams.width = (int)(screenHeight * videoRatio);
						containerParams.height = (int)screenHeight;
					}
					Logging.log(TAG, "onPrepared() -> Video Layout size set to: width: " + params.width + ", height: " + params.height
							+ ". Margins. l: " + params.leftMargin + ", t: " + params.topMargin + ", r: " + params.rightMargin + ", b: " + params.bottomMargin + ".");
					mSurface.setLayoutParams(params);
					mVideoRootContainer.setLayoutParams(containerParams);
					mVideoRootContainer.postInvalidate();

					logTime("onPrepared() -> Recalculating layout.");

					// Playback starts only after the layout has been recalculated for the real
					// video size.
					mp.start();
				}
			});

			mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");
				}
			});

			// The player closes on completion only when closeOnFinish is set. Otherwise it stays
			// on the last frame until it is closed by click, the close button or back.
			if(mProps.closeOnFinish) {
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						onFinished();
					}
				});
			}

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		}

	}
	
	private void logTime(final String msg) {
		Logging.log(TAG, String.format("TimeLog: %s -> %s", logFormat.format(new Date()), msg));
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	// Input events
	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * When the user has clicked or tapped on the screen.
	 * If the <code>closeOnClick</code> property was set to false the media controller will be shown.
	 * @param event
	 * @return False in order to allow the event to be propagated through the hierachy.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		if(!mProps.closeOnClick) {
			if(mMediaController != null) {
				// While the video does not close on click, a tap shows the controls for 5000 ms.
				mMediaController.show(5000);
			}
		}
			
		// False = pass the event on
		return false;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	// Private Helpers
	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * Get the absolute path to a specified file asset
	 * @param file The file name of the file
	 * @return Absolute path to the file or null if it was not found
	 */
	private String getFilePathFromAssets(String file) {
		/*
		 * Is the file already stored in the app specific internal storage?
		*/
		String newPath = mContext.getFilesDir().getAbsolutePath() + "/" + file;
		File destIfExist = new File(newPath);
		if(destIfExist.exists()) {
			Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
			return destIfExist.getAbsolutePath();
		}
		
		/*
		 * Copy file from assets to the specific file path
		 */
		Logging.log(TAG, "Trying to copy file from assets to internal storage.");
		// Copy failures are logged and swallowed, so success is judged only by whether the target
		// file exists afterwards.
		copyFileFromAssets(newPath, file);
		File destCopied = new File(newPath);
		if(destCopied.exists()) {
			Logging.log(TAG, "File copied to internal storage. Returning " + destCopied.getAbsolutePath() + " for playing the file.");
			return destCopied.getAbsolutePath();
		}

		/*
		 * Copy file from expansion file to the specific file path
		 */
		Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
		// Note: copyFileFromExpansionFile copies the video to the internal storage as well.
		copyFileFromExpansionFile(newPath, file);
		File destExpansion = new File(newPath);
		if(destExpansion.exists()) {
			return destExpansion.getAbsolutePath();
		}
		
		Logging.log(TAG, "Failed to find video file.");
		return null;
	}
	
	private void copyFileFromAssets(String newPath, String file) {
		
		InputStream in = null;
		try {
			in = mContext.getAssets().open(file);
			copyVideo(in, newPath);
		} catch (Exception e) {
			Logging.logError(TAG, "Exception while copying video file from assets.", e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
	}
	
	private void copyFileFromExpansionFile(String newPath, String file) {
		// Get an expansion file if it exists - it should
    	ZipResourceFile expansionFile = null;
		
    	int versionCode = getVersionCode();
		try {
			// The player's own version code selects the main expansion file. The 0 means no patch
			// file is used.
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, versionCode, 0);
		} catch (IOException e) {
			Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
		}
		
		// If the file exists - try to read the video from it!
		if(expansionFile != null) {
			InputStream in = null;
			try {
				in = expansionFile.getInputStream("assets/"+file);
				
				copyVideo(in, newPath);
				
			} catch (IOException e) {
				Logging.logError(TAG, "Exception while trying to read "+file+" from expansion file.", e);
			} finally {
				if (in != null) {
					try { in.close(); } catch (Exception e) { }
				}
				
			}
		}
	}

	/**
	 * Copy the video from the input stream to the given path. Returns true if it was copied, otherwise false.
	 * The input stream is closed afterwards.
	 * 
	 * @param in  An input stream that reads the file to copy
	 * @param newPath Absolute path to write the file to
	 */
	private Boolean copyVideo(final InputStream in, final String newPath) {
		BufferedOutputStream out = null;
		Boolean copied = false;
		try {
			out = new BufferedOutputStream(new FileOutputStream(new File(newPath)));
			Logging.log(TAG, "Created fileoutputstream for video.");
			
			// The file is copied in 1 KB chunks. read returns -1 at end of stream.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			copied = true;
		} catch (IOException e) {
			Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
			// A partly written file would pass for a copied one, so it is removed.
			new File(newPath).delete();
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
			if (out != null) {
				try { out.close(); } catch (Exception e) { }
			}
		}
		
		return copied;
	}
	
	private int getVersionCode() {
		// This stays 0 if the package lookup throws.
		int versionCode = 0;
    	try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {}
    	
    	return versionCode;
	}

	// ------------------------------------------------------------------------------------------------------------------
	// Helper classes
	// ------------------------------------------------------------------------------------------------------------------
	private final class TBSurfaceTextureListener implements TextureView.SurfaceTextureListener {
		private int updateCount = 0;
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
			// A new Surface is wrapped around each texture the view hands out.
			final Surface surface = new Surface(surfaceTexture);
			prepareAndStartVideoPlayer(surface);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
			Logging.log(TAG, "onSurfaceTextureSizeChanged");
			// A size change rebinds the player to the surface unless the activity is paused. The
			// player already exists at that point, so the resume branch is taken.
			if(!activityPaused)
				prepareAndStartVideoPlayer(new Surface(surfaceTexture));
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
			Logging.log(TAG, "onSurfaceTextureDestroyed");
			// Returning true lets the view release the SurfaceTexture.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		}
	}

	private final class TBMediaPlayerControl implements android.widget.MediaController.MediaPlayerControl {

		@Override
		public void start() {
			mMediaPlayer.start();
		}

		@Override
		public void pause() {
			mMediaPlayer.pause();
		}

		@Override
		public int getDuration() {
			return mMediaPlayer.getDuration();
		}

		@Override
		public int getCurrentPosition() {
			return mMediaPlayer.getCurrentPosition();
		}

		@Override
		public void seekTo(int pos) {
			mMediaPlayer.seekTo(pos);
		}

		@Override
		public boolean isPlaying() {
			return mMediaPlayer.isPlaying();
		}

		@Override
		public int getBufferPercentage() {
			return mBufferPercentage;
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return mMediaPlayer.getCurrentPosition() > 0;
		}

		@Override
		public boolean canSeekForward() {
			return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration();
		}

		@Override
		public int getAudioSessionId() {
			// Only this getter tolerates a released player. The other methods assume mMediaPlayer
			// is set.
			return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
		}
	}

	private class TBMediaController extends MediaController {

		public TBMediaController(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			Logging.log(TAG, "MediaController.dispatchKeyEvent. Event action: " + event.getAction());
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Logging.log(TAG, "MediaController received back button event.");
			}
			return super.dispatchKeyEvent(event);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	// Callback interfaces
	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * VideoPlayerListener notifies callers about video playback updates.
	 */
	public interface VideoPlayerListener {
		/**
		 * The video player finished video playback.
		 */
		public void onVideoFinished();
	}

	// ------------------------------------------------------------------------------------------------------------------
	// BackButtonListener implementation
	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onBackButtonPressed() {
		Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from RenraTiaNativeActivity:");
		onFinished();
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------------
	// Event Bus events
	// ------------------------------------------------------------------------------------------------------------------
	
	@Subscribe
	public void onConfigurationChanged(Events.OnConfigurationChangedEvent event) {
		Logging.log(TAG, "configurationChanged.");
		if(mSurface != null) {
			mSurface.dispatchConfigurationChanged(event.getNewConfig());
			mSurface.requestLayout();
			mSurface.invalidate();
		}
	}

	@Subscribe
	public void onLifecycleEvent(Events.OnLifecycleEvent event) {
		switch (event.getEvent()) {
			case PAUSE:
				onPause();
				break;
			case RESUME:
				onResume();
				break;
			case DESTROY:
				onDestroy();
				break;
			default:
				break;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	// From activity
	// ------------------------------------------------------------------------------------------------------------------
	private void onResume() {
		Logging.log(TAG, "onActivityResume()");
		if(shouldPlayAtResume) {
			shouldPlayAtResume = false;
			// The saved position is used once here and then cleared, so a later surface change
			// does not jump back to it.
			if(pausedPosition > 0) {
				mMediaPlayer.seekTo(pausedPosition);
				pausedPosition = -1;
			}
			mMediaPlayer.start();
		}
		activityPaused = false;
	}

	/**
	 * Called when the activity is paused.
	 */
	public void onPause() {
		Logging.log(TAG, "onActivityPause()");
		activityPaused = true;
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			shouldPlayAtResume = true;
			// The position is saved only if the video was playing, so resume does not start a
			// video the user had paused.
			pausedPosition = mMediaPlayer.getCurrentPosition();
			mMediaPlayer.pause();
		}
	}

	/**
	 * Called when the activity is destroyed.
	 */
	public void onDestroy() {
		Logging.log(TAG, "onActivityDestroy()");
		onFinished();
	}

	// ------------------------------------------------------------------------------------------------------------------
	// Static helpers
	// ------------------------------------------------------------------------------------------------------------------
	private int colorFromFloat(float balance) {
		// Maps 0f to 1f onto 0 to 255 with truncation, so 0.5f gives 127. Values outside that
		// range are not clamped.
		return (int) (balance * 255);
	}
}
