// Stand-in for the stepstone stepper library's AbstractFragmentStepAdapter: a FragmentPagerAdapter
// whose pages are Step fragments from createStep, plus a StepViewModel per position for the
// stepper's navigation bar.
package com.stepstone.stepper.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

public abstract class AbstractFragmentStepAdapter extends FragmentPagerAdapter {

    protected final Context context;

    /** Steps the pager currently holds, by position. */
    private final SparseArray<Step> steps = new SparseArray<Step>();

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    /** Creates the step fragment of the position; it must be a Fragment implementing Step. */
    public abstract Step createStep(int position);

    /** Navigation data of the position; the default has no title and default labels. */
    public StepViewModel getViewModel(int position) {
        return new StepViewModel.Builder(context).create();
    }

    @Override
    public Fragment getItem(int position) {
        Step step = createStep(position);
        if (!(step instanceof Fragment)) {
            throw new IllegalStateException("Step at position " + position + " is not a Fragment");
        }
        return (Fragment) step;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof Step) {
            steps.put(position, (Step) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (steps.get(position) == object) {
            steps.remove(position);
        }
    }

    /** The step the pager holds at the position, or null when it has not been created yet. */
    public Step findStep(int position) {
        return steps.get(position);
    }
}
