/*
 * Runs a multi-step wizard that returns a territory or deletes it, and can sync its locations with
 * a territory helper link. The steps come from listOfPages, a list of page codes: 0 is the options
 * page, 3 keeps visits of interested persons, and 1 and 2 are the update-locations and
 * new-locations pages. MyStepperAdapter turns each code into a fresh fragment and stores it in the
 * matching page field. onUpdated rebuilds the list when the delete choice changes. onCompleted
 * reads every page and either starts CommunicateToTerritoryHelperTask or finishes locally. Both
 * paths end in the same listener, which changes local data only on success.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.MinistryManager;
import com.caldanix.fieldservice.internal.Person;
import com.caldanix.fieldservice.internal.Territory;
import com.caldanix.fieldservice.ui.MinistryAssistantActivity;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import java.util.ArrayList;
import java.util.List;

public class ReturnTerritoryWizard extends MinistryAssistantActivity implements ReturnTerritoryWizardOptions.OnOptionsUpdatedListener, StepperLayout.StepperListener {

    /**
     * Called with true when there was nothing to send or when the background task returned no
     * error.
     */
    interface FinishedTerritoryHelperCommunication
    {
        void onFinished(boolean success);
    }

    Toolbar toolbar;

    private StepperLayout mStepperLayout;
    /**
     * Loaded in onCreate from the id extra or from saved state; all pages receive this same
     * object.
     */
    Territory territory;

    private ReturnTerritoryWizardUpdateLocations updateTHPage;
    private ReturnTerritoryWizardUpdateLocations newTHPage;
    private ReturnTerritoryWizardOptions optionsPage;
    private ReturnTerritoryWizardKeepVisits keepVisitsPage;

    /**
     * Taken from the intent or saved state, then changed through onUpdated; it decides whether
     * page 3 is listed and whether the options page starts in delete mode.
     */
    boolean deleteTerritory = false;

    public ReturnTerritoryWizard() {
        super(R.layout.return_territory_wizard);
    }

    /**
     * Maps step position to page code. Example: deleting a linked territory that has interested
     * persons gives [0, 3, 1, 2], while returning an unlinked one gives [0].
     */
    List<Integer> listOfPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            long territoryId = savedInstanceState.getLong("id");
            territory = MinistryManager.getInstance(realm).getTerritory(territoryId);
            deleteTerritory = savedInstanceState.getBoolean("delete");
        } else {
            // With no extras, the id defaults to -1 and delete to false.
            long territoryId = getIntent().getLongExtra("id", -1);
            territory = MinistryManager.getInstance(realm).getTerritory(territoryId);
            deleteTerritory = getIntent().getBooleanExtra("delete", false);
        }

        listOfPages.add(0);
        // Pages 1 and 2 are always added together, which onCompleted relies on when it builds the
        // task only if both location pages exist.
        if(deleteTerritory && HelpFunctions.hasInterestedPersons(realm,  territory)) {
            listOfPages.add(3);
        }
        if(HelpFunctions.hasTerritoryHelperLink(territory)) {
            listOfPages.add(1);
            listOfPages.add(2);
        }

        // The list must be filled before the adapter is set, because the adapter reads listOfPages
        // for its count and its page kinds.
        mStepperLayout = findViewById(R.id.stepperLayout);
        mStepperLayout.setListener(this);
        mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this));

        toolbar = findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The page fields are assigned in getFragment or taken from fragments restored with the
        // activity. Any page already created is given the loaded territory again.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ReturnTerritoryWizardOptions) {
                optionsPage = (ReturnTerritoryWizardOptions) f;
            } else if (f instanceof ReturnTerritoryWizardKeepVisits) {
                keepVisitsPage = (ReturnTerritoryWizardKeepVisits) f;
            } else if (f instanceof ReturnTerritoryWizardUpdateLocations) {
                // A tag ending in ":2" is taken as the new-locations page, which matches item id 2
                // from getItemId; any other location page counts as the update page.
                if (f.getTag() != null && f.getTag().endsWith(":2")) {
                    newTHPage = (ReturnTerritoryWizardUpdateLocations) f;
                } else {
                    updateTHPage = (ReturnTerritoryWizardUpdateLocations) f;
                }
            }
        }
        if(optionsPage != null) {
            optionsPage.setTerritory(territory);
        }
        if(updateTHPage != null) {
            updateTHPage.setTerritory(territory);
        }
        if(newTHPage != null) {
            newTHPage.setTerritory(territory);
        }
        if(keepVisitsPage != null) {
            keepVisitsPage.setTerritory(territory);
        }
    }

    @Override
    public void onCompleted(View completeButton) {
        // All four choices are read from the options page, which always sits at position 0.
        final boolean delTerritory = optionsPage.deleteTerritory();
        final boolean returnTerritory = optionsPage.shouldReturnTerritory();
        final boolean territoryWorked = optionsPage.territoryWorked();
        final String comment = optionsPage.getComment();

        final List<Person> personsToKeep;
        // Persons to keep are collected only when deleting with the keep-visits page present; null
        // later selects the plain "territory finished" toast.
        if (delTerritory && keepVisitsPage != null) {
            personsToKeep = keepVisitsPage.getPersonsToKeep();
        } else {
            personsToKeep = null;
        }

        FinishedTerritoryHelperCommunication listener = new FinishedTerritoryHelperCommunication() {
            @Override
            public void onFinished(boolean success) {
                // On failure nothing local is changed and the wizard stays open; the task has
                // already shown its error.
                if(success) {
                    if (personsToKeep != null) {
                        for (Person p : personsToKeep) {
                            // Only persons with no category yet are made return visits, so
                            // magazine-route, favourite, return-visit and Bible-study persons keep
                            // their current flags.
                            if (!p.isMagazineRoute() && !p.isFavorite() && !p.isReturnVisit() && !p.isBibleStudy()) {
                                p.setReturnVisit(true);
                            }
                        }

                        // The toast depends on the count: 0 and 1 have their own strings, and
                        // larger counts are put into a format string, for example 3 persons.
                        if (personsToKeep.size() == 0) {
                            Toast.makeText(ReturnTerritoryWizard.this, getString(R.string.no_persons_returned_marked_as_return_visit), Toast.LENGTH_SHORT).show();
                        } else if(personsToKeep.size() == 1) {
                            Toast.makeText(ReturnTerritoryWizard.this, getString(R.string.one_person_returned_marked_as_return_visit), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ReturnTerritoryWizard.this, String.format(getString(R.string.persons_returned_marked_as_return_visit), personsToKeep.size()), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ReturnTerritoryWizard.this, getString(R.string.territory_finished), Toast.LENGTH_SHORT).show();
                    }

                    if (delTerritory) {
                        // Deleting removes the territory through MinistryManager; otherwise the
                        // territory is only marked as returned.
                        MinistryManager.getInstance(realm).removeTerritory(realm, territory, ReturnTerritoryWizard.this);
                    } else {
                        territory.returnTerritory(true);
                    }

                    // Run after the delete or return so that the study count reflects the final
                    // state.
                    HelpFunctions.updateNumberOfStudies(realm, ReturnTerritoryWizard.this);

                    setResult(RESULT_OK);
                    finish();
                }
            }
        };

        ReturnTerritoryWizardUpdateLocations.LocationObject updateObj = null;
        if(updateTHPage != null) {
            updateObj = updateTHPage.getLocations();
        }
        ReturnTerritoryWizardUpdateLocations.LocationObject newObj = null;
        if(newTHPage != null) {
            newObj = newTHPage.getLocations();
        }

        CommunicateToTerritoryHelperTask communicateToTerritoryHelperTask = null;
        // A task exists only when both location pages were created, that is, when the territory
        // has a territory helper link.
        if(updateObj != null && newObj != null) {
            communicateToTerritoryHelperTask = new CommunicateToTerritoryHelperTask(ReturnTerritoryWizard.this, updateObj.visits, newObj.visits, updateObj.streets, newObj.streets, territoryWorked, comment, listener, returnTerritory);
        }

        // The task runs only if there is something to send: a return request, or a non-empty visit
        // list on either page. Example: a linked territory with no visits chosen and return
        // unticked finishes locally without any network call.
        if(communicateToTerritoryHelperTask != null && (returnTerritory || (updateObj != null && !updateObj.visits.isEmpty()) || (newObj != null && !newObj.visits.isEmpty()))) {
            communicateToTerritoryHelperTask.execute();
        } else {
            // Nothing to send to Territory Helper, finish locally
            listener.onFinished(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("id", territory.getId());
        // The current delete choice comes from the options page, not the field, so onCreate
        // rebuilds the same page list after recreation.
        outState.putBoolean("delete", optionsPage.deleteTerritory());
    }

    @Override
    public void onStepSelected(int newStepPosition) {
        // Titles depend on the page code, not the position, because page 3 can shift the location
        // pages back by one.
        switch (listOfPages.get(newStepPosition)) {
            case 0:
                if (deleteTerritory) {
                    toolbar.setTitle(R.string.delete_territory);
                } else {
                    toolbar.setTitle(R.string.territory_return_and_delete);
                }
                toolbar.setSubtitle("");
                break;
            case 1:
                toolbar.setTitle(R.string.territory_helper_link);
                toolbar.setSubtitle(R.string.locations_delivered_no);
                break;
            case 2:
                toolbar.setTitle(R.string.territory_helper_link);
                toolbar.setSubtitle(R.string.locations_delivered_yes);
                break;
            case 3:
                toolbar.setTitle(R.string.keep_visits);
                toolbar.setSubtitle("");
                break;
        }
        /* Hide keyboard when clicking on continue */
        if(newStepPosition != 0) {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onError(@NonNull VerificationError verificationError) {
    }

    @Override
    public void onReturn() {
        finish();
    }

    @Override
    public void onUpdated(boolean deleteTerritory) {
        // Rebuilds the page list for the new delete choice. As in onCreate, page 3 is added only
        // when deleting a territory that has interested persons.
        this.deleteTerritory = deleteTerritory;
        // The old list is copied before clearing so that the rebuilt list can be compared with it.
        List<Integer> oldList = new ArrayList<>();
        oldList.addAll(listOfPages);
        listOfPages.clear();
        listOfPages.add(0);
        if(deleteTerritory && HelpFunctions.hasInterestedPersons(realm,  territory)) {
            listOfPages.add(3);
        }
        if(HelpFunctions.hasTerritoryHelperLink(territory)) {
            listOfPages.add(1);
            listOfPages.add(2);
        }
        // Lists differ if their lengths differ or if any code differs at the same index. Example:
        // enabling delete with interested persons turns [0, 1, 2] into [0, 3, 1, 2], which gives a
        // new adapter.
        boolean different = oldList.size() != listOfPages.size();
        if(!different) {
            for (int i = 0, t = Math.min(oldList.size(), listOfPages.size()); i < t; i++) {
                if (oldList.get(i).intValue() != listOfPages.get(i).intValue()) {
                    different = true;
                    break;
                }
            }
        }
        if (different) {
            // A fresh adapter makes every step be created again through getFragment, so the page
            // fields point to the new fragments.
            mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this));
            ((MyStepperAdapter) mStepperLayout.getAdapter()).notifyDataSetChanged();
        }
    }

    public class MyStepperAdapter extends AbstractFragmentStepAdapter {

        public MyStepperAdapter(FragmentManager fm, Context context) {
            super(fm, context);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the page code, not the position, so a page keeps its identity when
            // page 3 is inserted before it; the ":2" tag check in onCreate relies on this.
            return listOfPages.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager treat every existing fragment as gone on a data
            // change, so all pages are rebuilt for the new list.
            return POSITION_NONE;
        }

        @Override
        public Step createStep(int position) {
            return getFragment(position);
        }

        /**
         * Each call makes a new fragment, stores it in the page field for its code, and hands it
         * the territory, so onCompleted reads the latest instances. A code outside 0 to 3 would
         * return null.
         */
        Step getFragment(int pos) {
            Step step = null;
            switch (listOfPages.get(pos)) {
                case 0: {
                    optionsPage = new ReturnTerritoryWizardOptions();
                    step = optionsPage;
                    if (deleteTerritory) {
                        // The options page starts in delete mode when the wizard was opened or
                        // switched to deletion.
                        optionsPage.setDeleteTerritory();
                    }

                    optionsPage.setTerritory(territory);
                    break;
                }
                case 1: {
                    updateTHPage = new ReturnTerritoryWizardUpdateLocations();
                    step = updateTHPage;
                    updateTHPage.setTerritory(territory);
                    break;
                }
                case 2: {
                    newTHPage = new ReturnTerritoryWizardUpdateLocations();
                    // setAddNew is the only difference between the new-locations page and the
                    // update page made for code 1.
                    newTHPage.setAddNew();
                    step = newTHPage;
                    newTHPage.setTerritory(territory);
                    break;
                }
                case 3: {
                    keepVisitsPage = new ReturnTerritoryWizardKeepVisits();
                    step = keepVisitsPage;
                    keepVisitsPage.setTerritory(territory);
                    break;
                }
            }

            return step;
        }

        @Override
        public int getCount() {
            return listOfPages.size();
        }

        @Override
        public @NonNull
        StepViewModel getViewModel(@IntRange(from = 0) int position) {
            //Override this method to set Step title for the Tabs, not necessary for other stepper types

            StepViewModel.Builder builder = new StepViewModel.Builder(context);

            // The first step's back button is labelled to go to the start page, with -1 as its
            // drawable id; later steps show "previous" with a left chevron.
            if (position == 0) {
                builder.setBackButtonLabel(R.string.goto_start_page)
                        .setBackButtonStartDrawableResId(-1);
            } else {
                builder.setBackButtonLabel(R.string.prev_step_label)
                        .setBackButtonStartDrawableResId(com.stepstone.stepper.R.drawable.ms_ic_chevron_left);
            }

            // Every step gets an empty title.
            builder.setTitle("");

            StepViewModel step2ViewModel = builder.create();

            return step2ViewModel;
        }
    }
}
