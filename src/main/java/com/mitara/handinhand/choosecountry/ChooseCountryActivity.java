/*
 * Shows a sorted, letter-headed list of countries read from a string array resource, and returns
 * the picked country's name and code as an activity result. Items go from the resource into
 * mSections, where setVisibilityForHeaderView numbers them and marks header rows before the
 * pinned-header adapter shows them; the letter bar jumps to the positions from that numbering.
 * Search text starts a background SearchCountryTask, and its results replace the adapter of a
 * second, plain list. The start and exit animations slide the list container up over the title bar
 * and back. mSearchMode, set by the search bar callbacks, decides which animation runs and how
 * back, stop and item clicks behave, while onDestroy cancels the task and empties mSections.
 */
package com.mitara.handinhand.choosecountry;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitara.handinhand.DisplayHelper;
import com.mitara.handinhand.R;
import com.mitara.handinhand.activity.BaseActivity;
import com.mitara.handinhand.utils.LogUtil;
import com.mitara.handinhand.utils.Utils;
import com.mitara.handinhand.widget.TitleBarOs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mitara.util.NavigationBarHelper;
import mitara.widget.SearchBar;
import mitara.widget.letters.QuickBarEx;

/**
 * Picks in either list, the title back button and the back key all report through sendResultBack
 * with code CHOOSE_COUNTRY_RESULT; country extras are added only when a country was picked.
 */
public class ChooseCountryActivity extends BaseActivity {
    private static final String TAG = "ChooseCountryActivity";
    /**
     * Passed to setResult whether or not a country was chosen, so a caller tells a pick from a
     * cancel by the presence of the extras, not by this code.
     */
    public static final int CHOOSE_COUNTRY_RESULT = 1;
    /**
     * Milliseconds, shared by the slide and fade animators of both entering and leaving search.
     */
    private static final int SEARCH_MODE_ANIM_DURATION = 200;
    /**
     * Milliseconds between a tap on the dimmed background and hiding the keyboard and cancelling
     * search.
     */
    private static final int HIDE_IME_KEYBOARD_DELAY = 100;
    private PinnedHeaderListView mAllCountryView;
    private SectionListAdapter mAdapter;
    private QuickBarEx mQuickBar;
    /**
     * Sorted once in initView; read by the letter lookup and the background search, and set to
     * null by clear() on destroy.
     */
    private List<SectionListItem> mSections = new ArrayList<>();
    private ConfiguraionChangedReceiver mConfiguraionChangedReceiver;
    private TitleBarOs mTitleBar;
    private SearchBar mSearchBar;
    private EditText mSearchEdit;
    private ListView mNormalList;
    private ImageView mSearchBackground;
    private TextView mEmptySearchBackground;
    private RelativeLayout mConversationRelative;
    /**
     * Only the latest query is kept: each new query cancels the previous task before starting its
     * own, and an AsyncTask cancelled this way does not reach onPostExecute.
     */
    private SearchCountryTask mSearchTask;
    /**
     * Created once and reused; its listener and child animators are attached only on the first
     * search start.
     */
    private AnimatorSet mStartSearchAnimation;
    /**
     * True while the search bar is active; set by the search bar click callbacks, not by text
     * changes.
     */
    private boolean mSearchMode;
    private SectionListItem mCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_choose_country);
        initAnimation();
        initView();
        // Replaced in sendResultBack, possibly with null.
        mCountry = new SectionListItem();
        // The receiver finishes the activity on any configuration change; it is unregistered in
        // onDestroy, so each registration here pairs with that call.
        mConfiguraionChangedReceiver = new ConfiguraionChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mConfiguraionChangedReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the container height can be recomputed when the navigation bar
        // shows or hides during search.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new NavigationBarVisibilityChangeListener());
    }

    @Override
    protected void onStop() {
        // Leaves search without animation so the screen is back in list mode when the activity is
        // shown again.
        if (mSearchMode) {
            mSearchBar.onClickCancelView(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling first keeps a late result from updating views after the activity is gone.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        clear();
        unregisterReceiver(mConfiguraionChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In search mode, back leaves search with animation. Otherwise a result with no country is
        // set before the platform's back handling finishes the activity.
        if (mSearchMode) {
            mSearchBar.onClickCancelView(true);
        } else {
            sendResultBack(null);
            super.onBackPressed();
        }
    }

    /**
     * After this mSections is null, so searches and letter lookups must not run once the activity
     * is destroyed. Synchronized with searchCountry, which a search task may still be running.
     */
    private synchronized void clear() {
        if (mSections != null) {
            mSections.clear();
            mSections = null;
        }
    }

    /**
     * Only allocates the set; children and the listener are attached lazily in
     * exeStartSearchAnimation.
     */
    private void initAnimation() {
        if (mStartSearchAnimation == null) {
            mStartSearchAnimation = new AnimatorSet();
        }
    }

    private void initView() {
        mConversationRelative = (RelativeLayout) findViewById(R.id.conversation_screen_relative);
        mSearchBar = (SearchBar) findViewById(R.id.search_bar);
        mSearchBar.setListener(new SearchBarListener());
        mSearchEdit = (EditText) mSearchBar.getSearchEditor();
        mTitleBar = (TitleBarOs) findViewById(R.id.title_bar);
        mTitleBar.setShadowVisible(false);
        mTitleBar.setBackButtonText(R.string.cc_menu_title_back);
        mTitleBar.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResultBack(null);
            }
        });
        mTitleBar.setTitle(R.string.edit_country_name);
        mAllCountryView = (PinnedHeaderListView) findViewById(R.id.section_list_view);
        mSearchBackground = (ImageView) findViewById(R.id.list_background);
        mSearchBackground.setOnClickListener(mBtnListener);
        mSearchBackground.setVisibility(View.GONE);
        mEmptySearchBackground = (TextView) findViewById(R.id.search_empty_view);
        String[] countries = getResources().getStringArray(R.array.countries_name_code);
        for (String countryItem : countries) {
            SectionListItem country = new SectionListItem(countryItem);
            mSections.add(country);
        }
        // Sorting uses SectionListItem's natural order and must come before
        // setVisibilityForHeaderView, which compares each item's header letter with the one before
        // it and stores the positions the letter bar uses.
        Collections.sort(mSections);
        setVisibilityForHeaderView(mSections);
        mAdapter = new SectionListAdapter(mSections, getLayoutInflater());
        mAdapter.setOnScrollListener(mOnScrollListener);
        mQuickBar = (QuickBarEx) findViewById(R.id.letter_bar);
        // The letter bar reacts to touches only, not to long presses.
        mQuickBar.setLongPressEnabled(false);
        mQuickBar.setQBListener(new OnTouchLetterListViewListener());
        mAllCountryView.setAdapter(mAdapter);
        // The adapter itself is registered as the pinned list's scroll listener, while the search
        // list uses mOnScrollListener directly below.
        mAllCountryView.setOnScrollListener(mAdapter);
        mAllCountryView.setQuickBar(mQuickBar);
        mAllCountryView.setOnItemClickListener(mOnCountryItemClick);
        // Inflated with the list as parent only for layout params; attachToRoot is false and the
        // list receives it as its pinned header.
        View pinnedView = getLayoutInflater().inflate(R.layout.accounts_sections, mAllCountryView, false);
        mAllCountryView.setPinnedHeaderView(pinnedView);

        mNormalList = (ListView) findViewById(R.id.listview);
        // Both lists share one click listener, which subtracts the pinned list's header count from
        // the position.
        mNormalList.setOnItemClickListener(mOnCountryItemClick);
        mNormalList.setOnScrollListener(mOnScrollListener);
        NavigationBarHelper.setBottomPaddingWhenNavigationBarStatusChange(mNormalList);
        NavigationBarHelper.setBottomPaddingWhenNavigationBarStatusChange(mAllCountryView);
        NavigationBarHelper.setBottomPaddingWhenNavigationBarStatusChange(mQuickBar);
    }

    private void exeStartSearchAnimation() {
        if (mStartSearchAnimation == null) {
            return;
        }
        if (mStartSearchAnimation != null && mStartSearchAnimation.isRunning()) {
            return;
        }
        // Shows the background unclickable and disables the list before the slide; onAnimationEnd
        // re-enables both.
        prepareSearchView(true);
        // The container grows by the title bar height so that, once shifted up by that height, it
        // still reaches the bottom. E.g. a 1800 px container under a 150 px title bar becomes 1950
        // px and is moved to -151.
        mConversationRelative.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mConversationRelative.getHeight() + mTitleBar.getHeight()));
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mConversationRelative, "translationY",
                new float[] {-(mTitleBar.getHeight() + 1)});
        objectAnimator.setDuration(SEARCH_MODE_ANIM_DURATION);
        // Fades the background in to 0.6; the exit animation fades it from 0.6 back to 0.
        final ObjectAnimator searchListAlpha = ObjectAnimator.ofFloat(mSearchBackground, "alpha",
                new float[] {0.0f, 0.6f});
        searchListAlpha.setDuration(SEARCH_MODE_ANIM_DURATION);
        // Because the set is reused, the listener and animators are added only when it has no
        // listener yet; on later calls the set replays the animators from the first call, whose
        // end value came from the title bar height at that time.
        if (mStartSearchAnimation.getListeners() == null || mStartSearchAnimation.getListeners().isEmpty()) {
            mStartSearchAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
            mStartSearchAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mQuickBar.hideLetterGrid();
                    mTitleBar.setShadowVisible(false);
                    hideIME(mSearchEdit);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Keyboard and click re-enabling run in a later main-thread message, after the
                    // end callback returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showIME(mSearchEdit);
                            mSearchBackground.setClickable(true);
                            mAllCountryView.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mStartSearchAnimation.play(searchListAlpha).with(objectAnimator);
        }
        // Starting from a posted message defers it until the current callback and the layout
        // change above have been handed to the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mStartSearchAnimation.start();
            }
        });
    }

    private void prepareSearchView(boolean isSearch) {
        if (!isSearch) {
            // Clearing the text on exit means the next search starts from an empty box.
            mSearchEdit.setText("");
            mSearchEdit.clearFocus();
            mQuickBar.setVisibility(View.VISIBLE);
            mEmptySearchBackground.setVisibility(View.GONE);
        } else {
            mSearchBackground.setVisibility(View.VISIBLE);
            // Visible but not clickable until the start animation ends, so a tap during the slide
            // cannot cancel search.
            mSearchBackground.setClickable(false);
            mAllCountryView.setEnabled(false);
            mQuickBar.setVisibility(View.GONE);
        }
    }

    private void exeExitSearchAnimation(boolean withAnimation) {
        prepareSearchView(false);
        // Without animation (stop, item click) the layout is reset at once, though the translation
        // still animates back over the same duration.
        if (!withAnimation) {
            // Restores the search bar to the full display width.
            mSearchBar.setLayoutParams(new RelativeLayout.LayoutParams(
                    DisplayHelper.getInstance().getDisplayWidth(getApplicationContext()),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mConversationRelative.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Keyboard, background and cancel button cleanup run in a later main-thread message.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideIME(mSearchEdit);
                    mSearchBackground.setVisibility(View.GONE);
                    mSearchBar.setCancelViewVisibility(View.GONE);
                    mTitleBar.setShadowVisible(false);
                }
            });
            ObjectAnimator startAnimation = ObjectAnimator.ofFloat(mConversationRelative, "translationY",
                    new float[] {0f});
            startAnimation.setDuration(SEARCH_MODE_ANIM_DURATION);
            startAnimation.start();
            return;
        }
        final ObjectAnimator startAnimation = ObjectAnimator.ofFloat(mConversationRelative, "translationY",
                new float[] {0f});
        startAnimation.setDuration(SEARCH_MODE_ANIM_DURATION);
        final AnimatorSet endAnimSet = new AnimatorSet();
        endAnimSet.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.linear_interpolator));
        endAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Layout is restored only after the slide back, so the container does not shrink
                // while still shifted up.
                mConversationRelative.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSearchBackground.setVisibility(View.GONE);
                        mTitleBar.setShadowVisible(false);
                    }
                });
                hideIME(mSearchEdit);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        if (TextUtils.isEmpty(mSearchEdit.getText().toString())) {
            ObjectAnimator endAnimation = ObjectAnimator.ofFloat(mSearchBackground, "alpha",
                    new float[] {0.6f, 0f});
            endAnimation.setDuration(SEARCH_MODE_ANIM_DURATION);
            endAnimSet.play(startAnimation).with(endAnimation);
        } else {
            endAnimSet.play(startAnimation);
        }
        // Started from a posted message, like the start animation.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                endAnimSet.start();
            }
        });
    }

    /**
     * Created during construction of the activity on the main thread, so every posted runnable
     * here runs on that thread.
     */
    private Handler mHandler = new Handler();

    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the dimmed background leaves search; both the keyboard hide and the cancel
            // run after HIDE_IME_KEYBOARD_DELAY ms.
            if (v.getId() == R.id.list_background) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideIME(mSearchEdit);
                        mSearchBar.onClickCancelView(true);
                    }
                }, HIDE_IME_KEYBOARD_DELAY);
            }
        }
    };

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        // Last state seen, so the keyboard and letter grid are hidden once when scrolling starts
        // rather than on every callback.
        private int oldState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // mSearchEdit is null until initView runs, since this listener is built during
            // construction.
            if (oldState == scrollState || mSearchEdit == null) {
                return;
            }
            oldState = scrollState;
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                hideIME(mSearchEdit);
                mQuickBar.hideLetterGrid();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Stores each item's index as mPositionForListView and flags an item as a header when its
     * letter differs from the previous one. E.g. letters A, A, B give flags true, false, true and
     * positions 0, 1, 2. Equal letters must be adjacent, which the sort guarantees; an empty list
     * does nothing.
     */
    private void setVisibilityForHeaderView(List<SectionListItem> sections) {
        int len = sections.size();
        for (int i = 0; i < len; i++) {
            sections.get(i).mPositionForListView = i;
            if (i == 0) {
                sections.get(i).mIsNeedShowHeader = true;
                continue;
            }
            if (sections.get(i).mHeaderLetter.equals(sections.get(i - 1).mHeaderLetter)) {
                sections.get(i).mIsNeedShowHeader = false;
            } else {
                sections.get(i).mIsNeedShowHeader = true;
            }
        }
    }

    private class OnTouchLetterListViewListener implements QuickBarEx.QBListener {

        @Override
        public void onLetterGridShow() {
        }

        @Override
        public void onLetterGridHidden() {
        }

        /**
         * Returns true when a country starts with the letter and the list jumped there; otherwise
         * false, with a toast only on ACTION_UP, so dragging across empty letters shows nothing.
         */
        @Override
        public boolean onLetterChanged(String letter, int action) {
            final int selection = parseLetterForPosition(letter);
            if (selection != -1) {
                mAllCountryView.setSelection(selection);
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                final String message = getString(R.string.no_contact_started_with_letter, letter);
                Toast.makeText(ChooseCountryActivity.this, message, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    private AdapterView.OnItemClickListener mOnCountryItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the pinned list's header count even for clicks on the search list. With no
            // headers, position 3 maps to item 3; out-of-range positions are ignored.
            int realPosition = position - mAllCountryView.getHeaderViewsCount();
            if (realPosition > -1 && realPosition < parent.getCount()) {
                if (mSearchMode) {
                    // Leaves search without animation before finishing so the layout is reset.
                    mSearchBar.onClickCancelView(false);
                }
                SectionListItem section = (SectionListItem) parent.getItemAtPosition(realPosition);
                sendResultBack(section);
            }
        }
    };

    private TextWatcher mSearchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Same flow as SearchBarListener.searchText: non-empty text swaps lists and restarts
            // the task, empty text restores the country list.
            String text = s.toString();
            if (!TextUtils.isEmpty(text)) {
                startSearchMode();
                if (mSearchTask != null) {
                    mSearchTask.cancel(true);
                    mSearchTask = null;
                }
                mSearchTask = new SearchCountryTask();
                mSearchTask.execute(text);
            } else {
                exitSearchMode();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Linear scan of the sorted list; the first item with the letter is that letter's header, so
     * its position is returned, or -1 when no country has the letter.
     */
    private int parseLetterForPosition(String letter) {
        for (SectionListItem section : mSections) {
            if (section.mHeaderLetter.equals(letter)) {
                return section.mPositionForListView;
            }
        }
        return -1;
    }

    /**
     * A null country still sets CHOOSE_COUNTRY_RESULT and finishes, with a bundle lacking the
     * countryName and countryCode keys.
     */
    private void sendResultBack(SectionListItem country) {
        mCountry = country;
        LogUtil.d(TAG, "sendResultBack mCountry = " + mCountry);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (mCountry != null) {
            LogUtil.d(TAG, mCountry.mCountryName + ", " + mCountry.mStateCode);
            Utils.putExtraValueSafe(bundle, "countryName", mCountry.mCountryName);
            Utils.putExtraValueSafe(bundle, "countryCode", mCountry.mStateCode);
        }
        intent.putExtras(bundle);
        setResult(CHOOSE_COUNTRY_RESULT, intent);
        finish();
    }

    private class SearchCountryTask extends AsyncTask<String, Void, List<SectionListItem>> {
        @Override
        protected List<SectionListItem> doInBackground(String... params) {
            String word = params[0];
            if (word == null || word.length() <= 0) {
                return null;
            }
            // searchCountry expects an upper-case word: the non-Chinese branch upper-cases names
            // before comparing, and the letters-only check accepts only A to Z.
            return searchCountry(word.toUpperCase(Locale.getDefault()));
        }

        @Override
        protected void onPostExecute(List<SectionListItem> result) {
            // Runs on the main thread and is skipped for a cancelled task, so only the current
            // query updates the list.
            super.onPostExecute(result);
            updateSearchListView(result);
        }
    }

    private void updateSearchListView(List<SectionListItem> result) {
        // Null comes only from an empty word or a cleared list. The current results are left in
        // place.
        if (result == null) {
            return;
        }
        // An empty result hides the list and shows the empty-search text; the adapter is still
        // replaced, so the old rows are dropped.
        if (result.size() == 0) {
            mNormalList.setVisibility(View.GONE);
            mEmptySearchBackground.setVisibility(View.VISIBLE);
        } else {
            mNormalList.setVisibility(View.VISIBLE);
            mEmptySearchBackground.setVisibility(View.GONE);
        }
        SearchListAdapter adapter = new SearchListAdapter(this, getLayoutInflater(), result);
        mNormalList.setAdapter(adapter);
    }

    /**
     * Returns null when the word is empty or mSections has already been cleared.
     */
    private synchronized List<SectionListItem> searchCountry(String word) {
        if (TextUtils.isEmpty(word) || mSections == null) {
            return null;
        }
        List<SectionListItem> result = new ArrayList<>();
        // For a zh language, a query made only of A to Z letters is treated as pinyin, e.g. ZG
        // goes to searchByAllLetters; other zh queries must appear in the name as typed.
        if (Utils.getLanguage().startsWith("zh") && word.matches("[A-Z]*")) {
            result = searchByAllLetters(word);
        } else if (Utils.getLanguage().startsWith("zh")) {
            for (SectionListItem section : mSections) {
                if (section.mCountryName.contains(word)) {
                    result.add(section);
                }
            }
        } else {
            // Other languages match when the upper-cased name contains the word anywhere or mSpell
            // starts with it.
            for (SectionListItem section : mSections) {
                if (section.mCountryName.toUpperCase(Locale.getDefault()).contains(word)
                        || section.mSpell.startsWith(word)) {
                    result.add(section);
                }
            }
        }
        return result;
    }

    private class SearchBarListener extends SearchBar.ListenerAdapter {
        @Override
        public void searchText(String text) {
            if (!TextUtils.isEmpty(text)) {
                startSearchMode();
                if (mSearchTask != null) {
                    mSearchTask.cancel(true);
                    mSearchTask = null;
                }
                mSearchTask = new SearchCountryTask();
                mSearchTask.execute(text);
            } else {
                exitSearchMode();
            }
        }

        @Override
        public void onClickCancelButton() {
            mSearchMode = false;
        }

        @Override
        public void onClickSearchEdit() {
            mSearchMode = true;
        }

        @Override
        public void onClickSearchLeftIcon() {
            mSearchMode = true;
        }

        /**
         * Called for both entering and leaving search; mSearchMode at the time of the call picks
         * the direction.
         */
        @Override
        public void exeAnimationStart() {
            if (mSearchMode) {
                exeStartSearchAnimation();
            } else {
                exeExitSearchAnimation(true);
            }
        }

        @Override
        public void exeAnimationEnd() {
        }
    }

    private void startSearchMode() {
        // Results now cover the area, so the dim is removed and the pinned list is swapped for the
        // result list.
        mSearchBackground.setVisibility(View.GONE);
        mQuickBar.hideLetterGrid();
        mAllCountryView.setVisibility(View.GONE);
        mNormalList.setVisibility(View.VISIBLE);
    }

    private void exitSearchMode() {
        // Back to the state of an empty box still in search mode: pinned list shown under the dim,
        // no empty-result text.
        mSearchBackground.setVisibility(View.VISIBLE);
        mAllCountryView.setVisibility(View.VISIBLE);
        mNormalList.setVisibility(View.GONE);
        mEmptySearchBackground.setVisibility(View.GONE);
    }

    /**
     * finish() here runs without sendResultBack, so no country extras are set on this path.
     */
    private class ConfiguraionChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                finish();
            }
        }
    }

    /**
     * Asks for the keyboard on the given view, then forces it with toggleSoftInput; returns
     * quietly when the service is unavailable.
     */
    private void showIME(View ime) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.showSoftInput(ime, 0);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Falls back to the focused view when none is given; if the first hide request returns false,
     * it is tried once more in a message posted to the view.
     */
    private void hideIME(View focusView) {
        if (focusView == null) {
            focusView = getCurrentFocus();
        }
        if (focusView == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        final View finalFocusView = focusView;
        if (!imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0)) {
            focusView.post(new Runnable() {
                @Override
                public void run() {
                    imm.hideSoftInputFromWindow(finalFocusView.getWindowToken(), 0);
                }
            });
        }
    }

    /**
     * Matches when mSpell starts with the letters, or when isContainLettersByHanzi can spread the
     * letters over the name's pinyin syllables.
     */
    private List<SectionListItem> searchByAllLetters(String word) {
        List<SectionListItem> countryList = new ArrayList<SectionListItem>();
        for (SectionListItem countryItem : mSections) {
            if (countryItem.mSpell.startsWith(word) || isContainLettersByHanzi(countryItem, word)) {
                countryList.add(countryItem);
            }
        }
        return countryList;
    }

    // Walks the query letters across the pinyin syllables of the name, backtracking
    // to an earlier letter when the next syllable starts with it.
    public static boolean isContainLettersByHanzi(SectionListItem countryItem, String word) {
        // Syllables are split on single spaces; each row preset to 10 chars is replaced by that
        // syllable's own array.
        String[] nameSpell = countryItem.mSortPinyinName.split(" ");
        char[][] nameAllSpell = new char[nameSpell.length][10];
        for (int i = 0; i < nameSpell.length; i++) {
            nameAllSpell[i] = nameSpell[i].toCharArray();
        }
        char[] wordChars = word.toCharArray();
        int letterIndex = 0;
        int syllableIndex = 0;
        int charIndex = 0;

        // Traces: syllables ZHONG GUO, word ZG: Z matches, G fails against H, next syllable starts
        // with G, so letterIndex reaches 2 and the result is true. Word ZX: X fails, GUO does not
        // start with X or Z, syllableIndex passes the end and the result is false.
        while (letterIndex < wordChars.length && syllableIndex < nameAllSpell.length) {
            if (charIndex < nameAllSpell[syllableIndex].length && wordChars[letterIndex] == nameAllSpell[syllableIndex][charIndex]) {
                letterIndex++;
                charIndex++;
                continue;
            }
            // A mismatch on the last syllable means the remaining letters cannot be placed.
            if (syllableIndex == nameAllSpell.length - 1) {
                return false;
            }
            syllableIndex++;
            if (wordChars[letterIndex] != nameAllSpell[syllableIndex][0]) {
                // At the first letter there is nothing earlier to back up to, so matching retries
                // from char 0 of this syllable.
                if (letterIndex <= 0) {
                    charIndex = 0;
                    continue;
                }
                // Backs up to the nearest earlier query letter equal to the new syllable's first
                // char.
                while (--letterIndex >= 0 && wordChars[letterIndex] != nameAllSpell[syllableIndex][0]) {
                }
                // No earlier letter fits, so this syllable is skipped too and matching restarts
                // from the first letter. If syllableIndex then passes the end, the loop stops with
                // letterIndex at 0 and the result is false.
                if (letterIndex < 0) {
                    syllableIndex++;
                    letterIndex = 0;
                    charIndex = 0;
                    continue;
                }
            }
            // The current letter is taken as the syllable's first char, so the next comparison is
            // with its second char.
            letterIndex++;
            charIndex = 1;
        }

        // True only when every query letter was placed; an empty word is true at once.
        return letterIndex == wordChars.length;
    }

    private class NavigationBarVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Only these two exact values are handled; a combination of flags compares unequal and
            // is ignored.
            if ((visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    || visibility == View.SYSTEM_UI_FLAG_VISIBLE)) {
                if (mConversationRelative == null) {
                    return;
                }
                // Only in search mode does the container carry a fixed height that must follow the
                // bars.
                if (!mSearchMode) {
                    return;
                }
                ViewGroup.LayoutParams params = mConversationRelative.getLayoutParams();
                DisplayMetrics dm = new DisplayMetrics();
                getWindow().getDecorView().getDisplay().getRealMetrics(dm);
                // framework-internal dimension resources
                int statusHeight = getResources().getDimensionPixelSize(17105665);
                int navigationHeight = getResources().getDimensionPixelSize(17105384);
                // Real screen height minus the bars, plus the title bar height below, as the grown
                // container needs. E.g. 2000 px screen, 80 status, 120 navigation, 150 title: 2000
                // - 80 - 120 + 150 = 1950.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    params.height = dm.heightPixels - statusHeight - navigationHeight;
                } else if (visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                    params.height = dm.heightPixels - statusHeight;
                }
                if (mTitleBar != null) {
                    params.height += mTitleBar.getHeight();
                }
                mConversationRelative.setLayoutParams(params);
            }
        }
    }
}
