/*
 * Hosts the nine-page tutorial as a stepper activity. onCreate applies the theme, language and
 * system-bar colours, then gives the StepperLayout this activity as listener and a
 * MyStepperAdapter as source of pages. The adapter builds each page as a TutorialPage that is told
 * which layout to inflate, and onStepSelected retitles the toolbar as the user moves between
 * pages. Finishing the last step or going back from the first one closes the activity.
 */
package com.caldanix.fieldservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.IntRange;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.caldanix.fieldservice.helpfunctions.ColorUtils;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.ui.ThemeManager;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TutorialDialog extends AppCompatActivity implements StepperLayout.StepperListener {


private StepperLayout mStepperLayout;
/**
 * Set in onCreate from the layout and retitled on every step change.
 */
Toolbar toolbar;

@Override
protected void onResume() {
    // Called before super.onResume.
    HelpFunctions.restartIfImported(this);
    super.onResume();
}

@Override
protected void attachBaseContext(Context newBase) {
    // The ViewPump wrapper has to be applied here, before the base context is attached.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
}

@SuppressLint("NewApi")
@Override
protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and before setContentView inflates any views.
    ThemeManager.setTheme(this);

    super.onCreate(savedInstanceState);

    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
        // On Lollipop and later the recents entry is given the theme colour, with no label or
        // icon.
        ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(null, null, ThemeManager.getThemeColor(this));

        this.setTaskDescription(taskDesc);
    }

    HelpFunctions.installExceptionHandler();

    HelpFunctions.setLanguage(this);

    setContentView(R.layout.activity_tutorial_dialog);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter != null) {
            // Passing a null message turns off NDEF push for this activity.
            mAdapter.setNdefPushMessage(null, this, this);
        }
    }

    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setStatusBarColor(ColorUtils.getSystemBarColor(this));
    }

    mStepperLayout = (StepperLayout) findViewById(R.id.stepperLayout);
    mStepperLayout.setListener(this);
    // The listener is set before the adapter, so step callbacks reach this activity from the
    // start.
    mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this));

    toolbar = (Toolbar) findViewById(R.id.toolbarTop);
    if(toolbar != null)
        setSupportActionBar(toolbar);

}

@Override
protected void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);
}

@Override
public void onCompleted(View completeButton) {
    finish();
}

@Override
public void onStepSelected(int newStepPosition) {
    // Positions 0 to 8 match MyStepperAdapter.getFragment; positions 1–2 and 3–4 share a title
    // because each section spans two pages. Any other position leaves the title unchanged.
    switch (newStepPosition){
        case 0:
            toolbar.setTitle(getText(R.string.tutorial));
            break;

        case 1:
        case 2:
            toolbar.setTitle(getText(R.string.making_and_importing_territories));
            break;

        case 3:
        case 4:
            toolbar.setTitle(getText(R.string.visiting_a_territory));
            break;

        case 5:
            toolbar.setTitle(getText(R.string.editing_map));
            break;

        case 6:
            toolbar.setTitle(getText(R.string.territory_settings));
            break;
        case 7:
            toolbar.setTitle(getText(R.string.features));
            break;

        case 8:
            toolbar.setTitle(getText(R.string.managing_territory_files));
            break;
    }
}

@Override
public void onReturn() {
    finish();
}

@Override
public void onError(VerificationError verificationError) {

}

/**
 * Supplies the StepperLayout with page count, button labels and page fragments.
 */
public class MyStepperAdapter extends AbstractFragmentStepAdapter {

    public MyStepperAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Step createStep(int position) {
        return getFragment(position);
    }

    @Override
    public int getCount() {
        // Has to match the number of cases in getFragment and onStepSelected; a higher count would
        // create pages with layout id 0.
        return 9;
    }

    @Override
    public StepViewModel getViewModel(@IntRange(from = 0) int position) {
        //Override this method to set Step title for the Tabs, not necessary for other stepper types

        StepViewModel.Builder builder =  new StepViewModel.Builder(context);

        // The first page's back button leaves the tutorial, so it gets its own label and no icon
        // (-1); every later page shows the previous-step label with the library's chevron.
        if(position == 0){
            builder.setBackButtonLabel(R.string.leaveTutorial).setBackButtonStartDrawableResId(-1);
        }else{
            builder.setBackButtonLabel(R.string.previous_step).setBackButtonStartDrawableResId(com.stepstone.stepper.R.drawable.ms_ic_chevron_left);
        }

        builder.setTitle("");

        return builder.create();
    }

    Step getFragment(int pos){
        // Stays 0 for a position outside 0–8; TutorialPage logs that case.
        int layout = 0;

        switch (pos){
            case 0:
                layout = R.layout.tutorial_overview;
                break;
            case 1:
                layout = R.layout.tutorial_making_territories;
                break;
            case 2:
                layout = R.layout.tutorial_importing_territories;
                break;
            case 3:
                layout = R.layout.tutorial_using_territories;
                break;
            case 4:
                layout = R.layout.tutorial_using_territories2;
                break;
            case 5:
                layout = R.layout.tutorial_editing_maps;
                break;
            case 6:
                layout = R.layout.tutorial_territory_settings;
                break;
            case 7:
                layout = R.layout.tutorial_full_list_of_features;
                break;
            case 8:
                layout = R.layout.tutorial_managing_territory_files;
                break;

        }

        Bundle bundle = new Bundle();
        // TutorialPage reads this argument under the same "layout" key.
        bundle.putInt("layout", layout);
        TutorialPage fragment = new TutorialPage();
        fragment.setArguments(bundle);

        return fragment;
    }

}
}
