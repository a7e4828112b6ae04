/*
 * One tutorial page as a stepper step. It inflates the layout resource id passed as its "layout"
 * argument and fills in text based on which layout that is. Most pages build HTML from string
 * resources into a FlowTextView; the file-management page only turns email addresses into links.
 * The id is saved with the fragment state so the same page is rebuilt after recreation.
 */
package com.caldanix.fieldservice;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.caldanix.fieldservice.ui.FlowTextView;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import io.fabric.sdk.android.Fabric;

public class TutorialPage extends Fragment implements Step {

    /**
     * A layout resource id; it both selects what to inflate and picks the branch in createPages.
     */
    private int layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout resource that'll be returned
        if(savedInstanceState != null)
            layout = savedInstanceState.getInt("layout");
        else
            layout = getArguments().getInt("layout");

        // Id 0 is what the adapter passes for an unknown position; it is logged to Crashlytics
        // only when Fabric has been initialised.
        if(layout == 0){
            if(Fabric.isInitialized())
                Crashlytics.getInstance().core.log("Layout is 0");
        }
        View rootView = inflater.inflate(layout, container, false);

        // Runs on the inflated root before it is returned, so the text is in place when the view
        // is first shown.
        createPages(rootView);

        return rootView;
    }

    private void createPages(View v){
        FlowTextView view;
        TextView otherView;

        // Switches on the resource id itself; a layout with no case here, and the overview page,
        // get no extra setup.
        switch (layout){
            case R.layout.tutorial_overview:
                break;

            case R.layout.tutorial_making_territories:
                view = (FlowTextView)v.findViewById(R.id.tutorialMakingTerriories);
                // getDimension returns pixels, so the body text size is passed in pixels, not sp.
                view.setTextSize(getResources().getDimension(R.dimen.default_text_size_body));;

                // The string resources are joined with <b>, <i> and <br> tags and parsed once by
                // Html.fromHtml; two <br> give a blank line between paragraphs.
                view.setText(Html.fromHtml(
                        getString(R.string.tutorial_making_territories_text) +
                        "<br><br>" + "<b>" + getString(R.string.tutorial_making_territories_text_methods) + "</b>" +
                        "<br>" + getString(R.string.tutorial_making_territories_text_fitDrawMethods) +
                        "<br><br>" + "<i>" + getString(R.string.tutorial_making_territories_text_discallaimer) + "</i>")
                );
                // Each FlowTextView branch calls invalidate after setting the text so the view
                // draws again.
                view.invalidate();
            break;
            case R.layout.tutorial_importing_territories:
                view = (FlowTextView)v.findViewById(R.id.tutorialImportingTerritories);
                view.setTextSize(getResources().getDimension(R.dimen.default_text_size_body));;

                view.setText(Html.fromHtml(
                        "<b>" + getString(R.string.tutorial_importing_territories_text_requirements) + "</b>" +
                        "<br>" + getString(R.string.tutorial_importing_territories_requirements) +
                        "<br><br>" + "<i>" + getString(R.string.tutorial_importing_territories_requirements_disclaimer) + "</i>" +
                        "<br><br>" + "<b>" + getString(R.string.tutorial_importing_territories_text_steps) + "</b>" +
                        "<br>" + getString(R.string.tutorial_importing_territories_text_importMethods) +
                        "<br><br>" + "<i>" + getString(R.string.tutorial_importing_territories_disclaimer) + "</i>")
                );
                view.invalidate();
                break;
            case R.layout.tutorial_using_territories:
                view = (FlowTextView) v.findViewById(R.id.tutorialUsingTerritoriesText);
                view.setTextSize(getResources().getDimension(R.dimen.default_text_size_body));;

                view.setText(Html.fromHtml(
                        getString(R.string.tutorial_using_territories_mainSelection) +
                        "<br><br>" + "<i>" + getString(R.string.tutorial_using_territories_text2) + "</i>" +
                        "<br><br>" + getString(R.string.tutorial_using_territories_text3))
                );
                view.invalidate();
                break;
            case R.layout.tutorial_using_territories2:
                view = (FlowTextView) v.findViewById(R.id.tutorialUsingTerritoriesText2);
                view.setTextSize(getResources().getDimension(R.dimen.default_text_size_body));;

                view.setText(Html.fromHtml(
                        "<b>" + getString(R.string.tutorial_using_territories_text4) + "</b><br>" + getString(R.string.tutorial_using_territories_more_explanation) +
                        "<br>" + getString(R.string.tutorial_using_territories_notAtHome_text) +
                        "<br><br><i>" + getString(R.string.tutorial_using_territories_noRevis_text_text) + "</i>")
                );
                view.invalidate();
                break;
            case R.layout.tutorial_editing_maps:
                view = (FlowTextView) v.findViewById(R.id.tutorialEditingMaps);
                view.setTextSize(getResources().getDimension(R.dimen.default_text_size_body));;

                view.setText(Html.fromHtml(
                        "<b>" + getString(R.string.tutorial_editing_map_zooming) + "</b><br>" + getString(R.string.tutorial_editing_map_zooming_text) +
                        "<br><br>" + getString(R.string.tutorial_editing_map_street_selection) +
                        "<br><br>" + "<b>" + getString(R.string.tutorial_editing_map_addresses) + "</b><br>" + getString(R.string.tutorial_editing_map_addresses_text))
                );
                view.invalidate();
                break;
            case R.layout.tutorial_territory_settings:
                view = (FlowTextView) v.findViewById(R.id.tutorialTerritorySettings);
                view.setTextSize(getResources().getDimension(R.dimen.default_text_size_body));;

                view.setText(Html.fromHtml(
                        "<b>" + getString(R.string.tutorial_territory_settings_history) + "</b><br>" + getString(R.string.tutorial_territory_settings_history_text) +
                        "<br><br>" + getString(R.string.tutorial_territory_settings_new) +
                        "<br>" + getString(R.string.tutorial_territory_settings_picture_text) +
                        "<br><br><i>" + getString(R.string.tutorial_territory_settings_history_text_limit) + "</i>"
                )
                );
                view.invalidate();
                break;
            case R.layout.tutorial_full_list_of_features:
                view = (FlowTextView)v.findViewById(R.id.tutorialFullList);
                view.setTextSize(getResources().getDimension(R.dimen.default_text_size_body));;

                view.setText(Html.fromHtml(
                        "<b>" + getString(R.string.tutorial_features_report) + "</b><br>" + getString(R.string.tutorial_features_report_text) +
                        "<br><br>" + getString(R.string.tutorial_features_report_warning) +
                        "<br><br><b>" + getString(R.string.tutorial_features_night) + "</b><br>" + getString(R.string.tutorial_features_night_text) +
                        "<br>" + getString(R.string.tutorial_features_night_text2)
                ));
                view.invalidate();
                break;

            case R.layout.tutorial_managing_territory_files:
                otherView = (TextView) v.findViewById(R.id.tutorialManagingFiles);
                // This page uses a plain TextView and no HTML; only email addresses in its text
                // become tappable.
                Linkify.addLinks(otherView, Linkify.EMAIL_ADDRESSES);

                break;

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreateView reads back from savedInstanceState.
        outState.putInt("layout", layout);
    }

    @Override
    public VerificationError verifyStep() {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

}
