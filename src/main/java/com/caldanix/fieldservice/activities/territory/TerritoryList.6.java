package com.caldanix.fieldservice.activities.territory;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.activities.base.MinistryAssistantActivity;
import com.caldanix.fieldservice.activities.territory.dialogs.CallHistoryDlg;
import com.caldanix.fieldservice.activities.territory.dialogs.RuralTerritoryReorder;
import com.caldanix.fieldservice.activities.visits.AddPublicationDlg;
import com.caldanix.fieldservice.adapters.CommandListAdaper;
import com.caldanix.fieldservice.dialogs.SetTimeDialog;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.ui.CommandListActionItem;
import com.caldanix.fieldservice.ui.CommandListItem;
import com.caldanix.fieldservice.ui.CommandListSectionItem;
import com.caldanix.fieldservice.ui.nowcards.NowCardListCreator;
import com.caldanix.fieldservice.utils.map.NavigationUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TerritoryList extends MinistryAssistantActivity implements TerritoryListFragment.OnListItemClickListener,
		TerritoryListFragment.OnInitListener, TerritoryListFragment.OnAddVisitListener,
		TerritoryListMapFragment.OnListItemClickListener, TerritoryListMapFragment.OnAddVisitListener,
		TerritoryListMapFragment.OnMapInitListener {
	private TerritoryListFragment mListFragment;
	
	private TerritoryListMapFragment mMapFragment;
	private Territory mTerritory;
	private Visit showOnMapVisit = null;


	/**
	 * Builds and shows the long-press action menu for one visit on a street. Each action's third
	 * constructor argument is its command id, and the click handler switches on that id, not the
	 * row position. Section headers and entries that are left out therefore never shift which case
	 * runs.
	 */
	protected void createLongClickDialog(final Visit visit, final Street street) {
		final String[] menuItems = getResources().getStringArray(R.array.menuTerritoryList);

		ListView modeList = new ListView(this);
		ArrayList<CommandListItem> list = new ArrayList<CommandListItem>();

		// A householder id of 0 means the visit has no linked person. In that case the whole
		// visit-outcome group is skipped and visitor stays null.
		boolean hasVisitor = visit.getHouseHolder() != 0;
		Person visitor = hasVisitor ? MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder()) : null;

		if (hasVisitor) {
			list.add(new CommandListSectionItem(getString(R.string.groupVisit)));
			
			if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || visit.getCellNumber() != null && !visit.getCellNumber().isEmpty()) {
				list.add(new CommandListActionItem(getString(R.string.strCallVisit2), R.drawable.phonesmall, 22));
				list.add(new CommandListActionItem(getString(R.string.lblSendSMS2), R.drawable.mobilegrey, 42));
			}
			
			// Command ids need not match the menuItems index. For example, menuItems[16] is sent
			// as 14, menuItems[17] as 13, menuItems[18] as 15 and menuItems[13] as 11. Keep each
			// label paired with its id when editing.
			list.add(new CommandListActionItem(menuItems[0], R.drawable.notinterested, 0));
			list.add(new CommandListActionItem(menuItems[1], R.drawable.busy, 1));
			list.add(new CommandListActionItem(menuItems[5], R.drawable.letter, 5));
			list.add(new CommandListActionItem(getString(R.string.strTractsBig), R.drawable.tract, 35));
			list.add(new CommandListActionItem(menuItems[3], R.drawable.eye, 3));
			
			list.add(new CommandListActionItem(menuItems[16], R.drawable.other_language, 14));
			
			list.add(new CommandListActionItem(menuItems[18], R.drawable.exclamation, 15));
			list.add(new CommandListActionItem(getString(R.string.strNoAds), R.drawable.noads, 36));
			
			list.add(new CommandListActionItem(getString(R.string.strPerPhone), R.drawable.perphone, 44));

			list.add(new CommandListSectionItem(getString(R.string.groupNoVisit)));
			list.add(new CommandListActionItem(getString(R.string.strNoTrespassing), R.drawable.notrespass,
					20));

			list.add(new CommandListActionItem(menuItems[17], R.drawable.house, 13));
			list.add(new CommandListActionItem(getString(R.string.strLocked), R.drawable.locked,
					24));
			
			list.add(new CommandListActionItem(getString(R.string.strAlreadyJW), R.drawable.jwsign,
					41));
		}

		list.add(new CommandListSectionItem(getString(R.string.groupFollowUp)));
		if (visitor != null && hasVisitor) {
			if (visitor.isFavorite()) {
				// Both labels use id 9. Case 9 toggles the favorite flag, so one id covers adding
				// and removing.
				list.add(new CommandListActionItem(menuItems[10], R.drawable.favorite, 9));
			} else {
				list.add(new CommandListActionItem(menuItems[9], R.drawable.favorite, 9));
			}
			if (!visitor.isReturnVisit()) {
				list.add(new CommandListActionItem(menuItems[2], R.drawable.returnvisit, 2));
			}
		}
		
		list.add(new CommandListActionItem(getString(R.string.strReferredVisit), R.drawable.referredvisit, 21));

		if (visitor != null) {
			// Id 30 likewise serves as both pin and unpin. Case 30 flips the current state.
			if (visitor.isPinnedToFront()) {
				list.add(new CommandListActionItem(getString(R.string.strUnPinToFirstPage), R.drawable.mnu_pin, 30));
			} else {
				list.add(new CommandListActionItem(getString(R.string.strPinToFirstPage), R.drawable.mnu_pin, 30));
			}
		}

		if (visit.getVisitType() != 5 || visit.getParent().isBuilding() || street.isRuralArea() || (visit.getName() != null && visit.getName().length() > 0)
		 || visit.getHouseHolder() == 0 || (visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty()) || (visit.getCellNumber() != null && !visit.getCellNumber().isEmpty())) {
			list.add(new CommandListSectionItem(getString(R.string.groupRevise)));
		}
		if (visit.getHouseHolder() == 0) {
			list.add(new CommandListActionItem(getString(R.string.strSetComment), R.drawable.setcomment, 19));
		}
		if ((visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty())
				|| (visit.getPhoneNumber() != null && !visit.getPhoneNumber().isEmpty())) {
			list.add(new CommandListActionItem(getString(R.string.strEditNumber), R.drawable.editnumber, 23));
		} else {
			list.add(new CommandListActionItem(getString(R.string.strEditNumber), R.drawable.editnumber, 23));
		}
		if (visit.getName() == null || visit.getName().length() == 0) {
			list.add(new CommandListActionItem(getString(R.string.strAddName), R.drawable.editsmall, 6));
		} else {
			list.add(new CommandListActionItem(menuItems[6], R.drawable.editsmall, 6));
		}
		
		// Visit type 5 hides date editing and reset. It also hides history unless the visit
		// already has call history entries.
		if (visit.getVisitType() != 5) {
			list.add(new CommandListActionItem(menuItems[8], R.drawable.date_edit, 8));
		}


		if (visit.getVisitType() != 5 || (visit.getCallHistory() != null && visit.getCallHistory().size() > 0)) {
			list.add(new CommandListActionItem(getString(R.string.strVisitHistory), R.drawable.callhistory, 37));
		}
		
		list.add(new CommandListSectionItem(getString(R.string.groupMapFunctions)));
		// Id 16 toggles the tag. Without a position it tags the address; with one it removes the
		// tag, and only then are show-on-map (17) and navigate (18) offered.
		if (visit.getPosition() == null) {
			list.add(new CommandListActionItem(getString(R.string.strTagAddress), R.drawable.mappin_small, 16));
		} else {
			list.add(new CommandListActionItem(getString(R.string.strRemoveTag), R.drawable.mappin_remove, 16));
			if (!isMapView()) {
				list.add(new CommandListActionItem(getString(R.string.strShowOnMap), R.drawable.showmap, 17));
			}
			list.add(new CommandListActionItem(getString(R.string.strNavigateTo), R.drawable.navigate, 18));
		}
		
		list.add(new CommandListSectionItem(getString(R.string.groupHandleAddress)));

		// Rural streets reorder the whole street (11). Building addresses reorder only the
		// building's visits (34). Both open the same reorder activity.
		if (street.isRuralArea()) {
			list.add(new CommandListActionItem(menuItems[13], R.drawable.reorder, 11));
		} else if (visit.getParent().isBuilding()) {
			list.add(new CommandListActionItem(getString(R.string.strArrangeBuilding), R.drawable.reorder, 34));
		}

		if (!visit.getParent().isBuilding()) {
			list.add(new CommandListActionItem(getString(R.string.lblEditAddress), R.drawable.house_edit, 33));
		}

		list.add(new CommandListActionItem(getString(R.string.strDuplicate), R.drawable.mnu_duplicate, 29));
		
		if (!visit.getParent().isBuilding()) {
			list.add(new CommandListActionItem(getString(R.string.convertToApartmentBuilding), R.drawable.convert_building, 32));
		}

		if (visit.getVisitType() != 5) {
			list.add(new CommandListActionItem(menuItems[7], R.drawable.house, 7));
		}


		list.add(new CommandListActionItem(menuItems[4], R.drawable.delete, 4));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.VisitType));

		// A cache color hint of 0 keeps the list from painting a solid background while scrolling
		// over the dark dialog.
		if (mbIsLightTheme) {
			builder.setInverseBackgroundForced(true);
		} else {
			modeList.setCacheColorHint(0);
		}
		ListAdapter adapter = new CommandListAdaper(this, list);
		modeList.setAdapter(adapter);
		final AlertDialog alertDialog = builder.create();
		modeList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, final long index) {
				// After the switch, success decides whether the territory timestamp, statistics,
				// list refresh and menu dismissal run here. Cases that set it false already
				// dismissed the menu and hand off to another dialog or do their own refresh.
				// saveFile runs in every case.
				boolean success = false;
				switch ((int) index) {
				case 0:
					visit.setVisitInterested(false);
					
						success = true;
						// Undo is offered only for an address with no person. With a person, the
						// person's return-visit and interested flags are cleared instead.
						if (visit.getHouseHolder() != 0) {
							Person visitor2 = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
							if (visitor2 != null) {
								visitor2.setReturnVisit(false);
								visitor2.setInterested(false);
							}
						} else {
							showUndo(visit, menuItems[0], false, false);
						}
					
					break;
				case 1:
					visit.setType(2);
					showUndo(visit, menuItems[1], false, false);
					success = true;
					break;
				case 5:
					visit.setType(0);
					showUndo(visit, menuItems[5], false, false);
					success = true;
					break;
				case 3:
					visit.setType(1);
					showUndo(visit, menuItems[3], false, false);
					success = true;
					break;
				case 35:
					// This entry is offered only when the visit has a householder, so the person
					// lookup below is keyed on a non-zero id.
					AddPublicationDlg.OnAddPublicationListener listener = new AddPublicationDlg.OnAddPublicationListener() {

						@Override
						public void onAddPublication(String publication, ServiceSession session, int count, String comment) {
							VisitInfo visitInfo = new VisitInfo();
							visitInfo.setInfo(comment);
							visitInfo.setVisitDate(new Date());
							visitInfo.setPublications(publication);
							visitInfo.setVisitType(0);

							final Person person = MinistryManager
									.getInstance(realm).getPerson(realm, visit.getHouseHolder());

							// Adding to the person's info list is wrapped in a write block. The
							// new entry goes at index 0, so the newest visit comes first.
							RealmHelper.write(new RealmHelper.Writer() {								
								@Override
								public void write() {
									person.getInfo().add(0, visitInfo);	
								}
							});

							person.setUpdated();
							visit.setType(14);
							// An empty session is not added to the current service year, and no
							// report toast is shown for it.
							if (!session.isSessionEmpty()) {
								ServiceReportManager.getInstance(realm).getServiceYear(realm, new Date())
										.addServiceSession(session);

								SharedPreferences reportPrefs = PreferenceManager
										.getDefaultSharedPreferences(getBaseContext());
								// A stored ReportDensity of 0, which is also the default, selects
								// the detailed report text.
								boolean mbDetailedReport = reportPrefs.getInt("ReportDensity", 0) == 0;
								Toast.makeText(TerritoryList.this,
										getString(R.string.strAddedToReport) + ": "
												+ ServiceSession.getReport(realm,TerritoryList.this, session, false, false, true, false, false, false, false, false, false, false, false, false, false, mbDetailedReport),
										Toast.LENGTH_SHORT).show();
							}

							// This callback fires after the menu has closed, so it repeats the
							// refresh and save that the success path does for direct actions.
							mTerritory.setLastUpdated();
							updateStatistics();
							HelpFunctions.updateReportWidget(TerritoryList.this);
							mListFragment.update(false);
							if (isMapView()  && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							saveFile();
						}

					};
					AddPublicationDlg addPublicationDlg = new AddPublicationDlg(TerritoryList.this, 3, listener, 35);
					addPublicationDlg.showCommentField();
					addPublicationDlg.show();
					success = true;
					break;
				case 20:
					visit.setType(11);
					showUndo(visit, getString(R.string.strNoTrespassing), false, false);
					success = true;
					break;
				case 13:
					visit.setType(9);
					showUndo(visit, menuItems[17], false, false);
					success = true;
					break;
				
				case 14:
					visit.setType(8);
					showUndo(visit, menuItems[16], false, false);
					success = true;
					break;
				case 15:
					visit.setType(10);
					showUndo(visit, menuItems[18], false, false);
					success = true;
					break;
				case 41:
					visit.setType(16);
					showUndo(visit, getString(R.string.strAlreadyJW), false, false);
					success = true;
					break;
				case 44:
					visit.setType(17);
					showUndo(visit, getString(R.string.strPerPhone), false, false);
					success = true;
					break;
				case 22:
					// Dismiss failures are swallowed so the call or SMS dialog still opens. The
					// flag passed to openCallVisitDialog chooses the call action (true) or the SMS
					// action (false).
					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception e) {
					}
					openCallVisitDialog(visit, true);
					success = true;
					break;
				case 42:
					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception e) {
					}
					openCallVisitDialog(visit, false);
					success = true;
					break;
				case 36:
					visit.setType(15);
					showUndo(visit, getString(R.string.strNoAds), false, false);
					success = true;
					break;
				case 24:
					visit.setType(13);
					showUndo(visit, getString(R.string.strLocked), false, false);
					success = true;
					break;
				case 21:
					visit.setType(12);
					showUndo(visit, getString(R.string.strReferredVisit), false, false);
					success = true;
					break;
				case 2:
					visit.setType(6);
					// The row is refreshed and the menu closed here. success is false so the same
					// refresh is not repeated below.
					MinistryManager.getInstance(realm).addReturnVisit(realm,
							visit.getHouseHolder());
					mListFragment.update(false);
					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}
					success = false;
					break;
				case 7:
					visit.reset();
					success = true;
					break;
				case 8:
					// The menu is closed before the date picker opens. A chosen date updates both
					// the visit date and its history, then refreshes and saves.
					try {
						alertDialog.dismiss();
					} catch (Exception e1) {
					}

					SetTimeDialog editTimeDialog = new SetTimeDialog();
					editTimeDialog.setDate(visit.getDate());
					editTimeDialog.setTimeChangedListener(new SetTimeDialog.SetTimeDialogListener() {

						@Override
						public void onFinishSetTimeDialog(Date inputDate) {
							visit.setDate(inputDate);
							visit.updateVisitHistory(inputDate);
							mListFragment.update(false);
							if (isMapView()  && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							saveFile();

						}
					});
					editTimeDialog.show(getSupportFragmentManager(), "fragment_set_date");
					success = false;
					break;
				case 23:
					
					final Dialog findBusDlg = new Dialog(TerritoryList.this);
					findBusDlg.setContentView(R.layout.phoneinputdialog);
					findBusDlg.setTitle(getString(R.string.strEditNumber));

					final EditText txtInput2 = (EditText) findBusDlg.findViewById(R.id.phone1);
					txtInput2.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
					final EditText txtInput3 = (EditText) findBusDlg.findViewById(R.id.phone2);
					txtInput3.setInputType(android.text.InputType.TYPE_CLASS_PHONE);

					// Both number fields are formatted for the device locale's country.
					String countryCode = Locale.getDefault().getCountry();
					txtInput2.addTextChangedListener(new PhoneNumberFormattingTextWatcher(countryCode));
					countryCode = Locale.getDefault().getCountry();
					txtInput3.addTextChangedListener(new PhoneNumberFormattingTextWatcher(countryCode));

					
					// Existing numbers are prefilled. The OK button stores both fields as entered,
					// including empty text.
					txtInput2.setText(visit.getPhoneNumber());
					txtInput3.setText(visit.getCellNumber());
					

					Button btnOk2 = (Button) findBusDlg.findViewById(R.id.btnOK);
					btnOk2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							visit.setPhoneNumber(txtInput2.getText().toString());
							visit.setCellNumber(txtInput3.getText().toString());
							
							if (isMapView() && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							try {
								findBusDlg.dismiss();
							} catch (Exception e) {

							}

							mListFragment.update(false);
							saveFile();
						}
					});

					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}

					findBusDlg.show();
					
					success = false;
					break;
				case 32:
					openBuildingDialog(street.getName(), visit.getParent().getName(), visit, mTerritory);
					success = true;
					break;
				case 33:
					// Renames the address itself. A linked person's address becomes the street
					// name, a space and the new name, for example "Main St" and "12" give "Main St
					// 12".
					final Dialog aptDlg = new Dialog(TerritoryList.this);
					aptDlg.setContentView(R.layout.inputdialog);
					aptDlg.setTitle(getString(R.string.lblEditName));

					final EditText txtInput = (EditText) aptDlg.findViewById(R.id.inputText);
					txtInput.setText(visit.getParent().getName());

					Button btnOk = (Button) aptDlg.findViewById(R.id.btnOK);
					btnOk.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							visit.getParent().setName(txtInput.getText().toString());
							Person visitor = MinistryManager.getInstance(realm).getPerson(realm,
									visit.getHouseHolder());
							if (visitor != null) {
								visitor.setAddress(street.getName() + " " + txtInput.getText().toString());
							}
							if (isMapView() && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							try {
								aptDlg.dismiss();
							} catch (Exception e) {

							}

							// Non-rural streets are re-sorted because a renamed address can change
							// its place. The list is rebuilt with update(true).
							if (!street.isRuralArea()) {
								street.sort(false);
							}
							saveFile();
							mListFragment.update(true);
						}
					});

					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}

					aptDlg.show();
					success = false;
					break;
				case 29:
					if (visit.getParent().isBuilding()) {
						Address building = visit.getParent();
						// The copy is inserted at nPos + 1, directly after the original. If the
						// visit or address is not found (index -1), nothing is inserted but the
						// list is still refreshed.
						int nPos = building.getVisits().indexOf(visit);
						if (nPos >= 0) {
							Visit newVisit = visit.duplicate();
							building.insertVisit(nPos+1, newVisit);
						}
					} else {
						//Duplicate address
						Address newAddress = visit.getParent().duplicate();
						int nPos = street.getAddresses().indexOf(visit.getParent());
						if (nPos >= 0) {
							street.insertAddress(newAddress, nPos+1);
						}
					}
					mListFragment.update(true);
					success = true;
					break;
				case 34:
					Intent newActivity = new Intent(TerritoryList.this, RuralTerritoryReorder.class);

					// Request code 5 is shared by the building (34) and street (11) reorder paths.
					newActivity.putExtra("Address", visit.getParent());
					startActivityForResult(newActivity, 5);

					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception ex) {
					}
					success = true;
					break;
				case 11:
					Intent newActivity2 = new Intent(TerritoryList.this, RuralTerritoryReorder.class);

					newActivity2.putExtra("Street", street);
					startActivityForResult(newActivity2, 5);

					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception e) {
					}
					success = true;
					break;
				case 6:
					final Dialog nameDlg = new Dialog(TerritoryList.this);
					nameDlg.setContentView(R.layout.inputdialog);
					if ((visit.getName() == null || visit.getName().length() == 0)) {
						nameDlg.setTitle(getString(R.string.strAddName));
					} else {
						nameDlg.setTitle(getString(R.string.lblEditName));
					}

					final EditText txtNameInput = (EditText) nameDlg.findViewById(R.id.inputText);
					// For a building visit with a person, the field is prefilled with the person's
					// apartment when one is set. Otherwise it shows the visit name.
					if (visit.getParent().isBuilding() && visit.getHouseHolder() != 0) {
						Person person = MinistryManager.getInstance(realm).getPerson(realm, visit.getHouseHolder());
						if (person != null) {
							if (person.getApartment() == null || person.getApartment().length() <= 0) {
								txtNameInput.setText(visit.getName());
							} else {
								txtNameInput.setText(person.getApartment());
							}
						}
					} else {
						txtNameInput.setText(visit.getName());
					}

					Button btnOkName = (Button) nameDlg.findViewById(R.id.btnOK);
					btnOkName.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Building visits with a person also store the entered text as the
							// person's apartment.
							if (visit.getParent().isBuilding() && visit.getHouseHolder() != 0) {
								Person person = MinistryManager.getInstance(realm).getPerson(realm,
										visit.getHouseHolder());
								if (person != null) {
									person.setApartment(txtNameInput.getText().toString());
								}
								visit.setName(txtNameInput.getText().toString());
							} else {
								visit.setName(txtNameInput.getText().toString());
							}
							visit.setName(txtNameInput.getText().toString());
							if (isMapView()  && mMapFragment != null) {
								mMapFragment.updateInfoWindow();
							}
							try {
								nameDlg.dismiss();
							} catch (Exception e) {

							}

							saveFile();
							mListFragment.update(false);
						}
					});

					try {
						alertDialog.dismiss();
					} catch (Exception e) {
					}

					nameDlg.show();
					success = false;
					break;
					case 19:
						addComment(visit, null, null);
						try {
							alertDialog.dismiss();
						} catch (Exception e) {
						}
						success = false;
						break;
					case 4:

						// The confirmation message names the address and the visit, joined by ", "
						// when both are non-empty. For example "Block A" and "Apt 3" give "Block
						// A, Apt 3".
						AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryList.this);
						String visitName = new String();
						if (visit.getParent().getName() != null && visit.getParent().getName().length() > 0) {
							visitName += visit.getParent().getName();
						}
						if (visit.getName() != null && visit.getName().length() > 0) {
							if (visitName.length() > 0) {
								visitName += ", ";
							}
							visitName += visit.getName();
						}
						builder.setMessage(getString(R.string.lblDeleteVisit) + "\n" + visitName).setCancelable(false)
								.setPositiveButton(getString(R.string.lblDeleteYes),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// A visit that shares its address with others is
												// removed alone. The last visit takes the whole
												// address with it.
												if ((visit.getParent().isBuilding() && visit.getParent().getVisits().size() > 1)
														|| visit.getParent().getVisits().size() > 1) {
													visit.getParent().removeVisit(TerritoryList.this, visit);
												} else {
													street.removeAddress(TerritoryList.this, visit.getParent());
												}
												// Empty addresses are cleared first. A street left
												// with no addresses is then removed from the
												// territory.
												street.removeEmptyAddresses();
												if (street.getAddresses().size() == 0) {
													mTerritory.removeStreet(TerritoryList.this, street);
												}
												mListFragment.update(true);
												if (isMapView()  && mMapFragment != null) {
													mMapFragment.update();
												}
												updateStatistics();
												saveFile();
												// Orphaned persons are cleaned up only outside edit
												// mode.
												if (!isEditMode()) {
													MinistryManager.getInstance(realm).forceCleanUpPersons(realm);
												}
											}
										})
								.setNegativeButton(getString(R.string.lblDeleteNo),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						// The deletion itself runs later, in the confirmation callback, which does
						// its own refresh and save. success only closes the menu now.
						success = true;
						break;
					case 9:
						Person visitor3 = MinistryManager.getInstance(realm).getPerson(realm,
								visit.getHouseHolder());
						if (visitor3 != null) {
							if (visitor3.isFavorite()) {
								visitor3.setFavorite(false);
							} else {
								visitor3.setFavorite(true);
							}
						}
						success = true;
						break;
					case 37:
						CallHistoryDlg newDlg = new CallHistoryDlg();
						newDlg.setVisit(visit);
						newDlg.show(getSupportFragmentManager(), "fragment_show_history");
						try {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
						} catch (Exception e) {
						}
						success = false;
						break;
					case 30:
						try {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
						} catch (Exception e) {
						}

						Person visitor4 = MinistryManager.getInstance(realm).getPerson(realm,
								visit.getHouseHolder());
						if (visitor4 != null) {
							visitor4.setPinnedToFront(!visitor4.isPinnedToFront());
							NowCardListCreator.resetPinnedVisits();
						}
						
						success = false;
						break;
					case 16:
						if (visit.getPosition() == null) {
							showUpdatePositionDialogWithCheck(TerritoryList.this, visit);
						} else {
							// The info window is hidden before the position is cleared.
							if (mMapFragment != null) {
								mMapFragment.hideInfoWindow();
							}
							visit.setPosition(null);
							// The list and map are refreshed here only when a person is linked.
							// The success path below refreshes the list in either case.
							if (visit.getHouseHolder() != 0) {
								Person visitor5 = MinistryManager.getInstance(realm).getPerson(realm,
										visit.getHouseHolder());
								if (visitor5 != null) {
									visitor5.setPosition(null);
								}
								mListFragment.update(false);
								if (mMapFragment != null) {
									mMapFragment.update();
								}
							}
						}
						success = true;
						break;
					case 18:
						try {
							alertDialog.dismiss();
						} catch (Exception e) {
						}
						NavigationUtils.navigateTo(visit.getPosition(), TerritoryList.this);
						success = false;
						break;
					case 17:
						// The chosen visit is kept so the map view can show it after switching.
						// The options menu is rebuilt for map mode.
						showOnMapVisit = visit;
						showMap();
						supportInvalidateOptionsMenu();
						try {
							alertDialog.dismiss();
						} catch (Exception e) {
						}
						success = false;
						break;


				default:
					success = true;
					break;
				}

				// The timestamp, statistics and list refresh run before the menu is dismissed.
				if (success) {
					mTerritory.setLastUpdated();
					updateStatistics();

					mListFragment.update(false);
					try {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					} catch (Exception ex) {
					}
				} 
				
				if (isMapView()  && mMapFragment != null) {
					mMapFragment.updateInfoWindow();
				}
				saveFile();

			}
		});

		// The list is attached after create() and before show(). The header margin is set once the
		// dialog is showing.
		alertDialog.setView(modeList);
		alertDialog.show();
		setHeaderMargin(modeList);
	}


}
