/*
 * Runs a single lazily created controller for three floating overlay windows: a small tool button
 * window and two drawing panels, one shown in portrait and one in landscape. The static show()
 * builds every window on its first call and afterwards only brings back the tool window, while
 * hide() hides all three without removing them. Tapping the tool button swaps the tool window for
 * the panel that matches the current orientation, and a panel's close button swaps back. Inside
 * each panel the brush and eraser buttons step the panelState and trackState counters and drive
 * that panel's GestureTrackView through setType and reset. Both panels share these two counters.
 */
package com.quatatec.screensync.demo.floatwindow;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatec.screensync.demo.R;
import com.quatatec.screensync.demo.floatwindow.brush.GestureTrackView;
import com.quatatec.screensync.demo.floatwindow.brush.PaintSetPopupWindow;

public class FloatWindowInstance {

    /**
     * Stays null until the first show(), so switchToToolIfCreated() and hide() do nothing before
     * then.
     */
    private static FloatWindowInstance sInstance;

    /**
     * Returns to the tool-only state. It hides both panels and sets each track to type 0 through
     * resetTrack, which also zeroes trackState. Setting panelState to 0 means the next brush tap
     * restores the brush look without opening the popup. Unlike the close buttons, it does not
     * restart the tool button's pulse.
     */
    private void switchToTool() {
        panelState = 0;
        brush2Window.hide();
        brushWindow.hide();
        resetTrack(brushTrack);
        resetTrack(brush2Track);
        toolWindow.show();
    }

    /**
     * Does nothing when show() has never run, so it never creates windows.
     */
    public static void switchToToolIfCreated() {
        if (sInstance != null) {
            sInstance.switchToTool();
        }
    }

    /**
     * Hides every window but keeps it attached. Also stops the pulse on the tool button and both
     * close buttons. A later show() brings the tool window back through showToolAnimated().
     */
    private void hideAllWindows() {
        toolWindow.hide();
        brushWindow.hide();
        brush2Window.hide();
        brushTrack.reset();
        toolButton.clearAnimation();
        closeButton.clearAnimation();
        close2Button.clearAnimation();
    }

    /**
     * The first call builds the instance inside a class lock. The inner null check stops a thread
     * that waited on the lock from building a second instance. initWindows then builds the windows
     * and shows the tool window. Every later call skips building and goes through
     * showToolAnimated().
     */
    public static void show(Context context) {
        if (sInstance == null) {
            synchronized (FloatWindowInstance.class) {
                if (sInstance == null) {
                    sInstance = new FloatWindowInstance();
                    sInstance.initWindows(context);
                }
            }
        } else {
            sInstance.showToolAnimated();
        }
    }

    /**
     * Restarts the pulse as well as showing the window, because hideAllWindows cleared the tool
     * button's animation.
     */
    private void showToolAnimated() {
        toolWindow.show();
        startPulse(toolButton);
    }

    /**
     * Does nothing before the first show().
     */
    public static void hide() {
        if (sInstance != null) {
            sInstance.hideAllWindows();
        }
    }

    /**
     * Alternates between 0 and 1 on eraser taps. At 0, a tap sets the track to type 1 and raises
     * the counter to 1. At 1, setTrackErase sets type 2 and drops it back to 0. resetTrack also
     * zeroes it, and both panels share it.
     */
    private int trackState = 0;

    /**
     * Takes the values 0, 1 and 2. A brush tap moves it 0→1 with no popup, 1→2 with the popup, and
     * 2→1 with the popup again. A tool tap sets it to 1, while an eraser tap or switchToTool sets
     * it to 0.
     */
    private int panelState = 0;

    /**
     * Kept so the tool handler can read the orientation at tap time and the brush handlers can
     * build popups.
     */
    private Context context;
    /**
     * Window handles that initWindows looks up with the tags "tool", "brush" and "brush2".
     */
    private IFloatWindow toolWindow;
    private IFloatWindow brushWindow;
    private IFloatWindow brush2Window;

    private ImageView toolButton;

    /**
     * The two panels use the same view ids. Each set is found within its own inflated view, so the
     * fields do not collide.
     */
    private GestureTrackView brushTrack;
    private ImageView closeButton;
    private ImageView brushButton;
    private ImageView eraseButton;

    private GestureTrackView brush2Track;
    private ImageView close2Button;
    private ImageView brush2Button;
    private ImageView erase2Button;

    private TextView brushLabel;
    private TextView eraseLabel;
    private TextView brush2Label;
    private TextView erase2Label;

    /**
     * Fades alpha between 0.9 and 1.0 over 10 seconds, then reverses it forever, so the button
     * stays nearly opaque with a slow fade. Only clearAnimation on that button stops it. A null
     * button gets nothing.
     */
    private void startPulse(ImageView button) {
        AlphaAnimation al = new AlphaAnimation(0.9F, 1.0F);
        if (button != null) {
            al.setDuration(10000);//设置动画持续时间
            al.setRepeatCount(Animation.INFINITE);
            al.setRepeatMode(Animation.REVERSE);
            button.setAnimation(al);
            al.start();
        }
    }

    /**
     * Inflates the three layouts and looks up their child views. A window is built only when
     * FloatWindow.get returns nothing for its tag. The method then attaches every click listener
     * and shows only the tool window; the panels stay hidden until the tool button is tapped.
     */
    private void initWindows(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null root leaves each view without a parent, so it can be handed to a
        // window builder.
        View toolView = inflater.inflate(2131492950, null);
        toolButton = toolView.findViewById(R.id.tool_iv);
        View brushView = inflater.inflate(2131492948, null);
        brushTrack = brushView.findViewById(R.id.track);
        closeButton = brushView.findViewById(R.id.close_iv);
        brushButton = brushView.findViewById(R.id.pen_iv);
        eraseButton = brushView.findViewById(R.id.eraser_iv);
        brushLabel = brushView.findViewById(R.id.pen_text_tv);
        eraseLabel = brushView.findViewById(R.id.eraser_text_tv);

        View brush2View = inflater.inflate(2131492949, null);
        brush2Track = brush2View.findViewById(R.id.track);
        close2Button = brush2View.findViewById(R.id.close_iv);
        brush2Button = brush2View.findViewById(R.id.pen_iv);
        erase2Button = brush2View.findViewById(R.id.eraser_iv);
        brush2Label = brush2View.findViewById(R.id.pen_text_tv);
        erase2Label = brush2View.findViewById(R.id.eraser_text_tv);

        startPulse(toolButton);

        // After build() the window is read back by its tag, and this code relies on build() to
        // register it there. An existing window with the same tag is reused instead.
        toolWindow = FloatWindow.get("tool");
        if (toolWindow == null) {
            FloatWindow.Builder builder = FloatWindow.with(this.context);
            builder.setView(toolView);
            builder.setX(0, 0.8F);
            builder.setY(1, 0.2F);
            builder.setMoveType(2);
            builder.setTag("tool");
            builder.build();
            toolWindow = FloatWindow.get("tool");
        }
        brushWindow = FloatWindow.get("brush");
        if (brushWindow == null) {
            FloatWindow.Builder builder = FloatWindow.with(this.context);
            builder.setView(brushView);
            builder.setWidth(0, 1.0F);
            builder.setHeight(1, 1.0F);
            builder.setMoveType(1);
            builder.setTag("brush");
            builder.build();
            brushWindow = FloatWindow.get("brush");
            // Gives the panel the same icon and colour set the brush handlers apply. Eraser taps
            // switch to a different icon pair and swap the two label colours.
            brushButton.setImageResource(2131558409);
            eraseButton.setImageResource(2131558410);
            brushLabel.setTextColor(brushLabel.getResources().getColor(2131099989));
            eraseLabel.setTextColor(eraseLabel.getResources().getColor(2131099993));
        }
        // Built like the brush panel, but the first arguments of setWidth and setHeight are
        // swapped.
        brush2Window = FloatWindow.get("brush2");
        if (brush2Window == null) {
            FloatWindow.Builder builder = FloatWindow.with(this.context);
            builder.setView(brush2View);
            builder.setWidth(1, 1.0F);
            builder.setHeight(0, 1.0F);
            builder.setMoveType(1);
            builder.setTag("brush2");
            builder.build();
            brush2Window = FloatWindow.get("brush2");
            brush2Button.setImageResource(2131558409);
            erase2Button.setImageResource(2131558410);
            brush2Label.setTextColor(brush2Label.getResources().getColor(2131099989));
            erase2Label.setTextColor(erase2Label.getResources().getColor(2131099993));
        }

        // Hides the tool window, stops its pulse and sets panelState to 1, so the first brush tap
        // opens the popup. The orientation is read on each tap. If it is neither portrait nor
        // landscape, no panel is shown and the tool window stays hidden.
        toolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolWindow.hide();
                panelState = 1;
                int orientation = context.getResources().getConfiguration().orientation;
                toolButton.clearAnimation();
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    brushWindow.show();
                    startPulse(closeButton);
                    brushButton.setImageResource(2131558409);
                    eraseButton.setImageResource(2131558410);
                    brushLabel.setTextColor(brushLabel.getResources().getColor(2131099989));
                    eraseLabel.setTextColor(eraseLabel.getResources().getColor(2131099993));
                    // resetTrack sets type 0 and zeroes trackState, and then the view's own
                    // reset() runs.
                    resetTrack(brushTrack);
                    brushTrack.reset();
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    brush2Window.show();
                    startPulse(close2Button);
                    brush2Button.setImageResource(2131558409);
                    erase2Button.setImageResource(2131558410);
                    brush2Label.setTextColor(brush2Label.getResources().getColor(2131099989));
                    erase2Label.setTextColor(erase2Label.getResources().getColor(2131099993));
                    resetTrack(brush2Track);
                    brush2Track.reset();
                }
            }
        });
        // Leaves panelState as it is. Only the tool tap or the eraser changes it afterwards.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeButton.clearAnimation();
                brushWindow.hide();
                resetTrack(brushTrack);
                toolWindow.show();
                startPulse(toolButton);
            }
        });
        close2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close2Button.clearAnimation();
                brush2Window.hide();
                resetTrack(brush2Track);
                toolWindow.show();
                startPulse(toolButton);
            }
        });
        // Example after a tool tap (panelState 1): the first tap resets the track to type 0, opens
        // the popup and moves to 2. The second tap opens the popup without resetting the track and
        // moves back to 1. From 0, a tap only restores the brush look and type 0, then moves to 1
        // with no popup.
        brushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelState == 0) {
                    brushButton.setImageResource(2131558409);
                    eraseButton.setImageResource(2131558410);
                    brushLabel.setTextColor(brushLabel.getResources().getColor(2131099989));
                    eraseLabel.setTextColor(eraseLabel.getResources().getColor(2131099993));
                    resetTrack(brushTrack);
                    panelState = 1;
                } else if (panelState == 1) {
                    brushButton.setImageResource(2131558409);
                    eraseButton.setImageResource(2131558410);
                    brushLabel.setTextColor(brushLabel.getResources().getColor(2131099989));
                    eraseLabel.setTextColor(eraseLabel.getResources().getColor(2131099993));
                    resetTrack(brushTrack);

                    // Each tap builds a new popup bound to this panel's track.
                    PaintSetPopupWindow popupWindow = new PaintSetPopupWindow(context, brushTrack);
                    popupWindow.showBrushPopup(brushButton);

                    panelState = 2;
                } else if (panelState == 2) {
                    brushButton.setImageResource(2131558409);
                    eraseButton.setImageResource(2131558410);
                    brushLabel.setTextColor(brushLabel.getResources().getColor(2131099989));
                    eraseLabel.setTextColor(eraseLabel.getResources().getColor(2131099993));

                    PaintSetPopupWindow popupWindow = new PaintSetPopupWindow(context, brushTrack);
                    popupWindow.showBrushPopup(brushButton);

                    panelState = 1;
                }
            }
        });
        // Mirrors the portrait brush handler for the landscape panel, sharing the same panelState.
        brush2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelState == 0) {
                    brush2Button.setImageResource(2131558409);
                    erase2Button.setImageResource(2131558410);
                    brush2Label.setTextColor(brush2Label.getResources().getColor(2131099989));
                    erase2Label.setTextColor(erase2Label.getResources().getColor(2131099993));
                    resetTrack(brush2Track);
                    panelState = 1;
                } else if (panelState == 1) {
                    brush2Button.setImageResource(2131558409);
                    erase2Button.setImageResource(2131558410);
                    brush2Label.setTextColor(brush2Label.getResources().getColor(2131099989));
                    erase2Label.setTextColor(erase2Label.getResources().getColor(2131099993));
                    resetTrack(brush2Track);

                    PaintSetPopupWindow popupWindow = new PaintSetPopupWindow(context, brush2Track);
                    popupWindow.showBrushPopup(brush2Button);

                    panelState = 2;
                } else if (panelState == 2) {
                    brush2Button.setImageResource(2131558409);
                    erase2Button.setImageResource(2131558410);
                    brush2Label.setTextColor(brush2Label.getResources().getColor(2131099989));
                    erase2Label.setTextColor(erase2Label.getResources().getColor(2131099993));

                    PaintSetPopupWindow popupWindow = new PaintSetPopupWindow(context, brush2Track);
                    popupWindow.showBrushPopup(brush2Button);

                    panelState = 1;
                }
            }
        });

        // Sets panelState to 0 and swaps the icons and label colours from the brush set. Trace
        // from trackState 0: the first tap sets type 1. The second tap sets type 2 and calls
        // reset(). The third tap sets type 1 again, and so on.
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelState = 0;
                brushButton.setImageResource(2131558408);
                eraseButton.setImageResource(2131558411);
                brushLabel.setTextColor(brushLabel.getResources().getColor(2131099993));
                eraseLabel.setTextColor(eraseLabel.getResources().getColor(2131099989));
                if (trackState == 0) {
                    trackState++;
                    brushTrack.setType(1);
                } else if (trackState == 1) {
                    setTrackErase(brushTrack);
                    brushTrack.reset();
                }
            }
        });
        // Mirrors the portrait eraser handler, sharing trackState with it.
        erase2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelState = 0;
                brush2Button.setImageResource(2131558408);
                erase2Button.setImageResource(2131558411);
                brush2Label.setTextColor(brush2Label.getResources().getColor(2131099993));
                erase2Label.setTextColor(erase2Label.getResources().getColor(2131099989));
                if (trackState == 0) {
                    trackState++;
                    brush2Track.setType(1);
                } else if (trackState == 1) {
                    setTrackErase(brush2Track);
                    brush2Track.reset();
                }
            }
        });

        toolWindow.show();
    }

    /**
     * Zeroing trackState makes the next eraser tap go back to type 1.
     */
    private void setTrackErase(GestureTrackView track) {
        trackState = 0;
        track.setType(2);
    }

    /**
     * Zeroing trackState makes the next eraser tap start at type 1.
     */
    private void resetTrack(GestureTrackView track) {
        trackState = 0;
        track.setType(0);
    }
}
