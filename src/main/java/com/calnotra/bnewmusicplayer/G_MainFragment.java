/*
 * Runs the music search screen: a search field with a suggestion list, above a tabbed pager of
 * search-engine fragments. The pager adapter creates any missing engine fragments and picks the
 * pages: one JMD page when isShowJmd holds, otherwise kw, vk and vn pages, with two YT pages in
 * front when tube download is on and a SIM is present. Typing fills the suggestion list through
 * background GetSuggestions tasks. A search action or a tapped suggestion hides the keyboard and
 * calls startSearch on the engine fragments for the current mode. Added engine fragments are saved
 * by key and reattached in onCreate, before the adapter builds its list.
 */
package com.calnotra.bnewmusicplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.searchfragment.G_JmdSearchFragment;
import com.calnotra.bnewmusicplayer.searchfragment.G_VNSearchFragment;
import com.calnotra.bnewmusicplayer.searchfragment.IOnItemClickListener;
import com.calnotra.bnewmusicplayer.searchfragment.JucSearchFragment;
import com.calnotra.bnewmusicplayer.searchfragment.SearchHistoryAdapter;
import com.calnotra.bnewmusicplayer.youtube.AsyncTaskParallel;
import com.calnotra.bnewmusicplayer.youtube.NewPipeService;
import com.calnotra.bnewmusicplayer.youtube.YTFragment;
import com.calnotra.bnewmusicplayer.youtube.YTFragment2;
import com.dsfgfgf.vipnewfsmusigfg.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class G_MainFragment extends Fragment {

    /**
     * Pages of the pager in tab order, rebuilt by the PagerAdapter constructor; getItem and
     * getCount read it directly.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Uptimes of the last count taps on the title, oldest at index 0, sized in onCreate.
     */
    long[] hits;
    /**
     * Window in milliseconds within which count taps must fall to trigger the title action.
     */
    int time = 1000;
    private int count = 8;
    public ImageButton menu_btn,download_btn;
    G_MainActivity activity;
    private EditText editText;
    private TextView title;
    private ImageView searchBtn;

    private G_SearchMusicFragment vkfragment = null;
    private G_KGSearchFragment kgfragment = null;
    private G_KWSearchFragment kwfragment = null;
    private YTFragment ytfragment = null;
    private YTFragment2 ytfragment2 = null;
    private G_VNSearchFragment vnSearchFragment = null;
    private JucSearchFragment jucSearchFragment = null;
    private G_JmdSearchFragment jmdSearchFragment = null;
    private RecyclerView rvSearchHistory;
    private SearchHistoryAdapter searchHistoryAdapter;
    /**
     * Backing list shared with searchHistoryAdapter; it is changed in place and followed by
     * notifyDataSetChanged, so the adapter keeps seeing the same list object.
     */
    private ArrayList<String> historys = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hits = new long[count];
        // The keys match those written in onSaveInstanceState, so fragments that were added are
        // reattached here instead of being replaced by new instances in the adapter.
        if (savedInstanceState != null) {
            kgfragment = (G_KGSearchFragment) getChildFragmentManager().getFragment(savedInstanceState, "KG");
            vkfragment = (G_SearchMusicFragment) getChildFragmentManager().getFragment(savedInstanceState, "VK");
            kwfragment = (G_KWSearchFragment) getChildFragmentManager().getFragment(savedInstanceState, "KW");
            jmdSearchFragment = (G_JmdSearchFragment) getChildFragmentManager().getFragment(savedInstanceState, "JMD");
            ytfragment = (YTFragment) getChildFragmentManager().getFragment(savedInstanceState, "YT");
            ytfragment2 = (YTFragment2) getChildFragmentManager().getFragment(savedInstanceState, "YT2");
            vnSearchFragment = (G_VNSearchFragment) getChildFragmentManager().getFragment(savedInstanceState, "VN");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.g_fragment_main, container , false);
        menu_btn = view.findViewById(R.id.iv_lf_icon);
        download_btn = view.findViewById(R.id.iv_download);
        searchBtn = view.findViewById(R.id.search_btn);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.pager);
        editText = view.findViewById(R.id.et_search_qq);
        title = view.findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //接下来实现连续点击
                System.arraycopy(hits, 1, hits, 0, hits.length - 1);
                //获得开机到具体操作时所经历的毫秒数
                hits[hits.length - 1] = SystemClock.uptimeMillis();
                //连续点击够次数后重新加载Activity
                if (hits[0] >= (SystemClock.uptimeMillis() - time)) {
                    // A fresh array is needed; otherwise the very next tap would still find the
                    // old taps inside the window and fire again.
                    hits = new long[count];
                    G_ToastUtils.commonToast(getContext(), "show");
                    // isShowJmd returns false while this flag is set, so the restarted activity
                    // builds the non-JMD pages.
                    Constants.isShowTY = true;
                    getActivity().finish();
                    getActivity().startActivity(getActivity().getIntent());

                }

            }
        });
        // The same EditText is handed to each search fragment's companion, so every engine works
        // from one shared input field.
        G_KGSearchFragment.Companion.setEditText(editText);
        G_SearchMusicFragment.Companion.setEditText(editText);
        G_KWSearchFragment.Companion.setEditText(editText);
        G_JmdSearchFragment.Companion.setEditText(editText);
        JucSearchFragment.Companion.setEditText(editText);
        G_VNSearchFragment.Companion.setEditText(editText);
        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openMenu();
            }
        });
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openDownload();
            }
        });
        rvSearchHistory = view.findViewById(R.id.rv_search_suggestion);
        searchHistoryAdapter = new SearchHistoryAdapter(getContext(),historys);
        // This layout manager logs an IndexOutOfBoundsException instead of crashing.
        rvSearchHistory.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));
        rvSearchHistory.setAdapter(searchHistoryAdapter);
        searchHistoryAdapter.setOnItemClickListener(new IOnItemClickListener() {
            @Override
            public void onItemClick(String name) {
                // setText runs TextWatcherImpl, which shows the list and starts a suggestion fetch
                // for name. The clearFocus that follows then clears and hides the list through the
                // focus listener, when the field had focus.
                editText.setText(name);
                editText.clearFocus();
                search(name);
            }
        });
        editText.addTextChangedListener(new TextWatcherImpl());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus hides the search button. Losing focus empties and hides the suggestion
                // list; the button is not shown again here.
                if (hasFocus){
                    searchBtn.setVisibility(View.GONE);
                }else {
                    historys.clear();
                    searchHistoryAdapter.notifyDataSetChanged();
                    if (rvSearchHistory.getVisibility() == View.VISIBLE){
                        rvSearchHistory.setVisibility(View.GONE);
                    }
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Any other IME action returns false, so the editor's default handling still runs
                // for it.
                if (actionId==EditorInfo.IME_ACTION_SEARCH){
                    // Clearing focus here also empties and hides the suggestions through the focus
                    // listener, before the engines start.
                    hide();
                    // The branches mirror the pages chosen in the PagerAdapter constructor. The YT
                    // fragments are only searched when their pages exist, and they get the query
                    // text as an argument while the other engines get none.
                    if (isShowJmd()) {
                        jmdSearchFragment.startSearch();
                    }else{
                        if(G_MyApplication.Companion.getMFreeMusic().isTubeDownload() && Constants.hasSim(getContext())) {
                            ytfragment.startSearch(editText.getText().toString());
                            ytfragment2.startSearch(editText.getText().toString());
                        }
                        kwfragment.startSearch();
                        vkfragment.startSearch();
                        kgfragment.startSearch();
                        vnSearchFragment.startSearch();
                    }
                    return true;
                }
                return false;
            }
        });
        //启用viewpage,和tabLayout
        pagerAdapter = new G_MainFragment.PagerAdapter(getChildFragmentManager());
        // The adapter constructor has already filled fragmentList, so its size is known here. With
        // 5 pages the limit is 4 and with 3 or 1 page it is 3 or 1; each page stays created, so
        // engines that are not on screen can still run startSearch.
        viewPager.setOffscreenPageLimit(fragmentList.size() > 3 ? fragmentList.size() - 1 : fragmentList.size());
        viewPager.setAdapter(pagerAdapter);
        //绑定tabLayout和ViewPager
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // INVISIBLE keeps the tab bar's space while hiding the single JMD tab.
        if (isShowJmd())
            tabLayout.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Callers set name into editText first, so the YT fragments read that same text from the
     * field.
     */
    private void search(String name) {
        if (isShowJmd()) {
            jmdSearchFragment.startSearch();
        }else{
            if(G_MyApplication.Companion.getMFreeMusic().isTubeDownload() && Constants.hasSim(getContext())) {
                ytfragment.startSearch(editText.getText().toString());
                ytfragment2.startSearch(editText.getText().toString());
            }
            vkfragment.startSearch();
            kgfragment.startSearch();
            kwfragment.startSearch();
            vnSearchFragment.startSearch();
        }
    }

    private void hide() {
        Constants.hideSoftKeyboard(activity);
        editText.clearFocus();
    }


    /**
     * Returns false whenever the title flag is set or the JMD version equals 10002. Otherwise it
     * is true if the region check, the debug check or isJMD passes.
     */
    boolean isShowJmd() {
        return !Constants.isShowTY&&G_MyApplication.Companion.getMFreeMusic().getVersionJMD()!=10002 && (Constants.isCNorIN(getContext()) || Constants.isDebug(getContext()) || isJMD());
    }

    /**
     * True for a JMD version of 276 or lower, e.g. 200 gives true and 300 gives false.
     */
    static boolean isJMD() {
        int versionNumber = G_MyApplication.Companion.getMFreeMusic().getVersionJMD();
        if (versionNumber <= 276) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Builds fragmentList in its constructor, so the list is ready before setOffscreenPageLimit
     * and setAdapter read it.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            // Each engine fragment is created only when onCreate did not restore it, so restored
            // instances keep their state and receive later searches.
            if (kgfragment == null) {
                kgfragment = new G_KGSearchFragment();
            }


            if (kwfragment == null) {
                kwfragment = new G_KWSearchFragment();
            }


            if (vkfragment == null) {
                vkfragment = new G_SearchMusicFragment();
            }

            if (jmdSearchFragment == null) {
                jmdSearchFragment = new G_JmdSearchFragment();
            }

            // The fragments that were added (the pager's pages) are restored in onCreate, so
            // searches reach them. The others are new instances after a restore.
            if (ytfragment ==null) {
                ytfragment = new YTFragment();
            }

            if (ytfragment2 ==null) {
                ytfragment2 = new YTFragment2();
            }
            if (jucSearchFragment ==null) {
                jucSearchFragment = new JucSearchFragment();
            }

            if (vnSearchFragment ==null) {
                vnSearchFragment = new G_VNSearchFragment();
            }

             // Clearing prevents duplicate pages if the adapter is built again for a new view
             // while the fragment instance stays alive.
             fragmentList.clear();
            if(isShowJmd()){
                fragmentList.add(jmdSearchFragment);
            }else {
                // Five pages in this mode: two YT, then kw, vk and vn. Without tube download or a
                // SIM there are three.
                if(G_MyApplication.Companion.getMFreeMusic().isTubeDownload() && Constants.hasSim(getContext())) {
                    fragmentList.add(ytfragment);
                    fragmentList.add(ytfragment2);
                }

                fragmentList.add(kwfragment);
                fragmentList.add(vkfragment);
                fragmentList.add(vnSearchFragment);
            }
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only for a position whose fragment is not already in
            // the child manager, so returning the stored instance reuses the shared field.
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles depend only on position, e.g. the first kw page is "engine3" in five-page
            // mode but "engine1" in three-page mode. Positions past 4 get an empty title.
            switch (position) {
                case 0:
                    return "engine1";
                case 1:
                    return "engine2";
                case 2:
                    return "engine3";
                case 3:
                    return "engine4";
                case 4:
                    return "engine5";
                default:
                    break;

            }
            return "";
        }

    }



    public class RecyclerViewNoBugLinearLayoutManager extends LinearLayoutManager {

        public RecyclerViewNoBugLinearLayoutManager(Context context) {
            super(context);
        }


        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // 这段代码可以防止出现IndexOutOfBoundsException
            try {
                // On an IndexOutOfBoundsException this layout pass stops where it failed and
                // nothing is rethrown.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    private class TextWatcherImpl implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The list is shown on every edit, then hidden again below if the text ends up empty.
            if (rvSearchHistory.getVisibility() == View.GONE){
                rvSearchHistory.setVisibility(View.VISIBLE);
            }
            String query = s.toString();
            if (!TextUtils.isEmpty(query)) {
                // Each non-empty edit starts its own task and none is cancelled, so whichever task
                // finishes last decides what the list shows.
                new GetSuggestions(query).executeInParallel();
            } else {
                // Empty text clears the suggestions right away instead of fetching for an empty
                // query.
                historys.clear();
                searchHistoryAdapter.notifyDataSetChanged();
                if (rvSearchHistory.getVisibility() == View.VISIBLE){
                    rvSearchHistory.setVisibility(View.GONE);
                }
            }
        }

    }

    public class GetSuggestions extends AsyncTaskParallel<Void, Void, List<String>> {
        private String query;

        public GetSuggestions(String query) {
            this.query = query;
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            // Fetches on the background thread; the shared historys list is refilled, and the
            // adapter notified, on the UI thread. The returned list is always empty; results reach
            // the adapter only through historys.
            try {
                List<String> suggestions = NewPipeService.get().getSuggestion(query);
                // The posted runnable captures this task's suggestions, so an older task that
                // finishes later replaces a newer result.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        historys.clear();
                        historys.addAll(suggestions);
                        searchHistoryAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                // Failures are only logged, and the list keeps what it showed.
                e.printStackTrace();
            }
            return new ArrayList<>();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be a G_MainActivity; menu, download and hide all
        // use this reference.
        activity = (G_MainActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only fragments currently added are saved; others are recreated by the adapter after a
        // restore. The keys must match the reads in onCreate.
        if (kgfragment != null && kgfragment.isAdded())
            getChildFragmentManager().putFragment(outState, "KG", kgfragment);
        if (vkfragment != null && vkfragment.isAdded())
            getChildFragmentManager().putFragment(outState, "VK", vkfragment);
        if (kwfragment != null && kwfragment.isAdded())
            getChildFragmentManager().putFragment(outState, "KW", kwfragment);
        if (jmdSearchFragment != null && jmdSearchFragment.isAdded())
            getChildFragmentManager().putFragment(outState, "JMD", jmdSearchFragment);
        if (ytfragment != null && ytfragment.isAdded())
            getChildFragmentManager().putFragment(outState, "YT", ytfragment);
        if (ytfragment2 != null && ytfragment2.isAdded())
            getChildFragmentManager().putFragment(outState, "YT2", ytfragment2);
        if (vnSearchFragment != null && vnSearchFragment.isAdded())
            getChildFragmentManager().putFragment(outState, "VN", vnSearchFragment);
        super.onSaveInstanceState(outState);
    }
}
