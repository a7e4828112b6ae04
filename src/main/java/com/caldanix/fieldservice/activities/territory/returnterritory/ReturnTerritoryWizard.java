/*
 * Guides the user through returning or deleting a territory in a stepper. listOfPages maps each
 * position to a page code (0 options, 1 locations to update, 2 locations to add, 3 visits to
 * keep), and the adapter builds or reuses each page and stores it in the matching field for
 * onCompleted to read. On completion, a background task sends locations and the return through
 * TerritoryHelperCommunicator when there is anything to send. Only after that succeeds, or is
 * skipped, is the territory deleted or marked returned locally. onUpdated rebuilds the page list
 * when the options change.
 */
package com.caldanix.fieldservice.activities.territory.returnterritory;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.download.TerritoryHelperCommunicator;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.LatLngEx;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.map.GeoCoderWrapper;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ReturnTerritoryWizard extends MinistryAssistantActivity implements StepperLayout.StepperListener, ReturnTerritoryWizardOptions.OnOptionsUpdatedListener
{
	private StepperLayout mStepperLayout;
	private Territory territory;
	private ReturnTerritoryWizardOptions optionsPage;
	private ReturnTerritoryWizardUpdateLocations updateTHPage;
	private ReturnTerritoryWizardUpdateLocations newTHPage;
	private ReturnTerritoryWizardKeepVisits keepVisitsPage;
	/**
	 * Delete mode, taken from the intent or saved state; it sets the first page's title and, in
	 * onCreate, whether the keep-visits page is offered.
	 */
	boolean deleteTerritory = false;
	boolean hasDeletedTerritory = false;
	Toolbar toolbar;
	/**
	 * Page codes in stepper order; every place that picks a page by position translates the
	 * position through this list.
	 */
	List<Integer> listOfPages = new ArrayList<Integer>();

	public ReturnTerritoryWizard()
	{
		super(R.layout.return_territory_wizard);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// The keys "id" and "delete" match those written in onSaveInstanceState.
			long territoryId = savedInstanceState.getLong("id");
			territory = MinistryManager.getInstance(realm).getTerritory(territoryId);
			deleteTerritory = savedInstanceState.getBoolean("delete", false);
		} 
		else
		{
			long territoryId = getIntent().getLongExtra("id", -1);
			territory = MinistryManager.getInstance(realm).getTerritory(territoryId);
			deleteTerritory = getIntent().getBooleanExtra("delete", false);
		}

		// The options page is always first, so position 0 always means code 0; getViewModel relies
		// on this to give position 0 a Cancel button.
		listOfPages.add(0);

		// The keep-visits page is offered only when deleting a territory that has interested
		// persons.
		if (deleteTerritory && HelpFunctions.hasInterestedPersons(realm, territory))
		{
			listOfPages.add(3);
		}

		// The update and add pages are added together, and only for territories with a link.
		if (HelpFunctions.hasTerritoryHelperLink(territory))
		{
			listOfPages.add(1);
			listOfPages.add(2);
		}

		mStepperLayout = (StepperLayout) findViewById(R.id.stepperLayout);
		mStepperLayout.setListener(this);
		// Setting the adapter creates or restores the pages through MyStepperAdapter, which fills
		// the page fields checked below.
		mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this));

		toolbar = (Toolbar) findViewById(R.id.custom_action_bar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		
		// The page fields are set when the adapter creates or restores a page; any page already
		// created gets the territory loaded here.
		if (optionsPage != null)
			optionsPage.setTerritory(territory);
		
		if (updateTHPage != null)
			updateTHPage.setTerritory(territory);

		if (newTHPage != null)
			newTHPage.setTerritory(territory);
		
		if (keepVisitsPage != null)
			keepVisitsPage.setTerritory(territory);

	}

	@Override
	public void onCompleted(View completeButton) 
	{

		// Set before any work so a second press cannot run the deletion twice; it is cleared
		// again when the sync fails, so the user can retry.
		if (hasDeletedTerritory)
			return;
		hasDeletedTerritory = true;

		// Every choice comes from the options page, so it must exist by the time the stepper
		// completes.
		boolean delete = optionsPage.deleteTerritory();
		boolean users_returnTerritory = optionsPage.shouldReturnTerritory();
		boolean worked = optionsPage.territoryWorked();
		String comment = optionsPage.getComment();

		AsyncTask<Void, Integer, String> task = null;

		final List<Person> personsToKeep;
		// personsToKeep stays null unless deleting with a keep-visits page; null selects the plain
		// "done" message below.
		if (delete && keepVisitsPage != null)
			personsToKeep = keepVisitsPage.getPersonsToKeep();
		else
			personsToKeep = null;

		FinishedTerritoryHelperCommunication listener = new FinishedTerritoryHelperCommunication() 
		{

			@Override
			public void onFinished(boolean success) 
			{
				// On failure only the flag is cleared and the wizard stays open; the error was already
				// shown by onPostExecute.
				if (success)
				{

					if (personsToKeep != null)
					{
						for (Person p : personsToKeep)
						{
							// Persons already a magazine route, favorite, return visit or Bible
							// study keep their state; every other kept person is made a return
							// visit.
							if (!p.isMagazineRoute() && !p.isFavorite() && !p.isReturnVisit() && !p.isBibleStudy())
							{
								p.setReturnVisit(true);
							}
						}

						// With no persons kept only the deletion is reported; with one or more the
						// message reports how many were set as return visits.
						if (personsToKeep.size() == 0)
							Toast.makeText(ReturnTerritoryWizard.this, getString(R.string.territoryDeleted), Toast.LENGTH_SHORT).show();
						else if (personsToKeep.size() == 1)
							Toast.makeText(ReturnTerritoryWizard.this, getString(R.string.person_set_as_rv), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(ReturnTerritoryWizard.this, String.format(getString(R.string.persons_set_as_rv), personsToKeep.size()), Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(ReturnTerritoryWizard.this, getString(R.string.strDone), Toast.LENGTH_SHORT).show();

					// Local deletion or return happens only here, after the server step succeeded
					// or was skipped.
					if (delete)
					{
						MinistryManager.getInstance(realm).removeTerritory(realm, territory,  ReturnTerritoryWizard.this);
					}
					else
						territory.returnTerritory(true);


					HelpFunctions.updateNumberOfStudies(realm, ReturnTerritoryWizard.this);

					setResult(RESULT_OK);
					finish();
				}
				else
					hasDeletedTerritory = false;
			}
		};

		class communicateToTerritoryHelperTask extends AsyncTask<Void, Integer, String>
		{
			private ProgressDialog		dialog;
			private List<Long>			visitsToUpdate;
			private List<Long>			visitsToAdd;
			private List<String>		streetsForUpdate;
			private List<String>		streetsForAdding;
			private boolean				worked;
			private String				comment;
			LatLng						posDefault;
			/**
			 * city and territoryId are read on the UI thread when the task is built; city may
			 * later be replaced by the geocoded one.
			 */
			String						city			= territory.getCity();
			String						territoryId		= HelpFunctions.getTerritoryId(territory);

			public communicateToTerritoryHelperTask(List<Long> visitsToUpdate, List<Long> visitsToAdd, List<String> streetsForUpdate, List<String> streetsForAdding, boolean worked, String comment)
			{
				this.dialog = new ProgressDialog(ReturnTerritoryWizard.this);
				// The default position is the centre of the bounds around the territory border.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LatLngEx tb : territory.getTerritoryBorder())
				{
					builder.include(new LatLng(tb.realmGet$latitude(), tb.realmGet$longitude()));
				}
				// LatLngBounds.Builder.build() throws when no point was included, so an empty
				// border falls back to (0, 0).
				if (!territory.getTerritoryBorder().isEmpty())
					posDefault = builder.build().getCenter();
				else
					posDefault = new LatLng(0, 0);

				this.visitsToAdd = visitsToAdd;
				this.visitsToUpdate = visitsToUpdate;
				this.streetsForAdding = streetsForAdding;
				this.streetsForUpdate = streetsForUpdate;
				this.comment = comment;
				this.worked = worked;
			}

			@Override
			protected void onPreExecute()
			{
				this.dialog.setMessage(getString(R.string.updatingTerritory));
				this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.dialog.show();
			}

			@Override
			protected void onPostExecute(final String error)
			{
				// A failure while dismissing is ignored so the result still reaches the listener.
				try
				{
					if (this.dialog.isShowing())
					{
						this.dialog.dismiss();
					}
				}
				catch (Exception e)
				{
				}

				if (error != null)
				{
					Toast.makeText(ReturnTerritoryWizard.this, error, Toast.LENGTH_SHORT).show();
				}
				// A null error counts as success; the listener then finishes the wizard, otherwise
				// it clears the guard flag.
				listener.onFinished(error == null);
			}

			@Override
			protected void onCancelled()
			{
				super.onCancelled();
			}

			@Override
			protected String doInBackground(Void... arg0)
			{
				try
				{
					// A pool thread that already has a looper throws here; that is logged and the
					// work goes on.
					Looper.prepare();
				}
				catch (Exception e)
				{
					LogToSD.write("Prepare looper", e.getMessage());
				}
				List<Visit> visitsToUpdateList = new ArrayList<Visit>();
				List<Visit> visitsToAddList = new ArrayList<Visit>();
				// Realm instances are bound to the thread that opened them, so this thread opens
				// its own and looks each visit up again by id; it is closed before returning.
				Realm realm = Realm.getDefaultInstance();
				for (Long visitId : visitsToUpdate)
				{
					visitsToUpdateList.add(realm.where(Visit.class).equalTo("id", visitId.longValue()).findFirst());
				}
				for (Long visitId : visitsToAdd)
				{
					visitsToAddList.add(realm.where(Visit.class).equalTo("id", visitId.longValue()).findFirst());
				}

				String country = null;

				List<GeoCoderWrapper.GeocoderAddress> address = null;
				try
				{
					GeoCoderWrapper geocoder = GeoCoderWrapper.getInstance();
					// Asks for one address at the territory centre; on failure or no result, city
					// keeps the territory's city and country stays null.
					address = geocoder.getFromLocation(ReturnTerritoryWizard.this, posDefault.latitude, posDefault.longitude, 1);
				} 
				catch (Exception e)
				{
					LogToSD.write(e.getMessage(), HelpFunctions.getStackTrace(e));
				}

				if (address != null && address.size() > 0)
				{
					city = address.get(0).city;
					country = address.get(0).countryCode;
				}

				String errorFromServerUpdateVisits = null;
				String errorFromServerAddVisits = null;
				String errorFromServerReturnTerritory = null;

				errorFromServerUpdateVisits = TerritoryHelperCommunicator.updateExistingLocations(ReturnTerritoryWizard.this, visitsToUpdateList, streetsForUpdate, city, territoryId);
				// Adding is skipped when updating failed, but returning the territory below is
				// still attempted.
				if (errorFromServerUpdateVisits == null)
					errorFromServerAddVisits = TerritoryHelperCommunicator.addNewLocations(ReturnTerritoryWizard.this, visitsToAddList, streetsForAdding, city, country, territoryId, posDefault);
				if (users_returnTerritory)
				{
					errorFromServerReturnTerritory = TerritoryHelperCommunicator.returnTerritory(ReturnTerritoryWizard.this, territoryId, worked, comment);
				}
				realm.close();

				// Only one error is reported, checked in the order update, add, return; e.g. if
				// update and return both fail, the update message is shown.
				if (errorFromServerUpdateVisits != null)
					return errorFromServerUpdateVisits;
				else if (errorFromServerAddVisits != null)
					return errorFromServerAddVisits;
				else if (errorFromServerReturnTerritory != null)
					return errorFromServerReturnTerritory;
				else
					return null;
			}

		}

		// A location page field is null when its page was never added, as for a territory without
		// a link.
		ReturnTerritoryWizardUpdateLocations.LocationObject updateLocationObj = null;
		if (updateTHPage != null)
			updateLocationObj = updateTHPage.getLocations();
		ReturnTerritoryWizardUpdateLocations.LocationObject addLocationObj = null;
		if (newTHPage != null)
			addLocationObj = newTHPage.getLocations();

		// The task is built only when both location pages exist.
		if (updateLocationObj != null && addLocationObj != null)
			task = new communicateToTerritoryHelperTask(updateLocationObj.visits, addLocationObj.visits, updateLocationObj.streets, addLocationObj.streets, worked, comment);

		// && binds before ||, so the task runs only when it exists and the user returns the
		// territory or a location list is non-empty; e.g. not returning, nothing to update and two
		// visits to add still runs it. Otherwise the listener is called with success so the local
		// step still happens.
		if (task == null || !(users_returnTerritory || updateLocationObj != null && !updateLocationObj.visits.isEmpty() || addLocationObj != null && !addLocationObj.visits.isEmpty()) )
		{
			listener.onFinished(true);
		}
		else
		{
			task.execute();
		}
	}

	interface FinishedTerritoryHelperCommunication
	{
		void onFinished(boolean success);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("id", territory.getId());
		// The delete flag is saved only when the options page exists; otherwise a restore reads
		// the default false.
		if (optionsPage != null)
			outState.putBoolean("delete", optionsPage.deleteTerritory());
	}

	@Override
	public void onError(VerificationError verificationError) 
	{

	}

	@Override
	public void onStepSelected(int newStepPosition)
	{
		// The position is translated to a page code, so titles follow the page, not its place in
		// the stepper.
		switch (listOfPages.get(newStepPosition).intValue())
		{
		case 0:
			if (deleteTerritory)
				toolbar.setTitle(R.string.deleteTerritory);
			else 
				toolbar.setTitle(R.string.returnTerritory);
			toolbar.setSubtitle("");
			break;

		case 1:
			toolbar.setTitle(R.string.updateTerritoryHelper);
			toolbar.setSubtitle(R.string.locationsToUpdate);
			break;

		case 2:
			toolbar.setTitle(R.string.updateTerritoryHelper);
			toolbar.setSubtitle(R.string.locationsToAdd);
			break;

		case 3:
			toolbar.setTitle(R.string.selectVisitsToKeep);
			toolbar.setSubtitle("");
			break;
		}
		
		// The keyboard is hidden on any step after the first.
		if (newStepPosition != 0)
		{
			View v = getCurrentFocus();
			if (v != null)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}


	public class MyStepperAdapter extends AbstractFragmentStepAdapter
	{

		public MyStepperAdapter(FragmentManager fm, Context context) 
		{
			super(fm, context);
		}

		@Override
		public Step createStep(int position)
		{
			return getFragment(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// super.instantiateItem can return a fragment the fragment manager already holds
			// instead of calling createStep, so the field is set from the returned item to point
			// at the page actually shown.
			Object item = super.instantiateItem(container, position);
			switch (listOfPages.get(position).intValue())
			{
			case 0: optionsPage = (ReturnTerritoryWizardOptions) item; break;
			case 1: updateTHPage = (ReturnTerritoryWizardUpdateLocations) item; break;
			case 2: newTHPage = (ReturnTerritoryWizardUpdateLocations) item; break;
			case 3: keepVisitsPage = (ReturnTerritoryWizardKeepVisits) item; break;
			}
			return item;
		}

		@Override
		public int getCount() 
		{
			return listOfPages.size();
		}

		@Override
		public long getItemId(int position) 
		{
			// The id is the page code, not the position, so a page keeps its identity when another
			// page is inserted before it.
			return listOfPages.get(position).intValue();
		}

		@Override
		public int getItemPosition(Object object) {
			// -2 is PagerAdapter.POSITION_NONE, marking every page stale so the pager
			// re-instantiates them when the data set changes.
			return -2;
		}
		
		@Override
		public StepViewModel getViewModel(int position) 
		{
			StepViewModel.Builder builder = new StepViewModel.Builder(context);

			// Position 0 is always the options page; its back button cancels and shows no icon.
			if (position == 0)
			{
				builder.setBackButtonLabel(R.string.cancelLarge)
				.setBackButtonStartDrawableResId(-1);
			}
			else
			{
				builder.setBackButtonLabel(R.string.ms_back)
				.setBackButtonStartDrawableResId(R.drawable.ms_ic_chevron_left);
			}

			builder
			.setTitle("");

			StepViewModel viewModel = builder.create();

			return viewModel;
		}

		/**
		 * Creates a fresh page for the code and gives it the territory; the options page gets
		 * delete mode first, and code 2 reuses the code 1 class switched to adding by setAddNew.
		 */
		Step getFragment(int position)
		{
			Step step = null;
			switch (listOfPages.get(position).intValue())
			{
			case 0:
				optionsPage = new ReturnTerritoryWizardOptions();
				step = optionsPage;

				if (deleteTerritory)
					optionsPage.setDeleteTerritory();
				optionsPage.setTerritory(territory);
				break;
			case 1:
				updateTHPage = new ReturnTerritoryWizardUpdateLocations();
				step = updateTHPage;

				updateTHPage.setTerritory(territory);
				break;
			case 2:
				newTHPage = new ReturnTerritoryWizardUpdateLocations();
				newTHPage.setAddNew();
				step = newTHPage;

				newTHPage.setTerritory(territory);
				break;

			case 3:
				keepVisitsPage = new ReturnTerritoryWizardKeepVisits();
				step = keepVisitsPage;
				keepVisitsPage.setTerritory(territory);
				break;
			}
			return step;
		};
	}

	@Override
	public void onReturn() {
		// Leaves the wizard without sending or changing anything.
		finish();
	}

	@Override
	public void onUpdated(boolean hasInterested) 
	{
		// The list is rebuilt with the same rules as onCreate, except that page 3 follows
		// hasInterested alone.
		List<Integer> originalPageList = new ArrayList<Integer>();
		originalPageList.addAll(listOfPages);
		listOfPages.clear();
		listOfPages.add(0);

		if (hasInterested)
		{
			listOfPages.add(3);
		}

		if (HelpFunctions.hasTerritoryHelperLink(territory))
		{
			listOfPages.add(1);
			listOfPages.add(2);
		}

		// Lists of different size differ at once, e.g. [0, 1, 2] becoming [0, 3, 1, 2]; equal-size
		// lists are compared entry by entry.
		boolean different = originalPageList.size() != listOfPages.size();
		if (!different)
		{
			for (int i = 0, count = Math.min(originalPageList.size(), listOfPages.size()); i < count; i++)
			{
				if (originalPageList.get(i) != listOfPages.get(i))
				{
					different = true;
					break;
				}
			}
		}
		
		if (different)
		{
			// A new adapter makes the stepper build steps for the new page list and count.
			mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager(), this));
			((MyStepperAdapter) mStepperLayout.getAdapter()).notifyDataSetChanged();
		}
	}

}
