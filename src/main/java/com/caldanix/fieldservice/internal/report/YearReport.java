/*
 * Persists one service year as a Realm object. It holds a list of month reports in service-month
 * order, an integer pioneer status code, the first pioneer month, an infirm flag and a
 * last-modified time. Every setter runs inside RealmHelper.write and stamps mLastModified, which
 * merge later compares. Date and month lookups convert a calendar month with
 * ServiceReportManager.month2ServiceMonth and index the list with that value minus one. Aggregate
 * getters walk all months. The list can also be loaded from a binary stream, written to and read
 * from JSON, and merged with another copy of the same year.
 */
package com.caldanix.fieldservice.internal.report;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldanix.fieldservice.realm.RealmHelper;
import com.caldanix.fieldservice.realm.RealmHelper.Writer;
import com.caldanix.fieldservice.utils.DateUtils;
import com.caldanix.fieldservice.utils.LogToSD;
import com.caldanix.fieldservice.utils.ObjectDataInputStream;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class YearReport extends RealmObject {

    public int miYear;
    /**
     * Position i holds service month i+1; every month lookup below relies on this order, and the
     * loaders overwrite entries by position rather than add them.
     */
    RealmList<MonthReport> mlstMonths;
    /**
     * Status code using the mapping in getPioneerType: 0 publisher, 1 regular, 2 or 3 special, 4
     * circuit overseer, 5 or 6 missionary.
     */
    public int mePioneer;
    /**
     * Calendar month from 1 to 12; both the JSON loader and merge replace out-of-range values with
     * 9.
     */
    public int miFirstPioneerMonth;
    Date mLastModified;
    public boolean infirmPioneer;

    /**
     * Realm needs a public no-argument constructor; with it the month list stays null until a
     * loader or the caller fills it.
     */
    public YearReport() {
        mLastModified = null;
        infirmPioneer = false;
    }

    public RealmList<MonthReport> realmGet$mlstMonths() { return mlstMonths; }
    public boolean isInfirmPioneer() {
        return infirmPioneer;
    }

    public void setInfirmPioneer(final boolean _infirm) {
        // The flag and the timestamp change in one write block; the newer timestamp lets merge
        // prefer this status over another copy.
        RealmHelper.write(new Writer() {
            @Override
            public void write() {
                infirmPioneer = _infirm;
                mLastModified = new Date();
            }
        }, isManaged());
    }
    /**
     * Maps the legacy string status from the JSON "PI" field to the integer codes stored in
     * mePioneer; an unknown string throws AssertionError, which the catch in loadFromFileRaw logs
     * and rethrows.
     */
    private int getPioneerType(String _szRep) {
        if(_szRep.equals("eNotPioneer"))
            return 0;
        if(_szRep.equals("eRegular"))
            return 1;
        if(_szRep.equals("eSpecial120"))
            return 2;
        if(_szRep.equals("eSpecial130"))
            return 3;
        if(_szRep.equals("eCircuitOverseer"))
            return 4;
        if(_szRep.equals("eMissionary120"))
            return 5;
        if(_szRep.equals("eMissionary130"))
            return 6;
        throw new AssertionError("Unknown state");
    }

    public YearReport(int _iYear) {
        mLastModified = null;
        mePioneer = 0;
        miFirstPioneerMonth = 9;
        // On a fresh object the list is still null, so a new list is created; the else branch only
        // runs if something populated it first.
        if (mlstMonths == null) {
            mlstMonths = new RealmList<MonthReport>();
        } else {
            mlstMonths.deleteAllFromRealm();
        }
        for (int i = 1; i <= 12 ; i++) {
            // Each month key is year times 100 plus the calendar month, so year 2024 with calendar
            // month 9 gives 202409.
            mlstMonths.add(new MonthReport(_iYear * 100 + ServiceReportManager.serviceMonth2Month(i)));
        }
        miYear = _iYear;
        infirmPioneer = false;
    }

    public int getYear() {
        return miYear;
    }

    public void addServiceSession(final ServiceSession session) {
        RealmHelper.write(new Writer() {
            @Override
            public void write() {

                Calendar calendar = new GregorianCalendar();
                calendar.setTime(session.getDate());
                // Calendar.MONTH is zero-based, so one is added to get 1 to 12 before converting
                // to a service month.
                int nMonth = calendar.get(Calendar.MONTH) + 1;

                mlstMonths.get(ServiceReportManager.month2ServiceMonth(nMonth) - 1).addServiceSession(session);
            }
        }, isManaged());
    }
    public void setMonthGoal(final ServiceSession session) {

        RealmHelper.write(new Writer() {
            @Override
            public void write() {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(session.getDate());
                int nMonth = calendar.get(Calendar.MONTH) + 1;

                mlstMonths.get(ServiceReportManager.month2ServiceMonth(nMonth) - 1).setMonthGoal(session);
            }
        }, isManaged());

    }

    /**
     * Only reports an out-of-range month to Crashlytics; callers still store the value, and a
     * failure to report is swallowed.
     */
    private void checkMonth(int month) {
        if (month <= 0 || month > 12) {
            try {
                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format("Incorrect month %d", month)));
            } catch (Exception e) {
                // reporting is best effort only
            }
        }
    }
    public void setPublisher() {

        RealmHelper.write(new Writer() {
            @Override
            public void write() {
                // Only the status code is reset; miFirstPioneerMonth keeps its old value.
                mePioneer = 0;
                mLastModified = new Date();
            }
        }, isManaged());

    }

    public void setSpecial(final boolean _120h, final int _iFirstMonth) {

        RealmHelper.write(new Writer() {
            @Override
            public void write() {
                // 2 and 3 are the special pioneer codes; the boolean picks 2, which
                // isSpecialPioneer90 checks.
                mePioneer = _120h ? 2 : 3;
                miFirstPioneerMonth = _iFirstMonth;
                mLastModified = new Date();
                checkMonth(_iFirstMonth);
            }
        }, isManaged());


    }
    public void setMissionay(final boolean _120h, final int _iFirstMonth) {

        RealmHelper.write(new Writer() {
            @Override
            public void write() {
                mePioneer = _120h ? 5 : 6;
                miFirstPioneerMonth = _iFirstMonth;
                mLastModified = new Date();
                checkMonth(_iFirstMonth);
            }
        }, isManaged());

    }
    public boolean isPioneer() {
        return mePioneer == 1;
    }

    public void setPioneer(final int _firstMonth) {

        RealmHelper.write(new Writer() {
            @Override
            public void write() {
                mePioneer = 1;
                // Unlike the other setters, the month is checked before it is stored; both orders
                // still store an invalid month.
                checkMonth(_firstMonth);
                miFirstPioneerMonth = _firstMonth;
                mLastModified = new Date();
            }
        }, isManaged());
    }

    /**
     * True only for code 1 and only from the first pioneer month on, compared in service-month
     * order. For example, with first month 9, a date in calendar month 9 or any later month of the
     * same service year qualifies.
     */
    public boolean isPioneer(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int monthDate = calendar.get(Calendar.MONTH) + 1;

        monthDate = ServiceReportManager.month2ServiceMonth(monthDate);

        return  (mePioneer == 1) && (monthDate >= ServiceReportManager.month2ServiceMonth(miFirstPioneerMonth));
    }
    public boolean isSpecialPioneerOrMissionary() {
        return mePioneer == 2 || mePioneer == 3 || mePioneer == 5 || mePioneer == 6;
    }
    public boolean isSpecialPioneer() {
        return mePioneer == 2 || mePioneer == 3;
    }
    public boolean isMissionary() {
        return mePioneer == 5 || mePioneer == 6;
    }
    public boolean isSpecialPioneer90() {
        return mePioneer == 2;
    }
    public boolean isSpecialPioneer100() {
        return mePioneer == 3;
    }
    public boolean isMissionary90() {
        return mePioneer == 5;
    }
    public boolean isMissionary100() {
        return mePioneer == 6;
    }
    public boolean isCircuitOversser() {
        return mePioneer == 4;
    }

    public void setCircuitOversser(final int _iFirstMonth) {

        RealmHelper.write(new Writer() {
            @Override
            public void write() {
                mePioneer = 4;
                miFirstPioneerMonth = _iFirstMonth;
                mLastModified = new Date();
                checkMonth(_iFirstMonth);
            }
        }, isManaged());

    }

    public boolean isPublisher() {
        return mePioneer == 0;
    }
    public boolean isAuxiliary(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int monthDate = calendar.get(Calendar.MONTH) + 1;

        // The auxiliary and Bethelite flags are kept per month, so these checks read the month of
        // the given date instead of the year status.
        MonthReport monthReport = mlstMonths.get(ServiceReportManager.month2ServiceMonth(monthDate) - 1);
        return monthReport.isAuxiliry();
    }
    public boolean isAuxiliary15(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int monthDate = calendar.get(Calendar.MONTH) + 1;

        MonthReport monthReport = mlstMonths.get(ServiceReportManager.month2ServiceMonth(monthDate) - 1);
        return monthReport.isAuxiliry15();
    }
    public boolean isAuxiliary30(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int monthDate = calendar.get(Calendar.MONTH) + 1;

        MonthReport monthReport = mlstMonths.get(ServiceReportManager.month2ServiceMonth(monthDate) - 1);
        return monthReport.isAuxiliry30();
    }
    public boolean isBethelite(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int monthDate = calendar.get(Calendar.MONTH) + 1;

        MonthReport monthReport = mlstMonths.get(ServiceReportManager.month2ServiceMonth(monthDate) - 1);
        return monthReport.isBethelite();
    }
    public int firstPioneerMonth() {
        return miFirstPioneerMonth;
    }
    public ServiceSession getMonth(int _month) {

        return mlstMonths.get(ServiceReportManager.month2ServiceMonth(_month) - 1).getMonthReport();
    }
    public ServiceSession getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int monthDate = calendar.get(Calendar.MONTH) + 1;

        return  mlstMonths.get(ServiceReportManager.month2ServiceMonth(monthDate) - 1).getMonthReport();
    }

    /**
     * Builds a new session whose counters are running sums over all months; hours and RBC hours go
     * into separate Time objects and are set once after the loop.
     */
    public ServiceSession getServiceYearReport() {
        ServiceSession session = new ServiceSession();
        Time totalHours = new Time();
        Time totalRBCHours = new Time();

        for (MonthReport mr : mlstMonths) {
            totalHours.add(mr.getMonthReport().getHours());
            totalRBCHours.add(mr.getMonthReport().getRbcHours());
            session.setMagazines(session.getMagazines() + mr.getMonthReport().getMagazines());
            session.setBrochures(session.getBrochures() + mr.getMonthReport().getBrochures());
            session.setBooks(session.getBooks() + mr.getMonthReport().getBooks());
            session.setTracts(session.getTracts() + mr.getMonthReport().getTracts());
            session.setDvds(session.getDvds() + mr.getMonthReport().getDvds());
            session.setRetVisits(session.getRetVisits() + mr.getMonthReport().getRetVisits());
            session.setAddedStudies(session.getAddedStudies() + mr.getMonthReport().getAddedStudies());
            session.setStudyPersons(session.getStudyPersons() + mr.getMonthReport().getStudyPersons());
            session.setVideoShowings(session.getVideoShowings() + mr.getMonthReport().getVideoShowings());
            // Mileage is read and written with the same true flag, so the sum stays in one unit.
            session.setMileage(session.getMileage(true) + mr.getMonthReport().getMileage(true), true);
            session.setCustom1(session.getCustom1() + mr.getMonthReport().getCustom1());
            session.setCustom2(session.getCustom2() + mr.getMonthReport().getCustom2());
            session.setCustom3(session.getCustom3() + mr.getMonthReport().getCustom3());

        }

        session.setHours(totalHours);
        session.setRbcHours(totalRBCHours);

        return session;
    }


    /**
     * Each month's RBC time, plus any tracked custom time, only counts toward filling up to the
     * monthly cap. If DateUtils reports the non-RBC time as already capped, RBC time is dropped
     * for that month. Otherwise the month counts min(non-RBC + RBC, cap hours × 60), and the
     * months are then summed.
     */
    public Time getServiceYearCappedTime(boolean trackCustom1, boolean rbcCustom1, boolean trackCustom2, boolean rbcCustom2, boolean trackCustom3, boolean rbcCustom3) {
        Time totalSum = new Time();

        for (MonthReport mr : mlstMonths) {
            Time monthTotalNonRBC = new Time();
            Time monthTotalRBC = new Time();
            monthTotalNonRBC.add(mr.getMonthReport().getHours());
            monthTotalRBC.add(mr.getMonthReport().getRbcHours());
            // Each tracked custom time goes into the RBC or the non-RBC total according to its rbc
            // flag; untracked custom time is ignored.
            if (trackCustom1) {
                if (rbcCustom1) {
                    monthTotalRBC.add(mr.getMonthReport().getCustom1Time());
                } else {
                    monthTotalNonRBC.add(mr.getMonthReport().getCustom1Time());
                }
            }
            if (trackCustom2) {
                if (rbcCustom2) {
                    monthTotalRBC.add(mr.getMonthReport().getCustom2Time());
                } else {
                    monthTotalNonRBC.add(mr.getMonthReport().getCustom2Time());
                }
            }
            if (trackCustom3) {
                if (rbcCustom3) {
                    monthTotalRBC.add(mr.getMonthReport().getCustom3Time());
                } else {
                    monthTotalNonRBC.add(mr.getMonthReport().getCustom3Time());
                }
            }

            if (!DateUtils.areHoursCapped(monthTotalNonRBC, miYear)) {
                // The cap in hours is multiplied by 60 to match the unit returned by Time.getTime.
                monthTotalNonRBC = new Time(Math.min(monthTotalNonRBC.getTime() + monthTotalRBC.getTime(), DateUtils.getCapHours(miYear)  * 60));
            }

            totalSum.add(monthTotalNonRBC);
        }

        return totalSum;
    }

    /**
     * Uncapped counterpart of getServiceYearCappedTime: hours, RBC hours and each selected custom
     * time are all added for every month.
     */
    public Time getServiceYearTotalTime(boolean custom1, boolean custom2, boolean custom3) {
        Time totalTime = new Time();
        for (MonthReport mr : mlstMonths) {
            totalTime.add(mr.getMonthReport().getHours());
            totalTime.add(mr.getMonthReport().getRbcHours());
            if (custom1) {
                totalTime.add(mr.getMonthReport().getCustom1Time());
            }
            if (custom2) {
                totalTime.add(mr.getMonthReport().getCustom2Time());
            }
            if (custom3) {
                totalTime.add(mr.getMonthReport().getCustom3Time());
            }
        }

        return totalTime;
    }

    public int getMaxNumberOfStudies() {
        int maxNumberOfStudies = 0;
        for (MonthReport mr : mlstMonths) {
            // Studies for a month are added studies plus study persons; the year value is the
            // largest monthly figure, and 0 when the list is empty.
            maxNumberOfStudies = Math.max(maxNumberOfStudies, mr.getMonthReport().getAddedStudies() + mr.getMonthReport().getStudyPersons());
        }

        return maxNumberOfStudies;
    }

    public ServiceSession getMonthGoal(int month, boolean update) {
        // With update set, the month's goal date is refreshed before the goal is returned.
        if (update) {
            mlstMonths.get(ServiceReportManager.month2ServiceMonth(month) - 1).updateGoalDate();
        }
        return mlstMonths.get(ServiceReportManager.month2ServiceMonth(month) - 1).getMonthGoal();
    }
    public ServiceSession getMonthGoal(Date date, boolean update) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (update) {
            mlstMonths.get(ServiceReportManager.month2ServiceMonth(calendar.get(Calendar.MONTH) + 1) - 1).updateGoalDate();
        }
        return mlstMonths.get(ServiceReportManager.month2ServiceMonth(calendar.get(Calendar.MONTH) + 1) - 1).getMonthGoal();
    }
    public MonthReport getMonthReport(int month) {
        return mlstMonths.get(ServiceReportManager.month2ServiceMonth(month) - 1);
    }
    public MonthReport getMonthReport(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return mlstMonths.get(ServiceReportManager.month2ServiceMonth(calendar.get(Calendar.MONTH) + 1) - 1);
    }

    public void removeServiceSession(final ServiceSession session) {
        RealmHelper.write(new Writer() {
            @Override
            public void write() {

                Calendar calendar = new GregorianCalendar();
                calendar.setTime(session.getDate());
                int nMonth = calendar.get(Calendar.MONTH) + 1;

                mlstMonths.get(ServiceReportManager.month2ServiceMonth(nMonth) - 1).removeServiceSession(session);
            }
        }, isManaged());
    }

    /**
     * A year counts as empty only if every month is empty and the status is still publisher (0); a
     * non-publisher status keeps an otherwise blank year.
     */
    public boolean isYearEmpty() {
        boolean bRet = true;
        for (MonthReport mr : mlstMonths) {
            if (!mr.isMonthEmpty()) {
                bRet = false;
                break;
            }
        }
        bRet =  bRet && mePioneer == 0;
        return bRet;
    }

    /**
     * Fields are read in a fixed order: status, first month, year, modified date, then each month.
     * The number of months read equals the current list size, so the list must already hold its
     * twelve entries. The infirm flag is not part of this format.
     */
    public void loadFromDataStream(ObjectDataInputStream _stream, int _iVersion) throws Exception {
        try
        {
            mePioneer = _stream.readInt();
            miFirstPioneerMonth = _stream.readInt();
            miYear = _stream.readInt();
            mLastModified = _stream.readDate();
            for (int i = 0; i < mlstMonths.size(); i++) {
                mlstMonths.get(i).loadFromDataStream(_stream, _iVersion);
            }
        }
        catch (Exception e)
        {
            // The failure is logged with its context and rethrown unchanged, so callers still see
            // it.
            LogToSD.write("YearReport.loadFromDataStream 1", e.getMessage());
            throw e;
        }
    }

    public void saveToFileRaw(JsonGenerator _stream) throws Exception {
        try
        {
            // Writes the year as an object named "Year", with a nested "Month" object written by
            // each MonthReport, followed by the scalar fields. The status is always written as the
            // integer field "PII".
            _stream.writeObjectFieldStart("Year");

            _stream.writeObjectFieldStart("Month");
            if (mlstMonths != null) {
                for (MonthReport mr : mlstMonths) {
                    mr.saveToFileRaw(_stream);
                }
            }
            _stream.writeEndObject();

            _stream.writeNumberField("PII", mePioneer);
            _stream.writeNumberField("FirstPI", miFirstPioneerMonth);
            _stream.writeNumberField("Year", miYear);
            _stream.writeBooleanField("Infirm", infirmPioneer);
            // The "Modified" field is left out when no modification time was recorded, so a
            // reloaded copy keeps a null timestamp.
            if (mLastModified != null) {
                _stream.writeNumberField("Modified", mLastModified.getTime());
            }
            _stream.writeEndObject();
        }
        catch (Exception e)
        {
            LogToSD.write("YearReport.saveToFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Expects the parser positioned just before the year object. The first nextToken enters it,
     * and each loop pass reads a field name and then moves to its value. The loop ends at the
     * closing END_OBJECT.
     */
    public void loadFromFileRaw(JsonParser _stream, int _iVersion) throws Exception {
        try
        {
            String szObject = null;
            JsonToken t;
            _stream.nextToken();
            int monthIndex = 0;
            do {
                t = _stream.nextToken();
                if (t == JsonToken.END_OBJECT) {
                    break;
                }
                szObject = _stream.getCurrentName();
                _stream.nextToken();

                if ("Month".equals(szObject)) {
                    monthIndex = 0;
                    // Month entries replace existing list entries by position, so the list must
                    // already hold twelve; any entries beyond the twelfth are parsed to keep the
                    // parser in step and then dropped.
                    while (_stream.nextToken() != JsonToken.END_OBJECT) {
                        MonthReport month = new MonthReport();
                        month.loadFromFileRaw(_stream, _iVersion);

                        if (monthIndex < 12) {
                            mlstMonths.set(monthIndex, month);
                            monthIndex++;
                        }
                    }
                } else if ("IsPI".equals(szObject)) {
                    // "IsPI", "PI" and "PII" are alternative encodings of the status: a boolean, a
                    // string and an integer. Whichever appears last wins.
                    mePioneer = _stream.getBooleanValue() ? 1 : 0;
                } else if ("Infirm".equals(szObject)) {
                    infirmPioneer = _stream.getBooleanValue();
                } else if ("PI".equals(szObject)) {// string
                    // represeting
                    // pioneer type
                    mePioneer = getPioneerType(_stream.getText());
                } else if ("PII".equals(szObject)) {// int
                    // representing pioneer type
                    mePioneer = _stream.getIntValue();
                } else if ("FirstPI".equals(szObject)) {
                    miFirstPioneerMonth = _stream.getIntValue();
                    if (miFirstPioneerMonth <= 0 || miFirstPioneerMonth > 12) {
                        miFirstPioneerMonth = 9;
                    }
                } else if ("Year".equals(szObject)) {
                    miYear = _stream.getIntValue();
                }else if ("Modified".equals(szObject)) {
                    mLastModified = new Date(_stream.getLongValue());
                } else {
                    // Any unknown field name aborts the load instead of being skipped.
                    throw new IllegalStateException("Unrecognized field '" + szObject + "'!");
                }
            } while (true);
            //fix months for version differences
            if(_iVersion <= 3) {
                Calendar calendar = Calendar.getInstance();
                // The day is fixed to 1 before the year and month change, so a current day such as
                // 31 cannot roll into the next month when a shorter month is set.
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                monthIndex = 0;
                for (MonthReport mr : mlstMonths) {
                    // The first four service-month slots get the previous calendar year and the
                    // rest get miYear. The month is then derived from the 1-based slot index after
                    // the increment.
                    if (0 + monthIndex < 4) {
                        calendar.set(Calendar.YEAR, miYear - 1);
                    } else {
                        calendar.set(Calendar.YEAR, miYear);
                    }

                    monthIndex++;
                    calendar.set(Calendar.MONTH, ServiceReportManager.serviceMonth2Month(monthIndex) - 1);

                    mr.updateDate(calendar.getTime());
                }
            }
        }
        catch (Exception e)
        {
            LogToSD.write("YearReport.loadFromFileRaw 1", e.getMessage());
            throw e;
        }
    }

    /**
     * Returns false and changes nothing when the years differ. Otherwise the status fields are
     * copied from other when this copy has no timestamp but other does, or when both have one and
     * this copy is older. The months are always merged position by position, so other must hold at
     * least as many months.
     */
    boolean merge(YearReport other, Date _oldestModifValueToAllowDeletion) {
        if (miYear == other.miYear) {
            if ((mLastModified == null && other.mLastModified != null) || (mLastModified != null && other.mLastModified != null) && mLastModified.before(other.mLastModified)) {
                mePioneer = other.mePioneer;
                miFirstPioneerMonth = other.miFirstPioneerMonth;
                // An out-of-range first month from the other copy falls back to 9, the same
                // default the constructor uses.
                if (miFirstPioneerMonth <= 0 || miFirstPioneerMonth > 12) {
                    miFirstPioneerMonth = 9;
                }
                mLastModified = other.mLastModified;
                infirmPioneer = other.infirmPioneer;
            }
            int i = 0;
            for (MonthReport mr : mlstMonths) {
                mr.merge(other.mlstMonths.get(i), _oldestModifValueToAllowDeletion);
                i++;
            }
            return true;
        } else {
            return false;
        }
    }

    void updateToNewVersion(int _version) {
        // service year starts in September
        int iOct = 8;
        for (MonthReport mr : mlstMonths) {
            // Starting from 8, the expression yields 9, 10, 11, 12, then 1 through 8, so each slot
            // gets its calendar month, and serviceYear2Year maps that month to its calendar year.
            iOct = iOct % 12 + 1;
            mr.updateToNewVersion(_version, ServiceReportManager.serviceYear2Year(miYear, iOct), iOct);
        }
    }

    public boolean hasAnyMonthGoals(){
        boolean result = false;
        for (MonthReport mr : mlstMonths) {
            // The OR keeps scanning every month; the result is true if any month goal has more
            // than zero time.
            result |= mr.getMonthGoal().getHours().getTime() > 0;
        }
        return result;
    }
}
