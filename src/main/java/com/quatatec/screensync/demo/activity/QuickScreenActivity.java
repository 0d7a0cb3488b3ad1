/*
 * Starts and stops casting this device's screen to a server whose address arrives in the
 * "intentIp" and "intentPort" extras. The start button passes device-specific permission steps,
 * then asks the system for screen capture. A granted result starts one of two recording services,
 * chosen once in initData from the "SoftCode" preference, with fixed stream settings. Local
 * broadcasts report cast state, server replies and socket failures. Cast state sets `running` and
 * the UI, while `stopped` keeps the stop sequence of stopRecording plus hiding the float window
 * from running twice. A screen on/off receiver starts or stops a connection-check thread while
 * casting.
 */
package com.quatatec.screensync.demo.activity;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.Utils.DevicesUtils;
import com.quatatec.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.quatatec.screensync.cast.ScreenRecordService;
import com.quatatec.screensync.demo.Notifications;
import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.floatwindow.FloatWindowInstance;
import com.quatatec.screensync.demo.rtspConnection.rtspClientConnectionCheckThread;
import com.quatatec.screensync.demo.socket.udp.UdpQuickScreenThread;
import com.quatatec.screensync.demo.utils.FloatWindowPermission;
import com.quatatec.screensync.demo.utils.HuaweiBackgroundPermission;
import com.quatatec.screensync.demo.utils.SharedPreUtils;
import com.quatatec.screensync.demo.utils.ToastUtil;
import com.quatatec.screensync.demo.widget.ExitScreenDialog;
import com.quatatec.screensync.demo.widget.HuaweiOpenPermissionDialog;

import java.util.Arrays;

public class QuickScreenActivity extends BaseActivity {

	private TextView closeButton;
	private TextView toggleHint;
	private ImageView toggleIcon;
	private TextView toggleButton;
	/**
	 * True while the last cast-state broadcast reported state 0; decides whether close, back and
	 * the toggle stop casting or just finish.
	 */
	private boolean running = false;
	/**
	 * Set once the stop sequence has run; nothing in this class resets it to false.
	 */
	private boolean stopped = false;
	private ExitScreenDialog exitDialog;
	private String serverIp;
	private int serverPort;
	/**
	 * Picks the recording service; stopRecording and handleScreenCaptureResult read the same flag,
	 * so nativeStop goes to the service that nativeStart launched.
	 */
	private boolean useSaveAndPush = true;
	private HuaweiOpenPermissionDialog permissionDialog;

	/**
	 * Starts at 8554 and is overwritten by each cast-state broadcast; only the UDP announcement
	 * thread reads it.
	 */
	int rtspPort ;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The capture result is handled before the superclass sees it.
		handleScreenCaptureResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Notifications notifications;

	@Override
	protected void bindViews() {
		toggleButton = findViewById(R.id.screen_share_preview_toggle);
		toggleIcon = findViewById(R.id.screen_share_preview_toggle_icon);
		toggleHint = findViewById(R.id.screen_share_preview_toggle_hint);
		closeButton = findViewById(R.id.preview_actionbar_close);

		// Confirming exit runs the one-time stop sequence and then always finishes, even if
		// casting had already stopped.
		exitDialog = new ExitScreenDialog(context, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				if (!stopped) {
					stopRecording();
					FloatWindowInstance.hide();
					stopped = true;
				}
				finish();
			}
		});



		permissionDialog = new HuaweiOpenPermissionDialog(context, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
				// On Android O and later it opens one settings screen, on older versions another;
				// any exception falls back to the app details page.
				if (DevicesUtils.getSdkVersion() >= Build.VERSION_CODES.O)
				{
					try
					{
						HuaweiBackgroundPermission.huaweiJumpBootManager(context);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						HuaweiBackgroundPermission.huaweiJumpAppDetail(context);
					}
				}
				else
				{
					try
					{
						HuaweiBackgroundPermission.huaweiJumpScreenLockKillManager(context);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						HuaweiBackgroundPermission.huaweiJumpAppDetail(context);
					}
				}
			}
		});
	}

	private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The lock is the receiver object itself, so it only serialises calls to this
			// receiver.
			synchronized (this) {
				// Screen on ends any pending check and drops the thread, so the next screen-off
				// builds a fresh one.
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && connectionCheckThread != null) {
					connectionCheckThread.stopChecking();
					connectionCheckThread = null;
				}
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					if (running) {
						// A missing or finished check is replaced, a new one started, a running one left alone.
						if (connectionCheckThread == null || connectionCheckThread.getState() == Thread.State.TERMINATED) {
							connectionCheckThread = new rtspClientConnectionCheckThread(context);
							connectionCheckThread.start();
						} else if (connectionCheckThread.getState() == Thread.State.NEW) {
							connectionCheckThread.start();
						}
					}
				}
			}
		}
	};

	/**
	 * 接收投屏相关广播
	 */
	private BroadcastReceiver castStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Work is moved to the UI thread because it updates views and the `running` field.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String action = intent.getAction();
					if (action.equals("com.intent.action.screencast")) {
						// An absent "state" extra defaults to 1, which counts as not running; an
						// absent port falls back to 8554.
						boolean castState = intent.getIntExtra("state", 1) == 0;
						rtspPort = intent.getIntExtra("castStateRtspPort", 8554);
						// 开启udp广播
						if (!running) {
							new UdpQuickScreenThread(QuickScreenActivity.this.context, true, serverIp, serverPort, rtspPort).start();
						}
						updateRunningState(castState);
					}

					//指令识别
					else if (action.equals("SHARE_SCREEN_QUICK_RESPONSE")) {
						byte[] iResult=intent.getByteArrayExtra("responseSubCmd");
						// Drops the first and last byte and decodes the rest with the default
						// charset: bytes {x,'o','k',y} give "ok". The array must hold at least two
						// bytes.
						byte[] body=Arrays.copyOfRange(iResult, 1, iResult.length - 1);
						String splitCode=new String(body);
						if(splitCode.equals("ok")){
							// "ok" shows the floating window; any other reply closes this screen.
							FloatWindowInstance.show(getApplicationContext());
						}else{
							finish();//退出当前页面
						}
					}

					//切换到工具
					else if (action.equals("transit_intent")) {
						FloatWindowInstance.switchToToolIfCreated();
					}

					//连接异常
					else if (action.equals("SocketExcption")) {
						// Socket errors and timeouts both toast, run the one-time stop sequence
						// and finish.
						Toast.makeText(QuickScreenActivity.this,"连接异常！",Toast.LENGTH_SHORT).show();
						if (!stopped) {
							stopRecording();
							FloatWindowInstance.hide();
							stopped = true;
						}
						finish();
					}

					//连接超时
					else if (action.equals("SocketTimeOut")) {
						Toast.makeText(QuickScreenActivity.this,"连接超时！",Toast.LENGTH_SHORT).show();
						if (!stopped) {
							stopRecording();
							FloatWindowInstance.hide();
							stopped = true;
						}
						finish();
					}

					//取消预览
					else if (action.equals("rtspClientDisconnetion")) {
						// This path leaves `stopped` false, so onDestroy later runs the stop
						// sequence again.
						stopRecording();
						FloatWindowInstance.hide();
					}
				}
			});

		}
	};
	private rtspClientConnectionCheckThread connectionCheckThread;

	@Override
	public void onBackPressed() {
		// Back only asks for confirmation while casting; otherwise it leaves directly.
		if (!running){
			finish();
		}else{
			exitDialog.show();
		}
	}

	@Override
	public void onDestroy() {
		// stopChecking is called even if the thread was never started.
		if (connectionCheckThread != null) {
			connectionCheckThread.stopChecking();
		}
		if (!stopped) {
			stopRecording();
			FloatWindowInstance.hide();
			stopped = true;
		}
		// Clears the flag that was set to true when screen capture was requested.
		SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", false);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(castStateReceiver);
		// The screen receiver was registered on the activity itself, not through
		// LocalBroadcastManager, so it is removed the same way.
		unregisterReceiver(screenStateReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When the ROM check passes and casting is active, pausing starts the connection check,
		// with the same thread-state handling as screen-off.
		if (FloatWindowPermission.checkIsMeizuRom() && running) {
			// 监听息屏状态
			// A missing or finished check is replaced, a new one started, a running one left alone.
			if (connectionCheckThread == null || connectionCheckThread.getState() == Thread.State.TERMINATED) {
				connectionCheckThread = new rtspClientConnectionCheckThread(context);
				connectionCheckThread.start();
			} else if (connectionCheckThread.getState() == Thread.State.NEW) {
				connectionCheckThread.start();
			}

		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!StreamerLibrary.rtspClientIsConnecting()) {
			if (running) {
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 向系统申请录屏权限，并获得返回值
	 */
	private void requestScreenCapture() {
		// Must match the request code tested in handleScreenCaptureResult, or the result is
		// ignored.
		final int VIDEO_RECORD_REQUEST_CODE = 1;
		MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		Intent intent = projectionManager.createScreenCaptureIntent();
		startActivityForResult(intent, VIDEO_RECORD_REQUEST_CODE);
	}

	/**
	 * 结束录屏
	 */
	private void stopRecording() {
		final Intent intent;

		if (useSaveAndPush){
			intent = new Intent(this, ScreenRecordSaveFileAndPushService.class);
		}else {
			intent = new Intent(this, ScreenRecordService.class);
		}
		// Stopping is a "nativeStop" command sent through startService to the chosen service,
		// followed by removing the notification.
		intent.setAction("nativeStop");
		startService(intent);
		notifications.cancel();
	}

	@Override
	protected void initData() {
		serverIp = getIntent().getStringExtra("intentIp");
		// The port extra must be a decimal string; it is parsed and unboxed into an int here.
		serverPort = Integer.valueOf(getIntent().getStringExtra("intentPort"));
		 rtspPort = 8554;
		//默认为false
		updateRunningState(false);

		//广播接收截屏相关数据
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.intent.action.screencast");
		filter.addAction("SHARE_SCREEN_QUICK_RESPONSE");
		filter.addAction("transit_intent");
		filter.addAction("SocketExcption");
		filter.addAction("SocketTimeOut");
		filter.addAction("rtspClientDisconnetion");
		LocalBroadcastManager.getInstance(this).registerReceiver(castStateReceiver, filter);

		//广播监听屏幕点亮状态
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

		registerReceiver(screenStateReceiver, screenFilter);
		notifications = new Notifications(getApplicationContext());


			// "SoftCode" true selects ScreenRecordService; the default false selects the
			// save-and-push service.
			useSaveAndPush = !SharedPreUtils.getInstance().getBoolean("SoftCode", false);
	}

	@Override
	protected void setListeners() {
		// Created but not started; the screen-off receiver and onPause start it because its state
		// is still NEW.
		connectionCheckThread = new rtspClientConnectionCheckThread(context);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (running) {
					exitDialog.show();
				} else {
					finish();
				}
			}
		});
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (running) {
					if (!stopped) {
						stopRecording();
						FloatWindowInstance.hide();
						stopped = true;
					}
					finish();
				} else {
					// On flagged ROMs at API 24 or lower without overlay permission, the user is
					// sent to the permission screen and no capture is requested.
					if (FloatWindowPermission.checkIsMeizuRom() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && !FloatWindowPermission.checkFloatWindowPermission(context)) {
						FloatWindowPermission.gotoMeizuPermission(context);
						ToastUtil.showToast(getResources().getString(R.string.open_float_permission));
					} else {
						if(DevicesUtils.getManufacturer().toUpperCase().equals("HUAWEI")){
							//当第一次开启华为或荣耀的后台无法再被kill时申请，
							//否则不再申请。
							if(!SharedPreUtils.getInstance().getBoolean("huawei_permission_status",false)){
								SharedPreUtils.getInstance().putBoolean("huawei_permission_status",true);
								permissionDialog.show();
							}else {
								requestScreenCapture();
								SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
							}
						}else{
							requestScreenCapture();
							SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
						}

					}
				}
			}
		});
	}

	@Override
	protected void setContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_quick_screen);
	}

	private void handleScreenCaptureResult(int requestCode, int resultCode, Intent data) {
		// Ignores results for any other request code.
		if (requestCode != 1) {
			return;
		}
		// On denial the permission dialog is closed if open and no service starts.
		if (resultCode != Activity.RESULT_OK) {
			if (permissionDialog != null && permissionDialog.isShowing()){
				permissionDialog.dismiss();
			}
			return;
		}

		Notification notification =	notifications.buildNotification(1L);
		Intent service;
		if (useSaveAndPush){
			  service = new Intent(this, ScreenRecordSaveFileAndPushService.class);
		}else {
			 service = new Intent(this, ScreenRecordService.class);
		}

		// Stream settings are fixed here: 20 fps, 720x1280, bit rate 3600000, i_frame 2 and RTSP
		// port 8554, regardless of the rtspPort field.
		service.putExtra("frameRate", 20);
		service.putExtra("rtspPort", 8554);
		service.putExtra("width", 720);
		service.putExtra("height", 1280);
		service.putExtra("resultCode", resultCode);
		service.putExtra("data", data);
		service.putExtra("notification", notification);
		service.putExtra("bitRate", 3600000);
		service.putExtra("i_frame", 2);
		service.setAction("nativeStart");
		// Android O and later need startForegroundService for a service started from here; older
		// versions use startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(service);
		} else {
			startService(service);
		}
	}

	/**
	 * Sets `running` and swaps the button text, hint and icon between their started and stopped
	 * forms.
	 */
	private void updateRunningState(boolean state) {
		running = state;
		toggleButton.setText(running ? R.string.screen_share_preview_stop : R.string.screen_share_preview_start);
		toggleHint.setText(running ? R.string.screen_share_preview_running : R.string.screen_share_preview_click_to_start);
		toggleIcon.setImageResource(running ? R.mipmap.img_quick_run : R.mipmap.img_quick_stop);
	}
}
