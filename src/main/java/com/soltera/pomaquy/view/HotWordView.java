/*
 * A flow layout of tappable word chips. setHotWords inflates one chip per word, tags it with the
 * word and gives it a shared click listener, which passes the tag to the registered
 * OnWordClickListener. onMeasure sizes each chip from its text width, and onLayout places chips
 * left to right, wrapping to a new row when the next chip would pass maxWidth.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class HotWordView extends ViewGroup {
    private int wordSpacing;
    private int wordHeight;
    private OnWordClickListener listener;
    private int maxWidth;
    private List<String > words  = new ArrayList<>();
    LayoutInflater inflater;
    private String className = getClass().getSimpleName();
    public HotWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        wordSpacing = CommonUtils.dpToPx(context,12.0F);
        wordHeight = CommonUtils.dpToPx(context,30.0F);
        // Available row width is the screen width less 32 dp, taken from the display rather than
        // from this view's own measured size.
        maxWidth = getResources().getDisplayMetrics().widthPixels - CommonUtils.dpToPx(context,32.0F);
    }
    public boolean isEmpty(){
        return words == null || words.isEmpty();

    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows start one spacing below the top edge, and chips keep one spacing of gap between
        // them but none before the first chip in a row. Example at 3x density (spacing 36, height
        // 90, maxWidth 984): a 100 px word gives a 172 px chip at 0..172, and a following 200 px
        // word gives a 272 px chip; since 172+272+36 < 984, it lands at 208..480.
        int left = 0;
        int top = wordSpacing;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            TextView wordText = (TextView) child.findViewById(R.id.tv_words);
            int wordWidth = (int) wordText.getPaint().measureText(wordText.getText().toString().trim());
           int chipWidth = 2 * wordSpacing + wordWidth;
            // wrap to the next row when the word does not fit
            if (left + chipWidth + wordSpacing < maxWidth){
                left = left != 0 ? left +wordSpacing : left;
            }else {
                // A chip that fails the width test moves to a new row even when it would be first
                // in its row, so an over-wide first chip leaves row one empty.
                left = 0;
                top += wordSpacing + wordHeight;
            }
            int right = left + chipWidth;
            int bottom = top + wordHeight;
            child.layout(left,top,right,bottom);
            left = right;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            TextView wordText = (TextView) child.findViewById(R.id.tv_words);
            int wordWidth  = (int) wordText.getPaint().measureText(wordText.getText().toString().trim());
            // Plain pixel values are passed as measure specs; having no mode bits, they read as
            // UNSPECIFIED specs of that size.
            child.measure(wordWidth+wordSpacing,wordHeight);
        }
    }
    View.OnClickListener wordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in setHotWords holds the word; an empty word or a missing listener makes
            // the tap do nothing.
            String word =(String) v.getTag();
            if (!TextUtils.isEmpty(word) && listener != null){
                listener.onWordClick(word);
            }
        }
    };

    public void setHotWords( List<String> words){
        this.words = words;
        // A null or empty list is stored, but the current chips stay on screen.
        if (this.words != null && !this.words.isEmpty()){
            this.removeAllViews();
            for (String hot:this.words){
                View child = inflater.inflate(R.layout.item_hot_words_layout,null);
                child.setBackgroundResource(R.drawable.bg_hot_word);
                TextView wordText = (TextView) child.findViewById(R.id.tv_words);
               wordText.setText(hot);
                child.setTag(hot);
                child.setOnClickListener(wordClickListener);
                this.addView(child,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,wordHeight));
            }
            this.invalidate();
        }
    }
    public void setOnWordsClick(OnWordClickListener onWordsClick){
        this.listener = onWordsClick;
    }
    public interface OnWordClickListener{
        void  onWordClick(String word);
    }
}
