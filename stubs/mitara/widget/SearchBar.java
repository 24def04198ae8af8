// Stand-in for the maker's platform SDK class mitara.widget.SearchBar: the ROM's search row, a
// search icon, an EditText and a cancel control. It reports typing, taps and cancel to its
// ListenerAdapter and asks the host to run its enter/leave-search animation through
// exeAnimationStart/exeAnimationEnd. Children are made in code.
package mitara.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchBar extends LinearLayout {

    /** Callbacks of the search bar; override the ones needed. */
    public static class ListenerAdapter {
        /** The search text changed (also to ""). */
        public void searchText(String text) {
        }

        public void onClickCancelButton() {
        }

        public void onClickSearchEdit() {
        }

        public void onClickSearchLeftIcon() {
        }

        /** The bar enters or leaves search; the host starts its own animation here. */
        public void exeAnimationStart() {
        }

        public void exeAnimationEnd() {
        }
    }

    private static final long ANIM_DURATION = 200;

    private ImageView mLeftIcon;
    private EditText mEditor;
    private TextView mCancel;
    private ListenerAdapter mListener = new ListenerAdapter();
    private boolean mSearching;

    public SearchBar(Context context) {
        this(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        setPadding(pad, pad, pad, pad);

        mLeftIcon = new ImageView(context);
        mLeftIcon.setImageResource(android.R.drawable.ic_menu_search);
        addView(mLeftIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEditor = new EditText(context);
        mEditor.setSingleLine(true);
        addView(mEditor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mCancel = new TextView(context);
        mCancel.setText(android.R.string.cancel);
        mCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mCancel.setPadding(pad, pad, 0, pad);
        mCancel.setClickable(true);
        mCancel.setVisibility(GONE);
        addView(mCancel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mListener.searchText(s.toString());
            }
        });
        mEditor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSearching) {
                    mListener.onClickSearchEdit();
                    enterSearch();
                }
            }
        });
        // The first tap on an unfocused editor only focuses it (no click), so a finished tap
        // enters search too.
        mEditor.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !mSearching) {
                    mListener.onClickSearchEdit();
                    enterSearch();
                }
                return false;
            }
        });
        mLeftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSearching) {
                    mListener.onClickSearchLeftIcon();
                    enterSearch();
                }
            }
        });
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancelView(true);
            }
        });
    }

    public void setListener(ListenerAdapter listener) {
        mListener = listener != null ? listener : new ListenerAdapter();
    }

    public EditText getSearchEditor() {
        return mEditor;
    }

    /**
     * Leaves search as the cancel control does: reports the cancel, clears the text and hides the
     * cancel control, faded out when withAnimation, else at once. The host's animation hooks run
     * either way.
     */
    public void onClickCancelView(boolean withAnimation) {
        mSearching = false;
        mListener.onClickCancelButton();
        mEditor.setText("");
        mListener.exeAnimationStart();
        mCancel.animate().cancel();
        if (withAnimation && mCancel.getVisibility() == VISIBLE) {
            mCancel.animate().alpha(0f).setDuration(ANIM_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mCancel.setVisibility(GONE);
                    mCancel.setAlpha(1f);
                    mListener.exeAnimationEnd();
                }
            });
        } else {
            mCancel.setVisibility(GONE);
            mCancel.setAlpha(1f);
            mListener.exeAnimationEnd();
        }
    }

    public void setCancelViewVisibility(int visibility) {
        mCancel.setVisibility(visibility);
    }

    private void enterSearch() {
        mSearching = true;
        mListener.exeAnimationStart();
        mCancel.animate().cancel();
        mCancel.setAlpha(0f);
        mCancel.setVisibility(VISIBLE);
        mCancel.animate().alpha(1f).setDuration(ANIM_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                mListener.exeAnimationEnd();
            }
        });
    }
}
