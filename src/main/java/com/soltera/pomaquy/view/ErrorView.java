/*
 * A full-area placeholder that inflates a layout holding an error image, state and message texts,
 * a loading block and a retry area, and switches between them by an integer state code. setState
 * is the single entry point: it stores the code, resets the message color, then shows or hides the
 * parts and sets their texts for that code. The view starts in the loading state. Callers attach a
 * retry click handler and later move the view to an error, empty-content or hidden state.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;

public class ErrorView extends RelativeLayout {
    private ImageView errorImage;
    private TextView messageText;
    private RelativeLayout loadingView;
    private TextView stateText;
    private View retryView;
    private View contentView;
    /**
     * Last code passed to setState, returned unchanged by getState even when the code matches no
     * case.
     */
    private int state;
    private int placeholderSize;
    /**
     * Light gray kept alongside textColor; setState itself applies only textColor.
     */
    int lightColor;
    int textColor;
    private String name;

    public int getState() {
        return state;
    }

    /**
     * Redirected to the inner content view, so the color lands on that child rather than on this
     * layout.
     */
    @Override
    public void setBackgroundColor(int color) {
       contentView.setBackgroundColor(color);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null listener is ignored, so an earlier handler on the retry area stays in place.
     */
    public void setRetryOnClik(OnClickListener  onClikListener){
        if (onClikListener != null){
            this.retryView.setOnClickListener(onClikListener);
        }
    }

    /**
     * Each case sets only some of the child views, and any it leaves out keep what the previous
     * state gave them: state 5 after state 7 still shows the state text with its old text. Codes
     * with no case only update the stored code and the message color.
     */
    public void setState(int state)
    {
        this.state = state;
        messageText.setTextColor(textColor);
        switch (state){
            // 1: no network, 2 and 4: network error
            case 1:
            case 2:
            case 4:
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                messageText.setVisibility(VISIBLE);
                stateText.setVisibility(VISIBLE);
                //将loading加载体隐藏
                loadingView.setVisibility(GONE);
                //将重试板块显示出来
                retryView.setVisibility(VISIBLE);
                stateText.setText(state == 1 ? "无网络"  : "网络异常");
                messageText.setText("点击屏幕,重新加载");
                break;
            // These six codes share one empty-content screen: the state text is shown and the
            // message text is hidden.
            case 3:
            case 11:
            case 12:
            case 19:
            case 20:
            case 21:
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                stateText.setVisibility(VISIBLE);
              messageText.setVisibility(GONE);
              stateText.setText("暂无内容");
                break;
            // loading
            case 5:
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                loadingView.setVisibility(VISIBLE);
                retryView.setVisibility(GONE);
                break;
            case 7:
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                messageText.setVisibility(GONE);
                stateText.setVisibility(VISIBLE);
                stateText.setText("没有相关图片");
                break;
            // content loaded, hide this view
            case 10:
                setVisibility(GONE);
                break;
            // Unlike the cases around it, 15 sets the retry text but does not touch the visibility
            // of the message or state texts.
            case 15:
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                messageText.setText("点击屏幕,重新加载");
                break;
            case 16:
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                messageText.setVisibility(GONE);
                stateText.setText("还没有评论");
                break;
            case 17:
            case 18:
            case 25:
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                // Code 25 gets its own message, and of the other two, 17 and 18 each pick one of
                // two texts.
                if (state == 25){
                    messageText.setText("该用户还没有发表过评论");
                }else {
                    messageText.setText(state == 17 ? "你还没有发表过评论":"还没有人跟贴过你");
                }
                break;
            // These two hide the error image and set the message text, picked by whether the code
            // is 24.
            case 23:
            case 24:
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                errorImage.setVisibility(GONE);
                messageText.setText( state == 24 ? "你还没有订阅":"还没有兑换记录");
                break;
            case 26:
                errorImage.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                messageText.setText("点击加载图片");
                break;
            // Codes 27 and 29 hide the image and the message and show only the state text.
            case 27:
                setVisibility(VISIBLE);
                errorImage.setVisibility(GONE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                messageText.setVisibility(GONE);
                stateText.setVisibility(VISIBLE);
                stateText.setText("输入搜索词");
                break;
            case 29:
                setVisibility(VISIBLE);
                errorImage.setVisibility(GONE);
                loadingView.setVisibility(GONE);
                retryView.setVisibility(VISIBLE);
                messageText.setVisibility(GONE);
                stateText.setVisibility(VISIBLE);
                stateText.setText("抱歉，没有相关结果");
                break;
                default:break;
        }
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated straight into this view, so the children found below are its
        // descendants, and every later setState works on them.
        View v = ErrorView.inflate(getContext(), R.layout.empty_layout, this);
        errorImage = (ImageView) v.findViewById(R.id.img_error);
        messageText = (TextView) v.findViewById(R.id.tv_error_msg);
        loadingView = (RelativeLayout) v.findViewById(R.id.rl_loading);
        retryView = v.findViewById(R.id.rl_error_view);
        stateText = (TextView)v.findViewById(R.id.tv_error_state);
        contentView = v.findViewById(R.id.rl_content);
        // start in the loading state
        setState(5);
        placeholderSize = CommonUtils.dpToPx(context, 96.0F);
        //light text color
        lightColor = Color.parseColor("#c8c8c8");
        textColor = Color.parseColor("#999999");
    }
}
