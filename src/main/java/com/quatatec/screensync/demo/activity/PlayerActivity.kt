/*
 * Plays an RTSP video stream full screen and forwards the user's touches, key presses and doodle
 * strokes to a remote screen as socket messages. RTSPClient feeds frames to VideoUtils, which
 * draws them into surface_view. Touch coordinates are mapped into a 1920x1080 space using width
 * and height scales kept in MyApp. Those scales come from the letterboxed content size, or from
 * the video rectangle once it has been read. The first crop rectangle is saved, and the exit
 * dialog writes its edges back before finishing. The gestureEnabled flag is shared by the gesture
 * detector and the keyboard view's touch listener so that one "up" is sent per touch sequence.
 */
package com.quatatec.screensync.demo.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.quatatec.screensync.ctrl.RTSPClient
import com.quatatec.screensync.ctrl.VideoUtils
import com.quatatec.screensync.demo.MyGestureListener
import com.quatatec.screensync.demo.R
import com.quatatec.screensync.demo.app.MyApp
import com.quatatec.screensync.demo.base.BaseActivity
import com.quatatec.screensync.demo.floatwindow.brush.GestureTrackViewNew
import com.quatatec.screensync.demo.floatwindow.brush.PaintSetPopupWindow
import com.quatatec.screensync.demo.socket.bean.HandWritingBean
import com.quatatec.screensync.demo.socket.bean.RemoteBean
import com.quatatec.screensync.demo.socket.oksocket.interfaces.IConnectionManager
import com.quatatec.screensync.demo.utils.CommonUtils
import com.quatatec.screensync.demo.utils.SharedPreUtils
import com.quatatec.screensync.demo.widget.ExitScreenDialog
import com.quatatec.screensync.demo.widget.keyboard.KeyBoardView
import com.quatatec.screensync.demo.widget.keyboard.KhKeyboardView
import kotlinx.android.synthetic.main.activity_player.*
import org.json.JSONArray

class PlayerActivity : BaseActivity() {
    /**
     * Placeholder sizes; initViews replaces them with the real display size and the computed 16:9
     * content area.
     */
    private var screenWidth = 720
    private var screenHeight = 1280
    private var contentWidth = 1920
    private var contentHeight = 1080

    /**
     * Edges of the first crop rectangle, written once by saveCropRect; they stay at 1f until then.
     */
    private var savedLeft = 1f
    private var savedTop = 1f
    private var savedRight = 1f
    private var savedBottom = 1f

    private var connectionManager: IConnectionManager? = null
    private var keyWord = ""
    private var color = ""
    private var strokeWidthScale = 1f
    /**
     * Takes the drawing color from a local "PPTColor" broadcast and gives it to the drawing view,
     * so later strokes use that color.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "PPTColor") {
                // The local val shadows the field, so the qualified this@PlayerActivity is needed
                // to assign the field.
                val color = intent.getStringExtra("color")!!
                this@PlayerActivity.color = color
                gesture_track_view.setPaintColorHex(this@PlayerActivity.color)
            }
        }
    }

    /**
     * Guards saveCropRect so the first crop size is persisted only once per activity.
     */
    private var rectSaved = false

    fun setGestureEnabled(b: Boolean) {
        this.gestureEnabled = b
    }

    fun isGestureEnabled(): Boolean {
        return gestureEnabled
    }

    /**
     * Null until the first touch or tool click reads the video rectangle; while null,
     * sendTouchEvent applies no offset and the scales come from the content size.
     */
    private var cropRect: RectF? = null
    private var savedRect: RectF? = null
    /**
     * Height of the top letterbox bar in pixels; it is subtracted from touch Y values and passed
     * to the drawing view.
     */
    private var topPadding = 0

    private var exitDialog: ExitScreenDialog? = null
    /**
     * exitDialog is created in initListeners, so a back press before that would throw on the !!
     * call.
     */
    override fun onBackPressed() {
        exitDialog!!.show()
    }

    private var gestureDetector: GestureDetector? = null
    /**
     * Set on each onDown and cleared once an "up" has been sent, so each touch sequence sends at
     * most one "up".
     */
    private var gestureEnabled = true
    /**
     * Running total of received frame bytes, added to on the RTSP callback thread.
     */
    private var receivedBytes = 0
    override fun setupWindow(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val layoutParams = window.attributes
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        window.attributes = layoutParams
        setContentView(R.layout.activity_player)
    }

    override fun initViews() {
        CommonUtils.registerLocalBroadcastReceiver(this, receiver,
                IntentFilter("PPTColor"))
        color = SharedPreUtils.getInstance().getString("PlayerColor")
        // With no stored color, red is used: Integer.toHexString(Color.RED) gives "ffff0000".
        if (color.length == 0) {
            color = Integer.toHexString(Color.RED)
        }
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels

        // Leaves a 60dp margin and fixes the height at 16:9 with integer math. Example: a
        // 2340px-wide screen with a 180px margin gives 2160 and then 2160*1080/1920 = 1215, which
        // is clamped to a 1080px screen height.
        contentWidth = (screenWidth - CommonUtils.dip2px(60f))
        contentHeight = contentWidth * 1080 / 1920
        if (contentHeight >= screenHeight) {
            contentHeight = screenHeight
        }
        // Posted so that the layout params exist before the bars are sized; each bar is half the
        // unused height.
        surface_view.post {
            if (contentHeight < screenHeight) {
                val layoutParams = view_buttom.layoutParams
                layoutParams.height = (screenHeight - contentHeight) / 2
                view_buttom.layoutParams = layoutParams
                val layoutParams1 = view_buttom.layoutParams
                layoutParams1.height = (screenHeight - contentHeight) / 2
                view_top.layoutParams = layoutParams
                // topPadding becomes (screenHeight - contentHeight) / 2, the height set just
                // above.
                topPadding = layoutParams1.height
            } else {
                view_buttom.visibility = View.GONE
                view_top.visibility = View.GONE
            }
        }

        // The size passed to the texture view is capped at the 1920x1080 stream size.
        if (contentWidth >= 1920) {
            VideoUtils.LocalShow.attachTextureView(surface_view, 1920, 1080, screenWidth, screenHeight)
        } else {
            VideoUtils.LocalShow.attachTextureView(surface_view, contentWidth, contentHeight, screenWidth, screenHeight)
        }

        // Playback runs on its own thread so that startPlay does not block the UI thread.
        Thread {
            rtspStarted = true
            RTSPClient.startPlay(intent.getStringExtra("url"))
        }.start()

        // Each frame is handed to VideoUtils for decoding and display, and its size is added to
        // receivedBytes.
        RTSPClient.setVideoListener(object : RTSPClient.RTSPVideoListener {
            override fun onVideoFrame(bs: ByteArray, frameFlag: Int) {
                VideoUtils.pushFrame(bs);
                receivedBytes += bs.size
            }
        })
        initGestures()
        // Sets the first scales from the content size, since cropRect is still null here.
        updateScale()

    }

    override fun initSocket() {
        val binder = socketService
        if (binder != null) {
            connectionManager = binder.connectionManager
        }
    }

    private var rtspStarted = false

    /**
     * Stops the remote session before stopping the stream and releasing the display, then calls
     * super last.
     */
    override fun onDestroy() {
        CommonUtils.unRegisterLocalBroadcastReceiver(context, receiver)
        socketService.sendData(RemoteBean("stopRemoteControl"))
        stopStreaming()
        VideoUtils.LocalShow.release()
        super.onDestroy()
    }

    private fun stopStreaming() {
        rtspStarted = false
        RTSPClient.stopPlay()
    }

    private fun initGestures() {
        // The gesture detector only gets events passed on by the keyboard view's touch listener in
        // initListeners.
        gestureDetector = GestureDetector(context, object : MyGestureListener(context) {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Sends "up" at the fling end and disables gestures, unless the release handler on
                // the keyboard view, which runs first, has already sent it.
                if (isGestureEnabled()) {
                    sendTouchEvent(e2!!.x, e2.y, 1, "up")
                    setGestureEnabled(false)
                }
                return true
            }

            // Every scroll step sends "move" at the current finger position, whatever the flag
            // says.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                sendTouchEvent(e2!!.x, e2.y, 1, "move")
                return true
            }

            // The first touch reads the video rectangle once, resets the scales from it and saves
            // it as the original size.
            override fun onDown(e: MotionEvent): Boolean {
                if (cropRect == null) {
                    cropRect = VideoUtils.LocalShow.getVideoRect()
                    MyApp.setCropRect(cropRect)
                    updateScale()
                    saveCropRect()
                }
                sendTouchEvent(e.x, e.y, 1, "down")
                setGestureEnabled(true)
                return true
            }

            // A long press sends "down" with touch count 2 only while the flag is set, then always
            // sends "up" and clears the flag.
            override fun onLongPress(e: MotionEvent) {
                if (isGestureEnabled()) {
                    sendTouchEvent(e.x, e.y, 2, "down")
                }

                sendTouchEvent(e.x, e.y, 2, "up")
                setGestureEnabled(false)
            }

            // A double tap sends a full click (down, then up) at the second tap's position.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                sendTouchEvent(e!!.x, e.y, 1, "down")
                sendTouchEvent(e.x, e.y, 1, "up")
                setGestureEnabled(false)
                return true
            }


        })
    }


    /**
     * Runs only once per activity, guarded by rectSaved. It persists the first crop size and
     * copies its edges into the saved edge fields. savedRect refers to the same RectF object as
     * cropRect at that moment, not to a copy.
     */
    private fun saveCropRect() {
        // 记录.1：初始裁剪尺寸（用于计算笔画宽度）
        if (!rectSaved && cropRect != null) {
            SharedPreUtils.getInstance().putInt("origin_rect_right_left", ((cropRect?.right!! - cropRect?.left!!).toInt()))
            SharedPreUtils.getInstance().putInt("origin_rect_bottom_top", ((cropRect?.bottom!! - cropRect?.top!!).toInt()))
            rectSaved = true
            savedRect = cropRect

            savedLeft = savedRect!!.left;
            savedTop = savedRect!!.top;
            savedRight = savedRect!!.right;
            savedBottom = savedRect!!.bottom;
        }
    }

    /**
     * Joins the held modifier in keyWord with key and sends it as a down/up pair at "0,0".
     * Example: keyWord "16" and key "65" give "16+65"; an empty key gives just "16"; an empty
     * keyWord gives "65".
     */
    private fun sendKeyText(key: String): String {
        val keyCodeStr = StringBuilder()
        if (keyWord.isNotEmpty()) {
            keyCodeStr.append(keyWord)
            if (key.isNotEmpty()) {
                keyCodeStr.append("+$key")
            }
        } else {
            keyCodeStr.append(key)
        }
        Log.d("getKeyWord", keyCodeStr.toString())
        socketService.sendData(RemoteBean(keyCodeStr.toString(), "down", "0,0"))
        socketService.sendData(RemoteBean(keyCodeStr.toString(), "up", "0,0"))
        return keyCodeStr.toString()
    }

    /**
     * Maps a view point to 1920x1080 coordinates. Example: cropRect left 100 and top 0, topPadding
     * 50, scales 1.2 and 1.2; a touch at (900, 500) is sent as (960, 540).
     */
    private fun sendTouchEvent(x: Float, y: Float, touch_count: Int, event_type: String) {
        var x = x
        var y = y
        // 换算为相对于视频区域的坐标
        if (cropRect != null) {
            x -= cropRect!!.left
            y -= cropRect!!.top
        }
        val sentX = (x * MyApp.getWidthScale()).toInt()
        // topPadding is subtracted from Y even after cropRect.top has been subtracted.
        val sentY = ((y - topPadding) * MyApp.getHeightScale()).toInt()
        socketService.sendData(RemoteBean(touch_count, event_type, sentX, sentY))
    }

    /**
     * Writes scales that turn view pixels into 1920x1080 units; cropRect's size wins when it is
     * set. Example: a 1600px-wide rectangle gives widthScale 1.2.
     */
    private fun updateScale() {
        var widthScale = widthScale(contentWidth.toFloat())
        var heightScale = heightScale(contentHeight.toFloat())
        if (cropRect != null) {
            widthScale = widthScale(cropRect!!.right - cropRect!!.left)
            heightScale = heightScale(cropRect!!.bottom - cropRect!!.top)

        }
        MyApp.setHeightScale(heightScale)
        MyApp.setWidthScale(widthScale)
    }

    /**
     * Does the same as updateScale but takes the rectangle as a parameter; the exit path uses it
     * with savedRect.
     */
    private fun applyScale(rect: RectF?) {
        var widthScale = widthScale(contentWidth.toFloat())
        var heightScale = heightScale(contentHeight.toFloat())
        if (rect != null) {
            widthScale = widthScale(rect.right - rect.left)
            heightScale = heightScale(rect.bottom - rect.top)
        }
        MyApp.setHeightScale(heightScale)
        MyApp.setWidthScale(widthScale)
    }

    /**
     * A zero width would give an infinite scale, because this is float division.
     */
    private fun widthScale(contentWidth: Float): Float {
        return 1920 / contentWidth
    }

    private fun heightScale(contentHeight: Float): Float {
        return 1080 / contentHeight
    }

    override fun initListeners() {
        iv_mouse.setCheck(true)
        iv_mouse.setImageResource(R.mipmap.ic_mouse_checked)
        // The keyboard view is shown with its keys hidden, so it works as the touch surface for
        // mouse mode.
        keybord!!.hide()
        keybord.visibility = View.VISIBLE
        exitDialog = ExitScreenDialog(context, View.OnClickListener {
            // 退出时恢复初始裁剪区域
            if (savedRect != null) {
                savedRect!!.left = savedLeft
                savedRect!!.top = savedTop
                savedRect!!.right = savedRight
                savedRect!!.bottom = savedBottom
                MyApp.setCropRect(savedRect)
                applyScale(savedRect)
                saveCropRect()
            }
            finish()
        })
        gesture_track_view.setTouchPathListener(object : GestureTrackViewNew.OnTouchPathListener {
            // Sends the points with type 2 and the activity's current color, not the callback's
            // paintWidth and color arguments.
            override fun onPointsSent(mPointLists: JSONArray, paintWidth: Int, color: String, id: String) {

                socketService.sendData(HandWritingBean(id, 2, this@PlayerActivity.color, mPointLists, true))
            }

            override fun onPathCommitted(id: JSONArray) {
                socketService.sendData(HandWritingBean(id))
            }
        })

        iv_play.setOnClickListener {
            ll_jianpan.visibility = View.GONE
            iv_keyboard.setImageResource(R.mipmap.ic_clear_dark)
            exitDialog!!.show()
        }

        iv_doodle.setOnClickListener {
            ll_jianpan.visibility = View.GONE
            iv_keyboard.setImageResource(R.mipmap.ic_clear_dark)
            cropRect = VideoUtils.LocalShow.getVideoRect()
            MyApp.setCropRect(cropRect)
            updateScale()
            saveCropRect()
            // Ratio of the current crop width to the first saved width, stored as an integer in
            // thousandths. Example: 1440 / 1920 = 0.75 is stored as 750; 1920 is the default when
            // nothing was saved.
            strokeWidthScale = ((cropRect!!.right - cropRect!!.left)
                    / SharedPreUtils.getInstance().getInt("origin_rect_right_left", 1920))
            SharedPreUtils.getInstance().putInt("strike_width_scale", (strokeWidthScale * 1000).toInt())
            iv_doodle.setCheck("iv_doodle_play")
            // setCheck cycles the button state: 0 hides the drawing view, 1 turns on pen mode, and
            // 2 opens the color popup.
            when (iv_doodle.getIsDoodleCheck()) {
                0 -> gesture_track_view.visibility = View.GONE
                1 -> {
                    gesture_track_view.visibility = View.VISIBLE
                    gesture_track_view.setType(0)
                    gesture_track_view.setTopButtomEmptyPix(topPadding)
                    keybord.visibility = View.GONE
                    updateToolButtons(doodleChecked = true, eraserChecked = false, mouseChecked = false, keyboardChecked = false)
                }

                2 -> PaintSetPopupWindow(context, null)
                        .showColorPopup(iv_doodle)
            }
        }

        iv_eraser.setOnClickListener {
            ll_jianpan.visibility = View.GONE
            iv_keyboard.setImageResource(R.mipmap.ic_clear_dark)
            cropRect = VideoUtils.LocalShow.getVideoRect()
            MyApp.setCropRect(cropRect)
            updateScale()
            saveCropRect()
            iv_eraser.setCheck("iv_eraser_play")
            when (iv_eraser.getIsDoodleCheck()) {
                0 -> gesture_track_view.visibility = View.GONE
                1 -> {
                    gesture_track_view.visibility = View.VISIBLE
                    gesture_track_view.setType(1)
                    gesture_track_view.setTopButtomEmptyPix(topPadding)
                    keybord.visibility = View.GONE
                    updateToolButtons(doodleChecked = false, eraserChecked = true, mouseChecked = false, keyboardChecked = false)
                }

                // State 2 switches the drawing view back to pen type 0 and makes the brush button
                // the active tool again.
                2 -> {
                    gesture_track_view.setType(0)
                    gesture_track_view.setTopButtomEmptyPix(topPadding)
                    iv_eraser.reset()
                    iv_eraser.setImageResource(R.mipmap.ic_eraser_largest)
                    iv_doodle.setActivate()
                    iv_doodle.setImageResource(R.mipmap.ic_brush_normal)
                }
            }
        }

        iv_mouse.setOnClickListener {
            ll_jianpan.visibility = View.GONE
            iv_keyboard.setImageResource(R.mipmap.ic_clear_dark)
            cropRect = VideoUtils.LocalShow.getVideoRect();
            MyApp.setCropRect(cropRect);
            updateScale()
            saveCropRect()
            // Toggles mouse mode. Turning it off hides the touch surface; turning it on shows it,
            // marks only the mouse as checked and hides the drawing view.
            if (iv_mouse.getChecked()) {
                keybord.visibility = View.GONE
                iv_mouse.setCheck(false)
                iv_mouse.setImageResource(R.mipmap.ic_mouse_normal)
            } else {
                keybord!!.hide()
                keybord.visibility = View.VISIBLE
                updateToolButtons(doodleChecked = false, eraserChecked = false, mouseChecked = true, keyboardChecked = false)
                gesture_track_view.visibility = View.GONE
            }
        }

        // Toggles the text input row and the on-screen keys together with the keyboard button's
        // icon.
        iv_keyboard.setOnClickListener {
            if (iv_keyboard.getChecked()) {
                ll_jianpan.visibility = View.GONE
                iv_keyboard.setCheck(false)
                iv_keyboard.setImageResource(R.mipmap.ic_clear_dark)
                keybord.hide()
            } else {
                ll_jianpan.visibility = View.VISIBLE
                iv_keyboard.setImageResource(R.mipmap.ic_clear_light)
                iv_keyboard.setCheck(true)
                keybord.visibility = View.VISIBLE
                keybord.show()
            }
        }

        tv_send.setOnClickListener {
            // Sends the typed text as a single "down" message and then clears the field.
            socketService.sendData(RemoteBean(et_msg.text.toString(), "down", "0,0"))
            et_msg.setText("")
        }

        keybord.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                if (isGestureEnabled()) {
                    sendTouchEvent(event.x, event.y, 1, "up")
                    setGestureEnabled(false)
                }
            }
            gestureDetector!!.onTouchEvent(event)
        }
        keybord!!.setTopListener(object : KeyBoardView.OnKeyBoardListener {
            override fun onKey(key: String?) {
                // The top row sets the held modifier; a non-empty one is sent at once on its own,
                // and an empty one only resets the keyboard icon.
                keyWord = key.toString()
                if (keyWord.isNotEmpty()) {
                    sendKeyText("")
                } else {
                    iv_keyboard.setImageResource(R.mipmap.ic_clear_dark)
                }
            }

        })
        keybord!!.setBottomListener(object : KeyBoardView.OnKeyBoardListener {
            override fun onKey(key: String?) {
                sendKeyText(key!!)
            }

        })
        keybord!!.setSafeListener(object : KhKeyboardView.OnKeyBoardListener {
            override fun onKey(key: Int) {
                // Codes above 400 are sent as "16+" plus code/10 using integer division, unless
                // "16" is already held. Example: 651 becomes "16+65". sendKeyText then still adds
                // any held keyWord in front.
                if (key > 400 && keyWord != "16") {
                    val keyword = "16+" + key / 10
                    sendKeyText(keyword)
                } else {
                    sendKeyText("" + key)

                }
            }

        })
    }

    /**
     * Resets the doodle and eraser buttons to their default icons unless they are the chosen tool,
     * then sets the mouse and keyboard checks. Each call in this file passes false for the
     * keyboard.
     */
    private fun updateToolButtons(doodleChecked: Boolean, eraserChecked: Boolean, mouseChecked: Boolean, keyboardChecked: Boolean) {
        if (!doodleChecked) {
            iv_doodle.reset()
            iv_doodle.setImageResource(R.mipmap.ic_brush_largest)
        }
        if (!eraserChecked) {
            iv_eraser.reset()
            iv_eraser.setImageResource(R.mipmap.ic_eraser_largest)
        }
        iv_mouse.setCheck(mouseChecked)
        if (mouseChecked) {
            iv_mouse.setImageResource(R.mipmap.ic_mouse_checked)
        } else {
            iv_mouse.setImageResource(R.mipmap.ic_mouse_normal)
        }
        iv_keyboard.setCheck(keyboardChecked)
    }
}
