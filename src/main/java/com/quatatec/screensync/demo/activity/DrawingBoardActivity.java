/*
 * Single toggle screen for a whiteboard on the connected device. The last state is read from
 * SharedPreUtils under "DrawingBoard" when listeners are set up. Each tap flips it, sends a
 * WhiteBoardBean with the new state, saves it and refreshes the icon and the label.
 */
package com.quatatec.screensync.demo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.base.BaseActivity;
import com.quatatec.screensync.demo.socket.bean.WhiteBoardBean;
import com.quatatec.screensync.demo.utils.SharedPreUtils;

public class DrawingBoardActivity extends BaseActivity {

    private View toggleView;  // 状态切换视图
    /**
     * Restored from preferences in initListeners, so it survives leaving and reopening the screen.
     */
    private boolean boardOpen = false; // 白板状态
    private ImageView boardIcon;  // 白板图标
    private TextView boardLabel; // 白板文本

    @Override
    protected void setContentLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_drawing_board);
    }

    @Override
    protected void initViews() {
        toggleView = findViewById(R.id.toggle_view);
        boardIcon = findViewById(R.id.iv_icon);
        boardLabel = findViewById(R.id.tv_text);
    }

    @Override
    protected void initListeners() {
        boardOpen = SharedPreUtils.getInstance().getBoolean("DrawingBoard", false);
        updateBoardView();
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boardOpen = !boardOpen; // 切换状态
                // Sends and saves the new state before redrawing, so the view shows what was sent.
                socketClient.send(new WhiteBoardBean(boardOpen,""));
                SharedPreUtils.getInstance().putBoolean("DrawingBoard",boardOpen);
                updateBoardView();
            }
        });
    }
    //更新白板图标及文本
    private void updateBoardView() {
        // The label names the action the next tap takes: an open board shows the close icon and
        // text.
        if (boardOpen) {
            boardIcon.setImageResource(R.drawable.ic_baiban_no);
            boardLabel.setText("关闭白板");
        } else {
            boardIcon.setImageResource(R.drawable.ic_baiban);
            boardLabel.setText("打开白板");
        }
    }
}
