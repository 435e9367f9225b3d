/*
 * Runs a 3x3 grid screen for choosing a pin order, where rows are red, green and blue and columns
 * are the first, second and third positions, picked left to right with one colour per column. A
 * button click goes through checkDisplayPinIdAndModifyImage, which updates rgbTypeInColumn (the
 * colour row chosen per column, -1 if unset) and diplayButtonMap (each button's down, up or
 * invalid state). It then redraws the grid, the send button and the preview row. Once every column
 * is set, pressing send transmits the order over Bluetooth and releasing it finishes the activity
 * 600 ms later. Both tables are static, so a selection outlives the activity and shows again when
 * the screen is reopened.
 */
package com.calderio.colorful.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.utils.BluetoothUtil;

/**
 * 单放灯设置点描序界面
 */
public class PinSequenceActivity extends BaseActivity implements
        View.OnClickListener,
        View.OnTouchListener {


    /**
     * 退出消息Id
     */
    private static final int EXIT_MESSAGE_ID = 100;


    /**
     * ImageView——退出按钮
     */
    private ImageView ivBack;

    /**
     * ImageView——发送命令按钮
     */
    private ImageView ivSendCommand;

    /**
     * LinearLayout——界面内容容器，用于设置皮肤背景
     */
    private LinearLayout llCon;


    /**
     * 显示按钮的行数
     */
    private final static int DISPLAY_BUTTON_NUMBER = 3;

    /**
     * 按钮状态-按下
     */
    private final static int BUTTON_TYPE_DOWN = 0;

    /**
     * 按钮状态-弹起
     */
    private final static int BUTTON_TYPE_UP = 1;

    /**
     * 按钮状态-按钮无效
     */
    private final static int BUTTON_TYPE_INVALID = 2;

    /**
     * RGB-红色的索引
     */
    private final static int R_TYPE = 0;

    /**
     * RGB-绿色的索引
     */
    private final static int G_TYPE = 1;

    /**
     * RGB-蓝色的索引
     */
    private final static int B_TYPE = 2;

    /**
     * 列的 RGB 按钮选择标志, rgbTypeInColumn 默认为-1, 每行有对应点按下设置对应的值
     */
    private final static int[] rgbTypeInColumn = {-1, -1, -1};

    /**
     * 按钮状态表
     */
    private final static int[][] diplayButtonMap = {
            {BUTTON_TYPE_UP, BUTTON_TYPE_INVALID, BUTTON_TYPE_INVALID},
            {BUTTON_TYPE_UP, BUTTON_TYPE_INVALID, BUTTON_TYPE_INVALID},
            {BUTTON_TYPE_UP, BUTTON_TYPE_INVALID, BUTTON_TYPE_INVALID}
    };

    /**
     * 按钮图片
     */
    private final static int[][] displayButtonImageIdMap = {
            {R.drawable.ic_pin_r_down, R.drawable.ic_pin_r_up, R.drawable.ic_pin_r_invalid},
            {R.drawable.ic_pin_g_down, R.drawable.ic_pin_g_up, R.drawable.ic_pin_g_invalid},
            {R.drawable.ic_pin_b_down, R.drawable.ic_pin_b_up, R.drawable.ic_pin_b_invalid}
    };


    /**
     * 按钮点图ID
     */
    private final static int[][] diplayButtonIdMap = {
            {R.id.id_iv_pin_r00, R.id.id_iv_pin_r01, R.id.id_iv_pin_r02},
            {R.id.id_iv_pin_r10, R.id.id_iv_pin_r11, R.id.id_iv_pin_r12},
            {R.id.id_iv_pin_r20, R.id.id_iv_pin_r21, R.id.id_iv_pin_r22}
    };

    /**
     * 控制点按钮
     */
    private final ImageView[][] diplayButtonImageViewMap = new ImageView[DISPLAY_BUTTON_NUMBER][DISPLAY_BUTTON_NUMBER];

    /**
     * 点序显示图片
     */
    private final static int[] displayPinImageId = {
            R.drawable.ic_pin_sequence_pr,
            R.drawable.ic_pin_sequence_pg,
            R.drawable.ic_pin_sequence_pb,
            R.drawable.ic_pin_sequence_pn
    };

    /**
     * 当前点图
     */
    private final ImageView[] diplayPinSequenceImageView = new ImageView[DISPLAY_BUTTON_NUMBER];


    /**
     * exit handler, 响应退出处理
     */
    private Handler handler = new Handler() {

        // The handler is built without a Looper, so it runs on the thread that created the
        // activity, the main thread, and can call finish directly.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == EXIT_MESSAGE_ID) {

                PinSequenceActivity.this.finish();
            }
        }
    };

    /**
     * 检查按钮的 Display pin id 按钮状态，并更新对应View的图片显示, 更新按钮点图
     *
     * @param displayPinId 指定显示点的Id按钮
     * @return true, 找到对应按钮; false, 未找到
     */
    private boolean checkDisplayPinIdAndModifyImage(int displayPinId) {

        // Searches the id table for the clicked view; the row is the colour (0 red, 1 green, 2
        // blue) and the column is the sequence position.
        for (int diplayButtonSequenceLine = 0; diplayButtonSequenceLine < diplayButtonIdMap.length; diplayButtonSequenceLine++) {

            for (int diplayButtonSequenceColumn = 0; diplayButtonSequenceColumn < diplayButtonIdMap[diplayButtonSequenceLine].length; diplayButtonSequenceColumn++) {

                if (diplayButtonIdMap[diplayButtonSequenceLine][diplayButtonSequenceColumn] == displayPinId) {

                    boolean modifyState;

                    int displayPinIdCurrentState = diplayButtonMap[diplayButtonSequenceLine][diplayButtonSequenceColumn];

                    switch (displayPinIdCurrentState) {

                        //当前弹起，设置为按下
                        case BUTTON_TYPE_UP:

                            //修改设置当前的rgbColumnType
                            rgbTypeInColumn[diplayButtonSequenceColumn] = diplayButtonSequenceLine;

                            //修改按钮状态
                            diplayButtonMap[diplayButtonSequenceLine][diplayButtonSequenceColumn] = BUTTON_TYPE_DOWN;

                            // Only one row per column may be down: the previously pressed row in
                            // this column goes back to up, not invalid, so it can be picked again.
                            modifyState = true;

                            //同一列其他行已按下的设置为弹起
                            for (int i = 0; i < diplayButtonIdMap.length; i++) {

                                if (i != diplayButtonSequenceLine) {
                                    if (diplayButtonMap[i][diplayButtonSequenceColumn] == BUTTON_TYPE_DOWN) {
                                        diplayButtonMap[i][diplayButtonSequenceColumn] = BUTTON_TYPE_UP;
                                    }
                                }

                            }

                            break;

                        //当前按下，设置为弹起
                        case BUTTON_TYPE_DOWN:
                            // Pressing a down button unselects it. Example: with [0,1,-1],
                            // pressing green in column 1 gives [0,-1,-1], and the rebuild below
                            // makes all of column 2 invalid.
                            rgbTypeInColumn[diplayButtonSequenceColumn] = -1;

                            diplayButtonMap[diplayButtonSequenceLine][diplayButtonSequenceColumn] = BUTTON_TYPE_UP;

                            modifyState = true;
                            break;

                        //当前设置为无效
                        default:

                            // Invalid buttons are ignored, and nothing is redrawn.
                            modifyState = false;
                            break;
                    }


                    if (modifyState) {

                        //清除后续列的选择
                        for (int index = diplayButtonSequenceColumn + 1; index < rgbTypeInColumn.length; index++) {
                            // Later choices are cleared because they were made against the old
                            // value of this column and could now repeat a colour.
                            rgbTypeInColumn[index] = -1;
                        }


                        //check all point type to refresh map
                        for (int index = 0; index < diplayButtonIdMap.length; index++) {
                            // Columns are handled left to right so each one sees the result for
                            // column i-1. Since later columns were just cleared, only column+1 can
                            // become pickable. Example: choosing red in column 0 gives [0,-1,-1],
                            // so column 1 gets red invalid and green and blue up, and column 2 is
                            // all invalid.
                            for (int i = diplayButtonSequenceColumn + 1; i < diplayButtonIdMap[index].length; i++) {

                                //前一列已选择
                                if (rgbTypeInColumn[i - 1] != -1) {

                                    //该行颜色尚未被选择的设置为BUTTON_TYPE_UP，已选择的设置为无效
                                    if (!isRGBTypeInColumn(index)) {
                                        // A colour already used in any column is shown invalid, so
                                        // no colour can appear twice in the order.
                                        diplayButtonMap[index][i] = BUTTON_TYPE_UP;

                                    } else {
                                        diplayButtonMap[index][i] = BUTTON_TYPE_INVALID;
                                    }

                                    //前一列未选择，全部设置为无效
                                } else {
                                    diplayButtonMap[index][i] = BUTTON_TYPE_INVALID;
                                }
                            }
                        }

                        // The grid, the send button and the preview are all redrawn from the
                        // tables after any change.
                        setDisplayButtonImage();
                        setRGBSendCommandImage();
                        setPinSequenceRGBDisplay();
                    }

                    // Returns true once the id is found, even when the button was invalid and
                    // nothing changed.
                    return true;
                }

            }

        }

        return false;
    }

    /**
     * 是否所有列都已经设置 RGB Type
     *
     * @return true, 已设置， false, 未设置
     */
    private boolean isAllRGBSet() {

        for (int aRgbTypeInColumn : rgbTypeInColumn) {
            // -1 marks a column with no colour yet, so the order is complete only when all three
            // columns are set.
            if (aRgbTypeInColumn == -1)
                return false;
        }

        return true;
    }

    /**
     * 是否当前行已经设置
     *
     * @return true, 已设置， false, 未设置
     */
    private boolean isRGBTypeInColumn(int rgbType) {
        // Checks whether the given row index is already used in any column.
        for (int aRgbTypeInColumn : rgbTypeInColumn) {
            if (aRgbTypeInColumn == rgbType)
                return true;
        }

        return false;
    }

    /**
     * 设置当前按钮的背景图片
     */
    private void setDisplayButtonImage() {

        //更新 定位场景的按钮的背景图
        for (int i = 0; i < diplayButtonIdMap.length; i++) {
            for (int j = 0; j < diplayButtonIdMap[i].length; j++) {
                // The button state doubles as the column index into the image table: DOWN 0, UP 1
                // and INVALID 2 match the down, up and invalid images in that order.
                diplayButtonImageViewMap[i][j].setImageResource(displayButtonImageIdMap[i][diplayButtonMap[i][j]]);
            }
        }
    }

    /**
     * 更新已选择的 RGB 点序显示
     *
     * @see #displayPinImageId
     */
    private void setPinSequenceRGBDisplay() {

        for (int i = 0; i < rgbTypeInColumn.length; i++) {

            if (rgbTypeInColumn[i] == -1) {
                // Image 3 is the fourth entry, shown for a position that has no colour yet.
                diplayPinSequenceImageView[i].setImageResource(displayPinImageId[3]);
            } else {
                // The stored row index 0 to 2 selects the red, green or blue image for this
                // position.
                diplayPinSequenceImageView[i].setImageResource(displayPinImageId[rgbTypeInColumn[i]]);
            }
        }
    }

    /**
     * 设置发送命令按钮状态
     */
    private void setRGBSendCommandImage() {

        // The send button looks usable only when every column has a colour, matching the check in
        // onTouch.
        if (isAllRGBSet()) {
            ivSendCommand.setImageResource(R.drawable.ic_pin_sequence_send_up);
        } else {
            ivSendCommand.setImageResource(R.drawable.ic_pin_sequence_send_invalid);
        }

    }


    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Back cancels any pending auto-exit before finishing, so finish is not requested a second
        // time by the handler.
        if (id == R.id.id_iv_back) {

            handler.removeMessages(EXIT_MESSAGE_ID);
            this.finish();

        } else {
            // Any other clicked view is taken to be a grid button; ids not found there are
            // ignored.
            checkDisplayPinIdAndModifyImage(id);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_sequence);

        ivBack = findViewById(R.id.id_iv_back);
        llCon = findViewById(R.id.id_ll_con);
        ivBack.setOnClickListener(this);

        ivSendCommand = findViewById(R.id.id_iv_pin_sequence_send);
        ivSendCommand.setOnTouchListener(this);

        // Preview slots are stored at 0 to 2, which setPinSequenceRGBDisplay treats as sequence
        // positions, not as colours.
        diplayPinSequenceImageView[R_TYPE] = findViewById(R.id.id_iv_pin_sequence_display_r);
        diplayPinSequenceImageView[G_TYPE] = findViewById(R.id.id_iv_pin_sequence_display_g);
        diplayPinSequenceImageView[B_TYPE] = findViewById(R.id.id_iv_pin_sequence_display_b);

        for (int i = 0; i < diplayButtonIdMap.length; i++) {

            for (int j = 0; j < diplayButtonIdMap[i].length; j++) {

                diplayButtonImageViewMap[i][j] = findViewById(diplayButtonIdMap[i][j]);
                // Every one of the nine grid buttons shares this activity as its click listener,
                // and onClick tells them apart by id.
                diplayButtonImageViewMap[i][j].setOnClickListener(this);
            }
        }

        // The first draw uses the static tables, so a selection left from an earlier visit is
        // shown as it was.
        setDisplayButtonImage();
        setRGBSendCommandImage();
        setPinSequenceRGBDisplay();

        // Skin values 0 to 3 pick a background. Any other value keeps the background from the
        // layout.
        switch (CurrentModeBean.getSkin(this)) {
            case 0:
                llCon.setBackgroundResource(R.drawable.ic_bg);
                break;
            case 1:
                llCon.setBackgroundResource(R.drawable.ic_bright);
                break;
            case 2:
                llCon.setBackgroundResource(R.drawable.ic_girl);
                break;
            case 3:
                llCon.setBackgroundResource(R.drawable.ic_boys);
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending auto-exit message so it is not delivered after the activity is
        // destroyed.
        handler.removeMessages(EXIT_MESSAGE_ID);

    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {

            case R.id.id_iv_pin_sequence_send:

                //所有行已经设置
                if (isAllRGBSet()) {

                    // When the order is incomplete, touches are still consumed but change nothing.
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            ivSendCommand.setImageResource(R.drawable.ic_pin_sequence_send_down);
                            // Row indices 0 to 2 are sent as 1 to 3. Example: green, red, blue is
                            // stored as [1,0,2] and sent as 2,1,3.
                            BluetoothUtil.getInstance().sendPinSequence(this,
                                    CommonControl.getInstance().getSelectConnectedAddressList(),
                                    rgbTypeInColumn[0] + 1, rgbTypeInColumn[1] + 1,
                                    rgbTypeInColumn[2] + 1, true);

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:

                            // Restores the send image on release or cancel, replacing the pressed
                            // image set on ACTION_DOWN.
                            setRGBSendCommandImage();

                            //开启自动退出处理
                            if (!handler.hasMessages(EXIT_MESSAGE_ID)) {
                                // The hasMessages check keeps repeated presses from queuing more
                                // than one delayed exit.
                                handler.sendEmptyMessageDelayed(EXIT_MESSAGE_ID, 600);
                            }

                            break;
                    }
                }
                // Returning true claims the whole gesture, which is needed for ACTION_UP to reach
                // this listener after ACTION_DOWN.
                return true;

            default:
                // Touches on other views are not handled here and pass on to normal processing.
                return false;

        }

    }


}
