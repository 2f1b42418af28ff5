/*
 * Hosts a non-swipeable pager of intro screens for one page key taken from the arguments. When the
 * key is an IntroPage, the intros for it are loaded and each becomes an Intro_F child fragment. An
 * OnNextIntroPage event posted on the Otto bus moves to the next enabled intro and marks the
 * current one as shown. Past the last intro, done reports the intro as finished and closes a
 * LoaderIntro_Activity. Bus registration is tied to onStart/onStop rather than resume/pause.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Loader;
import com.selbero.azimov.LoaderIntro_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.view.NonSwipeableViewPager;

import java.util.List;

public class IntroPager_F extends Azimov_F {

    /**
     * Empty event class; posting an instance on the bus advances the pager.
     */
    public static class OnNextIntroPage {}

    private static final String ARG_PAGE = "ARG_PAGE";
    private NonSwipeableViewPager mPager;
    private IntroPagerAdapter mAdapter;
    private Object mPage;
    private List<Intro> mIntros;

    public static IntroPager_F newInstance(Intro.IntroPage page) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);

        IntroPager_F fragment = new IntroPager_F();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With a String key, onViewCreated builds no adapter and loads no intros. The pager then has a
     * null adapter, and onNextIntroPage does nothing.
     */
    public static IntroPager_F newInstance(@NonNull String page) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);

        IntroPager_F fragment = new IntroPager_F();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Read lazily from the arguments and cached. The result may be an IntroPage or a String,
     * depending on which factory was used.
     */
    public Object getPage() {
        if (mPage == null) {
            mPage = getArguments().getSerializable(ARG_PAGE);
        }

        return mPage;
    }

    @Subscribe
    public void onNextIntroPage(OnNextIntroPage event) {
        int index = mPager.getCurrentItem();

        if (mIntros != null) {
            Intro intro = mIntros.get(index);
            intro.setHasBeenShown();

            // The loop stops at the first enabled intro after the current one, or runs out at
            // size. For example, with 3 intros, current 0 and intro 1 disabled, index becomes 2 if
            // intro 2 is enabled. If intro 2 is also disabled, index becomes 3 and done is called.
            for (++index; index < mIntros.size(); ++index) {
                intro = mIntros.get(index);

                if (intro.getIntroType().isEnabled()) {
                    break;
                }
            }

            if (index > mIntros.size() - 1) {
                done();

            } else {
                mPager.setCurrentItem(index);
            }
        }
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return false;
    }

    public static class IntroPagerAdapter extends FragmentPagerAdapter {
        private List<Intro> intros;

        public IntroPagerAdapter(FragmentManager fm, List<Intro> intros) {
            super(fm);
            this.intros = intros;
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // so one Intro_F is created per intro.
            return Intro_F.newInstance(intros.get(i));
        }

        @Override
        public int getCount() {
            return intros.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is built only on the first view creation, with the pages as child fragments
        // so they follow this fragment's view; each view's pager gets it, and later calls refresh
        // it.
        if (mPager == null) {
            Object page = getPage();

            if (page instanceof Intro.IntroPage) {
                mIntros = Intro.getIntrosForPage(getApplicationContext(), (Intro.IntroPage) page);
                mAdapter = new IntroPagerAdapter(getChildFragmentManager(), mIntros);
            }
        }
        mPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only a LoaderIntro_Activity host is finished; under any other host this call has no effect.
     */
    public void done() {
        FragmentActivity activity = getActivity();
        if (activity instanceof LoaderIntro_Activity) {
            // report the intro as finished and close the hosting activity
            activity.setResult(Loader.RESULT_CODE_INTRO_DONE);
            activity.finish();
        }
    }

    public boolean isIntroMandatory() {
        boolean mandatory = false;

        // Returns false when there are no intros, and otherwise the flag of the intro at the
        // pager's current position.
        if (mIntros != null && !mIntros.isEmpty()) {
            int index = mPager.getCurrentItem();
            Intro intro = mIntros.get(index);
            mandatory = intro.isMandatory();

        }

        return mandatory;
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

}
