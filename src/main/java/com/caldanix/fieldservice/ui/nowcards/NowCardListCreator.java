/*
 * Builds and caches the ordered list of card stacks for a "now" dashboard. The list lives in
 * static fields shared across calls. generateCardList opens a Realm, drops stacks whose type bit
 * is outside the caller's mask, and then rebuilds each stack that is both shown and pending in the
 * mCardsToUpdate bitmask. The reset* methods mark stacks as pending and raise mbShouldUpdate, so
 * the next generateCardList call does work instead of returning the cached list. Each add* helper
 * either returns a CardStack or null; addStack inserts or replaces by type, and removeStack drops
 * that type.
 */
package com.caldanix.fieldservice.ui.nowcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;

import com.nordavo.cardsui.objects.Card;
import com.nordavo.cardsui.objects.CardStack;
import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.internal.ministry.Address;
import com.caldanix.fieldservice.internal.ministry.MinistryManager;
import com.caldanix.fieldservice.internal.ministry.Person;
import com.caldanix.fieldservice.internal.ministry.Street;
import com.caldanix.fieldservice.internal.ministry.Territory;
import com.caldanix.fieldservice.internal.ministry.Visit;
import com.caldanix.fieldservice.internal.ministry.VisitInfo;
import com.caldanix.fieldservice.internal.report.MinistryPlannerManager;
import com.caldanix.fieldservice.internal.report.MonthReport;
import com.caldanix.fieldservice.internal.report.SchoolInfoItem;
import com.caldanix.fieldservice.internal.report.ServiceReportManager;
import com.caldanix.fieldservice.internal.report.ServiceSession;
import com.caldanix.fieldservice.internal.report.Time;
import com.caldanix.fieldservice.internal.report.YearReport;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.PerfToSD;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * All state is static, so every caller shares one card list. Calls are expected to be serialised,
 * because nothing here guards the fields against concurrent access.
 */
public class NowCardListCreator {

    /**
     * Pairs a stack with its type flag. addStack and removeStack use the flag to find the entry,
     * and removeNotToBeDisplayed tests it against the caller's show mask. Flags are single bits
     * such as 1, 0x10 or 0x8000.
     */
    public static class CardStackInfo {
        public final int stackType;
        public final CardStack stack;

        CardStackInfo(CardStack cs, int nType){
            this.stack=cs;
            this.stackType = nType;
        }
    }

    /**
     * Null means the list has never been built, or was discarded by resetCards. generateCardList
     * then creates an empty list and fills it.
     */
    private static List<CardStackInfo> mCardList = null;
    /**
     * Bitmask of stack types waiting to be rebuilt. The start value -1 has every bit set, so on
     * the first build every shown, conditional stack counts as pending. addStack clears a type's
     * bit once that stack is placed.
     */
    private static int mCardsToUpdate=-1;
    /**
     * Set by every reset* method and cleared only at the end of generateCardList. While false, and
     * the day has not changed, generateCardList returns the cached list unchanged.
     */
    private static boolean mbShouldUpdate = true;

    private static boolean mbLightTheme = true;
    /**
     * Timestamps of the last refresh for time-driven stacks. generateCardList compares them with
     * the current time to mark stacks as pending again after a day change, or after a number of
     * hours.
     */
    private static Date mLastPlanningDate = null;
    private static Date mLastScheduleDate = null;
    private static Date mLastBehindGoalDate = null;
    private static Date mLastOldVisitDate = null;
    private static Date mLastVisitAboutNowDate = null;

    /**
     * Sample stacks built once by generateExampleCards and then reused; they are kept apart from
     * mCardList.
     */
    private static List<CardStackInfo> mExampleCardList = null;

    /**
     * Applies the flag to every card in both the live and the example lists. Either list may still
     * be null, and is then skipped.
     */
    public static void setClickable(boolean b) {
        if (mCardList != null) {
            for (CardStackInfo csi : mCardList) {
                for (Card c : csi.stack.getCards()) {
                    c.setIsClickable(b);
                }
            }
        }

        if (mExampleCardList != null) {
            for (CardStackInfo csi : mExampleCardList) {
                for (Card c : csi.stack.getCards()) {
                    c.setIsClickable(b);
                }
            }
        }
    }

    public static boolean shouldUpdate(){
        return mbShouldUpdate;
    }

    /**
     * Stores the theme so that stacks added later get it through addStack, and restyles stacks
     * that already exist in both lists.
     */
    public static void setTheme(boolean bLightTheme){
        mbLightTheme = bLightTheme;
        if (mCardList!=null) {
            for(CardStackInfo csi : mCardList){
                csi.stack.setTheme(mbLightTheme);
            }
        }

        if (mExampleCardList!=null) {
            for(CardStackInfo csi : mExampleCardList){
                csi.stack.setTheme(mbLightTheme);
            }
        }
    }

    /**
     * Dropping the list and setting every bit in mCardsToUpdate makes the next generateCardList
     * rebuild all shown stacks from scratch, just like the first call.
     */
    public static void resetCards(){
        mCardList = null;
        mCardsToUpdate = -1;
        mbShouldUpdate = true;
    }

    /**
     * Marks the same four bits that generateCardList sets on a day change. Those bits drive both
     * the behind-goal stack (type 1) and the ahead-of-goal stack (type 0x1000).
     */
    public static void resetTimeBehind(){
        mCardsToUpdate |= 1;
        mCardsToUpdate |= 0x2000;
        mCardsToUpdate |= 0x4000;
        mCardsToUpdate |= 0x1000;
        mbShouldUpdate = true;
    }

    public static void resetTimePlanned(){
        mCardsToUpdate |= 2;
        mbShouldUpdate = true;
    }

    public static void resetMonthReport(){
        mCardsToUpdate |= 4;
        mbShouldUpdate = true;
    }

    public static void resetOldVisits(){
        mCardsToUpdate |= 8;
        mbShouldUpdate = true;
    }

    public static void resetLatestTerritory(){
        mCardsToUpdate |= 0x10;
        mbShouldUpdate = true;
    }

    public static void resetPinnedVisits(){
        mCardsToUpdate |= 0x20;
        mbShouldUpdate = true;
    }

    public static void resetScheduledVisits(){
        mCardsToUpdate |= 0x40;
        mbShouldUpdate = true;
    }

    public static void resetVisitsAboutNow(){
        mCardsToUpdate |= 0x200;
        mbShouldUpdate = true;
    }

    public static void resetMinistryStatistics(){
        mCardsToUpdate |= 0x80;
        mbShouldUpdate = true;
    }

    public static void resetMinistryTips(){
        mCardsToUpdate |= 0x100;
        mbShouldUpdate = true;
    }

    public static void resetEnableBackup(){
        mCardsToUpdate |= 0x8000;
        mbShouldUpdate = true;
    }

    /**
     * Replaces an existing stack of the same type in place, keeping its position. Otherwise
     * bForceAtFront inserts at index 0. Without it the stack is appended, but only if the list
     * holds fewer than 5 entries or bAtFront is true, so bAtFront lifts the limit without moving
     * the stack forward. Example: with 5 stacks present and bAtFront false, the new stack is
     * dropped. The type's pending bit is cleared in every case, including when the stack was
     * dropped.
     */
    private static void addStack(CardStack cs, int nType, boolean bAtFront, boolean bForceAtFront){
        cs.setTheme(mbLightTheme);

        boolean bFound = false;
        int i=0;
        for(CardStackInfo csi : mCardList){
            if (csi.stackType==nType){
                bFound = true;
                mCardList.set(i,new CardStackInfo(cs,nType));
                break;
            }
            i++;
        }
        if (!bFound && bForceAtFront){
            mCardList.add(0,new CardStackInfo(cs,nType));
        } else if (!bFound && (mCardList.size() < 5 || bAtFront)){
            mCardList.add(new CardStackInfo(cs,nType));
        }

        // Clearing the bit stops the stack being rebuilt on the next call until a reset* method or
        // a timer sets it again.
        mCardsToUpdate &= ~nType;
    }

    /**
     * Removes at most the first entry of the given type. The loop breaks right after remove, so
     * the list is not modified while the for-each iterator is still in use. The pending bit is
     * left unchanged.
     */
    private static void removeStack(int nType){
        int i=0;
        for(CardStackInfo csi : mCardList){
            if (csi.stackType==nType){
                mCardList.remove(i);
                break;
            }
            i++;
        }
    }

    /**
     * Walks backwards so that removing index i does not shift the entries still to be visited. A
     * stack survives if any of its type bits is set in nShowStackType.
     */
    private static void removeNotToBeDisplayed(int nShowStackType){
        for(int i=mCardList.size()-1; i>=0; i--){
            if ((mCardList.get(i).stackType & nShowStackType) == 0){
                mCardList.remove(i);
            }
        }
    }

    /**
     * Compares day-of-year and year, so two times on the same calendar day in the default time
     * zone count as today. Example: 23:59 and 00:01 of the next day differ in day-of-year, so the
     * result is true.
     */
    private static boolean isNotToday(Date d) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(d);
        cal2.setTime(new Date());

        return (cal1.get(Calendar.DAY_OF_YEAR)!=cal2.get(Calendar.DAY_OF_YEAR) ||
            cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR));
    }

    /**
     * Built only on the first call; later calls return the same list, whatever context they pass.
     * The type flags (2048, 1, 64, 16) let the example stacks be handled by the same type-based
     * code as live stacks.
     */
    public static List<CardStackInfo> generateExampleCards(Context ctx) {
        if (mExampleCardList == null) {
            mExampleCardList = new ArrayList<>();
            CardStack swipeStack = new CardStack();
            SwipeMenuCard smc = new SwipeMenuCard();
            swipeStack.add(smc);
            swipeStack.setTitle(ctx.getString(R.string.strSwipeBig));
            mExampleCardList.add(new CardStackInfo(swipeStack, 2048));

            CardStack cs = new CardStack();
            ReportGoalCard rgc = new ReportGoalCard(ctx.getString(R.string.cardExampleTitle),
                    String.format(ctx.getString(R.string.descMonthReportGoal), "42"),
                    "2 " + ctx.getString(R.string.strHoursSmall),false
            );
            cs.add(rgc);
            mExampleCardList.add(new CardStackInfo(cs, 1));

            CardStack csVisits = new CardStack();
            ExampleAppointmentPersonCard eapc = new ExampleAppointmentPersonCard();
            csVisits.add(eapc);
            csVisits.setTitle(ctx.getString(R.string.lblScheduledVisits));
            mExampleCardList.add(new CardStackInfo(csVisits, 64));

            CardStack csTerri = new CardStack();
            ExampleTerritoryCard etc = new ExampleTerritoryCard();
            csTerri.add(etc);
            mExampleCardList.add(new CardStackInfo(csTerri, 16));
        }

        return mExampleCardList;
    }

    /**
     * Returns the cached list when it exists, the day has not rolled over since
     * mLastBehindGoalDate, and no reset is pending. Otherwise it rebuilds every stack that is
     * shown and pending, and returns the same list object, mutated in place. Callers holding an
     * earlier reference therefore see the changes.
     */
    public static List<CardStackInfo> generateCardList(Context ctx, int nShowCardType, final UpdateCardsInterface uci){
        // True on the first run and on the first call of a new day. It forces a rebuild even when
        // mbShouldUpdate is false, so that date-driven cards stay current.
        boolean bUpdateAllValues = (mLastBehindGoalDate == null || isNotToday(mLastBehindGoalDate));

        if (mCardList == null){
            mCardList = new ArrayList<>();
        } else if (!bUpdateAllValues && !shouldUpdate()){
            return mCardList;
        }
        Realm realm = Realm.getDefaultInstance();
        PerfToSD.start();

        // Filtering runs before any stack is added, so stacks added later in this call are not
        // checked against the mask here. The congratulations and hour-requirement stacks below are
        // added whatever the mask.
        removeNotToBeDisplayed(nShowCardType);

        Date dateNow = new Date();
        // Evaluated on every rebuild with no pending-bit check. A result is forced to the front; a
        // null result removes any earlier congratulations stack.
        CardStack csCongrats = addCongratulationsCard(realm, ctx);
        if (csCongrats != null) {
            addStack(csCongrats, 1024, true, true);
        } else {
            removeStack(1024);
        }

        // Only stacks that are both requested by the caller and marked pending are rebuilt; other
        // existing stacks are kept as they are.
        if ((nShowCardType & 0x8000) != 0 &&
                (mCardsToUpdate & 0x8000) != 0) {
            CardStack csEnableBackup = addBackupCard(realm, ctx, uci);
            if (csEnableBackup != null){
                addStack(csEnableBackup, 0x8000, true, true);
            } else {
                removeStack(0x8000);
            }
        }

        // On the first run, or the first run of a new day, the time-against-goal bits are marked
        // pending, so that the pro-rated targets move with the date.
        if (mLastBehindGoalDate == null) {
            mLastBehindGoalDate = new Date();
            mCardsToUpdate |= 1;
            mCardsToUpdate |= 0x4000;
            mCardsToUpdate |= 0x1000;
            mCardsToUpdate |= 0x2000;
        } else if (isNotToday(mLastBehindGoalDate)) {
            mLastBehindGoalDate = new Date();
            mCardsToUpdate |= 1;
            mCardsToUpdate |= 0x4000;
            mCardsToUpdate |= 0x1000;
            mCardsToUpdate |= 0x2000;
        }

        // ------- Ministry hours left to do this month
        if ((nShowCardType & 1) != 0 &&
                (mCardsToUpdate & 1) != 0 ||
            (nShowCardType & 0x2000) != 0 &&
                (mCardsToUpdate & 0x2000) != 0) {
            // The enclosing condition parses as (shown 1 and pending 1) or (shown 0x2000 and
            // pending 0x2000), because && binds tighter than ||. The result is stored under type
            // 1, so addStack clears bit 1 only.
            MonthReport mr = ServiceReportManager.getInstance(realm).getServiceYear(realm, dateNow).getMonthReport(dateNow);
            CardStack csHoursLeftThisMonth = addMonthGoalCard(ctx, mr, realm);
            if (csHoursLeftThisMonth != null){
                addStack(csHoursLeftThisMonth, 1, true, false);
            } else {
                removeStack(1);
            }
        }

        if ((nShowCardType & 0x1000) != 0 &&
                (mCardsToUpdate & 0x1000) != 0 ||
                (nShowCardType & 0x4000) != 0 &&
                        (mCardsToUpdate & 0x4000) != 0) {
            // Uses the same current-month report as the goal card. This and the block above yield
            // complementary results, because one card needs the pro-rated goal to be unmet and the
            // other needs it to be met.
            MonthReport mr = ServiceReportManager.getInstance(realm).getServiceYear(realm, dateNow).getMonthReport(dateNow);
            CardStack csAheadOfGoal = addTimeAhedOfGoalCard(ctx, mr, realm);
            if (csAheadOfGoal != null){
                addStack(csAheadOfGoal, 0x1000, true, false);
            } else {
                removeStack(0x1000);
            }
        }

        // ------- Persons to take today
        PersonsArray pa = null;
        // The first run stamps the date and marks the scheduled stack pending. On a later day the
        // bit is set again, and the stamp is refreshed only when the stack is actually rebuilt
        // below.
        if (mLastScheduleDate == null){
            mLastScheduleDate = new Date();
            mCardsToUpdate |= 0x40;
        } else if (isNotToday(mLastScheduleDate)) {
            mCardsToUpdate |= 0x40;
        }
        if ((nShowCardType & 0x40) != 0 &&
                (mCardsToUpdate & 0x40) != 0) {

            // PersonsArray scans all persons and territories once. It is created lazily and shared
            // by the scheduled, pinned, old-visit, at-home and statistics stacks, so one rebuild
            // pays for the scan at most once.
            pa = new PersonsArray(realm);

            mLastScheduleDate = new Date();
            CardStack cs = addPersonsToTakeToday(pa);
            if (cs!=null){
                cs.setTitle(ctx.getString(R.string.lblScheduledVisits));
                addStack(cs, 0x40, true, false);
            } else {
                removeStack(0x40);
            }
        }

        if ((nShowCardType & 0x20) != 0 &&
                (mCardsToUpdate & 0x20) != 0) {
            // Reuses the scan from the scheduled block if that block ran in this call.
            if (pa == null) {
                pa = new PersonsArray(realm);
            }
            CardStack cs = addPinnedPersons(pa);
            if (cs != null){
                cs.setTitle(ctx.getString(R.string.strPinnedVisits));
                addStack(cs, 0x20, true, false);
            } else {
                removeStack(0x20);
            }
        }

        // Elapsed hours use integer division, so the result exceeds 4 only after at least 5 whole
        // hours. Example: 4 h 59 min gives 4, which does not trigger a refresh.
        if (mLastOldVisitDate == null){
            mLastOldVisitDate = new Date();
            mCardsToUpdate |= 8;
        } else if ((dateNow.getTime()-mLastOldVisitDate.getTime())/ (60 * 60 * 1000) > 4) {
            mCardsToUpdate |= 8;
        }
        if ((nShowCardType & 8) != 0 &&
                (mCardsToUpdate & 8) != 0) {

            if (pa ==null){
                pa = new PersonsArray(realm);
            }

            // Restamped when the stack is rebuilt, so a reset-triggered rebuild also restarts the
            // hour window.
            mLastOldVisitDate = new Date();
            CardStack cs = addOldVisits(pa);
            if (cs!=null){
                cs.setTitle(ctx.getString(R.string.lblThreeOldVisits));
                addStack(cs, 8, false, false);
            } else {
                removeStack(8);
            }
        }

        if (mLastVisitAboutNowDate == null){
            mLastVisitAboutNowDate = new Date();
            mCardsToUpdate |= 0x200;
        } else if ((dateNow.getTime()-mLastVisitAboutNowDate.getTime())/ (60 * 60 * 1000) > 2) {
            mCardsToUpdate |= 0x200;
        }
        if ((nShowCardType & 0x200) != 0 &&
                (mCardsToUpdate & 0x200) != 0) {

            if (pa ==null){
                pa = new PersonsArray(realm);
            }

            mLastVisitAboutNowDate = new Date();
            CardStack cs = addVisitsAboutNow(pa);
            if (cs!=null){
                cs.setTitle(ctx.getString(R.string.strHomeAtThisTime));
                addStack(cs, 0x200, false, false);
            } else {
                removeStack(0x200);
            }
        }

        // ------- Hours planned
        if (mLastPlanningDate == null){
            // Only the first run stamps this date; later runs set bit 2 whenever the stored day
            // differs from today.
            mLastPlanningDate = new Date();
            mCardsToUpdate |= 2;
        } else if (isNotToday(mLastPlanningDate)) {
            mCardsToUpdate |= 2;
        }
        if ((nShowCardType & 2) != 0 &&
                (mCardsToUpdate & 2) != 0) {
            MonthReport mr = ServiceReportManager.getInstance(realm).getServiceYear(realm, dateNow).getMonthReport(dateNow);
            CardStack csMinistryHoursPlanned = addScheduledTimeCard(realm, ctx, mr);
            if (csMinistryHoursPlanned != null){
                addStack(csMinistryHoursPlanned, 2, false, false);
            } else {
                removeStack(2);
            }
        }

        if ((nShowCardType & 0x10) != 0 &&
                (mCardsToUpdate & 0x10) != 0) {
            // Picks the territory with the latest update time; see addLastTerritory for how null
            // times are treated.
            CardStack csLatestTerritory = addLastTerritory(realm);
            if (csLatestTerritory != null) {
                addStack(csLatestTerritory, 0x10, false, false);
            } else {
                removeStack(0x10);
            }
        }

        // Unlike the other blocks, this one has no pending-bit test, so the statistics stack is
        // rebuilt on every non-cached call while it is shown.
        if ((nShowCardType & 0x80) != 0) {
            CardStack csMinistryStatistics = null;
            if (pa == null) {
                pa = new PersonsArray(realm);
            }
            csMinistryStatistics = addMinistryStatistics(realm, ctx, pa);
            if (csMinistryStatistics != null){
                addStack(csMinistryStatistics, 0x80, false, false);
            } else {
                removeStack(0x80);
            }
        }

        if ((nShowCardType & 4)!= 0 &&
                (mCardsToUpdate & 4)!= 0){
            CardStack csMonthReport = addMonthReport(realm, ctx);
            if (csMonthReport != null){
                addStack(csMonthReport, 4, false, false);
            } else {
                removeStack(4);
            }
        }

        if ((nShowCardType & 0x100) != 0 &&
                (mCardsToUpdate & 0x100) != 0 ) {
            // addMinistryTips fills this holder to report whether its chosen tip should be forced
            // to the front. false is the starting value for when no tip is found.
            ServiceReportManager.BooleanResult fAtFront = new ServiceReportManager.BooleanResult();
            fAtFront.setResult(false);
            CardStack csTips = addMinistryTips(realm, ctx, fAtFront, uci);
            if (csTips != null) {
                // bAtFront is true here, so a tip stack is appended even when 5 stacks already
                // exist; it goes to index 0 only if the tip asked for it.
                addStack(csTips, 0x100, true, fAtFront.getResult());
            } else {
                removeStack(0x100);
            }
        }

        // Checked on every rebuild; addHourRequirement itself keeps the card to a single showing
        // through a preference flag.
        CardStack csShowHourRequirement = addHourRequirement(realm, ctx);
        if (csShowHourRequirement != null){
            addStack(csShowHourRequirement, 0x20000, true, true);
        } else {
            removeStack(0x20000);
        }

        // Cleared only after all blocks have run. A reset* call made while this method runs is
        // therefore lost for mbShouldUpdate, although its pending bit stays set.
        mbShouldUpdate = false;

        PerfToSD.stop("Create cards");
        // The Realm from getDefaultInstance is closed before returning; the cards keep only ids or
        // plain values passed at construction.
        realm.close();

        return mCardList;
    }

    /**
     * Returns null when either manager is unavailable. Otherwise it decides from preferences and
     * stored data whether to prompt the user about backups.
     */
    private static CardStack addBackupCard(Realm realm, Context ctx, UpdateCardsInterface uci) {
        CardStack cs = null;

        if (MinistryManager.getInstance(realm) == null || ServiceReportManager.getInstance(realm)==null)
            return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences helpPrefs = ctx.getSharedPreferences("HelpDlgs", Context.MODE_PRIVATE);
        boolean bBackupThroughScheduler = prefs.getBoolean("ScheduleBackup", false);
        // An absent accountName preference means no account has been set up.
        boolean bNoAccountSetUp = prefs.getString("accountName", null)==null;
        boolean bNobackupPlease = helpPrefs.getBoolean("NoBackupPlease",false);

        // Data counts as present if at least one person exists or the current service year is not
        // empty. With no data the card is never shown.
        boolean bHasData = (MinistryManager.getInstance(realm).getPersons(realm).size() > 0 ||
                !ServiceReportManager.getInstance(realm).getServiceYear(realm, new Date()).isYearEmpty());

        boolean bNoSchedulerButAccount = bBackupThroughScheduler && bNoAccountSetUp;
        boolean bAutoSyncEnableDlgPlease = prefs.getString("syncMode", "").equals("auto") && bNoAccountSetUp;

        // The card shows when data exists and either (a) the user has not opted out and scheduled
        // backup is not already running with an account, or (b) the scheduler is on but has no
        // account, or (c) auto sync is on but has no account. Example: scheduler on with an
        // account set up and no opt-out makes (a), (b) and (c) all false, so there is no card.
        boolean bShouldAdd = bHasData && ( (!bNobackupPlease && !(bBackupThroughScheduler && !bNoAccountSetUp)) || bNoSchedulerButAccount || bAutoSyncEnableDlgPlease);
        if (bShouldAdd){
            cs = new CardStack();
            cs.add(new EnableBackupsCard(uci, bAutoSyncEnableDlgPlease));
        }

        return cs;
    }

    /**
     * Decides whether to show one congratulations card: for a pioneer who has met the yearly
     * requirement so far, for an auxiliary who has met the month's hours, or otherwise for a month
     * goal reached in one report item. The last-shown day and year are kept in the "CongratPref"
     * preferences.
     */
    private static CardStack addCongratulationsCard(Realm realm, Context ctx){
        final int CONGRAT_PIONEER = 0;
        final int CONGRAT_AUXILIARY = 1;

        boolean bPioneerNow = false;
        boolean bAuxNow = false;

        Date now = new Date();
        ServiceReportManager srm = ServiceReportManager.getInstance(realm);

        if (srm.getServiceYear(realm, now).isPioneer()){
            // Calendar.MONTH is zero-based, so +1 gives the 1-12 month number that
            // month2ServiceMonth expects.
            int nServiceMonthNow = ServiceReportManager.month2ServiceMonth(Calendar.getInstance().get(Calendar.MONTH)+1);

            YearReport yr = srm.getServiceYear(realm, now);
            int nServiceMonthPioneerStart = ServiceReportManager.month2ServiceMonth(yr.firstPioneerMonth());
            // For one specific service year the counted start is raised to service month 7 at the
            // earliest, which shortens the required span.
            if (yr.getYear() == 2023){
                nServiceMonthPioneerStart = Math.max(nServiceMonthPioneerStart, 7);
            }
            // Requirement is 50 hours per service month from the start month through month 12.
            // Example: a start in service month 1 gives 12 × 50 = 600; a start in month 7 gives 6
            // × 50 = 300.
            int nHoursRequired = (12 - nServiceMonthPioneerStart+1)*50;

            int nServiceMonthTemp = nServiceMonthPioneerStart;
            double nSumHours = 0.0;
            int nSumBibleCourses = 0;

            // Adds up months from the pioneer start through the current service month inclusive.
            while(nServiceMonthTemp<=nServiceMonthNow){
                MonthReport mr = yr.getMonthReport(ServiceReportManager.serviceMonth2Month(nServiceMonthTemp));
                // When a month has RBC time and fewer than 50 regular hours, hours plus RBC count,
                // capped at 50. Otherwise only the regular hours count. Example: 30 h + 25 h RBC
                // gives min(55, 50) = 50; 55 h + 10 h RBC gives 55.
                nSumHours += (mr.getMonthReport().getRbcHours().getTime()>0 && mr.getMonthReport().getHours().getHours()<50) ?
                    Math.min(mr.getMonthReport().getHours().toDouble()+mr.getMonthReport().getRbcHours().toDouble(), 50.0) : mr.getMonthReport().getHours().toDouble();
                List<SchoolInfoItem> si = mr.getSchoolInfoItem();
                if (si!=null){
                    for(SchoolInfoItem item : si){
                        nSumBibleCourses += item.realmGet$miHours();
                    }
                }
                nServiceMonthTemp++;
            }

            // Subtracts the accumulated school hours and the credited hours from the requirement.
            // A result at or below zero means the requirement has been met so far.
            double nMonthLeft = (nHoursRequired-nSumBibleCourses-nSumHours);
            if (nMonthLeft<=0.0){
                bPioneerNow = true;
            }
        } else if (srm.getServiceYear(realm, now).getMonthReport(now).isAuxiliry()){
            // Auxiliary case: compares this month's reported hours with the auxiliary variant that
            // is flagged for the month.
            double dMonthHours = srm.getServiceYear(realm, now).getMonth(now).getHours().toDouble();
            boolean f15 = srm.getServiceYear(realm, now).getMonthReport(now).isAuxiliry15();
            boolean f30 = srm.getServiceYear(realm, now).getMonthReport(now).isAuxiliry30();

            // Not rbc
            boolean bNew15Hours = (Calendar.getInstance().get(Calendar.YEAR)>2023 || (Calendar.getInstance().get(Calendar.YEAR)==2023 &&
                    Calendar.getInstance().get(Calendar.MONTH)>=Calendar.MARCH));
            // The thresholds depend on whether today is on or after a fixed cutoff month. From the
            // cutoff on, the two variants need 15 and 30 hours; before it, they need 30 and 50.
            if ((f15 && dMonthHours >=(bNew15Hours?15:30)) ||
                    (f30 && dMonthHours >= (bNew15Hours?30:50)) ) {
                bAuxNow = true;
            }
        }

        SharedPreferences congratPrefs = ctx.getSharedPreferences("CongratPref",Context.MODE_PRIVATE);
        boolean bAddedCongrat = false;

        // The density setting gates which report items can trigger a card below. With 0 only the
        // hours check applies; with any non-zero value placements, return visits and video
        // showings are also checked; with 2, books, brochures and magazines are checked as well.
        int nMonthReportDensity = congratPrefs.getInt("ReportDensity", 0);
        Calendar calNow = Calendar.getInstance();
        int nYearNow = calNow.get(Calendar.YEAR);
        int nMonthNow = calNow.get(Calendar.MONTH);
        int nDayNow = calNow.get(Calendar.DAY_OF_MONTH);
        // Both stored times default to 0 when missing, and are decoded into calendar fields for
        // comparison with today.
        calNow.setTimeInMillis(congratPrefs.getLong("LastShowDay", 0));
        int nYearStored = calNow.get(Calendar.YEAR);
        int nMonthStored = calNow.get(Calendar.MONTH);
        int nDayStored = calNow.get(Calendar.DAY_OF_MONTH);
        calNow.setTimeInMillis(congratPrefs.getLong("PioneerCongratDay",0));
        int nPioneerCongratYear = calNow.get(Calendar.YEAR);

        CardStack cs = null;
        if (bAuxNow || bPioneerNow) {
            // If a congratulations card was already shown today it is shown again on every rebuild
            // that day, so it stays visible until the date changes.
            if (nYearNow==nYearStored && nMonthNow==nMonthStored && nDayNow==nDayStored) {
                // Show one time per day
                cs = new CardStack();
                cs.add(new CongratulationsCard(bPioneerNow?CONGRAT_PIONEER:CONGRAT_AUXILIARY, srm.getServiceYear(realm,now).getMonth(now)));
                bAddedCongrat = true;
            } else if (bPioneerNow && nPioneerCongratYear!=nYearNow) {
                // A pioneer congratulation is recorded by year in "PioneerCongratDay", so it is
                // first shown at most once per calendar year.
                cs = new CardStack();
                cs.add(new CongratulationsCard(CONGRAT_PIONEER, srm.getServiceYear(realm, now).getMonth(now)));
                bAddedCongrat = true;
                congratPrefs.edit().putLong("PioneerCongratDay", now.getTime()).commit();
            } else if (bAuxNow && !(nYearStored == nYearNow && nMonthStored == nMonthNow)) {
                // An auxiliary congratulation is first shown at most once per calendar month,
                // judged by the last-shown day.
                cs = new CardStack();
                cs.add(new CongratulationsCard(CONGRAT_AUXILIARY, srm.getServiceYear(realm, now).getMonth(now)));
                bAddedCongrat = true;
            }
        } else if (nYearNow!=nYearStored || nMonthNow!=nMonthStored || nDayNow==nDayStored) {
            // Not already shown on an earlier day this month
            ServiceSession ss = srm.getServiceYear(realm, now).getMonthGoal(now, false);
            // ss holds this month's goals and ssMonth the month's actual totals. Each check
            // requires a positive goal that has been reached, and the first matching item in this
            // order wins.
            ServiceSession ssMonth = srm.getServiceYear(realm, now).getMonth(now);
            // The chain starts only when no card has been shown yet this month, or one was already
            // shown today. The int passed to CongratulationsCard tells it which item was reached.
            if (nMonthReportDensity !=0 &&
                    ss.getPlacements()>0 && ssMonth.getPlacements()>=ss.getPlacements()){
                cs = new CardStack();
                cs.add(new CongratulationsCard(8, ss));
                bAddedCongrat = true;
            } else if (nMonthReportDensity ==2 &&
                    ss.getBooks()>0 && ssMonth.getBooks()>=ss.getBooks()){
                cs = new CardStack();
                cs.add(new CongratulationsCard(2, ss));
                bAddedCongrat = true;
            } else if (nMonthReportDensity ==2 &&
                    ss.getBrochures()>0 && ssMonth.getBrochures()>=ss.getBrochures()){
                cs = new CardStack();
                cs.add(new CongratulationsCard(3, ss));
                bAddedCongrat = true;
            } else if (nMonthReportDensity ==2 &&
                    ss.getMagazines()>0 && ssMonth.getMagazines()>=ss.getMagazines()){
                cs = new CardStack();
                cs.add(new CongratulationsCard(4, ss));
                bAddedCongrat = true;
            } else if (nMonthReportDensity !=0 &&
                    ss.getRetVisits()>0 && ssMonth.getRetVisits()>=ss.getRetVisits()){
                cs = new CardStack();
                cs.add(new CongratulationsCard(5, ss));
                bAddedCongrat = true;
            } else if (nMonthReportDensity !=0 &&
                    ss.getVideoShowings()>0 && ssMonth.getVideoShowings()>=ss.getVideoShowings()){
                cs = new CardStack();
                cs.add(new CongratulationsCard(6, ss));
                bAddedCongrat = true;
            } else if (ss.getHours().toDouble()>0.0 && ssMonth.getHours().toDouble()>=ss.getHours().toDouble() &&
                    // Not for the fixed goals of pioneers, missionaries and circuit overseers
                    !(((ss.getHours().toDouble() == 50.0 && srm.getServiceYear(realm,now).isPioneer())) ||         // Aux/Permanent pion
                    (ss.getHours().toDouble() ==90.0 && srm.getServiceYear(realm,now).isSpecialPioneer90()) ||   // 90 hour SP
                    (ss.getHours().toDouble() ==100.0 && srm.getServiceYear(realm,now).isSpecialPioneer100()) || // 100 hour SP
                    (ss.getHours().toDouble() == 90.0 &&  srm.getServiceYear(realm,now).isMissionary90()) || // 90 hour Missionary
                    (ss.getHours().toDouble() == 100.0 && srm.getServiceYear(realm,now).isMissionary100()) || // 100 hour Missionary
                    (ss.getHours().toDouble() == 50.0 && srm.getServiceYear(realm,now).isCircuitOversser())) //50 hour circuit overseer
            ){
                // The hours goal counts only when it is not one of the fixed role goals listed in
                // the condition (50, 90 or 100 hours matched against the year's status).
                cs = new CardStack();
                cs.add(new CongratulationsCard(7, ss));
                bAddedCongrat = true;
            }
        }

        if (bAddedCongrat) {
            // The stamp is written on every showing, including same-day repeats, so the checks
            // above always compare with the latest showing.
            congratPrefs.edit().putLong("LastShowDay", now.getTime()).commit();
        }

        return cs;
    }

    /**
     * One appointment card per scheduled id, in the order left by PersonsArray's sort. Returns
     * null when no one is scheduled.
     */
    private static CardStack addPersonsToTakeToday(PersonsArray pa) {
        CardStack cs = null;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);

        for (Long id : pa.arrScheduledVisits) {
            if (cs == null) {
                cs = new CardStack();
            }

            cs.add(new AppointmentPersonCard(id));
        }

        return cs;
    }

    /**
     * One pinned card per id, in person-list order, or null when nothing is pinned.
     */
    private static CardStack addPinnedPersons(PersonsArray pa){
        CardStack cs = null;

        for (Long id : pa.arrPinnedVisits){
            if (cs == null){
                cs = new CardStack();
            }
            cs.add(new PinnedVisitsCard(id));
        }

        return cs;
    }

    /**
     * Keeps the first territory, then replaces it only when both update times are non-null and the
     * new one is later. A territory with a null time is therefore never chosen over the current
     * pick, and the current pick, if its time is null, is never replaced.
     */
    private static CardStack addLastTerritory(Realm realm) {
        CardStack cs = null;
        Territory tLastUpdated = null;

        for(Territory t : MinistryManager.getInstance(realm).getTerritories(realm)){
            if (tLastUpdated == null ||
                    (t.getLastUpdated()!=null && tLastUpdated.getLastUpdated()!=null &&
                    t.getLastUpdated().after(tLastUpdated.getLastUpdated())))
                tLastUpdated = t;
        }

        if (tLastUpdated!=null){
            cs = new CardStack();
            cs.add(new TerritoryCard(tLastUpdated));
        }

        return cs;
    }

    /**
     * Shown only when at least one person exists. The counts come from the PersonsArray scan, not
     * from a new query.
     */
    private static CardStack addMinistryStatistics(Realm realm, Context ctx, PersonsArray pa){
        CardStack cs = null;
        if (MinistryManager.getInstance(realm).getPersons(realm).size()>0){
            cs = new CardStack();
            MinistryStatisticsCard msc = new MinistryStatisticsCard(ctx.getString(R.string.lblMinistryStatistics),
                    pa.nPersons,
                    pa.nReturnVisits,
                    pa.nStudies,
                    pa.nMagRoutes,
                    pa.nFavourites
            );
            cs.add(msc);
        }

        return cs;
    }

    /**
     * One pass over the persons and territories produces the counters and id lists needed by
     * several stacks. Each list holds person ids, so cards can look the records up later.
     */
    private static class PersonsArray{
        int nReturnVisits=0;
        int nStudies=0;
        int nFavourites=0;
        int nMagRoutes=0;
        int nPersons=0;

        /**
         * Sized at half the person count as a starting capacity; the lists grow as needed.
         */
        final ArrayList<Long> arrScheduledVisits;
        final ArrayList<Long> arrPinnedVisits;
        final ArrayList<Long> arrOldVisits;
        final ArrayList<Long> arrPeopleAtHomeNow;

        /**
         * Used as a set of householder ids seen in visits of hidden territories; the value is
         * always true.
         */
        final HashMap<Long,Boolean> arrArchivedPersons;

        public PersonsArray(Realm realm){
            List<Person> persons = MinistryManager.getInstance(realm).getPersons(realm);
            arrScheduledVisits = new ArrayList<>(persons.size()/2);
            arrPinnedVisits = new ArrayList<>(persons.size()/2);
            arrOldVisits = new ArrayList<>(persons.size()/2);
            arrPeopleAtHomeNow = new ArrayList<>(persons.size()/2);
            arrArchivedPersons = new HashMap<>(persons.size()/2);

            // Householder id 0 means a visit with no linked person, so it is skipped.
            for(Territory territory : MinistryManager.getInstance(realm).getTerritories(realm)){
                if (territory.isHidden()) {
                    for (Street s : territory.getStreets()) {
                        for (Address a : s.getAddresses()) {
                            for (Visit v : a.getVisits()) {
                                if (v.getHouseHolder() != 0L) {
                                    arrArchivedPersons.put(v.getHouseHolder(), true);
                                }
                            }
                        }
                    }
                }
            }

            // cl is now, clEps is exactly one calendar month before now, and clTmp is reused as
            // scratch for each date compared.
            Calendar cl = Calendar.getInstance();
            Calendar clEps = Calendar.getInstance();
            clEps.add(Calendar.MONTH, -1);          // 1 month zone
            Calendar clTmp = Calendar.getInstance();
            int nDayNow = cl.get(Calendar.DAY_OF_YEAR);
            int nYearNow = cl.get(Calendar.YEAR);

            for(Person p : persons){
                // A person counts as archived if hidden, or if linked from any visit in a hidden
                // territory.
                boolean bForArchive = (arrArchivedPersons.containsKey(p.getId())||p.isHidden());
                // Counters cover interested, non-hidden persons only. One person can increase
                // several category counters at once.
                if (p.isInterested() && !p.isHidden()) {
                    boolean bToCount = false;
                    if (p.isReturnVisit()) {
                        nReturnVisits++;
                        bToCount = true;
                    }
                    if (p.isBibleStudy()) {
                        nStudies++;
                        bToCount = true;
                    }
                    if (p.isFavorite()) {
                        nFavourites++;
                        bToCount = true;
                    }
                    if (p.isMagazineRoute()) {
                        nMagRoutes++;
                        bToCount = true;
                    }

                    // nPersons counts each such person once: those in at least one category, and
                    // also uncategorised ones who are not archived.
                    if (bToCount || !bForArchive) {
                        nPersons++;
                    }
                }

                // Pinned ignores the interested flag and the archive state, and only excludes
                // hidden persons.
                if (p.isPinnedToFront() && !p.isHidden()){
                    arrPinnedVisits.add(p.getId());
                }

                // Check not for today
                if (!bForArchive && p.isInterested()) {          // not show for last visits
                    // The first info entry's visit date serves as the last contact. Persons
                    // without info fall back to their last update time.
                    if (p.getInfo()!=null && p.getInfo().size() > 0) {
                        clTmp.setTime(p.getInfo().get(0).getVisitDate());
                    } else {
                        clTmp.setTime(p.getLastUpdate());
                    }

                    // Old means the last contact lies more than one month before now. Example:
                    // today is the 15th, and a last contact on the 10th of the previous month is
                    // older than the 15th, so the person is added.
                    if (clEps.after(clTmp) && p.isInterested() && !p.isHidden()) {
                        arrOldVisits.add(p.getId());
                    }

                    if (!p.isHidden()) {
                        if (p.getInfo().size() > 0) {
                            clTmp.setTime(p.getInfo().get(0).getVisitDate());
                            // Persons with an entry already dated today are skipped; the others
                            // are checked across all their info entries.
                            if (clTmp.get(Calendar.DAY_OF_YEAR) != nDayNow || clTmp.get(Calendar.YEAR) != nYearNow) {  // Not same day visits??!!
                                // Not today go on
                                for (VisitInfo visitInfo : p.getInfo()) {
                                    clTmp.setTime(visitInfo.getVisitDate());
                                    // Only entries without a visit type are matched. The first
                                    // match adds the person once and stops the scan of that
                                    // person's entries.
                                    if (!visitInfo.hasVisitType() && isAboutSameDateAndTime(clTmp, cl)) {
                                        arrPeopleAtHomeNow.add(p.getId());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Check visits
                if (p.getTimeForRV()!=null){
                    // Scheduled means a return-visit time falling on today's date while the first
                    // info entry is not from today. A person with no info is never scheduled.
                    clTmp.setTime(p.getTimeForRV());
                    if (clTmp.get(Calendar.DAY_OF_YEAR)==nDayNow && clTmp.get(Calendar.YEAR)==nYearNow) {
                        // Today
                        if (p.getInfo().size()>0) {
                            clTmp.setTime(p.getInfo().get(0).getVisitDate());
                            if (clTmp.get(Calendar.DAY_OF_YEAR)!=nDayNow || clTmp.get(Calendar.YEAR)!=nYearNow) {
                                // Not an entry today
                                arrScheduledVisits.add(p.getId());
                            }
                        }
                    }
                }
            }

            // Most recent last visit first
            Collections.sort(arrScheduledVisits, new Comparator<Long>() {
                // Every id in arrScheduledVisits was added only when its person had at least one
                // info entry, so get(0) has an element. Arguments are reversed, so the latest
                // first-entry date sorts first.
                @Override
                public int compare(Long lhs, Long rhs) {
                    Person pLhs = MinistryManager.getInstance(realm).getPerson(realm, lhs);
                    Person pRhs = MinistryManager.getInstance(realm).getPerson(realm, rhs);
                    return pRhs.getInfo().get(0).getVisitDate().compareTo(pLhs.getInfo().get(0).getVisitDate());
                }
            });
        }
    }

    /**
     * Matches a past visit to now by weekday and hour, ignoring minutes. A visit counts from 2
     * hours before the current hour up to 1 hour after it. Example: at 15h, visits at 13h, 14h,
     * 15h or 16h match; 12h or 17h do not.
     */
    private static boolean isAboutSameDateAndTime(Calendar clVisit, Calendar clNow){
        // Time matching (+-2 hours?) and day of week matching
        int nEps = 2;
        int nEpsHoursBack = 1;
        boolean ret = false;

        int nCurrentHour = clNow.get(Calendar.HOUR_OF_DAY);
        int nVisitHour = clVisit.get(Calendar.HOUR_OF_DAY);
        // Compares day-of-year only, so the same date in another year is also treated as today and
        // rejected.
        boolean fToday = (clVisit.get(Calendar.DAY_OF_YEAR)-clNow.get(Calendar.DAY_OF_YEAR)==0);

        if (!fToday && (clNow.get(Calendar.DAY_OF_WEEK)==clVisit.get(Calendar.DAY_OF_WEEK))) {        // Day matches
            if ((nCurrentHour-nVisitHour)<=nEps &&
                (nCurrentHour-nVisitHour)>=0){      //  2 hours ahead
                ret = true;
            } else if ((nVisitHour-nCurrentHour)<=nEpsHoursBack &&
                    (nVisitHour-nCurrentHour)>=0){
                ret = true;
            }
        }

        return ret;
    }

    /**
     * With more than 3 old visits, 3 distinct ones are drawn at random; otherwise all of them are
     * shown. Returns null when the list is empty.
     */
    private static CardStack addOldVisits(PersonsArray pa) {
        CardStack cs = null;
        if (pa.arrOldVisits.size() > 0){
            cs = new CardStack();
        }

        if (pa.arrOldVisits.size() > 3) {
            Random r = new Random();
            SparseBooleanArray arr = new SparseBooleanArray();
            int nPos = 0;
            // The sparse array serves as a set of used indices. Drawing repeats until three
            // distinct indices are found, which always ends because more than 3 exist.
            while(arr.size() < 3){
                nPos = r.nextInt(pa.arrOldVisits.size());
                if (arr.indexOfKey(nPos)<0){
                    arr.append(nPos, true);
                    cs.add(new OldVisitsCard(pa.arrOldVisits.get(nPos)));
                }
            }
        } else {
            for (Long id : pa.arrOldVisits) {
                cs.add(new OldVisitsCard(id));
            }
            return cs;
        }

        return cs;
    }

    /**
     * Same sampling as addOldVisits: up to 3 random distinct people expected home around now, or
     * all of them when there are 3 or fewer.
     */
    private static CardStack addVisitsAboutNow(PersonsArray pa){
        CardStack cs = null;
        if (pa.arrPeopleAtHomeNow.size() > 0){
            cs = new CardStack();
        }

        if (pa.arrPeopleAtHomeNow.size() > 3) {
            Random r = new Random();
            SparseBooleanArray arr = new SparseBooleanArray();
            int nPos = 0;

            while(arr.size() < 3){
                nPos = r.nextInt(pa.arrPeopleAtHomeNow.size());
                if (arr.indexOfKey(nPos)<0){
                    arr.append(nPos, true);
                    cs.add(new VisitsAboutNow(pa.arrPeopleAtHomeNow.get(nPos)));
                }
            }
        } else {
            for (Long id : pa.arrPeopleAtHomeNow) {
                cs.add(new VisitsAboutNow(id));
            }
        }

        return cs;
    }

    /**
     * Shows a planner card only when the planned time for today in the current service year is
     * positive. The input-mode and sync preferences are passed to the card for display.
     */
    private static CardStack addScheduledTimeCard(Realm realm, Context ctx, MonthReport mr){
        Date dateNow = new Date();
        CardStack cs = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean bHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");
        double dTime = MinistryPlannerManager.getInstance(realm).getTime(ServiceReportManager.date2ServiceYearInt(dateNow), dateNow).getTime();
        boolean bSync = prefs.getBoolean("syncReport", false);

        if (dTime > 0.0){
            cs = new CardStack();
            ScheduledTimeCard stc = new ScheduledTimeCard(ctx.getString(R.string.lblMinistryPlanner),
                    ctx.getString(R.string.cardScheduledToday),
                    ctx.getString(R.string.strHoursLeftToDo),
                    ctx.getString(R.string.strPlannedHoursVsReport),
                    dTime,
                    bHhmm,
                    bSync);
            cs.add(stc);
        }

        return cs;
    }

    /**
     * Produces the behind-schedule card. The month goal, including RBC and any custom items
     * flagged as time, is pro-rated to today and compared with the time reported so far. Returns
     * null when there is no goal or the target is already met.
     */
    private static CardStack addMonthGoalCard(Context ctx, MonthReport mr, Realm realm){
        CardStack cs = null;
        ServiceReportManager srm = ServiceReportManager.getInstance(realm);
        ServiceSession ss = mr.getMonthGoal();
        double dMinistryGoal = ss.getHours().toDouble();
        ServiceSession ssActual = mr.getMonthReport();
        // Goal RBC and time-flagged custom items are added to the hours goal. bUseRbc records
        // whether any of them exist, for the description text.
        double dRbc = ss.getRbcHours().toDouble();
        if (srm.isCustomItem1IsTime()){
            dRbc += ss.getCustom1Time().toDouble();
        }
        if (srm.isCustomItem2IsTime()){
            dRbc += ss.getCustom2Time().toDouble();
        }
        if (srm.isCustomItem3IsTime()){
            dRbc += ss.getCustom3Time().toDouble();
        }
        boolean bUseRbc = dRbc>0.0;
        dMinistryGoal+=dRbc;

        if (dMinistryGoal>0.0){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean bHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");

            // Day of month slash days in month
            int nDaysInMonth = 0;
            int nMonthNow = 0;
            Calendar cal = Calendar.getInstance();
            int nDaysInMonthNow = cal.get(Calendar.DAY_OF_MONTH);
            nMonthNow = cal.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based. Months 0, 2, 4, 6, 7, 9 and 11 have 31 days; February
            // uses the leap-year test; the rest have 30.
            switch(nMonthNow){
                case 0:         // January
                    nDaysInMonth = 31;
                    break;
                case 1:         // February
                    nDaysInMonth = DateUtils.isLeapYear(cal.get(Calendar.YEAR)) ? 29 : 28;
                    break;
                case 2:
                case 4:         // March, may
                case 9:         // October
                case 11:        // December
                case 6:         // July
                case 7:
                    nDaysInMonth = 31;
                    break;
                default:
                    nDaysInMonth = 30;
                    break;
            }

            // Pro-rated target up to and including today. Example: goal 50 h, a 30-day month and
            // day 12 gives 50 / 30 × 12 = 20 h.
            double dDaysLeftToDo = dMinistryGoal /nDaysInMonth * nDaysInMonthNow;
            ServiceSession ssValues = mr.getMonthReport();

            double dHoursReportedThisMonth = ssValues.getHours().toDouble();

            double dRbcThisMonth = ssValues.getRbcHours().toDouble();
            if (srm.isCustomItem1IsTime()){
                dRbcThisMonth += ssValues.getCustom1Time().toDouble();
            }
            if (srm.isCustomItem2IsTime()){
                dRbcThisMonth += ssValues.getCustom2Time().toDouble();
            }
            if (srm.isCustomItem3IsTime()){
                dRbcThisMonth += ssValues.getCustom3Time().toDouble();
            }

            // Shortfall against today's target. Example: a 20 h target with 15 h reported gives 5
            // h, which appears as the card value.
            double dHoursLeftThisMonth = dDaysLeftToDo -(dHoursReportedThisMonth+dRbcThisMonth);

            // Behind the goal pro-rated to today
            if ((dHoursReportedThisMonth+dRbcThisMonth) < dDaysLeftToDo){

                cs = new CardStack();
                StringBuilder sb = new StringBuilder();
                // The description opens with the full month goal. RBC or Bethel, and the names of
                // time-flagged custom items that have values, are appended after it, joined by " +
                // " and then ", ".
                sb.append(String.format(ctx.getString(R.string.descMonthReportGoal),
                        Time.timeToString(new Time(dMinistryGoal), bHhmm, bHhmm)));
                // Already showing auto bethel/RBC hours?
                if (bUseRbc || dRbcThisMonth>0) {
                    // Add rbc details
                    if (ssActual.getRbcMinutes() > 0) {
                        // Has previous rbc hours report this month
                        sb.append(" ");
                        if (mr.isBethelite()){ // Bethelite
                            sb.append(ctx.getString(R.string.ministryPlusBethel));
                        } else {
                            sb.append(ctx.getString(R.string.ministryPlusRBC));
                        }
                    }

                    boolean bAppend = false;
                    // Custom time items 1-3
                    if (srm.isCustomItem1IsTime() & ssActual.getCustom1()>0){
                        sb.append(" + ");
                        sb.append(srm.getCustom1());
                        bAppend = true;
                    }
                    if (srm.isCustomItem2IsTime() & ssActual.getCustom2()>0){
                        if (bAppend) {
                            sb.append(", ");
                        } else {
                            sb.append(" + ");
                        }
                        sb.append(srm.getCustom2());
                        bAppend = true;
                    }
                    if (srm.isCustomItem3IsTime() & ssActual.getCustom3()>0){
                        if (bAppend){
                            sb.append(", ");
                        } else {
                            sb.append(" + ");
                        }
                        sb.append(srm.getCustom3());
                    }
                }
                ReportGoalCard rgc = new ReportGoalCard(ctx.getString(R.string.lblMonthReportGoal),
                        sb.toString(),
                        Time.timeToString(new Time(dHoursLeftThisMonth), bHhmm, bHhmm)+"h",
                        false
                );

                cs.add(rgc);
            }
        }

        return cs;
    }

    /**
     * Counterpart of addMonthGoalCard, using the same goal sum and pro-rating. A card is produced
     * only when reported time is at or above today's target. Exactly one of the two helpers yields
     * a stack for a positive goal.
     */
    private static CardStack addTimeAhedOfGoalCard(Context ctx, MonthReport mr, Realm realm){
        CardStack cs = null;
        ServiceReportManager srm = ServiceReportManager.getInstance(realm);
        double dMinistryGoal = mr.getMonthGoal().getHours().toDouble();

        double dRbc = mr.getMonthGoal().getRbcHours().toDouble();
        if (srm.isCustomItem1IsTime()){
            dRbc += mr.getMonthGoal().getCustom1Time().toDouble();
        }
        if (srm.isCustomItem2IsTime()){
            dRbc += mr.getMonthGoal().getCustom2Time().toDouble();
        }
        if (srm.isCustomItem3IsTime()){
            dRbc += mr.getMonthGoal().getCustom3Time().toDouble();
        }
        boolean bUseRbc = dRbc>0.0;
        dMinistryGoal+=dRbc;

        if (dMinistryGoal>0.0){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean bHhmm = prefs.getString("inputMode", "hhmm").equals("hhmm");

            // Day of month slash days in month
            int nDaysInMonth = 0;
            int nMonthNow = 0;
            Calendar cal = Calendar.getInstance();
            int nDaysInMonthNow = cal.get(Calendar.DAY_OF_MONTH);
            nMonthNow = cal.get(Calendar.MONTH);
            switch(nMonthNow){
                case 0:         // January
                    nDaysInMonth = 31;
                    break;
                case 1:         // February
                    nDaysInMonth = DateUtils.isLeapYear(cal.get(Calendar.YEAR)) ? 29 : 28;
                    break;
                case 2:
                case 4:         // March, may
                case 9:         // October
                case 11:        // December
                case 6:         // July
                case 7:
                    nDaysInMonth = 31;
                    break;
                default:
                    nDaysInMonth = 30;
                    break;
            }

            double dDaysLeftToDo = dMinistryGoal /nDaysInMonth * nDaysInMonthNow;
            ServiceSession mrValues = mr.getMonthReport();

            double dHoursThisMonth = mrValues.getHours().toDouble();

            double dRbcThisMonth = mrValues.getRbcHours().toDouble();
            if (srm.isCustomItem1IsTime()){
                dRbcThisMonth += mrValues.getCustom1Time().toDouble();
            }
            if (srm.isCustomItem2IsTime()){
                dRbcThisMonth += mrValues.getCustom2Time().toDouble();
            }
            if (srm.isCustomItem3IsTime()){
                dRbcThisMonth += mrValues.getCustom3Time().toDouble();
            }

            // Surplus over today's target. Example: a 20 h target with 22 h reported gives +2 h;
            // exactly on target gives 0, which still counts as ahead.
            double dHoursAboveGoalThisMonth = (dHoursThisMonth+dRbcThisMonth) - dDaysLeftToDo;

            // At or ahead of the goal pro-rated to today
            if (dHoursAboveGoalThisMonth>=0){
                cs = new CardStack();
                StringBuilder sb = new StringBuilder();
                sb.append(ctx.getString(R.string.strAheadOfTime));
                // Already showing auto bethel/rbc hours?
                if (bUseRbc || dRbcThisMonth>0) {
                    // Add rbc details
                    if (mrValues.getRbcMinutes() > 0) {
                        // Has previous rbc hours report this month
                        sb.append(" ");
                        if (mr.isBethelite()){ // Bethelite
                            sb.append(ctx.getString(R.string.ministryPlusBethel));
                        } else {
                            sb.append(ctx.getString(R.string.ministryPlusRBC));
                        }
                    }

                    boolean bAppend = false;
                    // Custom time items 1-3
                    if (srm.isCustomItem1IsTime() & mrValues.getCustom1()>0){
                        sb.append(" + ");
                        sb.append(srm.getCustom1());
                        bAppend = true;
                    }
                    if (srm.isCustomItem2IsTime() & mrValues.getCustom2()>0){
                        if (bAppend) {
                            sb.append(", ");
                        } else {
                            sb.append(" + ");
                        }
                        sb.append(srm.getCustom2());
                        bAppend = true;
                    }
                    if (srm.isCustomItem3IsTime() & mrValues.getCustom3()>0){
                        if (bAppend){
                            sb.append(", ");
                        } else {
                            sb.append(" + ");
                        }
                        sb.append(srm.getCustom3());
                    }
                }
                ReportGoalCard rgc = new ReportGoalCard(ctx.getString(R.string.lblMonthReportGoal),
                        sb.toString(),
                        "+"+Time.timeToString(new Time(dHoursAboveGoalThisMonth), bHhmm, bHhmm)+"h",
                        true
                );

                cs.add(rgc);
            }
        }

        return cs;
    }

    /**
     * Shows a report card when the current month has data. When it has none, the card is still
     * shown if the previous month has data, built from the same current-month arguments.
     */
    private static CardStack addMonthReport(Realm realm, Context ctx){
        Date dateNow = new Date();
        MonthReport mr = ServiceReportManager.getInstance(realm).getServiceYear(realm, dateNow).getMonthReport(dateNow);
        ServiceSession ss = mr.getMonthReport();
        CardStack csMonthReport = null;

        if (!ss.isSessionEmpty()){
            csMonthReport = new CardStack();
            MonthReportCard mrc = new MonthReportCard(
                    ctx.getString(R.string.strMonthReport),
                    ss,
                    mr.isBethelite()
            );
            csMonthReport.add(mrc);
        } else {
            Calendar clLastMonth = Calendar.getInstance();
            clLastMonth.setTime(dateNow);
            // Calendar arithmetic rolls over the year boundary, so January looks back at December
            // of the previous year.
            clLastMonth.add(Calendar.MONTH, -1);
            Date lastMonth = clLastMonth.getTime();


            if (!ServiceReportManager.getInstance(realm).getServiceYear(realm, lastMonth).getMonth(lastMonth).isSessionEmpty()) {
                csMonthReport = new CardStack();
                MonthReportCard mrc = new MonthReportCard(
                        ctx.getString(R.string.strMonthReport),
                        ss,
                        mr.isBethelite()
                );
                csMonthReport.add(mrc);
            }
        }
        return csMonthReport;
    }

    /**
     * Limited to one fixed month. After that it is shown once to pioneers, missionaries or special
     * pioneers, through a preference flag that defaults to true.
     */
    private static CardStack addHourRequirement(Realm realm, Context ctx) {
        CardStack csHourRequirement = null;
        // Only shown during March 2023
        Calendar calNow = Calendar.getInstance();
        if (calNow.get(Calendar.YEAR) != 2023 || calNow.get(Calendar.MONTH) != 2) {
            return csHourRequirement;
        }

        Date dateNow = new Date();
        Boolean bPioneer = ServiceReportManager.getInstance(realm).getServiceYear(realm, dateNow).isPioneer();
        Boolean bMissionary = ServiceReportManager.getInstance(realm).getServiceYear(realm, dateNow).isMissionary();
        Boolean bSpecialPio = ServiceReportManager.getInstance(realm).getServiceYear(realm, dateNow).isSpecialPioneer();

        if (bPioneer || bMissionary || bSpecialPio) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            if (prefs.getBoolean("NewHourRequirement",true)) {
                // The flag is written as false the moment the card is created, so later rebuilds
                // return null and the stack is removed.
                prefs.edit().putBoolean("NewHourRequirement", false).apply();
                csHourRequirement = new CardStack();
                csHourRequirement.add(new HourRequirementCard());
            }
        }

        return csHourRequirement;
    }

    /**
     * Collects candidate tips as bits, then picks one. Low disk space always wins and asks to be
     * placed at the front; otherwise a tip is drawn at random from the others. fAtFront reports
     * the placement to the caller.
     */
    private static CardStack addMinistryTips(Realm realm, Context ctx, ServiceReportManager.BooleanResult fAtFront, final UpdateCardsInterface uci){
        CardStack csMinistryTips = null;

        int nSuggestions = 0;   // Bits: 2 tutorials, 4 backup reminder, 8 profile, 16 low disk space

        if (FileManager.isLowOnDiskSpace(true) || FileManager.isLowOnDiskSpace(false)){
            nSuggestions |= 16;
        }

        long lMsInterval;
        Date dNow = new Date();
        long lNow = dNow.getTime();
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo("com.caldanix.fieldservice", 0);
            // The value holds whole days since first install, not milliseconds. If the package
            // lookup fails it becomes 0, which disables the backup and tutorial tips.
            lMsInterval = (lNow-pi.firstInstallTime)
                    / (24 * 60 * 60 * 1000);
        } catch (PackageManager.NameNotFoundException e){
            lMsInterval = 0;
        }

        Calendar cal = Calendar.getInstance();
        // The profile tip applies when a publisher reported more than 60 hours in this month or
        // either of the two months before; the checks stop at the first match.
        if (ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime())
                .getMonth(cal.getTime()).getHours().getHours()>60 &&
                ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime()).isPublisher()){
            nSuggestions |= 8;
        } else {
            // Last month too?
            cal.add(Calendar.MONTH, -1);
            if (ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime())
                    .getMonth(cal.getTime()).getHours().getHours()>60 &&
                    ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime()).isPublisher()){
                nSuggestions |= 8;
            } else {
                cal.add(Calendar.MONTH, -1);
                if (ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime())
                        .getMonth(cal.getTime()).getHours().getHours()>60 &&
                        ServiceReportManager.getInstance(realm).getServiceYear(realm, cal.getTime()).isPublisher()){
                    nSuggestions |= 8;
                }
            }
        }

        if (lMsInterval>10){ // Just shall we say + 10 days
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            long nDaysTenDays = 10;

            boolean f10DaysManualBackup = false;

            // Always entered, because the flag was just set false. The four stored backup times
            // are tried in turn until one lies within 10 days. A stored 0 means no backup of that
            // kind is recorded.
            if (!f10DaysManualBackup){     // 10 days
                long lBackupTime = prefs.getLong("LastManualBackupSD", 0);
                if (lBackupTime!=0 && daysDiff(lNow, lBackupTime)<=nDaysTenDays){
                    f10DaysManualBackup = true;
                }

                if (!f10DaysManualBackup) {
                    lBackupTime = prefs.getLong("LastManualBackupMail", 0);
                    if (lBackupTime != 0 && daysDiff(lNow, lBackupTime) <= nDaysTenDays) {
                        f10DaysManualBackup = true;
                    }
                }
                if (!f10DaysManualBackup) {
                    lBackupTime = prefs.getLong("LastManualBackupDrive", 0);
                    if (lBackupTime != 0 && daysDiff(lNow, lBackupTime) <= nDaysTenDays) {
                        f10DaysManualBackup = true;
                    }
                }

                if (!f10DaysManualBackup) {
                    lBackupTime = prefs.getLong("LastSchedBackup", 0);
                    if (lBackupTime != 0 && daysDiff(lNow, lBackupTime) <= nDaysTenDays) {
                        f10DaysManualBackup = true;
                    }
                }
            }

            if (!f10DaysManualBackup){
                nSuggestions |= 4;
            }

            // The tutorial tip applies only when there are no persons and no territories at all.
            if (MinistryManager.getInstance(realm).getPersons(realm).size()==0 &&
                MinistryManager.getInstance(realm).getTerritories(realm).size()==0){
                nSuggestions |= 2;
            }
        }

        if (nSuggestions != 0){
            Random r = new Random();
            boolean fSearching = true;
            int nFoundSuggestion = 0;

            if ((nSuggestions&16) != 0){        // No disk space
                fSearching = false;
                nFoundSuggestion = 16;
                fAtFront.setResult(true);
            }

            // Terminates because bit 16 is absent here and nSuggestions is non-zero, so at least
            // one of bits 2, 4 and 8 is set. Draws that hit an unset bit simply repeat. Only the
            // backup tip requests front placement.
            while(fSearching) {
                switch (r.nextInt(3)) {
                    case 0:
                        if ((nSuggestions & 2) != 0) {
                            fSearching = false;
                            nFoundSuggestion = 2;
                            fAtFront.setResult(false);
                        }
                        break;
                    case 1:
                        if ((nSuggestions & 4) != 0) {
                            fSearching = false;
                            nFoundSuggestion = 4;
                            fAtFront.setResult(true);
                        }
                        break;
                    case 2:
                        if ((nSuggestions & 8) != 0) {
                            fSearching = false;
                            nFoundSuggestion = 8;
                            fAtFront.setResult(false);
                        }
                        break;
                    default:
                        fSearching = false;
                        break;
                }
            }

            // Maps the chosen bit to a tip card. Each case builds a one-card stack with its own
            // strings.
            switch(nFoundSuggestion){
                case 2:
                    csMinistryTips = new CardStack();
                    MinistryTipsCard csAddTerritories = new
                            MinistryTipsCard(ctx.getString(R.string.cardMinistryTips),
                            ctx.getString(R.string.cardTipsTutorials),
                            ctx.getString(R.string.cardTipsTutorialsDesc));
                    csMinistryTips.add(csAddTerritories);
                    break;
                case 4:
                    csMinistryTips = new CardStack();
                    MinistryTipsCard csBackupReminder = new
                            MinistryTipsCard(ctx.getString(R.string.cardMinistryTips),
                            ctx.getString(R.string.cardTipsBackup),
                            ctx.getString(R.string.cardTipsBackupDesc));
                    csMinistryTips.add(csBackupReminder);
                    break;
                case 8:
                    csMinistryTips = new CardStack();
                    MinistryTipsCard csReportTips = new
                            MinistryTipsCard(ctx.getString(R.string.cardMinistryTips),
                            ctx.getString(R.string.cardTipsProfile),
                            ctx.getString(R.string.cardTipsProfileDesc));
                    csMinistryTips.add(csReportTips);
                    break;
                case 16:
                    csMinistryTips = new CardStack();
                    MinistryTipsCard csDiskspace = new
                            MinistryTipsCard(ctx.getString(R.string.cardMinistryTips),
                            ctx.getString(R.string.strError),
                            ctx.getString(R.string.errOutOfDiskSpace));
                    csMinistryTips.add(csDiskspace);
                    break;
            }
        }

        return csMinistryTips;
    }

    /**
     * Absolute difference in whole days, truncated. Example: 36 hours apart gives 1, and the
     * argument order does not matter.
     */
    private static long daysDiff(long lTime1, long lTime2){
        long lDiff = Math.max(lTime1,lTime2)-Math.min(lTime1,lTime2);
        long lDaysDiff = lDiff/(24*60*60*1000);

        return lDaysDiff;
    }
}
