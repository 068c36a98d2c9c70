/*
 * Static controller for one camera preview placed in a caller's container, driving either local
 * file recording or a live push. A push goes to an rtmp/rtsp address directly, or to an address
 * the server resolves from a uid and returns by broadcast. The expected call order is initilize
 * (context, native libraries, authorisation, storage root), then setEncoderConfig, then onPrepare
 * (camera view and callback receiver), then startLive, and finally stopRecord, pauseRecord or
 * onExit. Recorder events come back through the recorderCallback broadcast receiver, which
 * forwards them to the IRecorderListener. On live failures it also drives reconnects, timed
 * keep-alive reports and a 15-second forced exit. All state is held in static fields shared by
 * these paths, and the live id and push address are also persisted in SharedPreferences so a
 * paused live can be restored.
 */
package com.rd.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.model.CameraInfo;
import com.rd.recorder.model.RecorderConfig;
import com.rd.recorder.utils.DisplayUtils;
import com.rd.recorder.utils.StoragePaths;
import com.rd.recorder.utils.RecorderInitializer;
import com.rd.recorder.utils.RecorderLog;
import com.rd.recorder.utils.TaskExecutor;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*录制管理类，负责录制启动停止、状态反馈和相机参数设置
 */
public final class RecorderManager {
  /**
   * 录制源类型，摄像头。
   */
  public static final int RECORDER_SOURCE_TYPE_CAMERA = 0;
  /**
   * 基础滤镜id，常规效果。
   */
  public static final int BASE_FILTER_ID_NORMAL = 0;
  /**
   * 基础滤镜的灰度滤镜id。.
   */
  public static final int BASE_FILTER_ID_GRAY = 1;
  /**
   * 基础滤镜的怀旧滤镜id.
   */
  public static final int BASE_FILTER_ID_SEPIA = 2;
  /**
   * 基础滤镜的冷调滤镜id..
   */
  public static final int BASE_FILTER_ID_COLD = 3;
  /**
   * 基础滤镜的暖调滤镜id...
   */
  public static final int BASE_FILTER_ID_WARM = 4;
  /**
   * Tag used only by the bind-result log in sendStateResult.
   */
  private static String logTag = "RecorderManager";
  /*录制配置，包括摄像头类型，帧率，码率，分辨率和是否开启美颜
   */
  private static RecorderConfig recorderConfig = new RecorderConfig();
  /*相机面板，显示相机画面
   */
  private static BaseCameraView cameraView;
  /*水印构建器目标类
   */
  private static Class<?> osdBuilderClass;
  /*水印构建器对象
   */
  private static OSDBuilder osdBuilder;
  /**
   * Holds the value last passed to setDebugable; the same call also switches LogUtil's debug
   * output.
   */
  private static boolean debugEnabled;
  /*相机面板父容器
   */
  private static RelativeLayout container;
  /**
   * 授权所用的Appid,Appsecret
   */
  private static String appId, appSecret;
  /**
   * 正在直播的rtmp地址
   */
  private static String livingRtmp;
  /*录制回调监听
   */
  private static IRecorderListener recorderListener;

  public static void setDebugable(boolean enable) {
    debugEnabled = enable;
    LogUtil.enableDebug(debugEnabled);
  }

  public static boolean isDebugable() {
    return debugEnabled;
  }

  /*录制消息的广播回调
   */
  private static BroadcastUtil recorderCallback = new BroadcastUtil() {
    // If a live start armed pendingThumbShot, the first screenshot is taken as the thumbnail. The
    // flag is cleared and the file goes to onUploadPic, and the listener is not told. Any other
    // screenshot is forwarded to the listener.
    @Override
    public void onScreenShot(Context context, int flag, String path) {
      if (pendingThumbShot) {
        pendingThumbShot = false;
        onUploadPic(path);
      } else if (recorderListener != null) {
        recorderListener.onScreenShot(flag, path);
      }
    }

    @Override
    public void onCamera(int flag, String errorInfo) {
      // Any camera report cancels the pending forced-exit check that reconnect schedules, so a
      // slow reconnect is not stopped by it.
      mainHandler.removeCallbacks(forcedExitRunnable);
      if (recorderListener != null) {
        recorderListener.onCamera(flag, errorInfo);
      }
    }

    @Override
    public void onLocalRecordPrepare(Context context) {
    }

    @Override
    public void onLocalRecordPaused(Context context, int flag, String errorInfo) {
    }

    @Override
    public void onLocalRecordFailed(Context context, int flag, String errorInfo) {
      RecorderLog.writeLog(this.toString() + "onLocalRecordFailed->" + flag + ",.,," + errorInfo);
      // Resetting maxStatus lets onRecordStatus report progress from zero again on the next
      // recording.
      maxStatus = 0;
      if (recorderListener != null) {
        recorderListener.onRecordFailed(flag, errorInfo);
      }
    }

    @Override
    public void onLocalRecordEnd(Context context, int flag, String errorInfo) {
      RecorderLog.writeLog(this.toString() + "onLocalRecordEnd->" + flag + ",.,," + errorInfo);
      if (recorderListener != null) {
        recorderListener.onRecordEnd(flag, errorInfo);
      }
    }

    @Override
    public void onLocalRecordBegin(Context context, int flag, String errorInfo) {
      // A new recording starts status tracking afresh; without this reset, smaller status values
      // from this session would be dropped.
      maxStatus = 0;
      RecorderLog.writeLog(this.toString() + "onLocalRecordBegin->" + flag + ",.,," + errorInfo);
      if (recorderListener != null) {
        recorderListener.onRecordBegin(flag, errorInfo);
      }
    }

    // With no network (a check result of 0), the live is ended and the failure is reported. With a
    // network, code -10 starts a reconnect: with no anchor it runs at once, and the failure is
    // reported only if ReconnectHelper.reconnect returns -1. With an anchor, the attempt is handed
    // to RetryFailRunnable on the TaskExecutor. Any other code ends the live and reports it.
    @Override
    public void onLiveRecordFailed(Context context, int flag, String errorInfo) {
      mainHandler.removeCallbacks(forcedExitRunnable);
      RecorderLog.writeLog(this.toString() + "onLiveRecordFailed->" + flag + ",.,," + errorInfo);
      // Clearing beginTime and maxStatus makes the delay and status tracking start over when the
      // next begin event arrives.
      beginTime = 0;
      maxStatus = 0;
      int value = CoreUtils.checkNetworkInfo(context.getApplicationContext());
      if (flag == -10 && value == 0) {
        errorInfo = "网络断开,直播已中断!";
      }
      if (value == 0) {
        updateLiveState(true);
        if (recorderListener != null) {
          recorderListener.onRecordFailed(flag, errorInfo);
        }
      } else {
        if (flag == -10) {
          // Setting firstReconnect again makes the next reconnect() send the prepare-to-reconnect
          // broadcast and report the reconnection to LiveUtils once more.
          firstReconnect = true;
          ReconnectHelper.reset();
          if (anchor == null) {
            if (ReconnectHelper.reconnect() == -1) {
              updateLiveState(true);
              if (recorderListener != null) {
                recorderListener.onRecordFailed(flag, errorInfo);
              }
            }
          } else {
            // anchor.canRepush is asked on the TaskExecutor rather than on the receiver's thread;
            // the original code and text are kept for the failure report.
            TaskExecutor.execute(new RetryFailRunnable(flag, errorInfo));
          }
        } else {
          updateLiveState(true);
          if (recorderListener != null) {
            recorderListener.onRecordFailed(flag, errorInfo);
          }
        }
      }
    }

    @Override
    public void onLiveRecordEnd(Context context, int flag, String errorInfo) {
      // End events also cancel the forced-exit check before the listener hears of them.
      mainHandler.removeCallbacks(forcedExitRunnable);
      RecorderLog.writeLog(this.toString() + "onLiveRecordEnd" + flag + ",.,," + errorInfo);
      if (recorderListener != null) {
        recorderListener.onRecordEnd(flag, errorInfo);
      }
    }

    // Highest status value forwarded since the last begin or failure; onRecordStatus passes on
    // only values larger than this, so repeated or smaller ones are dropped.
    private long maxStatus = 0;
    // Wall-clock milliseconds at the last live begin event; onRecordStatus subtracts it to work
    // out the push delay, and a live failure sets it back to 0.
    private long beginTime = 0;

    // A flag of 1 or more is success: the listener gets onRecordBegin on the first start and
    // onReconnection(3) after a reconnect. For a failure the message is picked by the network
    // check. With no network the failure is passed through onRecordBegin and the live state is
    // left as it is. With a network, code -8 during a reconnect tries again, and any other failure
    // ends the live.
    @Override
    public void onLiveRecordBegin(Context context, int flag, String errorInfo) {
      mainHandler.removeCallbacks(forcedExitRunnable);
      RecorderLog.writeLog(this.toString() + "onLiveRecordBegin" + flag + ",.,," + errorInfo
          + "---isFirstStart:" + isFirstStart);
      beginTime = System.currentTimeMillis();
      maxStatus = 0;
      // Preview height goes in as the shot width and preview width as the height, at quality 60;
      // for a 1280x720 preview the request is 720 by 1280. The result comes back through
      // onScreenShot, which uploads it.
      if (pendingThumbShot) {
        String path = StoragePaths.imageFilePath("jpg");
        CameraInfo cameraInfo = recorderConfig.getCameraInfo();
        screenshot(true, path, cameraInfo.getPreviewHeight(), cameraInfo.getPreviewWidth(), 60);
      }
      if (flag >= 1) {//主动启动直播返回
        if (isFirstStart) {
          if (recorderListener != null) {
            recorderListener.onRecordBegin(flag, errorInfo);
          }
        } else {//重连返回
          if (recorderListener != null) {
            recorderListener.onReconnection(3, "重连成功!");
          }
        }
      } else {
        int value = CoreUtils.checkNetworkInfo(context.getApplicationContext());
        if (value == 0) {
          errorInfo = "网络断开,直播已中断!";
        }
        if (flag == -10) {
          if (value == 0) {
            errorInfo = "网络断开,无法直播!";
          }
        } else if (flag == -8) {
          if (value == 0) {
            errorInfo = "网络已断开,无法直播!";
          }
        }
        if (value == 0) {
          RecorderLog.writeLog(
              this.toString() + "onLiveRecordBegin" + flag + ",.,," + errorInfo + "-UNCONNECTED");
          if (recorderListener != null) {
            recorderListener.onRecordBegin(flag, errorInfo);
          }
        } else {
          // A -8 failure during a reconnect (not the first start) with a network tries again.
          // Every other failure with a network ends the live and reaches onRecordFailed.
          if (!isFirstStart && flag == -8) {
            if (anchor == null) {
              ReconnectHelper.reconnect();
            } else {
              TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                  if (anchor.canRepush()) {
                    ReconnectHelper.reconnect();
                  }
                }
              });
            }
          } else {
            updateLiveState(true);
            if (recorderListener != null) {
              recorderListener.onRecordFailed(flag, errorInfo);
            }
          }
        }
      }
      // Cleared after every begin event, so any later begin without a fresh startLive is treated
      // as a reconnect.
      isFirstStart = false;
    }

    // Only values above maxStatus are forwarded. For a live push, the delay is the milliseconds
    // since beginTime minus status, clamped at 0; with a begin at 10000, now at 15500 and a status
    // of 5000, the delay is 500. Local recording always reports a delay of 0.
    @Override
    public void onRecordStatus(Context context, int status, int progress) {
      if (status > maxStatus) {
        maxStatus = status;
        int delayed = 0;
        if (!localRecording) {
          delayed = (int) (System.currentTimeMillis() - beginTime - status);
          if (delayed <= 0) {
            delayed = 0;
          }
        }
        if (recorderListener != null) {
          recorderListener.onGetRecordStatus(status, progress, delayed);
        }
      }
    }

    @Override
    public void onError(int flag, String errorInfo) {
      mainHandler.removeCallbacks(forcedExitRunnable);
      RecorderLog.writeLog(this.toString() + "onError->" + flag + ",.,," + errorInfo);
      // A recorder error always ends the live state (reporting the end and clearing saved prefs)
      // before the listener is told.
      updateLiveState(true);
      if (recorderListener != null) {
        recorderListener.onRecordFailed(flag, errorInfo);
      }
    }

    @Override
    public void onReconnection(int flag, String content) {
      mainHandler.removeCallbacks(forcedExitRunnable);
      RecorderLog
          .writeLog("manager--" + this.toString() + "-onReconnection---" + flag + "xxxxxxx"
              + content);
      // Code -23 from the reconnect logic ends the live state; every code, -23 included, is still
      // forwarded to the listener.
      if (flag == -23) {
        updateLiveState(true);
      }
      if (recorderListener != null) {
        recorderListener.onReconnection(flag, content);
      }
    }

    @Override
    public void onLiveStopped() {
    }

    // Keeps the code and text of the failure that started the retry, so they can be reported if
    // ReconnectHelper.reconnect returns -1. If the anchor refuses a repush, nothing is reported.
    class RetryFailRunnable implements Runnable {
      private int code;
      private String desc;

      public RetryFailRunnable(int code, String desc) {
        this.code = code;
        this.desc = desc;
      }

      @Override
      public void run() {
        if (anchor.canRepush()) {
          if (ReconnectHelper.reconnect() == -1) {
            updateLiveState(true);
            if (recorderListener != null) {
              recorderListener.onRecordFailed(code, desc);
            }
          }
        }
      }
    }
  };
  /**
   * Context given to initilize; broadcasts, saved prefs and the uid receiver go through it, and
   * most senders do nothing while it is null.
   */
  private static Context appContext;
  /**
   * Last config passed to setEncoderConfig; getConfig creates an empty one when it is null.
   */
  private static LiveConfig liveConfig;
  /**
   * 工程授权是否开启
   */
  private static boolean authEnabled = true;
  /*是否是本地录制状态*/
  static boolean localRecording = false;
  /* 是否自动截取缩略图 */
  static boolean autoShotThumb = true;
  /**
   * 直播开始后是否截取缩略图上传
   */
  private static boolean pendingThumbShot = false;
  /**
   * 是否第一次开始直播
   */
  static boolean isFirstStart = false;

  /**
   * Chat room id from the uid start response. It is set to "" when the returned address has no
   * host, and to null by resetState and by ending a live.
   */
  static String chatRoomId = null;
  /**
   * 接收Uid直播推流地址的广播
   */
  private static BroadcastReceiver rtmpReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      // The action must equal the filter that startLive registers for this receiver.
      if (intent.getAction().equals("thisrdjnirtmp推流地址")) {
        onRtmpResult(intent.getStringExtra("pushrtmpdata"));
        context.unregisterReceiver(rtmpReceiver);
      }
    }
  };

  private static void onRtmpResult(String result) {
    if (!TextUtils.isEmpty(result)) {
      try {
        JSONObject jsonObject = new JSONObject(result);
        if (jsonObject.getInt("code") == 200) {
          JSONObject data = jsonObject.getJSONObject("data");
          String liveId = data.getString("liveid");
          String rtmpUrl = data.getString("rtmpurl");
          // Set before either branch, so the begin event that follows a uid start is reported as a
          // first start, not as a reconnect.
          isFirstStart = true;
          if (!TextUtils.isEmpty(rtmpUrl) && rtmpUrl.startsWith("rtmp:///live/")) {
            chatRoomId = "";
            notifyStartError("获取推流地址失败,未绑定域名请联系管理员");
          } else {
            chatRoomId = data.getString("chatroomid");
            restartLive(rtmpUrl, liveId, autoShotThumb, null);
          }
        } else {
          restartLive(null, null, false, jsonObject.optString("message", ""));
        }
      } catch (JSONException e) {
        restartLive(null, e.getMessage(), false, null);
      }
    }
  }

  /**
   * 设置断线重连超时时间
   */
  public static void setReconnectionTimeOut(int millis) {
    // ReconnectHelper keeps the timeout; onReconnectTimeout shows it in whole seconds.
    ReconnectHelper.setTimeout(millis);
  }

  /*
   * 是否为第一次收到重连事件回调*/
  private static boolean firstReconnect = true;
  /*
   * 内部重连的状态,重连中,false时,停止定时器*/
  private static boolean reconnecting = false;
  /**
   * Server live id for the current push. It is null or "" for local recording, and on a failed
   * start or an ended live; keep-alive reports and thumbnail uploads run only while it is
   * non-empty.
   */
  private static String liveId;

  /**
   * 使用当前推流地址重新连接直播
   */
  static void reconnect() {
    mainHandler.removeCallbacks(forcedExitRunnable);
    isFirstStart = false;
    reconnecting = true;
    if (!localRecording && !TextUtils.isEmpty(livingRtmp)) {
      // A reconnect never re-arms the thumbnail shot, since restartLive below is called with
      // shotThumb false.
      pendingThumbShot = false;
      // If no push is running 15000 ms from now, forcedExitRunnable ends the live and reports -7;
      // camera, begin, end, failure and reconnection events cancel it first.
      mainHandler.postDelayed(forcedExitRunnable, 15000);
      if (firstReconnect) {
        firstReconnect = false;
        if (recorderListener != null && appContext != null) {
          appContext.sendBroadcast(BroadcastUtil.createReconnectionIntent("准备重连!"));
        }
        if (!TextUtils.isEmpty(liveId)) {
          LiveUtils.setReconnection(liveId);
        }
      }
      restartLive(livingRtmp, liveId, false, null);
    } else if (recorderListener != null && appContext != null) {
      sendResult(-22, "重连失败!");
    }
  }

  public static void unRegisterReceiver() {
    // The flag is cleared before unregistering, so a throwing unregister does not leave it set;
    // all three conditions must hold, matching how onPrepare registered the receiver.
    if (container != null && recorderListener != null && receiverRegistered) {
      try {
        receiverRegistered = false;
        container.getContext().unregisterReceiver(recorderCallback);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private static boolean receiverRegistered = false;

  /**
   * Tears down all session state; every step sits inside one try so that an exception logs and
   * skips the remaining steps rather than reaching the caller.
   */
  public static void onExit(Context context) {
    try {
      faceUnity = false;
      previewCallBack = null;
      textureCallBack = null;
      // This runs before recorderListener is nulled, because unRegisterReceiver acts only while a
      // listener is set.
      unRegisterReceiver();
      try {
        // Still registered while a Uid start waits for its push address.
        appContext.unregisterReceiver(rtmpReceiver);
      } catch (Exception e) {
        // not registered
      }
      recorderListener = null;
      receiverRegistered = false;
      if (cameraView != null) {
        cameraView.release();
        cameraView = null;
      }
      // Ends any live: reports the end for liveId, clears the saved prefs and drops the push
      // address.
      updateLiveState(true);
      liveConfig = null;
      osdBuilderClass = null;
      osdBuilder = null;
      FaceResource.setResourcePath((String) null);
      FaceResource.release();
      if (container != null) {
        container.removeAllViews();
        container = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /* 主播状态回调，用于判断是否允许重新推流
   */
  private static IAnchor anchor;
  /*背景音频播放器*/
  private static AudioPlayer audioPlayer;
  /**
   * 是否混音*/
  private static boolean mixAudio = false;
  /* 推流上传包超时时间(秒),取值1-30*/
  private static int uploadTimeout = 5;
  /**
   * 混音系数{0-100}*/
  private static int mixFactor = 50;
  /**
   * 预览帧回调接口*/
  private static IRecorderPreivewCallBack previewCallBack;
  /**
   * 纹理帧回调接口*/
  private static IRecorderTextureCallBack textureCallBack;
  /**
   * Boxed flag set by enableFaceUnity and reset to false by onExit.
   */
  static Boolean faceUnity = false;

  /**
   * At API 18 and above this creates CameraPreviewView2, and below that CameraPreviewView. When
   * both the target SDK and the device are 23 or higher, storage, camera and microphone
   * permissions are checked first. If any is missing, the listener gets -101 with the missing ones
   * joined by "、", for example "请打开 相机、麦克风 权限". In that case no view is created and the field
   * keeps what it held.
   */
  @SuppressLint("NewApi")
  private static BaseCameraView createCameraView(Context context) {
    if (CoreUtils.hasJELLY_BEAN_MR2()) {
      if (CoreUtils.getTargetSdk(context) >= 23 && CoreUtils.hasM()) {
        StringBuffer result = new StringBuffer();
        result.append("请打开 ");
        boolean denied = false;
        if (context.checkCallingOrSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          result.append("存储");
          denied = true;
        }
        if (context
            .checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          if (denied) {
            result.append("、");
          }
          denied = true;
          result.append("相机");
        }
        if (context.checkSelfPermission(
            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          if (denied) {
            result.append("、");
          }
          result.append("麦克风");
          denied = true;
        }
        result.append(" 权限");
        if (denied) {
          if (recorderListener != null) {
            recorderListener.onPermissionFailed(-101, result.toString());
          }
        } else {
          cameraView = new CameraPreviewView2(context);
        }
      } else {
        cameraView = new CameraPreviewView2(context);
      }
    } else {
      cameraView = new CameraPreviewView(context);
    }
    return cameraView;
  }

  /**
   * A null container only logs and changes nothing. Otherwise the listener and container are
   * stored, the container is cleared and the camera view is added at full size. recorderCallback
   * is registered only when a listener is given, and receiverRegistered tells unRegisterReceiver
   * to remove it later.
   */
  public static void onPrepare(RelativeLayout container, IRecorderListener cb) {
    if (container == null) {
      Log.e("onPrepare", "父容器不能为null");
      return;
    }
    recorderListener = cb;
    RecorderManager.container = container;
    // Old views are removed before the new camera view fills the container.
    RecorderManager.container.removeAllViews();
    createCameraView(container.getContext());
    if (cameraView != null) {
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      RecorderManager.container.addView(cameraView, params);
    }
    if (recorderListener != null) {
      receiverRegistered = true;
      registerAppReceiver(RecorderManager.container.getContext(), recorderCallback,
          new IntentFilter(BroadcastUtil.ACTION));
    }
  }

  /**
   * 注册仅接收本应用广播的接收器
   */
  private static void registerAppReceiver(Context context, BroadcastReceiver receiver,
      IntentFilter filter) {
    // From API 33 the receiver is registered as not exported; before that, senders must hold
    // the app's own signature permission (declared in the manifest). Either way only this app's
    // broadcasts arrive.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter,
          context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }
  }

  /**
   * 回收相机面板*/
  public static void recycleCameraView() {
    if (cameraView != null) {
      cameraView.release();
      cameraView = null;
    }
    if (container != null) {
      container.removeAllViews();
      unRegisterReceiver();
    }
  }

  /**
   * Applies only to the older CameraPreviewView. It crops the preview to fill the container using
   * negative padding. For example, a 1080x1920 container with a 640x480 preview rotated 90 degrees
   * becomes 480x640: its ratio of 1.33 is below 1.78, so the height is fitted (a scale of 3 gives
   * 1440 wide). That leaves offset -(1440-1080)/2 = -180 on the left and right.
   */
  private static void updatePreviewPadding() {
    if (cameraView != null && cameraView instanceof CameraPreviewView) {
      if (container != null) {
        int width = container.getWidth();
        int height = container.getHeight();
        CameraInfo cameraInfo = cameraView.getCameraInfo();
        int previewWidth = cameraInfo.getPreviewWidth();
        int previewHeight = cameraInfo.getPreviewHeight();
        // At 90 or 270 degrees the sensor's width and height swap on screen, so the ratio test
        // uses the rotated size.
        if ((cameraView.getPreviewRotation() % 180) != 0) {
          previewWidth = cameraInfo.getPreviewHeight();
          previewHeight = cameraInfo.getPreviewWidth();
        }
        float previewRatio = (float) (previewHeight / (previewWidth + 0.0));
        float ratioScale = (float) (height / (width + 0.0));
        Rect padding = new Rect();
        if (previewRatio > ratioScale) {
          //以宽为基准
          int newPreviewHeight = (int) (width / (previewWidth + 0.0)
              * previewHeight);
          // Example on the width-fitted side: a 1080x1440 container with a 480x720 preview scales
          // to 1620 high, giving -90 at the top and bottom.
          int offset = -(newPreviewHeight - height) / 2;
          padding.left = 0;
          padding.top = offset;
          padding.right = 0;
          padding.bottom = offset;
        } else {
          //以高为基准
          float ratio = (float) (height / (previewHeight + 0.0));
          int newPreviewWidth = (int) (previewWidth * ratio);
          int offset = -(newPreviewWidth - width) / 2;
          padding.left = offset;
          padding.top = 0;
          padding.right = offset;
          padding.bottom = 0;
        }
        container.setPadding(padding.left, padding.top, padding.right, padding.bottom);
      }
    }
  }

  /**
   * 屏幕方向变化时更新摄像头预览方向和输出方向
   */
  public static void onOrientationChanged() {
    if (cameraView != null) {
      // The display orientation is left fixed while a live push is running (recording with a push
      // address set); idle or local recording updates it.
      if (!cameraView.isRecording() || TextUtils.isEmpty(livingRtmp)) {
        cameraView.setDisplayOrientation();
      }
    }
  }

  /**
   * 指定的屏幕方向
   */
  public static void setOrientation(int orientation) {
    if (cameraView != null) {
      cameraView.setOrientation(orientation);
    }
  }

  /**
   * 翻转摄像头
   */
  public static boolean switchCamera() {
    if (cameraView != null) {
      return cameraView.switchCamera();
    }
    return false;
  }

  /**
   * Package-level hook so the camera view can ask for the crop padding to be worked out again.
   */
  static void refreshPreviewPadding() {
    updatePreviewPadding();
  }

  /**
   * 开启关闭美颜
   */
  public static void enableBeautify(boolean enable) {
    // Only CameraPreviewView2 supports beautify. With no view, or the older view, neither the
    // config flag nor the view changes.
    if (cameraView != null) {
      if (cameraView instanceof CameraPreviewView2) {
        getRecorderConfig().setBeautifyEnabled(enable);
        ((CameraPreviewView2) cameraView).enableBeautify(enable);
      }
    }
  }

  /**
   * 是否开启美颜
   */
  public static boolean isBeautifyEnabled() {
    // Reads the config flag, which setEncoderConfig and enableBeautify write; it does not ask the
    // camera view.
    return getRecorderConfig().isBeautifyEnabled();
  }

  /**
   * 是否支持美颜
   */
  public static boolean isSupportBeautify() {
    // Same test as custom data: the view type when a view exists, the API level otherwise.
    return isCustomCameraAvailable();
  }

  /**
   * 设置相机变焦处理
   */
  public static void setCameraZoomHandler(ICameraZoomHandler handler) {
    if (cameraView != null) {
      cameraView.setCameraZoomHandler(handler);
    }
  }

  /**
   * 是否前置摄像头
   */
  public static boolean isFaceFront() {
    if (cameraView != null) {
      return cameraView.isFaceFront();
    }
    return false;
  }

  /**
   * 查询是否开启闪光灯
   */
  public static boolean getFlashMode() {
    if (cameraView != null) {
      return cameraView.getFlashMode();
    }
    return false;
  }

  /**
   * Returns the view's result, or false when there is no view.
   */
  public static boolean setFlashMode(boolean on) {
    if (cameraView != null) {
      return cameraView.setFlashMode(on);
    }
    return false;
  }

  /**
   * Returns null, not an empty list, when no view exists.
   */
  public static List<String> getSupportedColorEffects() {
    if (cameraView == null) {
      return null;
    }
    return cameraView.getSupportedColorEffects();
  }

  /**
   * 设置色彩效果
   */
  public static void setColorEffect(String effect) {
    if (cameraView != null) {
      cameraView.setColorEffect(effect);
    }
  }

  /**
   * 初始化配置
   */
  public static void initilize(Context context, String userId, String channelId, String appId,
      String appSecret)
      throws PackageManager.NameNotFoundException {
    // A null base path makes the full overload use its default recorder directory.
    initilize(context, userId, channelId, appId, appSecret, null);
  }

  /**
   * 初始化配置
   *
   * @param context          上下文
   * @param appId            工程ID
   * @param appSecret        工程secret
   * @param recorderBasePath 录制目录
   */
  public static void initilize(Context context, String userId, String channelId, String appId,
      String appSecret, String recorderBasePath)
      throws PackageManager.NameNotFoundException {
    // appContext must be set before checkAuth, which passes it to RdAuth and LiveUtils.
    appContext = context;
    CoreUtils.init(appContext);
    RecorderInitializer.init();
    if (CoreUtils.hasJellyBean()) {
      // Native libraries are loaded only from Jelly Bean on; on older devices none are loaded
      // here.
      loadNativeLibs();
    }
    // Authorisation is turned on only when both the id and the secret are non-empty; with it off,
    // startLive sends file paths straight to local recording.
    if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret)) {
      authEnabled = true;
      checkAuth(userId, channelId, appId, appSecret, context.getPackageName());
    } else {
      authEnabled = false;
    }
    // With no base path given, recordings go under the external storage root.
    if (TextUtils.isEmpty(recorderBasePath)) {
      recorderBasePath = Environment.getExternalStorageDirectory().getAbsolutePath()
          + "/17rd/recorder";
    }
    StoragePaths.init(recorderBasePath);
  }

  /**
   * 通过appid密钥校验
   */
  public static void checkAuth(String userId, String channelId, String appId, String appSecret,
      String applicationPackageName) {
    // The stored secret, which LiveUtils receives, is cut to 32 characters, while RdAuth gets the
    // parameter as passed; a 40-character secret reaches them as 32 and 40 characters. A null
    // secret throws at length().
    RecorderManager.appId = appId;
    if (appSecret.length() > 32) {
      RecorderManager.appSecret = appSecret.substring(0, 32);
    } else {
      RecorderManager.appSecret = appSecret;
    }
    RdAuth.init(appContext, appId, appSecret);
    LiveUtils.initApp(appContext, RecorderManager.appId, RecorderManager.appSecret);
  }

  /**
   * 添加Java层的水印
   */
  public static void registerOSDBuilder(Class<?> cls) {
    // A builder class and a builder instance are mutually exclusive: registering one clears the
    // other. With a null argument both are null, so OSD is switched off on the current view.
    osdBuilder = null;
    osdBuilderClass = cls;
    if (cameraView != null) {
      if (osdBuilderClass != null || osdBuilder != null) {
        cameraView.enableOsd(true);
      } else {
        cameraView.enableOsd(false);
      }
    }
  }

  /**
   * 添加Java层的水印
   */
  public static void registerOSD(OSDBuilder builder) {
    // Same rule as registerOSDBuilder: the instance replaces any class, and null switches OSD off
    // on an existing view.
    osdBuilderClass = null;
    osdBuilder = builder;
    if (cameraView != null) {
      if (osdBuilderClass != null || osdBuilder != null) {
        cameraView.enableOsd(true);
      } else {
        cameraView.enableOsd(false);
      }
    }
  }

  /**
   * True only when a builder is registered and a camera view exists; isRegistedOsd does not
   * require the view.
   */
  public static boolean isOsded() {
    if (osdBuilderClass != null && cameraView != null) {
      return true;
    } else if (osdBuilder != null && cameraView != null) {
      return true;
    }
    return false;
  }

  public static boolean isRegistedOsd() {
    if (osdBuilderClass != null) {
      return true;
    } else if (osdBuilder != null) {
      return true;
    }
    return false;
  }

  /**
   * A registered class is preferred and built fresh on each call through its (Context)
   * constructor; any reflection failure logs and returns null. Otherwise the shared instance is
   * returned.
   */
  static OSDBuilder createOsdBuilder(Context context) {
    if (osdBuilderClass != null) {
      try {
        return (OSDBuilder) osdBuilderClass.getConstructor(Context.class).newInstance(context);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    } else if (osdBuilder != null) {
      return osdBuilder;
    } else {
      return null;
    }
  }

  /**
   * Returns only an instance set through registerOSD, never one built from a registered class.
   */
  static OSDBuilder getOsdBuilder() {
    if (osdBuilder != null) {
      return osdBuilder;
    }
    return null;
  }

  /**
   * 设置录制配置
   */
  public static void setEncoderConfig(LiveConfig liveConfig) {
    // A null argument stores an empty LiveConfig and leaves recorderConfig as it is.
    if (liveConfig != null) {
      RecorderManager.liveConfig = liveConfig;
      // Height and width are passed in that order, then stored through setVideoSize(height, width).
      applyEncoderConfig(liveConfig.getOutHeight(), liveConfig.getOutWidth(),
          liveConfig.getFrameRate(),
          liveConfig.getLiveBitrate(),
          true, liveConfig.getKeyFrameTime());
      // These run after applyEncoderConfig's copyFrom, so the values set here are the last ones
      // written to recorderConfig.
      getRecorderConfig().setFront(liveConfig.isFront());
      getRecorderConfig().setBeautifyEnabled(liveConfig.isEnableBeautify());
    } else {
      RecorderManager.liveConfig = new LiveConfig();
    }
  }

  /**
   * Builds a fresh CameraInfo and copies it into recorderConfig. The frame rate is capped at 30,
   * so 60 becomes 30. From API 18, a non-square output gets a 1280x720 preview on KitKat or later,
   * and 640x480 otherwise. Square output always gets 640x480. Below API 18, the video size is the
   * 640x480 preview whatever was requested, and beautify support is off.
   */
  private static void applyEncoderConfig(int outHeight, int outWidth,
      int fps,
      int videoBitrate, boolean supportBeautify, int iFrameInterval) {
    RecorderConfig lrConfig = new RecorderConfig();
    CameraInfo cameraInfo = new CameraInfo();
    fps = Math.min(30, fps);
    cameraInfo.setFrameRate(fps);
    cameraInfo.setBitrate(videoBitrate);
    cameraInfo.setKeyFrameInterval(iFrameInterval);
    if (CoreUtils.hasJELLY_BEAN_MR2()) {
      if (outHeight != outWidth) {
        if (CoreUtils.hasKitKat()) {
          cameraInfo.setPreviewSize(1280, 720);//支持的预览分辨率
        } else {
          cameraInfo.setPreviewSize(640, 480);//支持的预览分辨率
        }
      } else {
        cameraInfo.setPreviewSize(640, 480);//支持的预览分辨率
      }
      cameraInfo.setVideoSize(outHeight, outWidth);
    } else {
      cameraInfo.setPreviewSize(640, 480);//支持的预览分辨率
      cameraInfo.setVideoSize(cameraInfo.getPreviewWidth(), cameraInfo.getPreviewHeight());
    }
    lrConfig.setCameraInfo(cameraInfo);
    boolean beautifySupported = CoreUtils.hasJELLY_BEAN_MR2() ? supportBeautify : false;
    lrConfig.setSupportBeautify(beautifySupported);
    recorderConfig.copyFrom(lrConfig);
  }

  /**
   * 返回预览视频的大小 { 0-宽,1-高,2-预览控件宽,3-预览控件高,}
   */
  public static int[] getPreviewVideoViewSize() {
    // Returns null when there is no view or no camera info; otherwise preview width, preview
    // height, view width and view height, in that order.
    if (cameraView != null) {
      CameraInfo cameraInfo = cameraView.getCameraInfo();
      if (cameraInfo != null) {
        return new int[] {
            cameraInfo.getPreviewWidth(), cameraInfo.getPreviewHeight(), cameraView.getWidth(),
            cameraView.getHeight()
        };
      }
    }
    return null;
  }

  /**
   * livingRtmp is stored before starting so reconnect() can push to the same address again.
   */
  private static void startLiveInternal(String uri) {
    livingRtmp = uri;
    RecorderLog.writeLog("doStartLive" + livingRtmp);
    startRecorder(0, Recorder.RECORDER_TYPE_LIVE, uri);
  }

  /**
   * 本地暂停录制
   */
  public static int onPauseLocal() {
    // Returns -1 unless a local recording is running and not already paused.
    if (localRecording && cameraView != null && cameraView.isRecording()
        && !cameraView.isPausing()) {
      return cameraView.pauseLocal();
    }
    return -1;
  }

  /**
   * 本地暂停录制
   */
  @Deprecated
  public static int onPasueLocal() {
    return onPauseLocal();
  }

  /**
   * 重新开始本地录制
   */
  public static int onContinueLocal() {
    // Returns -1 unless a local recording is running and currently paused.
    if (localRecording && cameraView != null && cameraView.isRecording() &&
        cameraView.isPausing()) {
      return cameraView.continueLocal();
    }
    return -1;
  }

  /**
   * 设置是否自动截取并上传缩略图
   */
  public static void onAutoShotThumb(boolean autoShotThumb) {
    RecorderManager.autoShotThumb = autoShotThumb;
  }

  /*重置状态
   */
  private static void resetState() {
    // Clears per-session fields at the start of every startLive; the keep-alive and forced-exit
    // timers are not touched here.
    localRecording = false;
    pendingThumbShot = false;
    liveId = null;
    livingRtmp = null;
    firstReconnect = true;
    reconnecting = false;
    isFirstStart = false;
    chatRoomId = null;
  }

  /**
   * 开始直播
   */
  public static void startLive(String uri, String content) {
    // Uses content as both title and content, no music, speed 1 and volume -1.
    startLive(uri, content, content, "", 1, -1);
  }

  /**
   * 开启直播或启动本地录制
   *
   * @param uri     本地录制文件路径,或rtmp/rtsp直播地址,或直播uid
   * @param title   视频标题
   * @param content 视频内容
   * @param speed   变速系数
   */
  public static void startLive(String uri, String title, String content, String musicPath,
      double speed, int volume) {
    RecorderLog.writeLog("startLive入口:" + uri);
    LiveUtils.initDeviceinfo(appContext);
    resetState();
    if (!TextUtils.isEmpty(uri)) {
      boolean isRecord = false;
      // For example, "/sdcard/v/a.mp4" with an existing /sdcard/v counts as a recording; an
      // address's parent path is not a directory on the device, so it falls through to the live
      // branches.
      File uriFile = new File(uri);
      try {
        File parentFile = uriFile.getParentFile();
        if (parentFile != null && parentFile.isDirectory()) {
          isRecord = true;
          boolean shouldSwitch = false;
          int enableEditorBase = 0, enableEditorAdv = 0;
          // With authorisation on, local recording needs either editor right to return 0; with it
          // off, recording always proceeds.
          if (authEnabled) {
            enableEditorBase = RdAuth.enableEditorBase();
            enableEditorAdv = RdAuth.enableEditorAdv();
            if (enableEditorBase == 0 || enableEditorAdv == 0) {
              shouldSwitch = true;
            }
          } else {
            shouldSwitch = true;
          }
          if (shouldSwitch) {
            startLocalRecord(uri, musicPath, speed, volume);
          } else if (recorderListener != null) {
            if (enableEditorBase == 1 || enableEditorAdv == 1) {
              recorderListener.onRecordFailed(-1, "视频编辑功能已过期");
            } else {
              recorderListener.onRecordFailed(-1, "视频编辑功能尚未开通");
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // isRecord is set as soon as the parent directory exists, so a refused local recording never
      // falls through to the live branches.
      if (!isRecord) {
        if (uri.startsWith("rtmp:") || uri.startsWith("rtsp:")) {
          int auth = RdAuth.enableLiveBase();//检查rtmp直播权限
          // A direct address may start if either the base or the cloud live right returns 0; the
          // uid branch needs the cloud right.
          if (auth == 0 || RdAuth.enableLiveYun() == 0) {
            isFirstStart = true;
            startLiveInternal(uri);
          } else if (recorderListener != null) {
            if (auth == 1) {
              recorderListener.onRecordFailed(-1, "Url直播功能已过期,请联系我们");
            } else {
              recorderListener.onRecordFailed(-1, "Url直播功能未开通,请联系我们");
            }
          }
        } else {
          int auth = RdAuth.enableLiveYun();
          if (auth == 0) {
            JSONObject params = new JSONObject();
            try {
              title = TextUtils.isEmpty(title) ? "未知" : title;
              CameraInfo cameraInfo = getRecorderConfig().getCameraInfo();
              params.put("title", title);
              params.put("content", TextUtils.isEmpty(content) ? title : content);
              params.put("encode", "1");
              // The configured bitrate is sent divided by 1000, so 1500000 is sent as 1500.
              params.put("bitrate", cameraInfo.getBitrate() / 1000);
              // cameraView must already exist: getOutputSize is called without a null check.
              int[] wh = cameraView.getOutputSize();
              // Sent as width/height from the view's output size, for example "720/1280".
              params.put("scale", wh[0] + "/" + wh[1]);
              params.put("uid", uri);
              params.put("os", "2");
              params.put("device", LiveUtils.getDeviceInfo());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            try {
              registerAppReceiver(appContext, rtmpReceiver,
                  new IntentFilter("thisrdjnirtmp推流地址"));
            } catch (Exception e) {
              e.printStackTrace();
            }
            // The request is sent only after the receiver is registered, so a quick reply is not
            // missed.
            RdAuth.getUidRtmp(params.toString());
          } else if (recorderListener != null) {
            if (auth == 1) {
              recorderListener.onRecordFailed(-1, "Uid直播功能已过期,请联系我们");
            } else {
              recorderListener.onRecordFailed(-1, "Uid直播功能未开通,请联系我们");
            }
          }
        }
      }
    }
  }

  /**
   * 设置推流地址并开始直播,地址为空时返回错误
   */
  private static void restartLive(String rtmp, String liveId, boolean shotThumb, String error) {
    livingRtmp = rtmp;
    if (!TextUtils.isEmpty(livingRtmp)) {
      pendingThumbShot = shotThumb;
      RecorderManager.liveId = liveId;
      startKeepAlive();
      startLiveInternal(livingRtmp);
      // Set after the start call, so keep-alive keeps reporting while the connection is being
      // made.
      reconnecting = true;
    } else {
      RecorderManager.liveId = "";
      if (recorderListener != null && appContext != null) {
        sendResult(-24, TextUtils.isEmpty(error) ? "推流地址异常！" : error);
      }
    }
  }

  /**
   * Clears the address and, after logging, the live id, then reports -27 with the given text.
   */
  private static void notifyStartError(String error) {
    livingRtmp = "";
    RecorderLog.writeLog("startLiveByJniHostError--->" + liveId + "---" + error + "--->" + livingRtmp);
    liveId = "";
    if (recorderListener != null && appContext != null) {
      sendResult(-27, error);
    }
  }

  /**
   * 通过广播返回结果
   */
  private static void sendResult(int result, String resultInfo) {
    // Any result ends the reconnecting state, even when no broadcast is sent for lack of a
    // listener or context.
    reconnecting = false;
    if (recorderListener != null && appContext != null) {
      Intent intent = BroadcastUtil.createResultIntent(0, Recorder.RECORDER_TYPE_LIVE);
      intent.putExtra("result", result);
      intent.putExtra("result_info", resultInfo);
      appContext.sendBroadcast(intent);
    }
  }

  /*开始本地录制
   * @param  recorderPath 录制文件地址 */
  static void startLocalRecord(String recorderPath, String musicPath, double speed, int volume) {
    // Local sessions have no live id and never count as a first start or a reconnect, so
    // keep-alive, reconnect and thumbnail logic leave them alone.
    localRecording = true;
    liveId = null;
    isFirstStart = false;
    firstReconnect = false;
    invokeRecorder(0, Recorder.RECORDER_TYPE_LIVE_CAR, recorderPath, musicPath, speed, volume);
  }

  private static void invokeRecorder(int rotateDegree, int recorderType, String recorderPath,
      String musicPath, double speed, int volume) {
    // Only rotation 0 starts anything; every current caller passes 0. A null music path becomes ""
    // before reaching the view.
    if (rotateDegree == 0 && cameraView != null) {
      try {
        if (musicPath == null) {
          musicPath = "";
        }
        cameraView.startRecord(recorderType, recorderPath, musicPath, speed, volume);
      } catch (RecorderStateException e) {
        if (recorderListener != null) {
          sendResult(e.getResult(), e.getMessage());
        }
        RecorderLog.writeThrowable(e);
      } catch (Exception e) {
        RecorderLog.writeThrowable(e);
      }
    }
  }

  /*
   * @param recorderType 录制类型，本地录制，直播录制
   * @param recorderPath 录制地址，mp4或rtmp
   */
  private static void startRecorder(int rotateDegree, int recorderType, String recorderPath) {
    invokeRecorder(rotateDegree, recorderType, recorderPath, "", 1, -1);
  }

  static void handleStateError(RecorderStateException e) {
    if (e != null) {
      if (recorderListener != null) {
        sendResult(e.getResult(), e.getMessage());
      }
      RecorderLog.writeThrowable(e);
    }
  }

  public static void setMute(boolean mute) {
    if (cameraView != null) {
      cameraView.setMute(mute);
    }
  }

  public static boolean isMute() {
    if (cameraView != null) {
      return cameraView.isMute();
    }
    return false;
  }

  /**
   * 停止录制并将直播标记为暂停
   */
  public static boolean pauseRecord() {

    // end=false reports the live as paused and keeps liveId and livingRtmp, so onSaveInstanceState
    // can still persist them for a later restore.
    return terminate(0, false, false);
  }

  static void onReconnectTimeout() {
    // With a 30000 ms timeout the message reads 30 seconds; the live is then ended.
    broadcastMessage("重连超时," + (ReconnectHelper.getTimeout() / 1000) + "秒依然未连接成功!");
    updateLiveState(true);
  }

  /**
   * Created when the class is first loaded, on that thread's Looper; the first use of
   * RecorderManager must therefore happen on a thread that has one, normally the main thread.
   */
  private static Handler mainHandler = new Handler();

  private static void startKeepAlive() {//10秒后开始,每分钟上报一次重连状态
    // First report 10 seconds after a start; keepAliveRunnable then repeats every 60 seconds.
    mainHandler.postDelayed(keepAliveRunnable, 10 * 1000);
  }

  /**
   * @param end true.结束直播;false.暂停直播
   */
  private static void updateLiveState(boolean end) {
    mainHandler.removeCallbacks(keepAliveRunnable);
    reconnecting = false;
    firstReconnect = false;
    if (end) {
      LiveUtils.setLiveEnd(liveId);
      saveLiveState(appContext, "", "");
      liveId = "";
      livingRtmp = "";
      chatRoomId = null;
    } else {
      LiveUtils.setLivePausing(liveId);
    }
  }

  /**
   * Reports a reconnection for a live push every 60 seconds while a reconnect is pending or the
   * view is recording. It removes its own pending copies first, so only one is ever queued; once
   * neither condition holds it stops.
   */
  private static Runnable keepAliveRunnable = new Runnable() {
    @Override
    public void run() {
      if (reconnecting || isLiving()) {
        if (!localRecording && !TextUtils.isEmpty(liveId)) {
          LiveUtils.setReconnection(liveId);
        }
        mainHandler.removeCallbacks(this);
        mainHandler.postDelayed(keepAliveRunnable, 1000 * 60);
      } else {
        mainHandler.removeCallbacks(this);
      }
    }
  };

  private static Runnable forcedExitRunnable = new Runnable() {
    @Override
    public void run() {
      // Fires 15 seconds after reconnect(). If the push is still not running, the live is ended
      // and -7 is reported; if it is running, nothing is done.
      if (!isLiving()) {
        reconnecting = false;
        RecorderLog.writeLog(this.toString() + "onForcedExitRunnable--" + reconnecting + isLiving());
        terminate(0, true, true);
      }
    }
  };

  public static String getChatRoomId() {
    return chatRoomId;
  }

  static void broadcastMessage(String msg) {
    // The message is broadcast only while a listener and appContext exist.
    if (recorderListener != null && appContext != null) {
      Intent intent = BroadcastUtil.createMessageIntent(msg);
      appContext.sendBroadcast(intent);
    }
  }

  /**
   * Local recording is always cleared and the live state is ended or paused before the view is
   * stopped. With end=true, the live id is already gone when stopRecord runs. The result is
   * stopRecord's when recording; otherwise false, with -7 reported first on a forced exit.
   */
  private static boolean terminate(int orientation, boolean end, boolean isForceExit) {
    localRecording = false;
    updateLiveState(end);
    if (cameraView != null && orientation == 0) {
      if (isLiving()) {
        return cameraView.stopRecord();
      }
      if (isForceExit) {
        if (recorderListener != null) {
          recorderListener.onRecordFailed(-7, "直播连接超时!");
        }
      }
    }
    return false;
  }

  static RecorderConfig getRecorderConfig() {
    // Created lazily, so callers always get a non-null config.
    if (recorderConfig == null) {
      recorderConfig = new RecorderConfig();
    }
    return recorderConfig;
  }

  /**
   * Loaded in this order. A missing library raises UnsatisfiedLinkError, which is an Error and so
   * passes this catch through to initilize's caller.
   */
  private static void loadNativeLibs() {
    try {
      System.loadLibrary("RdBase");
      System.loadLibrary("RecorderKernel");
      System.loadLibrary("LiveRecorder");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isLiving() {
    if (cameraView != null) {
      return cameraView.isRecording();
    }
    return false;
  }

  static int getUploadTimeout() {
    // The value is clamped to 1–30 seconds and returned in microseconds: 0 gives 1000000, and 45
    // gives 30000000.
    return Math.min(30, Math.max(uploadTimeout, 1)) * 1000000;
  }

  public static void setApiLiveSetRtmpUploadPacketTimeout(int timeout) {
    // Stored unclamped; getUploadTimeout applies the 1–30 range when it is read.
    uploadTimeout = timeout;
  }

  /**
   * 自动对焦
   */
  public static void cameraAutoFocus() {
    if (cameraView != null) {
      cameraView.autoFocus();
    }
  }

  /**
   * 触屏对焦,指定区域对焦
   *
   * @param x 触摸的一个点
   * @param y 触摸的一个点
   */
  public static void cameraFocus(int x, int y) {
    if (cameraView != null) {
      cameraView.focus(x, y);
    }
  }

  private static String anchorLeaveImgPath;

  public static int setAnchorLeaveImgPath(String imagePath) {
    // Only stores the path and returns 1 whatever the input.
    anchorLeaveImgPath = imagePath;
    return 1;
  }

  @Deprecated
  public static boolean isPasuing() {
    return isPausing();
  }

  /**
   * 截图
   */
  public static void screenshot(boolean autoFocus, String path, int width, int height,
      int quality) {
    // Skipped when there is no view or a shot is in progress. A RemoteException is reported as a
    // -20 screenshot broadcast through appContext.
    if (cameraView != null && !cameraView.isScreenshotting()) {
      try {
        doScreenshot(autoFocus, path, width, height, quality, true);
      } catch (RemoteException e) {
        Intent intent = BroadcastUtil.createScreenShotIntent(-20, "截图失败");
        appContext.sendBroadcast(intent);
      }
    }
  }

  private static void doScreenshot(boolean autoFocus, String path, int width, int height,
      int quality, boolean flag) throws RemoteException {
    if (cameraView != null) {
      if (cameraView.isScreenshotting()) {
        // Rejects overlapping shots; the view clears the busy flag when a shot is finished.
        throw new RecorderStateException("正在截图中...");
      }
      // Parameters are set under the view's lock, so a concurrent screenshot cannot mix its
      // settings with these before takeScreenshot runs.
      synchronized (cameraView) {
        cameraView.setScreenshotAutoFocus(autoFocus);
        cameraView.setScreenshotPath(path);
        cameraView.setScreenshotting(true);
        cameraView.setScreenshotParams(width, height, quality, flag);
        if (autoFocus) {
          cameraView.autoFocus();
        }
        cameraView.takeScreenshot();
      }
    }
  }

  static void sendStateResult(Context context, int sourceType, RecorderStateException e) {
    if (e != null) {
      // Result -2 is sent as a bind-result broadcast carrying only the message; every other result
      // goes out as a state broadcast with the source type, the code and the text.
      if (e.getResult() == -2) {
        LogUtil.e(logTag, "setBindResult: " + e.getResult() + "----------" + e.getMessage());
        context.sendBroadcast(BroadcastUtil.createBindResultIntent(e.getMessage()));
      } else {
        Intent intent = BroadcastUtil.createStateIntent();
        intent.putExtra("recorderSourceType", sourceType);
        intent.putExtra("result", e.getResult());
        intent.putExtra("result_info", e.getMessage());
        context.sendBroadcast(intent);
      }
    }
  }

  static void notifyPrepared(final int code, final String info) {
    if (recorderListener != null && cameraView != null) {
      // Posted to the view's thread. The listener is checked again inside because onExit may clear
      // it before the post runs.
      cameraView.post(new Runnable() {
        @Override
        public void run() {
          if (recorderListener != null) {
            recorderListener.onPrepared(code, info);
          }
        }
      });
    }
  }

  /**
   * 上传截图缩略图,空文件直接删除
   */
  public static void onUploadPic(String path) {
    // Runs only while a live id is set. A missing file is ignored, and an empty file is deleted
    // instead of uploaded.
    if (!TextUtils.isEmpty(liveId)) {
      File file = new File(path);
      if (file.exists()) {
        if (file.length() != 0) {
          doUploadpic(path);
        } else {
          file.delete();
        }
      }
    }
  }

  public static void doUploadpic(final String uploadFilePath) {
    // First asks LiveUtils for an upload path, with the reply delivered on the main looper. On
    // code 200 the file is posted from the TaskExecutor, and deleted only when postFile returns a
    // non-empty result. Any other reply, or a parse error, keeps the file.
    LiveUtils.getuploadpath(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
      @Override
      public void onSuccess(String content) {
        try {
          JSONObject jsonObject = new JSONObject(content);
          if (jsonObject != null) {
            if (jsonObject.getInt("code") == 200) {
              final String uri = jsonObject.getJSONObject("data").getString("path");
              TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                  if (!TextUtils
                      .isEmpty(LiveUtils.postFile(uri, uploadFilePath, liveId))) {
                    new File(uploadFilePath).delete();//缩略图上传成功后删除
                  }
                }
              });
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, liveId);
  }

  public static String getLiveId() {
    return liveId;
  }

  public static String getLivingRtmp() {
    return livingRtmp;
  }

  private static void restoreLive(String liveId, String rtmp) {
    // The reconnect helper is reset first so the restored push starts with fresh retry state; no
    // thumbnail is taken.
    ReconnectHelper.reset();
    restartLive(rtmp, liveId, false, null);
  }

  public static void onSaveInstanceState(Context context) {
    // Saves the current id and address; after an end both are "", which saves nothing to restore.
    saveLiveState(context, liveId, livingRtmp);
  }

  public static void onClearData(Context context) {
    // Ends the live on the server side and clears the saved state without stopping the camera
    // view.
    LiveUtils.setLiveEnd(liveId);
    liveId = "";
    livingRtmp = "";
    saveLiveState(context, "", "");
  }

  public static String getCurProcessName() {
    // Returns the process id in a fixed form, for example "-pId:1234-", not a process name.
    return "-pId:" + android.os.Process.myPid() + "-";
  }

  public static void registerAnchor(IAnchor anchorCallBack) {
    // The anchor decides whether failure and reconnect paths may push again; with none registered,
    // retries run without asking.
    anchor = anchorCallBack;
  }

  /**
   * Uses the given context, or appContext when it is null, and does nothing if both are null.
   * commit() writes synchronously, so the state is on disk before the call returns.
   */
  private static void saveLiveState(Context context, String liveId, String rtmp) {
    SharedPreferences sp = null;
    if (context != null) {
      sp = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
    } else if (appContext != null) {
      sp = appContext.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
    }
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("liveidstr", liveId);
      editor.putString("rtmpstr", rtmp);
      editor.commit();
    }
  }

  /**
   * 恢复直播状态
   */
  public static boolean onRestoreInstanceState(Context context) {
    // The saved state is cleared before restoring, so a second call cannot restore the same live
    // twice. The return value says whether a saved address was found and a restore started.
    if (context != null) {
      SharedPreferences sp = context
          .getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
      String liveId = sp.getString("liveidstr", "");
      String rtmp = sp.getString("rtmpstr", "");
      saveLiveState(context, "", "");
      boolean isPausing = !TextUtils.isEmpty(rtmp);
      if (isPausing) {
        restoreLive(liveId, rtmp);
      }
      return isPausing;
    }
    return false;
  }

  /**
   * 判断是否有暂停的liveId以及rtmp 是否存在暂停
   */
  public static boolean isLivePausing(Context context) {
    // Reports a saved paused live only when nothing is recording now; unlike
    // onRestoreInstanceState, it leaves the prefs untouched.
    if (context != null && !isLiving()) {
      SharedPreferences sp = context
          .getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
      String rtmp = sp.getString("rtmpstr", "");
      boolean isPausing = !TextUtils.isEmpty(rtmp);
      if (isPausing) {
        return true;
      }
    }
    return false;
  }

  public static boolean isPausing() {
    if (cameraView != null) {
      return cameraView.isPausing();
    }
    return false;
  }

  /**
   * 获取用户信息
   *
   * @param callback 回调
   * @param url      url
   */
  public static void getLivingUid(AsyncHttpResponseHandler callback, String url) {
    // Forwards to LiveUtils; the reply comes back to the given handler.
    LiveUtils.getUserinfo(callback, url);
  }

  static void dispatchRecordStatus(final int status, final int progress) {
    // Needs an existing camera view. The status is run on the view's thread straight into
    // recorderCallback, bypassing the broadcast path.
    cameraView.post(new Runnable() {
      @Override
      public void run() {
        recorderCallback.onRecordStatus(appContext, status, progress);
      }
    });
  }

  /**
   * 开启关闭低分辨率美颜
   */
  public static boolean enableDeviceLowBeautify(boolean enable) {
    // Requires beautify support and beautify on. The flag is stored before the view is checked.
    // With no view it returns true; an idle CameraPreviewView2 resets its preview and returns
    // true. A recording view, or any other view, returns false, and the stored flag stays.
    if (isSupportBeautify()) {
      if (getRecorderConfig().isBeautifyEnabled()) {//开启美颜
        getRecorderConfig().setDeviceLowBeautify(enable);
        if (cameraView == null) {
          return true;
        }
        if (cameraView instanceof CameraPreviewView2) {
          if (!cameraView.isRecording()) {
            ((CameraPreviewView2) cameraView).resetPreview();
            return true;
          } else {
            LogUtil.e("setDeviceLevel", "直播中,无法切换分辨率");
            return false;
          }
        }
      }
    }
    return false;
  }

  static boolean setDeviceLowPreview(boolean enableDeviceLowVideoSize) {
    // The flag is always stored. It returns true when there is no view, or when an idle
    // CameraPreviewView2 resets safely. It returns false for a recording view or the older view
    // type.
    getRecorderConfig().setDeviceLowPreview(enableDeviceLowVideoSize);
    if (cameraView != null) {
      if (cameraView instanceof CameraPreviewView2) {
        if (!cameraView.isRecording()) {//录制中,不允许切换分辨率
          ((CameraPreviewView2) cameraView).resetPreviewSafely();
          return true;
        } else {
          LogUtil.e("enableDeviceLowPreview", "录制中,无法切换分辨率");
          return false;
        }
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  public static boolean isDeviceLowBeautifyEnabled() {
    return getRecorderConfig().isDeviceLowBeautify();
  }

  public static void setBeautifyLevel(int level) {
    if (isSupportBeautify()) {
      // Clamped to 1–5 (0 becomes 1, 9 becomes 5); ignored when beautify is not supported.
      beautifyLevel = Math.min(5, Math.max(1, level));
    }
  }

  /*美颜级别
   */
  private static int beautifyLevel = 3;

  public static int getBeautifyLevel() {
    return beautifyLevel;
  }

  public static boolean enableCustomData() {
    return isCustomCameraAvailable();
  }

  /**
   * Decided by the view type once a view exists; before that, by whether the device is API 18 or
   * above.
   */
  private static boolean isCustomCameraAvailable() {
    if (cameraView != null) {
      return (cameraView instanceof CameraPreviewView2);
    } else {
      return CoreUtils.hasJELLY_BEAN_MR2();
    }
  }

  public static void setCustomData(ICustomData customData) {
    // Needs both support and an existing view; otherwise it only logs.
    if (enableCustomData() && cameraView != null) {
      cameraView.setCustomData(customData);
    } else {
      LogUtil.e("设置自定义推流",
          "当前版本不支持该功能,请在android4.3以上的设备中使用该功能");
    }
  }

  public static void stopRecord() {
    // Ends the live for good, unlike pauseRecord, which keeps the id and address.
    terminate(0, true, false);
  }

  /**
   * 切换人脸功能的开关
   */
  public static boolean enableFacing(boolean useFrontFacing) {
    // Toggles face mode: it opens when closed and closes when open, returning the view's result,
    // or false when face show is unavailable.
    if (enableFaceShow()) {
      if (!cameraView.isFacing()) {
        return cameraView.openFacing();
      } else {
        return cameraView.closeFacing();
      }
    } else {
      return false;
    }
  }

  /**
   * 人脸功能是否开启
   */
  public static boolean isFacing() {
    if (enableFaceShow()) {
      return cameraView.isFacing();
    }
    return false;
  }

  /**
   * 重新加载人脸素材
   */
  public static void reloadFlash(String filePath) {
    // Face mode is opened before the new resource path is set, so the reloaded material is applied
    // to an open face mode.
    if (enableFaceShow()) {
      if (cameraView != null && !cameraView.isFacing()) {
        cameraView.openFacing();
      }
      FaceResource.setResourcePath(filePath);
    }
  }


  /**
   * 当前预览是否支持人脸功能
   */
  public static boolean enableFaceShow() {
    // Only CameraPreviewView2 can report face show; with no view or the older view the answer is
    // false.
    if (cameraView != null && cameraView instanceof CameraPreviewView2) {
      return cameraView.isFaceShowEnabled();
    } else {
      return false;
    }
  }

  public static boolean isSupportFaceUnity() {
    // True for CameraPreviewView2; with any other view, or none, the answer comes from the API
    // level alone.
    if (cameraView != null && cameraView instanceof CameraPreviewView2) {
      return true;
    } else {
      return CoreUtils.hasJELLY_BEAN_MR2();
    }
  }

  /**
   * 获取输出方向
   */
  public static int getOutOrientation() {
    if (cameraView != null) {
      // Returns -1 when there is no view.
      return cameraView.getOutOrientation();
    } else {
      return -1;
    }
  }

  /**
   * 获取屏幕旋转角度
   */
  public static int getDisplayRotation(Context context) {
    if (cameraView != null) {
      return cameraView.getDisplayRotation();
    } else {
      // Without a view, the rotation is read from the display.
      return DisplayUtils.getDisplayRotation(context);
    }
  }

  public static int[] getOutSize() {
    if (cameraView != null) {
      // Returns null when there is no view; startLive's uid branch reads this size straight from
      // the view instead.
      return cameraView.getOutputSize();
    }
    return null;
  }

  static void setAudioPlayer(AudioPlayer audioPlayer) {
    // Always stored, but only a non-null player is applied to an existing view; a null leaves the
    // view's player as it was.
    RecorderManager.audioPlayer = audioPlayer;
    if (RecorderManager.audioPlayer != null && cameraView != null) {
      cameraView.applyAudioPlayer();
    }
  }

  static AudioPlayer getAudioPlayer() {
    return audioPlayer;
  }

  public static void enableMixAudio(boolean mixAudio) {
    // Stored even without a view; the value is pushed to the view when one exists.
    RecorderManager.mixAudio = mixAudio;
    if (cameraView != null) {
      cameraView.enableMixAudio(RecorderManager.mixAudio);
    }
  }

  public static boolean isEnableMixAudio() {
    return mixAudio;
  }

  public static void setMixFactor(int factor) {
    // Ignored unless mixing is on. The factor is clamped to 0–100, so 150 becomes 100.
    if (mixAudio) {
      mixFactor = Math.min(100, Math.max(0, factor));
      if (cameraView != null) {
        cameraView.setMixFactor(mixFactor);
      }
    }
  }

  public static LiveConfig getConfig() {
    // Created lazily, so callers always get a non-null config.
    if (liveConfig == null) {
      liveConfig = new LiveConfig();
    }
    return liveConfig;
  }

  public static int getMixFactor() {
    return mixFactor;
  }

  static IRecorderTextureCallBack getTextureCallBack() {
    return textureCallBack;
  }

  static IRecorderPreivewCallBack getPreviewCallBack() {
    return previewCallBack;
  }

  /**
   * 设置预览帧回调
   */
  public static void setPreviewCallBack(
      IRecorderPreivewCallBack listener) {
    RecorderManager.previewCallBack = listener;
  }

  /**
   * 设置纹理帧回调
   */
  public static void setTextureCallBack(
      IRecorderTextureCallBack listener) {
    RecorderManager.textureCallBack = listener;
  }

  public static void enableFaceUnity(boolean faceUnity) {
    // Only stores the flag; onExit resets it to false.
    RecorderManager.faceUnity = faceUnity;
  }

  /***
   *
   *视频加密
   **/
  public static int apiRDVideoEncypt(String encodePath) {
    // Delegates to Recorder and returns its result unchanged.
    return Recorder.apiRDVideoEncypt(encodePath);
  }

  /***
   *
   *判断播放视频是否为加密视频
   **/
  public static int apiIsRDEncyptVideo(String video) {
    // Delegates to Recorder and returns its result unchanged.
    return Recorder.apiIsRDEncyptVideo(video);
  }
}
