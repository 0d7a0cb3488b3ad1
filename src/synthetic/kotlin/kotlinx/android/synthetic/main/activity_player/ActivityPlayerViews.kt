// Stands in for the kotlin-android-extensions plugin's synthetic views of layout activity_player
// (the plugin cannot run under Maven): one property per view that PlayerActivity uses.
package kotlinx.android.synthetic.main.activity_player

import android.app.Activity
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quatatec.screensync.demo.R
import com.quatatec.screensync.demo.floatwindow.brush.GestureTrackViewNew
import com.quatatec.screensync.demo.widget.ToolImageView
import com.quatatec.screensync.demo.widget.keyboard.KeyBoardView

/**
 * Each property is a getter rather than a stored field, so every read calls findViewById again on
 * the activity's current content view and nothing is cached. The !! throws NullPointerException
 * when the id is not found, for example before setContentView or when another layout is showing.
 */
inline val Activity.view_top: View get() = findViewById<View>(R.id.view_top)!!
inline val Activity.surface_view: TextureView get() = findViewById<TextureView>(R.id.surface_view)!!
inline val Activity.view_buttom: View get() = findViewById<View>(R.id.view_buttom)!!
/**
 * The property name matches the R.id name exactly. Renaming one without the other breaks the
 * lookup.
 */
inline val Activity.keybord: KeyBoardView get() = findViewById<KeyBoardView>(R.id.keybord)!!
inline val Activity.gesture_track_view: GestureTrackViewNew get() = findViewById<GestureTrackViewNew>(R.id.gesture_track_view)!!
inline val Activity.ll_jianpan: LinearLayout get() = findViewById<LinearLayout>(R.id.ll_jianpan)!!
inline val Activity.et_msg: EditText get() = findViewById<EditText>(R.id.et_msg)!!
inline val Activity.tv_send: TextView get() = findViewById<TextView>(R.id.tv_send)!!
inline val Activity.iv_mouse: ToolImageView get() = findViewById<ToolImageView>(R.id.iv_mouse)!!
inline val Activity.iv_keyboard: ToolImageView get() = findViewById<ToolImageView>(R.id.iv_keyboard)!!
inline val Activity.iv_doodle: ToolImageView get() = findViewById<ToolImageView>(R.id.iv_doodle)!!
inline val Activity.iv_eraser: ToolImageView get() = findViewById<ToolImageView>(R.id.iv_eraser)!!
/**
 * This view is typed TextView, unlike the ToolImageView buttons above, so its view in
 * activity_player must be a TextView or a subclass of it, or the read fails.
 */
inline val Activity.iv_play: TextView get() = findViewById<TextView>(R.id.iv_play)!!
